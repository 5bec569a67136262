// Stand-in backend: its in-memory state (users, talks, cheers, follows, uploads, groups, chat inboxes).
package standin.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in backend: the in-memory state of {@link BackendServer} (users, tokens, talks, cheers,
 * follows, uploads, groups, the match queue and each chat user's inbox). No persistence. Callers
 * hold the single lock (this object) around every use.
 */
final class Store {

    static final long DAY = 24L * 60 * 60 * 1000;
    static final long GROUP_DAYS = 7;

    /** title_id -> category name, as the app's categories. */
    static final Map<String, String> CATEGORIES = new LinkedHashMap<>();

    static {
        CATEGORIES.put("201", "睡觉");
        CATEGORIES.put("202", "工作");
        CATEGORIES.put("203", "饮食");
        CATEGORIES.put("211", "健身");
        CATEGORIES.put("212", "减肥");
        CATEGORIES.put("213", "跑步");
        CATEGORIES.put("221", "英语");
        CATEGORIES.put("222", "考研");
        CATEGORIES.put("224", "功课");
    }

    static final class User {
        String id, name, pwd, nick, photo = "", target = "", background = "";
        int sex;
    }

    static final class Speak {
        String id, userId, groupId, context, imgUrl;
        long time, seq;
        final Set<String> praisers = new LinkedHashSet<>();
    }

    static final class Member {
        final String userId;
        String sayHello = "0";
        boolean blocked;

        Member(String userId) {
            this.userId = userId;
        }
    }

    static final class Group {
        String id, easemobId, name, titleId;
        long releaseTime;
        boolean endAnnounced;
        final Map<String, Member> members = new LinkedHashMap<>();
    }

    static final class Message {
        long seq, time;
        String msgId, from, to, type, body, attrs;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final List<Speak> speaks = new ArrayList<>();
    final Map<String, Speak> speaksById = new HashMap<>();
    /** Cheers in order: {user id, speak id}. */
    final List<String[]> praises = new ArrayList<>();
    /** Follows in order: {follower id, followed id}. */
    final List<String[]> follows = new ArrayList<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    /** title_id -> users waiting to be matched. */
    final Map<String, Deque<String>> waiting = new HashMap<>();
    final Map<String, List<Message>> inboxes = new HashMap<>();
    long clockOffset, seq;

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    long nextSeq() {
        return ++seq;
    }

    /** A unique fixed-length id (32 hex digits). */
    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    String newToken(User u) {
        String token = newId();
        tokens.put(token, u.id);
        return token;
    }

    User userByToken(String token) {
        String id = tokens.get(token);
        return id == null ? null : users.get(id);
    }

    User userByName(String name) {
        for (User u : users.values()) {
            if (u.name.equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    // ---- cheers and ranking

    int praisesOf(String userId) {
        int total = 0;
        for (Speak sp : speaks) {
            if (sp.userId.equals(userId)) {
                total += sp.praisers.size();
            }
        }
        return total;
    }

    /** 1-based rank by cheers received; users with equal counts share a rank. */
    int ranking(String userId) {
        int mine = praisesOf(userId), rank = 1;
        for (User u : users.values()) {
            if (praisesOf(u.id) > mine) {
                rank++;
            }
        }
        return rank;
    }

    // ---- follows

    boolean follows(String from, String to) {
        for (String[] f : follows) {
            if (f[0].equals(from) && f[1].equals(to)) {
                return true;
            }
        }
        return false;
    }

    /** Users that {@code userId} follows, latest first. */
    List<String> following(String userId) {
        List<String> out = new ArrayList<>();
        for (int i = follows.size() - 1; i >= 0; i--) {
            if (follows.get(i)[0].equals(userId)) {
                out.add(follows.get(i)[1]);
            }
        }
        return out;
    }

    /** Users following {@code userId}, latest first. */
    List<String> fans(String userId) {
        List<String> out = new ArrayList<>();
        for (int i = follows.size() - 1; i >= 0; i--) {
            if (follows.get(i)[1].equals(userId)) {
                out.add(follows.get(i)[0]);
            }
        }
        return out;
    }

    /** Mutual follows of {@code userId}. */
    List<String> buddies(String userId) {
        List<String> out = new ArrayList<>();
        for (String other : following(userId)) {
            if (follows(other, userId)) {
                out.add(other);
            }
        }
        return out;
    }

    Speak latestSpeak(String userId) {
        for (int i = speaks.size() - 1; i >= 0; i--) {
            if (speaks.get(i).userId.equals(userId)) {
                return speaks.get(i);
            }
        }
        return null;
    }

    // ---- groups

    Group groupByEasemob(String easemobId) {
        for (Group g : groups.values()) {
            if (g.easemobId.equals(easemobId)) {
                return g;
            }
        }
        return null;
    }

    List<Group> groupsOf(String userId) {
        List<Group> out = new ArrayList<>();
        for (Group g : groups.values()) {
            if (g.members.containsKey(userId)) {
                out.add(g);
            }
        }
        return out;
    }

    Group createGroup(String titleId, String... memberIds) {
        Group g = new Group();
        g.id = newId();
        g.easemobId = newId();
        g.titleId = titleId;
        g.name = CATEGORIES.get(titleId);
        g.releaseTime = now() + GROUP_DAYS * DAY;
        for (String id : memberIds) {
            g.members.put(id, new Member(id));
        }
        groups.put(g.id, g);
        for (String id : memberIds) {
            queueEvent(id, "action_cmd_create_group", groupAttrs(g));
        }
        return g;
    }

    /** Queues action_group_end once to each member of every group whose release_time has passed. */
    void announceEndedGroups() {
        long now = now();
        for (Group g : groups.values()) {
            if (!g.endAnnounced && now >= g.releaseTime) {
                g.endAnnounced = true;
                for (String id : g.members.keySet()) {
                    queueEvent(id, "action_group_end", groupAttrs(g));
                }
            }
        }
    }

    private static String groupAttrs(Group g) {
        return Json.write(Json.obj("groupId", g.easemobId, "group_id", g.id));
    }

    // ---- chat inboxes

    List<Message> inbox(String userId) {
        return inboxes.computeIfAbsent(userId, k -> new ArrayList<>());
    }

    void deliver(String userId, String msgId, String from, String to, String type, String body,
            String attrs, long time) {
        Message m = new Message();
        m.seq = nextSeq();
        m.time = time;
        m.msgId = msgId;
        m.from = from;
        m.to = to;
        m.type = type;
        m.body = body;
        m.attrs = attrs;
        inbox(userId).add(m);
    }

    /** A CMD message from "admin" to one user. */
    void queueEvent(String userId, String action, String attrs) {
        deliver(userId, newId(), "admin", userId, "CMD", action, attrs, now());
    }

    /** The user's messages after seq {@code after}, oldest first; events (CMD) are handed out once. */
    List<Message> poll(String userId, long after) {
        List<Message> out = new ArrayList<>();
        for (Message m : inbox(userId)) {
            if (m.seq > after) {
                out.add(m);
            }
        }
        inbox(userId).removeIf(m -> "CMD".equals(m.type) && m.seq > after);
        return out;
    }

    Deque<String> waitingFor(String titleId) {
        return waiting.computeIfAbsent(titleId, k -> new ArrayDeque<>());
    }

    /** "刚刚", "x分钟前", "x小时前", "x天前", else the date. */
    static String timeStr(long then, long now) {
        long minutes = Math.max(0, now - then) / 60000;
        if (minutes < 1) {
            return "刚刚";
        } else if (minutes < 60) {
            return minutes + "分钟前";
        } else if (minutes < 24 * 60) {
            return minutes / 60 + "小时前";
        } else if (minutes < 30 * 24 * 60) {
            return minutes / (24 * 60) + "天前";
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(then));
    }
}

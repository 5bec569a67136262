// Stand-in backend: the endpoints of the app's backend and of the chat relay.
package standin.backend;

import static standin.backend.Json.obj;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToLongFunction;

import standin.backend.Store.Group;
import standin.backend.Store.Member;
import standin.backend.Store.Message;
import standin.backend.Store.Speak;
import standin.backend.Store.User;

/**
 * Stand-in backend: the endpoints of the app's backend and of the chat server's relay, keyed by the
 * last two segments of the request path. Each handler works on the in-memory {@link Store} and
 * returns the reply envelope {"status":1|0,"message":"...","data":{...}} as maps and lists for
 * {@link Json}. The caller holds the store's lock.
 */
final class Api {

    /** One request: its form (or multipart) fields, uploaded files, Host header and, once the token is checked, its user. */
    static final class Req {
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        String host;
        User me;

        String param(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }

        int num(String key, int def) {
            try {
                return Integer.parseInt(param(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    private interface Handler {
        Object handle(Req r);
    }

    private static final String EXPIRED = "登录已过期，请重新登录";
    private static final String NO_USER = "用户不存在";
    private static final String NO_GROUP = "小组不存在";
    private static final String NOT_MEMBER = "你不在这个小组里";

    private final Store store;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Set<String> open = new LinkedHashSet<>();
    private final SecureRandom random = new SecureRandom();

    Api(Store store) {
        this.store = store;
        open("user/createUserAndLogin", this::register);
        open("user/login", this::login);
        open("user/forgetpwd", this::forgetPwd);
        route("checktoken/editpwd", this::editPwd);
        route("checktoken/edituser", this::editUser);
        route("checktoken/editUserTarget", this::editTarget);
        route("checktoken/edituserphoto", this::editHomeBg);
        route("checktoken/info", this::info);
        route("speak/create", this::createSpeak);
        route("speak/hotList", this::hotList);
        route("speak/recentlyList", this::recentList);
        route("speak/privateList", this::privateList);
        route("speak/queryListByGroup", this::groupSpeaks);
        route("speakpraise/create", this::praise);
        route("user/topUserList", this::topUsers);
        route("attentionuser/praiseUsers", this::praiseUsers);
        route("attentionuser/createOrdelete", this::toggleFollow);
        route("attentionuser/attentions", r -> relationList(r, "attentionUsers", "attent_user"));
        route("attentionuser/fans", r -> relationList(r, "fans", "user_id"));
        route("attentionuser/buddys", r -> relationList(r, "buddys", "attent_user"));
        route("attentionuser/count", this::followCount);
        route("file/uploadFile", this::upload);
        route("file/uploadPhoto", this::upload);
        route("matchuser/create", this::match);
        route("group/myGroups", this::myGroups);
        route("group/memberList", this::memberList);
        route("group/sayHello", this::sayHello);
        route("member/quitGroup", this::quitGroup);
        route("group/title", this::groupTitle);
        open("chat/login", this::chatLogin);
        open("chat/groups", this::chatGroups);
        open("chat/send", this::chatSend);
        open("chat/poll", this::chatPoll);
        open("chat/exit", this::chatExit);
        open("chat/block", this::chatBlock);
    }

    private void route(String name, Handler h) {
        routes.put(name, h);
    }

    private void open(String name, Handler h) {
        routes.put(name, h);
        open.add(name);
    }

    /** The reply for a route ("user/login"), or null when there is no such endpoint. */
    Object dispatch(String route, Req r) {
        Handler h = routes.get(route);
        if (h == null) {
            return null;
        }
        if (!open.contains(route)) {
            r.me = store.userByToken(r.param("token"));
            if (r.me == null) {
                return fail(EXPIRED);
            }
        }
        return h.handle(r);
    }

    static Map<String, Object> ok(String message, Object data) {
        return obj("status", 1, "message", message, "data", data);
    }

    static Map<String, Object> ok(Object data) {
        return ok("", data);
    }

    static Map<String, Object> fail(String message) {
        return obj("status", 0, "message", message, "data", obj());
    }

    // ---- users and tokens

    private Object register(Req r) {
        String name = r.param("name"), pwd = r.param("password");
        if (name.isEmpty() || pwd.isEmpty()) {
            return fail("用户名和密码不能为空");
        }
        if (store.userByName(name) != null) {
            return fail("用户已存在，请直接登录");
        }
        User u = new User();
        u.id = Store.newId();
        u.name = name;
        u.pwd = pwd;
        u.nick = r.param("nick").isEmpty() ? name.replaceAll("@.*", "") : r.param("nick");
        u.sex = "0".equals(r.param("sex")) ? 0 : 1;
        store.users.put(u.id, u);
        return ok("注册成功", obj("userToken", userToken(u), "rongToken", Store.newId()));
    }

    private Object login(Req r) {
        User u = store.userByName(r.param("name"));
        if (u == null || !u.pwd.equals(r.param("password"))) {
            return fail("用户名或密码错误");
        }
        return ok("登录成功", obj("userToken", userToken(u)));
    }

    private Map<String, Object> userToken(User u) {
        return obj("id", u.id, "realName", u.name, "token", store.newToken(u), "photo", u.photo,
                "nick", u.nick, "sex", u.sex);
    }

    private Object forgetPwd(Req r) {
        User u = store.userByName(r.param("email"));
        if (u == null) {
            return fail("该邮箱还没有注册");
        }
        StringBuilder pwd = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            pwd.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
        }
        u.pwd = md5(pwd.toString());
        store.tokens.values().removeIf(u.id::equals);
        // The mail a real backend would send; it stays on this machine.
        System.out.println("[standin mail] to " + u.name + ": 你的新密码是 " + pwd);
        return ok("新密码已发送到你的邮箱，请查收", obj());
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object editPwd(Req r) {
        if (r.param("password").isEmpty()) {
            return fail("密码不能为空");
        }
        r.me.pwd = r.param("password");
        return ok("密码修改成功", obj());
    }

    /** Changes only the fields sent: nick, img_url (photo), sex. */
    private Object editUser(Req r) {
        if (r.params.containsKey("nick")) {
            if (r.param("nick").isEmpty()) {
                return fail("昵称不能为空");
            }
            r.me.nick = r.param("nick");
        }
        if (r.params.containsKey("img_url")) {
            r.me.photo = r.param("img_url");
        }
        if (r.params.containsKey("sex")) {
            r.me.sex = "0".equals(r.param("sex")) ? 0 : 1;
        }
        return ok("修改成功", obj());
    }

    private Object editTarget(Req r) {
        r.me.target = r.param("targetContent");
        return ok("修改成功", obj());
    }

    private Object editHomeBg(Req r) {
        if (!r.param("type").isEmpty() && !"1".equals(r.param("type"))) {
            return fail("不支持的图片类型");
        }
        r.me.background = r.param("img_url");
        return ok("修改成功", obj());
    }

    /** Self, or other_user when sent. */
    private Object info(Req r) {
        User u = r.param("other_user").isEmpty() ? r.me : store.users.get(r.param("other_user"));
        if (u == null) {
            return fail(NO_USER);
        }
        return ok(obj("user", obj("id", u.id, "nick", u.nick, "photo", u.photo, "sex", u.sex,
                "praiseAmount", store.praisesOf(u.id), "ranking", store.ranking(u.id),
                "receive_private_attention", store.fans(u.id).size(), "target", u.target,
                "background_img_url", u.background)));
    }

    // ---- talks

    private Object createSpeak(Req r) {
        Group g = store.groups.get(r.param("groupId"));
        if (g == null || !g.members.containsKey(r.me.id)) {
            return fail(NOT_MEMBER + "，不能晒成就");
        }
        if (r.param("context").isEmpty()) {
            return fail("内容不能为空");
        }
        Speak sp = new Speak();
        sp.id = Store.newId();
        sp.userId = r.me.id;
        sp.groupId = g.id;
        sp.context = r.param("context");
        sp.imgUrl = r.param("img_url");
        sp.time = store.now();
        sp.seq = store.nextSeq();
        store.speaks.add(sp);
        store.speaksById.put(sp.id, sp);
        return ok("发布成功", obj("speak_id", sp.id));
    }

    private static long hot(Speak sp) {
        return sp.praisers.size();
    }

    private Object hotList(Req r) {
        List<Speak> all = new ArrayList<>(store.speaks);
        all.sort(Comparator.comparingLong(Api::hot).thenComparingLong(sp -> sp.seq).reversed());
        return speakList(r, all, Api::hot, "hot_count");
    }

    private Object recentList(Req r) {
        List<Speak> all = new ArrayList<>(store.speaks);
        Collections.reverse(all);
        return speakList(r, all, sp -> sp.time, "create_time");
    }

    /**
     * Paging of a list sorted by key descending. scroll=back: from offset begin. scroll=forward:
     * the (at most size) items just above the key value sent, in ascending order, since the app
     * puts each at the top; an empty value gives the first page. haveData "0" ends load-more for
     * good, so forward says "0" only when it returned the whole list.
     */
    private Object speakList(Req r, List<Speak> sortedDesc, ToLongFunction<Speak> key, String keyParam) {
        if (!"forward".equals(r.param("scroll"))) {
            return pageOfSpeaks(r, sortedDesc);
        }
        int size = Math.max(1, r.num("size", 10));
        List<Speak> out;
        boolean all = false;
        try {
            long given = Long.parseLong(r.param(keyParam));
            List<Speak> above = new ArrayList<>();
            for (Speak sp : sortedDesc) {
                if (key.applyAsLong(sp) > given) {
                    above.add(sp);
                }
            }
            out = new ArrayList<>(above.subList(Math.max(0, above.size() - size), above.size()));
        } catch (NumberFormatException e) {
            out = new ArrayList<>(sortedDesc.subList(0, Math.min(size, sortedDesc.size())));
            all = sortedDesc.size() <= size;
        }
        Collections.reverse(out);
        return ok(obj("haveData", all ? "0" : "1", "speaks", speaksJson(out, r.me)));
    }

    private Object pageOfSpeaks(Req r, List<Speak> list) {
        List<Speak> page = page(r, list);
        return ok(obj("haveData", haveData(r, page, list), "speaks", speaksJson(page, r.me)));
    }

    private Object privateList(Req r) {
        String userId = r.param("other_user").isEmpty() ? r.me.id : r.param("other_user");
        List<Speak> list = new ArrayList<>();
        for (int i = store.speaks.size() - 1; i >= 0; i--) {
            if (store.speaks.get(i).userId.equals(userId)) {
                list.add(store.speaks.get(i));
            }
        }
        return pageOfSpeaks(r, list);
    }

    /** groupId is the group's easemob id (its server id is accepted too). */
    private Object groupSpeaks(Req r) {
        Group g = store.groupByEasemob(r.param("groupId"));
        if (g == null) {
            g = store.groups.get(r.param("groupId"));
        }
        if (g == null) {
            return fail(NO_GROUP);
        }
        List<Speak> list = new ArrayList<>();
        for (int i = store.speaks.size() - 1; i >= 0; i--) {
            if (store.speaks.get(i).groupId.equals(g.id)) {
                list.add(store.speaks.get(i));
            }
        }
        return pageOfSpeaks(r, list);
    }

    private List<Object> speaksJson(List<Speak> list, User viewer) {
        List<Object> out = new ArrayList<>();
        long now = store.now();
        for (Speak sp : list) {
            User u = store.users.get(sp.userId);
            Group g = store.groups.get(sp.groupId);
            out.add(obj("id", sp.id, "talker_id", u.id, "nick", u.nick, "photo", u.photo,
                    "context", sp.context, "img_url", sp.imgUrl, "create_time", String.valueOf(sp.time),
                    "time_str", Store.timeStr(sp.time, now), "time_title", g.name, "title_name", g.name,
                    "title_id", g.titleId, "group_id", g.id, "hot_count", String.valueOf(hot(sp)),
                    "praise_count", sp.praisers.size(), "response_count", 0,
                    "praise_num", sp.praisers.contains(viewer.id) ? 1 : 0,
                    "attention_num", store.follows(viewer.id, u.id) ? 1 : 0));
        }
        return out;
    }

    // ---- paging

    private static <T> List<T> page(Req r, List<T> list) {
        int begin = Math.max(0, r.num("begin", 0)), size = Math.max(1, r.num("size", 10));
        return begin >= list.size() ? new ArrayList<>()
                : new ArrayList<>(list.subList(begin, Math.min(list.size(), begin + size)));
    }

    private static String haveData(Req r, List<?> page, List<?> list) {
        return Math.max(0, r.num("begin", 0)) + page.size() >= list.size() ? "0" : "1";
    }

    // ---- cheers and rankings

    private Object praise(Req r) {
        Speak sp = store.speaksById.get(r.param("speak_id"));
        if (sp == null) {
            return fail("这条成就不存在");
        }
        if (!sp.praisers.add(r.me.id)) {
            return fail("你已经为TA加过油了");
        }
        store.praises.add(new String[] {r.me.id, sp.id});
        store.queueEvent(sp.userId, "action_cmd_praise",
                Json.write(obj("total", String.valueOf(store.praisesOf(sp.userId)))));
        return ok("加油成功", obj());
    }

    /** type 1: all users, type 2: my buddies; by cheers received, most first. */
    private Object topUsers(Req r) {
        List<User> list = new ArrayList<>();
        if ("2".equals(r.param("type"))) {
            for (String id : store.buddies(r.me.id)) {
                list.add(store.users.get(id));
            }
        } else {
            list.addAll(store.users.values());
        }
        Map<String, Integer> amount = new HashMap<>();
        for (User u : list) {
            amount.put(u.id, store.praisesOf(u.id));
        }
        list.sort(Comparator.comparingInt((User u) -> amount.get(u.id)).reversed());
        List<User> page = page(r, list);
        List<Object> users = new ArrayList<>();
        for (User u : page) {
            users.add(obj("id", u.id, "nick", u.nick, "photo", u.photo, "praise_amount", amount.get(u.id),
                    "isAttention", store.follows(r.me.id, u.id) ? 1 : 0));
        }
        return ok(obj("haveData", haveData(r, page, list), "users", users));
    }

    /** Distinct users who cheered my talks, latest first. */
    private Object praiseUsers(Req r) {
        Set<String> ids = new LinkedHashSet<>();
        for (int i = store.praises.size() - 1; i >= 0; i--) {
            String[] p = store.praises.get(i);
            if (store.speaksById.get(p[1]).userId.equals(r.me.id)) {
                ids.add(p[0]);
            }
        }
        List<String> list = new ArrayList<>(ids);
        List<String> page = page(r, list);
        List<Object> users = new ArrayList<>();
        for (String id : page) {
            User u = store.users.get(id);
            users.add(obj("id", u.id, "nick", u.nick, "target", u.target, "photo", u.photo,
                    "isAttention", store.follows(r.me.id, u.id) ? 1 : 0));
        }
        return ok(obj("haveData", haveData(r, page, list), "userphotosDomainName", "",
                "userPhotosDomainName", "", "myPraiseAmount", store.praisesOf(r.me.id), "attentionUsers", users));
    }

    // ---- follows

    private Object toggleFollow(Req r) {
        String other = r.param("attent_user");
        if (!store.users.containsKey(other)) {
            return fail(NO_USER);
        }
        if (other.equals(r.me.id)) {
            return fail("不能关注自己");
        }
        if (store.follows.removeIf(f -> f[0].equals(r.me.id) && f[1].equals(other))) {
            return ok("已取消关注", obj());
        }
        store.follows.add(new String[] {r.me.id, other});
        return ok("关注成功", obj());
    }

    /** Whom the subject (other_user, else me) follows, its fans or its buddies, with each one's latest talk. */
    private Object relationList(Req r, String arrayKey, String idKey) {
        String subject = r.param("other_user").isEmpty() ? r.me.id : r.param("other_user");
        List<String> list = "fans".equals(arrayKey) ? store.fans(subject)
                : "buddys".equals(arrayKey) ? store.buddies(subject) : store.following(subject);
        List<String> page = page(r, list);
        List<Object> rows = new ArrayList<>();
        for (String id : page) {
            User u = store.users.get(id);
            Speak sp = store.latestSpeak(id);
            rows.add(obj(idKey, u.id, "nick", u.nick, "photo", u.photo,
                    "speak_id", sp == null ? "" : sp.id, "speak_context", sp == null ? "" : sp.context,
                    "speak_time_str", sp == null ? "" : Store.timeStr(sp.time, store.now())));
        }
        return ok(obj("haveData", haveData(r, page, list), arrayKey, rows));
    }

    private Object followCount(Req r) {
        return ok(obj("attentions", store.following(r.me.id).size(), "fans", store.fans(r.me.id).size(),
                "buddys", store.buddies(r.me.id).size()));
    }

    // ---- uploads

    /** Multipart field pic, for the user of the token. The reply's message is the file's absolute URL. */
    private Object upload(Req r) {
        byte[] pic = r.files.get("pic");
        if (pic == null || pic.length == 0) {
            return fail("没有收到图片");
        }
        String id = Store.newId();
        store.uploads.put(id, pic);
        String url = "http://" + r.host + "/upload/" + id + ".png";
        return ok(url, obj("url", url));
    }

    // ---- matching and groups

    /** The first request for a category waits; another user's request for it forms a group of both. */
    private Object match(Req r) {
        String titleId = r.param("title_id");
        if (!Store.CATEGORIES.containsKey(titleId)) {
            return fail("没有这个分类");
        }
        Deque<String> queue = store.waitingFor(titleId);
        for (String other : queue) {
            if (!other.equals(r.me.id)) {
                queue.remove(other);
                store.createGroup(titleId, other, r.me.id);
                return ok("匹配成功，小组已建立", obj());
            }
        }
        if (!queue.contains(r.me.id)) {
            queue.add(r.me.id);
        }
        return ok("正在为你匹配伙伴", obj());
    }

    private Object myGroups(Req r) {
        List<Object> users = new ArrayList<>(), groups = new ArrayList<>();
        for (Group g : store.groupsOf(r.me.id)) {
            for (String id : g.members.keySet()) {
                User u = store.users.get(id);
                users.add(obj("user_id", u.id, "nick", u.nick, "photo", u.photo, "sex", u.sex, "group_id", g.id));
            }
            groups.add(obj("group_id", g.id, "group_name", g.name, "easemobId", g.easemobId,
                    "title_id", g.titleId, "group_photo_url", "", "release_time", String.valueOf(g.releaseTime),
                    "say_hello", g.members.get(r.me.id).sayHello));
        }
        return ok(obj("userPhotosDomainName", "", "userphotosDomainName", "", "titleDomainName", "",
                "users", users, "groups", groups));
    }

    private Object memberList(Req r) {
        Group g = store.groups.get(r.param("group_id"));
        if (g == null) {
            return fail(NO_GROUP);
        }
        List<Object> members = new ArrayList<>();
        for (String id : g.members.keySet()) {
            User u = store.users.get(id);
            int count = 0;
            for (Speak sp : store.speaks) {
                if (sp.groupId.equals(g.id) && sp.userId.equals(id)) {
                    count++;
                }
            }
            members.add(obj("user_id", u.id, "nick", u.nick, "photo", u.photo, "speakCount", String.valueOf(count),
                    "isAttention", store.follows(r.me.id, u.id) ? 1 : 0));
        }
        return ok(obj("userPhotosDomainName", "", "userphotosDomainName", "", "memberList", members));
    }

    private Object sayHello(Req r) {
        Group g = store.groups.get(r.param("group_id"));
        if (g == null) {
            return fail(NO_GROUP);
        }
        Member m = g.members.get(r.me.id);
        if (m == null) {
            return fail(NOT_MEMBER);
        }
        m.sayHello = "1";
        return ok(obj());
    }

    /** groupId is the server id (the app's key carries a trailing space, trimmed when parsed). */
    private Object quitGroup(Req r) {
        Group g = store.groups.get(r.param("groupId"));
        if (g == null) {
            return fail(NO_GROUP);
        }
        g.members.remove(r.me.id);
        return ok("已退出小组", obj());
    }

    private Object groupTitle(Req r) {
        Group g = store.groups.get(r.param("group_id"));
        if (g == null) {
            return fail(NO_GROUP);
        }
        Member mine = g.members.get(r.me.id);
        List<Object> members = new ArrayList<>();
        for (String id : g.members.keySet()) {
            User u = store.users.get(id);
            members.add(obj("user_id", u.id, "nick", u.nick, "photo", u.photo));
        }
        return ok(obj("groupInfo", obj("group_id", g.id, "group_name", g.name, "icon", "",
                "easemobId", g.easemobId, "title_id", g.titleId, "release_time", String.valueOf(g.releaseTime),
                "say_hello", mine == null ? "0" : mine.sayHello), "memberList", members));
    }

    // ---- chat relay (used by the chat SDK stand-in)

    /** Sign-in is a plain stand-in: the user is recorded (its inbox made) and accepted. */
    private Object chatLogin(Req r) {
        if (r.param("user").isEmpty()) {
            return fail(NO_USER);
        }
        store.inbox(r.param("user"));
        return ok(obj());
    }

    private Object chatGroups(Req r) {
        List<Object> list = new ArrayList<>();
        for (Group g : store.groupsOf(r.param("user"))) {
            List<String> members = new ArrayList<>(g.members.keySet());
            // the backend's own account ("admin") forms the group and owns it, not a member
            list.add(obj("groupId", g.easemobId, "groupName", g.name, "owner", "admin",
                    "members", members, "blocked", g.members.get(r.param("user")).blocked));
        }
        return ok(obj("groups", list));
    }

    private Object chatSend(Req r) {
        Group g = store.groupByEasemob(r.param("to"));
        if (g == null) {
            return fail(NO_GROUP);
        }
        String from = r.param("from");
        if (!g.members.containsKey(from)) {
            return fail(NOT_MEMBER);
        }
        String attrs = r.param("attrs");
        if (!attrs.startsWith("{") || !attrs.endsWith("}")) {
            attrs = "{}";
        }
        long time = store.now();
        String msgId = r.param("msgId").isEmpty() ? Store.newId() : r.param("msgId");
        for (Member m : g.members.values()) {
            if (!m.userId.equals(from) && !m.blocked) {
                store.deliver(m.userId, msgId, from, g.easemobId, r.param("type"), r.params.getOrDefault("body", ""),
                        attrs, time);
            }
        }
        return ok(obj("time", time));
    }

    /** Messages after seq "after"; group-end events are queued here by the server clock. */
    private Object chatPoll(Req r) {
        store.announceEndedGroups();
        long after;
        try {
            after = Long.parseLong(r.param("after"));
        } catch (NumberFormatException e) {
            after = 0;
        }
        if (after > store.seq) {
            after = 0; // a seq from an earlier run of the server
        }
        List<Object> messages = new ArrayList<>();
        long last = after;
        for (Message m : store.poll(r.param("user"), after)) {
            messages.add(obj("seq", m.seq, "msgId", m.msgId, "from", m.from, "to", m.to, "type", m.type,
                    "body", m.body, "attrs", new Json.Raw(m.attrs), "time", m.time));
            last = Math.max(last, m.seq);
        }
        return ok(obj("last", last, "messages", messages));
    }

    private Object chatExit(Req r) {
        Group g = store.groupByEasemob(r.param("groupId"));
        if (g == null) {
            return fail(NO_GROUP);
        }
        g.members.remove(r.param("user"));
        return ok(obj());
    }

    private Object chatBlock(Req r) {
        Group g = store.groupByEasemob(r.param("groupId"));
        Member m = g == null ? null : g.members.get(r.param("user"));
        if (m == null) {
            return fail(NOT_MEMBER);
        }
        m.blocked = "1".equals(r.param("blocked"));
        return ok(obj());
    }
}

// Stand-in for the EaseMob chat SDK 2.x group manager (com.easemob.chat.EMGroupManager): the
// current user's groups, fetched from the stand-in server's chat relay and kept in memory.
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups come only from the relay's list and are cleared at every login. The real manager also
 * keeps them in its local database.
 */
public class EMGroupManager {

    private static final EMGroupManager INSTANCE = new EMGroupManager();

    private final Map<String, EMGroup> groups = new LinkedHashMap<String, EMGroup>();

    private EMGroupManager() {
    }

    public static EMGroupManager getInstance() {
        return INSTANCE;
    }

    synchronized void reset() {
        groups.clear();
    }

    /** Blocking fetch of the current user's groups (chat/groups); keeps the old list on failure. */
    public void loadAllGroups() {
        // The real SDK's loadAllGroups reads its local database without going to the server, while
        // this one calls the relay over the network.
        String user = EMChatManager.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        try {
            JSONArray array = ChatRelay.post("groups", ChatRelay.params("user", user)).getJSONArray("groups");
            Map<String, EMGroup> loaded = new LinkedHashMap<String, EMGroup>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                String id = json.getString("groupId");
                loaded.put(id, new EMGroup(id, json.optString("groupName", id), json.optString("owner", ""),
                        json.optBoolean("blocked", false)));
            }
            synchronized (this) {
                groups.clear();
                groups.putAll(loaded);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized EMGroup getGroup(String groupId) {
        return groups.get(groupId);
    }

    public synchronized List<EMGroup> getAllGroups() {
        return new ArrayList<EMGroup>(groups.values());
    }

    public void exitFromGroup(String groupId) throws EaseMobException {
        ChatRelay.post("exit", ChatRelay.params("user", EMChatManager.getInstance().getCurrentUser(),
                "groupId", groupId));
        synchronized (this) {
            groups.remove(groupId);
        }
        EMChatManager.getInstance().deleteConversation(groupId, true, true);
    }

    public void blockGroupMessage(String groupId) throws EaseMobException {
        setBlocked(groupId, true);
    }

    public void unblockGroupMessage(String groupId) throws EaseMobException {
        setBlocked(groupId, false);
    }

    private void setBlocked(String groupId, boolean blocked) throws EaseMobException {
        ChatRelay.post("block", ChatRelay.params("user", EMChatManager.getInstance().getCurrentUser(),
                "groupId", groupId, "blocked", blocked ? "1" : "0"));
        EMGroup group = getGroup(groupId);
        if (group != null) {
            group.setMsgBlocked(blocked);
        }
    }
}

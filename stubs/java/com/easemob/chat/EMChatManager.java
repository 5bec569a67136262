// Stand-in for the EaseMob chat SDK 2.x chat manager (com.easemob.chat.EMChatManager): a small
// client of the stand-in server's chat relay (chat/login, chat/send, chat/poll). State is kept in
// memory for the logged-in user; one background loop polls for new messages and events.
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.exceptions.EaseMobException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps all chat state in memory and learns of new messages by asking the relay every 400 ms on
 * one daemon thread, where the real SDK holds a live connection and keeps conversations in a local
 * database. Each login clears the current user, conversations and groups before signing in, so
 * nothing from an earlier user survives it.
 */
public class EMChatManager {

    private static final long POLL_INTERVAL_MS = 400;
    private static final EMChatManager INSTANCE = new EMChatManager();

    private final Map<String, EMConversation> conversations = new LinkedHashMap<String, EMConversation>();
    private final List<EMEventListener> eventListeners = new CopyOnWriteArrayList<EMEventListener>();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
    private volatile String currentUser;
    private volatile String chattingUser;
    private volatile boolean connected;
    private volatile Thread pollThread;

    private EMChatManager() {
    }

    public static EMChatManager getInstance() {
        return INSTANCE;
    }

    /** Signs in at the chat relay; the callback runs on a background thread. */
    public void login(final String userName, final String password, final EMCallBack callback) {
        pollThread = null;
        ChatRelay.readServerSetting();
        currentUser = null;
        chattingUser = null;
        connected = false;
        synchronized (this) {
            conversations.clear();
        }
        EMGroupManager.getInstance().reset();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ChatRelay.post("login", ChatRelay.params("user", userName, "password", password));
                } catch (EaseMobException e) {
                    callback.onError(e.getErrorCode(), e.getMessage());
                    return;
                }
                currentUser = userName;
                connected = true;
                startPolling(userName);
                callback.onSuccess();
            }
        }, "EMChatManager-login").start();
    }

    /**
     * This only posts a login to the relay with the same name and password, while the real SDK
     * registers a new account on the server.
     */
    public void createAccountOnServer(String userName, String password) throws EaseMobException {
        ChatRelay.readServerSetting();
        ChatRelay.post("login", ChatRelay.params("user", userName, "password", password));
    }

    public String getCurrentUser() {
        return currentUser;
    }

    /**
     * The nick is ignored and true is always returned, while the real SDK sends the nick to the
     * server.
     */
    public boolean updateCurrentUserNick(String nick) {
        return true;
    }

    public boolean isConnected() {
        return connected;
    }

    private void startPolling(final String user) {
        Thread thread = new Thread("EMChatManager-poll") {
            @Override
            public void run() {
                long after = 0;
                while (pollThread == this) {
                    try {
                        JSONObject data = ChatRelay.post("poll",
                                ChatRelay.params("user", user, "after", String.valueOf(after)));
                        setConnected(true);
                        after = data.optLong("last", after);
                        JSONArray messages = data.optJSONArray("messages");
                        for (int i = 0; messages != null && i < messages.length() && pollThread == this; i++) {
                            deliver(EMMessage.fromRelay(messages.getJSONObject(i)));
                        }
                    } catch (EaseMobException e) {
                        if (e.getErrorCode() == ChatRelay.ERROR_NETWORK) {
                            setConnected(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Thread.sleep(POLL_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        thread.setDaemon(true);
        pollThread = thread;
        thread.start();
    }

    private void deliver(EMMessage message) {
        if (message.getType() == EMMessage.Type.TXT) {
            // Every polled text message is filed as a group conversation under its "to" id, while
            // the real SDK files an incoming single-chat message under its sender.
            EMConversation conversation = conversation(message.getTo(), EMConversation.EMConversationType.GroupChat);
            if (conversation.getMessage(message.getMsgId()) != null) {
                return;
            }
            message.setUnread(!message.getTo().equals(chattingUser));
            conversation.addMessage(message);
            notifyListeners(new EMNotifierEvent(EMNotifierEvent.Event.EventNewMessage, message));
        } else {
            notifyListeners(new EMNotifierEvent(EMNotifierEvent.Event.EventNewCMDMessage, message));
        }
    }

    private void notifyListeners(EMNotifierEvent event) {
        for (EMEventListener listener : eventListeners) {
            try {
                listener.onEvent(event);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void setConnected(boolean nowConnected) {
        if (connected == nowConnected) {
            return;
        }
        connected = nowConnected;
        for (EMConnectionListener listener : connectionListeners) {
            if (nowConnected) {
                listener.onConnected();
            } else {
                listener.onDisconnected(ChatRelay.ERROR_NETWORK);
            }
        }
    }

    /** Posts the message to the chat relay; the callback runs on a background thread. */
    public void sendMessage(final EMMessage message, final EMCallBack callback) {
        if (message.from == null) {
            message.from = currentUser;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MessageBody body = message.getBody();
                    JSONObject data = ChatRelay.post("send", ChatRelay.params("from", message.getFrom(),
                            "to", message.getTo(), "msgId", message.getMsgId(), "type", message.getType().name(),
                            "body", body == null ? "" : body.relayBody(), "attrs", message.attributesJson()));
                    message.msgTime = data.optLong("time", message.msgTime);
                } catch (EaseMobException e) {
                    if (callback != null) {
                        callback.onError(e.getErrorCode(), e.getMessage());
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        }, "EMChatManager-send").start();
    }

    /** Stores attribute changes made on a copy of a stored message. */
    public boolean updateMessageBody(EMMessage message) {
        for (EMConversation conversation : getAllConversations().values()) {
            EMMessage stored = conversation.getMessage(message.getMsgId());
            if (stored != null) {
                stored.copyAttributesFrom(message);
                return true;
            }
        }
        return false;
    }

    private synchronized EMConversation conversation(String userName, EMConversation.EMConversationType type) {
        EMConversation conversation = conversations.get(userName);
        if (conversation == null) {
            conversation = new EMConversation(userName, type);
            conversations.put(userName, conversation);
        }
        return conversation;
    }

    public EMConversation getConversation(String userName) {
        return conversation(userName, EMGroupManager.getInstance().getGroup(userName) != null
                ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat);
    }

    /** A conversation for every group of the current user. */
    public void loadAllConversations() {
        // The real SDK reads stored conversations and their messages from its local database. This
        // one only adds empty group conversations for groups that EMGroupManager already holds, so
        // loadAllGroups has to run first.
        for (EMGroup group : EMGroupManager.getInstance().getAllGroups()) {
            conversation(group.getGroupId(), EMConversation.EMConversationType.GroupChat);
        }
    }

    public synchronized Map<String, EMConversation> getAllConversations() {
        return new LinkedHashMap<String, EMConversation>(conversations);
    }

    /**
     * isGroup and deleteMessages are ignored and the conversation just leaves memory, while the
     * real SDK can also delete its stored messages.
     */
    public synchronized boolean deleteConversation(String userName, boolean isGroup, boolean deleteMessages) {
        return conversations.remove(userName) != null;
    }

    public int getUnreadMsgsCount() {
        int count = 0;
        for (EMConversation conversation : getAllConversations().values()) {
            count += conversation.getUnreadMsgCount();
        }
        return count;
    }

    /** The conversation on screen (null for none): its new messages arrive read. */
    public void setChattingUser(String userName) {
        chattingUser = userName;
        if (userName != null) {
            EMConversation conversation;
            synchronized (this) {
                conversation = conversations.get(userName);
            }
            if (conversation != null) {
                conversation.markAllMessagesAsRead();
            }
        }
    }

    public void registerEventListener(EMEventListener listener) {
        if (!eventListeners.contains(listener)) {
            eventListeners.add(listener);
        }
    }

    public void unregisterEventListener(EMEventListener listener) {
        eventListeners.remove(listener);
    }

    public void addConnectionListener(EMConnectionListener listener) {
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }
}

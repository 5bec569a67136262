// Stand-in for the EaseMob chat SDK 2.x message (com.easemob.chat.EMMessage): a text or command
// message with typed attributes, carried by the stand-in server's chat relay.
package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.easemob.exceptions.EaseMobException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Only text and command messages exist, while the real message also has image, voice, video,
 * location and file types. A received text message is always marked GroupChat and a command
 * message Chat, whatever chat type it was sent with.
 */
public class EMMessage implements Parcelable {

    public enum Type {
        TXT, CMD
    }

    public enum ChatType {
        Chat, GroupChat, ChatRoom
    }

    public enum Direct {
        SEND, RECEIVE
    }

    public Direct direct;
    Type type;
    ChatType chatType = ChatType.Chat;
    String msgId;
    String from;
    String to;
    long msgTime;
    boolean unread;
    MessageBody body;
    final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    EMMessage(Type type, Direct direct) {
        this.type = type;
        this.direct = direct;
    }

    public static EMMessage createSendMessage(Type type) {
        EMMessage message = new EMMessage(type, Direct.SEND);
        message.msgId = UUID.randomUUID().toString();
        message.from = EMChatManager.getInstance().getCurrentUser();
        message.msgTime = System.currentTimeMillis();
        return message;
    }

    /** A message polled from the chat relay; attrs values are strings or booleans. */
    static EMMessage fromRelay(JSONObject json) throws JSONException {
        Type type = "CMD".equals(json.getString("type")) ? Type.CMD : Type.TXT;
        EMMessage message = new EMMessage(type, Direct.RECEIVE);
        message.msgId = json.getString("msgId");
        message.from = json.getString("from");
        message.to = json.getString("to");
        message.msgTime = json.getLong("time");
        message.chatType = type == Type.TXT ? ChatType.GroupChat : ChatType.Chat;
        String body = json.optString("body", "");
        message.body = type == Type.CMD ? new CmdMessageBody(body) : new TextMessageBody(body);
        JSONObject attrs = json.optJSONObject("attrs");
        if (attrs != null) {
            Iterator<String> keys = attrs.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = attrs.get(key);
                message.attributes.put(key, value instanceof Boolean ? value : String.valueOf(value));
            }
        }
        return message;
    }

    String attributesJson() {
        synchronized (attributes) {
            return new JSONObject(attributes).toString();
        }
    }

    public Type getType() {
        return type;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public MessageBody getBody() {
        return body;
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public void setReceipt(String to) {
        this.to = to;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    /**
     * Only boolean and String attribute setters exist here, while the real message also takes int
     * and JSON values.
     */
    public void setAttribute(String key, boolean value) {
        synchronized (attributes) {
            attributes.put(key, value);
        }
    }

    public void setAttribute(String key, String value) {
        synchronized (attributes) {
            attributes.put(key, value);
        }
    }

    private Object attribute(String key) {
        synchronized (attributes) {
            return attributes.get(key);
        }
    }

    public boolean getBooleanAttribute(String key) throws EaseMobException {
        Object value = attribute(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if ("true".equals(value) || "false".equals(value)) {
            return Boolean.parseBoolean((String) value);
        }
        throw new EaseMobException("attribute " + key + " not found");
    }

    public boolean getBooleanAttribute(String key, boolean defaultValue) {
        try {
            return getBooleanAttribute(key);
        } catch (EaseMobException e) {
            return defaultValue;
        }
    }

    public String getStringAttribute(String key) throws EaseMobException {
        Object value = attribute(key);
        if (value == null) {
            throw new EaseMobException("attribute " + key + " not found");
        }
        return value.toString();
    }

    public String getStringAttribute(String key, String defaultValue) {
        Object value = attribute(key);
        return value == null ? defaultValue : value.toString();
    }

    /** Takes over the attributes of another copy of this message. */
    void copyAttributesFrom(EMMessage other) {
        if (other == this) {
            return;
        }
        Map<String, Object> copy;
        synchronized (other.attributes) {
            copy = new LinkedHashMap<String, Object>(other.attributes);
        }
        synchronized (attributes) {
            attributes.putAll(copy);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeString(direct.name());
        dest.writeString(chatType.name());
        dest.writeString(msgId);
        dest.writeString(from);
        dest.writeString(to);
        dest.writeLong(msgTime);
        dest.writeInt(unread ? 1 : 0);
        dest.writeString(body == null ? null : body.relayBody());
        synchronized (attributes) {
            dest.writeInt(attributes.size());
            for (Map.Entry<String, Object> e : attributes.entrySet()) {
                dest.writeString(e.getKey());
                dest.writeInt(e.getValue() instanceof Boolean ? 1 : 0);
                dest.writeString(e.getValue().toString());
            }
        }
    }

    public static final Parcelable.Creator<EMMessage> CREATOR = new Parcelable.Creator<EMMessage>() {
        @Override
        public EMMessage createFromParcel(Parcel in) {
            EMMessage m = new EMMessage(Type.valueOf(in.readString()), Direct.valueOf(in.readString()));
            m.chatType = ChatType.valueOf(in.readString());
            m.msgId = in.readString();
            m.from = in.readString();
            m.to = in.readString();
            m.msgTime = in.readLong();
            m.unread = in.readInt() == 1;
            String body = in.readString();
            if (body != null) {
                m.body = m.type == Type.CMD ? new CmdMessageBody(body) : new TextMessageBody(body);
            }
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                String key = in.readString();
                boolean isBoolean = in.readInt() == 1;
                String value = in.readString();
                m.attributes.put(key, isBoolean ? (Object) Boolean.valueOf(value) : value);
            }
            return m;
        }

        @Override
        public EMMessage[] newArray(int size) {
            return new EMMessage[size];
        }
    };
}

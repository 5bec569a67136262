// Stand-in for the EaseMob chat SDK 2.x group (com.easemob.chat.EMGroup), as listed by the
// stand-in server's chat/groups.
package com.easemob.chat;

/**
 * Only id, name, owner and blocked flag; the real group also lists members.
 */
public class EMGroup {

    private final String groupId;
    private final String groupName;
    private final String owner;
    private volatile boolean msgBlocked;

    EMGroup(String groupId, String groupName, String owner, boolean msgBlocked) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.owner = owner;
        this.msgBlocked = msgBlocked;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getOwner() {
        return owner;
    }

    public boolean isMsgBlocked() {
        return msgBlocked;
    }

    void setMsgBlocked(boolean msgBlocked) {
        this.msgBlocked = msgBlocked;
    }
}

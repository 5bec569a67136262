// Stand-in for the EaseMob chat SDK 2.x command body (com.easemob.chat.CmdMessageBody).
package com.easemob.chat;

public class CmdMessageBody extends MessageBody {

    public String action;

    public CmdMessageBody(String action) {
        this.action = action;
    }

    public String action() {
        return action;
    }

    @Override
    String relayBody() {
        return action;
    }
}

// Stand-in for the EaseMob chat SDK 2.x message body base class (com.easemob.chat.MessageBody).
package com.easemob.chat;

public abstract class MessageBody {

    /** The text the chat relay carries as the message's "body". */
    abstract String relayBody();
}

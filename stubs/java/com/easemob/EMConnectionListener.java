// Stand-in for the EaseMob chat SDK 2.x connection listener (com.easemob.EMConnectionListener).
// Told when the poll of the stand-in chat relay starts failing or answers again; called on the
// SDK's background poll thread.
package com.easemob;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}

// Stand-in for the EaseMob chat SDK 2.x event listener (com.easemob.EMEventListener).
// Called on the SDK's background poll thread.
package com.easemob;

public interface EMEventListener {
    void onEvent(EMNotifierEvent event);
}

package com.lannovia.tuoba.interfaces;

/**
 * Receives push events: one carries two int codes, the other signals that a group was created.
 */
public interface OnReceiveJpushListener {
    void onReceiveJpush(final int type,final int isMaster);
    void onReceiveJpushGroupCreate();
}

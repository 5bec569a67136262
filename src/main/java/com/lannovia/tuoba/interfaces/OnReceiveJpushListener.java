package com.lannovia.tuoba.interfaces;

/**
 * Receives push events: one carries an event type and a count, the other signals that a group was
 * created.
 */
public interface OnReceiveJpushListener {
    void onReceiveJpush(final int type,final int totalCount);
    void onReceiveJpushGroupCreate();
}

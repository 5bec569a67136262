// Stand-in for the EaseMob chat SDK 2.x event object (com.easemob.EMNotifierEvent).
package com.easemob;

import com.easemob.chat.EMMessage;

public class EMNotifierEvent {

    /**
     * The SDK's enum also has kinds such as EventReadAck.
     */
    public enum Event {
        EventNewMessage, EventNewCMDMessage
    }

    private final Event event;
    private final EMMessage data;

    public EMNotifierEvent(Event event, EMMessage data) {
        this.event = event;
        this.data = data;
    }

    public Event getEvent() {
        return event;
    }

    public EMMessage getData() {
        return data;
    }
}

package com.callavia.android.config.model;

/** A push notification topic, as Gson maps it from the server's topic objects. */
public class NotificationTopic {
    private String id;

    public String getId() {
        return id;
    }
}

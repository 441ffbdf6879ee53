/*
 * Holds, in one shared instance, the topics the config offers, which setNotificationTopics
 * replaces whole and the getter returns as that same list, and the topics the device is subscribed
 * to.
 */
package com.callavia.android.config;

import com.callavia.android.config.model.NotificationTopic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The notification topics the app's config offers, and those the device is subscribed to. */
public final class NotificationConfig {
    public static final NotificationConfig INSTANCE = new NotificationConfig();

    private List<NotificationTopic> notificationTopics = new ArrayList<>();
    // One entry per topic id.
    private final Map<String, NotificationTopic> subscribedTopics = new LinkedHashMap<>();

    private NotificationConfig() {}

    public List<NotificationTopic> getNotificationTopics() {
        return notificationTopics;
    }

    public void setNotificationTopics(List<NotificationTopic> notificationTopics) {
        this.notificationTopics = notificationTopics;
    }

    public void addSubscribedTopic(NotificationTopic topic) {
        // Keyed by id: a topic whose id is already present replaces that entry but keeps its
        // place, and getSubscribedTopics is a live view of the map.
        subscribedTopics.put(topic.getId(), topic);
    }

    public Collection<NotificationTopic> getSubscribedTopics() {
        return subscribedTopics.values();
    }
}

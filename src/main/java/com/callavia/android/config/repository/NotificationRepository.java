package com.callavia.android.config.repository;

/** The notification settings' repository, handed to the onboarding view model. */
public class NotificationRepository {
}

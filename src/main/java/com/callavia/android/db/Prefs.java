package com.callavia.android.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/** The app's SharedPreferences. init(Context) is called once with the application context. */
public class Prefs {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("callavia_prefs", Context.MODE_PRIVATE);
    }

    /** When the topic was first seen missing from the config, or 0 when it is not. */
    public static long getUnsubscribeTopicTime(String topicId) {
        return preferences.getLong("unsubscribe_topic_time_" + topicId, 0L);
    }

    public static void saveUnsubscribeTopicTime(String topicId, long time) {
        preferences.edit().putLong("unsubscribe_topic_time_" + topicId, time).apply();
    }

    public static String getFirebaseToken() {
        return preferences.getString("firebase_token", null);
    }

    public static void saveFirebaseToken(String token) {
        preferences.edit().putString("firebase_token", token).apply();
    }

    public static List<String> getForYouSections() {
        String json = preferences.getString("for_you_sections", null);
        return json == null ? new ArrayList<>() : new Gson().fromJson(json, new TypeToken<List<String>>() {
        }.getType());
    }

    public static void saveForYouSections(List<String> sections) {
        preferences.edit().putString("for_you_sections", new Gson().toJson(sections)).apply();
    }

    /** The signed-in user's auth token, or null when signed out. */
    public static String getAuthToken() {
        return preferences.getString("auth_token", null);
    }

    public static void saveAuthToken(String authToken) {
        preferences.edit().putString("auth_token", authToken).apply();
    }

    /** The site's base URL, https://host[:port]/. */
    public static String getBaseUrl() {
        return preferences.getString("base_url", "");
    }

    public static void saveBaseUrl(String baseUrl) {
        preferences.edit().putString("base_url", baseUrl).apply();
    }
}

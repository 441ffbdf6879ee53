/*
 * Wraps the server's web service endpoints in static calls, each building a fresh async HTTP
 * client and a URL under the base host from Utility, then sending a GET or POST whose JSON answer
 * goes to a handler. Many calls wrap the caller's handler so failures are recorded in Crashlytics
 * before being forwarded. Bookmark sync chains calls: updateBookmarks pushes unsynced local
 * bookmarks, loadBookmarks then fetches the user's list names, and loadBookmarksLists fetches each
 * list's assets. The static itemsLoading counter decides when each phase has finished and the
 * local database is reconciled. getSubscribedTopics also reconciles subscribed notification topics
 * against the configured set.
 */
package com.callavia.android.services;

import android.text.format.DateUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.callavia.android.config.NotificationConfig;
import com.callavia.android.config.model.NotificationTopic;
import com.callavia.android.db.Prefs;
import com.callavia.android.db.model.Bookmark;
import com.callavia.android.sections.DbUtil;
import com.callavia.android.user.UserProfile;
import com.callavia.android.utilities.Utility;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and the only mutable state is the itemsLoading counter used by the
 * bookmark sync chain.
 */
public class APIService {

    /**
     * Receives one list's bookmarks. Each get_assets request calls it once, with null on failure
     * or a parse error.
     */
    private interface BookmarkReceiver {
        void onReceived(List<Bookmark> list);
    }

    /**
     * A new client is made for each request, so the version header and user agent set here are
     * attached to every call that goes through this method.
     */
    private static AsyncHttpClient getClient() {
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.addHeader("X-Callavia-Now-API-Version", "3.0");
        // The two %s slots take the version string and the app id, in that order, giving an agent
        // of the form name/version (id; Android).
        asyncHttpClient.setUserAgent(String.format("BLOXNX/%s (%s); Android)", "212.0", "YOUR_APP_ID"));
        return asyncHttpClient;
    }

    public static void getArticle(String article_id, JsonHttpResponseHandler responseHandler) {
        // The credentials sit in the URL's user-info part before the '@', and article_id is
        // concatenated straight into the query, so it must already be safe to place in a URL.
        String s = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/get?id=" + article_id + "&app_content=true";
        // Log without the credentials embedded in the URL
        Log.i("URL-->", s.substring(s.indexOf('@') + 1));
        // Null params means the query already built into the URL is all that is sent.
        getClient().get(s, null, responseHandler);
    }

    public static void search(RequestParams requestParams, JsonHttpResponseHandler responseHandler) {
        String s = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search";
        // These puts modify the caller's own RequestParams object, adding l=25 and nsa=eedition
        // alongside whatever the caller set.
        requestParams.put("l", "25");
        requestParams.put("nsa", "eedition");
        getClient().get(s, requestParams, responseHandler);
    }

    public static void registerADeviceToFirebase(String token, final JsonHttpResponseHandler responseHandler) {
        String s = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/app/notification?action=register&token=" + token + "&profile=YOUR_PROFILE_ID";
        // The wrapper forwards successes unchanged and records failures in Crashlytics before
        // passing them to the caller's handler.
        getClient().get(s, null, new JsonHttpResponseHandler() {
            @Override // com.loopj.android.http.JsonHttpResponseHandler
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override // com.loopj.android.http.JsonHttpResponseHandler
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                FirebaseCrashlytics.getInstance().recordException(t);
                responseHandler.onFailure(statusCode, headers, t, response);
            }

            @Override // com.loopj.android.http.AsyncHttpResponseHandler
            public boolean getUseSynchronousMode() {
                // Returning false keeps the library's asynchronous delivery, so callbacks are
                // posted back rather than run on the request thread.
                return false;
            }
        });
    }

    public static void subscribeUnSubscribeTopics(String subscribeUnsubscribe, String token, String topicID, final JsonHttpResponseHandler responseHandler) {
        // subscribeUnsubscribe is placed directly into action=, so it must be an action name the
        // server accepts; getSubscribedTopics passes "unsubscribe".
        String s = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/app/notification?action=" + subscribeUnsubscribe + "&token=" + token + "&profile=YOUR_PROFILE_ID&topic=" + topicID;
        getClient().get(s, null, new JsonHttpResponseHandler() {
            @Override // com.loopj.android.http.JsonHttpResponseHandler
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("response", response.toString());
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override // com.loopj.android.http.JsonHttpResponseHandler
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                FirebaseCrashlytics.getInstance().recordException(t);
                responseHandler.onFailure(statusCode, headers, t, response);
            }

            @Override // com.loopj.android.http.AsyncHttpResponseHandler
            public boolean getUseSynchronousMode() {
                return false;
            }
        });
    }

    public static void getSubscribedTopics(String action, String token, final JsonHttpResponseHandler responseHandler) {
        // Appending the current time in milliseconds gives each request a distinct URL, so a
        // response cached for an earlier URL can't match it.
        String s = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/app/notification?action=" + action + "&token=" + token + "&profile=YOUR_PROFILE_ID&timestamp=" + System.currentTimeMillis();
        getClient().get(s, null, new JsonHttpResponseHandler() {
            @Override // com.loopj.android.http.JsonHttpResponseHandler
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("topicsSubscribed", response.toString());
                try {
                    // A missing "topics" key throws JSONException, which the catch below only
                    // logs, and in that case the caller's handler is never called.
                    JSONArray array = (JSONArray) response.get("topics");
                    // The anonymous TypeToken subclass keeps the generic List<NotificationTopic>
                    // type, which Gson needs to build NotificationTopic elements rather than maps.
                    List<NotificationTopic> list = new Gson().fromJson(array.toString(), new TypeToken<List<NotificationTopic>>() {
                    }.getType());
                    List<NotificationTopic> notificationTopics = NotificationConfig.INSTANCE.getNotificationTopics();
                    // The label lets a match in the inner loop jump straight to the next server
                    // topic, skipping the timer handling below.
                    topics:
                    for (NotificationTopic topic : list) {
                        // Every topic the server reports is recorded as subscribed, including ones
                        // no longer offered, before the offered check runs.
                        NotificationConfig.INSTANCE.addSubscribedTopic(topic);
                        for (NotificationTopic notificationTopic : notificationTopics) {
                            // Ids are compared ignoring case; a match stores 0, which clears any
                            // removal timer started on an earlier check.
                            if (topic.getId().equalsIgnoreCase(notificationTopic.getId())) {
                                Prefs.saveUnsubscribeTopicTime(topic.getId(), 0L);
                                continue topics;
                            }
                        }
                        // Topics no longer offered are unsubscribed one day after they were first noticed
                        long unsubscribeTopicTime = Prefs.getUnsubscribeTopicTime(topic.getId());
                        // A stored value of 0 or less means no timer is running. Example: first
                        // noticed at time T, a check at T plus 23 hours leaves T stored, while one
                        // at T plus 24 hours or later resets it to 0 and sends the unsubscribe.
                        if (unsubscribeTopicTime <= 0) {
                            Prefs.saveUnsubscribeTopicTime(topic.getId(), System.currentTimeMillis());
                        } else if (System.currentTimeMillis() - unsubscribeTopicTime >= DateUtils.DAY_IN_MILLIS) {
                            Prefs.saveUnsubscribeTopicTime(topic.getId(), 0L);
                            // The unsubscribe uses the token saved in Prefs rather than this
                            // method's token argument, and its result is dropped by a plain
                            // handler.
                            APIService.subscribeUnSubscribeTopics("unsubscribe", Prefs.getFirebaseToken(), topic.getId(), new JsonHttpResponseHandler());
                        }
                    }
                    // The caller receives the raw response only after every server topic has been
                    // processed.
                    responseHandler.onSuccess(statusCode, headers, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override // com.loopj.android.http.JsonHttpResponseHandler
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                FirebaseCrashlytics.getInstance().recordException(t);
                responseHandler.onFailure(statusCode, headers, t, response);
            }

            @Override // com.loopj.android.http.AsyncHttpResponseHandler
            public boolean getUseSynchronousMode() {
                return false;
            }
        });
    }

    public static void getForYouItem(String path, int offset, int limit, JsonHttpResponseHandler responseHandler) {
        // The match ignores case, so "Recommended" also switches the request to the saved For You
        // sections.
        boolean recommend = path.equalsIgnoreCase("recommended");
        if (recommend) {
            StringBuilder stringBuilder = new StringBuilder();
            // Example: saved sections "news" and "sports" give "news,sports"; with no saved
            // sections the path becomes the empty string.
            for (String section : Prefs.getForYouSections()) {
                stringBuilder.append(section);
                stringBuilder.append(",");
            }
            path = stringBuilder.toString();
            // The loop appends a comma after every section, so the final one is cut off here.
            if (path.endsWith(",")) {
                path = path.substring(0, path.length() - 1);
            }
        }
        String s = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search/";
        RequestParams requestParams = new RequestParams();
        // c[] carries either the caller's section path or the joined section list; l takes limit
        // and o takes offset.
        requestParams.put("c[]", path);
        requestParams.put("l", limit);
        requestParams.put("o", offset);
        if (recommend) {
            // recommend=true is sent only for the recommended path, never for a plain section
            // path.
            requestParams.put("recommend", "true");
        }
        requestParams.put("t", "article,video,collection");
        getClient().get(s, requestParams, responseHandler);
    }

    public static void getListPublications(final JsonHttpResponseHandler responseHandler) {
        String s = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/list_publications/?app=true";
        getClient().get(s, null, new JsonHttpResponseHandler() {
            @Override // com.loopj.android.http.JsonHttpResponseHandler
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.d("response", response.toString());
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override // com.loopj.android.http.JsonHttpResponseHandler
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                FirebaseCrashlytics.getInstance().recordException(t);
                responseHandler.onFailure(statusCode, headers, t, response);
            }
        });
    }

    public static void getListEditions(String pubId, final JsonHttpResponseHandler responseHandler) {
        // Ampersands and spaces are removed so pubId can't split the query or break the URL; for
        // example "A & B" becomes "A  B" after the first replace and "AB" after the second.
        String cleanPubId = pubId.replace("&", "").replace(" ", "");
        String s = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/list_editions/?pub_id=" + cleanPubId;
        getClient().get(s, null, new JsonHttpResponseHandler() {
            @Override // com.loopj.android.http.JsonHttpResponseHandler
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.d("response", response.toString());
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override // com.loopj.android.http.JsonHttpResponseHandler
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                FirebaseCrashlytics.getInstance().recordException(t);
                responseHandler.onFailure(statusCode, headers, t, response);
            }
        });
    }

    /**
     * Posts the playback position in seconds for an asset under the current auth token; the
     * caller's handler gets the raw result, with nothing recorded in Crashlytics.
     */
    public static void setVideoMarker(String asset, long time, JsonHttpResponseHandler handler) {
        String s = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/video/set_marker/";
        RequestParams requestParams = new RequestParams();
        requestParams.put("authtoken", UserProfile.getAuthToken());
        requestParams.put("asset_id", asset);
        requestParams.put("seconds", time);
        getClient().post(s, requestParams, handler);
    }

    public static void getPageList(String id, final JsonHttpResponseHandler responseHandler) {
        // The edition id is appended to the query as given; failures are recorded before being
        // forwarded.
        String s = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/list_pages/?edition_id=" + id;
        getClient().get(s, null, new JsonHttpResponseHandler() {
            @Override // com.loopj.android.http.JsonHttpResponseHandler
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override // com.loopj.android.http.JsonHttpResponseHandler
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                FirebaseCrashlytics.getInstance().recordException(t);
                responseHandler.onFailure(statusCode, headers, t, response);
            }
        });
    }

    public static void getPageData(String id, final JsonHttpResponseHandler responseHandler) {
        // Same pass-through pattern as getPageList, keyed by page_id instead of edition_id.
        String s = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/get_page/?page_id=" + id;
        getClient().get(s, null, new JsonHttpResponseHandler() {
            @Override // com.loopj.android.http.JsonHttpResponseHandler
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override // com.loopj.android.http.JsonHttpResponseHandler
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                FirebaseCrashlytics.getInstance().recordException(t);
                responseHandler.onFailure(statusCode, headers, t, response);
            }
        });
    }

    public static void getPDFData(String uuid, final JsonHttpResponseHandler responseHandler) {
        // This endpoint sits under tncms/eedition rather than the webservice/v1 path used by the
        // other calls.
        String s = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/eedition/mergepdf/?uuid=" + uuid;
        getClient().get(s, null, new JsonHttpResponseHandler() {
            @Override // com.loopj.android.http.JsonHttpResponseHandler
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override // com.loopj.android.http.JsonHttpResponseHandler
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                FirebaseCrashlytics.getInstance().recordException(t);
                responseHandler.onFailure(statusCode, headers, t, response);
            }
        });
    }

    /**
     * When no user is logged in this returns without calling handler, so the bookmark stays
     * unsynced locally.
     */
    public static void addBookmark(final Bookmark bookmark, final JsonHttpResponseHandler handler) {
        if (!UserProfile.isLoggedIn()) {
            return;
        }
        String s = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/add_asset/";
        RequestParams requestParams = new RequestParams();
        requestParams.put("authtoken", UserProfile.getAuthToken());
        // The list name comes from the content type: "html" stays "html" and any other type gets
        // an "s", so "article" gives "articles" and "video" gives "videos".
        requestParams.put("list", !bookmark.contentType.equals("html") ? bookmark.contentType + "s" : "html");
        requestParams.put("app", "editorial");
        requestParams.put("asset", bookmark.id);
        getClient().post(s, requestParams, new JsonHttpResponseHandler() {
            @Override // com.loopj.android.http.JsonHttpResponseHandler
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The local copy is marked synced only after the server accepts it, so a failed
                // post leaves it for the next updateBookmarks run.
                DbUtil.setBookmarkSynced(bookmark);
                Log.d("Bookmark Saved", bookmark.id);
                // handler may be null; callers that don't need the outcome pass null.
                if (handler != null) {
                    handler.onSuccess(statusCode, headers, response);
                }
            }

            @Override // com.loopj.android.http.JsonHttpResponseHandler
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
                if (handler != null) {
                    handler.onFailure(statusCode, headers, throwable, errorResponse);
                }
            }
        });
    }

    /**
     * Sends the removal with the same list naming as addBookmark, but gives the caller no callback
     * and leaves the local database unchanged.
     */
    public static void removeBookmark(final Bookmark bookmark) {
        if (!UserProfile.isLoggedIn()) {
            return;
        }
        String s = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/remove_asset/";
        RequestParams requestParams = new RequestParams();
        requestParams.put("authtoken", UserProfile.getAuthToken());
        requestParams.put("list", !bookmark.contentType.equals("html") ? bookmark.contentType + "s" : "html");
        requestParams.put("app", "editorial");
        requestParams.put("asset", bookmark.id);
        getClient().post(s, requestParams, new JsonHttpResponseHandler() {
            @Override // com.loopj.android.http.JsonHttpResponseHandler
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("Bookmark Removed", bookmark.id);
            }

            @Override // com.loopj.android.http.JsonHttpResponseHandler
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Countdown shared by the sync chain: updateBookmarks sets it to the number of pending
     * uploads, and loadBookmarks later resets it to the number of server lists. Each reply
     * decrements it, and the reply that brings it to 0 starts the next step.
     */
    private static int itemsLoading = 0;

    public static void updateBookmarks(final JsonHttpResponseHandler handler) {
        if (!UserProfile.isLoggedIn()) {
            return;
        }
        // Unconfirmed local bookmarks are pushed first so the server lists fetched afterwards
        // already contain them.
        List<Bookmark> unsyncedBookmarks = DbUtil.getUnsyncedBookmarks();
        // With nothing to push, the counter is left alone and the server lists are fetched at
        // once.
        if (unsyncedBookmarks.isEmpty()) {
            loadBookmarks(handler);
            return;
        }
        // Example: 3 unsynced bookmarks set the count to 3; the third reply, success or failure,
        // drops it to 0 and starts exactly one loadBookmarks.
        itemsLoading = unsyncedBookmarks.size();
        for (Bookmark bookmark : unsyncedBookmarks) {
            addBookmark(bookmark, new JsonHttpResponseHandler() {
                @Override // com.loopj.android.http.JsonHttpResponseHandler
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    APIService.itemsLoading--;
                    if (APIService.itemsLoading == 0) {
                        APIService.loadBookmarks(handler);
                    }
                }

                @Override // com.loopj.android.http.JsonHttpResponseHandler
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                    // A failed upload still counts down, so one rejected bookmark doesn't stop the
                    // lists from being fetched.
                    APIService.itemsLoading--;
                    if (APIService.itemsLoading == 0) {
                        APIService.loadBookmarks(handler);
                    }
                }
            });
        }
    }

    private static void loadBookmarks(final JsonHttpResponseHandler handler) {
        // get_lists returns the user's list names in "results"; each entry is read as a string and
        // fetched by loadBookmarksLists.
        String s = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/get_lists";
        RequestParams requestParams = new RequestParams();
        requestParams.put("authtoken", UserProfile.getAuthToken());
        getClient().post(s, requestParams, new JsonHttpResponseHandler() {
            @Override // com.loopj.android.http.JsonHttpResponseHandler
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("bookmark_lists", response.toString());
                try {
                    JSONArray jsonArray = response.getJSONArray("results");
                    // The counter is reset to the number of lists before any fetch starts, since
                    // each list's reply decrements it.
                    APIService.itemsLoading = jsonArray.length();
                    final List<Bookmark> list = new ArrayList<>();
                    // Set when a list fails to load, as its bookmarks can't then be told from
                    // removed ones.
                    final boolean[] listFailed = {false};
                    // The bound reads itemsLoading itself, so the loop relies on no reply
                    // decrementing it before every list has been requested.
                    for (int i = 0; i < APIService.itemsLoading; i++) {
                        APIService.loadBookmarksLists(jsonArray.getString(i), new BookmarkReceiver() {
                            @Override // com.callavia.android.services.APIService.BookmarkReceiver
                            public void onReceived(List<Bookmark> received) {
                                APIService.itemsLoading--;
                                if (received == null) {
                                    listFailed[0] = true;
                                } else {
                                    // Bookmarks from all lists are gathered in one list; an asset
                                    // held in two lists appears twice and is saved or updated
                                    // twice below.
                                    list.addAll(received);
                                }
                                // This runs only after every list has answered. A failed list
                                // answers with null, so the countdown still finishes.
                                if (APIService.itemsLoading == 0) {
                                    for (Bookmark bookmark : list) {
                                        // New ids are saved with false as the second argument,
                                        // while ids already stored locally are updated from the
                                        // server copy.
                                        if (!DbUtil.isBookmarked(bookmark.id)) {
                                            DbUtil.saveBookmark(bookmark, false);
                                        } else {
                                            DbUtil.updateBookmark(bookmark);
                                        }
                                    }
                                    // Synced local bookmarks not in any server list are deleted,
                                    // unless a list failed to load. Unsynced ones are kept, to be
                                    // sent again, and marked synced once a server list holds them.
                                    // The match uses Bookmark equality through List.contains.
                                    for (Bookmark bookmark : DbUtil.getBookmarks()) {
                                        if (!bookmark.synced && list.contains(bookmark)) {
                                            DbUtil.setBookmarkSynced(bookmark);
                                        }
                                        // Example: a synced local bookmark X found in no fetched
                                        // list is deleted, but if any list returned null, X is
                                        // kept this round.
                                        if (bookmark.synced && !listFailed[0] && !list.contains(bookmark)) {
                                            DbUtil.deleteBookmark(bookmark, false);
                                        }
                                    }
                                    if (handler != null) {
                                        // The handler gets the get_lists response, not the merged
                                        // bookmarks; those are read back from DbUtil.
                                        handler.onSuccess(statusCode, headers, response);
                                    }
                                }
                            }
                        });
                    }
                    // With no server lists, nothing is fetched, and the handler is told here.
                    if (jsonArray.length() == 0 && handler != null) {
                        handler.onSuccess(statusCode, headers, response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (handler != null) {
                        // A parse error in the get_lists response is reported as a failure, with
                        // the exception passed as the throwable.
                        handler.onFailure(statusCode, headers, e, response);
                    }
                }
            }

            @Override // com.loopj.android.http.JsonHttpResponseHandler
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                if (handler != null) {
                    handler.onFailure(statusCode, headers, throwable, errorResponse);
                }
            }
        });
    }

    private static void loadBookmarksLists(String listType, final BookmarkReceiver bookmarkReceiver) {
        // When no user is logged in this returns without calling bookmarkReceiver, so the caller's
        // countdown gets no reply for this list.
        if (!UserProfile.isLoggedIn()) {
            return;
        }
        String s = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/get_assets";
        RequestParams requestParams = new RequestParams();
        requestParams.put("authtoken", UserProfile.getAuthToken());
        requestParams.put("list", listType);
        getClient().post(s, requestParams, new JsonHttpResponseHandler() {
            @Override // com.loopj.android.http.JsonHttpResponseHandler
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("bookmark_assets", response.toString());
                try {
                    JSONArray jsonArray = response.getJSONArray("results");
                    ArrayList<Bookmark> bookmarks = new ArrayList<>();
                    // Each result object becomes one Bookmark; a malformed entry anywhere drops
                    // the whole list to null in the catch below.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        Bookmark bookmark = new Bookmark();
                        // The id, title, start_time and type fields are required. If any is
                        // missing, getString throws and the whole list is reported failed.
                        // preview_url and media.url are optional.
                        bookmark.id = jsonObject.getString("id");
                        bookmark.title = jsonObject.getString("title");
                        bookmark.date = jsonObject.getString("start_time");
                        bookmark.contentType = jsonObject.getString("type");
                        // Server bookmarks are marked synced, since the server already holds them.
                        bookmark.synced = true;
                        // isNull is true for a missing key and for a JSON null, so either leaves
                        // previewUrl unset.
                        if (!jsonObject.isNull("preview_url")) {
                            bookmark.previewUrl = jsonObject.getString("preview_url");
                        }
                        // media may be absent or null; only its url field is read, and only when
                        // present.
                        if (!jsonObject.isNull("media")) {
                            JSONObject media = jsonObject.getJSONObject("media");
                            if (!media.isNull("url")) {
                                bookmark.mediaUrl = media.getString("url");
                            }
                        }
                        bookmarks.add(bookmark);
                    }
                    bookmarkReceiver.onReceived(bookmarks);
                } catch (Exception e) {
                    // Null is delivered so the caller's countdown still advances.
                    bookmarkReceiver.onReceived(null);
                    e.printStackTrace();
                }
            }

            @Override // com.loopj.android.http.JsonHttpResponseHandler
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
                // A network failure also delivers null, which marks the sync partial so
                // loadBookmarks deletes no local bookmarks this round.
                bookmarkReceiver.onReceived(null);
            }
        });
    }

    /**
     * Posts the user name and hands the raw reply straight to the caller's handler, with nothing
     * recorded on failure.
     */
    public static void getUPublicUserInfo(String userName, JsonHttpResponseHandler handler) {
        String s = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/get_public_profile";
        RequestParams requestParams = new RequestParams();
        requestParams.put("user", userName);
        getClient().post(s, requestParams, handler);
    }

    public static void getAssetsForAuthor(String author, JsonHttpResponseHandler responseHandler) {
        String s = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search/";
        RequestParams requestParams = new RequestParams();
        // Searches editorial assets by author, with l set to 8 as in the other search calls' page
        // size parameter.
        requestParams.put("a", author);
        requestParams.put("l", 8);
        getClient().get(s, requestParams, responseHandler);
    }
}

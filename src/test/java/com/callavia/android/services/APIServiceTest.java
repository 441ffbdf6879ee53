/*
 * Exercises APIService over HTTPS against a CmsServer that setUp starts on a free loopback port
 * before each test, with Prefs pointed at it and holding fixed auth and push tokens. Each call
 * hands an Answer to APIService as its handler, and await idles the main Looper until that Answer
 * records a callback. Tests then check the answer together with the server's public topics, lists
 * and markers maps, or the local rows read through DbUtil, so both what was sent and what came
 * back are covered.
 */
package com.callavia.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.callavia.android.config.NotificationConfig;
import com.callavia.android.config.model.NotificationTopic;
import com.callavia.android.db.Prefs;
import com.callavia.android.db.model.Bookmark;
import com.callavia.android.sections.DbUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cms.CmsServer;
import cz.msebera.android.httpclient.Header;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

/** Each job of APIService, run against the CMS web service stand-in as the app calls it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class APIServiceTest {
    /**
     * The server keys each user's lists and markers by this token, which serverList and the marker
     * test read back.
     */
    private static final String AUTH_TOKEN = "auth-1";
    /**
     * The server keys topic subscriptions by this push token.
     */
    private static final String PUSH_TOKEN = "push-1";

    private CmsServer server;

    /** What a handler received. */
    static class Answer extends JsonHttpResponseHandler {
        /**
         * Filled by whichever callback fires: object holds a success's JSON object or a failure's
         * error body, array holds a success's JSON array, and done is set last in each.
         */
        int status;
        JSONObject object;
        JSONArray array;
        boolean done;

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            status = statusCode;
            object = response;
            done = true;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            status = statusCode;
            array = response;
            done = true;
        }

        /**
         * Only the failure overload with a JSON object body is overridden, so a failure delivered
         * any other way never sets done, and await then ends with no answer in time.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
            status = statusCode;
            object = response;
            done = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take a free port, and each test gets a new server, so its topics,
        // lists and markers start empty.
        server = CmsServer.start(0, Path.of("stubs", "content.json"));
        Prefs.init(RuntimeEnvironment.getApplication());
        DbUtil.init(RuntimeEnvironment.getApplication());
        Prefs.saveBaseUrl("https://localhost:" + server.port() + "/");
        Prefs.saveAuthToken(AUTH_TOKEN);
        Prefs.saveFirebaseToken(PUSH_TOKEN);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Idles the main Looper, where loopj posts its callbacks, until done, for 10 s at most. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of at least 10 ms of sleep give the 10 s bound, plus whatever time idling
        // takes.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("no answer in time", done.getAsBoolean());
    }

    private static Answer call(Consumer<Answer> job) throws InterruptedException {
        Answer answer = new Answer();
        job.accept(answer);
        await(() -> answer.done);
        return answer;
    }

    private static Bookmark bookmark(String id, String contentType, String title, boolean synced) {
        Bookmark bookmark = new Bookmark();
        bookmark.id = id;
        bookmark.contentType = contentType;
        bookmark.title = title;
        bookmark.synced = synced;
        return bookmark;
    }

    /**
     * Reads the whole table each time, so it reflects writes made by APIService callbacks; it
     * returns null when no row has the id.
     */
    private static Bookmark local(String id) {
        for (Bookmark bookmark : DbUtil.getBookmarks()) {
            if (bookmark.id.equals(id)) {
                return bookmark;
            }
        }
        return null;
    }

    private Set<String> serverList(String name) {
        // A user or list the server has never created gives an empty set instead of null.
        return server.lists.getOrDefault(AUTH_TOKEN, Map.of()).getOrDefault(name, Set.of());
    }

    @Test
    public void getArticleAnswersThatArticle() throws Exception {
        Answer answer = call(a -> APIService.getArticle("a3", a));
        assertEquals("Hawks win the regional final", answer.object.getString("title"));
    }

    @Test
    public void searchUsesTheCallersParamsAndItsOwnLimit() throws Exception {
        RequestParams params = new RequestParams();
        params.put("q", "regional final");
        Answer answer = call(a -> APIService.search(params, a));
        assertEquals(2, answer.object.getInt("total"));
        // The test expects search to add its own l and nsa entries to the caller's RequestParams
        // object, so that same object is inspected after the call.
        assertTrue(params.toString().contains("l=25"));
        assertTrue(params.toString().contains("nsa=eedition"));
    }

    @Test
    public void getForYouItemPagesThroughASection() throws Exception {
        // Page 1 of size 1 should be the second of the sports section's two assets, v1, while
        // total still counts both.
        Answer answer = call(a -> APIService.getForYouItem("sports", 1, 1, a));
        assertEquals(2, answer.object.getInt("total"));
        assertEquals(1, answer.object.getJSONArray("rows").length());
        assertEquals("v1", answer.object.getJSONArray("rows").getJSONObject(0).getString("id"));
    }

    @Test
    public void getForYouItemRecommendedSearchesTheSavedSections() throws Exception {
        Prefs.saveForYouSections(List.of("news", "business"));
        Answer answer = call(a -> APIService.getForYouItem("recommended", 0, 10, a));
        JSONArray rows = answer.object.getJSONArray("rows");
        // h1 is in news too, but it is html, which the feed does not ask for.
        assertEquals(3, rows.length());
        for (int i = 0; i < rows.length(); i++) {
            assertTrue(List.of("news", "business").contains(rows.getJSONObject(i).getString("section")));
        }
    }

    @Test
    public void getAssetsForAuthorAnswersThatAuthorsAssets() throws Exception {
        Answer answer = call(a -> APIService.getAssetsForAuthor("jdoe", a));
        JSONArray rows = answer.object.getJSONArray("rows");
        assertEquals(3, rows.length());
        for (int i = 0; i < rows.length(); i++) {
            assertEquals("jdoe", rows.getJSONObject(i).getString("author"));
        }
    }

    @Test
    public void registerADeviceToFirebaseRegistersTheToken() throws Exception {
        Answer answer = call(a -> APIService.registerADeviceToFirebase(PUSH_TOKEN, a));
        assertEquals(PUSH_TOKEN, answer.object.getString("token"));
        assertTrue(server.topics.containsKey(PUSH_TOKEN));
    }

    @Test
    public void subscribeUnSubscribeTopicsChangesTheTokensTopics() throws Exception {
        // The token is registered first; the server answers 404 to topic changes for a token it
        // does not know.
        call(a -> APIService.registerADeviceToFirebase(PUSH_TOKEN, a));
        call(a -> APIService.subscribeUnSubscribeTopics("subscribe", PUSH_TOKEN, "weather", a));
        assertEquals(Set.of("weather"), server.topics.get(PUSH_TOKEN));
        Answer answer = call(a -> APIService.subscribeUnSubscribeTopics("unsubscribe", PUSH_TOKEN, "weather", a));
        assertEquals(0, answer.object.getJSONArray("topics").length());
        assertTrue(server.topics.get(PUSH_TOKEN).isEmpty());
    }

    @Test
    public void getSubscribedTopicsKeepsOfferedTopicsAndDropsOthersAfterADay() throws Exception {
        server.topics.put(PUSH_TOKEN, new LinkedHashSet<>(List.of("news", "old", "gone")));
        List<NotificationTopic> offered = new Gson().fromJson("[{\"id\": \"NEWS\"}]", new TypeToken<List<NotificationTopic>>() {
        }.getType());
        NotificationConfig.INSTANCE.setNotificationTopics(offered);
        Prefs.saveUnsubscribeTopicTime("news", 1000L);
        // 25 hours is past the one-day limit; the 1000 ms timer saved for news is older still, so
        // clearing it shows that being offered outranks the timer's age.
        long dayAndHourAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
        Prefs.saveUnsubscribeTopicTime("gone", dayAndHourAgo);

        Answer answer = call(a -> APIService.getSubscribedTopics("list", PUSH_TOKEN, a));

        // The list reply still counts gone; its removal is a separate request, which is why the
        // check below has to wait for it.
        assertEquals(3, answer.object.getJSONArray("topics").length());
        // Offered, whatever the case of its id: its timer is cleared.
        assertEquals(0L, Prefs.getUnsubscribeTopicTime("news"));
        // Missing for the first time: its timer starts, and it stays subscribed.
        assertTrue(Prefs.getUnsubscribeTopicTime("old") > dayAndHourAgo);
        // Missing for over a day: unsubscribed on the server, and its timer reset.
        await(() -> !server.topics.get(PUSH_TOKEN).contains("gone"));
        assertEquals(Set.of("news", "old"), server.topics.get(PUSH_TOKEN));
        assertEquals(0L, Prefs.getUnsubscribeTopicTime("gone"));
        // NotificationConfig records every topic the server listed, gone included.
        for (String id : List.of("news", "old", "gone")) {
            assertTrue(NotificationConfig.INSTANCE.getSubscribedTopics().stream().anyMatch(t -> t.getId().equals(id)));
        }
    }

    @Test
    public void getListPublicationsAnswersAnArray() throws Exception {
        Answer answer = call(APIService::getListPublications);
        // The reply is a JSON array, so it arrives through the array overload of onSuccess.
        assertEquals(1, answer.array.length());
        assertEquals("daily", answer.array.getJSONObject(0).getString("id"));
    }

    @Test
    public void getListEditionsAnswersThePublicationsEditions() throws Exception {
        Answer answer = call(a -> APIService.getListEditions("daily", a));
        assertEquals(2, answer.array.length());
        assertEquals("e2", answer.array.getJSONObject(1).getString("id"));
    }

    @Test
    public void eEditionFailuresReachTheCaller() throws Exception {
        // There is no publication weekly and no edition e9; both 404 replies must reach the
        // caller's handler, the second with the server's error object.
        Answer editions = call(a -> APIService.getListEditions("weekly", a));
        assertEquals(404, editions.status);
        Answer pages = call(a -> APIService.getPageList("e9", a));
        assertEquals(404, pages.status);
        assertTrue(pages.object.has("error"));
    }

    @Test
    public void getPageListAnswersTheEditionsPages() throws Exception {
        Answer answer = call(a -> APIService.getPageList("e2", a));
        assertEquals(3, answer.object.getJSONArray("pages").length());
    }

    @Test
    public void getPageDataAnswersThatPage() throws Exception {
        Answer answer = call(a -> APIService.getPageData("e1p2", a));
        assertEquals("Local", answer.object.getString("title"));
        assertEquals("e1", answer.object.getString("edition_id"));
    }

    @Test
    public void getPDFDataAnswersTheEditionsPagePdfs() throws Exception {
        // The PDF request names the edition by uuid, and the reply lists one pdf per page in page
        // order, so index 2 is the third page.
        Answer answer = call(a -> APIService.getPDFData("9f1c2d3e-0002", a));
        assertEquals("e2", answer.object.getString("id"));
        assertEquals("/eedition/e2/3.pdf", answer.object.getJSONArray("pdfs").getString(2));
    }

    @Test
    public void setVideoMarkerStoresThePositionForTheUser() throws Exception {
        call(a -> APIService.setVideoMarker("v1", 42L, a));
        // Markers are stored under the auth token the request carried, here AUTH_TOKEN.
        assertEquals(Long.valueOf(42L), server.markers.get(AUTH_TOKEN).get("v1"));
    }

    @Test
    public void addBookmarkAddsToTheTypesListAndMarksItSynced() throws Exception {
        Bookmark bookmark = bookmark("a1", "article", "Park", false);
        // Saved with sync false, so the only upload is the explicit addBookmark call, which is
        // then expected to mark the local row synced.
        DbUtil.saveBookmark(bookmark, false);
        call(a -> APIService.addBookmark(bookmark, a));
        assertEquals(Set.of("a1"), serverList("articles"));
        assertTrue(local("a1").synced);
    }

    @Test
    public void addBookmarkRules() throws Exception {
        Bookmark html = bookmark("h1", "html", "Map", false);
        // An html asset goes to a list named html, while articles and videos use plural list
        // names; this bookmark has no local row.
        call(a -> APIService.addBookmark(html, a));
        assertEquals(Set.of("h1"), serverList("html"));

        // A failed add leaves the bookmark unsynced.
        Bookmark unknown = bookmark("zz", "article", "Unknown", false);
        DbUtil.saveBookmark(unknown, false);
        // zz is no asset in the content file, so the server refuses it with 404.
        Answer failed = call(a -> APIService.addBookmark(unknown, a));
        assertEquals(404, failed.status);
        assertFalse(local("zz").synced);

        // Signed out, no bookmark call reaches the server.
        server.lists.clear();
        // A null string removes the key, so getAuthToken gives null and the user counts as signed
        // out.
        Prefs.saveAuthToken(null);
        Answer added = new Answer();
        Answer updated = new Answer();
        APIService.addBookmark(bookmark("a2", "article", "Storm", false), added);
        APIService.removeBookmark(html);
        APIService.updateBookmarks(updated);
        ShadowLooper.idleMainLooper();
        assertFalse(added.done || updated.done);
        assertTrue(server.lists.isEmpty());
    }

    @Test
    public void removeBookmarkRemovesItFromTheServerList() throws Exception {
        Bookmark bookmark = bookmark("v1", "video", "Highlights", false);
        // With sync true, DbUtil starts the upload itself with no handler, so the test waits on
        // the server's list instead of an Answer.
        DbUtil.saveBookmark(bookmark, true);
        await(() -> serverList("videos").contains("v1"));
        DbUtil.deleteBookmark(bookmark, true);
        await(() -> serverList("videos").isEmpty());
        assertNull(local("v1"));
    }

    @Test
    public void updateBookmarksMakesTheLocalBookmarksMatchTheServer() throws Exception {
        // Seeded straight into the server: a3 and v1 are there, while locally a1 is unsynced, a3
        // is synced with an old title, and a2 is synced but on no server list.
        Map<String, Set<String>> lists = new ConcurrentHashMap<>();
        lists.put("articles", new LinkedHashSet<>(List.of("a3")));
        lists.put("videos", new LinkedHashSet<>(List.of("v1")));
        server.lists.put(AUTH_TOKEN, lists);
        DbUtil.saveBookmark(bookmark("a1", "article", "Park", false), false);
        DbUtil.saveBookmark(bookmark("a3", "article", "Old title", true), false);
        DbUtil.saveBookmark(bookmark("a2", "article", "Storm", true), false);

        call(APIService::updateBookmarks);

        // Uploaded and marked synced.
        assertEquals(Set.of("a3", "a1"), serverList("articles"));
        assertTrue(local("a1").synced);
        // Known: updated with the server's data.
        assertEquals("Hawks win the regional final", local("a3").title);
        // Only on the server: inserted.
        assertEquals("/media/v1.mp4", local("v1").mediaUrl);
        // Absent from every server list: deleted.
        assertNull(local("a2"));
        // a1, a3 and v1 remain.
        assertEquals(3, DbUtil.getBookmarks().size());

        // What failed to sync stays: an upload that the server refused...
        DbUtil.saveBookmark(bookmark("zz", "article", "Unknown", false), false);
        call(APIService::updateBookmarks);
        assertFalse(local("zz").synced);
        // ...and the bookmarks of a list that failed to load.
        lists.get("videos").add("gone");
        call(APIService::updateBookmarks);
        assertNotNull(local("v1"));
    }

    @Test
    public void getUPublicUserInfoAnswersThePublicProfile() throws Exception {
        Answer answer = call(a -> APIService.getUPublicUserInfo("jdoe", a));
        assertEquals("Jane Doe", answer.object.getString("name"));
    }
}

/*
 * Runs a short sequence of APIService calls against a CmsServer on a free loopback port and prints
 * each reply instead of asserting on it. printer counts every handler it makes in pending, and
 * each JSON-object reply takes one off; waitForAnswers idles the main Looper until the count is
 * zero. The waits keep an order: the registration is answered before the subscription is sent, and
 * the add is answered before updateBookmarks is called.
 */
package com.callavia.android.services;

import com.callavia.android.db.Prefs;
import com.callavia.android.db.model.Bookmark;
import com.callavia.android.sections.DbUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import cms.CmsServer;
import cz.msebera.android.httpclient.Header;

import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * An example, not a test: does the app's part under Robolectric, calling a few of the library's
 * jobs against the CMS web service stand-in, and prints what each handler receives.
 * Run it with: mvn -q test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LibraryExample {
    /**
     * Only the JSON-object overloads below decrement it, so a reply delivered any other way leaves
     * it above zero until the wait runs out.
     */
    private static int pending;

    private static JsonHttpResponseHandler printer(String job) {
        pending++;
        return new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                System.out.println(job + " -> " + statusCode + " " + response);
                pending--;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                System.out.println(job + " failed -> " + statusCode + " " + response);
                pending--;
            }
        };
    }

    /** loopj answers on the main Looper: idle it until every handler has answered, 10 s at most. */
    private static void waitForAnswers() throws InterruptedException {
        // Gives up after about 10 s without failing, and the run goes on with whatever has
        // arrived.
        for (int i = 0; i < 1000 && pending > 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        CmsServer server = CmsServer.start(0, Path.of("stubs", "content.json"));
        Prefs.init(RuntimeEnvironment.getApplication());
        DbUtil.init(RuntimeEnvironment.getApplication());
        Prefs.saveBaseUrl("https://localhost:" + server.port() + "/");
        Prefs.saveAuthToken("example-user");
        Prefs.saveFirebaseToken("example-device");
        Prefs.saveForYouSections(List.of("news", "sports"));

        // These three are sent before any wait, so their replies may print in any order.
        APIService.getArticle("a1", printer("getArticle(a1)"));
        APIService.getForYouItem("recommended", 0, 10, printer("getForYouItem(recommended)"));
        APIService.registerADeviceToFirebase("example-device", printer("registerADeviceToFirebase"));
        waitForAnswers();
        APIService.subscribeUnSubscribeTopics("subscribe", "example-device", "breaking", printer("subscribe(breaking)"));
        waitForAnswers();
        APIService.getSubscribedTopics("list", "example-device", printer("getSubscribedTopics"));

        Bookmark bookmark = new Bookmark();
        bookmark.id = "v1";
        bookmark.title = "Highlights";
        bookmark.contentType = "video";
        // Stored unsynced with sync false, so the explicit addBookmark below is the only upload,
        // and updateBookmarks then works on that row.
        DbUtil.saveBookmark(bookmark, false);
        APIService.addBookmark(bookmark, printer("addBookmark(v1)"));
        waitForAnswers();
        APIService.updateBookmarks(printer("updateBookmarks"));
        waitForAnswers();
        // Shows the local rows in insertion order after updateBookmarks has matched them with the
        // server.
        for (Bookmark saved : DbUtil.getBookmarks()) {
            System.out.println("local bookmark: " + saved.id + " " + saved.contentType + " \"" + saved.title
                    + "\" synced=" + saved.synced + " media=" + saved.mediaUrl);
        }
        server.stop();
    }
}

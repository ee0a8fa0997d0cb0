/*
 * Checks the Recommend plugin's echo action end to end against the TV provider. A feed's first
 * section becomes one preview channel named after that section, with a logo and one preview
 * program per tile, and its id is kept in the activity's preferences. A second feed reuses the
 * stored channel and replaces its programs, a feed with no sections stores neither channel nor id,
 * and any other action is refused. Each echo is followed by a wait on the plugin's thread pool,
 * because the work runs off the calling thread.
 */
package com.quaradex.cordova.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.tv.TvContract;

import java.io.InputStream;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.junit.Test;

import eu.evnotra.androidtv.AppTest;

public class RecommendTest extends AppTest {
    /**
     * Only the first section counts, so the empty "Other" section must not create a channel.
     */
    private static final String TWO_TILES = "{\"sections\":[{\"title\":\"Popular\",\"tiles\":["
            + "{\"title\":\"First\",\"subtitle\":\"One\",\"image_url\":\"http://img.test/1.jpg\",\"deeplinkUrl\":\"movie/1\"},"
            + "{\"title\":\"Second\",\"subtitle\":\"Two\",\"image_url\":\"http://img.test/2.jpg\",\"deeplinkUrl\":\"movie/2\"}]},"
            + "{\"title\":\"Other\",\"tiles\":[]}]}";
    private static final String ONE_TILE = "{\"sections\":[{\"title\":\"New\",\"tiles\":["
            + "{\"title\":\"Third\",\"subtitle\":\"Three\",\"image_url\":\"http://img.test/3.jpg\",\"deeplinkUrl\":\"movie/3\"}]}]}";

    /**
     * Number of echo calls so far in this test, used as the completed-task target in echo.
     */
    private int feeds = 0;

    // Sends a feed as the page does and waits until its work on the plugin's thread pool ends.
    private void echo(String feed) throws InterruptedException {
        exec("Recommend", "echo", new JSONArray().put(feed).toString());
        ThreadPoolExecutor pool = (ThreadPoolExecutor) webView.getCordovaWebView().getPluginManager()
                .getPlugin("Recommend").cordova.getThreadPool();
        feeds++;
        // Relies on each echo adding exactly one pool task, and polls every 10 ms with no timeout.
        while (pool.getCompletedTaskCount() < feeds) {
            Thread.sleep(10);
        }
    }

    private long storedChannelId() {
        // -1 is the default when no channel id has been stored.
        return activity.getPreferences(Context.MODE_PRIVATE).getLong("HBO_GO_CHANNEL_ID", -1);
    }

    private Cursor channels() {
        return activity.getContentResolver().query(TvContract.Channels.CONTENT_URI, null, null, null, null);
    }

    @Test
    public void aFeedBecomesAPreviewChannelWithTheFirstSectionsTiles() throws Exception {
        echo(TWO_TILES);
        ContentResolver resolver = activity.getContentResolver();
        long channelId = storedChannelId();
        try (Cursor channel = channels()) {
            assertEquals(1, channel.getCount());
            channel.moveToFirst();
            // The channel in the provider is the one whose id was stored.
            assertEquals(channelId, channel.getLong(channel.getColumnIndex(TvContract.Channels._ID)));
            assertEquals("Popular", channel.getString(channel.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NAME)));
            assertEquals(TvContract.Channels.TYPE_PREVIEW, channel.getString(channel.getColumnIndex(TvContract.Channels.COLUMN_TYPE)));
        }
        try (InputStream logo = resolver.openInputStream(TvContract.buildChannelLogoUri(channelId))) {
            assertNotNull(BitmapFactory.decodeStream(logo));
        }
        // Sorted by _id so that the programs come back in tile order.
        try (Cursor programs = resolver.query(TvContract.buildPreviewProgramsUriForChannel(channelId), null, null, null, "_id")) {
            assertEquals(2, programs.getCount());
            programs.moveToFirst();
            assertEquals("First", programs.getString(programs.getColumnIndex(TvContract.PreviewPrograms.COLUMN_TITLE)));
            assertEquals("One", programs.getString(programs.getColumnIndex(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION)));
            assertEquals("http://img.test/1.jpg", programs.getString(programs.getColumnIndex(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI)));
            assertEquals("evnotra://movie/1", programs.getString(programs.getColumnIndex(TvContract.PreviewPrograms.COLUMN_INTENT_URI)));
            programs.moveToNext();
            assertEquals("Second", programs.getString(programs.getColumnIndex(TvContract.PreviewPrograms.COLUMN_TITLE)));
        }

        echo(ONE_TILE);
        // The second feed keeps the same channel id and channel count, and only the programs are
        // replaced.
        assertEquals(channelId, storedChannelId());
        try (Cursor channel = channels()) {
            assertEquals(1, channel.getCount());
        }
        try (Cursor programs = resolver.query(TvContract.buildPreviewProgramsUriForChannel(channelId), null, null, null, null)) {
            assertEquals(1, programs.getCount());
            programs.moveToFirst();
            assertEquals("Third", programs.getString(programs.getColumnIndex(TvContract.PreviewPrograms.COLUMN_TITLE)));
        }
    }

    @Test
    public void aFeedWithoutSectionsStoresNothing() throws Exception {
        echo("{\"sections\":[]}");
        assertEquals(-1, storedChannelId());
        try (Cursor channel = channels()) {
            assertEquals(0, channel.getCount());
        }
    }

    @Test
    public void onlyEchoIsAnAction() {
        // Status 7 with "Invalid action" is the refusal for any action other than echo.
        assertTrue(exec("Recommend", "recommend", "[\"{}\"]").contains("'cb',false,7,[\"Invalid action\"]"));
    }
}

/*
 * End-to-end tests of synchronization and delivery for the sample platform demo. Each test starts
 * the app and configures it, then checks files on disk, cache headers and HTTP responses. Some
 * tests first edit portal data, break the portal or go offline.
 */
package com.jaltelor.meetpdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jaltelor.meetpdc.helpers.Utils;

import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.junit.Test;

public class ContainerTest extends AppTestBase {

    @Test
    public void configuredPlatformEndsSynchronizedWithBoundFilesOnly() throws Exception {
        startApp();
        configure();
        // Definitions are stored on disk like any other item, at their uri path.
        JSONObject contents = new JSONObject(Utils.getStringFromFile(filesDir + "/get-content/demo/PLATFORM-CONTENTS"));
        assertTrue(contents.has("MAIN-CATEGORY") && contents.has("c1"));
        JSONObject files = new JSONObject(Utils.getStringFromFile(filesDir + "/get/demo/PLATFORM-FILES"));
        assertTrue(files.has("f1") && files.has("f2"));
        // f3 must be left out of both the list and the disk.
        assertFalse(files.has("f3"));
        assertTrue(new File(filesDir + "/get-content/demo/MAIN-CATEGORY").exists());
        assertEquals("Price list\n", Utils.getStringFromFile(filesDir + "/get/demo/f2"));
        assertFalse(new File(filesDir + "/get/demo/f3").exists());

        // The h=true query asks for headers only; their values come from the row written during
        // synchronization.
        HttpURLConnection headers = request("GET", "/get/demo/f1?h=true", null);
        assertEquals(200, headers.getResponseCode());
        assertEquals("application/pdf", headers.getContentType());
        // 25 is the byte length of the sample brochure text, recorded from its Content-Length.
        assertEquals("25", headers.getHeaderField("x-amz-meta-length"));
        assertEquals("yes", headers.getHeaderField("x-amz-meta-shareable"));
    }

    @Test
    public void uncachedItemIsFetchedSavedAndThenServedFromTheCache() throws Exception {
        startApp();
        configure();
        new File(filesDir + "/get/demo/f1").delete();
        HttpURLConnection range = request("GET", "/get/demo/f1", null);
        // A ranged request gets 206 and only the first four bytes, and is not saved, as the next
        // check shows.
        range.setRequestProperty("Range", "bytes=0-3");
        assertEquals(206, range.getResponseCode());
        assertEquals("%PDF", Utils.convertStreamToString(range.getInputStream()));
        assertFalse(new File(filesDir + "/get/demo/f1").exists());

        // A full request fetches the whole file and stores it.
        assertEquals("%PDF-1.4 sample brochure\n", get("/get/demo/f1"));
        assertTrue(new File(filesDir + "/get/demo/f1").exists());
        assertEquals(404, request("GET", "/get/demo/f9", null).getResponseCode());

        // With the portal unreachable, the stored copy must still be served.
        System.setProperty("portal.data", "/nonexistent");
        assertEquals("%PDF-1.4 sample brochure\n", get("/get/demo/f1"));
        // The platform's main content is still answered after the portal is gone.
        assertEquals("Main", new JSONObject(get("/get-content/demo/")).getString("title"));
    }

    @Test
    public void failedDefinitionsDownloadStillEndsTheSynchronization() throws Exception {
        startApp();
        // Breaking the portal before configuring makes every download fail; configure returns only
        // if progress still reaches undefined.
        System.setProperty("portal.data", "/nonexistent");
        configure();
    }

    @Test
    public void offlineServesCachedItemsAndAnswers404ForOthers() throws Exception {
        startApp();
        configure();
        // f2 is removed from disk before going offline, so there is no copy to serve.
        new File(filesDir + "/get/demo/f2").delete();
        setOnline(false);
        // Offline, the cache check accepts any file on disk, so f1 is served; f2 has none and gets
        // 404.
        assertEquals(200, request("GET", "/get/demo/f1", null).getResponseCode());
        assertEquals(404, request("GET", "/get/demo/f2", null).getResponseCode());
    }

    @Test
    public void deliveryAfterFiveMinutesSynchronizesAgainAndRefetchesChangedVersions() throws Exception {
        startApp();
        configure();
        // Changes f2's body to 15 bytes and, below, bumps its version to 2 in the portal's
        // definitions.
        try (FileWriter writer = new FileWriter(new File(portalData, "platforms/demo/files/f2"))) {
            writer.write("New price list\n");
        }
        String files = Utils.getStringFromFile(portalData + "/platforms/demo/files.json");
        try (FileWriter writer = new FileWriter(new File(portalData, "platforms/demo/files.json"))) {
            writer.write(new JSONObject(files).put("f2", new JSONObject(files).getJSONObject("f2").put("version", "2")).toString());
        }
        // Backdating the last sync by six minutes makes the next delivery start a new
        // synchronization.
        activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .edit().putLong("lastDefinitionsSync", System.currentTimeMillis() - 6 * 60 * 1000).commit();
        // The first answer is still the old copy; the new sync then refetches f2 because its
        // version changed.
        assertEquals("Price list\n", get("/get/demo/f2"));
        // 15 is the byte length of New price list plus its newline.
        waitFor(() -> new File(filesDir + "/get/demo/f2").length() == 15);
        assertEquals("New price list\n", get("/get/demo/f2"));
        // The stored row now carries the new version.
        assertEquals("2", request("GET", "/get/demo/f2?h=true", null).getHeaderField("x-amz-meta-version"));
    }
}

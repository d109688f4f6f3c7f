package com.jaltelor.meetpdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.jaltelor.meetpdc.config.Config;
import com.jaltelor.meetpdc.stubs.PortalStub;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class RoutesTest extends AppTestBase {

    private static final String SHARE = "{\"reference\":\"ref-%s\",\"body\":\"Look at this\",\"onlyLinks\":%s,\"emailDone\":%s,\"attachments\":["
            + "{\"identifier\":\"file~f1\",\"name\":\"brochure.pdf\",\"url\":\"https://portal.example/f1\"},"
            + "{\"identifier\":\"file~f2\",\"name\":\"price-list.txt\",\"url\":\"https://portal.example/f2\"}]}";

    private Intent nextStartedActivity() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openLinkStartsTheBrowser() throws Exception {
        startApp();
        assertEquals(200, request("POST", "/openLink", "{\"url\":\"https://portal.example/page\"}").getResponseCode());
        Intent browser = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://portal.example/page", browser.getDataString());
    }

    @Test
    public void shareLinksSendsTextAndTheResultSendsTheShareLog() throws Exception {
        startApp();
        configure();
        request("POST", "/shareExternal", String.format(SHARE, "done", true, true)).getResponseCode();
        assertNull(nextStartedActivity());

        request("POST", "/shareExternal", String.format(SHARE, "links", true, false)).getResponseCode();
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.SHARE_REQUEST, chooser.requestCode);
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Look at this\nhttps://portal.example/f1\nhttps://portal.example/f2\n", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        waitFor(() -> PortalStub.shareLogs.stream().anyMatch(log -> log.contains("ref-links")));
    }

    @Test
    public void shareFilesSendsTheirContentUris() throws Exception {
        startApp();
        configure();
        String neverCached = "},{\"identifier\":\"file~f3\",\"name\":\"draft.txt\",\"url\":\"https://portal.example/f3\"}]}";
        request("POST", "/shareExternal", String.format(SHARE, "files", false, false).replace("}]}", neverCached)).getResponseCode();
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        List<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, uris.size());
        assertEquals("com.jaltelor.meetpdc.dbschenker.fileprovider", uris.get(0).getAuthority());
        assertTrue(uris.get(1).getPath().endsWith("/temp/price-list.txt"));
        assertTrue(uris.get(2).getPath().endsWith("/temp/draft.txt"));
    }

    @Test
    public void openFileStartsAViewerOnItsTempCopy() throws Exception {
        startApp();
        configure();
        request("GET", "/openFile/f1", null).getResponseCode();
        Intent viewer = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertTrue(viewer.getData().getPath().endsWith("/temp/brochure.pdf"));
        assertTrue(new File(filesDir + "/temp/brochure.pdf").exists());
    }

    @Test
    public void openFileNotOnDiskShowsAToastOfflineAndTheDeliveryLinkOnline() throws Exception {
        startApp();
        configure();
        new File(filesDir + "/get/demo/f1").delete();
        setOnline(false);
        request("GET", "/openFile/f1", null).getResponseCode();
        assertNull(nextStartedActivity());
        assertEquals("The file is not downloaded and the device is offline", ShadowToast.getTextOfLatestToast());

        setOnline(true);
        request("GET", "/openFile/f1", null).getResponseCode();
        assertEquals(Config.DELIVERY_URL + "/get/demo/f1", nextStartedActivity().getDataString());
    }
}

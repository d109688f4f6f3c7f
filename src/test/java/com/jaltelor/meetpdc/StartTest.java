package com.jaltelor.meetpdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.jaltelor.meetpdc.helpers.Utils;
import com.jaltelor.meetpdc.stubs.PortalStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartInstallsTheWebAppAndShowsItFromTheLocalServer() throws Exception {
        startApp();
        assertEquals("http://localhost:7081/index.html", shadowOf(webView()).getLastLoadedUrl());
        assertTrue(get("/index.html").contains("<h1>MeetPDC</h1>"));
        assertTrue(new File(activity.STACK_PATH).exists());
        assertFalse(new File(activity.WEBAPP_ZIP_PATH).exists());

        stopApp();
        try {
            get("/index.html");
            fail("the local server still answers");
        } catch (IOException expected) {
        }
    }

    @Test
    public void differingVersionIsDownloadedAndDeployedOnTheNextStart() throws Exception {
        startApp();
        write(new File(portalData, "code/version.json"), "{\"version\":\"1.1.0\"}");
        write(new File(portalData, "code/webapp/index.html"), "<h1>Version 1.1</h1>");
        stopApp();

        startApp();
        waitFor(() -> new File(activity.STACK_TEMP_PATH).exists());
        assertTrue(new File(activity.WEBAPP_ZIP_PATH).exists());
        assertTrue(get("/index.html").contains("MeetPDC"));
        stopApp();

        startApp();
        assertEquals("<h1>Version 1.1</h1>", get("/index.html"));
        assertTrue(Utils.getStringFromFile(activity.WEBAPP_VERSION_PATH).contains("1.1.0"));
        assertFalse(new File(activity.WEBAPP_ZIP_PATH).exists());
    }

    @Test
    public void brokenPendingUpdateIsDroppedAndTheNextStartInstallsTheWebAppAgain() throws Exception {
        startApp();
        stopApp();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(new byte[4096]);
        }
        Files.write(Paths.get(activity.WEBAPP_ZIP_PATH), Arrays.copyOf(zip.toByteArray(), 45));
        startApp();
        stopApp();

        startApp();
        assertTrue(new File(activity.WEBAPP_VERSION_PATH).exists());
        assertFalse(new File(activity.WEBAPP_ZIP_PATH).exists());
    }

    @Test
    public void failingStackRequestEndsTheUpdateCheck() throws Exception {
        startApp();
        stopApp();
        System.setProperty("portal.data", "/nonexistent");
        PortalStub.requests.clear();
        startApp();
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(1, PortalStub.requests.stream().filter(request -> request.contains("/stack.json")).count());
    }

    @Test
    public void webAppFileNotDeployedComesFromTheDevelopmentServerWithoutTheToken() throws Exception {
        startApp();
        configure();
        write(new File(portalData, "code/webapp/dev.html"), "in development");
        assertEquals("in development", get("/dev.html"));
        assertTrue(PortalStub.requests.contains("127.0.0.1:3000/dev.html null"));
    }

    @Test
    public void versionCompareOrdersDottedVersions() {
        assertEquals(0, Utils.versionCompare("1.2.0", "1.2"));
        assertTrue(Utils.versionCompare("1.2", "1.10") < 0);
        assertTrue(Utils.versionCompare("2.0", "1.9.9") > 0);
    }

    private static void write(File file, String text) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }
}

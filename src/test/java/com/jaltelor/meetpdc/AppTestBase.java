/*
 * Base for Robolectric tests that run the real MainActivity against PortalStub, fed from a
 * temporary copy of stubs/portal-data. Before each test the data is copied, handed to the portal
 * through the portal.data system property, and FileProvider's path cache is cleared. After each
 * test the activity is taken down, which stops its local server. Helpers start the app, pump the
 * main looper until a condition holds, configure the sample platform, switch connectivity and send
 * HTTP requests to the app's server.
 */
package com.jaltelor.meetpdc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jaltelor.meetpdc.helpers.Utils;
import com.jaltelor.meetpdc.stubs.PortalStub;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/*
    Starts the app as its launcher does, against the portal stand-in serving a copy of the sample data
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected File portalData;
    protected String filesDir;
    private NetworkInfo network;

    @Before
    public void startPortal() throws Exception {
        Path source = Paths.get("stubs/portal-data");
        // A fresh copy per test, so tests that edit portal files do not affect one another.
        portalData = Files.createTempDirectory("portal").toFile();
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                if (Files.isRegularFile(path))
                    Utils.saveResourceToStorage(Files.newInputStream(path), portalData + "/" + source.relativize(path));
            }
        }
        // Tests later point this at a missing folder to make portal requests fail.
        System.setProperty("portal.data", portalData.getPath());
        PortalStub.startOnce();
        // FileProvider keeps the first app's files folder by authority, and each test has its own
        Field pathCache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        pathCache.setAccessible(true);
        ((Map<?, ?>) pathCache.get(null)).clear();
    }

    @After
    public void stopApp() {
        // Tearing down runs onDestroy, which stops the local server so the next test can bind the
        // same port.
        if (controller != null)
            controller.pause().stop().destroy();
        controller = null;
    }

    /* Starts MainActivity and waits for its WebView to load the web app */
    protected void startApp() {
        // setup runs create, start and resume, so onCreate has started the server and the web app
        // loading.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        filesDir = activity.getFilesDir().getPath();
        // Waits until onCreate or a later download callback calls loadUrl.
        waitFor(() -> shadowOf(webView()).getLastLoadedUrl() != null);
    }

    protected WebView webView() {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected void waitFor(BooleanSupplier condition) {
        // Gives up after 20 seconds by failing the test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs posted main-thread work, such as AsyncTask results and broadcasts, before
            // checking again; the 20 ms sleep lets worker threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /* Configures the container for the sample platform and waits for the end of its synchronization */
    protected void configure() throws Exception {
        // getResponseCode sends the request and waits for its answer.
        request("GET", "/configurateContainer/demo/demo-token", null).getResponseCode();
        // The synchronizer ends by reporting undefined, so this script is the last one evaluated
        // once it finishes.
        waitFor(() -> "window.updateSynchronizerProgress('undefined')".equals(shadowOf(webView()).getLastEvaluatedJavascript()));
    }

    protected void setOnline(boolean online) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first call saves the real network so later calls can restore it.
        if (network == null)
            network = connectivityManager.getActiveNetworkInfo();
        // Online restores the saved network; offline removes it, which updateNetworkStatus reads
        // as disconnected.
        shadowOf(connectivityManager).setActiveNetworkInfo(online ? network : null);
        // The broadcast reaches MainActivity's receiver; idling delivers it before returning.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected HttpURLConnection request(String method, String path, String body) throws Exception {
        // The tests expect the app's local server on port 7081.
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:7081" + path).openConnection();
        con.setRequestMethod(method);
        if (body != null) {
            // Only requests with a body send one, as JSON in UTF-8.
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // Left unconnected unless a body was written, so callers can still set headers such as
        // Range.
        return con;
    }

    protected String get(String path) throws Exception {
        // Throws for error statuses, since getInputStream fails on them.
        return Utils.convertStreamToString(request("GET", path, null).getInputStream());
    }
}

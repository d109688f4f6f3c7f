/*
 * Hosts the web app in a full-screen WebView that loads it from a local HTTP server running inside
 * the app. onCreate derives storage paths under the app's files folder and starts the server with
 * a DataResponseManager that both share. It feeds that manager the connectivity state and keeps it
 * current from broadcasts, then lets WebAppUpdater deploy, show or fetch the web app. Other
 * components call back into the activity to load the start page, report synchronization progress
 * and queue a share log that is sent when the share activity returns. onDestroy releases the
 * receiver, the server and the database.
 */
package com.jaltelor.meetpdc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.jaltelor.meetpdc.config.Config;
import com.jaltelor.meetpdc.localserver.DataResponseManager;
import com.jaltelor.meetpdc.localserver.MyServer;
import com.jaltelor.meetpdc.share.ShareController;
import com.jaltelor.meetpdc.webapp.WebAppUpdater;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Set in onCreate from getFilesDir, so these are null before it runs; the stack and version
     * files sit inside the web app folder.
     */
    public String WEBAPP_PATH;
    public String WEBAPP_ZIP_PATH;
    public String STACK_TEMP_PATH;
    public String STACK_PATH;
    public String WEBAPP_VERSION_PATH;

    public static final int SHARE_REQUEST = 3254;

    private DataResponseManager dataResponseManager;
    private MyServer server;
    private WebView webView;
    private JSONObject pendingShareLog;
    private String pendingSharePlatformId;

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetworkStatus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String filesDir = getFilesDir().getAbsolutePath();
        WEBAPP_PATH = filesDir + "/webapp";
        WEBAPP_ZIP_PATH = filesDir + "/webapp.zip";
        STACK_TEMP_PATH = filesDir + "/stack-tmp.json";
        STACK_PATH = WEBAPP_PATH + "/stack.json";
        WEBAPP_VERSION_PATH = WEBAPP_PATH + "/version.json";

        webView = new WebView(this);
        // The web app runs scripts, and updateSynchronizerProgress calls into them.
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        // Must exist before updateNetworkStatus, which writes into it, and before the server,
        // which answers requests through it.
        dataResponseManager = new DataResponseManager(this);
        // Seeds the status now rather than waiting for the first connectivity broadcast.
        updateNetworkStatus();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        server = new MyServer(Config.LOCALHOST_PORT, dataResponseManager, WEBAPP_PATH);
        // A failed start is only logged; the WebView then has nothing to load from localhost.
        try {
            server.start();
        } catch (Exception e) {
            Log.e("SwA", "Error starting the local server " + e.getMessage());
        }

        // Three cases: a downloaded update waiting to be deployed is deployed first; an installed
        // web app is shown at once while its version is checked with false; with nothing installed
        // the check runs with true.
        WebAppUpdater webAppUpdater = new WebAppUpdater(this, dataResponseManager);
        if (webAppUpdater.hasPendingUpdate()) {
            webAppUpdater.deployPendingUpdate();
        } else if (webAppUpdater.webAppExists()) {
            webappDownloadCompleted();
            webAppUpdater.checkWebAppVersion(false);
        } else {
            webAppUpdater.checkWebAppVersion(true);
        }
    }

    private void updateNetworkStatus() {
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network (null) counts as offline, as does a network that is not connected.
        dataResponseManager.setUpdatedNetworkStatus(networkInfo != null && networkInfo.isConnected());
    }

    public void webappDownloadCompleted() {
        // The start page comes from the local server, which reads it from WEBAPP_PATH or asks for
        // it online.
        webView.loadUrl("http://localhost:" + Config.LOCALHOST_PORT + "/index.html");
    }

    public void updateSynchronizerProgress(String progress) {
        // The progress text is placed inside single quotes in a script call; the synchronizer
        // sends either a percentage or undefined.
        webView.evaluateJavascript("window.updateSynchronizerProgress('" + progress + "')", null);
    }

    /**
     * Keeps the log until onActivityResult sends it; a second call before then replaces the first.
     */
    public void setPendingShareLog(JSONObject shareLog, String platformId) {
        pendingShareLog = shareLog;
        pendingSharePlatformId = platformId;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a SHARE_REQUEST result with a queued log triggers the send, whatever the result
        // code; the log is then cleared so it is sent once.
        if (requestCode == SHARE_REQUEST && pendingShareLog != null) {
            ShareController.sendShareLog(this, pendingShareLog, pendingSharePlatformId, dataResponseManager.getToken());
            pendingShareLog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's registration and server start, and closes the database after the
        // server that answers through it has stopped.
        unregisterReceiver(networkReceiver);
        server.stop();
        dataResponseManager.closeDB();
        super.onDestroy();
    }
}

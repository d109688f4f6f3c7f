/*
 * Answers requests from the local NanoHTTPD server. Delivery files are served from local storage
 * when CacheController reports them cached; otherwise they are fetched online, saved, recorded,
 * and served from disk, with CORS headers added. Other handlers open links, share content, and
 * open files through Android intents launched on the UI thread. A definitions refresh runs at most
 * once at a time, guarded by syncStarted: configurateContainer, or a delivery request more than
 * five minutes after the last sync, starts DefinitionsManager, and its callback starts the
 * Synchronizer. updateSynchronizerProgress with "undefined" stores the sync time and clears the
 * flag; platformId and token come from configurateContainer and feed every path and fetch.
 */
package com.jaltelor.meetpdc.localserver;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.jaltelor.meetpdc.MainActivity;
import com.jaltelor.meetpdc.R;
import com.jaltelor.meetpdc.cache.CacheController;
import com.jaltelor.meetpdc.cache.DefinitionsManager;
import com.jaltelor.meetpdc.config.Config;
import com.jaltelor.meetpdc.helpers.Utils;
import com.jaltelor.meetpdc.networking.fetchUtils;
import com.jaltelor.meetpdc.persistence.PersistenceController;
import com.jaltelor.meetpdc.persistence.Room.CacheElement;
import com.jaltelor.meetpdc.persistence.RoomPersistenceController;
import com.jaltelor.meetpdc.share.ShareController;
import com.jaltelor.meetpdc.synchronizer.Synchronizer;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataResponseManager implements DefinitionsManager.DefinitionsResponse {

    private CacheController cacheController;

    private MainActivity activity;
    private String token;
    private String platformId;

    /**
     * Network state written by setUpdatedNetworkStatus and read by the request handlers, hence
     * atomic.
     */
    private AtomicBoolean isOnline = new AtomicBoolean();

    /**
     * Absolute app files directory; request URIs are appended to it to form local paths, e.g.
     * "/get/p1/k" becomes rootFilesDir + "/get/p1/k".
     */
    private String rootFilesDir;

    private PersistenceController persistenceController;
    private DefinitionsManager definitionsManager;
    private Synchronizer synchronizer;

    /**
     * True while a definitions download and synchronization run is active; compareAndSet(false,
     * true) lets only one caller start a run, and updateSynchronizerProgress clears it.
     */
    private AtomicBoolean syncStarted = new AtomicBoolean();

    public DataResponseManager(MainActivity activity) {
        this.activity = activity;

        rootFilesDir = this.activity.getFilesDir().getAbsolutePath();

        this.persistenceController = new RoomPersistenceController(this.activity);
        this.cacheController = new CacheController(this.persistenceController);

        definitionsManager = new DefinitionsManager(this);
        this.synchronizer = new Synchronizer(this, persistenceController);
    }

    /**
     * The regex must match the whole URI, so only URIs starting with "/get/" use file definitions;
     * "/get-content/..." and everything else use content definitions.
     */
    private String getDefinitionsPath(String uri) {
        if (uri.matches("/get/.*"))
            return getFileDefinitionsPath();
        else
            return getContentDefinitionsPath();
    }

    private String getFileDefinitionsPath() {
        // Per-platform targets that DefinitionsManager writes and the Synchronizer reads, e.g.
        // rootFilesDir + "/get/p1/PLATFORM-FILES".
        return this.rootFilesDir + "/get/" + this.platformId + "/PLATFORM-FILES";
    }

    private String getContentDefinitionsPath() {
        return this.rootFilesDir + "/get-content/" + this.platformId + "/PLATFORM-CONTENTS";
    }

    private long getLastDefinitionsSync() {
        SharedPreferences sharedPref = this.activity.getSharedPreferences(this.activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // With no stored value the default is the current time, so the age is about zero and the
        // five-minute check does not fire; configurateContainer starts the first run instead.
        return sharedPref.getLong("lastDefinitionsSync", new Date().getTime());
    }
    private void setLastDefinitionsSync(long date) {
        SharedPreferences sharedPref = this.activity.getSharedPreferences(this.activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("lastDefinitionsSync", date);
        // commit writes synchronously, so the time is stored before updateSynchronizerProgress
        // clears syncStarted.
        editor.commit();
    }

    /*
        Method in charge of serve online and local files
     */
    public Response respondDeliveryRequest(MyServer server, NanoHTTPD.IHTTPSession session) {
        String path = "";
        //Check definitions if it is needed (Check last time updated > 5 minutes)
        try {
            Date curDate = new Date();
            long lastDate = getLastDefinitionsSync();
            // abs makes a clock set backwards still count as elapsed time. Example: last sync
            // 10:00, now 10:06, so 6 minutes > 5 and a run starts if platformId and token are set
            // and no run is active.
            long diff = Math.abs(curDate.getTime() - lastDate);
            long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
            // compareAndSet comes last so the flag is taken only when every other condition
            // already holds; otherwise the flag would stay set with no run to clear it.
            if (platformId != null && token != null && diffMinutes > 5 && syncStarted.compareAndSet(false, true)) {
                definitionsManager.downloadDefinitions(getFileDefinitionsPath(), getContentDefinitionsPath(),  platformId, token);
            }
        } catch (Exception e) {
            Log.d("SwA", "Error processing request " + session.getUri());
            Log.d("SwA", e.toString());
            e.printStackTrace();
            return server.getInternalErrorResponse("Container Error processing request");
        }

        //Check if the file is cached
        path = rootFilesDir + session.getUri();
        String uri = session.getUri();
        //Requests without a category get the MAIN-CATEGORY key
        if (session.getUri().split("/").length < 4) {
            path += "MAIN-CATEGORY";
            uri += "MAIN-CATEGORY";
        }

        boolean inCache;
        try {
            // Gets the local path, the definitions file matching the URI kind, and the online
            // state; a failure here returns 500 before any download.
            inCache = cacheController.isInCache(path, getDefinitionsPath(uri), uri, this.rootFilesDir, isOnline(), platformId);
        } catch (Exception e) {
            Log.d("SwA", "Error processing request " + session.getUri());
            Log.d("SwA", e.toString());
            e.printStackTrace();
            return server.getInternalErrorResponse("Container Error processing request");
        }
        String responseMessage;
        int serveStatus = 200;
        HttpURLConnection con = null;
        try {
            // The first "h" query value is passed to the online fetch; when present, an uncached
            // file is streamed straight through and never saved.
            List<String> hList = session.getParameters().get("h");
            String h = null;
            if (hList != null && hList.size() != 0) {
                h = hList.get(0);
            }

            //If is not in cache, retrieve the file online
            if (!inCache) {
                Log.d("SwA", uri + " isInCache " + inCache);
                if (isOnline()) {
                    // con stays null when offline; that case always gets status 404 and never
                    // reaches the branches that read con.
                    con = fetchUtils.fetchOnline(uri, token, h, session.getHeaders(), null);
                    serveStatus = con.getResponseCode();
                    responseMessage = con.getResponseMessage();
                } else {
                    Log.d("SwA", "Not online!! cannot download!");
                    // An offline miss is reported as 404, so the error branch below answers not
                    // found.
                    serveStatus = 404;
                    responseMessage = "";
                }

                //If the server has returned a status below 400, then download the content, if not serve an error
                if (serveStatus >= 200 && serveStatus < 400) {
                    if (h != null) {
                        // The upstream body is proxied with the first value of each upstream
                        // header plus CORS headers; nothing is written to disk or recorded.
                        Response response = cacheController.serveOnlineFile(con, serveStatus);

                        for (Map.Entry<String, List<String>> entry : con.getHeaderFields().entrySet()) {
                            response.addHeader(entry.getKey(), entry.getValue().get(0));
                        }
                        response.addHeader("Access-Control-Allow-Origin", "*");
                        response.addHeader("Access-Control-Allow-Credentials", "true");
                        response.addHeader("Access-Control-Allow-Methods", "GET,HEAD,OPTIONS,POST,PUT,DELETE");
                        response.addHeader("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept, Authorization");
                        return response;
                    } else if (serveStatus != 206) {
                        // A full, non-206 answer is saved to path and recorded, then served from
                        // disk further down like a cached hit.
                        InputStream is = con.getInputStream();

                        Utils.saveResourceToStorage(is, path);
                        //Once the stream is saved in disk, store its metadata from the response headers
                        Map<String, List<String>> headersMap = con.getHeaderFields();
                        List<String> fileVersionHeader = headersMap.get("x-amz-meta-version");
                        // "-1" is stored when the response carries no version metadata header.
                        String fileVersion = "-1";
                        if (fileVersionHeader != null)
                            fileVersion = fileVersionHeader.get(0);
                        //A chunked answer has no Content-Length: the saved file gives it
                        List<String> contentLengthHeader = headersMap.get("Content-Length");
                        String contentLength = contentLengthHeader != null ? contentLengthHeader.get(0) : new File(path).length() + "";
                        long dateNow = new Date().getTime();
                        // A missing Content-Type makes this throw after the file is saved, and the
                        // outer catch answers 500.
                        String contentType = headersMap.get("Content-Type").get(0);
                        List<String> shareableHeader = headersMap.get("x-amz-meta-shareable");
                        List<String> shareableOldHeader = headersMap.get("Shareable");
                        List<String> policyHeader = headersMap.get("Pragma");
                        boolean shareable = ((shareableHeader != null ? shareableHeader.get(0) : (shareableOldHeader != null ? shareableOldHeader.get(0) : (policyHeader != null && policyHeader.get(0).split(":").length > 2 ? policyHeader.get(0).split(":")[2] : "no"))).equals("yes"));
                        cacheController.setLocalFileVersion(uri, fileVersion, contentType, platformId, contentLength, dateNow + "", shareable);
                    } else {
                        // A 206 partial answer is proxied with upstream headers only, without CORS
                        // headers, and is not saved.
                        Response response = cacheController.serveOnlineFile(con, serveStatus);
                        for (Map.Entry<String, List<String>> entry : con.getHeaderFields().entrySet()) {
                            response.addHeader(entry.getKey(), entry.getValue().get(0));
                        }
                        return response;
                    }
                } else {
                    Log.d("SwA", "ERROR downloading in cache " + serveStatus + " " + responseMessage + " " + uri);
                    // con is null on the offline path, so it is only disconnected when a
                    // connection was opened.
                    if (con != null)
                        con.disconnect();
                    // An upstream or offline 404 becomes not found; any other failing status
                    // becomes a 500 carrying the code.
                    if (serveStatus == 404)
                        return server.getNotFoundResponse();
                    else
                        return server.getInternalErrorResponse("Status Code " + serveStatus);
                }
            }

            //Serve local file headers or file

            Response response;
            //Check if it is necessary to serve the request from local storage or only returning the headers info
            if (session.getQueryParameterString() != null && session.getQueryParameterString().contains("h=true") && !session.getUri().contains("get-content")) {
                Log.d("inCache", uri + " isInCache " + inCache);
                response = cacheController.serveLocalHeaders(uri, serveStatus);

            } else {
                // serveStatus is 200 for a cached hit, or the upstream status after a fresh save.
                response = cacheController.serveLocalFile(uri, path, serveStatus);
            }

            //Add CORS headers to all responses
            response.addHeader("Access-Control-Allow-Origin", "*");
            response.addHeader("Access-Control-Allow-Credentials", "true");
            response.addHeader("Access-Control-Allow-Methods", "GET,HEAD,OPTIONS,POST,PUT,DELETE");
            response.addHeader("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept, Authorization");
            return response;
        } catch (Exception e) {
            Log.d("SwA", "Error processing request " + session.getUri());
            Log.d("SwA", e.toString());
            e.printStackTrace();
            return server.getInternalErrorResponse("Container Error processing request");
        }
    }

    /**
     * Reads the JSON POST body that NanoHTTPD stores under "postData" and opens its "url" in a
     * browser; the answer is {"ok":true} even when the body is missing or not valid JSON.
     */
    public Response respondOpenLinkRequest(NanoHTTPD.IHTTPSession session) {
        final JSONObject body;
        try {
            Map<String, String> files = new HashMap();
            session.parseBody(files);
            String postData = files.get("postData");
            body = new JSONObject(postData);
            if (body.has("url")) {
                // Only the intent launch runs on the UI thread; the HTTP answer returns without
                // waiting for it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String url = body.getString("url");
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            activity.startActivity(browserIntent);
                        } catch (Exception e) {
                            Log.d("SwA", "Error getting url in open link " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.d("SwA", "Error in open link " + e.getMessage());
            e.printStackTrace();
        }
        Response r = MyServer.newFixedLengthResponse(NanoHTTPD.Response.Status.OK ,"application/json", "{ \"ok\":true}");
        r.addHeader("Access-Control-Allow-Origin", "*");
        r.addHeader("Access-Control-Allow-Credentials", "true");
        r.addHeader("Access-Control-Allow-Methods", "GET,HEAD,OPTIONS,POST,PUT");
        r.addHeader("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept, Authorization");
        return r;
    }

    /**
     * Same body handling as the open-link request; sharing is skipped when emailDone is true, and
     * the answer is always {"ok":true}.
     */
    public Response respondShareExternalRequest(NanoHTTPD.IHTTPSession session) {
        final JSONObject body;
        try {
            Map<String, String> files = new HashMap();
            session.parseBody(files);
            String postData = files.get("postData");
            body = new JSONObject(postData);
            //Share only when emailDone is missing or false
            boolean emailDone = false;
            if (body.has("emailDone"))
                emailDone = body.getBoolean("emailDone");
            if (!emailDone) {
                final JSONObject shareLog = new JSONObject();
                // A missing reference or attachments throws here, before any intent is built, and
                // ends in the catch below.
                shareLog.put("reference", body.getString("reference"));
                JSONArray attachments = body.getJSONArray("attachments");
                shareLog.put("attachments", attachments);
                // The log is marked trackOnly and handed to the activity before the chooser opens;
                // the result comes back to the activity under SHARE_REQUEST.
                shareLog.put("trackOnly", true);
                // ShareController builds the intent on the request thread from the body, cache and
                // token; only the chooser launch moves to the UI thread.
                Intent newIntent = ShareController.shareExternal(this, body, platformId, cacheController, rootFilesDir, activity.getApplicationContext(), token);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            activity.setPendingShareLog(shareLog, platformId);
                            activity.startActivityForResult(Intent.createChooser(newIntent, "Choose an app"), MainActivity.SHARE_REQUEST);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity, "No Application available to share this kind of file", Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Log.e("SwA", "Error sharing content or files with external app");
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.d("SwA", "Error preparing share " + e.getMessage());
            e.printStackTrace();
        }
        Response r = MyServer.newFixedLengthResponse(NanoHTTPD.Response.Status.OK ,"application/json", "{ \"ok\":true}");
        r.addHeader("Access-Control-Allow-Origin", "*");
        r.addHeader("Access-Control-Allow-Credentials", "true");
        r.addHeader("Access-Control-Allow-Methods", "GET,HEAD,OPTIONS,POST,PUT");
        r.addHeader("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept, Authorization");
        return r;
    }

    /**
     * Reads and parses the whole file definitions file on each call; returns "" when the file or
     * key is absent, and throws on invalid JSON or a missing filename.
     */
    public String getFileName(String filekey) throws Exception {
        File file = new File(getFileDefinitionsPath());
        if (!file.exists())
            return "";
        String content = Utils.convertStreamToString(new FileInputStream(file));
        JSONObject fileDefinitions = new JSONObject(content);
        if (fileDefinitions.has(filekey))
            return fileDefinitions.getJSONObject(filekey).getString("filename");
        return "";
    }

    /**
     * Same lookup as getFileName, but reports only whether the key exists.
     */
    public boolean isInDefinitions(String key) throws Exception {
        File file = new File(getFileDefinitionsPath());
        if (!file.exists())
            return false;
        String content = Utils.convertStreamToString(new FileInputStream(file));
        JSONObject fileDefinitions = new JSONObject(content);
        if (fileDefinitions.has(key)) {
            return true;
        }
        return false;
    }
    public Response respondOpenFileRequest(NanoHTTPD.IHTTPSession session) {
        String[] pathElements = session.getUri().split("/");
        // The file key is the last URI segment, e.g. ".../abc" gives "abc" and urlKey "/get/" +
        // platformId + "/abc".
        String fileKey = pathElements[pathElements.length - 1];
        final String urlKey = "/get/" + platformId + "/" + fileKey;
        // With no cache record for the key nothing is opened, but the answer is still {"ok":true}.
        CacheElement file = cacheController.getLocalFile(urlKey);
        if (file != null) {
            String urlType = file.contentType;
            final String pathToOpen = rootFilesDir + urlKey;
            File fileToOpen = new File(pathToOpen);
            // A record whose bytes are not on disk is opened through the online delivery link when
            // online; offline, only a toast is shown.
            if (!fileToOpen.exists()) {
                if (!isOnline()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "The file is not downloaded and the device is offline", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String onlineLink = Config.DELIVERY_URL + urlKey;
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(onlineLink));
                                activity.startActivity(browserIntent);
                            } catch (IllegalArgumentException e) {
                                Log.e("SwA", "The not downloaded file can't be opened with online link: " + urlKey);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(activity, "No Application available to open this kind of file", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            } else {
                try {
                    // The file is copied under the filename from the file definitions ("" when
                    // absent) before it is handed out.
                    File finalFile = Utils.copyToTemp(fileToOpen, getFileName(fileKey), rootFilesDir);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // getUriForFile throws IllegalArgumentException when the file lies
                                // outside the provider's configured paths, which the catch below
                                // logs.
                                Uri fileURI = FileProvider.getUriForFile(activity.getApplicationContext(), "com.jaltelor.meetpdc.dbschenker.fileprovider", finalFile);
                                Intent i = new Intent();
                                i.setAction(Intent.ACTION_VIEW);
                                i.setDataAndType(fileURI, urlType);
                                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Log.d("SwA", "Open File " + fileURI);
                                activity.startActivity(i);
                            } catch (IllegalArgumentException e) {
                                Log.e("SwA", "The selected file can't be opened: " + urlKey);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(activity, "No Application available to open this kind of file", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.d("SwA", "Error while preparing openFile");
                }
            }
        }
        Response r = MyServer.newFixedLengthResponse(NanoHTTPD.Response.Status.OK ,"application/json", "{ \"ok\":true}");
        r.addHeader("Access-Control-Allow-Origin", "*");
        r.addHeader("Access-Control-Allow-Credentials", "true");
        r.addHeader("Access-Control-Allow-Methods", "GET,HEAD,OPTIONS,POST,PUT");
        r.addHeader("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept, Authorization");
        return r;
    }

    /**
     * Updates the state that isOnline() returns for cache checks and fetches.
     */
    public void setUpdatedNetworkStatus(boolean onlineStatus) {
        if (isOnline.get() != onlineStatus) {
            isOnline.set(onlineStatus);
        }
    }

    public boolean isOnline() {
        return isOnline.get();
    }

    /**
     * Example: "/config/p1/tok" splits into "", "config", "p1", "tok", giving platformId "p1" and
     * token "tok". "invalid" or "offline" in the token slot keep the previous token. A path with
     * fewer than four segments throws ArrayIndexOutOfBoundsException.
     */
    public void configurateContainer(String path) {
        String oldPlatformId = platformId;
        String oldToken = token;

        String[] params = path.split("/");
        platformId = params[2];
        if (!params[3].equals("invalid") && !params[3].equals("offline"))
            token = params[3];

        //The definitions must be downloaded if the platform was not initialized before
        if (platformId != null && token != null && (!platformId.equals(oldPlatformId) || oldToken == null) && syncStarted.compareAndSet(false, true)) {
            definitionsManager.downloadDefinitions(getFileDefinitionsPath(), getContentDefinitionsPath(), platformId, token);
        }
    }

    @Override
    public void definitionsDownloaded() {
        // Called after every definitions run, success or failure, so the synchronizer works from
        // whatever definitions are on disk.
        synchronizer.start(rootFilesDir, getFileDefinitionsPath(), getContentDefinitionsPath(), platformId, token);
    }

    public void updateSynchronizerProgress(final String currentProgress) {
        // "undefined" marks the end of a synchronization: the time is stored and the flag cleared
        // so a later five-minute check can start a new run. Every value, including this one, is
        // forwarded to the activity.
        if (currentProgress.equals("undefined")) {
            setLastDefinitionsSync(new Date().getTime());
            syncStarted.set(false);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.updateSynchronizerProgress(currentProgress);
            }
        });
    }

    /**
     * Proxies a webapp request online with no caching and no online check; any failure, including
     * being offline, returns null.
     */
    public Response serveOnlineWebapp(NanoHTTPD.IHTTPSession session) {
        try {
            String uri = session.getUri();
            List<String> hList = session.getParameters().get("h");
            String h = null;
            if (hList != null && hList.size() != 0) {
                h = hList.get(0);
            }
            HttpURLConnection con = fetchUtils.fetchWebappOnline(uri, token, h, session.getHeaders());

            int serveStatus = con.getResponseCode();

            Response response = cacheController.serveOnlineFile(con, serveStatus);

            for (Map.Entry<String, List<String>> entry : con.getHeaderFields().entrySet()) {
                response.addHeader(entry.getKey(), entry.getValue().get(0));
            }
            return response;
        } catch (Exception e) {
            Log.d("SwA", "ERROR online webapp");
            e.printStackTrace();
            return null;
        }
    }

    public void closeDB() {
        persistenceController.closeDB();
    }

    /**
     * Null until configurateContainer receives a token other than "invalid" or "offline".
     */
    public String getToken() {
        return token;
    }
}

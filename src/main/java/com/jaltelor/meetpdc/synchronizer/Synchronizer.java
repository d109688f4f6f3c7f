/*
 * Brings the local cache up to the versions in two definitions files, one for contents and one for
 * files. start builds a list of item uris from the keys of each file. On one worker thread it then
 * checks each uri against CacheController and downloads what is missing or outdated, saving the
 * body under rootFilesDir at the uri's path and recording its metadata. Progress goes to the
 * manager as a percentage after each item and ends with undefined, even after a failure.
 */
package com.jaltelor.meetpdc.synchronizer;

import android.util.Log;

import com.jaltelor.meetpdc.cache.CacheController;
import com.jaltelor.meetpdc.helpers.Utils;
import com.jaltelor.meetpdc.localserver.DataResponseManager;
import com.jaltelor.meetpdc.networking.fetchUtils;
import com.jaltelor.meetpdc.persistence.PersistenceController;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class Synchronizer {

    private DataResponseManager dataManager;
    private CacheController cacheController;

    public Synchronizer(DataResponseManager dataManager, PersistenceController persistenceController) {
        this.dataManager = dataManager;
        // The controller reads and writes its rows through the given persistence store.
        this.cacheController = new CacheController(persistenceController);
    }

    /*
        Fetches in the background each content and file of the definitions that the cache lacks at its version
     */
    public void start(final String rootFilesDir, final String fileDefinitionsPath, final String contentDefinitionsPath, final String platformId, final String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Parallel lists: entry i of definitionsPaths is the file that listed uri i,
                    // used for its version check.
                    List<String> uris = new ArrayList<>();
                    List<String> definitionsPaths = new ArrayList<>();
                    // Contents come first, then files; e.g. key c1 for platform demo becomes
                    // /get-content/demo/c1.
                    addUris(uris, definitionsPaths, contentDefinitionsPath, "/get-content/" + platformId + "/");
                    addUris(uris, definitionsPaths, fileDefinitionsPath, "/get/" + platformId + "/");
                    for (int i = 0; i < uris.size(); i++) {
                        String uri = uris.get(i);
                        // Local copies mirror the uri, e.g. rootFilesDir/get/demo/f2.
                        String path = rootFilesDir + uri;
                        // Checked as online, so only a stored row at the current definitions
                        // version skips the download.
                        if (!cacheController.isInCache(path, definitionsPaths.get(i), uri, rootFilesDir, true, platformId))
                            download(uri, path, platformId, token);
                        // Integer percent after each item: with 3 items, 33, 66 and 100.
                        dataManager.updateSynchronizerProgress(((i + 1) * 100 / uris.size()) + "");
                    }
                } catch (Exception e) {
                    Log.d("SwA", "Error synchronizing " + e.getMessage());
                }
                // Sent after success or failure alike, marking the end for the web app; the tests
                // wait for it.
                dataManager.updateSynchronizerProgress("undefined");
            }
        }).start();
    }

    private void addUris(List<String> uris, List<String> definitionsPaths, String definitionsPath, String uriPrefix) throws Exception {
        // Only top-level keys matter; a missing or invalid file throws and ends the
        // synchronization.
        Iterator<String> keys = new JSONObject(Utils.getStringFromFile(definitionsPath)).keys();
        while (keys.hasNext()) {
            uris.add(uriPrefix + keys.next());
            definitionsPaths.add(definitionsPath);
        }
    }

    private void download(String uri, String path, String platformId, String token) throws Exception {
        HttpURLConnection con = fetchUtils.fetchOnline(uri, token, null, null, null);
        int status = con.getResponseCode();
        // A non-2xx answer leaves both the disk copy and the metadata untouched.
        if (status < 200 || status >= 300) {
            Log.d("SwA", "ERROR synchronizing " + status + " " + uri);
            con.disconnect();
            return;
        }
        Utils.saveResourceToStorage(con.getInputStream(), path);
        // A missing version header is stored as -1, so it matches a definitions version only if
        // that is -1; shareable holds only when the header is exactly yes.
        String version = con.getHeaderField("x-amz-meta-version");
        cacheController.setLocalFileVersion(uri, version != null ? version : "-1", con.getContentType(), platformId,
                con.getHeaderField("Content-Length"), new Date().getTime() + "", "yes".equals(con.getHeaderField("x-amz-meta-shareable")));
    }
}

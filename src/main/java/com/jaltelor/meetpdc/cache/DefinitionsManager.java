/*
 * Downloads a platform's file definitions and then its content definitions, one after the other,
 * and rewrites both into their final files before telling the delegate. downloadDefinitions stores
 * the paths, endpoints and token, then starts the file download into a "-tmp" sibling path. Each
 * downloadComplete callback compares currentUri with the file endpoint to learn which stage ended.
 * After the file stage it starts the content download; after the content stage it merges and
 * filters both temp files into the real paths. The fields are shared between the call and its
 * callbacks, so one run has to end before the next starts.
 */
package com.jaltelor.meetpdc.cache;

import android.util.Log;

import com.jaltelor.meetpdc.config.Config;
import com.jaltelor.meetpdc.helpers.Utils;
import com.jaltelor.meetpdc.networking.ResourceDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefinitionsManager implements ResourceDownloader.ResourceDownloaderResponse {
    /**
     * Called from downloadComplete when a run ends, whether the downloads succeeded or failed.
     */
    public interface DefinitionsResponse {
        void definitionsDownloaded();
    }

    private String fileDefinitionsEndpoint;
    private String contentDefinitionsEndpoint;
    /**
     * Endpoint of the download in progress; downloadComplete compares it with
     * fileDefinitionsEndpoint to tell the two stages apart.
     */
    private String currentUri;

    private DefinitionsResponse delegate;

    private String contentDefinitionsPath;
    private String fileDefinitionsPath;
    private String token;

    public DefinitionsManager(DefinitionsResponse delegate) {
        this.delegate = delegate;
    }

    public void downloadDefinitions(String fileDefinitionsPath, String contentDefinitionsPath, String platformId, String token) {
        Log.d("SwA", "Start download definitions");
        this.token = token;
        this.fileDefinitionsPath = fileDefinitionsPath;
        // Each endpoint is the service base URL plus "/" and the platform id.
        this.fileDefinitionsEndpoint = Config.FILE_SERVICE_URL + "/" + platformId;
        this.contentDefinitionsPath = contentDefinitionsPath;
        this.contentDefinitionsEndpoint = Config.CONTENT_SERVICE_URL + "/" + platformId;

        // Data lands in path + "-tmp", so the definitions already on disk stay untouched until the
        // merge step replaces them.
        ResourceDownloader resourceDownloader = new ResourceDownloader(this, this.fileDefinitionsPath + "-tmp", this.token);
        // Set before execute so that the callback sees which stage is running.
        currentUri = fileDefinitionsEndpoint;
        resourceDownloader.execute(fileDefinitionsEndpoint);
    }

    @Override
    public void downloadComplete(String status) {
        Log.d("SwA", "downloadComplete " + status);

        // A null status means the download succeeded; any other value is handled as a failure in
        // the else branch.
        if (status == null) {
            if (currentUri.equals(fileDefinitionsEndpoint)) {
                ResourceDownloader resourceDownloader = new ResourceDownloader(this, this.contentDefinitionsPath + "-tmp", this.token);
                currentUri = contentDefinitionsEndpoint;
                resourceDownloader.execute(contentDefinitionsEndpoint);
            } else {
                //Match the deliverables with the dependencies
                String path = this.contentDefinitionsPath;
                try {
                    // The content file is an object of groups, each keyed by content id, and the
                    // loop flattens one level. Example: {"a":{"x":{..}},"b":{"y":{..}}} becomes
                    // {"x":{..},"y":{..}}, and a later group with the same id overwrites the
                    // earlier one.
                    String responseStr = Utils.getStringFromFile(path + "-tmp");
                    JSONObject response = new JSONObject(responseStr);
                    JSONObject mergedResponse = new JSONObject();
                    Iterator<String> firstKeys = response.keys();
                    while (firstKeys.hasNext()) {
                        JSONObject deliverableJson = response.getJSONObject(firstKeys.next());
                        Iterator<String> keys = deliverableJson.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                mergedResponse.put(key, deliverableJson.getJSONObject(key));
                            } catch (Exception e2) {
                                // A value that is not a JSON object is logged and dropped, and the
                                // rest of its group is still merged.
                                Log.d("SwA", "Error reading ID " + key + " exception: " + e2.toString());
                            }
                        }
                    }
                    //Write content merged in content-definitions path
                    File pathFile = new File(path);
                    // Creates the platform folders so that the first write for a new platform can
                    // open the file.
                    pathFile.getParentFile().mkdirs();
                    FileOutputStream fileOutput = new FileOutputStream(path);
                    OutputStreamWriter outputWriter = new OutputStreamWriter(fileOutput);
                    outputWriter.append(mergedResponse.toString());
                    outputWriter.close();
                    fileOutput.flush();
                    fileOutput.close();

                    // The temp file is removed only after the merged file is written; an exception
                    // earlier leaves both the temp and the old file in place.
                    File file = new File(path + "-tmp");
                    file.delete();
                    //Write file definitions only applies to file definitions that match the content id
                    try {
                        JSONObject filesJson = new JSONObject();
                        // File definitions are read from their temp file, and the merged content
                        // ids decide which entries survive.
                        String responseStrFiles = Utils.getStringFromFile(fileDefinitionsPath + "-tmp");

                        response = new JSONObject(responseStrFiles);
                        Iterator<String> keys = response.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            JSONObject deliverableJson = response.getJSONObject(key);
                            // An entry is kept only if its boundTo array names at least one merged
                            // content id, and entries without boundTo are dropped. Example: with
                            // merged ids {x, y}, boundTo ["z","x"] keeps the entry and ["z"] drops
                            // it.
                            if (deliverableJson.has("boundTo")) {
                                JSONArray boundToArray = deliverableJson.getJSONArray("boundTo");
                                boolean matches = false;
                                // The matches flag ends the scan at the first hit, so each entry
                                // is put once.
                                for (int i = 0; i < boundToArray.length() && !matches; i++) {
                                    if (mergedResponse.has(boundToArray.getString(i))) {
                                        matches = true;
                                        filesJson.put(key, deliverableJson);
                                    }
                                }
                            }
                        }
                        File filesPathFile = new File(fileDefinitionsPath);
                        filesPathFile.getParentFile().mkdirs();
                        FileOutputStream filesFileOutput = new FileOutputStream(fileDefinitionsPath);
                        OutputStreamWriter filesOutputWriter = new OutputStreamWriter(filesFileOutput);
                        filesOutputWriter.append(filesJson.toString());
                        filesOutputWriter.close();
                        filesFileOutput.flush();
                        filesFileOutput.close();

                        file = new File(fileDefinitionsPath + "-tmp");
                        file.delete();
                    } catch (Exception e) {
                        Log.d("SwA", "Error removing files not bound to self contents");
                    }

                } catch(Exception e) {
                    Log.d("SwA", "Error parsing content definitions" + e.toString());
                    e.printStackTrace();
                }
                // Reached even when parsing failed, so the delegate still gets its callback for
                // the finished run.
                delegate.definitionsDownloaded();
            }
        } else {
            // A failed download leaves the definitions as they were, and the synchronization goes on with them
            delegate.definitionsDownloaded();
        }
    }
}

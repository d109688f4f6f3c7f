/*
 * Turns a share payload in JSON into an Android share Intent, and separately sends a share record
 * to a remote endpoint. shareExternal chooses between sending attachment files and sending text.
 * For files, it resolves each attachment through prepareFileUriForShare, which reuses a cached
 * copy or downloads one through fetchUtils.fetchOnline and exposes it through a FileProvider URI.
 * isInsideFolder keeps downloaded names inside the temp folder. sendShareLog queues a PUT on the
 * shared Volley queue and only logs the outcome.
 */
package com.jaltelor.meetpdc.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jaltelor.meetpdc.cache.CacheController;
import com.jaltelor.meetpdc.helpers.Utils;
import com.jaltelor.meetpdc.localserver.DataResponseManager;
import com.jaltelor.meetpdc.networking.VolleyQueueProvider;
import com.jaltelor.meetpdc.networking.fetchUtils;
import com.jaltelor.meetpdc.persistence.Room.CacheElement;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareController {

    /**
     * Returns null when reading the payload or preparing a file throws, because shareIntent is
     * assigned only once a branch has finished; the caller must handle a null intent.
     */
    public static Intent shareExternal(DataResponseManager dataManager, JSONObject sharePayload, String platformId, CacheController cacheController, String rootFilesDir, Context activityContext, String authToken) {

        // Shares either the attachment files, or the body text followed by the attachment links

        Intent shareIntent = null;

        try {

            // Missing keys fall back to defaults (onlyLinks true, empty body, no attachments), so
            // an empty payload gives a text share of a single newline.
            boolean onlyLinks = true;
            if (sharePayload.has("onlyLinks")) {
                onlyLinks = sharePayload.getBoolean("onlyLinks");
            }

            String body = "";
            if (sharePayload.has("body")) {
                body = sharePayload.getString("body");
            }

            JSONArray attachments = new JSONArray();
            if (sharePayload.has("attachments")) {
                attachments = sharePayload.getJSONArray("attachments");
            }

            boolean hasFiles = hasFiles(attachments);

            // Files are sent only when the payload sets onlyLinks to false and at least one
            // attachment is a file; otherwise links are sent even if files exist.
            if (!onlyLinks && hasFiles) {

                // Share files

                ArrayList<Uri> filesUriArray = new ArrayList<>();

                for (int i = 0; i < attachments.length(); i++) {
                    JSONObject attachmentObj = attachments.getJSONObject(i);
                    // Non-file attachments, failed downloads and rejected names come back as null
                    // and are skipped, so the intent can hold fewer URIs than attachments, or
                    // none.
                    Uri uriResult = prepareFileUriForShare(attachmentObj, dataManager, platformId, cacheController, rootFilesDir, activityContext, authToken);
                    if (uriResult != null) {
                        filesUriArray.add(uriResult);
                    }
                }


                shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesUriArray);
                // This flag lets the receiving app read the FileProvider URIs.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("*/*");


            } else {

                // Share Links and body

                StringBuilder bodyString = new StringBuilder(body);
                // Body and each url end with a newline: body "Hi" with urls a and b gives
                // "Hi\na\nb\n". An attachment without a url key makes the whole share return null.
                bodyString.append("\n");

                for (int i = 0; i < attachments.length(); i++) {
                    String url = attachments.getJSONObject(i).getString("url");
                    bodyString.append(url);
                    bodyString.append("\n");
                }

                shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, bodyString.toString());
                shareIntent.setType("text/plain");
            }

        } catch (Exception e) {
            Log.d("SwA", "Error sharing file " + e.getMessage());
            e.printStackTrace();
        }

        return shareIntent;
    }


    /**
     * Matches "file~" anywhere in the identifier, not only as a prefix. An attachment without an
     * identifier throws JSONException, which reaches shareExternal.
     */
    private static boolean hasFiles(JSONArray attachments) throws JSONException {
        for (int i = 0; i < attachments.length(); i++) {
            String identifier = attachments.getJSONObject(i).getString("identifier");
            if (identifier.contains("file~")) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns a content URI for a "file" attachment, or null for other types, when offline with
     * nothing cached, when a download fails or when a name is rejected. Errors while copying a
     * cached file are caught here, while download errors are thrown to the caller.
     */
    private static Uri prepareFileUriForShare(JSONObject attachmentObj, DataResponseManager dataManager, String platformId, CacheController cacheController, String rootFilesDir, Context activityContext, String authToken) throws Exception {

        String identifier = attachmentObj.getString("identifier");
        String name = attachmentObj.getString("name");

        // The identifier must contain "~": "file~123" gives type "file" and id "123", while one
        // without "~" throws ArrayIndexOutOfBoundsException.
        String[] identifierSplit = identifier.split("~");
        String type = identifierSplit[0];
        String fileId = identifierSplit[1];

        if (type.equals("file")) {

            // First look for the file in the local cache
            String urlKey = "/get/" + platformId + "/" + fileId;
            // urlKey serves three purposes: it is the cache key, the path below rootFilesDir, and
            // the server path used for a download.
            File fileOnDisk = null;

            CacheElement cacheElement = cacheController.getLocalFile(urlKey);
            // A file that was never cached is fetched online
            if (cacheElement != null || dataManager.isOnline()) {

                fileOnDisk = new File(rootFilesDir + urlKey);
                String documentType = cacheElement != null ? cacheElement.contentType : null;

                String tempFileName = "";
                // The cached copy is used only when all three hold: a cache entry exists, the file
                // is on disk and fileId is in the definitions. Otherwise the code falls through to
                // a download, which also needs the device to be online.
                if (cacheElement != null && fileOnDisk.exists() && dataManager.isInDefinitions(fileId)) {

                    try {

                        tempFileName = dataManager.getFileName(fileId);

                        if (tempFileName == null || tempFileName.equals("")) {
                            //random name
                            Random rand = new Random();
                            // The fallback name is "file", then a number from 0 to 99998, then the
                            // extension for the cached content type, e.g. "file4821.pdf" for
                            // application/pdf.
                            int n = rand.nextInt(99999);
                            tempFileName = "file" + n + "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(documentType);
                        }

                        // The cached file is copied under the share name, so the cache entry stays
                        // in place and the URI points at the copy.
                        File tempFile = Utils.copyToTemp(fileOnDisk, tempFileName, rootFilesDir);
                        return FileProvider.getUriForFile(activityContext, "com.jaltelor.meetpdc.dbschenker.fileprovider", tempFile);
                    } catch (Exception e) {
                        Log.d("SwA", "Error while preparing attachment for share");
                        return null;
                    }


                } else {

                    // Must fetch the file again
                    if (dataManager.isOnline()) {
                        // h is "false" and s is null, so the request path becomes urlKey?h=false.
                        HttpURLConnection httpURLConnection = fetchUtils.fetchOnline(urlKey, authToken, "false", null, null);

                        int responseCode = httpURLConnection.getResponseCode();
                        String responseMsg = httpURLConnection.getResponseMessage();
                        // Codes from 200 to 399 count as success; any other code disconnects and
                        // the method ends with null.
                        if (responseCode < 200 || responseCode >= 400) {
                            Log.d("SwA", "ERROR downloading attachment " + responseCode + " " + responseMsg + " " + urlKey);
                            httpURLConnection.disconnect();
                        } else {
                            tempFileName = name;
                            File currentFile = new File(rootFilesDir + "/temp/" + tempFileName);
                            // The name comes from the payload. The canonical check rejects a name
                            // such as "../x" that would resolve outside temp, before anything is
                            // written.
                            if (!isInsideFolder(currentFile, new File(rootFilesDir + "/temp/"))) {
                                Log.d("SwA", "Invalid attachment name " + urlKey);
                                return null;
                            }
                            Utils.saveResourceToStorage(httpURLConnection.getInputStream(), rootFilesDir + "/temp/" + tempFileName);
                            return FileProvider.getUriForFile(activityContext, "com.jaltelor.meetpdc.dbschenker.fileprovider", currentFile);
                        }

                    } else {
                        Log.d("SwA", "No online in share time");
                    }
                }
            }
        }

        return null;
    }

    private static boolean isInsideFolder(File file, File folder) throws IOException {
        // The trailing separator stops a sibling such as ".../temp2/x" from matching the
        // ".../temp" prefix. Canonical paths resolve ".." and symbolic links before the
        // comparison.
        String folderPath = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(folderPath);
    }

    /**
     * The request is queued and the method returns at once; the response and any error are only
     * logged, and nothing is reported to the caller.
     */
    public static void sendShareLog(Context activityContext, JSONObject jsonObject, String platformId, String authToken) {

        Log.d("SwA", "https://share.api-portal.example/"+ platformId + " -- " + jsonObject.toString());

        JsonObjectRequest jsObjRequest;
        String url = "https://share.api-portal.example/" + platformId;

        jsObjRequest = new JsonObjectRequest
                (Request.Method.PUT, url, jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("SwA", "onResponse " + response.toString());
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("SwA", "Response error" + error);

                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Authorization", authToken);
                        return params;
                    }

                };

        VolleyQueueProvider.getInstance(activityContext).getQueue().add(jsObjRequest);
    }

}

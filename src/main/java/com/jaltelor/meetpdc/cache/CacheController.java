/*
 * Decides whether a delivered item can be answered from disk and builds NanoHTTPD responses,
 * either from the disk copy and its stored metadata or from a live HTTP connection. The metadata
 * of each item lives in a CacheElement row keyed by its uri. setLocalFileVersion writes that row
 * after a download, and isInCache, serveLocalHeaders and serveLocalFile read it back. Versions
 * come from definitions JSON files whose keys are the last uri segment.
 */
package com.jaltelor.meetpdc.cache;

import com.jaltelor.meetpdc.helpers.Utils;
import com.jaltelor.meetpdc.persistence.PersistenceController;
import com.jaltelor.meetpdc.persistence.Room.CacheElement;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class CacheController {

    private PersistenceController persistenceController;

    public CacheController(PersistenceController persistenceController) {
        this.persistenceController = persistenceController;
    }

    /*
        A file is cached when it is on disk and recorded at the version its definitions give it.
        Offline, what is on disk is served.
     */
    public boolean isInCache(String path, String definitionsPath, String uri, String rootFilesDir, boolean isOnline, String platformId) throws Exception {
        // Without the file nothing can be served, online or not.
        if (!new File(path).exists())
            return false;
        if (!isOnline)
            return true;
        // Online, a file without a stored row counts as missing, so it is fetched again and its
        // metadata recorded.
        CacheElement cacheElement = persistenceController.getCacheElement(uri);
        if (cacheElement == null)
            return false;
        File definitionsFile = new File(definitionsPath);
        // The key is the last path segment, e.g. /get/demo/f2 gives f2.
        String key = uri.substring(uri.lastIndexOf("/") + 1);
        if (definitionsFile.exists()) {
            JSONObject definitions = new JSONObject(Utils.getStringFromFile(definitionsPath));
            // A listed item counts as cached only if its definitions version equals the stored
            // one, e.g. definitions version 2 against stored 1 means a refetch; unlisted items, or
            // a missing definitions file, keep the disk copy.
            if (definitions.has(key))
                return definitions.getJSONObject(key).optString("version").equals(cacheElement.version);
        }
        return true;
    }

    public Response serveOnlineFile(HttpURLConnection con, int status) throws Exception {
        // Error statuses carry their body in the error stream, since getInputStream throws for
        // them.
        InputStream is = status >= 400 ? con.getErrorStream() : con.getInputStream();
        long contentLength = con.getContentLengthLong();
        // An unknown length (-1) is streamed chunked; a known one is passed through as a fixed
        // length.
        if (contentLength < 0)
            return NanoHTTPD.newChunkedResponse(Response.Status.lookup(status), con.getContentType(), is);
        return NanoHTTPD.newFixedLengthResponse(Response.Status.lookup(status), con.getContentType(), is, contentLength);
    }

    /**
     * Overwrites any earlier row for the uri, since the DAO inserts with REPLACE.
     */
    public void setLocalFileVersion(String uri, String version, String contentType, String platformId, String contentLength, String date, boolean shareable) {
        CacheElement cacheElement = new CacheElement();
        cacheElement.uri = uri;
        cacheElement.version = version;
        cacheElement.contentType = contentType;
        cacheElement.platformId = platformId;
        cacheElement.contentLength = contentLength;
        cacheElement.date = date;
        cacheElement.shareable = shareable;
        persistenceController.saveCacheElement(cacheElement);
    }

    /**
     * Answers a header-only request with an empty body and the stored type, length, version and
     * shareable flag; the uri must have a stored row.
     */
    public Response serveLocalHeaders(String uri, int status) {
        CacheElement cacheElement = getLocalFile(uri);
        Response response = NanoHTTPD.newFixedLengthResponse(Response.Status.lookup(status), cacheElement.contentType, "");
        response.addHeader("x-amz-meta-length", cacheElement.contentLength);
        response.addHeader("x-amz-meta-version", cacheElement.version);
        response.addHeader("x-amz-meta-shareable", cacheElement.shareable ? "yes" : "no");
        return response;
    }

    public Response serveLocalFile(String uri, String path, int status) throws Exception {
        CacheElement cacheElement = getLocalFile(uri);
        File file = new File(path);
        // Without a stored row, the type is guessed from the path's extension.
        String contentType = cacheElement != null ? cacheElement.contentType : NanoHTTPD.getMimeTypeForFile(path);
        // Sends the whole file with its length; the status comes from the caller.
        return NanoHTTPD.newFixedLengthResponse(Response.Status.lookup(status), contentType, new FileInputStream(file), file.length());
    }

    public CacheElement getLocalFile(String uri) {
        return persistenceController.getCacheElement(uri);
    }
}

/*
 * Downloads one url to a fixed path on a background thread, sending the token as the authorization
 * header, and reports the outcome to its delegate on the main thread.
 */
package com.jaltelor.meetpdc.networking;

import android.os.AsyncTask;

import com.jaltelor.meetpdc.helpers.Utils;

import java.net.HttpURLConnection;
import java.net.URL;

public class ResourceDownloader extends AsyncTask<String, Void, String> {
    public interface ResourceDownloaderResponse {
        void downloadComplete(String status);
    }

    private ResourceDownloaderResponse delegate;
    private String path;
    private String token;

    public ResourceDownloader(ResourceDownloaderResponse delegate, String path, String token) {
        this.delegate = delegate;
        this.path = path;
        this.token = token;
    }

    /*
        Saves the body at the path: null on success, an error text otherwise
     */
    @Override
    protected String doInBackground(String... urls) {
        try {
            // Only the first url is used.
            HttpURLConnection con = (HttpURLConnection) new URL(urls[0]).openConnection();
            // The token is sent exactly as given, with no scheme prefix added.
            con.setRequestProperty("authorization", token);
            int status = con.getResponseCode();
            // Any status outside 2xx, e.g. 304 or 404, is reported as an error and nothing is
            // written.
            if (status < 200 || status >= 300)
                return "Status Code " + status;
            Utils.saveResourceToStorage(con.getInputStream(), path);
            return null;
        } catch (Exception e) {
            return "Error downloading " + urls[0] + ": " + e;
        }
    }

    @Override
    protected void onPostExecute(String status) {
        // Runs on the main thread; a null status means the file was saved.
        delegate.downloadComplete(status);
    }
}

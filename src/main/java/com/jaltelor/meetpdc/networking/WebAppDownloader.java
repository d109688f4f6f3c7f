/*
 * Downloads the web app archive to zipPath in the background and reports ok or ko to its delegate
 * on the main thread.
 */
package com.jaltelor.meetpdc.networking;

import android.os.AsyncTask;

import com.jaltelor.meetpdc.helpers.Utils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebAppDownloader extends AsyncTask<String, Void, String> {
    public interface WebAppDownloaderResponse {
        void downloadComplete(String result);
    }

    private WebAppDownloaderResponse delegate;
    private String zipPath;

    public WebAppDownloader(WebAppDownloaderResponse delegate, String zipPath) {
        this.delegate = delegate;
        this.zipPath = zipPath;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Only 200 counts as success; on any other status nothing is written.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "ko";
            // Overwrites any earlier archive at zipPath.
            Utils.saveResourceToStorage(con.getInputStream(), zipPath);
            return "ok";
        } catch (Exception e) {
            //A partial zip is no pending update
            new File(zipPath).delete();
            return "ko";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Called on the main thread with ok or ko.
        delegate.downloadComplete(result);
    }
}

/*
 * Keeps a local copy of the web app in step with a remote version. checkWebAppVersion compares the
 * local version file with the remote one and starts a zip download when they differ or no copy is
 * installed. The downloader answers through downloadComplete, which saves the stack JSON to a temp
 * path. When the download succeeded and noWebappAvailable was set, it unpacks the zip at once;
 * otherwise the zip stays on disk for hasPendingUpdate and deployPendingUpdate. All paths are
 * copied from the activity in the constructor.
 */
package com.jaltelor.meetpdc.webapp;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jaltelor.meetpdc.MainActivity;
import com.jaltelor.meetpdc.helpers.Decompress;
import com.jaltelor.meetpdc.helpers.Utils;
import com.jaltelor.meetpdc.localserver.DataResponseManager;
import com.jaltelor.meetpdc.networking.VolleyQueueProvider;
import com.jaltelor.meetpdc.networking.WebAppDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class WebAppUpdater implements WebAppDownloader.WebAppDownloaderResponse {

	private String WEBAPP_PATH = "";
	private String WEBAPP_VERSION_PATH = "";
	private String WEBAPP_ZIP_PATH = "";
	private String STACK_TEMP_PATH = "";
	private String STACK_PATH = "";
	private MainActivity context;
	private DataResponseManager dataManager;
	/**
	 * Set by checkWebAppVersion and read later in the asynchronous stack callback, so it holds the
	 * value from the latest check.
	 */
	private boolean noWebappAvailable;

	public WebAppUpdater(MainActivity mainActivity, DataResponseManager dataManager) {
		context = mainActivity;
		this.dataManager = dataManager;

		WEBAPP_PATH = mainActivity.WEBAPP_PATH;
		WEBAPP_ZIP_PATH = mainActivity.WEBAPP_ZIP_PATH;
		STACK_TEMP_PATH = mainActivity.STACK_TEMP_PATH;
		STACK_PATH = mainActivity.STACK_PATH;
		WEBAPP_VERSION_PATH = mainActivity.WEBAPP_VERSION_PATH;
	}

	/**
	 * Installed means the web app folder is a directory and the version file exists;
	 * checkWebAppVersion applies the same test.
	 */
	public boolean webAppExists() {
		File f = new File(WEBAPP_PATH);
		File versionFile = new File(WEBAPP_VERSION_PATH);
		return (f.exists() && f.isDirectory() && versionFile.exists());
	}

	public void checkWebAppVersion(boolean noWebappAvailable) {
		this.noWebappAvailable = noWebappAvailable;
		File f = new File(WEBAPP_PATH);
		File versionFile = new File(WEBAPP_VERSION_PATH);
		if (f.exists() && f.isDirectory() && versionFile.exists()) {

			String url = "https://code.portal.example/version.json";

			JsonObjectRequest jsObjRequest = new JsonObjectRequest
					(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject res) {
							try {

								String remoteVersion = res.getString("version");

								// Locally stored version
								String existingVersion = Utils.getStringFromFile(WEBAPP_VERSION_PATH);

								// The local version file must hold JSON with a "version" key. If
								// it cannot be read or parsed, the error is only logged and no
								// download starts.
								JSONObject existingVersionJson = new JSONObject(existingVersion);
								String existingVersionValue = existingVersionJson.getString("version");

								// Any difference starts a download, even an older remote: local
								// "1.2.0" against remote "1.1.9" also updates. Equal versions stop
								// here, and webappDownloadCompleted is not called.
								if (Utils.versionCompare(existingVersionValue, remoteVersion) != 0) {
									// Remote and local versions differ
									Log.d("SwA", "versions " + remoteVersion + " " + existingVersionValue);

									downloadNewWebAppVersion();

								}

							} catch (Exception e) {
								Log.d("SwA", "Response version: nooooooo");
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.d("SwA", "Response error" + error);
							// A failed version check still goes through downloadComplete with
							// "ko", so the stack is fetched and saved but nothing is deployed.
							downloadComplete("ko");
						}
					});

			// Access the RequestQueue through your singleton class.
			VolleyQueueProvider.getInstance(context).getQueue().add(jsObjRequest);


		} else {
			downloadNewWebAppVersion();
		}
	}

	private void downloadNewWebAppVersion() {
		Log.d("SwA", "Must download new version");
		String downloadUrl = "https://code.portal.example/webapp.zip";
		// The updater is handed to the downloader as its response listener, and the zip goes to
		// WEBAPP_ZIP_PATH.
		new WebAppDownloader(this, WEBAPP_ZIP_PATH).execute(downloadUrl);
	}

	@Override
	public void downloadComplete(final String result) {

		Log.d("SwA", "File downloaded");
		String stackUrl = "https://code.portal.example/stack.json";

		JsonObjectRequest jsObjRequest = new JsonObjectRequest
				(Request.Method.GET, stackUrl, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject res) {
						try {

							Log.d("SwA", "Stack " + res.toString());

							File f = new File(STACK_TEMP_PATH);
							// The stack JSON is written to the temp path even when result is "ko";
							// it replaces the live stack file only in deployWebapp.
							FileOutputStream outputStream = new FileOutputStream(f);
							try {
								outputStream.write(res.toString().getBytes());
							} finally {
								outputStream.close();
							}

							// With noWebappAvailable false, a successful download is left on disk
							// as a pending zip.
							if (result.equals("ok")) {
								if (noWebappAvailable) {
									deployWebapp();
								}
							}

							context.webappDownloadCompleted();

							Log.d("SwA", "Webapp updater finished");

						} catch (Exception e) {
							Log.d("SwA", "Response stack: nooooooo");
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("SwA", "Response error" + error);
						context.webappDownloadCompleted();
					}
				});

		// Access the RequestQueue through your singleton class.
		VolleyQueueProvider.getInstance(context).getQueue().add(jsObjRequest);
	}

	private void deployWebapp() {
		try {

			Log.d("SwA", "Deploy new Webapp");

			new File(WEBAPP_PATH).mkdirs();

			File zipPath = new File(WEBAPP_ZIP_PATH);
			InputStream inputStreamZip = new FileInputStream(zipPath);
			try {
				Decompress decompress = new Decompress(inputStreamZip, WEBAPP_PATH);
				decompress.unpackZip();
			} finally {
				inputStreamZip.close();
			}
			zipPath.delete();

			// The live stack file is replaced only after unpacking succeeds; an unzip failure
			// skips this swap and keeps the old stack.
			File previousStackFile = new File(STACK_PATH);
			if (previousStackFile.exists()) {
				previousStackFile.delete();
			}

			// move the downloaded stack file into place
			File newStackFile = new File(STACK_TEMP_PATH);
			newStackFile.renameTo(new File(STACK_PATH));


		} catch (Exception e) {
			Log.d("SwA", "Error unzipping webapp");
			// A broken deployment is removed, so that the next start downloads the web app again
			deleteLastWebappVersion();
			new File(WEBAPP_ZIP_PATH).delete();
		}
	}

	public boolean hasPendingUpdate() {
		File zipPendingWebapp = new File(WEBAPP_ZIP_PATH);
		// A pending update is any zip left at WEBAPP_ZIP_PATH. deployWebapp deletes it whether
		// deployment succeeds or fails.
		return zipPendingWebapp.exists();
	}

	private void deleteLastWebappVersion() {
		File webAppDir = new File(WEBAPP_PATH);
		Utils.deleteRecursive(webAppDir);
	}

	public void deployPendingUpdate() {
		Log.d("SwA", "Deploy pending webapp update");
		// The old folder is removed first so the unpacked files do not mix with the previous
		// version. The activity is notified even if deployment failed, because deployWebapp
		// catches its own errors.
		deleteLastWebappVersion();
		deployWebapp();
		context.webappDownloadCompleted();
		Log.d("SwA", "Webapp updater finished");
	}
}

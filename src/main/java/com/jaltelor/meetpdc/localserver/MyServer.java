/*
 * Serves the web app and its data requests on a local port. serve routes by uri prefix: delivery,
 * link, share, file and container configuration requests go to the shared DataResponseManager.
 * Anything else is read from the web app folder or, when absent there, fetched online through the
 * same manager. The error helpers are public so the manager can build failure responses.
 */
package com.jaltelor.meetpdc.localserver;

import java.io.File;
import java.io.FileInputStream;

import fi.iki.elonen.NanoHTTPD;

public class MyServer extends NanoHTTPD {

    private DataResponseManager dataManager;
    private String webappPath;

    public MyServer(int port, DataResponseManager dataManager, String webappPath) {
        super(port);
        this.dataManager = dataManager;
        this.webappPath = webappPath;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        // Checked in order; the first matching prefix wins, so these routes shadow any web app
        // file with the same path.
        if (uri.startsWith("/get/") || uri.startsWith("/get-content/"))
            return dataManager.respondDeliveryRequest(this, session);
        if (uri.startsWith("/openLink"))
            return dataManager.respondOpenLinkRequest(session);
        if (uri.startsWith("/shareExternal"))
            return dataManager.respondShareExternalRequest(session);
        if (uri.startsWith("/openFile/"))
            return dataManager.respondOpenFileRequest(session);
        if (uri.startsWith("/configurateContainer/")) {
            // Only this route adds CORS headers to its reply.
            dataManager.configurateContainer(uri);
            return addCorsHeaders(newFixedLengthResponse(Response.Status.OK, "application/json", "{ \"ok\":true}"));
        }
        // The root maps to index.html; other uris are resolved under the web app folder.
        File file = new File(webappPath, uri.equals("/") ? "index.html" : uri);
        // A folder or a missing file falls through to the online web app.
        if (!file.isFile())
            return dataManager.serveOnlineWebapp(session);
        try {
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()), new FileInputStream(file), file.length());
        } catch (Exception e) {
            // Reached when the file cannot be opened after passing the isFile check.
            return getInternalErrorResponse(e.getMessage());
        }
    }

    private Response addCorsHeaders(Response response) {
        response.addHeader("Access-Control-Allow-Origin", "*");
        response.addHeader("Access-Control-Allow-Credentials", "true");
        response.addHeader("Access-Control-Allow-Methods", "GET,HEAD,OPTIONS,POST,PUT");
        response.addHeader("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept, Authorization");
        return response;
    }

    public Response getInternalErrorResponse(String message) {
        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, message);
    }

    public Response getNotFoundResponse() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
    }
}

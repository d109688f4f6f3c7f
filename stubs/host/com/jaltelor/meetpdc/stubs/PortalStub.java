/*
 * Stand-in for the client portal's servers (file, content, delivery, share and code hosts, plus the
 * web app's development server), for runs and tests on this machine. Clients reach it through the
 * hosts file stubs/hosts and a certificate made at build time. It serves from the data folder named
 * by the system property portal.data.
 */
package com.jaltelor.meetpdc.stubs;

import static fi.iki.elonen.NanoHTTPD.newFixedLengthResponse;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import org.json.JSONObject;

public final class PortalStub {
    public static final List<String> shareLogs = Collections.synchronizedList(new ArrayList<>());
    /* Each request as its host, path and authorization header */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private static final String JSON = "application/json";
    private static boolean started;

    private PortalStub() {
    }

    public static synchronized void startOnce() {
        if (started) {
            return;
        }
        try {
            char[] pass = "portal".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("portal.keyStore"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            Server https = new Server(443, false);
            https.makeSecure(NanoHTTPD.makeSSLSocketFactory(ks, kmf), null);
            start(https);
            URI dev = URI.create(System.getProperty("webapp.dev.server", "http://127.0.0.1:3000"));
            start(new Server(dev.getPort() < 0 ? 80 : dev.getPort(), true));
        } catch (Exception e) {
            throw new RuntimeException("portal stub failed to start", e);
        }
        started = true;
    }

    private static void start(NanoHTTPD server) throws Exception {
        try {
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (Exception e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof BindException) {
                    return; // already started by another class loader
                }
            }
            throw e;
        }
    }

    private static final class Server extends NanoHTTPD {
        private final boolean dev;

        Server(int port, boolean dev) {
            super("127.0.0.1", port);
            this.dev = dev;
        }

        @Override
        protected boolean useGzipWhenAccepted(Response r) {
            return false; // keep Content-Length
        }

        @Override
        public Response serve(IHTTPSession s) {
            requests.add(s.getHeaders().get("host") + s.getUri() + " " + s.getHeaders().get("authorization"));
            try {
                return dev ? dev(s) : portal(s);
            } catch (Exception e) {
                return newFixedLengthResponse(Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
            }
        }
    }

    private static Response portal(IHTTPSession s) throws Exception {
        String host = String.valueOf(s.getHeaders().get("host")).replaceFirst(":.*", "");
        String uri = s.getUri();
        String[] p = uri.substring(1).split("/");
        File data = new File(System.getProperty("portal.data"));
        switch (host) {
            case "file.api-client-portal.example":
                return file(new File(data, "platforms/" + p[0] + "/files.json"), JSON);
            case "content.api-client-portal.example":
                return file(new File(data, "platforms/" + p[0] + "/contents.json"), JSON);
            case "delivery.api-portal.example":
                return delivery(s, data, p);
            case "share.api-portal.example":
                return share(s, uri.substring(1));
            case "code.portal.example":
                return code(new File(data, "code"), uri);
            default:
                return notFound();
        }
    }

    private static Response delivery(IHTTPSession s, File data, String[] p) throws Exception {
        File plat = new File(data, "platforms/" + (p.length == 3 ? p[1] : ""));
        if (p.length == 3 && p[0].equals("get")) {
            File index = new File(plat, "files.json");
            JSONObject e = index.isFile() ? new JSONObject(read(index)).optJSONObject(p[2]) : null;
            File f = new File(plat, "files/" + p[2]);
            if (e == null || !f.isFile()) {
                return notFound();
            }
            String type = URLConnection.guessContentTypeFromName(e.optString("filename"));
            type = type == null ? "application/octet-stream" : type;
            byte[] b = Files.readAllBytes(f.toPath());
            String range = s.getHeaders().get("range");
            Response r;
            if (s.getParameters().getOrDefault("h", List.of()).contains("true")) {
                r = newFixedLengthResponse(Status.OK, type, new ByteArrayInputStream(new byte[0]), 0);
                r.addHeader("x-amz-meta-length", String.valueOf(b.length));
            } else if (range != null && range.startsWith("bytes=")) {
                String[] ab = range.substring(6).split("-", -1);
                int a = Integer.parseInt(ab[0].trim());
                int z = ab[1].isBlank() ? b.length - 1 : Math.min(Integer.parseInt(ab[1].trim()), b.length - 1);
                r = newFixedLengthResponse(Status.PARTIAL_CONTENT, type, new ByteArrayInputStream(b, a, z - a + 1), z - a + 1);
                r.addHeader("Content-Range", "bytes " + a + "-" + z + "/" + b.length);
            } else {
                r = newFixedLengthResponse(Status.OK, type, new ByteArrayInputStream(b), b.length);
            }
            return meta(r, e.optString("version"), e.optString("shareable", "no"));
        }
        File index = new File(plat, "contents.json");
        if (p.length == 3 && p[0].equals("get-content") && index.isFile()) {
            JSONObject all = new JSONObject(read(index));
            for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                JSONObject c = all.getJSONObject(it.next()).optJSONObject(p[2]);
                if (c != null) {
                    return meta(newFixedLengthResponse(Status.OK, JSON, c.toString()), c.optString("version"), "no");
                }
            }
        }
        return notFound();
    }

    private static Response meta(Response r, String version, String shareable) {
        r.addHeader("x-amz-meta-version", version);
        r.addHeader("x-amz-meta-shareable", shareable);
        return r;
    }

    private static Response share(IHTTPSession s, String item) throws Exception {
        Map<String, String> m = new HashMap<>();
        s.parseBody(m);
        String body = read(new File(m.get("content")));
        System.out.println("[portal] share log for " + item + ": " + body);
        shareLogs.add(body);
        return newFixedLengthResponse(Status.OK, JSON, "{\"ok\":true}");
    }

    private static Response code(File code, String uri) throws Exception {
        if (uri.equals("/version.json") || uri.equals("/stack.json")) {
            return file(new File(code, uri.substring(1)), JSON);
        }
        Path root = new File(code, "webapp").toPath();
        if (!uri.equals("/webapp.zip") || !Files.isDirectory(root)) {
            return notFound();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out); Stream<Path> walk = Files.walk(root)) {
            for (Path f : (Iterable<Path>) walk.sorted()::iterator) {
                String name = root.relativize(f).toString().replace('\\', '/');
                if (name.isEmpty() || name.equals("version.json")) {
                    continue;
                }
                boolean dir = Files.isDirectory(f);
                zip.putNextEntry(new ZipEntry(dir ? name + "/" : name));
                if (!dir) {
                    Files.copy(f, zip);
                }
                zip.closeEntry();
            }
            zip.putNextEntry(new ZipEntry("version.json"));
            Files.copy(code.toPath().resolve("version.json"), zip);
            zip.closeEntry();
        }
        byte[] b = out.toByteArray();
        return newFixedLengthResponse(Status.OK, "application/zip", new ByteArrayInputStream(b), b.length);
    }

    private static Response dev(IHTTPSession s) throws IOException {
        File f = new File(System.getProperty("portal.data"), "code/webapp" + (s.getUri().equals("/") ? "/index.html" : s.getUri()));
        return file(f, NanoHTTPD.getMimeTypeForFile(f.getName()));
    }

    private static Response file(File f, String type) throws IOException {
        return f.isFile() ? newFixedLengthResponse(Status.OK, type, new FileInputStream(f), f.length()) : notFound();
    }

    private static Response notFound() {
        return newFixedLengthResponse(Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not found");
    }

    private static String read(File f) throws IOException {
        return Files.readString(f.toPath());
    }
}

// Stand-in for the Google Drive v3 REST server: files.create and the resumable media upload of
// files.update, as the served Drive client sends them; keeps each file's metadata and content in memory.
package com.alvevik.collections.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public class DriveServer {
    private final HttpServer server;
    private final Map<String, JsonObject> metadata = new ConcurrentHashMap<>();
    private final Map<String, byte[]> contents = new ConcurrentHashMap<>();
    private int nextId = 1;
    private volatile String authorization;

    /** Starts serving on an ephemeral port of 127.0.0.1. */
    public DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/drive/v3/files", this::create);
        server.createContext("/upload/drive/v3/files/", this::upload);
        server.start();
    }

    /** The root URL for Drive.Builder.setRootUrl, ending with "/". */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The uploaded content of a file, or null if none was uploaded. */
    public byte[] getContent(String fileId) {
        return contents.get(fileId);
    }

    /** A file's metadata value ("name", "mimeType", "description"), or null. */
    public String getMetadata(String fileId, String key) {
        JsonObject file = metadata.get(fileId);
        return file != null && file.has(key) ? file.get(key).getAsString() : null;
    }

    /** The Authorization header of the last files.create, or null. */
    public String getAuthorization() {
        return authorization;
    }

    public Set<String> getFileIds() {
        return metadata.keySet();
    }

    public void stop() {
        server.stop(0);
    }

    /** POST /drive/v3/files: files.create without media. */
    private void create(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !"/drive/v3/files".equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, null);
            return;
        }
        authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String id;
        synchronized (this) {
            id = "file" + nextId++;
        }
        metadata.put(id, new JsonObject());
        merge(id, readMetadata(exchange));
        send(exchange, 200, file(id));
    }

    /**
     * POST /upload/drive/v3/files/{id}?uploadType=resumable (a PATCH by X-HTTP-Method-Override) takes
     * the metadata and answers the session URL; PUT on that URL takes the bytes by Content-Range.
     */
    private void upload(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/upload/drive/v3/files/".length());
        if (!metadata.containsKey(id)) {
            send(exchange, 404, null);
        } else if ("POST".equals(exchange.getRequestMethod())) {
            merge(id, readMetadata(exchange));
            contents.remove(id);
            exchange.getResponseHeaders().set("Location",
                    getUrl() + "upload/drive/v3/files/" + id + "?uploadType=resumable&upload_id=" + id);
            send(exchange, 200, null);
        } else if ("PUT".equals(exchange.getRequestMethod())) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] old = contents.get(id);
            if (old != null) bytes.write(old);
            bytes.write(readBody(exchange));
            contents.put(id, bytes.toByteArray());
            // "bytes 0-99/100", "bytes */100", or a total of "*" while the length is unknown
            String range = exchange.getRequestHeaders().getFirst("Content-Range");
            String total = range == null ? "*" : range.substring(range.indexOf('/') + 1);
            if (!"*".equals(total) && bytes.size() < Long.parseLong(total)) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (bytes.size() - 1));
                send(exchange, 308, null);
            } else {
                send(exchange, 200, file(id));
            }
        } else {
            send(exchange, 405, null);
        }
    }

    private void merge(String id, JsonObject update) {
        JsonObject file = metadata.get(id);
        for (String key : new String[] {"name", "mimeType", "description"}) {
            if (update != null && update.has(key)) file.add(key, update.get(key));
        }
    }

    private JsonObject file(String id) {
        JsonObject file = metadata.get(id).deepCopy();
        file.addProperty("kind", "drive#file");
        file.addProperty("id", id);
        return file;
    }

    private static JsonObject readMetadata(HttpExchange exchange) throws IOException {
        String json = new String(readBody(exchange), StandardCharsets.UTF_8);
        return json.trim().isEmpty() ? null : new Gson().fromJson(json, JsonObject.class);
    }

    /** The request body, un-gzipped if it says Content-Encoding: gzip. */
    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

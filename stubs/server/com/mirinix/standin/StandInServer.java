package com.mirinix.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the app's server (the real one can't be had here). It runs on 127.0.0.1 on a free
 * port, reads its data from the plain files in stubs/data and keeps what each user sends in
 * memory, keyed by the "uuid" cookie that the app sets. Every answer is computed from those and
 * from the request. Each group of endpoints lives in its own class; see {@link #start()}.
 *
 * Run alone with: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=com.mirinix.standin.StandInServer [-Dexec.args=PORT]
 */
public class StandInServer {

    /** A request as the server saw it, for whoever wants to know what reached it. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, List<String>> query;
        public final String uuid;

        Call(String method, String path, Map<String, List<String>> query, String uuid) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.uuid = uuid;
        }

        public String param(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        @Override
        public String toString() {
            return method + " " + path + " " + query;
        }
    }

    /** One request being answered. */
    public static class Exchange {
        public final HttpExchange http;
        public final Map<String, List<String>> query;
        public final String uuid;
        private byte[] body;

        Exchange(HttpExchange http) {
            this.http = http;
            this.query = parseForm(http.getRequestURI().getRawQuery());
            this.uuid = cookie(http, "uuid");
        }

        public String path() {
            return http.getRequestURI().getPath();
        }

        public String param(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public List<String> params(String name) {
            List<String> values = query.get(name);
            return values == null ? Collections.<String>emptyList() : values;
        }

        /** The request body, unzipped when it came with Content-Encoding: gzip. */
        public byte[] body() throws IOException {
            if (body == null) {
                InputStream in = http.getRequestBody();
                if ("gzip".equalsIgnoreCase(http.getRequestHeaders().getFirst("Content-Encoding"))) {
                    in = new GZIPInputStream(in);
                }
                body = readAll(in);
            }
            return body;
        }

        /** The body read as an application/x-www-form-urlencoded form. */
        public Map<String, List<String>> form() throws IOException {
            return parseForm(new String(body(), StandardCharsets.UTF_8));
        }

        /** The base URL of this server as the app addressed it. */
        public String baseUrl() {
            return "http://" + http.getRequestHeaders().getFirst("Host");
        }

        public void send(int status, String contentType, byte[] bytes) throws IOException {
            http.getResponseHeaders().set("Content-Type", contentType);
            http.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = http.getResponseBody()) {
                out.write(bytes);
            }
        }

        public void json(JsonElement json) throws IOException {
            send(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public void html(String html) throws IOException {
            send(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        public void status(int status) throws IOException {
            send(status, "text/plain", new byte[0]);
        }
    }

    /** Answers the requests of one path. */
    public interface Handler {
        void handle(Exchange exchange) throws IOException;
    }

    /** A group of endpoints. */
    public interface Endpoints {
        void register(StandInServer server);
    }

    private static StandInServer sShared;

    private final HttpServer mServer;
    private final Path mDataDir;
    private final List<Call> mCalls = Collections.synchronizedList(new ArrayList<Call>());
    private final Map<String, User> mUsers = new ConcurrentHashMap<>();

    private StandInServer(int port) throws IOException {
        mDataDir = Paths.get(System.getProperty("standin.data", "stubs/data"));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        new TrackingEndpoints().register(this);
        new SettingsEndpoints().register(this);
        new RadarEndpoints().register(this);
        new ActionEndpoints().register(this);
        new TinderEndpoints().register(this);
        new PageEndpoints().register(this);
        mServer.start();
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static StandInServer start() throws IOException {
        return new StandInServer(0);
    }

    /** One server for the whole run; each user keeps its own state in it. */
    public static synchronized StandInServer shared() throws IOException {
        if (sShared == null) {
            sShared = start();
        }
        return sShared;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server at " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Registers the handler of a path; a path ending in "/" takes every path below it. */
    public void on(String path, final Handler handler) {
        mServer.createContext(path, http -> {
            Exchange exchange = new Exchange(http);
            mCalls.add(new Call(http.getRequestMethod(), exchange.path(), exchange.query, exchange.uuid));
            try {
                if (path.endsWith("/") ? !exchange.path().startsWith(path) : !exchange.path().equals(path)) {
                    exchange.status(404);
                } else {
                    handler.handle(exchange);
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                exchange.status(500);
            } finally {
                http.close();
            }
        });
    }

    /** What the user with this uuid has sent so far. */
    public User user(String uuid) {
        return mUsers.computeIfAbsent(uuid == null ? "" : uuid, k -> new User());
    }

    /** Forgets everything that the user sent. */
    public void reset(String uuid) {
        mUsers.remove(uuid == null ? "" : uuid);
    }

    /** Every request so far, oldest first. */
    public List<Call> calls() {
        synchronized (mCalls) {
            return new ArrayList<>(mCalls);
        }
    }

    /** The requests to a path, oldest first. */
    public List<Call> calls(String path) {
        List<Call> result = new ArrayList<>();
        for (Call call : calls()) {
            if (call.path.equals(path)) {
                result.add(call);
            }
        }
        return result;
    }

    /** A data file of stubs/data, parsed as JSON. */
    public JsonElement data(String name) {
        try (Reader reader = Files.newBufferedReader(mDataDir.resolve(name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new IllegalStateException("Stand-in data missing: " + name, e);
        }
    }

    /** A file of stubs/data as it is. */
    public byte[] dataBytes(String name) throws IOException {
        return Files.readAllBytes(mDataDir.resolve(name));
    }

    static Map<String, List<String>> parseForm(String raw) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return result;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String cookie(HttpExchange http, String name) {
        List<String> headers = http.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return null;
        }
        for (String header : headers) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

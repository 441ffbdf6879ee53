/*
 * Stand-in for the site's CMS web service, the app maker's server, which can't be had here.
 * It answers the paths and parameters that APIService sends, over HTTPS on loopback with the
 * self-signed localhost keystore stubs/localhost.p12, and computes every answer from the content
 * file it loads at start and from the state it keeps while it runs.
 * On its own, from the project's folder: CmsServer PORT CONTENT_FILE (see the README).
 */
package cms;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CmsServer {
    private static final String API = "/tncms/webservice/v1/";
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** Each registered push token's topic ids. */
    public final Map<String, Set<String>> topics = new ConcurrentHashMap<>();
    /** Each auth token's asset lists: list name to asset ids. */
    public final Map<String, Map<String, Set<String>>> lists = new ConcurrentHashMap<>();
    /** Each auth token's video markers: asset id to seconds. */
    public final Map<String, Map<String, Long>> markers = new ConcurrentHashMap<>();

    private final JsonObject content;
    // Every publication's editions, and every edition's pages with the edition's id.
    private final JsonArray editions = new JsonArray();
    private final JsonArray pages = new JsonArray();
    private final HttpsServer server;

    /** A request that can't be answered, with its HTTP status. */
    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static void main(String[] args) throws Exception {
        CmsServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("CMS web service stand-in on https://localhost:" + server.port() + "/");
    }

    /** Starts a server on the loopback port (0: a free one) with the given content. */
    public static CmsServer start(int port, Path contentFile) throws Exception {
        return new CmsServer(port, JsonParser.parseString(Files.readString(contentFile)).getAsJsonObject());
    }

    private CmsServer(int port, JsonObject content) throws Exception {
        this.content = content;
        for (JsonElement publication : content.getAsJsonArray("publications")) {
            for (JsonElement edition : publication.getAsJsonObject().getAsJsonArray("editions")) {
                editions.add(edition);
                for (JsonElement page : edition.getAsJsonObject().getAsJsonArray("pages")) {
                    JsonObject editionPage = page.getAsJsonObject().deepCopy();
                    editionPage.add("edition_id", edition.getAsJsonObject().get("id"));
                    pages.add(editionPage);
                }
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs", "localhost.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
            answer = answer(path, params(exchange));
        } catch (Failure e) {
            status = e.status;
            JsonObject error = new JsonObject();
            error.addProperty("error", e.getMessage());
            answer = error;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The query's parameters and, for a POST, the form body's. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            String[] pair = part.split("=", 2);
            if (pair.length == 2) {
                params.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private synchronized JsonElement answer(String path, Map<String, String> p) {
        switch (path) {
            case API + "editorial/get":
                return asset(p.get("id"));
            case API + "editorial/search":
                return search(p);
            case API + "app/notification":
                return notification(p);
            case API + "eedition/list_publications": {
                JsonArray publications = new JsonArray();
                for (JsonElement publication : content.getAsJsonArray("publications")) {
                    publications.add(without(publication.getAsJsonObject(), "editions"));
                }
                return publications;
            }
            case API + "eedition/list_editions": {
                JsonArray publicationEditions = new JsonArray();
                for (JsonElement edition : find(content.getAsJsonArray("publications"), "id", p.get("pub_id")).getAsJsonArray("editions")) {
                    publicationEditions.add(without(edition.getAsJsonObject(), "pages"));
                }
                return publicationEditions;
            }
            case API + "eedition/list_pages":
                return find(editions, "id", p.get("edition_id"));
            case API + "eedition/get_page":
                return find(pages, "id", p.get("page_id"));
            case "/tncms/eedition/mergepdf": {
                JsonObject edition = find(editions, "uuid", p.get("uuid"));
                JsonObject merged = without(edition, "pages");
                JsonArray pdfs = new JsonArray();
                for (JsonElement page : edition.getAsJsonArray("pages")) {
                    pdfs.add(page.getAsJsonObject().get("pdf"));
                }
                merged.add("pdfs", pdfs);
                return merged;
            }
            case API + "video/set_marker": {
                asset(p.get("asset_id"));
                long seconds = Long.parseLong(p.get("seconds"));
                markers.computeIfAbsent(authToken(p), token -> new ConcurrentHashMap<>()).put(p.get("asset_id"), seconds);
                JsonObject marker = new JsonObject();
                marker.addProperty("asset_id", p.get("asset_id"));
                marker.addProperty("seconds", seconds);
                return marker;
            }
            case API + "assetlist/add_asset":
            case API + "assetlist/remove_asset": {
                asset(p.get("asset"));
                Set<String> list = lists.computeIfAbsent(authToken(p), token -> new ConcurrentHashMap<>())
                        .computeIfAbsent(p.get("list"), name -> new LinkedHashSet<>());
                if (path.endsWith("add_asset")) {
                    list.add(p.get("asset"));
                } else {
                    list.remove(p.get("asset"));
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("list", p.get("list"));
                answer.add("assets", new Gson().toJsonTree(list));
                return answer;
            }
            case API + "assetlist/get_lists":
                return results(new Gson().toJsonTree(lists.getOrDefault(authToken(p), Map.of()).keySet()));
            case API + "assetlist/get_assets": {
                JsonArray assets = new JsonArray();
                for (String id : lists.getOrDefault(authToken(p), Map.of()).getOrDefault(p.get("list"), Set.of())) {
                    assets.add(asset(id));
                }
                return results(assets);
            }
            case API + "user/get_public_profile":
                return find(content.getAsJsonArray("users"), "screen_name", p.get("user"));
            default:
                throw new Failure(404, "no such path " + path);
        }
    }

    /** Assets whose title holds every word of q, of one of the sections c[], author a and types t. */
    private JsonObject search(Map<String, String> p) {
        JsonArray found = new JsonArray();
        for (JsonElement element : content.getAsJsonArray("assets")) {
            JsonObject asset = element.getAsJsonObject();
            String title = asset.get("title").getAsString().toLowerCase();
            if (Arrays.stream(p.getOrDefault("q", "").toLowerCase().split("\\s+")).allMatch(title::contains)
                    && oneOf(p.get("c[]"), asset.get("section").getAsString())
                    && oneOf(p.get("a"), asset.get("author").getAsString())
                    && oneOf(p.get("t"), asset.get("type").getAsString())) {
                found.add(asset);
            }
        }
        int offset = Integer.parseInt(p.getOrDefault("o", "0"));
        int limit = Integer.parseInt(p.getOrDefault("l", String.valueOf(found.size())));
        JsonArray rows = new JsonArray();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) {
            rows.add(found.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("total", found.size());
        answer.add("rows", rows);
        return answer;
    }

    /** Registers a token, or changes its topics; every answer carries the token's topics. */
    private JsonObject notification(Map<String, String> p) {
        String token = p.get("token");
        if ("register".equals(p.get("action"))) {
            topics.putIfAbsent(token, new LinkedHashSet<>());
        }
        Set<String> tokenTopics = topics.get(token);
        if (tokenTopics == null) {
            throw new Failure(404, "unknown token " + token);
        }
        if ("subscribe".equals(p.get("action"))) {
            tokenTopics.add(p.get("topic"));
        } else if ("unsubscribe".equals(p.get("action"))) {
            tokenTopics.remove(p.get("topic"));
        }
        JsonArray topicObjects = new JsonArray();
        for (String id : tokenTopics) {
            JsonObject topic = new JsonObject();
            topic.addProperty("id", id);
            topicObjects.add(topic);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.add("topics", topicObjects);
        return answer;
    }

    private static boolean oneOf(String commaList, String value) {
        return commaList == null || commaList.isEmpty() || Arrays.asList(commaList.split(",")).contains(value);
    }

    private static String authToken(Map<String, String> p) {
        if (p.get("authtoken") == null) {
            throw new Failure(401, "sign-in required");
        }
        return p.get("authtoken");
    }

    private JsonObject asset(String id) {
        return find(content.getAsJsonArray("assets"), "id", id);
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement element : array) {
            if (element.getAsJsonObject().get(key).getAsString().equals(value)) {
                return element.getAsJsonObject();
            }
        }
        throw new Failure(404, "nothing with " + key + " " + value);
    }

    private static JsonObject without(JsonObject object, String key) {
        JsonObject copy = object.deepCopy();
        copy.remove(key);
        return copy;
    }

    private static JsonObject results(JsonElement results) {
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        return answer;
    }
}

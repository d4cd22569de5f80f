// Stands in for the app's backend, which can't be had: the REST API of the event calendar, news,
// galleries, media library, quiz and user accounts (HTTPS), the socket.io channel that pushes the
// radio's now-playing information, and the radio stream. Data lives in memory, seeded from
// stubs/backend/data.json ("today+N" dates are made relative to the day it starts); images are
// one-colour PNGs and audio is a PCM WAV tone, both made here.
package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A single in-memory JSON database is shared by the HTTPS handler threads, the socket.io subscribe
 * handler and the once-a-second radio scheduler. Every read or write of it goes through
 * synchronized(db), and handlers signal failure by throwing Reply, which handle() turns into the
 * response.
 */
public class BackendServer {
    /**
     * One mapper both parses request bodies and the data file and builds every response node.
     */
    static final ObjectMapper M = new ObjectMapper();
    /**
     * The root object of the data file: each top-level key such as "events" or "users" holds an
     * array that table() returns, and handlers change those arrays in place while holding this
     * object's monitor.
     */
    static ObjectNode db;
    static String base; // public address of images, audio and uploads
    /**
     * Filled by login and emptied per token by logout; it lives only in memory, so a restart logs
     * every client out.
     */
    static final Map<String, Integer> tokens = new ConcurrentHashMap<>(); // access token -> user id
    /**
     * Keyed by request path: uploads sit under "/storage/uploads/..." and generated PNGs under
     * their "/img/..." path, so repeated image requests return the same bytes.
     */
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();   // uploads and made images
    static final List<String> passwordResets = Collections.synchronizedList(new ArrayList<>());
    static final long started = System.currentTimeMillis();
    /**
     * The day that "today+N" values count from; redate() moves it forward and rewrites the dates.
     */
    static LocalDate seededOn = LocalDate.now();
    static final List<Runnable> dated = new ArrayList<>(); // each sets one seeded "today+N" value from seededOn
    /**
     * Only the yyyy-MM-dd shape, used to tell a real date from an empty or null one.
     */
    static final String DATE = "\\d{4}-\\d\\d-\\d\\d";
    /**
     * A running number put in front of uploaded file names so that two uploads of the same name
     * get different paths.
     */
    static int uploads;
    /**
     * With two bytes per sample, one second of audio is 44100 data bytes.
     */
    static final int RATE = 22050; // audio samples per second, 16-bit mono

    /** An answer other than 200: thrown by the handlers, sent by handle(). */
    static class Reply extends RuntimeException {
        /**
         * Details are taken as key/value pairs, so Reply(422, "...", "title", "required") gives
         * {"message":"...","details":{"title":"required"}}; an odd last element is dropped.
         */
        final int code; final ObjectNode body;
        Reply(int code, String message, String... details) {
            super(message);
            this.code = code;
            body = M.createObjectNode().put("message", message);
            ObjectNode d = body.putObject("details");
            for (int i = 0; i + 1 < details.length; i += 2) d.put(details[i], details[i + 1]);
        }
    }

    /**
     * The order matters: base must be set before seed() because seeding prefixes image and audio
     * paths with it, and seeding must finish before either server starts answering.
     */
    public static void main(String[] args) throws Exception {
        // Headless mode lets the AWT colour and ImageIO calls in png() run without a display.
        System.setProperty("java.awt.headless", "true");
        String host = System.getProperty("backend.host", "127.0.0.1");
        int port = Integer.getInteger("backend.port", 443);
        String ioHost = System.getProperty("backend.socket.host", "127.0.0.2");
        int ioPort = Integer.getInteger("backend.socket.port", 443);
        String keystore = System.getProperty("backend.keystore", "target/backend/keystore.p12");
        char[] password = System.getProperty("backend.keystore.password", "changeit").toCharArray();
        // The port is left out of the public address when it is 443, the HTTPS default.
        base = "https://backend.station.example" + (port == 443 ? "" : ":" + port);
        db = (ObjectNode) M.readTree(new File(System.getProperty("backend.data", "stubs/backend/data.json")));
        seed(db);

        // The same PKCS12 file and password serve both the HTTPS server and socket.io; only the
        // server side of TLS is set up.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) { ks.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer http = HttpsServer.create(new InetSocketAddress(host, port), 50);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", BackendServer::handle);
        // A cached pool gives each exchange its own thread, so an endless /radio/stream response
        // does not hold up other requests.
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        Configuration c = new Configuration();
        c.setHostname(ioHost);
        c.setPort(ioPort);
        c.setKeyStoreFormat("PKCS12");
        c.setKeyStore(new FileInputStream(keystore));
        c.setKeyStorePassword(new String(password));
        SocketIOServer io = new SocketIOServer(c);
        io.addEventListener("subscribe", Map.class, (client, data, ack) -> {
            // A subscribe message without a channel joins the room named "null".
            String channel = String.valueOf(data.get("channel"));
            client.joinRoom(channel);
            // A new radio subscriber gets the current programme at once instead of waiting for the
            // next change.
            if (channel.equals("radio")) client.sendEvent("now-playing", "radio", nowPlayingPush());
        });
        io.start();
        // Pushes now-playing to the radio channel whenever the programme moves on.
        int[] last = {current()};
        // The one-element array lets the lambda update the last index seen. Checking every second
        // and pushing only when the index changes means clients hear about each new recording
        // within about a second.
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
            int now = current();
            if (now != last[0]) {
                last[0] = now;
                io.getRoomOperations("radio").sendEvent("now-playing", "radio", nowPlayingPush());
            }
        }, 1, 1, TimeUnit.SECONDS);
        System.out.println("backend: REST on https://" + host + ":" + port + ", socket.io on " + ioHost + ":" + ioPort);
    }

    // ---- seed data ----

    /** Turns "today+N" into dates, "/img/..." and "/audio/..." into full URLs, and fills computed fields. */
    static void seed(JsonNode n) {
        // Matches "today", "today+3" or "today-1"; anything else in the string means no match.
        Pattern today = Pattern.compile("today([+-]\\d+)?");
        if (n.isContainerNode()) {
            // Keys are collected up front because values are replaced while the object is walked;
            // for arrays the list stays empty and the size is used instead.
            List<String> keys = new ArrayList<>();
            n.fieldNames().forEachRemaining(keys::add);
            for (int i = 0; i < (n.isArray() ? n.size() : keys.size()); i++) {
                JsonNode v = n.isArray() ? n.get(i) : n.get(keys.get(i));
                if (v.isTextual()) {
                    String s = v.asText();
                    Matcher m = today.matcher(s);
                    if (m.matches()) {
                        long days = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
                        // These are copied into locals so the lambda can capture them; it later
                        // writes into the same parent slot again.
                        JsonNode parent = n; int index = i; String key = n.isArray() ? null : keys.get(i);
                        Runnable date = () -> {
                            // A value of "today+2" seeded on day D becomes the ISO text of D plus
                            // two days, and becomes one day later after each redate() run that
                            // finds the day has changed.
                            TextNode d = TextNode.valueOf(seededOn.plusDays(days).toString());
                            if (key == null) ((ArrayNode) parent).set(index, d); else ((ObjectNode) parent).set(key, d);
                        };
                        dated.add(date);
                        date.run();
                        continue;
                    }
                    // Only strings that start with /img/ or /audio/ are rewritten, and only once,
                    // because the data is seeded a single time.
                    if (s.startsWith("/img/") || s.startsWith("/audio/")) s = base + s;
                    else continue;
                    if (n.isArray()) ((ArrayNode) n).set(i, TextNode.valueOf(s));
                    else ((ObjectNode) n).put(keys.get(i), s);
                } else seed(v);
            }
        }
        // The rest runs only for the root call; nested calls return here once their subtree is
        // done.
        if (n != db) return;
        String now = stamp();
        // A slug is added from the title only when the item has none, so seeded slugs are kept.
        for (String t : new String[]{"galleries", "gleaners"})
            for (JsonNode i : table(t)) if (!i.has("slug")) ((ObjectNode) i).put("slug", slug(i.get("title").asText()));
        // Every seeded event is active and carries the same start-up timestamp.
        for (JsonNode e : db.get("events")) ((ObjectNode) e).put("status", "active").put("updated_at", now);
        for (JsonNode q : db.get("questions")) {
            ObjectNode o = (ObjectNode) q;
            // A "levels" array such as [1,3] becomes level1 true, level2 false, level3 true, which
            // is the form filter() checks.
            for (int l = 1; l <= 3; l++) o.put("level" + l, false);
            for (JsonNode l : o.remove("levels")) o.put("level" + l.asInt(), true);
            ArrayNode answers = M.createArrayNode();
            JsonNode given = o.get("answers");
            // Each seeded answer is a [text, right] pair. Answer i of question 7 gets id 7*10+i,
            // so the second answer is 71, and a 1-based order.
            for (int i = 0; i < given.size(); i++)
                answers.addObject().put("id", o.get("id").asInt() * 10 + i).put("answer", given.get(i).get(0).asText())
                        .put("right", given.get(i).get(1).asBoolean()).put("order", i + 1);
            o.set("answers", answers);
            o.put("status", "active");
        }
    }

    /** Moves the seeded "today+N" dates on when the day changes while the stand-in runs (a run past midnight). */
    static void redate() {
        // Locking on db keeps the rewrite from interleaving with request handlers. The lock is
        // reentrant, so callers that already hold it, such as current() through programme(), can
        // call this.
        synchronized (db) {
            LocalDate today = LocalDate.now();
            if (seededOn.equals(today)) return;
            seededOn = today;
            dated.forEach(Runnable::run);
        }
    }

    static String stamp() {
        // This is the format used for created_at and updated_at; it is local server time, with
        // milliseconds.
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
    }

    /**
     * A table missing from the data file gives null, and a caller that iterates it would then
     * fail.
     */
    static ArrayNode table(String name) { return (ArrayNode) db.get(name); }

    /**
     * It returns the stored node itself rather than a copy, so callers can change or remove it;
     * rows without an id read as 0.
     */
    static ObjectNode find(String table, int id) {
        for (JsonNode n : table(table)) if (n.path("id").asInt() == id) return (ObjectNode) n;
        throw new Reply(404, "Not found");
    }

    /**
     * It remembers the highest id handed out per table, so deleting the newest item does not free
     * its id.
     */
    static final Map<String, Integer> lastIds = new ConcurrentHashMap<>(); // ids are never reused

    /**
     * With ids 1, 2 and 5 and no entry yet, it returns 6 and stores 6. If item 6 is then deleted,
     * the next call takes max(6, 5) and returns 7.
     */
    static int nextId(String table) {
        int max = lastIds.getOrDefault(table, 0);
        for (JsonNode n : table(table)) max = Math.max(max, n.path("id").asInt());
        lastIds.put(table, max + 1);
        return max + 1;
    }

    // ---- HTTP ----

    static void handle(HttpExchange x) throws IOException {
        int code = 200;
        try {
            String method = x.getRequestMethod();
            String path = x.getRequestURI().getPath();
            Map<String, String> q = new LinkedHashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            // A parameter without "=" maps to an empty string, and a repeated key keeps its last
            // value.
            if (raw != null) for (String p : raw.split("&")) {
                int eq = p.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), StandardCharsets.UTF_8),
                      eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
            }
            byte[] in = x.getRequestBody().readAllBytes();
            String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            // Only JSON bodies are parsed; multipart uploads stay raw in `in` for upload(), and
            // any other body reads as an empty object.
            JsonNode body = type.contains("json") && in.length > 0 ? M.readTree(in) : M.createObjectNode();
            // A POST can act as another method: a body of {"_method":"put"} is routed as PUT.
            if (method.equals("POST") && body.has("_method")) method = body.get("_method").asText().toUpperCase();
            Matcher idm = Pattern.compile("/(\\d+)$").matcher(path);
            // For "PUT /v2/events/12" the id is 12 and the route is "PUT /v2/events/{id}". A path
            // without a trailing number gives id 0, which the save methods treat as a create.
            int id = idm.find() ? Integer.parseInt(idm.group(1)) : 0;
            String route = method + " " + path.replaceFirst("/\\d+$", "/{id}");

            // Media routes answer before the db lock and the JSON routing; they return early, so
            // they also skip the log line at the end.
            if (method.equals("GET") && path.startsWith("/img/")) { send(x, 200, "image/png", png(path)); return; }
            // Each audio path gets a steady tone between 300 and 699 Hz, chosen by its hash, three
            // seconds long.
            if (method.equals("GET") && path.startsWith("/audio/")) { send(x, 200, "audio/wav", wav(Math.floorMod(path.hashCode(), 400) + 300, 3)); return; }
            if (method.equals("GET") && path.startsWith("/storage/")) {
                byte[] f = files.get(path);
                if (f == null) throw new Reply(404, "Not found");
                send(x, 200, path.matches("(?i).*\\.jpe?g") ? "image/jpeg" : path.matches("(?i).*\\.png") ? "image/png" : "application/octet-stream", f);
                return;
            }
            // The stream runs until the listener leaves, so it must stay outside the db lock or it
            // would block every other request.
            if (route.equals("GET /radio/stream")) { stream(x); return; }
            JsonNode out;
            synchronized (db) {
                // Dates are brought up to the current day before any route reads them.
                redate();
                switch (route) {
                    case "GET /v2/types": out = list(x, q, filter(table("types"), q), 100); break;
                    case "GET /v2/events/details": out = list(x, q, eventRows(q), 15); break;
                    case "GET /v2/events": {
                        List<JsonNode> l = new ArrayList<>();
                        for (JsonNode e : table("events")) l.add(event(e));
                        out = list(x, q, filter(l, q), 15);
                        break;
                    }
                    case "GET /v2/events/{id}": out = data(event(find("events", id))); break;
                    case "POST /v2/events": case "PUT /v2/events/{id}": out = data(event(saveEvent(x, id, body))); break;
                    case "DELETE /v2/events/{id}": out = delete(x, "events", id); break;
                    case "GET /gleaners": out = list(x, q, filter(table("gleaners"), q), 10); break;
                    case "GET /gleaners/{id}": out = data(find("gleaners", id)); break;
                    // Albums are listed newest first unless the client asks for another order.
                    case "GET /albums": q.putIfAbsent("sort", "-id"); out = list(x, q, filter(table("galleries"), q), 15); break;
                    case "GET /albums/{id}": out = data(find("galleries", id)); break;
                    case "POST /albums": case "PUT /albums/{id}": out = data(saveGallery(x, id, body)); break;
                    case "DELETE /albums/{id}": out = delete(x, "galleries", id); break;
                    case "POST /upload": out = upload(x, in, type); break;
                    case "POST /registration": out = register(body); break;
                    case "POST /auth/login": out = login(body); break;
                    case "DELETE /auth/logout":
                        // Calling user() first makes a logout without a valid token answer 401
                        // rather than succeed.
                        user(x);
                        tokens.remove(bearer(x));
                        out = M.createObjectNode().put("message", "Logged out");
                        break;
                    case "GET /users/current": out = data(publicUser(user(x))); break;
                    case "POST /password_resets": out = passwordReset(body); break;
                    case "GET /radio/nowplaying": out = data(nowPlaying()); break;
                    case "GET /radio/playlists": out = list(x, q, filter(table("playlists"), q), 15); break;
                    case "GET /media/recordings": out = list(x, q, recordings(q), 15); break;
                    case "GET /media/recordings/{id}": out = data(recording(find("recordings", id), true)); break;
                    case "GET /media/lyrics": {
                        List<JsonNode> l = new ArrayList<>();
                        for (JsonNode n : filter(table("lyrics"), q)) l.add(lyric(n, true));
                        out = list(x, q, l, 15);
                        break;
                    }
                    case "GET /media/lyrics/{id}": out = data(lyric(find("lyrics", id), true)); break;
                    case "GET /knowledge/questions": out = list(x, q, filter(table("questions"), q), 15); break;
                    default: throw new Reply(404, "Not found");
                }
            }
            // The response is written after the lock is released, so a slow client does not hold
            // the database.
            send(x, 200, "application/json", M.writeValueAsBytes(out));
        } catch (Reply r) {
            code = r.code;
            send(x, r.code, "application/json", M.writeValueAsBytes(r.body));
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            send(x, 500, "application/json", M.writeValueAsBytes(M.createObjectNode().put("message", String.valueOf(e))));
        }
        // Each routed request is logged with the status it finally got.
        System.out.println("backend: " + x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Host") + x.getRequestURI() + " -> " + code);
    }

    static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        // Only JSON gets an explicit UTF-8 charset. The length is known in advance, so the body is
        // sent with a fixed Content-Length.
        x.getResponseHeaders().set("Content-Type", type.equals("application/json") ? "application/json; charset=utf-8" : type);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    static ObjectNode data(JsonNode n) {
        // Every single-item answer uses the {"data": ...} wrapper that the app expects.
        ObjectNode o = M.createObjectNode();
        o.set("data", n);
        return o;
    }

    /** One page of the list: data, total and the next page's URL (null on the last page). */
    static ObjectNode list(HttpExchange x, Map<String, String> q, List<JsonNode> l, int defaultLimit) {
        String sort = q.get("sort");
        // Sorting happens in place on the list passed in. "sort" holds comma-separated keys, with
        // "-" meaning descending and later keys breaking ties, e.g. "-date,time"; "random"
        // shuffles instead.
        if ("random".equals(sort)) Collections.shuffle(l);
        else if (sort != null) {
            // It starts from an always-equal comparator so every key, the first included, can be
            // chained with thenComparing.
            Comparator<JsonNode> c = (a, b) -> 0;
            for (String k : sort.split(",")) {
                boolean desc = k.startsWith("-");
                String key = desc ? k.substring(1) : k;
                Comparator<JsonNode> by = (a, b) -> compare(sortValue(a, key), sortValue(b, key));
                c = c.thenComparing(desc ? by.reversed() : by);
            }
            l.sort(c);
        }
        // A value that is not a number makes parseInt throw, and handle() then answers 500.
        int limit = Integer.parseInt(q.getOrDefault("limit", "" + defaultLimit));
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        ObjectNode o = data(M.createArrayNode());
        // With page 2 and limit 15 this copies items 15 to 29 (0-based); a page past the end gives
        // an empty data array.
        for (int i = (page - 1) * limit; i < Math.min(page * limit, l.size()); i++) ((ArrayNode) o.get("data")).add(l.get(i));
        o.put("total", l.size()).put("current_page", page).put("per_page", limit);
        if (page * limit < l.size()) {
            // Any page= already in the raw query is removed and page+1 is added at the end. With
            // 25 items, "limit=10&page=2" gives "limit=10&page=3", built from the Host header the
            // client used.
            String query = java.util.Objects.toString(x.getRequestURI().getRawQuery(), "").replaceAll("(^|&)page=\\d+", "");
            o.put("next_page_url", "https://" + x.getRequestHeaders().getFirst("Host") + x.getRequestURI().getPath()
                    + "?" + (query.isEmpty() ? "" : query + "&") + "page=" + (page + 1));
        } else o.putNull("next_page_url");
        return o;
    }

    static JsonNode sortValue(JsonNode n, String key) {
        // A key missing at both levels gives a missing node, whose text is "", so such rows sort
        // first in ascending order.
        return n.has(key) ? n.get(key) : n.path("from").path(key); // "date" and "time" of event rows
    }

    static int compare(JsonNode a, JsonNode b) {
        // Two numbers compare by value; anything else compares as text with null read as "", so a
        // numeric string "10" sorts before "9".
        if (a.isNumber() && b.isNumber()) return Double.compare(a.asDouble(), b.asDouble());
        return (a.isNull() ? "" : a.asText()).compareTo(b.isNull() ? "" : b.asText());
    }

    /** Applies the filter[...] and search= parameters that a list understands. */
    static List<JsonNode> filter(Iterable<JsonNode> items, Map<String, String> q) {
        // Each parameter that is present must match; parameters that are absent filter nothing.
        // Matches compare text exactly, so filter[user_id]=3 keeps items whose user_id reads "3".
        List<JsonNode> out = new ArrayList<>();
        // A plain search= takes precedence over filter[search].
        String search = q.containsKey("search") ? q.get("search") : q.get("filter[search]");
        Set<String> typeNames = new HashSet<>();
        // filter[type] is a comma list of type names; an item passes if any of its types has one
        // of those names, which needs types already expanded, as event() does.
        if (q.containsKey("filter[type]")) for (String t : q.get("filter[type]").split(",")) typeNames.add(t.trim());
        List<String> levels = new ArrayList<>();
        // A level filter is on for any value other than "0" or "false". An item passes if any
        // selected level is true.
        for (int l = 1; l <= 3; l++) if (q.containsKey("filter[level" + l + "]") && !q.get("filter[level" + l + "]").matches("0|false")) levels.add("level" + l);
        for (JsonNode n : items) {
            if (q.containsKey("filter[kind]") && !q.get("filter[kind]").equals(n.path("kind").asText())) continue;
            if (q.containsKey("filter[user_id]") && !q.get("filter[user_id]").equals(n.path("user_id").asText())) continue;
            if (q.containsKey("filter[day]") && !q.get("filter[day]").equals(n.path("day").asText())) continue;
            if (q.containsKey("filter[year]") && !q.get("filter[year]").equals(year(n))) continue;
            if (!typeNames.isEmpty()) {
                boolean any = false;
                for (JsonNode t : n.path("types")) any |= typeNames.contains(t.path("name").asText());
                if (!any) continue;
            }
            if (!levels.isEmpty() && levels.stream().noneMatch(l -> n.path(l).asBoolean())) continue;
            if (search != null && !search.isEmpty()) {
                // The search runs over several text fields joined together, with nested values as
                // their JSON text, and ignores case and accents, so "cafe" finds "Café".
                String text = "";
                for (String f : new String[]{"title", "uptitle", "subtitle", "description", "lyric", "taken_where", "photographers", "address"})
                    text += " " + (n.path(f).isContainerNode() ? n.get(f).toString() : n.path(f).asText());
                for (JsonNode ld : n.path("location_details")) text += " " + ld;
                if (!fold(text).contains(fold(search))) continue;
            }
            out.add(n);
        }
        return out;
    }

    /** A gallery's year: the first year in its "taken at" text. */
    static String year(JsonNode n) {
        // It takes the first 19xx or 20xx in text_taken_at, then created_at. Items with neither
        // give "", which no filter[year] value matches.
        Matcher m = Pattern.compile("(19|20)\\d\\d").matcher(n.path("text_taken_at").asText() + " " + n.path("created_at").asText());
        return m.find() ? m.group() : "";
    }

    // ---- events ----

    /** The stored event in the form the app reads: every key present, types expanded, from/to with date, time and tz. */
    static ObjectNode event(JsonNode stored) {
        // Working on a deep copy leaves the stored row unchanged while keys are added and types
        // expanded.
        ObjectNode e = stored.deepCopy();
        for (String k : new String[]{"title", "description", "org_email", "org_phone", "org_name", "org_contact"})
            if (!e.has(k)) e.putNull(k);
        e.put("slug", slug(e.get("title").asText()));
        ArrayNode types = M.createArrayNode();
        for (JsonNode t : e.path("types")) {
            // Stored types can be plain ids or objects with an id; an id with no entry in "types"
            // is dropped.
            int tid = t.isInt() ? t.asInt() : t.path("id").asInt();
            for (JsonNode known : table("types")) if (known.get("id").asInt() == tid) types.add(known);
        }
        e.set("types", types);
        // with() and withArray() create the object or array when it is missing, so these keys are
        // always present.
        ObjectNode media = e.with("media");
        if (!media.has("images")) media.putArray("images");
        if (!media.has("links")) media.putArray("links");
        if (!e.has("location_details")) e.putArray("location_details");
        for (JsonNode td : e.withArray("time_details")) {
            ((ObjectNode) td).set("from", dateTime(td.get("from")));
            ((ObjectNode) td).set("to", dateTime(td.get("to")));
        }
        return e;
    }

    static ObjectNode dateTime(JsonNode given) {
        // A missing or non-object value comes back with date, time and tz all null.
        ObjectNode o = given instanceof ObjectNode ? given.deepCopy() : M.createObjectNode();
        for (String k : new String[]{"date", "time", "tz"}) if (!o.has(k)) o.putNull(k);
        // The offset is the server's default zone at noon on that date, with "Z" written as
        // "+00:00". A zone two hours ahead that day gives "+02:00".
        if (o.get("tz").isNull() && o.get("date").asText().matches(DATE))
            o.put("tz", ZoneId.systemDefault().getRules().getOffset(LocalDate.parse(o.get("date").asText()).atTime(12, 0)).toString().replace("Z", "+00:00"));
        return o;
    }

    /** One row per date (per day with dayByday=true), each with from, to and address. */
    static List<JsonNode> eventRows(Map<String, String> q) {
        // Each time_details entry gives one row for its date span, or one row per day when
        // dayByday is true. From D to D+2 gives either one row (D to D+2) or three rows for D, D+1
        // and D+2.
        List<JsonNode> rows = new ArrayList<>();
        String today = LocalDate.now().toString();
        // filter[between] is "start:end", with dots allowed in place of dashes; ISO dates sort
        // correctly as text, so the string comparisons below test overlap.
        String[] between = q.containsKey("filter[between]") ? q.get("filter[between]").replace('.', '-').split(":") : null;
        boolean dayByDay = "true".equals(q.get("dayByday"));
        for (JsonNode stored : table("events")) {
            ObjectNode e = event(stored);
            ArrayNode tds = (ArrayNode) e.remove("time_details");
            ArrayNode lds = (ArrayNode) e.remove("location_details");
            for (JsonNode td : tds) {
                String from = td.get("from").path("date").asText(), to = td.get("to").path("date").asText();
                // An entry without a usable start date is skipped, and one without a usable end
                // date counts as a single day.
                if (!from.matches(DATE)) continue;
                if (!to.matches(DATE)) to = from;
                for (LocalDate d = LocalDate.parse(from); !d.isAfter(LocalDate.parse(to)); d = d.plusDays(1)) {
                    String start = dayByDay ? d.toString() : from, end = dayByDay ? d.toString() : to;
                    // filter[history]=false drops rows that ended before today's date on the
                    // server clock.
                    if ("false".equals(q.get("filter[history]")) && end.compareTo(today) < 0) continue;
                    if (between != null && (start.compareTo(between[1]) > 0 || end.compareTo(between[0]) < 0)) continue;
                    ObjectNode row = e.deepCopy();
                    row.set("from", ((ObjectNode) td.get("from").deepCopy()).put("date", start));
                    // Only a multi-day entry split day by day gets a new "to"; otherwise the
                    // entry's own "to" node is reused.
                    row.set("to", dayByDay && !from.equals(to) ? ((ObjectNode) td.get("to").deepCopy()).put("date", end) : td.get("to"));
                    // The address is the location_details entry named by related_location_detail,
                    // 0 by default; an index out of range gives an empty object.
                    JsonNode address = lds.get(td.path("related_location_detail").asInt(0));
                    row.set("address", address != null ? address : M.createObjectNode());
                    rows.add(row);
                    // Without dayByday only the first pass of the loop runs, giving one row per
                    // entry.
                    if (!dayByDay) break;
                }
            }
        }
        // The row filters run after expansion, so searches and type filters see each row's
        // address.
        return filter(rows, q);
    }

    static ObjectNode saveEvent(HttpExchange x, int id, JsonNode body) {
        ObjectNode user = user(x);
        // Id 0 creates a new event owned by the caller; any other id must name an event the caller
        // may change.
        ObjectNode e = id == 0 ? M.createObjectNode().put("id", nextId("events")).put("user_id", user.get("id").asInt()).put("status", "active")
                : owned(find("events", id), user);
        ObjectNode given = body.deepCopy();
        // These keys are removed so a body cannot change the id or the owner.
        given.remove(List.of("_method", "id", "user", "user_id"));
        // setAll replaces whole top-level keys, so sending time_details replaces the entire list.
        e.setAll(given);
        // The check runs after merging, so an update may leave out a title that is already stored.
        if (e.path("title").asText().isEmpty() || e.path("time_details").size() == 0)
            throw new Reply(422, "The given data was invalid.", e.path("title").asText().isEmpty() ? "title" : "time_details", "required");
        e.put("updated_at", stamp());
        // Only a new event is added here; an update has already changed the stored node in place.
        if (id == 0) table("events").add(e);
        return e;
    }

    static ObjectNode owned(ObjectNode item, ObjectNode user) {
        // The owner or any user whose role starts with "admin" may change an item; anyone else
        // gets 403.
        if (item.path("user_id").asInt() != user.get("id").asInt() && !user.path("role").asText().startsWith("admin"))
            throw new Reply(403, "This action is unauthorized.");
        return item;
    }

    static ObjectNode delete(HttpExchange x, String table, int id) {
        ObjectNode item = owned(find(table, id), user(x));
        // The item is found by identity, which works because find() returns the stored node
        // itself.
        table(table).remove(indexOf(table(table), item));
        return M.createObjectNode().put("message", "Deleted");
    }

    static int indexOf(ArrayNode a, JsonNode n) {
        for (int i = 0; i < a.size(); i++) if (a.get(i) == n) return i;
        return -1;
    }

    static String slug(String s) {
        // "Café Noir!" becomes "cafe-noir": runs of other characters become one dash, and leading
        // or trailing dashes are removed.
        return fold(s).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    /** Lower case without accents: searches match the way the real backend's collation does. */
    static String fold(String s) {
        // NFD splits an accented letter into its base letter and a combining mark, which \p{M}
        // then removes.
        return Normalizer.normalize(s.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    // ---- galleries and uploads ----

    static ObjectNode saveGallery(HttpExchange x, int id, JsonNode body) {
        ObjectNode user = user(x);
        // A gallery follows the same create-or-owned-update rules as saveEvent; created_at is set
        // only on create.
        ObjectNode g = id == 0 ? M.createObjectNode().put("id", nextId("galleries")).put("user_id", user.get("id").asInt())
                .put("created_at", stamp()) : owned(find("galleries", id), user);
        ObjectNode given = body.deepCopy();
        given.remove(List.of("_method", "id", "user", "user_id"));
        g.setAll(given);
        if (g.path("title").asText().isEmpty() || g.path("photos").size() == 0)
            throw new Reply(422, "The given data was invalid.", g.path("title").asText().isEmpty() ? "title" : "photos", "required");
        g.put("slug", slug(g.get("title").asText()));
        for (JsonNode p : g.path("photos")) // sent as a list of photographers, read as one
            if (p.has("photographers") && !p.has("photographer")) {
                List<String> names = new ArrayList<>();
                p.get("photographers").forEach(n -> names.add(n.asText()));
                ((ObjectNode) p).put("photographer", String.join(", ", names));
            }
        if (id == 0) table("galleries").add(g);
        return g;
    }

    static ObjectNode upload(HttpExchange x, byte[] body, String type) {
        // Only a logged-in user may upload; the multipart body is parsed here by hand.
        user(x);
        // This takes the boundary from the Content-Type. Without one the pattern does not match,
        // no parts are found, and the answer is 422.
        String boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        // Decoding byte for byte keeps string indices equal to byte offsets, so the same offsets
        // can copy the raw bytes.
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        for (int at = text.indexOf(boundary); at >= 0; at = text.indexOf(boundary, at + 1)) {
            int headersEnd = text.indexOf("\r\n\r\n", at);
            int end = text.indexOf("\r\n" + boundary, at + 1);
            if (headersEnd < 0 || end < 0) break;
            String headers = text.substring(at, headersEnd);
            // Parts with another field name are skipped; only the first part named "file" is
            // stored.
            if (!headers.contains("name=\"file\"")) continue;
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            // Directory parts and unsafe characters are removed: "C:\pics\my photo.jpg" becomes
            // "my_photo.jpg".
            String name = (m.find() ? m.group(1).replaceFirst(".*[/\\\\]", "") : "file").replaceAll("[^A-Za-z0-9._-]", "_");
            String path = "uploads/" + ++uploads + "-" + name;
            // The content runs from just after the blank line ending the part headers (4 bytes) up
            // to the CRLF before the next boundary.
            byte[] content = new byte[end - headersEnd - 4];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            files.put("/storage/" + path, content);
            // The returned URL is served from the files map by GET /storage/.
            return data(M.createObjectNode().put("path", path).put("url", base + "/storage/" + path));
        }
        throw new Reply(422, "The given data was invalid.", "file", "required");
    }

    // ---- users ----

    static String bearer(HttpExchange x) {
        // A missing header becomes the text "null", which matches no token.
        return String.valueOf(x.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
    }

    static ObjectNode user(HttpExchange x) {
        // An unknown token gives 401; a token whose user is no longer stored gives find()'s 404.
        Integer id = tokens.get(bearer(x));
        if (id == null) throw new Reply(401, "Unauthenticated.");
        return find("users", id);
    }

    static ObjectNode userByEmail(String email) {
        for (JsonNode u : table("users")) if (u.get("email").asText().equalsIgnoreCase(email.trim())) return (ObjectNode) u;
        return null;
    }

    static ObjectNode publicUser(ObjectNode u) {
        ObjectNode o = u.deepCopy();
        o.remove("password");
        return o;
    }

    /**
     * This is only a shape check: no spaces, one "@", and a dot somewhere after it.
     */
    static boolean isEmail(String s) { return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

    static JsonNode register(JsonNode b) {
        String name = b.path("name").asText().trim(), email = b.path("email").asText().trim(), password = b.path("password").asText();
        // All failures are collected as field/message pairs, at most one per field, and sent
        // together in one 422.
        List<String> d = new ArrayList<>();
        if (name.isEmpty()) d.addAll(List.of("name", "The name field is required."));
        if (!isEmail(email)) d.addAll(List.of("email", "The email must be a valid email address."));
        else if (userByEmail(email) != null) d.addAll(List.of("email", "The email has already been taken."));
        if (password.length() < 8) d.addAll(List.of("password", "The password must be at least 8 characters."));
        else if (!password.equals(b.path("password_confirmation").asText())) d.addAll(List.of("password", "The password confirmation does not match."));
        if (!b.path("terms").asBoolean()) d.addAll(List.of("terms", "The terms must be accepted."));
        if (!d.isEmpty()) throw new Reply(422, "The given data was invalid.", d.toArray(new String[0]));
        ObjectNode u = table("users").addObject().put("id", nextId("users")).put("name", name).put("email", email).put("password", password)
                .put("role", "user").put("status", "active").put("created_at", stamp());
        // Missing consent and newsletter flags are stored as false.
        for (String k : new String[]{"terms", "maillist", "newsletter_programs", "newsletter_news", "newsletter_gallery"}) u.put(k, b.path(k).asBoolean());
        return data(publicUser(u));
    }

    static JsonNode login(JsonNode b) {
        String email = b.path("email").asText(), password = b.path("password").asText();
        if (email.isEmpty() || password.isEmpty())
            throw new Reply(422, "The given data was invalid.", email.isEmpty() ? "email" : "password", "required");
        ObjectNode u = userByEmail(email);
        if (u == null || !u.get("password").asText().equals(password))
            throw new Reply(401, "Invalid credentials.", "email", "These credentials do not match our records.");
        // Tokens are 32 hex characters. expires_in is only reported, so an access token stays
        // valid until logout or restart; the refresh token is only returned and nothing here reads
        // it back.
        String access = UUID.randomUUID().toString().replace("-", ""), refresh = UUID.randomUUID().toString().replace("-", "");
        tokens.put(access, u.get("id").asInt());
        return M.createObjectNode().put("token_type", "Bearer").put("expires_in", 86400).put("access_token", access).put("refresh_token", refresh);
    }

    static JsonNode passwordReset(JsonNode b) {
        String email = b.path("email").asText();
        if (!isEmail(email)) throw new Reply(422, "The given data was invalid.", "email", "The email must be a valid email address.");
        if (userByEmail(email) == null) throw new Reply(422, "The given data was invalid.", "email", "We can't find a user with that email address.");
        // No mail is sent; the address is recorded and logged instead.
        passwordResets.add(email);
        System.out.println("backend: password reset link sent to " + email);
        return M.createObjectNode().put("message", "We have emailed your password reset link!");
    }

    // ---- media library and radio ----

    static ObjectNode recording(JsonNode stored, boolean withLyrics) {
        // A stored recording gets its slug, an active status when none is stored, its album from
        // media_albums, and optionally its lyrics.
        ObjectNode r = stored.deepCopy();
        r.put("slug", slug(r.get("title").asText()));
        if (!r.has("status")) r.put("status", "active");
        if (r.has("album_id")) r.set("album", find("media_albums", r.get("album_id").asInt()));
        if (withLyrics) {
            ArrayNode lyrics = r.putArray("lyrics");
            for (JsonNode l : table("lyrics"))
                for (JsonNode rid : l.path("recordings")) if (rid.asInt() == r.get("id").asInt()) lyrics.add(lyric(l, false));
        }
        return r;
    }

    static ObjectNode lyric(JsonNode stored, boolean withRecordings) {
        ObjectNode l = stored.deepCopy();
        l.put("slug", slug(l.get("title").asText()));
        ArrayNode recs = M.createArrayNode();
        if (withRecordings) for (JsonNode rid : l.path("recordings")) recs.add(recording(find("recordings", rid.asInt()), false));
        l.set("recordings", recs);
        return l;
    }

    /** The recordings of a playlist in its order, or all; fields[recordings] keeps only the listed fields. */
    static List<JsonNode> recordings(Map<String, String> q) {
        // With filter[playlist_id] the playlist's order is kept and numbered in "priority" as 1,
        // 2, 3.
        List<JsonNode> l = new ArrayList<>();
        if (q.containsKey("filter[playlist_id]")) {
            int priority = 0;
            for (JsonNode rid : find("playlists", Integer.parseInt(q.get("filter[playlist_id]"))).get("recordings"))
                l.add(recording(find("recordings", rid.asInt()), true).put("priority", ++priority));
        } else for (JsonNode r : table("recordings")) l.add(recording(r, true));
        l = filter(l, q);
        if (q.containsKey("fields[recordings]")) {
            List<String> keep = new ArrayList<>();
            // fields[recordings]=recordings.id,title keeps only id and title on each item.
            for (String f : q.get("fields[recordings]").split(",")) keep.add(f.replaceFirst("^recordings\\.", ""));
            for (JsonNode r : l) ((ObjectNode) r).retain(keep);
        }
        return l;
    }

    /** Today's programme: the recordings of today's playlist (else the first one). */
    static List<JsonNode> programme() {
        // The last playlist whose day equals the seeded day wins; with none, the first playlist
        // plays.
        redate();
        JsonNode playlist = table("playlists").get(0);
        for (JsonNode p : table("playlists")) if (p.path("day").asText().equals(seededOn.toString())) playlist = p;
        List<JsonNode> l = new ArrayList<>();
        for (JsonNode rid : playlist.get("recordings")) l.add(find("recordings", rid.asInt()));
        return l;
    }

    /** Index in the programme of what plays now: each recording lasts its length, or backend.slot seconds if set; it loops. */
    static int current() {
        synchronized (db) {
            // With lengths 180, 240 and 60 the loop is 480 s long. At 300 s since start, t is 300:
            // subtracting 180 leaves 120 and subtracting 240 goes below zero, so index 1 plays. A
            // missing or zero length counts as 1 s.
            List<JsonNode> l = programme();
            int slot = Integer.getInteger("backend.slot", 0), total = 0;
            for (JsonNode r : l) total += slot > 0 ? slot : Math.max(1, r.path("length").asInt());
            long t = (System.currentTimeMillis() - started) / 1000 % total;
            for (int i = 0; i < l.size(); i++) {
                t -= slot > 0 ? slot : Math.max(1, l.get(i).path("length").asInt());
                if (t < 0) return i;
            }
            return 0;
        }
    }

    /** The previous, current (now_playing true) and next recording. */
    static ArrayNode nowPlaying() {
        synchronized (db) {
            List<JsonNode> l = programme();
            int now = current();
            ArrayNode a = M.createArrayNode();
            // Neighbours wrap around: at index 0 the previous entry is the last one.
            for (int d = -1; d <= 1; d++) a.add(recording(l.get((now + d + l.size()) % l.size()), true).put("now_playing", d == 0));
            return a;
        }
    }

    static ObjectNode nowPlayingPush() {
        // Pushes are wrapped twice, as {"data":{"data":[...]}}.
        return data(data(nowPlaying()));
    }

    // ---- made media ----

    static byte[] png(String path) {
        // Each path's image is made once and cached, a 160x90 fill whose hue comes from the path's
        // hash.
        return files.computeIfAbsent(path, p -> {
            BufferedImage im = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
            Color c = Color.getHSBColor((p.hashCode() & 0xffff) / 65536f, 0.45f, 0.8f);
            for (int y = 0; y < 90; y++) for (int x = 0; x < 160; x++) im.setRGB(x, y, c.getRGB());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try { ImageIO.write(im, "png", out); } catch (IOException e) { throw new RuntimeException(e); }
            return out.toByteArray();
        });
    }

    /** A WAV of a sine tone; seconds 0 gives only the header, for an endless stream. */
    static byte[] wav(int hz, int seconds) {
        // For 3 s the data is 3*22050*2 = 132300 bytes and the RIFF size 132336. With seconds 0
        // both sizes are written as -1, that is all bytes 0xFF.
        int dataLen = seconds == 0 ? -1 : seconds * RATE * 2;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes("RIFF".getBytes());
        le(o, seconds == 0 ? -1 : 36 + dataLen, 4);
        o.writeBytes("WAVEfmt ".getBytes());
        // The fmt chunk is 16 bytes: PCM format 1, one channel, RATE samples a second, RATE*2
        // bytes a second, 2-byte frames and 16 bits per sample.
        le(o, 16, 4); le(o, 1, 2); le(o, 1, 2); le(o, RATE, 4); le(o, RATE * 2, 4); le(o, 2, 2); le(o, 16, 2);
        o.writeBytes("data".getBytes());
        le(o, dataLen, 4);
        // An amplitude of 8000 keeps the tone well below the 16-bit limit of 32767.
        for (int i = 0; i < seconds * RATE; i++) le(o, (int) (8000 * Math.sin(2 * Math.PI * hz * i / RATE)), 2);
        return o.toByteArray();
    }

    static void le(ByteArrayOutputStream o, int v, int bytes) {
        // Little-endian: low byte first, and write() keeps only the low 8 bits of each shifted
        // value.
        for (int i = 0; i < bytes; i++) o.write(v >> (8 * i));
    }

    /** The radio stream: an endless WAV of a tone, sent until the listener goes away. */
    static void stream(HttpExchange x) throws IOException {
        // A length of 0 in sendResponseHeaders makes the body chunked with no set end.
        x.getResponseHeaders().set("Content-Type", "audio/wav");
        x.sendResponseHeaders(200, 0);
        byte[] second = wav(440, 1);
        try (OutputStream o = x.getResponseBody()) {
            // After the open-ended header, the same second of samples is sent again and again,
            // skipping that second's own 44-byte header; only the connection paces the writes, and
            // the loop ends when a write fails.
            o.write(wav(440, 0));
            while (true) o.write(second, 44, second.length - 44);
        } catch (IOException gone) {
            // the player closed the stream
        }
    }
}

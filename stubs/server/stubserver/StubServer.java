// Stands in for the city's request server (the real one can't be had here): a small working
// replacement on the JDK's own HTTP server, answering the calls the app makes with state kept in
// memory and seeded from data.json beside this file.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static stubserver.Content.str;

public class StubServer {

    /** Lifetime of an access token; refresh tokens live until logout. */
    public static final long TOKEN_LIFETIME_MS = 3600 * 1000L;
    private static final String[] FLAGS = {"comments", "requests", "alerts", "follows"};
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final JsonObject app, csvFiles, pdfFiles;
    private final JsonArray jurisdictions, users, requests, comments;
    private final Map<String, Token> access = new HashMap<String, Token>();
    private final Map<String, String> refresh = new HashMap<String, String>();
    private final Map<String, byte[]> media = new HashMap<String, byte[]>();
    private int next = 1000;
    private int forcedError;

    private static class Token {
        final String account, refresh;
        long expires = System.currentTimeMillis() + TOKEN_LIFETIME_MS;

        Token(String account, String refresh) {
            this.account = account;
            this.refresh = refresh;
        }
    }

    /** An error reply: 401 and >= 500 as one object, other codes as an array of one. */
    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String description) {
            super(description);
            this.status = status;
        }
    }

    /** A reply that is not JSON; text gets {host} replaced like JSON does. */
    private static class Raw {
        final String type, text;
        final byte[] bytes;

        Raw(String type, String text, byte[] bytes) {
            this.type = type;
            this.text = text;
            this.bytes = bytes;
        }
    }

    private static class Call {
        final String method, path, host;
        final HttpExchange ex;
        final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();

        Call(HttpExchange ex, int port) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h != null ? h : "127.0.0.1:" + port;
            Content.form(ex.getRequestURI().getRawQuery(), params);
            byte[] body = Content.readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) Content.multipart(body, type, params, files);
            else Content.form(new String(body, Content.UTF8), params);
        }

        String param(String k) {
            List<String> v = params.get(k);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> params(String k) {
            List<String> v = params.get(k);
            return v == null ? new ArrayList<String>() : v;
        }
    }

    private StubServer(int port) throws IOException {
        JsonObject data = new JsonParser().parse(readData()).getAsJsonObject();
        app = data.getAsJsonObject("application");
        csvFiles = data.getAsJsonObject("csv_files");
        pdfFiles = data.getAsJsonObject("pdf_files");
        jurisdictions = data.getAsJsonArray("jurisdictions");
        users = data.getAsJsonArray("users");
        requests = data.getAsJsonArray("requests");
        comments = data.getAsJsonArray("comments");
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            seedUser(u);
            String at = str(u, "access_token"), rt = str(u, "refresh_token");
            access.put(at, new Token(str(u, "account_id"), rt));
            refresh.put(rt, str(u, "account_id"));
            u.remove("access_token");
            u.remove("refresh_token");
        }
        for (JsonElement e : requests) fillRequest(e.getAsJsonObject());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    private static String readData() throws IOException {
        InputStream in = StubServer.class.getClassLoader().getResourceAsStream("stubserver/data.json");
        if (in == null) in = new FileInputStream("stubs/server/stubserver/data.json");
        return new String(Content.readAll(in), Content.UTF8);
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("Stand-in server could not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8010);
        System.out.println("Stand-in city server on " + s.getUrl() + " (api key " + s.app.get("api_key").getAsString() + ")");
        new CountDownLatch(1).await();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- test hooks ---------------------------------------------------------------------------

    /** Makes every access token issued so far expired (refresh tokens stay valid). */
    public synchronized void expireAccessTokens() {
        for (Token t : access.values()) t.expires = 0;
    }

    /** While not 0, every API call answers this status with an error body (0 turns it off). */
    public synchronized void setForcedError(int status) {
        forcedError = status;
    }

    /** The stored request (with its internal follower/supporter/complainer lists), or null. */
    public synchronized JsonObject getRequest(String serviceRequestId) {
        JsonObject r = find(requests, "service_request_id", serviceRequestId);
        return r == null ? null : resolve(r).getAsJsonObject();
    }

    public synchronized JsonArray getRequests() {
        return resolve(requests).getAsJsonArray();
    }

    public synchronized JsonArray getComments(String serviceRequestId) {
        return resolve(commentsOf(serviceRequestId)).getAsJsonArray();
    }

    public synchronized JsonObject getUser(String email) {
        JsonObject u = find(users, "email", email);
        return u == null ? null : resolve(u).getAsJsonObject();
    }

    /** Puts a new item, dated now, at the top of a news source's feed. */
    public synchronized void addNewsItem(String sourceId, String title, String description, String link) {
        JsonObject it = new JsonObject();
        it.addProperty("title", title);
        it.addProperty("description", description);
        it.addProperty("link", link);
        it.addProperty("author", str(source(sourceId), "name"));
        it.addProperty("image", "{host}/img/news-" + (++next) + ".png");
        it.addProperty("date", Content.now());
        JsonArray items = new JsonArray();
        items.add(it);
        items.addAll(source(sourceId).getAsJsonArray("items"));
        source(sourceId).add("items", items);
    }

    /** Gives a jurisdiction's service another icon; null takes the icon away. */
    public synchronized void setServiceIcon(String jurisdictionId, String serviceCode, String icon) {
        service(jurisdiction(jurisdictionId), serviceCode).addProperty("service_icon", icon);
    }

    private JsonElement resolve(JsonElement e) {
        return new JsonParser().parse(GSON.toJson(e).replace("{host}", getUrl()));
    }

    // ---- HTTP ---------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        String host = "127.0.0.1:" + getPort(), type = "application/json; charset=utf-8";
        int status = 200;
        byte[] body;
        try {
            Call c = new Call(ex, getPort());
            host = c.host;
            Object out;
            synchronized (this) {
                out = route(c);
            }
            if (out instanceof Raw) {
                type = ((Raw) out).type;
                body = ((Raw) out).bytes != null ? ((Raw) out).bytes
                        : ((Raw) out).text.replace("{host}", "http://" + host).getBytes(Content.UTF8);
            } else {
                body = GSON.toJson((JsonElement) out).replace("{host}", "http://" + host).getBytes(Content.UTF8);
            }
        } catch (Fail f) {
            status = f.status;
            body = GSON.toJson(errorBody(f.status, f.getMessage())).getBytes(Content.UTF8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = GSON.toJson(errorBody(500, "Internal error: " + e)).getBytes(Content.UTF8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static JsonElement errorBody(int status, String description) {
        JsonObject e = new JsonObject();
        e.addProperty("code", status);
        e.addProperty("error", String.valueOf(status));
        e.addProperty("description", description);
        if (status == 401 || status >= 500) return e;
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private Object route(Call c) {
        String p = c.path, base = str(app, "base_uri");
        if (c.method.equals("GET") && p.matches("/(img|media|rss|files|pages)/[^/]+")) return file(p);
        if (forcedError != 0) throw new Fail(forcedError, "The service is not available");
        String key = c.param("app_key");
        if (key != null && !key.equals(str(app, "api_key"))) throw new Fail(403, "Invalid app_key");
        if (p.equals("/oauth/v2/token")) return token(c);
        String acc = account(c);
        if (p.equals(base + "/requests_medias.json")) return upload(c);
        if (!p.startsWith(base + "/")) throw new Fail(404, "Not found: " + p);
        String[] s = p.substring(base.length() + 1).split("/");
        String m = c.method;
        switch (s[0]) {
            case "applications":
                need(c, "GET");
                if (!part(s, 1).equals(str(app, "api_key") + ".json")) throw new Fail(404, "Application not found");
                return app;
            case "jurisdictions.json":
                need(c, "GET");
                JsonArray js = new JsonArray();
                for (JsonElement j : jurisdictions) js.add(jurisdictionView(j.getAsJsonObject()));
                return js;
            case "jurisdictions":
                need(c, "GET");
                return jurisdictionView(jurisdiction(part(s, 1)));
            case "services.json":
                need(c, "GET");
                JsonArray ss = new JsonArray();
                for (JsonElement e : jurisdiction(c.param("jurisdiction_id")).getAsJsonArray("services")) {
                    JsonObject v = copy(e);
                    v.addProperty("metadata", v.remove("attributes").getAsJsonArray().size() > 0);
                    ss.add(v);
                }
                return ss;
            case "services":
                need(c, "GET");
                return serviceDefinition(c, json(part(s, 1)));
            case "requests.json":
                return m.equals("POST") ? create(c, acc) : list(c, acc, "public");
            case "requests_owns.json":
                need(c, "GET");
                return list(c, acc, "own");
            case "requests_follows.json":
                return m.equals("POST") ? follow(c, required(acc)) : list(c, required(acc), "follows");
            case "requests":
                need(c, "GET");
                return view(byId(json(part(s, 1))), acc);
            case "requests_comments":
                need(c, "GET");
                JsonArray cs = new JsonArray();
                for (JsonElement e : commentsOf(str(byToken(json(part(s, 1))), "service_request_id"))) {
                    cs.add(commentView(e.getAsJsonObject()));
                }
                return cs;
            case "requests_comments.json":
                need(c, "POST");
                return comment(c, required(acc));
            case "request":
                need(c, "POST");
                return support(c, required(acc), byToken(part(s, 1)), part(s, 2));
            case "news.json":
                need(c, "GET");
                JsonArray ns = new JsonParser().parse(GSON.toJson(jurisdiction(c.param("jurisdiction_id")).get("news"))).getAsJsonArray();
                for (JsonElement n : ns) {
                    for (JsonElement src : n.getAsJsonObject().getAsJsonArray("sources")) {
                        src.getAsJsonObject().remove("items");
                        src.getAsJsonObject().addProperty("url", "{host}/rss/" + str(src.getAsJsonObject(), "id") + ".xml");
                    }
                }
                return ns;
            case "alerts.json":
                need(c, "GET");
                JsonArray as = new JsonArray();
                List<String> cats = c.params("category_id[]");
                for (JsonElement e : jurisdiction(c.param("jurisdiction_id")).getAsJsonArray("alerts")) {
                    if (cats.isEmpty() || cats.contains(str(e.getAsJsonObject().getAsJsonObject("category"), "id"))) as.add(e);
                }
                return as;
            case "categories.json":
                need(c, "GET");
                return jurisdiction(c.param("jurisdiction_id")).get("categories");
            case "login_process":
                need(c, "POST");
                return login(c);
            case "login_facebook":
                need(c, "POST");
                return loginFacebook(c);
            case "login_google_process":
                need(c, "POST");
                return loginGoogle(c);
            case "profile":
                JsonObject u = find(users, "account_id", required(acc));
                return m.equals("GET") ? userView(u) : updateProfile(c, u);
            case "recover_password":
                need(c, "POST");
                JsonObject r = findIgnoreCase(c.param("email"));
                if (r == null) throw new Fail(400, "Username was not found");
                r.addProperty("password_recovery_requested_at", Content.now());
                return result("A message to reset the password was sent to " + str(r, "email"));
            case "logout":
                Token t = access.remove(bearer(c));
                if (t != null) {
                    refresh.remove(t.refresh);
                    for (Iterator<Token> i = access.values().iterator(); i.hasNext(); ) {
                        if (t.refresh.equals(i.next().refresh)) i.remove();
                    }
                }
                return result("Logged out");
            default:
                throw new Fail(404, "Not found: " + p);
        }
    }

    private Raw file(String p) {
        String name = p.substring(p.indexOf('/', 1) + 1);
        String stem = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        if (p.startsWith("/img/")) return new Raw("image/png", null, Content.png(stem));
        if (p.startsWith("/media/") && media.containsKey(stem)) return new Raw("image/jpeg", null, media.get(stem));
        if (p.startsWith("/rss/")) return new Raw("application/rss+xml; charset=utf-8", Content.rss(source(stem)), null);
        if (p.startsWith("/pages/")) {
            return new Raw("text/html; charset=utf-8", "<html><head><title>" + stem + "</title></head><body><h1>" + stem
                    + "</h1><p>A page of the stand-in city server.</p></body></html>", null);
        }
        if (name.endsWith(".csv") && csvFiles.has(stem)) return new Raw("text/csv; charset=utf-8", Content.csv(csvFiles.getAsJsonArray(stem)), null);
        if (name.endsWith(".pdf") && pdfFiles.has(stem)) return new Raw("application/pdf", null, Content.pdf(pdfFiles.getAsJsonArray(stem)));
        throw new Fail(404, "Not found: " + p);
    }

    // ---- users and tokens ---------------------------------------------------------------------

    private String bearer(Call c) {
        String h = c.ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : null;
    }

    /** The caller's account id, null without a token; 401 for a token not issued or expired. */
    private String account(Call c) {
        String at = bearer(c);
        if (at == null) return null;
        Token t = access.get(at);
        if (t == null || t.expires < System.currentTimeMillis()) throw new Fail(401, "The access token provided is invalid or has expired");
        return t.account;
    }

    private static String required(String account) {
        if (account == null) throw new Fail(401, "A signed-in user is required");
        return account;
    }

    private JsonObject issue(String account, String refreshToken) {
        String at = "at-" + UUID.randomUUID().toString().replace("-", "");
        String rt = refreshToken != null ? refreshToken : "rt-" + UUID.randomUUID().toString().replace("-", "");
        access.put(at, new Token(account, rt));
        refresh.put(rt, account);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", at);
        o.addProperty("refresh_token", rt);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", TOKEN_LIFETIME_MS / 1000);
        o.addProperty("scope", "user");
        return o;
    }

    private JsonObject token(Call c) {
        String grant = c.param("grant_type");
        if ("refresh_token".equals(grant)) {
            String account = refresh.get(c.param("refresh_token"));
            if (account == null) throw new Fail(400, "invalid_grant: Invalid refresh token");
            return issue(account, c.param("refresh_token"));
        }
        throw new Fail(400, "invalid_request: grant_type must be refresh_token");
    }

    private JsonObject login(Call c) {
        String email = c.param("username"), password = c.param("password");
        if (blank(email) || blank(password)) throw new Fail(400, "Request error: username and password are required");
        JsonObject u = findIgnoreCase(email);
        if ("true".equals(c.param("register"))) {
            if (u != null) throw new Fail(400, "User is already registered");
            if (password.length() < 4) throw new Fail(400, "Password must be at least of 4 characters length");
            u = newUser(email.trim().toLowerCase(), password, "", "");
        } else if (u == null) {
            JsonObject o = new JsonObject();
            o.addProperty("code", "901");
            o.addProperty("description", "Username was not found");
            return o;
        } else if (!str(u, "password").equals(password)) {
            throw new Fail(400, "invalid_grant: Invalid username and password combination");
        }
        if (!blank(c.param("notification_account_code"))) u.addProperty("notification_account_code", c.param("notification_account_code"));
        return issue(str(u, "account_id"), null);
    }

    private JsonObject loginFacebook(Call c) {
        String fb = c.param("remote_access_token");
        if (blank(fb)) throw new Fail(400, "invalid_grant: The Facebook token is missing");
        JsonObject u = find(users, "facebook_token", fb);
        if (u == null) {
            u = newUser("fb" + (next + 1) + "@facebook.example", UUID.randomUUID().toString(), c.param("first_name"), c.param("last_name"));
            u.addProperty("facebook_token", fb);
        }
        return issue(str(u, "account_id"), null);
    }

    private JsonObject loginGoogle(Call c) {
        String id = c.param("user_id"), email = c.param("username");
        if (blank(c.param("google_token"))) throw new Fail(400, "Invalid google_token");
        if (blank(id)) throw new Fail(400, "Request error: user_id is required");
        JsonObject u = find(users, "google_id", id);
        if (u == null && !blank(email)) u = findIgnoreCase(email);
        if (u == null) {
            u = newUser(blank(email) ? "g" + id + "@google.example" : email.toLowerCase(), UUID.randomUUID().toString(),
                    c.param("first_name"), c.param("last_name"));
            if (c.param("avatar") != null) u.addProperty("avatar", c.param("avatar"));
        }
        u.addProperty("google_id", id);
        return issue(str(u, "account_id"), null);
    }

    private JsonObject newUser(String email, String password, String first, String last) {
        JsonObject u = new JsonObject();
        String id = String.valueOf(++next);
        String nick = email.substring(0, Math.max(0, email.indexOf('@'))).replaceAll("[^A-Za-z0-9_.]", "");
        if (nick.length() < 3 || find(users, "nickname", nick) != null) nick = "user" + id;
        u.addProperty("account_id", id);
        u.addProperty("email", email);
        u.addProperty("password", password);
        u.addProperty("first_name", first == null ? "" : first);
        u.addProperty("last_name", last == null ? "" : last);
        u.addProperty("nickname", nick);
        u.addProperty("avatar", "{host}/img/avatar-" + id + ".png");
        seedUser(u);
        users.add(u);
        return u;
    }

    private static void seedUser(JsonObject u) {
        for (String k : new String[]{"facebook_token", "twitter_account"}) {
            if (!u.has(k)) u.addProperty(k, "");
        }
        for (String g : new String[]{"app_notification", "email_notification"}) {
            JsonObject f = new JsonObject();
            for (String k : FLAGS) f.addProperty(k, true);
            u.add(g, f);
        }
    }

    private static JsonObject userView(JsonObject u) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"account_id", "email", "first_name", "last_name", "nickname", "avatar", "facebook_token", "twitter_account"}) {
            o.addProperty(k, str(u, k));
        }
        o.addProperty("logged", true);
        o.addProperty("visible_name", visibleName(u));
        JsonObject conf = new JsonObject();
        conf.add("app_notification", u.get("app_notification"));
        conf.add("email_notification", u.get("email_notification"));
        o.add("configuration", conf);
        return o;
    }

    private static String visibleName(JsonObject u) {
        String full = (str(u, "first_name") + " " + str(u, "last_name")).trim();
        return full.isEmpty() ? str(u, "nickname") : full;
    }

    /** Fields: first_name, last_name, nickname, old_password, new_password, app_notification[comments] etc. */
    private JsonObject updateProfile(Call c, JsonObject u) {
        String nick = c.param("nickname"), oldPass = c.param("old_password"), newPass = c.param("new_password");
        if (nick != null) {
            nick = nick.trim();
            if (nick.isEmpty()) throw new Fail(400, "Nickname was not found");
            if (nick.length() < 3) throw new Fail(400, "Nickname is too short");
            for (JsonElement e : users) {
                if (e != u && nick.equalsIgnoreCase(str(e.getAsJsonObject(), "nickname"))) throw new Fail(400, "Nickname already exists");
            }
        }
        if (!blank(newPass)) {
            if (!str(u, "password").equals(oldPass)) throw new Fail(400, "Old password do not match");
            if (newPass.equals(oldPass)) throw new Fail(400, "Password must be different");
            if (newPass.length() < 4) throw new Fail(400, "Password must at least of 4 characters length");
            u.addProperty("password", newPass);
        }
        if (nick != null) u.addProperty("nickname", nick);
        for (String k : new String[]{"first_name", "last_name"}) {
            if (c.param(k) != null) u.addProperty(k, c.param(k).trim());
        }
        for (String g : new String[]{"app_notification", "email_notification"}) {
            for (String k : FLAGS) {
                String v = c.param(g + "[" + k + "]");
                if (v != null) u.getAsJsonObject(g).addProperty(k, v.equals("true") || v.equals("1"));
            }
        }
        return userView(u);
    }

    // ---- jurisdictions, services, news --------------------------------------------------------

    private JsonObject jurisdiction(String id) {
        JsonObject j = find(jurisdictions, "jurisdiction_id", id != null ? id : str(app, "jurisdiction_id"));
        if (j == null) throw new Fail(404, "Jurisdiction not found");
        return j;
    }

    private static JsonObject jurisdictionView(JsonObject j) {
        JsonObject v = copy(j);
        for (String k : new String[]{"services", "news", "categories", "alerts"}) v.remove(k);
        for (String k : new String[]{"geo_perimeter", "geo_bound"}) {
            for (JsonElement p : v.getAsJsonArray(k)) p.getAsJsonObject().add("long", p.getAsJsonObject().get("lng"));
        }
        for (JsonElement b : v.getAsJsonArray("buttons")) b.getAsJsonObject().add("_id", b.getAsJsonObject().get("button_code"));
        return v;
    }

    private JsonObject service(JsonObject j, String code) {
        JsonObject s = find(j.getAsJsonArray("services"), "service_code", code);
        if (s == null) throw new Fail(400, "Request error: unknown service_code " + code);
        return s;
    }

    private JsonObject serviceDefinition(Call c, String code) {
        JsonObject s = copy(service(jurisdiction(c.param("jurisdiction_id")), code));
        for (JsonElement a : s.getAsJsonArray("attributes")) {
            a.getAsJsonObject().add("service_metadata_id", a.getAsJsonObject().get("service_metadata_code"));
            a.getAsJsonObject().add("order", a.getAsJsonObject().get("sequence"));
        }
        JsonObject o = new JsonObject();
        o.addProperty("service_code", code);
        o.add("attributes", s.get("attributes"));
        return o;
    }

    private JsonObject source(String id) {
        for (JsonElement j : jurisdictions) {
            for (JsonElement n : j.getAsJsonObject().getAsJsonArray("news")) {
                JsonObject s = find(n.getAsJsonObject().getAsJsonArray("sources"), "id", id);
                if (s != null) return s;
            }
        }
        throw new Fail(404, "No such news source: " + id);
    }

    // ---- requests -----------------------------------------------------------------------------

    private JsonObject byId(String id) {
        JsonObject r = find(requests, "service_request_id", id);
        if (r == null) throw new Fail(404, "Request not found");
        return r;
    }

    private JsonObject byToken(String token) {
        JsonObject r = find(requests, "token", token);
        if (r == null) throw new Fail(404, "Request not found");
        return r;
    }

    private JsonArray commentsOf(String serviceRequestId) {
        JsonArray a = new JsonArray();
        for (JsonElement e : comments) {
            if (e.getAsJsonObject().get("service_request_id").getAsString().equals(serviceRequestId)) a.add(e);
        }
        return a;
    }

    /** The request as the given account sees it: own flags and counts, and the key aliases the app may read. */
    private JsonObject view(JsonObject r, String account) {
        JsonObject o = copy(r);
        String[][] lists = {{"followers", "following"}, {"supporters", "supporting"}, {"complainers", "complaining"}};
        for (String[] l : lists) {
            o.remove(l[0]);
            o.addProperty(l[1], has(r, l[0], account));
            o.addProperty(l[1] + "_count", r.getAsJsonArray(l[0]).size());
        }
        for (String k : new String[]{"device_id", "device_type", "attributes"}) o.remove(k);
        o.addProperty("comments_count", commentsOf(str(r, "service_request_id")).size());
        o.add("address_string", r.get("address"));
        o.add("long", r.get("lng"));
        o.add("agency_resposible", r.get("agency_responsible"));
        JsonArray medias = r.getAsJsonArray("medias");
        if (medias.size() > 0) o.add("media_url", medias.get(0).getAsJsonObject().get("media_url"));
        return o;
    }

    /** Gives a request the fields it lacks: empty texts and lists, priority 0, public. */
    private static void fillRequest(JsonObject r) {
        for (String k : new String[]{"status_notes", "address_id", "zipcode", "service_notice", "manage_unit_name"}) {
            if (!r.has(k)) r.addProperty(k, "");
        }
        for (String k : new String[]{"medias", "followers", "supporters", "complainers"}) {
            if (!r.has(k)) r.add(k, new JsonArray());
        }
        if (!r.has("attributes")) r.add("attributes", new JsonObject());
        if (!r.has("priority")) r.addProperty("priority", 0);
        if (!r.has("public")) r.addProperty("public", true);
    }

    private JsonArray list(Call c, String account, String kind) {
        String jid = c.param("jurisdiction_id"), device = c.ex.getRequestHeaders().getFirst("X-Device-ID");
        List<String> status = split(c.param("status")), codes = split(c.param("service_code"));
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : requests) {
            JsonObject r = e.getAsJsonObject();
            String owner = str(r, "account_id");
            boolean mine = account != null && account.equals(owner) || owner == null && device != null && device.equals(str(r, "device_id"));
            if (jid != null && !jid.equals(str(r, "jurisdiction_id"))) continue;
            if (kind.equals("own") && !mine || kind.equals("follows") && !has(r, "followers", account)) continue;
            if (kind.equals("public") && !r.get("public").getAsBoolean() && !mine) continue;
            if (status != null && !status.contains(str(r, "status")) || codes != null && !codes.contains(str(r, "service_code"))) continue;
            out.add(r);
        }
        final Double lat = number(c.param("lat")), lng = number(c.param("long"));
        if (lat != null && lng != null) {
            Collections.sort(out, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Double.compare(distance(a, lat, lng), distance(b, lat, lng));
                }
            });
        }
        JsonArray a = new JsonArray();
        for (JsonObject r : out) a.add(view(r, account));
        return a;
    }

    private static double distance(JsonObject r, double lat, double lng) {
        double dLat = r.get("lat").getAsDouble() - lat, dLng = (r.get("lng").getAsDouble() - lng) * Math.cos(Math.toRadians(lat));
        return dLat * dLat + dLng * dLng;
    }

    private JsonArray create(Call c, String account) {
        JsonObject j = jurisdiction(c.param("jurisdiction_id"));
        if (account == null && j.get("only_registered_users").getAsBoolean()) throw new Fail(401, "Only registered users can send requests here");
        JsonObject svc = service(j, c.param("service_code"));
        if (blank(c.param("description"))) throw new Fail(400, "Request error: description is required");
        Double lat = number(c.param("lat")), lng = number(c.param("long"));
        if (lat == null || lng == null) throw new Fail(400, "Request error: lat and long are required");
        JsonObject attributes = new JsonObject();
        for (JsonElement e : svc.getAsJsonArray("attributes")) {
            JsonObject a = e.getAsJsonObject();
            String code = str(a, "code"), type = str(a, "datatype");
            List<String> values = new ArrayList<String>(c.params("attribute[" + code + "][]"));
            values.addAll(c.params("attribute[" + code + "]"));
            values.removeAll(Collections.singleton(""));
            if (values.isEmpty()) {
                if (a.get("required").getAsBoolean()) throw new Fail(400, "Request error: attribute " + code + " is required");
                continue;
            }
            for (String v : values) {
                if (type.endsWith("valuelist") && find(a.getAsJsonArray("values"), "key", v) == null
                        || type.equals("number") && number(v) == null) {
                    throw new Fail(400, "Request error: invalid value " + v + " for attribute " + code);
                }
            }
            if (type.equals("multivaluelist")) {
                JsonArray list = new JsonArray();
                for (String v : values) list.add(new JsonPrimitive(v));
                attributes.add(code, list);
            } else {
                attributes.addProperty(code, values.get(0));
            }
        }
        String id = String.valueOf(++next), now = Content.now();
        JsonObject r = new JsonObject();
        r.addProperty("service_request_id", id);
        r.addProperty("token", "tok" + id + UUID.randomUUID().toString().substring(0, 8));
        r.addProperty("service_code", str(svc, "service_code"));
        r.addProperty("jurisdiction_id", str(j, "jurisdiction_id"));
        if (account != null) r.addProperty("account_id", account);
        r.addProperty("device_id", c.param("device_id"));
        r.addProperty("device_type", c.param("device_type"));
        r.addProperty("description", c.param("description"));
        r.addProperty("status", "open");
        r.addProperty("address", c.param("address_string") == null ? "" : c.param("address_string"));
        r.addProperty("lat", lat);
        r.addProperty("lng", lng);
        r.addProperty("requested_datetime", now);
        r.addProperty("updated_datetime", now);
        r.addProperty("agency_responsible", str(svc, "group"));
        r.addProperty("public", !"false".equals(c.param("public")));
        r.add("attributes", attributes);
        fillRequest(r);
        requests.add(r);
        JsonArray out = new JsonArray();
        out.add(view(r, account));
        return out;
    }

    /** Multipart parts app_key, token, type and the file part media. */
    private JsonObject upload(Call c) {
        need(c, "POST");
        JsonObject r = byToken(c.param("token"));
        byte[] data = c.files.get("media");
        if (data == null || data.length == 0) throw new Fail(400, "Request error: media is required");
        String code = "m" + (++next);
        media.put(code, data);
        JsonObject m = new JsonObject();
        m.addProperty("media_code", code);
        m.addProperty("type", c.param("type") == null ? "image/jpeg" : c.param("type"));
        m.addProperty("media_url", "{host}/media/" + code + ".jpg");
        m.addProperty("created_at", Content.now());
        r.getAsJsonArray("medias").add(m);
        r.addProperty("updated_datetime", Content.now());
        return m;
    }

    private JsonObject follow(Call c, String account) {
        JsonObject r = byId(c.param("service_request_id"));
        JsonArray followers = r.getAsJsonArray("followers");
        if (!followers.remove(new JsonPrimitive(account))) followers.add(new JsonPrimitive(account));
        return view(r, account);
    }

    private JsonObject support(Call c, String account, JsonObject r, String kind) {
        if (!kind.equals("reiteration") && !kind.equals("complaint")) throw new Fail(404, "Not found: " + kind);
        if (has(r, "supporters", account)) throw new Fail(403, "The user has already reiterated this request");
        if (has(r, "complainers", account)) throw new Fail(403, "The user has already complained about this request");
        r.getAsJsonArray(kind.equals("reiteration") ? "supporters" : "complainers").add(new JsonPrimitive(account));
        JsonObject u = find(users, "account_id", account), o = new JsonObject();
        o.add("request", view(r, account));
        o.addProperty("id", kind.substring(0, 1) + (++next));
        o.add("email", u.get("email"));
        o.add("first_name", u.get("first_name"));
        o.add("last_name", u.get("last_name"));
        o.addProperty("description", c.param("description") == null ? "" : c.param("description"));
        o.addProperty("datetime", Content.now());
        o.addProperty("source", c.param("source"));
        return o;
    }

    private JsonObject comment(Call c, String account) {
        JsonObject r = byToken(c.param("token"));
        if (blank(c.param("description"))) throw new Fail(400, "Request error: description is required");
        JsonObject o = new JsonObject();
        o.addProperty("comment_code", "c" + (++next));
        o.add("service_request_id", r.get("service_request_id"));
        o.addProperty("account_id", account);
        o.addProperty("description", c.param("description"));
        o.addProperty("created_datetime", Content.now());
        comments.add(o);
        r.addProperty("updated_datetime", Content.now());
        return commentView(o);
    }

    private JsonObject commentView(JsonObject comment) {
        JsonObject o = copy(comment), u = find(users, "account_id", str(comment, "account_id"));
        if (u != null) {
            JsonObject user = new JsonObject();
            for (String k : new String[]{"account_id", "nickname", "avatar", "first_name", "last_name"}) user.add(k, u.get(k));
            user.addProperty("visible_name", visibleName(u));
            o.add("user", user);
        }
        return o;
    }

    // ---- small helpers ------------------------------------------------------------------------

    private static void need(Call c, String method) {
        if (!c.method.equals(method)) throw new Fail(405, "Method " + c.method + " not allowed, use " + method);
    }

    private static String part(String[] s, int i) {
        if (s.length <= i) throw new Fail(404, "Not found");
        return s[i];
    }

    private static String json(String name) {
        if (!name.endsWith(".json")) throw new Fail(404, "Not found: " + name);
        return name.substring(0, name.length() - 5);
    }

    private static JsonObject result(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "ok");
        o.addProperty("description", message);
        return o;
    }

    private JsonObject findIgnoreCase(String email) {
        for (JsonElement e : users) {
            if (email != null && email.trim().equalsIgnoreCase(str(e.getAsJsonObject(), "email"))) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject find(JsonArray a, String key, String value) {
        for (JsonElement e : a) {
            if (value != null && value.equals(str(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        }
        return null;
    }

    private static boolean has(JsonObject r, String list, String account) {
        return account != null && r.getAsJsonArray(list).contains(new JsonPrimitive(account));
    }

    private static JsonObject copy(JsonElement e) {
        return new JsonParser().parse(GSON.toJson(e)).getAsJsonObject();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static Double number(String s) {
        try {
            return s == null ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static List<String> split(String s) {
        return blank(s) ? null : Arrays.asList(s.split(","));
    }
}

// Stand-in for the app's backend: a small in-memory replacement of the REST server the app talks to,
// for local runs and tests. It is not the real service; all state is lost when it stops.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-memory backend. Every endpoint is a POST with a JSON body and always answers HTTP 200 with
 * {"code","msg","message","response":{"code","message",...payload}}.
 * Codes: 11 ok, 10 invalid input / wrong login, 12 already exists, 13 invited (not registered),
 * 14 not found, 15 not allowed, 16 bad or expired OTP, 51 no valid session, 40 unknown path/method
 * (HTTP 404/405), 50 internal error.
 */
public final class BackendServer {
    static final String NEVER = "0000-00-00 00:00:01";
    static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    static final ZoneId PK = ZoneId.of("Asia/Karachi");
    static final DateTimeFormatter SERVER_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    static final DateTimeFormatter USED_ON = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm a", Locale.ENGLISH);

    static final class User { String id, mobile, name, email, password, uniqueId; }
    static final class Otp { String mobile, otp, ref; long created; int tries; }
    static final class Session { String token, sessionId, userId; }
    static final class Key {
        String id, owner, title = "", ssid = "", bssid = "", caps = "", password = "", url = "";
        String lastUsedBy = "", lastUsedOn = "", lastUsedRaw = "";
        boolean bluetooth, syncInfo;
    }
    /** A share (userId set) or a pending invite (userId null) of one key. */
    static final class Grant { String keyId, userId, mobile, name, expiry; boolean active; JsonObject time; }
    static final class Usage { long id; String keyId, userId, username, time; }
    static final class Note { String id, userId, type, itemId, title, message; boolean delivered; }
    static final class Reply {
        final String code, message; final JsonObject payload;
        Reply(String code, String message) { this(code, message, null); }
        Reply(String code, String message, JsonObject payload) { this.code = code; this.message = message; this.payload = payload; }
    }
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;
        Fail(String code, String message) { super(message, null, false, false); this.code = code; }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom rnd = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Otp> otps = new HashMap<>();          // by reference
    private final Map<String, Session> sessions = new HashMap<>();  // by token
    private final Map<String, String> gcmIds = new HashMap<>();     // user id -> gcm id
    private final Map<String, Key> keys = new LinkedHashMap<>();
    private final List<Grant> grants = new ArrayList<>();
    private final List<Usage> usage = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();
    private final List<JsonObject> contactRequests = new ArrayList<>();
    private final List<JsonObject> keyErrors = new ArrayList<>();
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final List<String> log = new ArrayList<>();
    private long userSeq, keySeq, noteSeq, usageSeq;
    private long otpTtlMillis = 120_000;
    private HttpServer http;
    private ExecutorService pool;

    /** The lock settings point at a LockServer on this machine (README: port 8090). */
    private BackendServer() {
        settings.put("contactUs", "+923000000000");
        settings.put("lockURL", "http://127.0.0.1:8090/LOCK");
        settings.put("changeDoorLockPasswordUrl", "http://127.0.0.1:8090/CHANGE_PASSWORD");
        settings.put("lockMainPageUrl", "http://127.0.0.1:8090/");
        settings.put("defaultDoorLockPassword", "12345678");
        settings.put("isLockUrlMandatory", "0");
    }

    // ---------------------------------------------------------------- public API

    /** Starts a fresh server on 127.0.0.1; port 0 picks a free port. */
    public static BackendServer start(int port) {
        BackendServer s = new BackendServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot bind 127.0.0.1:" + port, e);
        }
        s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-stub"); t.setDaemon(true); return t; });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::exchange);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** Sets an app setting returned in login/heartbeat appSettings (null removes it). */
    public synchronized BackendServer setting(String key, String value) {
        if (value == null) settings.remove(key); else settings.put(key, value);
        return this;
    }

    /** Lines the SMS stand-in "sent", e.g. "OTP 1234 for 03001234567 (reference AB12CD34)". */
    public synchronized List<String> log() { return new ArrayList<>(log); }

    /** Queues a notification for a user; it is returned once by that user's next login/heartbeat. */
    public synchronized void notify(String userId, String type, String keyId, String message) {
        queue(userId, type, keyId, titleFor(type), message);
    }

    /** OTP validity in seconds (default 120). */
    public synchronized void otpValiditySeconds(long seconds) { otpTtlMillis = seconds * 1000; }

    public static void main(String[] args) throws Exception {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        for (int i = 1; i < args.length; i++) {  // optional setting=value pairs, e.g. lockURL=http://127.0.0.1:9000/LOCK
            int eq = args[i].indexOf('=');
            if (eq > 0) s.setting(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.baseUrl());
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        Reply r;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                status = 405;
                r = new Reply("40", "Use POST");
            } else {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonObject b = null;
                try {
                    JsonElement e = body.trim().isEmpty() ? new JsonObject() : gson.fromJson(body, JsonElement.class);
                    if (e != null && e.isJsonObject()) b = e.getAsJsonObject();
                } catch (JsonParseException ignored) { }
                r = b == null ? new Reply("10", "The request body must be a JSON object") : dispatch(path, b, token(ex, b));
                if (r == null) { status = 404; r = new Reply("40", "Unknown endpoint: " + path); }
            }
        } catch (Exception e) {
            r = new Reply("50", "Server error: " + e);
        }
        JsonObject resp = new JsonObject();
        resp.addProperty("code", r.code);
        resp.addProperty("message", r.message);
        if (r.payload != null) for (Map.Entry<String, JsonElement> e : r.payload.entrySet()) resp.add(e.getKey(), e.getValue());
        JsonObject env = new JsonObject();
        env.addProperty("code", r.code);
        env.addProperty("msg", r.message);
        env.addProperty("message", r.message);
        env.add("response", resp);
        byte[] out = gson.toJson(env).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static String token(HttpExchange ex, JsonObject b) {
        String t = ex.getRequestHeaders().getFirst("token");
        String a = ex.getRequestHeaders().getFirst("Authorization");
        if ((t == null || t.isEmpty()) && a != null && a.regionMatches(true, 0, "Bearer ", 0, 7)) t = a.substring(7).trim();
        if (t == null || t.isEmpty()) t = str(b, "token");
        return t;
    }

    private synchronized Reply dispatch(String path, JsonObject b, String token) {
        try {
            switch (path) {
                case "otp/send": return otpSend(b);
                case "users/register": return register(b);
                case "users/login": return login(b);
                case "users/forgotPassword": return forgotPassword(b);
                case "contact/save": return contact(b, sessions.get(token));
                case "members/heartbeat": { Session s = auth(token); return payload(s, str(b, "gcmNotificationsHandled"), "Data refreshed"); }
                case "members/addgcm": return addGcm(auth(token), b);
                case "members/search": return search(auth(token), b);
                case "keys/addKey": return addKey(auth(token), b);
                case "keys/update": return updateKey(auth(token), b);
                case "keys/delete": return deleteKey(auth(token), b);
                case "keys/addPerson": return addPerson(auth(token), b);
                case "keys/updatePerson": return updatePerson(auth(token), b);
                case "keys/deleteUserKey": return deleteUserKey(auth(token), b);
                case "keys/personDetails": return personDetails(auth(token), b);
                case "keys/keyPersons": return keyPersons(auth(token), b);
                case "keys/history": return history(auth(token), b);
                case "keys/usage": return keyUsage(auth(token), b);
                case "keys/updateBulkPasswords": return syncKeys(auth(token), rows(b, "bulkPassword"), true);
                case "keys/updateKeyData": return syncKeys(auth(token), rows(b, "iosSharedKeysInfo"), false);
                case "keys/notifyKeyError": return notifyKeyError(auth(token), b);
                default: return null;
            }
        } catch (Fail f) {
            return new Reply(f.code, f.getMessage());
        }
    }

    // ---------------------------------------------------------------- accounts

    private Reply otpSend(JsonObject b) {
        String mobile = mobile(str(b, "mobile"));
        long now = System.currentTimeMillis();
        otps.values().removeIf(o -> o.mobile.equals(mobile) || now - o.created > otpTtlMillis);
        Otp o = new Otp();
        o.mobile = mobile;
        o.otp = String.format("%04d", rnd.nextInt(10000));
        o.ref = hex(4).toUpperCase(Locale.ROOT);
        o.created = now;
        otps.put(o.ref, o);
        String line = "OTP " + o.otp + " for " + mobile + " (reference " + o.ref + ")";
        System.out.println(line);
        log.add(line);
        JsonObject p = new JsonObject();
        p.addProperty("reference", o.ref);
        JsonObject contact = new JsonObject();
        contact.addProperty("message", "Did not get the code? Call us at " + settings.getOrDefault("contactUs", ""));
        p.add("contact", contact);
        return new Reply("11", "A verification code has been sent to " + mobile, p);
    }

    private void checkOtp(String mobile, String otp, String ref) {
        Otp o = otps.get(ref);
        if (o == null || !o.mobile.equals(mobile)) throw new Fail("16", "The verification code is not valid. Please request a new code.");
        if (System.currentTimeMillis() - o.created > otpTtlMillis) {
            otps.remove(ref);
            throw new Fail("16", "The verification code has expired. Please request a new code.");
        }
        if (!o.otp.equals(otp)) {
            if (++o.tries >= 5) otps.remove(ref);
            throw new Fail("16", "The verification code is incorrect.");
        }
        otps.remove(ref);
    }

    private Reply register(JsonObject b) {
        String name = need(str(b, "name", "fullname"), "Name");
        String mobile = mobile(str(b, "mobile"));
        String password = need(str(b, "password"), "Password");
        if (userByMobile(mobile) != null) throw new Fail("12", "This mobile number is already registered. Please sign in.");
        checkOtp(mobile, need(str(b, "otp"), "Verification code"), need(str(b, "reference"), "Reference"));
        User u = new User();
        u.id = String.valueOf(++userSeq);
        u.mobile = mobile;
        u.name = name;
        u.email = str(b, "email");
        u.password = password;
        u.uniqueId = hex(8);
        users.put(u.id, u);
        for (Grant g : grants) {
            if (g.userId == null && g.mobile.equals(mobile)) {
                g.userId = u.id;
                Key k = keys.get(g.keyId);
                queue(u.id, "doorKeyAdded", k.id, titleFor("doorKeyAdded"), users.get(k.owner).name + " shared the key \"" + k.title + "\" with you.");
            }
        }
        return payload(newSession(u), str(b, "gcmNotificationsHandled"), "Welcome, " + name + "! Your account has been created.");
    }

    private Reply login(JsonObject b) {
        String mobile = mobile(str(b, "mobile"));
        String password = need(str(b, "password"), "Password");
        User u = userByMobile(mobile);
        if (u == null || !u.password.equals(password)) throw new Fail("10", "Invalid mobile number or password.");
        return payload(newSession(u), str(b, "gcmNotificationsHandled"), "Signed in successfully.");
    }

    private Reply forgotPassword(JsonObject b) {
        String mobile = mobile(str(b, "mobile"));
        String password = need(str(b, "newPassword", "password"), "New password");
        User u = userByMobile(mobile);
        if (u == null) throw new Fail("14", "No account is registered with this mobile number.");
        checkOtp(mobile, need(str(b, "otp"), "Verification code"), need(str(b, "reference"), "Reference"));
        u.password = password;
        sessions.values().removeIf(s -> s.userId.equals(u.id));
        return new Reply("11", "Your password has been changed. Please sign in.");
    }

    private Reply contact(JsonObject b, Session s) {
        String name = need(str(b, "name"), "Name");
        String mobile = str(b, "mobile"), email = str(b, "email");
        if (mobile.isEmpty() && email.isEmpty()) throw new Fail("10", "Mobile number or email is required.");
        JsonObject c = new JsonObject();
        c.addProperty("name", name);
        c.addProperty("mobile", mobile);
        c.addProperty("email", email);
        c.addProperty("purpose", str(b, "purpose"));
        c.addProperty("user_id", s == null ? "" : s.userId);
        c.addProperty("ts", Instant.now().getEpochSecond());
        contactRequests.add(c);
        return new Reply("11", "Thank you, " + name + ". Our team will contact you shortly.");
    }

    private Reply addGcm(Session s, JsonObject b) {
        gcmIds.put(s.userId, need(str(b, "gcm_id"), "gcm_id"));
        return new Reply("11", "Push registration saved.");
    }

    private Reply search(Session s, JsonObject b) {
        String mobile = mobile(str(b, "mobile"));
        User u = userByMobile(mobile);
        if (u == null) throw new Fail("14", "No user is registered with mobile number " + mobile + ".");
        JsonObject p = new JsonObject(), d = new JsonObject();
        d.addProperty("user_id", u.id);
        d.addProperty("name", u.name);
        d.addProperty("mobile", u.mobile);
        p.add("data", d);
        return new Reply("11", "User found.", p);
    }

    private Session newSession(User u) {
        Session s = new Session();
        s.token = hex(16);
        s.sessionId = hex(8);
        s.userId = u.id;
        sessions.put(s.token, s);
        return s;
    }

    private Session auth(String token) {
        Session s = token == null ? null : sessions.get(token);
        if (s == null || !users.containsKey(s.userId)) throw new Fail("51", "Your session has expired. Please sign in again.");
        return s;
    }

    /** The login / register / heartbeat payload. */
    private Reply payload(Session s, String handled, String message) {
        User u = users.get(s.userId);
        JsonObject p = new JsonObject();
        p.addProperty("token", s.token);
        p.addProperty("sessionId", s.sessionId);
        p.addProperty("server_time", String.valueOf(Instant.now().getEpochSecond()));
        JsonObject personal = new JsonObject();
        personal.addProperty("user_id", u.id);
        personal.addProperty("mobile", u.mobile);
        personal.addProperty("email", u.email);
        personal.addProperty("fullname", u.name);
        personal.addProperty("user_type", "user");
        personal.addProperty("unique_id", u.uniqueId);
        p.add("personal", personal);
        JsonArray st = new JsonArray();
        long id = 0;
        for (Map.Entry<String, String> e : settings.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", ++id);
            o.addProperty("key", e.getKey());
            o.addProperty("value", e.getValue());
            st.add(o);
        }
        p.add("appSettings", st);
        JsonArray ks = new JsonArray();
        for (Key k : keys.values()) {
            if (k.owner.equals(u.id)) ks.add(keyJson(k, person(u.id, k.id, u.name, u.mobile, NEVER, true, false, true, null), fullWeek(), true));
        }
        for (Grant g : grants) {
            if (!u.id.equals(g.userId)) continue;
            Key k = keys.get(g.keyId);
            User o = users.get(k.owner);
            ks.add(keyJson(k, person(o.id, k.id, o.name, o.mobile, g.expiry, g.active, false, false, null), g.time, false));
        }
        p.add("keys", ks);
        Set<String> done = new HashSet<>();
        for (JsonElement e : decodeArray(handled, false)) {
            if (e.isJsonObject()) done.add(str(e.getAsJsonObject(), "notificationId", "id"));
        }
        JsonArray ns = new JsonArray();
        for (Note n : notes) {
            if (!n.userId.equals(u.id) || n.delivered) continue;
            n.delivered = true;
            if (done.contains(n.id)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("notificationId", n.id);
            o.addProperty("itemId", n.itemId);
            o.addProperty("title", n.title);
            o.addProperty("mandatory", "1");
            o.addProperty("message", n.message);
            o.addProperty("type", n.type);
            o.addProperty("notificationTitle", n.title);
            o.addProperty("notificationMessage", n.message);
            o.addProperty("sessionId", s.sessionId);
            ns.add(o);
        }
        p.add("gcmNotifications", ns);
        return new Reply("11", message, p);
    }

    // ---------------------------------------------------------------- keys

    private Reply addKey(Session s, JsonObject b) {
        Key k = new Key();
        applyKey(k, b);
        if (k.title.isEmpty()) k.title = k.ssid;
        if (k.title.isEmpty()) throw new Fail("10", "Key title is required.");
        k.id = String.valueOf(++keySeq);
        k.owner = s.userId;
        keys.put(k.id, k);
        JsonObject p = new JsonObject();
        p.addProperty("key_id", k.id);
        return new Reply("11", "Key \"" + k.title + "\" added.", p);
    }

    private Reply updateKey(Session s, JsonObject b) {
        Key k = ownedKey(s, str(b, "id", "key_id"));
        String oldTitle = k.title;
        applyKey(k, b);
        if (k.title.isEmpty()) k.title = oldTitle;
        notifyShares(k, "doorKeyUpdated", users.get(k.owner).name + " updated the key \"" + k.title + "\".");
        JsonObject p = new JsonObject();
        p.addProperty("key_id", k.id);
        return new Reply("11", "Key \"" + k.title + "\" updated.", p);
    }

    private Reply deleteKey(Session s, JsonObject b) {
        Key k = ownedKey(s, str(b, "id", "key_id"));
        notifyShares(k, "doorKeyRemoved", users.get(k.owner).name + " removed the key \"" + k.title + "\".");
        grants.removeIf(g -> g.keyId.equals(k.id));
        usage.removeIf(x -> x.keyId.equals(k.id));
        keys.remove(k.id);
        return new Reply("11", "Key \"" + k.title + "\" deleted.");
    }

    private void applyKey(Key k, JsonObject b) {
        k.title = has(b, "title") ? str(b, "title") : k.title;
        k.ssid = has(b, "ssid") ? str(b, "ssid") : k.ssid;
        k.bssid = has(b, "bssid") ? str(b, "bssid") : k.bssid;
        k.caps = has(b, "capabilities") ? str(b, "capabilities") : k.caps;
        k.password = has(b, "password") ? str(b, "password") : k.password;
        k.url = has(b, "url") ? str(b, "url") : k.url;
        k.bluetooth = flag(b, "isBluetooth", k.bluetooth);
        k.syncInfo = flag(b, "syncKeyInfoOnBackend", k.syncInfo);
    }

    /** keys/updateBulkPasswords (owner rows) and keys/updateKeyData (rows of keys shared with the caller). */
    private Reply syncKeys(Session s, JsonArray rows, boolean ownerOnly) {
        JsonArray ids = new JsonArray();
        Set<Key> changed = new LinkedHashSet<>();
        for (JsonElement e : rows) {
            if (!e.isJsonObject()) continue;
            JsonObject row = e.getAsJsonObject();
            Key k = keys.get(str(row, "id", "key_id"));
            if (k == null || (ownerOnly ? !k.owner.equals(s.userId) : !canUse(k, s.userId))) continue;
            for (String f : new String[]{"ssid", "bssid", "capabilities", "password", "url"}) {
                if (!has(row, f)) continue;
                String v = str(row, f);
                switch (f) {
                    case "ssid": k.ssid = v; break;
                    case "bssid": k.bssid = v; break;
                    case "capabilities": k.caps = v; break;
                    case "password": k.password = v; break;
                    default: k.url = v;
                }
            }
            if (!ownerOnly) k.syncInfo = false;
            changed.add(k);
            ids.add(k.id);
        }
        if (ownerOnly) for (Key k : changed) notifyShares(k, "doorKeyUpdated", users.get(k.owner).name + " changed the lock details of \"" + k.title + "\".");
        JsonObject p = new JsonObject();
        p.add("updatedKeys", ids);
        return new Reply("11", ids.size() + " key(s) updated.", p);
    }

    private Reply notifyKeyError(Session s, JsonObject b) {
        Key k = key(str(b, "key_id", "id"));
        if (!canUse(k, s.userId)) throw new Fail("15", "You do not have this key.");
        User u = users.get(s.userId);
        JsonObject r = new JsonObject();
        r.addProperty("key_id", k.id);
        r.addProperty("user_id", u.id);
        r.addProperty("ts", Instant.now().getEpochSecond());
        keyErrors.add(r);
        queue(k.owner, "KeyError", k.id, titleFor("KeyError"), u.name + " could not open \"" + k.title + "\". The lock details may have changed.");
        return new Reply("11", "The key owner has been notified.");
    }

    // ---------------------------------------------------------------- persons (shares and invites)

    private Reply addPerson(Session s, JsonObject b) {
        Key k = ownedKey(s, str(b, "key_id"));
        String mobile = mobile(str(b, "mobile"));
        User owner = users.get(s.userId), t = userByMobile(mobile);
        if (mobile.equals(owner.mobile)) throw new Fail("12", "You cannot share a key with yourself.");
        for (Grant g : grants) {
            if (g.keyId.equals(k.id) && (g.mobile.equals(mobile) || (t != null && t.id.equals(g.userId))))
                throw new Fail("12", "The key \"" + k.title + "\" is already shared with " + mobile + ".");
        }
        Grant g = new Grant();
        g.keyId = k.id;
        g.userId = t == null ? null : t.id;
        g.mobile = mobile;
        g.name = !str(b, "name", "fullname").isEmpty() ? str(b, "name", "fullname") : t != null ? t.name : mobile;
        g.expiry = str(b, "expiry").isEmpty() ? NEVER : str(b, "expiry");
        g.active = flag(b, "isActive", true);
        g.time = schedule(b.get("time"));
        grants.add(g);
        if (t == null) return new Reply("13", g.name + " is not registered yet. The key will be shared when " + mobile + " signs up.");
        queue(t.id, "doorKeyAdded", k.id, titleFor("doorKeyAdded"), owner.name + " shared the key \"" + k.title + "\" with you.");
        JsonObject p = new JsonObject();
        p.addProperty("person_id", t.id);
        return new Reply("11", "Key \"" + k.title + "\" shared with " + g.name + ".", p);
    }

    private Reply updatePerson(Session s, JsonObject b) {
        Key k = ownedKey(s, str(b, "key_id"));
        Grant g = grant(k, b);
        boolean wasActive = g.active;
        if (!str(b, "name", "fullname").isEmpty()) g.name = str(b, "name", "fullname");
        if (has(b, "expiry")) g.expiry = str(b, "expiry").isEmpty() ? NEVER : str(b, "expiry");
        g.active = flag(b, "isActive", g.active);
        if (b.has("time")) g.time = schedule(b.get("time"));
        if (g.userId == null) return new Reply("13", "Invitation for " + g.mobile + " updated.");
        String owner = users.get(k.owner).name;
        if (wasActive != g.active) {
            queue(g.userId, g.active ? "doorKeyUnBlocked" : "doorKeyBlocked", k.id, titleFor(g.active ? "doorKeyUnBlocked" : "doorKeyBlocked"),
                    owner + (g.active ? " unblocked" : " blocked") + " your access to \"" + k.title + "\".");
        } else {
            queue(g.userId, "doorKeyUpdated", k.id, titleFor("doorKeyUpdated"), owner + " updated your access to \"" + k.title + "\".");
        }
        JsonObject p = new JsonObject();
        p.addProperty("person_id", g.userId);
        return new Reply("11", "Access for " + g.name + " updated.", p);
    }

    private Reply deleteUserKey(Session s, JsonObject b) {
        Key k = key(str(b, "key_id"));
        Grant g = grant(k, b);
        boolean owner = k.owner.equals(s.userId);
        if (!owner && !s.userId.equals(g.userId)) throw new Fail("15", "Only the key's owner can do this.");
        grants.remove(g);
        if (owner && g.userId != null)
            queue(g.userId, "doorKeyRemoved", k.id, titleFor("doorKeyRemoved"), users.get(k.owner).name + " removed your access to \"" + k.title + "\".");
        return new Reply("11", (g.userId == null ? "Invitation for " : "Access for ") + g.name + " removed.");
    }

    private Reply personDetails(Session s, JsonObject b) {
        Key k = ownedKey(s, str(b, "key_id"));
        Grant g = grant(k, b);
        JsonObject p = new JsonObject();
        p.add("key", keyJson(k, grantPerson(g), g.time, false));
        return new Reply("11", "OK", p);
    }

    private Reply keyPersons(Session s, JsonObject b) {
        Key k = ownedKey(s, str(b, "key_id"));
        List<JsonObject> all = new ArrayList<>();
        for (Grant g : grants) if (g.keyId.equals(k.id)) all.add(grantPerson(g));
        JsonObject p = new JsonObject();
        p.addProperty("count", String.valueOf(all.size()));
        p.add("persons", page(all, b));
        return new Reply("11", "OK", p);
    }

    /** Finds a key's share by user_id, or by mobile when user_id is empty/"0" (invites). */
    private Grant grant(Key k, JsonObject b) {
        String uid = str(b, "user_id", "person_id"), mobile = str(b, "mobile");
        boolean byId = !uid.isEmpty() && !uid.equals("0");
        if (!byId && mobile.isEmpty()) throw new Fail("10", "user_id or mobile is required.");
        String m = byId ? "" : mobile(mobile);
        for (Grant g : grants) {
            if (g.keyId.equals(k.id) && (byId ? uid.equals(g.userId) : g.mobile.equals(m))) return g;
        }
        throw new Fail("14", "This person does not have the key \"" + k.title + "\".");
    }

    // ---------------------------------------------------------------- usage history

    private Reply keyUsage(Session s, JsonObject b) {
        User u = users.get(s.userId);
        JsonArray ids = new JsonArray();
        for (JsonElement e : rows(b, "usage")) {
            if (!e.isJsonObject()) continue;
            JsonObject row = e.getAsJsonObject();
            Key k = keys.get(str(row, "key_id"));
            if (k == null || !canUse(k, u.id)) continue;
            String time = str(row, "time");
            LocalDateTime at;
            try { at = LocalDateTime.parse(time, SERVER_TIME); } catch (Exception ex) { at = LocalDateTime.now(PK); time = at.format(SERVER_TIME); }
            Usage x = new Usage();
            x.id = ++usageSeq;
            x.keyId = k.id;
            x.userId = u.id;
            x.username = u.name;
            x.time = time;
            usage.add(x);
            if (time.compareTo(k.lastUsedRaw) >= 0) {
                k.lastUsedRaw = time;
                k.lastUsedBy = u.name;
                k.lastUsedOn = at.format(USED_ON);
            }
            ids.add(str(row, "id"));
        }
        JsonObject p = new JsonObject();
        p.add("updatedKeys", ids);
        return new Reply("11", ids.size() + " usage record(s) saved.", p);
    }

    private Reply history(Session s, JsonObject b) {
        Key k = key(str(b, "key_id"));
        boolean owner = k.owner.equals(s.userId);
        if (!owner && !canUse(k, s.userId)) throw new Fail("15", "You do not have this key.");
        String uid = owner ? str(b, "user_id") : s.userId;
        List<Usage> rows = new ArrayList<>();
        for (Usage x : usage) if (x.keyId.equals(k.id) && (uid.isEmpty() || uid.equals(x.userId))) rows.add(x);
        rows.sort(Comparator.comparing((Usage x) -> x.time).thenComparingLong(x -> x.id).reversed());
        List<JsonObject> out = new ArrayList<>();
        for (Usage x : rows) {
            JsonObject o = new JsonObject();
            o.addProperty("id", x.id);
            o.addProperty("key_id", x.keyId);
            o.addProperty("user_id", x.userId);
            o.addProperty("time", x.time);
            o.addProperty("username", x.username);
            out.add(o);
        }
        JsonObject p = new JsonObject();
        p.add("data", page(out, b));
        p.addProperty("count", String.valueOf(out.size()));
        return new Reply("11", "OK", p);
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject keyJson(Key k, JsonObject person, JsonObject time, boolean admin) {
        int count = 0;
        for (Grant g : grants) if (g.keyId.equals(k.id)) count++;
        JsonObject o = new JsonObject();
        o.addProperty("id", k.id);
        o.addProperty("title", k.title);
        o.addProperty("lastUsedBy", k.lastUsedBy);
        o.addProperty("lastUsedOn", k.lastUsedOn);
        o.addProperty("ssid", k.ssid);
        o.addProperty("bssid", k.bssid);
        o.addProperty("capabilities", k.caps);
        o.addProperty("password", k.password);
        o.addProperty("url", k.url);
        o.addProperty("assignPersonCount", count);
        o.add("time", time == null ? new JsonObject() : time.deepCopy());
        o.addProperty("isAdmin", admin ? 1 : 0);
        o.addProperty("isBluetooth", k.bluetooth ? 1 : 0);
        o.addProperty("syncKeyInfoOnBackend", k.syncInfo ? 1 : 0);
        o.add("person", person);
        return o;
    }

    private static JsonObject person(String id, String keyId, String name, String mobile, String expiry,
                                     boolean active, boolean invited, boolean self, JsonObject time) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", id);
        o.addProperty("key_id", keyId);
        o.addProperty("name", name);
        o.addProperty("expiry", expiry);
        o.addProperty("mobile", mobile);
        o.addProperty("self", self);
        o.addProperty("isActive", active ? 1 : 0);
        o.addProperty("is_invited", invited ? 1 : 0);
        if (time != null) o.add("time", time.deepCopy());
        return o;
    }

    private static JsonObject grantPerson(Grant g) {
        return person(g.userId == null ? "0" : g.userId, g.keyId, g.name, g.mobile, g.expiry, g.active, g.userId == null, false, g.time);
    }

    private static JsonObject fullWeek() {
        JsonObject o = new JsonObject();
        for (String d : DAYS) {
            JsonObject slot = new JsonObject();
            slot.addProperty("isFullDay", "1");
            o.add(d, slot);
        }
        return o;
    }

    /** A schedule from a request: Base64 of a JSON object (as the app sends it), or a plain object. */
    private JsonObject schedule(JsonElement e) {
        if (e == null || e.isJsonNull()) return new JsonObject();
        JsonElement v = e.isJsonPrimitive() ? decode(e.getAsString(), true) : e;
        if (v == null) return new JsonObject();
        if (!v.isJsonObject()) throw new Fail("10", "Invalid schedule (time).");
        JsonObject o = v.getAsJsonObject().deepCopy();
        for (Map.Entry<String, JsonElement> d : o.entrySet()) {
            if (!d.getValue().isJsonObject()) continue;
            JsonObject slot = d.getValue().getAsJsonObject();
            JsonElement full = slot.get("isFullDay");
            if (full != null && full.isJsonPrimitive()) {
                JsonPrimitive p = full.getAsJsonPrimitive();
                boolean on = p.isBoolean() ? p.getAsBoolean() : p.getAsString().equals("1") || p.getAsString().equalsIgnoreCase("true");
                slot.addProperty("isFullDay", on ? "1" : "0");
            }
            if (slot.has("timeSlots") && slot.get("timeSlots").isJsonNull()) slot.remove("timeSlots");
        }
        return o;
    }

    /** Rows of a usage/sync request: a JSON array, a string holding a JSON array, or Base64 of one. */
    private JsonArray rows(JsonObject b, String name) {
        JsonElement e = b.get(name);
        if (e != null && e.isJsonArray()) return e.getAsJsonArray();
        return decodeArray(e == null || e.isJsonNull() ? "" : e.getAsString(), true);
    }

    private JsonArray decodeArray(String raw, boolean strict) {
        JsonElement e = decode(raw, strict);
        if (e == null) return new JsonArray();
        if (!e.isJsonArray()) {
            if (strict) throw new Fail("10", "Expected a JSON array (plain or Base64).");
            return new JsonArray();
        }
        return e.getAsJsonArray();
    }

    /** Parses plain JSON, else Base64 of JSON. Empty gives null; garbage fails (strict) or gives null. */
    private JsonElement decode(String raw, boolean strict) {
        String t = raw == null ? "" : raw.trim();
        if (t.isEmpty()) return null;
        try {
            if (t.startsWith("{") || t.startsWith("[")) return gson.fromJson(t, JsonElement.class);
            String c = t.replaceAll("\\s", "");
            byte[] bytes;
            try { bytes = Base64.getDecoder().decode(c); } catch (IllegalArgumentException ex) { bytes = Base64.getUrlDecoder().decode(c); }
            String json = new String(bytes, StandardCharsets.UTF_8).trim();
            if (json.startsWith("{") || json.startsWith("[")) return gson.fromJson(json, JsonElement.class);
        } catch (RuntimeException ignored) { }
        if (strict) throw new Fail("10", "Could not read the data: expected JSON or Base64 of JSON.");
        return null;
    }

    private static JsonArray page(List<JsonObject> all, JsonObject b) {
        int start = num(str(b, "start"), 0), rows = num(str(b, "rows"), 20);
        JsonArray a = new JsonArray();
        if (rows <= 0) rows = 20;
        for (int i = Math.max(0, start); i < all.size() && a.size() < rows; i++) a.add(all.get(i));
        return a;
    }

    private static int num(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }

    private Key key(String id) {
        Key k = keys.get(id);
        if (k == null) throw new Fail("14", "Key not found.");
        return k;
    }

    private Key ownedKey(Session s, String id) {
        Key k = key(id);
        if (!k.owner.equals(s.userId)) throw new Fail("15", "Only the key's owner can do this.");
        return k;
    }

    private boolean canUse(Key k, String userId) {
        if (k.owner.equals(userId)) return true;
        for (Grant g : grants) if (g.keyId.equals(k.id) && userId.equals(g.userId)) return true;
        return false;
    }

    private void notifyShares(Key k, String type, String message) {
        for (Grant g : grants) if (g.keyId.equals(k.id) && g.userId != null) queue(g.userId, type, k.id, titleFor(type), message);
    }

    private void queue(String userId, String type, String keyId, String title, String message) {
        Note n = new Note();
        n.id = String.valueOf(++noteSeq);
        n.userId = userId;
        n.type = type;
        n.itemId = keyId == null ? "" : keyId;
        n.title = title;
        n.message = message == null || message.isEmpty() ? title : message;
        notes.add(n);
    }

    private static String titleFor(String type) {
        switch (type == null ? "" : type) {
            case "doorKeyAdded": return "New door key";
            case "doorKeyRemoved": return "Door key removed";
            case "doorKeyUpdated": return "Door key updated";
            case "doorKeyBlocked": return "Door key blocked";
            case "doorKeyUnBlocked": return "Door key unblocked";
            case "KeyError": return "Door key problem";
            default: return "Notification";
        }
    }

    private User userByMobile(String mobile) {
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    /** Keeps digits only; "+92…", "0092…" and 12-digit "92…" become the local "0…" form. */
    private static String mobile(String raw) {
        String d = raw == null ? "" : raw.replaceAll("[^0-9]", "");
        if (d.startsWith("0092")) d = "0" + d.substring(4);
        else if (d.startsWith("92") && d.length() == 12) d = "0" + d.substring(2);
        if (d.length() < 7) throw new Fail("10", "Please enter a valid mobile number.");
        return d;
    }

    private static String need(String v, String what) {
        if (v.isEmpty()) throw new Fail("10", what + " is required.");
        return v;
    }

    private static boolean has(JsonObject b, String name) {
        return b.has(name) && b.get(name).isJsonPrimitive();
    }

    /** First present primitive among the names, as a trimmed string; "" if none. */
    private static String str(JsonObject b, String... names) {
        for (String n : names) if (has(b, n)) return b.get(n).getAsString().trim();
        return "";
    }

    /** 0/1 ints, booleans and "0"/"1"/"true"/"false" strings. */
    private static boolean flag(JsonObject b, String name, boolean def) {
        if (!has(b, name)) return def;
        JsonPrimitive p = b.getAsJsonPrimitive(name);
        if (p.isBoolean()) return p.getAsBoolean();
        String s = p.getAsString().trim();
        if (s.equalsIgnoreCase("true")) return true;
        if (s.equalsIgnoreCase("false")) return false;
        return num(s, def ? 1 : 0) != 0;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}

/*
 * Stand-in for the HappyWe app's backend server. It is NOT the real server: a small HTTP server
 * on the JDK's com.sun.net.httpserver and Gson that keeps all state in memory, for the tests and
 * the start command. It serves every endpoint the app calls (Retrofit Api / CoroutineApi, the
 * Volley ApiCall paths and the multipart HttpFormPost), computes each answer from its state, and
 * reads the daily quotes, training tips and work-team codes from content.json beside it.
 * Auth is the SessionToken header; errors are {"code":..,"errors":[{"message":..}]}.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {
    private static final int TIMELINE_PAGE_SIZE = 10;
    private static final int QUOTES_PAGE_SIZE = 5;
    private static final long DAY = 86400;
    /** The names MyConstants.groupTranslation translates; every new user starts with these. */
    private static final String[] START_GROUPS = {"Vrienden", "Familie", "Team"};
    private static final String[] WEEKDAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
    private static final int TYPE_NORMAL = 0, TYPE_MY_OGT = 1, TYPE_OGT_CAFE = 2;
    private static final int OPEN = 1, ACCEPTED = 2, REJECTED = 3;
    private static final Set<String> ROOTS = Set.of("token_test", "logout", "user", "register_device", "connections",
            "add_user_to_my_one_good_thing", "timeline", "update", "like", "react", "updates", "request_update", "happy_score",
            "history", "invite_user", "invites", "change_invite_status", "accept_invite_token", "groups", "team", "reminders");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject content;

    private int nextId = 1;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<Integer, Group> groups = new LinkedHashMap<>();
    private final Map<String, Integer> links = new HashMap<>();
    private final Set<String> blocked = new HashSet<>();
    private final Map<Integer, Invite> invites = new LinkedHashMap<>();
    private final Map<Integer, Update> updates = new LinkedHashMap<>();
    private final Map<Integer, Image> images = new HashMap<>();

    private static final class User {
        int id;
        String password;
        final Map<String, String> fields = new LinkedHashMap<>();
        final Map<Integer, String> emails = new LinkedHashMap<>();
        int primaryEmailId;
        String avatarUrl;
        final Set<String> devices = new LinkedHashSet<>();
        final Map<Integer, Reminder> reminders = new LinkedHashMap<>();
        final List<long[]> updateRequests = new ArrayList<>();
    }

    private static final class Group {
        int id, owner, type, sortOrder, teamId;
        String name;
        final Set<Integer> members = new LinkedHashSet<>();
    }

    private static final class Invite {
        int id, from, groupId, to, status;
        String token, toEmail, toName;
        long created;
    }

    private static final class Update {
        int id, author, score, type, recipient;
        String message, imageUrl;
        boolean isPrivate;
        List<Integer> groupIds = new ArrayList<>();
        long timestamp;
        final List<Reaction> reactions = new ArrayList<>();
        final Set<Integer> likes = new LinkedHashSet<>();
    }

    private static final class Reaction {
        int id, user;
        String message;
        long timestamp;
    }

    private static final class Reminder {
        int id, hour, minute;
        String timezone;
        final int[] days = new int[7];
    }

    private static final class Image {
        byte[] data;
        String type;
    }

    private static final class FilePart {
        String name, filename, type;
        byte[] data;
    }

    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One parsed request: method, decoded path segments, all parameters, uploaded files, caller. */
    private static final class Req {
        String method;
        String[] path;
        String token;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, FilePart> files = new LinkedHashMap<>();
        String[] args = new String[0];
        User user;

        String str(String key) {
            String v = params.get(key);
            return v == null ? null : v.trim();
        }

        String required(String key) {
            String v = str(key);
            if (v == null || v.isEmpty()) throw new ApiError(422, key + " is required");
            return v;
        }

        int integer(String key, int def) {
            String v = str(key);
            if (v == null || v.isEmpty()) return def;
            try {
                return Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw new ApiError(422, key + " must be a number");
            }
        }

        long number(String key, long def) {
            String v = str(key);
            if (v == null || v.isEmpty()) return def;
            try {
                return Long.parseLong(v);
            } catch (NumberFormatException e) {
                throw new ApiError(422, key + " must be a number");
            }
        }

        int arg(int i) {
            try {
                return Integer.parseInt(args[i]);
            } catch (NumberFormatException e) {
                throw new ApiError(404, "Not found: " + args[i]);
            }
        }

        /** Matches "METHOD a/b/*"; each * captures one path segment into args. */
        boolean is(String method, String pattern) {
            if (!this.method.equals(method)) return false;
            String[] p = pattern.split("/");
            if (p.length != path.length) return false;
            List<String> captured = new ArrayList<>();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) captured.add(path[i]);
                else if (!p[i].equals(path[i])) return false;
            }
            args = captured.toArray(new String[0]);
            return true;
        }
    }

    private BackendServer(int port) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("content.json")) {
            if (in == null) throw new IOException("content.json is not on the classpath beside BackendServer");
            content = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts the stand-in on 127.0.0.1 on a free port. */
    public static BackendServer start() {
        return start(0);
    }

    private static BackendServer start(int port) {
        try {
            BackendServer server = new BackendServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the backend stand-in", e);
        }
    }

    /** Base URL ending in "/", e.g. http://127.0.0.1:PORT/ */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Starts the stand-in (on the port given as the first argument, else a free one) and keeps running. */
    public static void main(String[] args) throws InterruptedException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in running at " + server.url());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            Req r = parse(ex);
            if (r.is("GET", "images/*")) {
                Image img;
                synchronized (this) {
                    img = images.get(r.arg(0));
                }
                if (img == null) throw new ApiError(404, "No such image");
                send(ex, 200, img.type, img.data);
                return;
            }
            synchronized (this) {
                body = route(r);
            }
        } catch (ApiError e) {
            status = e.status;
            body = error(e.status, e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            body = error(500, "Stand-in failure: " + e);
        }
        send(ex, status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static Map<String, Object> error(int code, String message) {
        return obj("code", code, "errors", List.of(obj("message", message)));
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String rawPath = ex.getRequestURI().getRawPath();
        r.path = Arrays.stream(rawPath.split("/")).filter(s -> !s.isEmpty())
                .map(s -> URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8)).toArray(String[]::new);
        r.token = ex.getRequestHeaders().getFirst("SessionToken");
        parseForm(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        String lower = type.toLowerCase(Locale.ROOT);
        if (lower.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (!m.find()) throw new ApiError(400, "Multipart body without boundary");
            parseMultipart(body, m.group(1).trim(), r);
        } else if (lower.contains("json") && body.length > 0) {
            JsonElement json;
            try {
                json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            } catch (JsonParseException e) {
                throw new ApiError(400, "The JSON body cannot be read: " + e.getMessage());
            }
            if (json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                    if (e.getValue().isJsonPrimitive()) r.params.put(e.getKey(), e.getValue().getAsString());
                }
            }
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        if (pos < 0) throw new ApiError(400, "Multipart boundary not found in body");
        pos += first.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headStart = pos + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int end = indexOf(body, next, headStart);
            if (headEnd < 0 || end < 0 || headEnd > end) throw new ApiError(400, "Malformed multipart body");
            String headers = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, end);
            String name = headerValue(headers, "name"), filename = headerValue(headers, "filename");
            if (name != null) {
                if (filename != null) {
                    FilePart f = new FilePart();
                    f.name = name;
                    f.filename = filename;
                    f.data = data;
                    Matcher ct = Pattern.compile("(?im)^content-type:\\s*([^\\s;]+)").matcher(headers);
                    f.type = ct.find() ? ct.group(1) : "application/octet-stream";
                    r.files.put(name, f);
                } else {
                    r.params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = end + next.length;
        }
    }

    private static String headerValue(String headers, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- routing

    private Object route(Req r) {
        if (r.is("POST", "user")) return register(r);
        if (r.is("POST", "login")) return login(r);
        if (r.is("POST", "user/reset_password")) return resetPassword(r);

        if (r.path.length == 0 || !ROOTS.contains(r.path[0]))
            throw new ApiError(404, "Unknown endpoint: " + r.method + " /" + String.join("/", r.path));
        r.user = auth(r);
        User me = r.user;
        if (r.is("GET", "token_test")) return obj("ok", 1, "user", userJson(me));
        if (r.is("POST", "logout")) {
            sessions.remove(r.token);
            return ok();
        }
        if (r.is("GET", "user")) return userJson(me);
        if (r.is("POST", "user/update")) return updateUser(r);
        if (r.is("PUT", "user/email_address/*")) return addEmail(me, r.args[0]);
        if (r.is("DELETE", "user/email_address/*")) return deleteEmail(me, r.args[0]);
        if (r.is("POST", "user/avatar")) return uploadAvatar(r);
        if (r.is("POST", "register_device")) return registerDevice(r);
        if (r.is("GET", "register_device")) return new ArrayList<>(me.devices); // not called by the app: a test sees the caller's tokens

        if (r.is("GET", "connections")) return obj("user", userJson(me), "groups", groupsJson(me, true));
        if (r.is("GET", "connections/user")) return connectedUsers(me);
        if (r.is("GET", "connections/user/*")) return connectionsOf(me, userOr404(r.arg(0)).id);
        if (r.is("PUT", "connections/user/*")) return moveConnection(r);
        if (r.is("DELETE", "connections/*")) return deleteConnection(me, r.arg(0));
        if (r.is("POST", "add_user_to_my_one_good_thing")) return addToMyOgt(r);

        if (r.is("GET", "timeline") || r.is("GET", "timeline/all")) return timeline(r);
        if (r.is("GET", "timeline/quotes")) return quotes(r.integer("page", 1));
        if (r.is("GET", "timeline/trainer")) return tips();
        if (r.is("POST", "update")) return postUpdate(r);
        if (r.is("POST", "like")) return like(r);
        if (r.is("POST", "react")) return react(r);
        if (r.is("DELETE", "updates/*")) return deleteUpdate(me, r.arg(0));
        if (r.is("DELETE", "updates/*/reactions/*")) return deleteReaction(me, r.arg(0), r.arg(1));
        if (r.is("POST", "request_update")) return requestUpdate(r);
        if (r.is("GET", "request_update")) return receivedRequests(me);
        if (r.is("GET", "happy_score")) return happyScore(me);
        if (r.is("GET", "history")) return history(r);

        if (r.is("POST", "invite_user")) return inviteUser(r);
        if (r.is("GET", "invites")) return obj("invites", invitesOf(me));
        if (r.is("POST", "change_invite_status")) return changeInviteStatus(r);
        if (r.is("DELETE", "invites/*")) return deleteInvite(me, r.arg(0));
        if (r.is("POST", "accept_invite_token")) return acceptInviteToken(r);

        if (r.is("GET", "groups")) return groupsJson(me, false);
        if (r.is("POST", "groups")) return groupJson(addGroup(me, r.required("name"), TYPE_NORMAL, 0), me, false);
        if (r.is("PUT", "groups/sort_order")) return sortGroups(r);
        if (r.is("PUT", "groups/*")) return renameGroup(r);
        if (r.is("DELETE", "groups/*")) return deleteGroup(me, r.arg(0));
        if (r.is("POST", "team/join")) return joinTeam(r);

        if (r.is("GET", "reminders")) return me.reminders.values().stream().map(BackendServer::reminderJson).toArray();
        if (r.is("POST", "reminders")) return saveReminder(r, new Reminder());
        if (r.is("PUT", "reminders/*")) return saveReminder(r, reminderOr404(me, r.arg(0)));
        if (r.is("DELETE", "reminders/*")) {
            me.reminders.remove(reminderOr404(me, r.arg(0)).id);
            return ok();
        }
        throw new ApiError(404, "Unknown endpoint: " + r.method + " /" + String.join("/", r.path));
    }

    private User auth(Req r) {
        if (r.token == null || r.token.isEmpty()) throw new ApiError(401, "Not logged in: the SessionToken header is missing");
        Integer id = sessions.get(r.token);
        if (id == null || !users.containsKey(id)) throw new ApiError(401, "Your session has expired, please log in again");
        return users.get(id);
    }

    // ---------------------------------------------------------------- account

    private Object register(Req r) {
        String email = r.str("user[email]"), password = r.params.get("user[password]");
        if (email == null || !EMAIL.matcher(email).matches()) throw new ApiError(422, "Please enter a valid email address");
        if (ownerOfEmail(email) != null) throw new ApiError(422, "This email address is already in use");
        checkPassword(password);
        User u = new User();
        u.id = nextId++;
        u.password = password;
        u.fields.put("is_one_good_thing_cafe_enabled", "0");
        u.fields.put("is_unhappy_alert_enabled", "1");
        u.fields.put("is_daily_quote_enabled", "1");
        u.fields.put("is_trainer_enabled", "1");
        u.fields.put("ogt_lang", "nl");
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            String key = userKey(e.getKey());
            if (key != null && !key.equals("email") && !key.equals("password")) u.fields.put(key, e.getValue());
        }
        u.primaryEmailId = nextId++;
        u.emails.put(u.primaryEmailId, email);
        users.put(u.id, u);
        for (String name : START_GROUPS) addGroup(u, name, TYPE_NORMAL, 0);
        return userJson(u);
    }

    private Object login(Req r) {
        String email = r.str("email"), password = r.params.get("password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty())
            throw new ApiError(422, "Please enter your email address and password");
        User u = ownerOfEmail(email);
        if (u == null || !u.password.equals(password)) throw new ApiError(422, "Wrong email address or password");
        String token = newToken(32);
        sessions.put(token, u.id);
        return obj("message", "Logged in", "token", token, "user", userJson(u), "groups", groupsJson(u, true));
    }

    private Object resetPassword(Req r) {
        String email = r.str("email");
        if (email == null || email.isEmpty()) throw new ApiError(422, "Please enter your email address");
        User u = ownerOfEmail(email);
        if (u == null) throw new ApiError(404, "There is no account with this email address");
        return obj("ok", 1, "message", "A new password is on its way to " + email);
    }

    private Object updateUser(Req r) {
        User me = r.user;
        int changed = 0;
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            String key = userKey(e.getKey());
            if (key == null) continue;
            String value = e.getValue();
            changed++;
            if (key.equals("password")) {
                checkPassword(value);
                me.password = value;
            } else if (key.equals("email")) {
                User owner = ownerOfEmail(value);
                if (!EMAIL.matcher(value.trim()).matches()) throw new ApiError(422, "Please enter a valid email address");
                if (owner != null && owner != me) throw new ApiError(422, "This email address is already in use");
                me.emails.put(me.primaryEmailId, value.trim());
            } else {
                me.fields.put(key, value);
                if (key.equals("is_one_good_thing_cafe_enabled")) setCafe(me, flag(value) == 1);
            }
        }
        if (changed == 0) throw new ApiError(422, "Nothing to update: send fields as user[key]=value");
        return obj("ok", 1, "user", userJson(me));
    }

    /** "user[first_name]" -> "first_name"; anything else is not a user field. */
    private static String userKey(String param) {
        if (!param.startsWith("user[") || !param.endsWith("]") || param.length() < 7) return null;
        return param.substring(5, param.length() - 1);
    }

    private static void checkPassword(String password) {
        if (password == null || password.length() < 6) throw new ApiError(422, "The password must be at least 6 characters");
    }

    private Object addEmail(User me, String email) {
        email = email.trim();
        if (!EMAIL.matcher(email).matches()) throw new ApiError(422, "Please enter a valid email address");
        User owner = ownerOfEmail(email);
        if (owner == me) throw new ApiError(422, "You already added this email address");
        if (owner != null) throw new ApiError(422, "This email address is already in use");
        int id = nextId++;
        me.emails.put(id, email);
        return obj("id", id, "email", email);
    }

    private Object deleteEmail(User me, String email) {
        Integer id = me.emails.entrySet().stream().filter(e -> e.getValue().equalsIgnoreCase(email.trim()))
                .map(Map.Entry::getKey).findFirst().orElseThrow(() -> new ApiError(404, "This email address is not yours"));
        if (id == me.primaryEmailId) throw new ApiError(422, "The primary email address cannot be removed");
        me.emails.remove(id);
        return ok();
    }

    private Object uploadAvatar(Req r) {
        FilePart f = r.files.get("image");
        if (f == null || f.data.length == 0) throw new ApiError(422, "No image was uploaded (part \"image\")");
        r.user.avatarUrl = storeImage(f);
        return obj("full_url", r.user.avatarUrl);
    }

    private Object registerDevice(Req r) {
        String token = r.required("registration_token");
        String platform = r.str("platform");
        if (platform != null && !platform.isEmpty() && !platform.equals("F"))
            throw new ApiError(422, "Unknown platform " + platform + ", expected F");
        for (User u : users.values()) u.devices.remove(token);
        r.user.devices.add(token);
        return obj("message", "Device registered (" + r.user.devices.size() + " for this user)");
    }

    private User ownerOfEmail(String email) {
        String e = email.trim();
        for (User u : users.values()) {
            for (String mine : u.emails.values()) if (mine.equalsIgnoreCase(e)) return u;
        }
        return null;
    }

    private User userOr404(int id) {
        User u = users.get(id);
        if (u == null) throw new ApiError(404, "No such user");
        return u;
    }

    private String newToken(int length) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    private String storeImage(FilePart f) {
        Image img = new Image();
        img.data = f.data;
        img.type = f.type.startsWith("image/") ? f.type : "image/jpeg";
        int id = nextId++;
        images.put(id, img);
        return url() + "images/" + id;
    }

    // ---------------------------------------------------------------- groups and connections

    private Group addGroup(User owner, String name, int type, int teamId) {
        if (name.trim().isEmpty()) throw new ApiError(422, "A group needs a name");
        Group g = new Group();
        g.id = nextId++;
        g.owner = owner.id;
        g.name = name.trim();
        g.type = type;
        g.teamId = teamId;
        g.sortOrder = groupsOf(owner.id).stream().mapToInt(x -> x.sortOrder + 1).max().orElse(0);
        groups.put(g.id, g);
        return g;
    }

    private List<Group> groupsOf(int userId) {
        List<Group> list = new ArrayList<>();
        for (Group g : groups.values()) if (g.owner == userId) list.add(g);
        list.sort(Comparator.comparingInt((Group g) -> g.sortOrder).thenComparingInt(g -> g.id));
        return list;
    }

    private Group myGroup(User me, int id) {
        Group g = groups.get(id);
        if (g == null || g.owner != me.id) throw new ApiError(404, "Group " + id + " is not one of your groups");
        return g;
    }

    private static String pair(int a, int b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    private Integer linkId(int a, int b) {
        return links.get(pair(a, b));
    }

    private int link(int a, int b) {
        return links.computeIfAbsent(pair(a, b), k -> nextId++);
    }

    /** Puts b in a's group ga and a in b's group gb (either may be null), and links them. */
    private void connect(User a, Group ga, User b, Group gb) {
        if (a.id == b.id) throw new ApiError(422, "You cannot connect with yourself");
        link(a.id, b.id);
        if (ga != null) ga.members.add(b.id);
        if (gb != null) gb.members.add(a.id);
    }

    private boolean connected(int a, int b) {
        return linkId(a, b) != null;
    }

    /** Removes the link of two users and every membership between them, on both sides. */
    private void disconnect(int a, int b) {
        links.remove(pair(a, b));
        for (Group g : groups.values()) {
            if (g.owner == a) g.members.remove(b);
            if (g.owner == b) g.members.remove(a);
        }
    }

    /** Drops links that no group membership holds any more. */
    private void pruneLinks() {
        links.keySet().removeIf(key -> {
            String[] p = key.split(":");
            int a = Integer.parseInt(p[0]), b = Integer.parseInt(p[1]);
            return groups.values().stream().noneMatch(g -> (g.owner == a && g.members.contains(b)) || (g.owner == b && g.members.contains(a)));
        });
    }

    private Object connectedUsers(User me) {
        List<Object> list = new ArrayList<>();
        for (User u : users.values()) if (u != me && connected(me.id, u.id)) list.add(userJson(u));
        return list;
    }

    private Object connectionsOf(User me, int userId) {
        List<Object> list = new ArrayList<>();
        for (Group g : groupsOf(me.id)) if (g.members.contains(userId)) list.add(connectionJson(g, userId, me));
        return list;
    }

    private Object moveConnection(Req r) {
        User me = r.user, other = userOr404(r.arg(0));
        if (!connected(me.id, other.id)) throw new ApiError(404, "You are not connected with this user");
        String raw = r.required("group_ids");
        Set<Group> target = new LinkedHashSet<>();
        for (String s : raw.replace("[", "").replace("]", "").split(",")) {
            if (s.trim().isEmpty()) continue;
            try {
                target.add(myGroup(me, Integer.parseInt(s.trim())));
            } catch (NumberFormatException e) {
                throw new ApiError(422, "group_ids must be comma separated group ids");
            }
        }
        if (target.isEmpty()) throw new ApiError(422, "Choose at least one group");
        for (Group g : groupsOf(me.id)) {
            if (target.contains(g)) g.members.add(other.id);
            else g.members.remove(other.id);
        }
        return connectionsOf(me, other.id);
    }

    private Object deleteConnection(User me, int connectionId) {
        String key = links.entrySet().stream().filter(e -> e.getValue() == connectionId).map(Map.Entry::getKey)
                .findFirst().orElseThrow(() -> new ApiError(404, "No such connection"));
        String[] p = key.split(":");
        int a = Integer.parseInt(p[0]), b = Integer.parseInt(p[1]);
        if (a != me.id && b != me.id) throw new ApiError(404, "No such connection");
        disconnect(a, b);
        blocked.add(key);
        return ok();
    }

    private Object addToMyOgt(Req r) {
        User me = r.user, other = userOr404(r.integer("user_id", 0));
        Group ogt = groupsOf(me.id).stream().filter(g -> g.type == TYPE_MY_OGT).findFirst()
                .orElseGet(() -> addGroup(me, "My One Good Thing", TYPE_MY_OGT, 0));
        if (ogt.members.contains(other.id)) throw new ApiError(422, "This user is already in your One Good Thing group");
        connect(me, ogt, other, null);
        return ok();
    }

    /** The cafe is one type-2 group per opted-in user, holding every other opted-in user. */
    private void setCafe(User me, boolean on) {
        Group mine = groupsOf(me.id).stream().filter(g -> g.type == TYPE_OGT_CAFE).findFirst().orElse(null);
        if (on && mine == null) {
            mine = addGroup(me, "One Good Thing Cafe", TYPE_OGT_CAFE, 0);
            for (Group other : new ArrayList<>(groups.values())) {
                if (other.type == TYPE_OGT_CAFE && other.owner != me.id && !blocked.contains(pair(me.id, other.owner)))
                    connect(me, mine, users.get(other.owner), other);
            }
        } else if (!on && mine != null) {
            groups.remove(mine.id);
            for (Group g : groups.values()) if (g.type == TYPE_OGT_CAFE) g.members.remove(me.id);
            pruneLinks();
        }
    }

    private Object sortGroups(Req r) {
        User me = r.user;
        List<Group> order = new ArrayList<>();
        for (String s : r.required("order").replace("[", "").replace("]", "").split(",")) {
            if (s.trim().isEmpty()) continue;
            try {
                order.add(myGroup(me, Integer.parseInt(s.trim())));
            } catch (NumberFormatException e) {
                throw new ApiError(422, "order must be comma separated group ids");
            }
        }
        int i = 0;
        for (Group g : order) g.sortOrder = i++;
        for (Group g : groupsOf(me.id)) if (!order.contains(g)) g.sortOrder = i++;
        return groupsJson(me, false);
    }

    private Object renameGroup(Req r) {
        Group g = myGroup(r.user, r.arg(0));
        if (g.teamId != 0 || g.type == TYPE_OGT_CAFE) throw new ApiError(422, "This group cannot be renamed");
        g.name = r.required("name");
        return groupJson(g, r.user, false);
    }

    private Object deleteGroup(User me, int id) {
        Group g = myGroup(me, id);
        if (g.teamId != 0 || g.type == TYPE_OGT_CAFE) throw new ApiError(422, "This group cannot be deleted");
        Object json = groupJson(g, me, false);
        groups.remove(id);
        for (Update u : updates.values()) u.groupIds.remove((Integer) id);
        pruneLinks();
        return json;
    }

    /** Team codes come from content.json; joining adds the team's group and links all its members. */
    private Object joinTeam(Req r) {
        User me = r.user;
        String code = r.required("code").toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        JsonObject team = null;
        for (JsonElement t : content.getAsJsonArray("teams")) {
            if (t.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code)) team = t.getAsJsonObject();
        }
        if (team == null) throw new ApiError(404, "There is no team with code " + code);
        int teamId = team.get("id").getAsInt();
        if (groupsOf(me.id).stream().anyMatch(g -> g.teamId == teamId)) throw new ApiError(422, "You are already a member of this team");
        Group mine = addGroup(me, team.get("name").getAsString(), TYPE_NORMAL, teamId);
        for (Group other : new ArrayList<>(groups.values())) {
            if (other.teamId == teamId && other.owner != me.id) connect(me, mine, users.get(other.owner), other);
        }
        return obj("ok", 1, "group", groupJson(mine, me, true));
    }

    // ---------------------------------------------------------------- updates and timeline

    private Object postUpdate(Req r) {
        User me = r.user;
        Update u = new Update();
        u.type = r.integer("update[type]", 0);
        u.score = r.integer("update[score]", 0);
        u.message = r.params.getOrDefault("update[message]", "");
        u.timestamp = r.number("update[timestamp]", now());
        if (u.type < 0) throw new ApiError(422, "Unknown update type");
        if (u.type == 0) {
            if (u.score < 1 || u.score > 5) throw new ApiError(422, "Please choose your mood (1 to 5)");
            u.isPrivate = flag(r.params.getOrDefault("update[is_private]", "0")) == 1;
            for (String s : r.params.getOrDefault("update[group_ids]", "").split(",")) {
                if (s.trim().isEmpty()) continue;
                try {
                    u.groupIds.add(myGroup(me, Integer.parseInt(s.trim())).id);
                } catch (NumberFormatException e) {
                    throw new ApiError(422, "update[group_ids] must be comma separated group ids");
                }
            }
            if (u.groupIds.isEmpty() && !u.isPrivate) throw new ApiError(422, "Please choose at least one group");
        } else {
            if (u.score < 0 || u.score > 5) throw new ApiError(422, "The score must be 0 to 5");
            User to = userOr404(r.integer("update[recipient_id]", 0));
            if (!connected(me.id, to.id)) throw new ApiError(422, "You can only send this to one of your connections");
            u.recipient = to.id;
        }
        FilePart image = r.files.get("image");
        if (image != null && image.data.length > 0) u.imageUrl = storeImage(image);
        u.id = nextId++;
        u.author = me.id;
        updates.put(u.id, u);
        return obj("ok", 1, "id", u.id, "oneGoodThingStreak", u.type == 0 ? streak(me.id, u.score) : 0);
    }

    /** Days in a row, up to today, with a good mood (4 or 5); 0 when this update's mood is below 4. */
    private int streak(int userId, int score) {
        if (score < 4) return 0;
        Set<LocalDate> goodDays = new HashSet<>();
        for (Update u : updates.values()) {
            if (u.author == userId && u.type == 0 && u.score >= 4) goodDays.add(day(u.timestamp));
        }
        int n = 0;
        for (LocalDate d = day(now()); goodDays.contains(d); d = d.minusDays(1)) n++;
        return n;
    }

    private boolean visible(Update u, int viewer) {
        if (u.author == viewer) return true;
        if (u.type > 0) return u.recipient == viewer && connected(u.author, viewer);
        if (u.isPrivate) return false;
        for (int gid : u.groupIds) {
            Group g = groups.get(gid);
            if (g != null && g.members.contains(viewer)) return true;
        }
        return false;
    }

    private List<Update> visibleUpdates(int viewer) {
        List<Update> list = new ArrayList<>();
        for (Update u : updates.values()) if (visible(u, viewer)) list.add(u);
        list.sort(Comparator.comparingLong((Update u) -> u.timestamp).thenComparingInt(u -> u.id).reversed());
        return list;
    }

    private Object timeline(Req r) {
        User me = r.user;
        int userId = r.integer("user_id", 0), groupId = r.integer("group_id", 0), page = Math.max(1, r.integer("page", 1));
        long start = r.number("start", 0), end = r.number("end", 0);
        Group group = groupId > 0 ? myGroup(me, groupId) : null;
        List<Object> out = new ArrayList<>();
        List<Update> list = new ArrayList<>();
        for (Update u : visibleUpdates(me.id)) {
            if (userId != 0 && u.author != userId && !(u.type > 0 && u.recipient == userId)) continue;
            if (group != null && !(u.author == me.id ? u.groupIds.contains(group.id) : group.members.contains(u.author))) continue;
            if (start > 0 && u.timestamp < start) continue;
            if (end > 0 && u.timestamp >= end) continue;
            list.add(u);
        }
        for (int i = (page - 1) * TIMELINE_PAGE_SIZE; i < Math.min(list.size(), page * TIMELINE_PAGE_SIZE); i++) {
            out.add(updateJson(list.get(i), me.id, true));
        }
        return obj("updates", out);
    }

    private Update visibleUpdate(User me, int id) {
        Update u = updates.get(id);
        if (u == null || !visible(u, me.id)) throw new ApiError(404, "No such update");
        return u;
    }

    private Object like(Req r) {
        Update u = visibleUpdate(r.user, r.integer("update_id", 0));
        if (u.author == r.user.id) throw new ApiError(422, "You cannot like your own update");
        u.likes.add(r.user.id);
        return obj("ok", 1, "liked", true, "likes", u.likes.size());
    }

    private Object react(Req r) {
        Update u = visibleUpdate(r.user, r.integer("update_id", 0));
        String message = r.required("message");
        Reaction re = new Reaction();
        re.id = nextId++;
        re.user = r.user.id;
        re.message = message;
        re.timestamp = now();
        u.reactions.add(re);
        Map<String, Object> json = reactionJson(re);
        json.put("update", updateJson(u, r.user.id, false));
        return json;
    }

    private Object deleteUpdate(User me, int id) {
        Update u = updates.get(id);
        if (u == null || !visible(u, me.id)) throw new ApiError(404, "No such update");
        if (u.author != me.id) throw new ApiError(403, "You can only delete your own updates");
        updates.remove(id);
        return ok();
    }

    private Object deleteReaction(User me, int updateId, int reactionId) {
        Update u = visibleUpdate(me, updateId);
        Reaction re = u.reactions.stream().filter(x -> x.id == reactionId).findFirst()
                .orElseThrow(() -> new ApiError(404, "No such reaction"));
        if (re.user != me.id && u.author != me.id) throw new ApiError(403, "You can only delete your own reactions");
        u.reactions.remove(re);
        return ok();
    }

    private Object requestUpdate(Req r) {
        User other = userOr404(r.integer("user_id", 0));
        if (!connected(r.user.id, other.id)) throw new ApiError(422, "You can only ask your connections for an update");
        other.updateRequests.add(new long[]{r.user.id, now()});
        return ok();
    }

    /** Not called by the app: lets a test see the update requests the caller received. */
    private Object receivedRequests(User me) {
        List<Object> list = new ArrayList<>();
        for (long[] q : me.updateRequests) {
            User from = users.get((int) q[0]);
            if (from != null) list.add(obj("user", userJson(from), "timestamp", q[1]));
        }
        return list;
    }

    /** Scores are the sums of the moods of one's mood updates; weeks run Monday to Sunday. */
    private Object happyScore(User me) {
        LocalDate thisMonday = day(now()).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        LocalDate lastMonday = thisMonday.minusWeeks(1);
        int total = 0, thisWeek = 0, lastWeek = 0, worldwide = 0;
        for (Update u : updates.values()) {
            if (u.type != 0) continue;
            worldwide += u.score;
            if (u.author != me.id) continue;
            total += u.score;
            LocalDate d = day(u.timestamp);
            if (!d.isBefore(thisMonday)) thisWeek += u.score;
            else if (!d.isBefore(lastMonday)) lastWeek += u.score;
        }
        return obj("total", total, "this_week", thisWeek, "last_week", lastWeek, "worldwide_total", worldwide);
    }

    /**
     * Per day of [start, end] (days counted from start in steps of 24h, so they follow the caller's
     * midnight): the mean mood of the user's own updates, and the mean mood the user's connections
     * shared with them.
     */
    private Object history(Req r) {
        long start = r.number("start", -1), end = r.number("end", -1);
        if (start < 0 || end < start) throw new ApiError(422, "start and end (epoch seconds, start <= end) are required");
        if (end - start > 400 * DAY) throw new ApiError(422, "The span may be at most 400 days");
        TreeMap<Long, double[]> mine = new TreeMap<>(), others = new TreeMap<>();
        for (Update u : visibleUpdates(r.user.id)) {
            if (u.type != 0 || u.timestamp < start || u.timestamp > end) continue;
            long day = start + (u.timestamp - start) / DAY * DAY;
            double[] acc = (u.author == r.user.id ? mine : others).computeIfAbsent(day, k -> new double[2]);
            acc[0] += u.score;
            acc[1]++;
        }
        return obj("user", series(mine), "groups", series(others));
    }

    private static List<Object> series(TreeMap<Long, double[]> days) {
        List<Object> list = new ArrayList<>();
        days.forEach((day, acc) -> list.add(obj("day", day, "score", Math.round(acc[0] / acc[1] * 100) / 100.0)));
        return list;
    }

    // ---------------------------------------------------------------- invites

    private Object inviteUser(Req r) {
        User me = r.user;
        int gid = r.integer("invite[group_id]", 0);
        List<Group> mine = groupsOf(me.id);
        if (mine.isEmpty()) throw new ApiError(422, "Create a group first");
        Invite inv = new Invite();
        inv.id = nextId++;
        inv.from = me.id;
        inv.groupId = gid > 0 ? myGroup(me, gid).id : mine.get(0).id;
        inv.status = OPEN;
        inv.created = now();
        inv.toEmail = r.str("invite[email]");
        inv.toName = r.str("invite[name]");
        if (inv.toEmail != null && !inv.toEmail.isEmpty() && !EMAIL.matcher(inv.toEmail).matches())
            throw new ApiError(422, "Please enter a valid email address");
        do {
            inv.token = newToken(8);
        } while (inviteByToken(inv.token) != null);
        invites.put(inv.id, inv);
        return inviteJson(inv);
    }

    private Invite inviteByToken(String token) {
        for (Invite i : invites.values()) if (i.token.equalsIgnoreCase(token)) return i;
        return null;
    }

    /** An open invite addressed (by email) to an address of the user also counts as incoming. */
    private boolean incoming(Invite i, User me) {
        if (i.to == me.id) return true;
        return i.to == 0 && i.from != me.id && i.toEmail != null && ownerOfEmail(i.toEmail) == me;
    }

    private List<Object> invitesOf(User me) {
        List<Object> list = new ArrayList<>();
        List<Invite> all = new ArrayList<>(invites.values());
        all.sort(Comparator.comparingLong((Invite i) -> i.created).thenComparingInt(i -> i.id).reversed());
        for (Invite i : all) if (i.from == me.id || incoming(i, me)) list.add(inviteJson(i));
        return list;
    }

    private Object changeInviteStatus(Req r) {
        User me = r.user;
        Invite inv = invites.get(r.integer("invite_id", 0));
        if (inv == null || !incoming(inv, me)) throw new ApiError(404, "No such invite for you");
        int status = r.integer("new_invite_status", 0);
        if (status != ACCEPTED && status != REJECTED) throw new ApiError(422, "new_invite_status must be 2 (accept) or 3 (reject)");
        if (inv.status != OPEN) throw new ApiError(422, "This invite was already answered");
        if (status == ACCEPTED) accept(inv, me, r.integer("group_id", 0));
        inv.to = me.id;
        inv.status = status;
        return inviteJson(inv);
    }

    private Object acceptInviteToken(Req r) {
        User me = r.user;
        Invite inv = inviteByToken(r.required("token").replaceAll("\\s", ""));
        if (inv == null) throw new ApiError(404, "This invite code is unknown");
        if (inv.from == me.id) throw new ApiError(422, "This is your own invite code");
        if (inv.status != OPEN) throw new ApiError(422, "This invite code was already used");
        accept(inv, me, r.integer("group_id", 0));
        inv.to = me.id;
        inv.status = ACCEPTED;
        return inviteJson(inv);
    }

    private void accept(Invite inv, User me, int myGroupId) {
        User from = users.get(inv.from);
        if (from == null) throw new ApiError(404, "The inviter no longer exists");
        List<Group> mine = groupsOf(me.id);
        Group mineTarget = myGroupId > 0 ? myGroup(me, myGroupId) : mine.isEmpty() ? addGroup(me, START_GROUPS[0], TYPE_NORMAL, 0) : mine.get(0);
        Group theirs = groups.get(inv.groupId);
        if (theirs == null) theirs = groupsOf(from.id).stream().findFirst().orElse(null);
        connect(me, mineTarget, from, theirs);
        blocked.remove(pair(me.id, from.id));
    }

    private Object deleteInvite(User me, int id) {
        Invite inv = invites.get(id);
        if (inv == null || (inv.from != me.id && !incoming(inv, me))) throw new ApiError(404, "No such invite");
        invites.remove(id);
        return ok();
    }

    // ---------------------------------------------------------------- reminders, quotes, tips

    private Reminder reminderOr404(User me, int id) {
        Reminder rem = me.reminders.get(id);
        if (rem == null) throw new ApiError(404, "No such reminder");
        return rem;
    }

    private Object saveReminder(Req r, Reminder rem) {
        int hour = r.integer("hour", -1), minute = r.integer("minute", -1);
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) throw new ApiError(422, "hour (0-23) and minute (0-59) are required");
        rem.hour = hour;
        rem.minute = minute;
        rem.timezone = r.params.getOrDefault("timezone", "UTC");
        for (int i = 0; i < 7; i++) rem.days[i] = r.integer("days[" + WEEKDAYS[i] + "]", 0) != 0 ? 1 : 0;
        if (rem.id == 0) rem.id = nextId++;
        r.user.reminders.put(rem.id, rem);
        return reminderJson(rem);
    }

    private static Map<String, Object> reminderJson(Reminder rem) {
        Map<String, Object> m = obj("id", rem.id, "timezone", rem.timezone, "hour", rem.hour, "minute", rem.minute);
        for (int i = 0; i < 7; i++) m.put(WEEKDAYS[i], rem.days[i]);
        return m;
    }

    /** Quotes from content.json dated up to today, newest first, QUOTES_PAGE_SIZE a page. */
    private Object quotes(int page) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : content.getAsJsonArray("quotes")) {
            if (epoch(e.getAsJsonObject()) <= now()) list.add(e.getAsJsonObject());
        }
        list.sort(Comparator.comparingLong(BackendServer::epoch).reversed());
        List<Object> out = new ArrayList<>();
        for (int i = (Math.max(page, 1) - 1) * QUOTES_PAGE_SIZE; i < Math.min(list.size(), Math.max(page, 1) * QUOTES_PAGE_SIZE); i++) {
            JsonObject q = list.get(i);
            long at = epoch(q);
            int id = q.get("id").getAsInt();
            String color = q.get("color").getAsString();
            Map<String, Object> inner = obj("nl", q.get("nl"), "en", q.get("en"), "color", color);
            out.add(obj("id", id, "created_at", at, "updated_at", at, "quote", obj("id", id, "color", color, "quote", inner)));
        }
        return out;
    }

    private Object tips() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : content.getAsJsonArray("tips")) list.add(e.getAsJsonObject());
        list.sort(Comparator.comparingLong(BackendServer::epoch).reversed());
        List<Object> out = new ArrayList<>();
        for (JsonObject t : list) {
            long at = epoch(t);
            out.add(obj("id", t.get("id").getAsInt(), "created_at", at, "updated_at", at,
                    "training_item", obj("nl", t.get("nl"), "en", t.get("en"))));
        }
        return out;
    }

    private static long epoch(JsonObject item) {
        return LocalDate.parse(item.get("date").getAsString()).atStartOfDay(ZoneId.of("UTC")).toEpochSecond();
    }

    // ---------------------------------------------------------------- JSON shapes (app's models)

    /** ApiUser: stored user[key] fields come back under their camelCase names (first_name -> firstName). */
    private Map<String, Object> userJson(User u) {
        Map<String, Object> m = obj("id", u.id);
        for (Map.Entry<String, String> e : u.fields.entrySet()) {
            String k = e.getKey();
            m.put(camel(k), k.startsWith("is_") ? flagOrText(e.getValue()) : e.getValue());
        }
        m.put("email", u.emails.get(u.primaryEmailId));
        m.put("primaryEmailAddress", obj("id", u.primaryEmailId, "email", u.emails.get(u.primaryEmailId)));
        List<Object> emails = new ArrayList<>();
        u.emails.forEach((id, email) -> emails.add(obj("id", id, "email", email)));
        m.put("emailAddresses", emails);
        if (u.avatarUrl != null) m.put("avatar", obj("full_url", u.avatarUrl));
        return m;
    }

    private List<Object> groupsJson(User me, boolean withConnections) {
        List<Object> list = new ArrayList<>();
        for (Group g : groupsOf(me.id)) list.add(groupJson(g, me, withConnections));
        return list;
    }

    /** ApiGroup; with connections it also carries the caller's own last update in the group. */
    private Map<String, Object> groupJson(Group g, User me, boolean withConnections) {
        Map<String, Object> m = obj("id", g.id, "name", g.name, "type", g.type, "sortOrder", g.sortOrder);
        if (g.teamId != 0) m.put("team", obj("id", g.teamId));
        if (withConnections) {
            List<Object> conns = new ArrayList<>();
            for (int member : g.members) if (users.containsKey(member)) conns.add(connectionJson(g, member, me));
            m.put("connections", conns);
            Update last = null;
            for (Update u : updates.values()) {
                if (u.author == me.id && u.type == 0 && u.groupIds.contains(g.id) && (last == null || u.timestamp >= last.timestamp)) last = u;
            }
            if (last != null) m.put("lastSelfUpdate", updateJson(last, me.id, false));
        }
        return m;
    }

    /** ApiConnection: the member of one of the caller's groups, with the member's last mood the caller may see. */
    private Map<String, Object> connectionJson(Group g, int memberId, User me) {
        Integer id = linkId(g.owner, memberId);
        Map<String, Object> m = obj("id", id == null ? 0 : id, "fromUser", userJson(users.get(memberId)),
                "toGroup", groupJson(g, me, false));
        Update last = null;
        for (Update u : updates.values()) {
            if (u.author == memberId && u.type == 0 && visible(u, me.id) && (last == null || u.timestamp >= last.timestamp)) last = u;
        }
        if (last != null) m.put("lastUpdate", updateJson(last, me.id, false));
        return m;
    }

    /** ApiUpdate; user and fromUser are the author, toUser the recipient of a special message. */
    private Map<String, Object> updateJson(Update u, int viewer, boolean withChildren) {
        Map<String, Object> author = userJson(users.get(u.author));
        Map<String, Object> m = obj("id", u.id, "timestamp", u.timestamp, "message", u.message, "imageUrl", u.imageUrl,
                "score", u.score, "type", u.type, "isPrivate", u.isPrivate, "groupIds", u.groupIds, "user", author, "fromUser", author);
        if (u.recipient != 0 && users.containsKey(u.recipient)) m.put("toUser", userJson(users.get(u.recipient)));
        if (withChildren) {
            List<Object> reactions = new ArrayList<>();
            for (Reaction re : u.reactions) reactions.add(reactionJson(re));
            m.put("reactions", reactions);
            List<Object> likes = new ArrayList<>();
            for (int liker : u.likes) if (users.containsKey(liker)) likes.add(obj("user", userJson(users.get(liker))));
            m.put("likes", likes);
        } else {
            m.put("reactions", List.of());
        }
        m.put("liked", u.likes.contains(viewer));
        return m;
    }

    private Map<String, Object> reactionJson(Reaction re) {
        return obj("id", re.id, "message", re.message, "timestamp", re.timestamp, "user", userJson(users.get(re.user)));
    }

    /** ApiInvite; invite_link is the app's deep link happywe://accept_invite_token/{token}/{name}. */
    private Map<String, Object> inviteJson(Invite i) {
        User from = users.get(i.from);
        Map<String, Object> m = obj("id", i.id, "token", i.token, "status", i.status, "toEmail", i.toEmail, "toName", i.toName);
        if (from != null) {
            m.put("fromUser", userJson(from));
            String name = from.fields.getOrDefault("first_name", "");
            m.put("invite_link", "happywe://accept_invite_token/" + i.token
                    + (name.isEmpty() ? "" : "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20")));
        }
        if (i.to != 0 && users.containsKey(i.to)) m.put("toUser", userJson(users.get(i.to)));
        return m;
    }

    // ---------------------------------------------------------------- small helpers

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> ok() {
        return obj("ok", 1);
    }

    private static String camel(String snake) {
        StringBuilder sb = new StringBuilder();
        boolean up = false;
        for (char c : snake.toCharArray()) {
            if (c == '_') up = sb.length() > 0;
            else {
                sb.append(up ? Character.toUpperCase(c) : c);
                up = false;
            }
        }
        return sb.toString();
    }

    /** "1"/"true" -> 1, "0"/"false" -> 0. */
    private static int flag(String v) {
        String s = v == null ? "" : v.trim().toLowerCase(Locale.ROOT);
        if (s.equals("true")) return 1;
        try {
            return Integer.parseInt(s) != 0 ? 1 : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Object flagOrText(String v) {
        String s = v == null ? "" : v.trim().toLowerCase(Locale.ROOT);
        if (s.matches("-?\\d{1,9}")) return Integer.parseInt(s);
        return s.equals("true") || s.equals("false") ? (Object) flag(s) : v;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static LocalDate day(long epochSeconds) {
        return Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}

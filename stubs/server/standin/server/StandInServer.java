// Stand-in for the reading web service: a small in-memory HTTP server on a free localhost port that
// answers the calls the API client and the SDK make. Used by the tests and by the start command.
package standin.server;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static java.net.HttpURLConnection.HTTP_MOVED_TEMP;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_NO_CONTENT;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obnebex.api.common.Errors;
import com.obnebex.api.common.Formats;
import com.obnebex.common.util.LocaleUtil;
import com.obnebex.engine.SpritzText;
import com.obnebex.engine.TimedWord;
import com.obnebex.engine.codec.SpritzTextCodecV4;
import com.obnebex.engine.codec.SpritzTextContainer;
import com.obnebex.engine.factory.SpritzEngineFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Keeps every account, token, content item, version and event in in-memory maps. Each request
 * under the API path is split into path segments and routed on its method and segments while the
 * instance lock is held, so only one request is handled at a time. Access tokens are random UUIDs
 * tagged as client, guest or user: bearer checks that tag, and owner checks that the token's
 * subject matches the id in the path. Handlers report errors by throwing a Failure that carries a
 * finished Reply, and handle writes it like any other reply. start seeds one user and one client
 * before the server accepts requests, and stop ends both the server and its thread pool.
 */
public class StandInServer {

    /** The default client registration: oauth/token wants a registered pair as HTTP Basic credentials. */
    public static final String CLIENT_ID = "standin-client";
    public static final String CLIENT_SECRET = "standin-secret";
    /** The registered user; oauth/authorize signs this user in at once. */
    public static final String USER_ID = "1";
    public static final String USERNAME = "reader";
    public static final String PASSWORD = "secret";
    public static final String API_PATH = "/api-server/v1/";

    private static final String JSON = "application/json;charset=UTF-8";

    private final ObjectMapper mapper = new ObjectMapper();
    private final AtomicInteger ids = new AtomicInteger(1000);
    private final Map<String, String> clients = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final Map<String, ObjectNode> users = new LinkedHashMap<>();
    private final Map<String, ObjectNode> guests = new LinkedHashMap<>();
    private final Map<String, ObjectNode> publishers = new LinkedHashMap<>();
    private final Map<String, ObjectNode> contents = new LinkedHashMap<>();
    private final Map<String, ObjectNode> versions = new LinkedHashMap<>();
    private final Map<String, byte[]> profileImages = new HashMap<>();
    private final List<JsonNode> events = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public static StandInServer start() throws IOException {
        return start(0);
    }

    /** Port 0 picks a free port. */
    public static StandInServer start(int port) throws IOException {
        StandInServer standIn = new StandInServer();
        ObjectNode user = standIn.mapper.createObjectNode();
        user.put("id", USER_ID).put("createdDate", System.currentTimeMillis()).put("username", USERNAME)
                .put("email", USERNAME + "@localhost").put("password", PASSWORD).put("enabled", true);
        standIn.users.put(USER_ID, user);
        standIn.registerClient(CLIENT_ID, CLIENT_SECRET);
        standIn.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        standIn.executor = Executors.newCachedThreadPool();
        standIn.server.setExecutor(standIn.executor);
        standIn.server.createContext(API_PATH, standIn::handle);
        standIn.server.start();
        return standIn;
    }

    /** Registers a further client (id and secret), as an app would be registered with the service. */
    public synchronized void registerClient(String clientId, String clientSecret) {
        clients.put(clientId, clientSecret);
    }

    /** The API root with its trailing slash, e.g. http://localhost:PORT/api-server/v1/ */
    public String getApiRoot() {
        return "http://localhost:" + server.getAddress().getPort() + API_PATH;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Every event accepted so far, as the client sent it. */
    public synchronized List<JsonNode> getEvents() {
        return new ArrayList<>(events);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            List<String> segments = new ArrayList<>();
            for (String segment : ex.getRequestURI().getPath().substring(API_PATH.length()).split("/")) {
                if (!segment.isEmpty()) {
                    segments.add(segment);
                }
            }
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(ex, ex.getRequestMethod(), segments, query, body);
            }
        } catch (Failure f) {
            reply = f.reply;
        } catch (Exception e) {
            reply = error(HTTP_INTERNAL_ERROR, Errors.General.UnhandledException, e.toString());
        }
        if (reply.contentType != null) {
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        if (reply.location != null) {
            ex.getResponseHeaders().set("Location", reply.location);
        }
        if (reply.body == null || reply.body.length == 0) {
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            ex.sendResponseHeaders(reply.status, reply.body.length);
            ex.getResponseBody().write(reply.body);
        }
        ex.close();
    }

    private Reply route(HttpExchange ex, String method, List<String> segments, Map<String, String> query, byte[] body) throws Exception {
        String path = String.join("/", segments);
        String head = segments.isEmpty() ? "" : segments.get(0);
        String id = segments.size() > 1 ? segments.get(1) : null;
        boolean get = method.equals("GET"), post = method.equals("POST"), delete = method.equals("DELETE");
        if (segments.isEmpty() && get) {
            return json(mapper.createObjectNode().put("name", "stand-in reading service").put("version", "1"));
        } else if (path.equals("oauth/token") && post) {
            return tokenGrant(ex, parseForm(new String(body, StandardCharsets.UTF_8)));
        } else if (path.equals("oauth/authorize") && get) {
            return authorize(query);
        } else if (path.equals("oauth/tokeninfo") && get) {
            return tokenInfo(query.get("access_token"));
        } else if (path.equals("misc/spritzify") && post) {
            bearer(ex, null);
            Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
            return json(spritzify(form.get("plainText"), form.get("locale")));
        } else if (path.equals("guest/token") && get) {
            Token client = bearer(ex, "client");
            String guestId = newId();
            guests.put(guestId, mapper.createObjectNode().put("id", guestId).put("createdDate", System.currentTimeMillis()).put("enabled", true));
            return json(mapper.createObjectNode().put("userid", guestId).put("token", issue("guest", guestId, client.clientId).value));
        } else if (path.equals("guest/me") && get) {
            return json(guests.get(bearer(ex, "guest").subject));
        } else if (head.equals("guest") && segments.size() == 3 && segments.get(2).equals("event") && post) {
            owner(bearer(ex, "guest"), id);
            return json(acceptEvents(body));
        } else if (path.equals("user") && post) {
            bearer(ex, "client");
            return json(sanitize(createUser((ObjectNode) mapper.readTree(body))));
        } else if (path.equals("user") && get) {
            bearer(ex, null);
            throw new Failure(error(HTTP_FORBIDDEN, Errors.General.AccessDenied, "Access is denied"));
        } else if (path.equals("user/me") && get) {
            return json(sanitize(users.get(bearer(ex, "user").subject)));
        } else if (head.equals("user") && segments.size() == 3 && segments.get(2).equals("event") && post) {
            owner(bearer(ex, "user"), id);
            return json(acceptEvents(body));
        } else if (head.equals("user") && segments.size() == 3 && segments.get(2).equals("profileImage")) {
            owner(bearer(ex, "user"), id);
            if (method.equals("PUT")) {
                profileImages.put(id, body);
                return new Reply(HTTP_NO_CONTENT, null, null);
            }
            return new Reply(HTTP_OK, "image/jpeg", found(profileImages.get(id)));
        } else if (head.equals("publisher")) {
            bearer(ex, null);
            if (post && id == null) {
                return json(store(publishers, (ObjectNode) mapper.readTree(body)));
            } else if (get && id == null) {
                return json(page(publishers.values(), query, n -> query.get("host") == null || query.get("host").equals(n.path("domain").asText(null))));
            } else if (get) {
                return json(found(publishers.get(id)));
            }
        } else if (head.equals("content")) {
            bearer(ex, null);
            if (post && id == null) {
                return json(createContent((ObjectNode) mapper.readTree(body)));
            } else if (get && id == null) {
                return json(page(contents.values(), query, n -> query.get("url") == null || query.get("url").equals(n.path("url").asText(null))));
            } else if (get) {
                return json(found(contents.get(id)));
            } else if (delete) {
                return json(mapper.valueToTree(contents.remove(id) != null));
            }
        } else if (head.equals("contentVersion")) {
            bearer(ex, null);
            if (post && id == null) {
                return json(view(createVersion(query, body, ex.getRequestHeaders().getFirst("Content-Type")), query));
            } else if (get && id == null) {
                return json(findVersions(query));
            } else if (get) {
                return json(view(found(versions.get(id)), query));
            } else if (delete) {
                return json(mapper.valueToTree(versions.remove(id) != null));
            }
        }
        throw new Failure(error(HTTP_NOT_FOUND, HTTP_NOT_FOUND, "No resource for " + method + " " + path));
    }

    // ---- OAuth ----

    private Reply tokenGrant(HttpExchange ex, Map<String, String> form) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String[] pair = auth == null || !auth.startsWith("Basic ") ? new String[0]
                : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        if (pair.length != 2 || !pair[1].equals(clients.get(pair[0]))) {
            throw new Failure(oauthError(HTTP_UNAUTHORIZED, "invalid_client", "Bad client credentials"));
        }
        String grant = form.get("grant_type");
        ObjectNode reply = mapper.createObjectNode();
        String userId = null;
        if ("client_credentials".equals(grant)) {
            return json(reply.put("access_token", issue("client", pair[0], pair[0]).value)
                    .put("token_type", "bearer").put("expires_in", 43199).put("scope", "read write"));
        } else if ("password".equals(grant)) {
            for (ObjectNode user : users.values()) {
                String name = form.get("username");
                if ((name != null && (name.equals(user.path("username").asText(null)) || name.equals(user.path("email").asText(null))))
                        && user.path("password").asText("").equals(form.get("password"))) {
                    userId = user.get("id").asText();
                }
            }
        } else if ("refresh_token".equals(grant)) {
            Token refresh = refreshTokens.remove(form.get("refresh_token"));
            userId = refresh == null ? null : refresh.subject;
        } else if ("external_authority".equals(grant)) {
            // Any authority vouches for the registered user when it hands over a token.
            userId = isEmpty(form.get("authority")) || isEmpty(form.get("token")) ? null : USER_ID;
        } else {
            throw new Failure(oauthError(HTTP_BAD_REQUEST, "unsupported_grant_type", "Unsupported grant type: " + grant));
        }
        if (userId == null) {
            throw new Failure(oauthError(HTTP_BAD_REQUEST, "invalid_grant", "Bad credentials"));
        }
        Token refresh = new Token(UUID.randomUUID().toString(), "refresh", userId, pair[0]);
        refreshTokens.put(refresh.value, refresh);
        return json(reply.put("access_token", issue("user", userId, pair[0]).value).put("token_type", "bearer")
                .put("refresh_token", refresh.value).put("expires_in", 43199).put("scope", "read write"));
    }

    /** Sign-in stand-in: the registered user is signed in at once and sent back to redirect_uri. */
    private Reply authorize(Map<String, String> query) {
        if (!clients.containsKey(query.get("client_id")) || isEmpty(query.get("redirect_uri")) || !"token".equals(query.get("response_type"))) {
            throw new Failure(oauthError(HTTP_BAD_REQUEST, "invalid_request", "Unknown client, redirect_uri or response_type"));
        }
        Reply reply = new Reply(HTTP_MOVED_TEMP, null, null);
        reply.location = query.get("redirect_uri") + "#access_token=" + issue("user", USER_ID, query.get("client_id")).value
                + "&token_type=bearer&expires_in=43199";
        return reply;
    }

    private Reply tokenInfo(String accessToken) {
        Token token = accessToken == null ? null : tokens.get(accessToken);
        if (token == null) {
            throw new Failure(oauthError(HTTP_BAD_REQUEST, "invalid_token", "Token was not recognised"));
        }
        ObjectNode user = users.get(token.subject);
        return json(mapper.createObjectNode().put("userid", token.kind.equals("client") ? null : token.subject)
                .put("username", token.kind.equals("user") && user != null ? user.path("username").asText(user.path("email").asText()) : null)
                .put("audience", token.clientId).put("scope", "read write"));
    }

    private Token issue(String kind, String subject, String clientId) {
        Token token = new Token(UUID.randomUUID().toString(), kind, subject, clientId);
        tokens.put(token.value, token);
        return token;
    }

    /** The bearer token of the request; 401 when missing or unknown, 403 when of another kind. */
    private Token bearer(HttpExchange ex, String kind) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Token token = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (token == null) {
            throw new Failure(oauthError(HTTP_UNAUTHORIZED, "invalid_token", "Invalid access token: " + auth));
        }
        if (kind != null && !kind.equals(token.kind)) {
            throw new Failure(error(HTTP_FORBIDDEN, Errors.General.AccessDenied, "Access is denied"));
        }
        return token;
    }

    private void owner(Token token, String id) {
        if (!token.subject.equals(id)) {
            throw new Failure(error(HTTP_FORBIDDEN, Errors.General.AccessDenied, "Access is denied"));
        }
    }

    // ---- Model ----

    private ObjectNode createUser(ObjectNode user) {
        if (isEmpty(user.path("email").asText(null))) {
            throw new Failure(error(HTTP_INTERNAL_ERROR, Errors.User.CreateFailedMissingEmail, "Missing email"));
        }
        if (isEmpty(user.path("password").asText(null))) {
            throw new Failure(error(HTTP_INTERNAL_ERROR, Errors.User.CreateFailedMissingPassword, "Missing password"));
        }
        for (ObjectNode other : users.values()) {
            if (user.get("email").asText().equalsIgnoreCase(other.path("email").asText())) {
                throw new Failure(error(HTTP_INTERNAL_ERROR, Errors.User.CreateFailedDuplicateEmail, "Duplicate email"));
            }
        }
        return store(users, user.put("enabled", true));
    }

    private ObjectNode sanitize(ObjectNode user) {
        return user == null ? null : user.deepCopy().without("password");
    }

    /** Content is registered once per URL and selector; registering it again returns the same item. */
    private ObjectNode createContent(ObjectNode content) {
        if (isEmpty(content.path("url").asText(null))) {
            throw new Failure(error(HTTP_INTERNAL_ERROR, Errors.Content.CreateFailedMissingUrl, "Missing url"));
        }
        for (ObjectNode other : contents.values()) {
            if (content.get("url").equals(other.get("url")) && content.path("selectorType").equals(other.path("selectorType"))
                    && content.path("selector").equals(other.path("selector"))) {
                return other;
            }
        }
        return store(contents, content);
    }

    /** Makes a version from data the client uploads for a registered content item. */
    private ObjectNode createVersion(Map<String, String> query, byte[] data, String contentType) throws Exception {
        String contentId = query.get("contentId");
        if (isEmpty(contentId) || contentId.equals("null")) {
            throw new Failure(error(HTTP_INTERNAL_ERROR, Errors.ContentVersion.CreateFailedMissingContentId, "Missing contentId"));
        }
        ObjectNode content = contents.get(contentId);
        if (content == null) {
            throw new Failure(error(HTTP_INTERNAL_ERROR, Errors.ContentVersion.CreateFailedInvalidContentId, "Invalid contentId: " + contentId));
        }
        if (isEmpty(query.get("retrievedDate"))) {
            throw new Failure(error(HTTP_INTERNAL_ERROR, Errors.ContentVersion.CreateFailedMissingRetrievedDate, "Missing retrievedDate"));
        }
        long retrieved = Formats.getISO8601DateFormatter().parse(query.get("retrievedDate")).getTime();
        String type = contentType == null ? "text/plain" : contentType.toLowerCase();
        Charset charset = StandardCharsets.UTF_8;
        if (type.contains("charset=")) {
            charset = Charset.forName(type.substring(type.indexOf("charset=") + 8).split("[;\\s]")[0].replace("\"", ""));
        }
        String text = new String(data, charset);
        if (type.contains("html")) {
            text = text.replaceAll("(?is)<(script|style|head)\\b.*?</\\1>", " ").replaceAll("(?s)<[^>]*>", " ")
                    .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&#39;", "'").replace("&amp;", "&").replaceAll("[ \\t]+", " ").trim();
        }
        ObjectNode version = spritzify(text, content.path("locale").asText(null));
        version.putArray("contentIds").add(contentId);
        version.putArray("rawSourceHashes").add(hash(data));
        version.put("plainText", text).put("lastRetrievedDate", retrieved).put("spritzableTextGeneratedDate", System.currentTimeMillis());
        return store(versions, version);
    }

    /** contentId lookups ask for the data when the content has no version yet (and fetching is allowed). */
    private ObjectNode findVersions(Map<String, String> query) {
        String contentId = query.get("contentId");
        if (contentId != null) {
            ObjectNode content = contents.get(contentId);
            if (content == null) {
                throw new Failure(error(HTTP_INTERNAL_ERROR, Errors.ContentVersion.GetFailedInvalidContentId, "Invalid contentId: " + contentId));
            }
            List<ObjectNode> list = versions.values().stream().filter(v -> contains(v.get("contentIds"), contentId))
                    .sorted(Comparator.comparingLong((ObjectNode v) -> v.path("lastRetrievedDate").asLong()).reversed())
                    .collect(Collectors.toList());
            if (list.isEmpty() && "true".equals(query.get("allowFetch"))) {
                throw new Failure(error(HTTP_INTERNAL_ERROR, Errors.ContentVersion.GetFailedNeedData, content.get("url").asText()));
            }
            return viewPage(list, query);
        }
        String url = query.get("contentUrl");
        List<String> urlContentIds = contents.values().stream().filter(c -> c.path("url").asText().equals(url))
                .map(c -> c.get("id").asText()).collect(Collectors.toList());
        return viewPage(versions.values().stream()
                .filter(v -> url == null || urlContentIds.stream().anyMatch(cid -> contains(v.get("contentIds"), cid)))
                .filter(v -> query.get("rawSourceHash") == null || contains(v.get("rawSourceHashes"), query.get("rawSourceHash")))
                .filter(v -> query.get("hash") == null || query.get("hash").equals(v.path("plainTextHash").asText()))
                .collect(Collectors.toList()), query);
    }

    private ObjectNode viewPage(List<ObjectNode> list, Map<String, String> query) {
        return page(list.stream().map(v -> view(v, query)).collect(Collectors.toList()), query, n -> true);
    }

    /** A version as the include flags ask for it (includeText stands for both). */
    private ObjectNode view(ObjectNode version, Map<String, String> query) {
        ObjectNode copy = version.deepCopy();
        if (!"true".equals(query.get("includePlainText")) && !"true".equals(query.get("includeText"))) {
            copy.remove("plainText");
        }
        if (!"true".equals(query.get("includeSpritzableText")) && !"true".equals(query.get("includeText"))) {
            copy.remove(List.of("sd0", "sd1", "sd2"));
        }
        return copy;
    }

    /** Parses the text with the project's engine and encodes it with the V4 codec (two streams). */
    private ObjectNode spritzify(String text, String localeString) {
        SpritzText spritzText = SpritzEngineFactory.getInstance().parse(new StringReader(text == null ? "" : text),
                LocaleUtil.parseLocale(localeString));
        SpritzTextContainer container = new SpritzTextCodecV4().encode(spritzText);
        float duration = 0;
        for (TimedWord word : spritzText.getWords()) {
            duration += 1.0f + word.getMultiplier() / 100.0f;
        }
        ObjectNode node = mapper.createObjectNode();
        node.put("locale", localeString).put("sd0", container.getFormatId());
        node.set("sd1", mapper.valueToTree(container.getStream(0)));
        node.set("sd2", mapper.valueToTree(container.getStream(1)));
        return node.put("duration", duration).put("plainTextHash", hash((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)))
                .put("rawWordCount", spritzText.getRawWordCount()).put("wordCount", spritzText.getWordCount())
                .put("engineVersion", spritzText.getEngineVersion());
    }

    private ArrayNode acceptEvents(byte[] body) throws IOException {
        ArrayNode accepted = mapper.createArrayNode();
        for (JsonNode event : mapper.readTree(body).path("clientEvents")) {
            if (event.hasNonNull("id")) {
                events.add(event);
                accepted.add(event.get("id").asInt());
            }
        }
        return accepted;
    }

    private ObjectNode store(Map<String, ObjectNode> map, ObjectNode node) {
        String id = newId();
        node.put("id", id).put("createdDate", System.currentTimeMillis());
        map.put(id, node);
        return node;
    }

    private ObjectNode page(Iterable<ObjectNode> items, Map<String, String> query, Predicate<ObjectNode> filter) {
        List<ObjectNode> all = new ArrayList<>();
        items.forEach(n -> {
            if (filter.test(n)) {
                all.add(n);
            }
        });
        int page = query.get("page") == null ? 0 : Integer.parseInt(query.get("page"));
        int size = query.get("pageSize") == null ? Math.max(all.size(), 1) : Integer.parseInt(query.get("pageSize"));
        ObjectNode node = mapper.createObjectNode();
        ArrayNode content = node.putArray("content");
        all.stream().skip((long) page * size).limit(size).forEach(content::add);
        return node.put("number", page).put("size", size).put("totalElements", all.size())
                .put("totalPages", (all.size() + size - 1) / size);
    }

    // ---- Plumbing ----

    private String newId() {
        return String.valueOf(ids.incrementAndGet());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static boolean contains(JsonNode array, String value) {
        for (JsonNode n : array) {
            if (n.asText().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static <T> T found(T value) {
        if (value == null) {
            throw new Failure(new Reply(HTTP_NOT_FOUND, JSON, "{\"code\":404,\"message\":\"Not found\"}".getBytes(StandardCharsets.UTF_8)));
        }
        return value;
    }

    private static String hash(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private Reply json(JsonNode node) {
        try {
            return new Reply(HTTP_OK, JSON, mapper.writeValueAsBytes(found(node)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The body ExceptionMappingFilter reads for a 500 (and that 403 carries too). */
    private Reply error(int status, int code, String message) {
        Reply reply = json(mapper.createObjectNode().put("code", code).put("message", message));
        reply.status = status;
        return reply;
    }

    /** The OAuth2 error body TokenResource and ExceptionMappingFilter read for 400 and 401. */
    private Reply oauthError(int status, String error, String description) {
        Reply reply = json(mapper.createObjectNode().put("error", error).put("error_description", description));
        reply.status = status;
        return reply;
    }

    private static class Token {
        final String value, kind, subject, clientId;

        Token(String value, String kind, String subject, String clientId) {
            this.value = value;
            this.kind = kind;
            this.subject = subject;
            this.clientId = clientId;
        }
    }

    private static class Reply {
        int status;
        final String contentType;
        final byte[] body;
        String location;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static class Failure extends RuntimeException {
        final Reply reply;

        Failure(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }
}

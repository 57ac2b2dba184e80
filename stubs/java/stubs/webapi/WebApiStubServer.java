/*
 * Stand-in for the SDK's web API, which cannot be had: a small working replacement that keeps
 * partner apps, signed-up users, sessions and a pool of users in memory and answers the POST calls
 * of WebApiManager with {"error":{"code":0,"message":"..."},"results":{...}} (always HTTP 200).
 */
package stubs.webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WebApiStubServer {

    public static final int UNKNOWN_USER = 101;
    public static final int WRONG_PASSWORD = 102;
    public static final int USER_EXISTS = 103;
    public static final int UNKNOWN_SESSION = 104;
    public static final int POOL_EMPTY = 105;
    public static final int UNKNOWN_APP = 106;

    private final HttpServer server;
    /** App package name -> {partner id, partner key}. */
    private final Map<String, String[]> partners = new HashMap<>();
    /** User login -> password. */
    private final Map<String, String> users = new HashMap<>();
    /** Open session id -> user login. */
    private final Map<String, String> sessions = new HashMap<>();
    /** Free pool user id -> password. */
    private final Map<String, String> freePool = new LinkedHashMap<>();
    /** Handed-out pool user id -> {password, session id}. */
    private final Map<String, String[]> takenPool = new HashMap<>();

    public WebApiStubServer() throws IOException {
        this(0);
    }

    /** A server on 127.0.0.1 at the given port (0: any free port). */
    public WebApiStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
    }

    public WebApiStubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL the SDK's web server preference takes; ends with "/". */
    public String baseUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    public synchronized void addPartner(String appPackageName, String partnerId, String partnerKey) {
        partners.put(appPackageName, new String[] {partnerId, partnerKey});
    }

    public synchronized void addPoolUser(String poolUserId, String poolPassword) {
        freePool.put(poolUserId, poolPassword);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        byte[] body;
        try {
            JSONObject in = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject out = answer(exchange.getRequestURI().getPath().substring(1), in);
            status = out == null ? 404 : 200;
            body = (out == null ? "unknown path" : out.toString()).getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            status = 400;
            body = e.getMessage().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** Does the work of one call; null for an unknown path. */
    private synchronized JSONObject answer(String path, JSONObject in) throws JSONException {
        JSONObject results = new JSONObject();
        String sessionId = in.optString("session_id");
        switch (path) {
            case "sdk/user-sign-up": {
                if (!partners.containsKey(in.optString("app_package_name"))) {
                    return reply(UNKNOWN_APP, "unknown app", null);
                }
                String user = in.optString("userlogin");
                if (users.containsKey(user)) {
                    return reply(USER_EXISTS, "user exists", null);
                }
                users.put(user, in.optString("password"));
                return reply(0, "signed up", results.put("userlogin", user));
            }
            case "sdk/initialization": {
                // Click-to-call sends the same body, so it too needs a signed-up user and password.
                String[] partner = partners.get(in.optString("app_package_name"));
                if (partner == null) {
                    return reply(UNKNOWN_APP, "unknown app", null);
                }
                String user = in.optString("userlogin");
                if (!users.containsKey(user)) {
                    return reply(UNKNOWN_USER, "unknown user", null);
                }
                if (!users.get(user).equals(in.optString("password_enc"))) {
                    return reply(WRONG_PASSWORD, "wrong password", null);
                }
                String session = UUID.randomUUID().toString();
                sessions.put(session, user);
                return reply(0, "initialized", results.put("session_id", session).put("user_id", user)
                        .put("partner_id", partner[0]).put("partner_key", partner[1]));
            }
            case "sdk/deinitialization":
                if (sessions.remove(sessionId) == null) {
                    return reply(UNKNOWN_SESSION, "unknown session", null);
                }
                return reply(0, "session closed", results);
            case "sdk/get-pool-user": {
                if (!sessions.containsKey(sessionId)) {
                    return reply(UNKNOWN_SESSION, "unknown session", null);
                }
                if (freePool.isEmpty()) {
                    return reply(POOL_EMPTY, "no free pool user", null);
                }
                String poolUser = freePool.keySet().iterator().next();
                String password = freePool.remove(poolUser);
                takenPool.put(poolUser, new String[] {password, sessionId});
                return reply(0, "pool user", results.put("pool_user_id", poolUser).put("pool_password_enc", password));
            }
            case "sdk/release-pool-user": {
                // The SDK sends its own user id here, so the session tells which pool users go back.
                if (!sessions.containsKey(sessionId)) {
                    return reply(UNKNOWN_SESSION, "unknown session", null);
                }
                for (Iterator<Map.Entry<String, String[]>> it = takenPool.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, String[]> taken = it.next();
                    if (taken.getValue()[1].equals(sessionId)) {
                        freePool.put(taken.getKey(), taken.getValue()[0]);
                        it.remove();
                    }
                }
                return reply(0, "released", results);
            }
            case "internal/im-sdk/session-info":
                return reply(0, "session info", results.put("valid", sessions.containsKey(sessionId))
                        .put("user_id", sessions.get(sessionId)));
            default:
                return null;
        }
    }

    private static JSONObject reply(int code, String message, JSONObject results) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message))
                .put("results", results == null ? new JSONObject() : results);
    }

    /** Starts a server: port [appPackageName partnerId partnerKey [poolUserId poolPassword]...]. */
    public static void main(String[] args) throws IOException {
        WebApiStubServer server = new WebApiStubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length >= 4) {
            server.addPartner(args[1], args[2], args[3]);
        }
        for (int i = 4; i + 1 < args.length; i += 2) {
            server.addPoolUser(args[i], args[i + 1]);
        }
        System.out.println(server.start().baseUrl());
    }
}

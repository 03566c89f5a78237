// Stand-in for the SDK's HTTP server (the endpoints under /social/ on port 8080). It answers each
// endpoint the client calls, computed from the request, with per-user state kept in memory. Test code.
package com.jalvedex.stubserver;

import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.WebUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubHttpServer {
  public static final int PORT = 8080;
  private static final String PREFIX = "/social/";
  /** Endpoints answered without a session (sid). */
  private static final Set<String> OPEN = new TreeSet<>(Arrays.asList(
      "json_login", "json_pageupdate", "json_referrer", "bannernews", "getavatarhead", "achievementicon"));
  /** The achievement catalogue: aid, title, desc, secret. */
  private static final Object[][] ACHIEVEMENTS = {
      {1, "First Steps", "Play your first game", 0},
      {2, "High Scorer", "Score 1000 points", 0},
      {3, "Hidden Room", "Find the secret room", 1}};
  private static final int PAGE_VERSION = 1;
  private static final String[] OFFLINE_PAGES = {"static_home", "static_localleaderboard"};

  private static final class User {
    final int uid;
    String nickname;
    String credential;
    int balance;
    final Map<String, Integer> scores = new LinkedHashMap<>();
    final List<Map<String, String>> newsfeed = new ArrayList<>();
    final Set<Integer> unlocked = new TreeSet<>();

    User(int uid) {
      this.uid = uid;
      nickname = "player" + uid;
    }
  }

  private static final class Challenge {
    int id, cid, senderId, receiverId, payloadType, status;
    String message, payload;
  }

  private static final class Reply {
    final int status;
    final String type;
    final byte[] body;

    Reply(int status, String type, String body) {
      this(status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    Reply(int status, String type, byte[] body) {
      this.status = status;
      this.type = type;
      this.body = body;
    }
  }

  private static HttpServer server;
  private static ExecutorService executor;
  private static final SecureRandom random = new SecureRandom();
  private static final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
  private static final Map<Integer, User> users = new HashMap<>();
  private static final Map<String, Integer> deviceUids = new HashMap<>();
  private static final Map<String, Integer> credentials = new HashMap<>();
  private static final Map<String, Integer> sessions = new HashMap<>();
  private static final Map<String, Integer> appIds = new HashMap<>();
  private static final Map<Integer, Challenge> challenges = new HashMap<>();
  private static int nextId = 1000; // uids, challenge ids and transaction ids
  private static String iapRawReply; // when set, json_iap answers this text as it is

  private StubHttpServer() {
  }

  public static synchronized void start() throws IOException {
    if (server != null) {
      return;
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
    executor = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "StubHttpServer");
      t.setDaemon(true);
      return t;
    });
    server.setExecutor(executor);
    server.createContext(PREFIX, StubHttpServer::handle);
    server.start();
  }

  /** Stops the server and forgets every user, session and request. */
  public static synchronized void stop() {
    if (server != null) {
      server.stop(0);
      executor.shutdownNow();
      server = null;
    }
    requestLog.clear();
    users.clear();
    deviceUids.clear();
    credentials.clear();
    sessions.clear();
    appIds.clear();
    challenges.clear();
    nextId = 1000;
    iapRawReply = null;
  }

  // ---- accessors for tests ----

  public static synchronized void setBalance(int uid, int n) {
    user(uid).balance = n;
  }

  /** From now on json_iap answers raw, unencrypted, as a misconfigured billing service would. */
  public static synchronized void setIapRawReply(String raw) {
    iapRawReply = raw;
  }

  public static synchronized int balance(int uid) {
    return user(uid).balance;
  }

  /** The user's newsfeed posts, each with "message", "type" and "uri". */
  public static synchronized List<Map<String, String>> newsfeed(int uid) {
    return new ArrayList<>(user(uid).newsfeed);
  }

  /** Board name -> score of the user. */
  public static synchronized Map<String, Integer> scores(int uid) {
    return new LinkedHashMap<>(user(uid).scores);
  }

  /** Path and (decoded) query of every request received, in order. */
  public static List<String> requestLog() {
    synchronized (requestLog) {
      return new ArrayList<>(requestLog);
    }
  }

  // ---- handling ----

  private static void handle(HttpExchange ex) throws IOException {
    URI uri = ex.getRequestURI();
    requestLog.add(uri.getPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getQuery()));
    Reply reply;
    try {
      reply = answer(uri.getPath().substring(PREFIX.length()), parseQuery(uri.getRawQuery()));
    } catch (Exception e) {
      reply = new Reply(500, "text/plain", String.valueOf(e));
    }
    ex.getResponseHeaders().set("Content-Type", reply.type);
    ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(reply.body);
    }
  }

  private static synchronized Reply answer(String endpoint, Map<String, String> q) throws Exception {
    User user = sessionUser(q.get("sid"));
    boolean open = OPEN.contains(endpoint) || endpoint.startsWith("static_");
    if (!open && user == null) {
      return new Reply(403, "text/plain", "invalid session");
    }
    switch (endpoint) {
      case "json_login":
        return login(q);
      case "json_pageupdate": {
        int version = LangUtils.intValue(q.get("version"));
        JSONArray pages = new JSONArray();
        if (version < PAGE_VERSION) {
          for (String page : OFFLINE_PAGES) {
            pages.put(new JSONArray().put(page).put(page(page, 0)));
          }
        }
        return composite(1, ok(), new JSONArray().put(-1).put(Math.max(version, PAGE_VERSION)).put(pages));
      }
      case "json_referrer":
        return json(ok());
      case "json_updatescore":
        return updateScore(user, q);
      case "json_postnewsfeed": {
        Map<String, String> post = new HashMap<>();
        post.put("message", q.get("message"));
        post.put("type", q.get("type"));
        post.put("uri", q.get("uri"));
        user.newsfeed.add(post);
        return json(ok());
      }
      case "query":
        return json(query(user, WebUtils.parseJsonObject(q.get("payload"))));
      case "json_achievementlist": {
        for (String id : LangUtils.nullAsEmpty(q.get("unlock")).split("[^0-9]+")) {
          if (!id.isEmpty() && achievement(LangUtils.intValue(id)) != null) {
            user.unlocked.add(LangUtils.intValue(id));
          }
        }
        JSONArray items = new JSONArray();
        for (Object[] a : ACHIEVEMENTS) {
          items.put(achievementJson(a, user));
        }
        return json(new JSONObject().put("items", items));
      }
      case "json_loadachievement": {
        Object[] a = achievement(LangUtils.intValue(q.get("aid")));
        return a == null ? notFound() : json(achievementJson(a, user));
      }
      case "json_unlock": {
        Object[] a = achievement(LangUtils.intValue(q.get("aid")));
        if (a != null) {
          user.unlocked.add((Integer) a[0]);
        }
        return json(new JSONObject().put("ret", a != null ? 1 : 0));
      }
      case "achievementicon": {
        int id = LangUtils.intValue(q.get("id"));
        return achievement(id) == null ? notFound() : png(id * 7 + 3);
      }
      case "getavatarhead":
        return png(LangUtils.intValue(q.get("uid")));
      case "bannernews": {
        int uid = LangUtils.intValue(q.get("uid"));
        String name = users.containsKey(uid) ? users.get(uid).nickname : "player" + uid;
        return json(new JSONArray()
            .put(new JSONObject().put("message", name + ", see what your friends are doing")
                .put("url", "static_friends").put("tabname", ""))
            .put(new JSONObject().put("message", "Welcome home, " + name)
                .put("url", "static_home").put("tabname", "home")));
      }
      case "json_iap":
        if (iapRawReply != null) {
          return new Reply(200, "text/plain", iapRawReply);
        }
        return new Reply(200, "text/plain", WebUtils.encrypt(iap(user, q.get("x")).toString()));
      default:
        if (endpoint.startsWith("static_")) {
          // A page about another user (a user's home) names that uid.
          int uid = q.containsKey("uid") ? LangUtils.intValue(q.get("uid")) : user == null ? 0 : user.uid;
          return new Reply(200, "text/html; charset=utf-8", page(endpoint, uid));
        }
        return notFound();
    }
  }

  private static Reply login(Map<String, String> q) throws JSONException {
    // The client formats a missing value as "null" in the signature but leaves it out of the query.
    String device = String.valueOf(q.get("device"));
    String device2 = String.valueOf(q.get("device2"));
    String apiKey = String.valueOf(q.get("api_key"));
    String sig = IOUtils.md5(device + "_" + device2 + "_" + apiKey + "_Papaya Social 1.7");
    if (!sig.equals(q.get("sig"))) {
      return new Reply(403, "text/plain", "bad signature");
    }
    User user = null;
    String credential = q.get("__credential");
    if (credential != null && IOUtils.md5(credential + apiKey).equals(q.get("__sig"))) {
      user = users.get(credentials.get(credential));
    }
    if (user == null) {
      Integer uid = deviceUids.get(device + "_" + device2);
      user = uid != null ? user(uid) : newUser();
      deviceUids.put(device + "_" + device2, user.uid);
    }
    if (user.credential == null) {
      user.credential = token();
      credentials.put(user.credential, user.uid);
    }
    String sessionKey = token();
    sessions.put(sessionKey, user.uid);
    String app = String.valueOf(q.get("app_id"));
    if (!appIds.containsKey(app)) {
      appIds.put(app, appIds.size() + 1);
    }
    String secret = token();
    JSONArray session = new JSONArray().put(0).put(user.uid).put(sessionKey).put(86400)
        .put(user.nickname).put("").put(appIds.get(app)).put(0).put("default").put(secret)
        .put(IOUtils.md5(user.uid + "_" + sessionKey + "_" + secret));
    return composite(2, ok(), new JSONArray().put(session)
        .put(new JSONArray().put(-3).put(user.credential)));
  }

  private static Reply updateScore(User user, Map<String, String> q) throws JSONException {
    String name = q.get("name");
    String value = q.get("value");
    String sig = IOUtils.md5("papaya social 1.7_" + LangUtils.nullAsEmpty(name) + "_" + value);
    if (!sig.equals(q.get("sig"))) {
      return json(fail("bad signature"));
    }
    String board = LangUtils.isEmpty(name) ? "default" : name;
    int v = LangUtils.intValue(value);
    user.scores.put(board, "1".equals(q.get("update")) ? v : user.scores.getOrDefault(board, 0) + v);
    JSONArray scores = new JSONArray();
    for (Map.Entry<String, Integer> e : user.scores.entrySet()) {
      scores.put(e.getKey()).put(e.getValue());
    }
    return composite(1, ok(), new JSONArray().put(4).put(scores));
  }

  private static JSONObject query(User user, JSONObject payload) throws JSONException {
    String name = payload == null ? null : payload.optString("name", null);
    if (name == null) {
      return fail("bad payload");
    }
    // Fields are in "params" when the client nests them, else beside "name".
    JSONObject p = payload.optJSONObject("params") != null ? payload.optJSONObject("params") : payload;
    switch (name) {
      case "papayas":
        return ok().put("papayas", user.balance);
      case "w_send_challenge": {
        Challenge c = new Challenge();
        c.id = ++nextId;
        c.cid = p.optInt("cid");
        c.senderId = user.uid;
        c.receiverId = p.optInt("rid");
        c.message = p.optString("msg", null);
        c.payloadType = p.optInt("type");
        c.payload = p.optString("payload", null);
        challenges.put(c.id, c);
        return ok().put("rid", c.id);
      }
      case "w_update_challenge_status": {
        Challenge c = challenges.get(p.optInt("rid"));
        if (c == null) {
          return fail("unknown challenge");
        }
        c.status = p.optInt("status");
        return ok();
      }
      case "w_update_nickname": {
        String nick = p.optString("name", "");
        if (nick.isEmpty()) {
          return fail("empty name");
        }
        user.nickname = nick;
        return ok().put("name", nick);
      }
      case "w_challenge_accept": {
        Challenge c = challenges.get(p.optInt("rid"));
        if (c == null) {
          return fail("unknown challenge");
        }
        return ok().put("id", c.id).put("cid", c.cid).put("sender_id", c.senderId)
            .put("receiver_id", c.receiverId).put("message", c.message)
            .put("payload_type", c.payloadType).put("payload", c.payload);
      }
      default:
        return fail("unknown query " + name);
    }
  }

  /** Billing stand-in: the reply is encrypted by the caller. */
  private static JSONObject iap(User user, String x) throws JSONException {
    JSONObject j = WebUtils.parseJsonObject(WebUtils.decrypt(x));
    if (j == null) {
      return fail("bad request");
    }
    int ppys = j.optInt("ppys", 0);
    if (user.balance < ppys) {
      return fail("not enough papayas");
    }
    user.balance -= ppys;
    int tid = ++nextId;
    return ok().put("tid", String.valueOf(tid))
        .put("receipt", IOUtils.md5(user.uid + "_" + tid + "_" + j.optString("name")));
  }

  // ---- helpers ----

  private static Reply composite(int type, JSONObject original, JSONArray payload) throws JSONException {
    return json(new JSONObject().put("__COMPOSITE__", type).put("__ORIGINAL__", original)
        .put("__PAYLOAD__", payload));
  }

  private static Reply json(Object json) {
    return new Reply(200, "application/json; charset=utf-8", json.toString());
  }

  private static Reply notFound() {
    return new Reply(404, "text/plain", "not found");
  }

  private static JSONObject ok() throws JSONException {
    return new JSONObject().put("status", 1);
  }

  private static JSONObject fail(String error) throws JSONException {
    return new JSONObject().put("status", 0).put("error", error);
  }

  private static String page(String name, int uid) {
    return "<html><body><h1>" + name + "</h1>uid=" + uid + "</body></html>";
  }

  /** A 16x16 PNG of one colour derived from seed. */
  private static Reply png(int seed) throws IOException {
    int rgb = 0x404040 | ((seed * 0x9E3779B1) & 0xBFBFBF);
    BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 16; y++) {
      for (int x = 0; x < 16; x++) {
        img.setRGB(x, y, rgb);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return new Reply(200, "image/png", out.toByteArray());
  }

  private static Object[] achievement(int aid) {
    for (Object[] a : ACHIEVEMENTS) {
      if ((Integer) a[0] == aid) {
        return a;
      }
    }
    return null;
  }

  private static JSONObject achievementJson(Object[] a, User user) throws JSONException {
    return new JSONObject().put("aid", a[0]).put("title", a[1]).put("desc", a[2])
        .put("secret", a[3]).put("unlock", user.unlocked.contains(a[0]) ? 1 : 0);
  }

  private static User sessionUser(String sid) {
    Integer uid = sid == null ? null : sessions.get(sid);
    return uid == null ? null : users.get(uid);
  }

  private static User user(int uid) {
    return users.computeIfAbsent(uid, User::new);
  }

  private static User newUser() {
    do {
      nextId++;
    } while (users.containsKey(nextId));
    return user(nextId);
  }

  private static String token() {
    byte[] b = new byte[16];
    random.nextBytes(b);
    StringBuilder s = new StringBuilder();
    for (byte x : b) {
      s.append(String.format("%02x", x & 0xff));
    }
    return s.toString();
  }

  private static Map<String, String> parseQuery(String raw) {
    Map<String, String> q = new HashMap<>();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        int eq = pair.indexOf('=');
        String key = eq < 0 ? pair : pair.substring(0, eq);
        String value = eq < 0 ? "" : pair.substring(eq + 1);
        q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
      }
    }
    return q;
  }
}

/*
 * Replacement for the rental platform behind Api, which can't be had here: a small HTTP server on
 * a free loopback port, started in-process by the launcher and the tests, serving what the app
 * calls from the seed data in platform.json. State (sessions, records, versions, reports, files)
 * lives in memory for the run. Its sign-in page is a plain stand-in: the account chosen with
 * ?account= gets a session cookie.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Platform {
  public final String origin;
  public final JSONObject accounts;
  public final Map<String, JSONObject> records = new ConcurrentHashMap<>();
  public final Map<String, byte[]> files = new ConcurrentHashMap<>();
  public final List<JSONObject> reports = new ArrayList<>();
  private final Map<String, String> sessions = new ConcurrentHashMap<>();
  private final HttpServer server;

  /** Port 0 takes a free port; a given port lets a new server replace a stopped one at the same origin. */
  public Platform(int port) throws Exception {
    JSONObject seed;
    try (InputStream input = Platform.class.getClassLoader().getResourceAsStream("platform.json")) {
      seed = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
    }
    accounts = seed.getJSONObject("accounts");
    JSONArray list = seed.getJSONArray("records");
    for (int i = 0; i < list.length(); i++) {
      records.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
    }
    JSONObject texts = seed.getJSONObject("files");
    for (String path : keys(texts)) files.put(path, texts.getString(path).getBytes(StandardCharsets.ISO_8859_1));
    JSONObject photos = seed.getJSONObject("photos");
    for (String path : keys(photos)) {
      BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
      var graphics = image.createGraphics();
      graphics.setColor(Color.decode(photos.getString(path)));
      graphics.fillRect(0, 0, 64, 48);
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      ImageIO.write(image, "jpg", jpeg);
      files.put(path, jpeg.toByteArray());
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
    origin = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() { server.stop(0); }

  /** The cookie that the sign-in page sets for an account, as a browser would receive it. */
  public String signIn(String account) {
    String token = UUID.randomUUID().toString();
    sessions.put(token, account);
    return "session=" + token + "; Path=/";
  }

  private void handle(HttpExchange exchange) {
    try {
      String method = exchange.getRequestMethod();
      String path = exchange.getRequestURI().getPath();
      byte[] body = exchange.getRequestBody().readAllBytes();
      if (path.equals("/appli")) { login(exchange); return; }
      JSONObject user = user(exchange);
      if (user == null) { send(exchange, 401, error("Session absente ou expirée.")); return; }
      String rights = user.optBoolean("locked") ? "none" : user.getJSONObject("permissions").optString("app", "none");
      boolean read = !rights.equals("none"), write = rights.equals("write");
      if (method.equals("GET") && path.equals("/api/me")) {
        send(exchange, 200, new JSONObject().put("user", user));
      } else if (!read) {
        send(exchange, 403, error("Accès terrain refusé."));
      } else if (method.equals("GET") && (path.startsWith("/api/photos/") || path.startsWith("/api/files/"))) {
        byte[] bytes = files.get(path);
        if (bytes == null) send(exchange, 404, error("Fichier introuvable."));
        else reply(exchange, 200, path.endsWith(".pdf") ? "application/pdf" : "image/jpeg", bytes);
      } else if (method.equals("GET") && path.equals("/api/records")) {
        JSONArray list = new JSONArray();
        for (JSONObject record : records.values()) list.put(record);
        send(exchange, 200, new JSONObject().put("records", list));
      } else if (!method.equals("POST")) {
        send(exchange, 404, error("Adresse inconnue."));
      } else if (!write) {
        send(exchange, 403, error("Modification non autorisée."));
      } else if (path.equals("/api/records")) {
        save(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
      } else if (path.matches("/api/records/[^/]+/(reports|reopen)")) {
        String[] parts = path.split("/");
        operation(exchange, user, parts[3], parts[4], multipart(exchange, body));
      } else {
        send(exchange, 404, error("Adresse inconnue."));
      }
    } catch (Exception failure) {
      try { send(exchange, 500, error(String.valueOf(failure.getMessage()))); } catch (Exception ignored) {}
    } finally {
      exchange.close();
    }
  }

  private void login(HttpExchange exchange) throws Exception {
    String query = exchange.getRequestURI().getQuery();
    String account = query != null && query.startsWith("account=") ? query.substring(8) : "";
    StringBuilder page = new StringBuilder("<html><body><h1>Connexion</h1><ul>");
    for (String name : keys(accounts)) {
      page.append("<li><a href=\"/appli?account=").append(name).append("\">")
        .append(accounts.getJSONObject(name).getString("email")).append("</a></li>");
    }
    page.append("</ul></body></html>");
    if (accounts.has(account)) exchange.getResponseHeaders().add("Set-Cookie", signIn(account));
    reply(exchange, 200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
  }

  private JSONObject user(HttpExchange exchange) throws Exception {
    String cookies = exchange.getRequestHeaders().getFirst("Cookie");
    if (cookies == null) return null;
    for (String cookie : cookies.split(";")) {
      String[] pair = cookie.trim().split("=", 2);
      if (pair.length == 2 && pair[0].equals("session") && sessions.containsKey(pair[1])) {
        return accounts.getJSONObject(sessions.get(pair[1]));
      }
    }
    return null;
  }

  private synchronized void save(HttpExchange exchange, JSONObject record) throws Exception {
    JSONObject stored = records.get(record.optString("id"));
    if (stored == null) { send(exchange, 404, error("Fiche inconnue.")); return; }
    if (record.optInt("version") != stored.optInt("version")) {
      send(exchange, 409, error("La fiche a été modifiée par ailleurs."));
      return;
    }
    record.put("version", stored.optInt("version") + 1);
    records.put(record.getString("id"), record);
    send(exchange, 200, new JSONObject().put("record", record));
  }

  /** Stores a phase's report, or reopens the phase (admin only) keeping the PDF it was given. */
  private synchronized void operation(HttpExchange exchange, JSONObject user, String id, String kind,
      Map<String, byte[]> form) throws Exception {
    JSONObject record = records.get(id);
    if (record == null) { send(exchange, 404, error("Fiche inconnue.")); return; }
    String phase = new String(form.getOrDefault("phase", new byte[0]), StandardCharsets.UTF_8);
    byte[] pdf = form.getOrDefault("pdf", new byte[0]);
    if (kind.equals("reopen") && !user.optString("role").equals("admin")) {
      send(exchange, 403, error("Correction réservée à l’administrateur."));
      return;
    }
    if (!new String(form.getOrDefault("expectedVersion", new byte[0]), StandardCharsets.UTF_8)
        .equals(String.valueOf(record.optInt("version")))) {
      send(exchange, 409, error("La fiche a été modifiée par ailleurs."));
      return;
    }
    int edition = record.optInt("edition", 1);
    String url = "/api/files/reports/" + id + "-" + edition + "-" + (kind.equals("reopen") ? "avant-correction" : phase) + ".pdf";
    files.put(url, pdf);
    if (kind.equals("reports")) {
      JSONObject report = new JSONObject().put("id", "rapport-" + (reports.size() + 1)).put("phase", phase)
        .put("edition", edition).put("size", pdf.length).put("url", url);
      reports.add(report);
      send(exchange, 200, new JSONObject().put("report", report));
      return;
    }
    JSONObject section = record.optJSONObject(phase);
    if (section != null) section.put("completed", false);
    record.put("edition", edition + 1).put("version", record.optInt("version") + 1);
    send(exchange, 200, new JSONObject().put("record", record));
  }

  /** Splits a multipart/form-data body into its fields by name. */
  private static Map<String, byte[]> multipart(HttpExchange exchange, byte[] body) {
    Map<String, byte[]> fields = new HashMap<>();
    String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
    if (!type.contains("boundary=")) return fields;
    String text = new String(body, StandardCharsets.ISO_8859_1);
    for (String part : text.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
      int split = part.indexOf("\r\n\r\n");
      int name = part.indexOf("name=\"");
      if (split < 0 || name < 0 || name > split) continue;
      String value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
      fields.put(part.substring(name + 6, part.indexOf('"', name + 6)), value.getBytes(StandardCharsets.ISO_8859_1));
    }
    return fields;
  }

  private static JSONObject error(String message) throws Exception { return new JSONObject().put("error", message); }

  private static void send(HttpExchange exchange, int status, JSONObject body) throws Exception {
    reply(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) exchange.getResponseBody().write(body);
  }

  private static List<String> keys(JSONObject object) {
    List<String> result = new ArrayList<>();
    object.keys().forEachRemaining(result::add);
    return result;
  }
}

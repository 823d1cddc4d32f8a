/*
 * Keeps one account's field-work state as a single JSON object, loads it from the encrypted vault
 * and writes it back after each change. On creation it reads the bundled catalog and restores the
 * last active account. sync first authenticates, then rebuilds the record map from the server.
 * Along the way it uploads or quarantines pending local edits and flags version conflicts. It then
 * rebuilds the photo cache and uploads PDF reports for completed stages. reopen runs sync before
 * asking the server to reopen a record.
 */
package fr.fenvanor.terrain;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Coordinates the local vault, the API and report generation. */
final class Repository {
  final Api api = new Api();
  final Vault vault;
  JSONObject catalog;
  /**
   * Holds keys such as user, records, pending, conflicts, quarantine, assets, reports, denied and
   * syncedAt for the active account; replaced wholesale when the account changes.
   */
  JSONObject state = new JSONObject();
  /**
   * Empty means no authenticated account, in which case persist writes nothing.
   */
  String account = "";

  Repository(Context context) throws Exception {
    vault = new Vault(context);
    // The whole asset is buffered in 8 KB chunks because JSONObject parses only a complete string.
    try (InputStream input = context.getAssets().open("catalog.json")) {
      var output = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
      catalog = new JSONObject(output.toString("UTF-8"));
    }
    // The "active" vault entry names the last authenticated account; without one, state stays an
    // empty object.
    account = vault.read("active").optString("account");
    if (!account.isEmpty()) state = vault.read("https://terrain.example" + account);
  }
  JSONObject user() { return Checks.object(state, "user"); }
  JSONObject records() { return Checks.object(state, "records"); }
  JSONObject pending() { return Checks.object(state, "pending"); }
  JSONObject conflicts() { return Checks.object(state, "conflicts"); }
  /**
   * Both checks fail once deny has set the denied flag, whatever access the stored user has.
   */
  boolean canWrite() { return !state.optBoolean("denied") && Checks.access(user(), true); }
  boolean canRead() { return !state.optBoolean("denied") && Checks.access(user(), false); }

  void persist() throws Exception { if (!account.isEmpty()) vault.write("https://terrain.example" + account, state); }
  /** Marks a record as having local changes pending synchronization and persists the state. */
  void changed(JSONObject record) throws Exception {
    // Permission is checked before the conflict, and both before the pending mark, so a rejected
    // edit is never queued for upload.
    if (!canWrite()) throw new Exception("Modification non autorisée.");
    String id = record.getString("id");
    if (conflicts().has(id)) throw new Exception("Résolvez le conflit avant de modifier cette fiche.");
    Checks.put(pending(), id, true);
    persist();
  }

  void authenticate() throws Exception {
    JSONObject identity = api.json("GET", "/api/me", null).getJSONObject("user");
    // A locked account or one without read access raises a 403 Failure, which sync turns into
    // deny.
    if (identity.optBoolean("locked") || !Checks.access(identity, false)) {
      throw new Api.Failure(403, "Votre compte ne dispose pas de l’accès terrain ou doit être déverrouillé dans la plateforme.");
    }
    String nextAccount = identity.getString("email");
    // The other account's state is read before reassignment, so a failed vault read leaves account
    // and state unchanged.
    if (!nextAccount.equals(account)) {
      JSONObject nextState = vault.read("https://terrain.example" + nextAccount);
      account = nextAccount;
      state = nextState;
    }
    Checks.put(state, "user", identity);
    Checks.put(state, "denied", false);
    persist();
    // The active pointer is written only after the account's state is persisted.
    JSONObject active = new JSONObject();
    Checks.put(active, "account", account);
    vault.write("active", active);
  }

  /** Marks local access as denied and persists the state. */
  void deny() throws Exception {
    Checks.put(state, "denied", true);
    persist();
  }

  void sync() throws Exception {
    // Only an Api.Failure marks access denied; other exceptions propagate without changing state.
    try { authenticate(); } catch (Api.Failure failure) { deny(); throw failure; }
    JSONArray remote = api.json("GET", "/api/records?scope=app", null).getJSONArray("records");
    // next holds the non-archived server records by id and replaces records once all pending
    // entries are handled.
    JSONObject next = new JSONObject();
    for (int index = 0; index < remote.length(); index += 1) {
      JSONObject record = remote.getJSONObject(index);
      if (!record.optBoolean("archived")) Checks.put(next, record.getString("id"), record);
    }
    // keys returns a copy, so entries can be removed from pending inside this loop.
    for (String id : keys(pending())) {
      JSONObject local = records().optJSONObject(id);
      JSONObject server = next.optJSONObject(id);
      if (local == null) {
        // The local record no longer exists; drop its pending marker.
        pending().remove(id);
        continue;
      }
      if (server == null || !canWrite()) {
        // Preserve local work away from active synchronizable state if it can no longer be uploaded.
        Checks.put(Checks.object(state, "quarantine"), id, local);
        pending().remove(id);
        conflicts().remove(id);
        continue;
      }
      // A version mismatch, e.g. local version 3 against server 4, stores the server copy as the
      // conflict and keeps the local copy in next.
      if (local.optInt("version") != server.optInt("version")) { Checks.put(conflicts(), id, server); Checks.put(next, id, local); continue; }
      if (conflicts().has(id)) { Checks.put(next, id, local); continue; } // Keep the local version while the conflict is unresolved.
      try {
        // The saved server copy replaces both next and records, and each success is persisted so
        // it survives a later failure in the loop.
        JSONObject saved = api.json("POST", "/api/records", local).getJSONObject("record");
        Checks.put(next, id, saved);
        Checks.put(records(), id, saved);
        pending().remove(id);
        persist();
      } catch (Api.Failure failure) {
        // A 409 becomes a conflict and the loop goes on; 401 or 403 also deny access, and any
        // other failure aborts before records are replaced.
        if (failure.status == 409) { Checks.put(conflicts(), id, server); Checks.put(next, id, local); }
        else {
          if (failure.status == 401 || failure.status == 403) deny();
          persist();
          throw failure;
        }
      }
    }
    Checks.put(state, "records", next);
    persist();
    // The asset cache is rebuilt from the current records, so assets of removed records are dropped.
    var nextAssets = new JSONObject();
    var currentAssets = Checks.object(state, "assets");
    for (String id : keys(next)) {
      var record = next.getJSONObject(id);
      for (String phase : new String[]{"departure", "arrival"}) {
        var stage = Checks.object(record, phase);
        collectAssets(Checks.array(stage, "photos"), nextAssets, currentAssets);
        var checks = Checks.object(stage, "checks");
        for (String item : keys(checks)) {
          var photos = checks.getJSONObject(item).optJSONArray("photos");
          if (photos != null) collectAssets(photos, nextAssets, currentAssets);
        }
      }
    }
    Checks.put(state, "assets", nextAssets);
    Checks.put(state, "syncedAt", Instant.now().toString());
    persist();
    // Reports are uploaded only while write access holds, and never for records still pending or
    // in conflict.
    if (!canWrite()) return;
    for (String id : keys(next)) {
      if (pending().has(id) || conflicts().has(id)) continue;
      JSONObject record = next.getJSONObject(id);
      for (String phase : new String[]{"departure", "arrival"}) {
        if (!Checks.object(record, phase).optBoolean("completed")) continue;
        // E.g. id "r1" with no edition field and a completed departure gives "r1/1/departure"; a
        // stored entry under that key prevents a second upload.
        String reportKey = id + "/" + record.optInt("edition", 1) + "/" + phase;
        var reports = Checks.object(state, "reports");
        if (reports.has(reportKey)) continue;
        byte[] pdf = Report.create(catalog, record, phase, nextAssets);
        // The report is tied to the record's current version.
        JSONObject uploaded = api.pdf("/api/records/" + id + "/reports", phase, record.getInt("version"), pdf);
        Checks.put(reports, reportKey, uploaded.getJSONObject("report"));
        persist();
      }
    }
  }

  /** Reuses cached photo data or downloads missing photos from the API as Base64. */
  private void collectAssets(JSONArray photos, JSONObject target, JSONObject existing) throws Exception {
    for (int index = 0; index < photos.length(); index += 1) {
      String url = photos.getJSONObject(index).optString("data");
      // Only API photo paths are cached, keyed by path; other data values are left out of the
      // cache.
      if (!url.startsWith("/api/photos/")) continue;
      if (existing.has(url)) Checks.put(target, url, existing.getString(url));
      else Checks.put(target, url, Base64.encodeToString(api.request("GET", url, null, null), Base64.NO_WRAP));
    }
  }

  void reopen(String id, String side) throws Exception {
    // Synchronize first so the correction is based on the latest server version.
    sync();
    // sync has just refreshed the user, so the admin role and write access are checked against the
    // server's answer.
    if (!canWrite() || !user().optString("role").equals("admin")) throw new Exception("Correction réservée à l’administrateur.");
    JSONObject record = records().getJSONObject(id);
    if (pending().has(id) || conflicts().has(id)) throw new Exception("Résolvez la synchronisation avant de corriger.");
    byte[] pdf = Report.create(catalog, record, "", Checks.object(state, "assets"));
    JSONObject updated = api.pdf("/api/records/" + id + "/reopen", side, record.getInt("version"), pdf);
    // The server's reopened record replaces the local one directly, without a pending mark.
    Checks.put(records(), id, updated.getJSONObject("record"));
    persist();
  }

  /**
   * Copies the keys into a list so callers can remove entries from the object while iterating.
   */
  static ArrayList<String> keys(JSONObject object) {
    var result = new ArrayList<String>();
    var iterator = object.keys();
    while (iterator.hasNext()) result.add(iterator.next());
    return result;
  }
}

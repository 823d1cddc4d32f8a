/*
 * Checks the rules beneath the jobs directly, without the screen: Checks.validate and
 * Checks.access on hand-built JSON, Api's path guard and its mapping of HTTP statuses to
 * Api.Failure, and Repository.sync's handling of stale pending entries, records gone from the
 * server, held conflicts and a refused session. Each test gets a fresh Platform from Host.start;
 * Host.signIn sets the session cookie the Api requests carry, and one test swaps the platform for
 * a bare HttpServer on the same port to produce redirects and bodyless errors.
 */
package fr.fenvanor.terrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;
import stubs.Platform;

/** The rules and branches that the jobs rest on: Checks, Api's checks and statuses, Repository.sync. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  private Platform platform;
  /**
   * The application context, since Repository here runs without an activity.
   */
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void start() throws Exception { platform = Host.start(); }

  @After
  public void stop() { platform.stop(); }

  private static JSONObject json(String text) throws Exception { return new JSONObject(text); }

  /**
   * Returns the status of the Api.Failure thrown; the AssertionError sits outside the try, so a
   * call that succeeds fails the test.
   */
  private static int failure(Api api, String method, String path, JSONObject body) throws Exception {
    try {
      api.json(method, path, body);
    } catch (Api.Failure failure) {
      return failure.status;
    }
    throw new AssertionError("no failure for " + path);
  }

  @Test
  public void validateRulesTheScreenCannotReach() throws Exception {
    JSONObject catalog = json("{\"Marveda\": [{\"id\": \"jackets\", \"label\": \"Gilets\", \"type\": \"yesno\"},"
      + "{\"id\": \"hours\", \"label\": \"Heures moteur\", \"type\": \"number\", \"integer\": true}]}");
    JSONObject record = json("{\"boat\": \"Marveda\", \"templateVersion\": 2, \"departure\": {\"date\": \"2026-07-02\"},"
      + "\"arrival\": {\"date\": \"2026-07-03\", \"signatures\": {\"manager\": \"a\", \"renter\": \"b\"}, \"checks\": {"
      + "\"jackets\": {\"status\": \"ok\", \"value\": \"Peut-être\"}, \"hours\": {\"status\": \"ok\", \"value\": \"-1\"}}}}");
    // The arrival cannot pass while the departure is not completed.
    assertEquals("Finalisez d’abord le départ.", Checks.validate(catalog, record, "arrival"));
    record.getJSONObject("departure").put("completed", true);
    // "Peut-être" is no yes/no answer.
    assertEquals("Répondez à « Gilets ».", Checks.validate(catalog, record, "arrival"));
    record.getJSONObject("arrival").getJSONObject("checks").getJSONObject("jackets").put("value", "Non");
    // -1 is refused for the integer reading.
    assertEquals("Valeur invalide pour « Heures moteur ».", Checks.validate(catalog, record, "arrival"));
    record.getJSONObject("arrival").getJSONObject("checks").getJSONObject("hours").put("value", "3");
    // An empty message means the phase is valid.
    assertEquals("", Checks.validate(catalog, record, "arrival"));
    record.getJSONObject("departure").put("date", "02/07/2026");
    // A departure date in another form is refused too.
    assertEquals("Indiquez une date réelle valide (AAAA-MM-JJ).", Checks.validate(catalog, record, "arrival"));
  }

  @Test
  public void accessNeedsEmailAndUnlockedAccountThenOwnerOrPermission() throws Exception {
    // Being locked refuses even an owner, and no email refuses everyone.
    assertFalse(Checks.access(json("{\"email\": \"a@b\", \"owner\": true, \"locked\": true}"), false));
    assertFalse(Checks.access(json("{\"owner\": true}"), false));
    // The second argument asks for write access: an owner has it, a "read" permission passes only
    // without it.
    assertTrue(Checks.access(json("{\"email\": \"a@b\", \"owner\": true}"), true));
    JSONObject reader = json("{\"email\": \"a@b\", \"permissions\": {\"app\": \"read\"}}");
    assertTrue(Checks.access(reader, false));
    assertFalse(Checks.access(reader, true));
    assertFalse(Checks.access(json("{\"email\": \"a@b\"}"), false));
  }

  @Test
  public void apiStaysUnderApiAndTurnsStatusesIntoFailures() throws Exception {
    Api api = new Api();
    // Each path either leaves /api once normalised or does not start with it; each is refused with
    // the same message.
    for (String path : new String[] { "/api/../appli", "/files/a", "//api/x" }) {
      try {
        api.request("GET", path, null, null);
        fail(path);
      } catch (Exception refused) {
        assertEquals("Adresse de document invalide.", refused.getMessage());
      }
    }
    // No cookie yet, so 401.
    assertEquals(401, failure(api, "GET", "/api/me", null));
    Host.signIn(platform, "reader");
    assertEquals(403, failure(api, "POST", "/api/records", platform.records.get("r1")));
    Host.signIn(platform, "writer");
    try {
      // A copy of r1 claiming version 9, ahead of the server's, gets 409 and its own message.
      api.json("POST", "/api/records", new JSONObject(platform.records.get("r1").toString()).put("version", 9));
      fail();
    } catch (Api.Failure failure) {
      assertEquals(409, failure.status);
      assertEquals("La fiche a été modifiée par ailleurs.", failure.getMessage());
    }
    platform.stop();
    // The bare server takes the platform's port, so the same Api origin reaches it.
    HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(platform.origin).getPort()), 0);
    bare.createContext("/", exchange -> {
      exchange.getResponseHeaders().add("Location", "/appli");
      // Length -1 sends no body; paths ending in "moved" get a 302 to /appli, all others 409.
      exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("moved") ? 302 : 409, -1);
      exchange.close();
    });
    bare.start();
    try {
      // A redirect to the sign-in page counts as 401.
      assertEquals(401, failure(api, "GET", "/api/moved", null));
      api.json("GET", "/api/me", null);
      fail();
    } catch (Api.Failure failure) {
      // A bodyless 409 gives the generic message with the status.
      assertEquals("Échec de synchronisation (409).", failure.getMessage());
    } finally {
      bare.stop(0);
    }
  }

  @Test
  public void syncDropsVanishedDraftsSetsAsideRecordsGoneFromServerHoldsConflictsAndDeniesRefusedSession() throws Exception {
    Host.signIn(platform, "writer");
    Repository repository = new Repository(context);
    // The first sync loads the server's records.
    repository.sync();
    // A pending entry for an id the server does not have must be dropped.
    repository.pending().put("gone", true);
    repository.changed(repository.records().getJSONObject("r3"));
    repository.records().getJSONObject("r4").put("renter", "Brouillon");
    repository.changed(repository.records().getJSONObject("r4"));
    repository.conflicts().put("r4", platform.records.get("r4"));
    // r3 was changed locally and now vanishes from the server.
    platform.records.remove("r3");
    repository.sync();
    assertFalse(repository.pending().has("gone"));
    // The vanished r3 goes to quarantine rather than being lost.
    assertTrue(repository.state.getJSONObject("quarantine").has("r3"));
    // r4's held conflict keeps the local draft and leaves the server untouched.
    assertEquals("Brouillon", repository.records().getJSONObject("r4").getString("renter"));
    assertEquals("Luc Bernard", platform.records.get("r4").getString("renter"));
    // Without cookies the server refuses; sync throws and read access is withdrawn.
    android.webkit.CookieManager.getInstance().removeAllCookies(null);
    try {
      repository.sync();
      fail();
    } catch (Api.Failure failure) {
      assertFalse(repository.canRead());
    }
  }
}

/*
 * Drives MainActivity end to end under Robolectric against the Platform replacement server, one
 * test per job a field user performs. Each test starts from a fresh platform and keystore through
 * Host.start, then presses buttons and types into fields by their labels with Host, which idles
 * the main looper after every action. Assertions read Host.screen's text rendering: buttons as "[
 * … ]", fields as "{ label = value }", disabled controls marked "(inactif)" or "(lecture seule)".
 * Effects on the server are checked directly in platform.records, platform.reports and
 * platform.accounts, and local storage through a new Repository.
 */
package fr.fenvanor.terrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.CookieManager;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubs.Host;
import stubs.KeystoreStandIn;
import stubs.Platform;

/** One test per job, driving the real MainActivity as a user does against the platform replacement. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  private Platform platform;
  private ActivityController<MainActivity> controller;
  private MainActivity app;

  @Before
  public void start() throws Exception {
    // Host.start must run before the activity is built: it sets the terrain.origin property to
    // this platform's origin and installs a fresh keystore.
    platform = Host.start();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    app = controller.get();
    // The first screen may be the "Synchronisation" one; settle idles the looper until it is gone,
    // failing after 1500 rounds with 20 ms sleeps.
    Host.settle(app);
  }

  @After
  public void stop() { platform.stop(); }

  private void signIn(String account) throws Exception {
    // Signing in is two steps: the app's button, then the browser's part and the check in verify.
    Host.press(app, "Se connecter");
    verify(account);
  }

  private void verify(String account) throws Exception {
    // Plays the browser: fetches /appli?account=… and copies its Set-Cookie headers into
    // CookieManager, so the app's next check finds a session for that account.
    Host.signIn(platform, account);
    Host.press(app, "Vérifier ma connexion");
  }

  /** Opens a rental of Marveda from the overview. */
  private void open(String renter) throws Exception {
    // Host.press tries an exact label first, then the first button containing it, so a renter's
    // name picks the rental whose multi-line button contains it.
    Host.press(app, "Marveda");
    Host.press(app, renter);
  }

  /** From a rental, back to the overview, then "Changer de compte" confirmed. */
  private void changeAccount() throws Exception {
    // "Locations" goes from the rental back to the boat's list and back then reaches the overview
    // holding "Changer de compte"; the last press confirms it.
    Host.press(app, "Locations");
    app.onBackPressed();
    Host.press(app, "Changer de compte");
    Host.press(app, "Changer");
  }

  private void recreate() throws Exception {
    // recreate builds a new activity instance, so app must be reassigned or later presses would
    // reach the destroyed one.
    controller.recreate();
    app = controller.get();
    Host.settle(app);
  }

  private String screen() { return Host.screen(app); }

  private void sign(String role) throws Exception {
    Host.press(app, "Signer · " + role);
    // Host.draw sends DOWN, MOVE and UP at x = 20 + action × 30, that is 20, 80 and 50, with y 40;
    // the MOVE is what marks the pad as drawn.
    Host.draw(SignatureView.class);
    Host.press(app, "Conserver cette signature");
  }

  @Test
  public void startsOnSignInThenReopensStoredAccountFromEncryptedVault() throws Exception {
    assertTrue(screen(), screen().contains("[ Se connecter ]"));
    signIn("writer");
    assertTrue(screen(), screen().contains("Hugo Lemaire\nConsultation et saisie"));
    // Stopping the server before recreating shows the account reopens from local storage alone.
    platform.stop();
    recreate();
    assertTrue(screen(), screen().contains("Hugo Lemaire"));
    // Bytes are read as ISO-8859-1 so each maps to one char; neither the user's name nor "records"
    // may appear in plain form in any stored file.
    for (File file : app.getFilesDir().listFiles()) {
      String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
      assertFalse(file.getName(), stored.contains("Hugo") || stored.contains("records"));
    }
  }

  @Test
  public void storageFailureShowsItsScreenAndRetryRestoresSaving() throws Exception {
    signIn("writer");
    open("Léa Martin");
    // Removing the provider makes the next save fail, as a broken keystore would.
    Security.removeProvider("AndroidKeyStore");
    // Typing saves at once, so this edit is the one that meets the missing keystore.
    Host.type(app, "Commentaires généraux", "Rayure");
    assertTrue(screen(), screen().contains("Enregistrement interrompu"));
    Host.press(app, "Compris");
    // Back from the notice must land on the storage-unavailable screen, not the rental.
    app.onBackPressed();
    assertTrue(screen(), screen().startsWith("Stockage local indisponible"));
    // Puts a keystore provider back so the retry can save again.
    Security.addProvider(new KeystoreStandIn());
    Host.press(app, "Réessayer l’enregistrement");
    assertTrue(screen(), screen().contains("Enregistrement local rétabli.\nHugo Lemaire"));
    // With the provider gone at start-up, storage cannot even be opened and no retry is offered.
    Security.removeProvider("AndroidKeyStore");
    recreate();
    assertTrue(screen(), screen().startsWith("Stockage local indisponible\nOuverture du stockage impossible"));
    assertFalse(screen(), screen().contains("Réessayer"));
  }

  @Test
  public void lockedAccountAndAccountWithoutAppAccessAreRefused() throws Exception {
    // Each refused account ends on the sign-in screen, which is why the loop can press "Se
    // connecter" again.
    for (String account : new String[] { "locked", "none" }) {
      signIn(account);
      assertTrue(screen(), screen().contains("Votre compte ne dispose pas de l’accès terrain"));
      assertTrue(screen(), screen().contains("[ Se connecter ]"));
    }
  }

  @Test
  public void browsesBoatsAndRentalsSortedByStartWithStatusThenCatalogChecksPerDocument() throws Exception {
    signIn("writer");
    Host.press(app, "Marveda");
    String list = screen();
    // Rental buttons join their lines with " / "; Jean Dupuis (from 07-02) must come before Léa
    // Martin (07-14), each with its status, and past rentals stay hidden.
    assertTrue(list, list.contains("[ Jean Dupuis / 2026-07-02 → 2026-07-03 / Retour à préparer ]\n"
      + "[ Léa Martin / 2026-07-14 → 2026-07-16 / Départ à préparer ]"));
    assertFalse(list, list.contains("Ancienne location"));
    app.onBackPressed();
    Host.press(app, "Callie");
    Host.press(app, "Nora Petit");
    // The sections and the check count come from the document: Nora Petit's rental lists five
    // sections and six checks, Luc Bernard's two and two.
    assertTrue(screen(), screen().contains("0 / 6 contrôles renseignés\n[ Coque et pont ]\n[ Gréement ]\n"
      + "[ Moteur ]\n[ Sécurité ]\n[ Inventaire ]"));
    // "Locations" returns to Callie's rental list, where Luc Bernard's rental is found.
    Host.press(app, "Locations");
    Host.press(app, "Luc Bernard");
    assertTrue(screen(), screen().contains("0 / 2 contrôles renseignés\n[ Coque ]\n[ Gréement ]\nCommentaires"));
  }

  @Test
  public void summaryShowsChargesDueAndOpensDocumentUnderOrigin() throws Exception {
    signIn("writer");
    open("Léa Martin");
    // 120.0 + 35.5 = 155.50, shown with a French decimal comma as the amount left to pay on site.
    assertTrue(screen(), screen().contains("Solde location · 120.0 €\nCarburant · 35.5 €\n"
      + "Reste à payer sur place · 155,50 €"));
    Host.press(app, "Contrat de location · en ligne");
    // The document opens outside the app as an ACTION_VIEW intent on its URL under the platform's
    // origin.
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(platform.origin + "/api/files/contrat-r1.pdf", opened.getDataString());
  }

  @Test
  public void syncUploadsEditsAndReportsOnceTurnsMovedVersionIntoConflictAndSetsAsideWorkWithoutRights() throws Exception {
    signIn("writer");
    // Signing in alone left one report on the platform.
    assertEquals(1, platform.reports.size());
    open("Léa Martin");
    Host.type(app, "Commentaires généraux", "Rayure");
    Host.press(app, "Synchroniser");
    assertEquals("Rayure", platform.records.get("r1").getJSONObject("departure").getString("notes"));
    // The accepted upload moves the server version to 2, and the report count staying at 1 shows
    // no second report was sent.
    assertEquals(2, platform.records.get("r1").getInt("version"));
    assertEquals(1, platform.reports.size());
    // Raising the server version past the one the app last saw makes the next upload a version
    // mismatch.
    platform.records.get("r1").put("version", 5);
    Host.type(app, "Commentaires généraux", "Rayure profonde");
    Host.press(app, "Synchroniser");
    assertTrue(screen(), screen().contains("Certaines fiches attendent la résolution d’un conflit."));
    assertTrue(screen(), screen().contains("Cette fiche a changé sur un autre appareil."));
    // The conflicting edit stays local: the server still holds "Rayure".
    assertEquals("Rayure", platform.records.get("r1").getJSONObject("departure").getString("notes"));
    Host.press(app, "Locations");
    Host.press(app, "Jean Dupuis");
    Host.press(app, "Passer au retour");
    Host.type(app, "Commentaires généraux", "Voile déchirée");
    // Write rights are withdrawn just before syncing; the arrival edit on r2 must not reach the
    // server and the field turns read-only.
    platform.accounts.getJSONObject("writer").getJSONObject("permissions").put("app", "read");
    Host.press(app, "Synchroniser");
    assertTrue(screen(), screen().contains("{ Commentaires généraux =  (lecture seule) }"));
    assertFalse(platform.records.get("r2").getJSONObject("arrival").has("notes"));
  }

  @Test
  public void answersSaveAtOnceVoidSignaturesAndArrivalShowsDepartureAnswer() throws Exception {
    signIn("writer");
    open("Jean Dupuis");
    // Jean Dupuis's departure is already signed, so finalising it is disabled.
    assertTrue(screen(), screen().contains("Départ signé") && screen().contains("[ Finaliser cet état des lieux (inactif) ]"));
    Host.press(app, "Passer au retour");
    sign("Responsable du bateau");
    // An ImageView with a content description renders as "<image>"; the signer's name comes from
    // the rental.
    assertTrue(screen(), screen().contains("Responsable du bateau · Paul Girard\n<image>\n[ Refaire la signature"));
    Host.press(app, "Coque et pont");
    // On the return, each question also shows the answer given at departure.
    assertTrue(screen(), screen().contains("État de la coque\nAu départ · Conforme"));
    // Answering after signing must void the signature, so the sign button reappears below.
    Host.press(app, "À signaler");
    // The answer survives recreation, so it was stored when pressed.
    recreate();
    assertTrue(screen(), screen().contains("[ ✓ À signaler ]"));
    Host.press(app, "Toutes les rubriques");
    assertTrue(screen(), screen().contains("[ Signer · Responsable du bateau ]"));
  }

  @Test
  public void readerSeesRentalsReadOnly() throws Exception {
    signIn("reader");
    assertTrue(screen(), screen().contains("Consultation seule"));
    open("Léa Martin");
    // Two spaces: the empty value, then the read-only marker.
    assertTrue(screen(), screen().contains("{ Commentaires généraux =  (lecture seule) }"));
    assertTrue(screen(), screen().contains("[ Ajouter une photo (inactif) ]"));
  }

  @Test
  public void signaturePadStoresDrawingAndKeepsNothingWhenCleared() throws Exception {
    signIn("writer");
    open("Léa Martin");
    Host.press(app, "Signer · Locataire / chef de bord");
    Host.draw(SignatureView.class);
    // Clearing empties the pad, so keeping it must store nothing and leave the unsigned label
    // "Signature du locataire".
    Host.press(app, "Effacer");
    Host.press(app, "Conserver cette signature");
    assertTrue(screen(), screen().contains("Signature du locataire"));
    Host.draw(SignatureView.class);
    Host.press(app, "Conserver cette signature");
    assertTrue(screen(), screen().contains("Léa Martin\n<image>\n[ Refaire la signature · Locataire"));
  }

  /** The record as the app stored it, read back through a new Repository. */
  private JSONObject stored(String id) throws Exception { return new Repository(app).records().getJSONObject(id); }

  @Test
  public void photosComeFromCameraThroughCaptureProviderAndGalleryEightAtMostAndCanBeRemoved() throws Exception {
    signIn("writer");
    open("Léa Martin");
    // A 40×30 JPEG tagged with EXIF orientation 6 (rotate 90° clockwise); the stored photo must
    // come out 30 wide and 40 high.
    File picture = new File(app.getCacheDir(), "pick.jpg");
    try (OutputStream output = new FileOutputStream(picture)) {
      Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, output);
    }
    ExifInterface exif = new ExifInterface(picture.getPath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
    exif.saveAttributes();
    Host.press(app, "Ajouter une photo");
    Host.press(app, "Prendre une photo");
    // The camera request (11) carries an EXTRA_OUTPUT URI; writing through the content resolver
    // plays the camera's part.
    IntentForResult camera = shadowOf(app).getNextStartedActivityForResult();
    assertEquals(11, camera.requestCode);
    try (OutputStream output = app.getContentResolver().openOutputStream(
      camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
      output.write(Files.readAllBytes(picture.toPath()));
    }
    // The camera's result carries no data; the photo is read from the output the app handed out.
    app.onActivityResult(11, Activity.RESULT_OK, null);
    String data = stored("r1").getJSONObject("departure").getJSONArray("photos").getJSONObject(0).getString("data");
    // Everything up to the first comma is the data-URL prefix, stripped before decoding.
    byte[] jpeg = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
    Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    assertTrue(data, data.startsWith("data:image/jpeg;base64,") && photo.getWidth() == 30 && photo.getHeight() == 40);
    // Counts 2 to 8 are seven gallery picks (request 12) after the camera's one, eight in all, the
    // limit.
    for (int count = 2; count <= 8; count++) {
      Host.press(app, "Ajouter une photo");
      Host.press(app, "Choisir dans la galerie");
      assertEquals(12, shadowOf(app).getNextStartedActivityForResult().requestCode);
      app.onActivityResult(12, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }
    // Results were delivered straight through onActivityResult, so one more settle lets the screen
    // catch up.
    Host.settle(app);
    assertTrue(screen(), screen().contains("Photos · 8 / 8") && screen().contains("[ Ajouter une photo (inactif) ]"));
    Host.press(app, "Retirer cette photo");
    // Read back from storage: 8 − 1 = 7.
    assertEquals(7, stored("r1").getJSONObject("departure").getJSONArray("photos").length());
  }

  private void refused(String reason) throws Exception {
    // Each refusal must name the first rule still broken; the test then fixes them one by one.
    Host.press(app, "Finaliser cet état des lieux");
    assertTrue(screen(), screen().contains(reason));
  }

  @Test
  public void finaliseShowsEachRuleThenCompletesAndUploadsReport() throws Exception {
    signIn("writer");
    open("Jean Dupuis");
    Host.press(app, "Passer au retour");
    Host.type(app, "Date réelle (AAAA-MM-JJ)", "2026-07-01");
    // A return on 2026-07-01 precedes the departure of 2026-07-02.
    refused("Le retour précède le départ.");
    // A one-digit day fails the AAAA-MM-JJ form.
    Host.type(app, "Date réelle (AAAA-MM-JJ)", "2026-07-3");
    refused("Indiquez une date réelle valide (AAAA-MM-JJ).");
    Host.type(app, "Date réelle (AAAA-MM-JJ)", "2026-07-03");
    refused("Renseignez « État de la coque ».");
    Host.press(app, "Coque et pont");
    Host.press(app, "Conforme");
    // An answered button reads "✓ Conforme", so the second exact-match press reaches the next
    // question.
    Host.press(app, "Conforme");
    Host.press(app, "Toutes les rubriques");
    Host.press(app, "Moteur");
    Host.press(app, "Conforme");
    // "118,5" is not an integer reading.
    Host.type(app, "Relevé du compteur", "118,5");
    Host.press(app, "Toutes les rubriques");
    refused("Valeur invalide pour « Heures moteur ».");
    Host.press(app, "Moteur");
    Host.type(app, "Relevé du compteur", "118");
    Host.press(app, "Toutes les rubriques");
    // 118 is below the earlier reading; 124 is accepted below.
    refused("Le compteur moteur ne peut pas diminuer.");
    Host.press(app, "Moteur");
    Host.type(app, "Relevé du compteur", "124");
    Host.press(app, "Toutes les rubriques");
    Host.press(app, "Sécurité");
    Host.press(app, "Oui");
    Host.press(app, "Oui");
    Host.press(app, "Toutes les rubriques");
    refused("Les deux signatures sont nécessaires.");
    sign("Responsable du bateau");
    sign("Locataire / chef de bord");
    Host.press(app, "Finaliser cet état des lieux");
    // Finalising asks for confirmation, given by this press.
    Host.press(app, "Finaliser");
    assertTrue(screen(), screen().contains("Document 1 · Retour signé"));
    assertTrue(platform.records.get("r2").getJSONObject("arrival").getBoolean("completed"));
    // Index 1 is the second report, after the one from sign-in.
    assertEquals("arrival", platform.reports.get(1).getString("phase"));
  }

  @Test
  public void exportWritesPdfToChosenDocument() throws Exception {
    signIn("writer");
    open("Jean Dupuis");
    Host.press(app, "Exporter le PDF");
    IntentForResult save = shadowOf(app).getNextStartedActivityForResult();
    assertEquals(20, save.requestCode);
    // The suggested name joins boat, departure date, phase and document number.
    assertEquals("Etat-des-lieux-Marveda-2026-07-02-departure-1.pdf", save.intent.getStringExtra(Intent.EXTRA_TITLE));
    // A cancelled save leaves the rental screen as it was.
    app.onActivityResult(20, Activity.RESULT_CANCELED, null);
    assertTrue(screen(), screen().contains("Exporter le PDF"));
    File chosen = new File(app.getCacheDir(), "export.pdf");
    app.onActivityResult(20, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
    assertTrue(screen(), screen().contains("PDF exporté."));
    // The chosen file receives a PDF, checked by its "%PDF" header.
    assertTrue(new String(Files.readAllBytes(chosen.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
  }

  @Test
  public void conflictKeepsPdfCopyThenTakesServerVersionSettingLocalAside() throws Exception {
    signIn("writer");
    open("Léa Martin");
    Host.type(app, "Commentaires généraux", "Rayure");
    // The server version jumps to 4, so this sync conflicts.
    platform.records.get("r1").put("version", 4);
    Host.press(app, "Synchroniser");
    Host.press(app, "Conserver ma copie en PDF");
    // Keeping a copy opens the save dialog (request 20), left unanswered here.
    assertEquals(20, shadowOf(app).getNextStartedActivityForResult().requestCode);
    Host.press(app, "Reprendre la version du serveur");
    Host.press(app, "Reprendre");
    assertTrue(screen(), screen().contains("{ Commentaires généraux =  }"));
    // The local version is set aside under "quarantine", keyed by an id starting with "r1/".
    JSONObject aside = new Repository(app).state.getJSONObject("quarantine");
    String key = aside.keys().next();
    assertTrue(key, key.startsWith("r1/"));
    assertEquals("Rayure", aside.getJSONObject(key).getJSONObject("departure").getString("notes"));
    Host.type(app, "Commentaires généraux", "Rayure reprise");
    // After taking the server version, edits sync normally again.
    Host.press(app, "Synchroniser");
    assertEquals("Rayure reprise", platform.records.get("r1").getJSONObject("departure").getString("notes"));
  }

  @Test
  public void adminReopensCompletedPhaseOthersCannot() throws Exception {
    signIn("writer");
    open("Jean Dupuis");
    // A writer is offered no reopen on a completed phase.
    assertFalse(screen(), screen().contains("Rouvrir"));
    changeAccount();
    verify("admin");
    open("Jean Dupuis");
    Host.press(app, "Rouvrir et conserver la version précédente");
    Host.press(app, "Rouvrir");
    assertTrue(screen(), screen().contains("Document 2 · Départ en préparation"));
    // The reopening reached the server, whose version is now 4.
    assertEquals(4, platform.records.get("r2").getInt("version"));
  }

  @Test
  public void changingAccountClearsCookiesAndKeepsDraftsPerAccount() throws Exception {
    signIn("writer");
    open("Léa Martin");
    Host.type(app, "Commentaires généraux", "Brouillon de Hugo");
    changeAccount();
    assertTrue(screen(), screen().contains("[ Vérifier ma connexion ]"));
    // Changing account removes the session cookie for the origin.
    assertEquals(null, CookieManager.getInstance().getCookie(platform.origin));
    verify("admin");
    open("Léa Martin");
    // The admin does not see the writer's draft.
    assertTrue(screen(), screen().contains("{ Commentaires généraux =  }"));
    changeAccount();
    verify("writer");
    open("Léa Martin");
    // The writer's draft is back unchanged: drafts are kept per account.
    assertTrue(screen(), screen().contains("{ Commentaires généraux = Brouillon de Hugo }"));
  }

  @Test
  public void backLeavesOneLevelAtATimeAndReturningNetworkSyncsOverview() throws Exception {
    signIn("writer");
    open("Léa Martin");
    Host.press(app, "Moteur");
    // Back from a section, then from the rental, then from the boat's list.
    String[] levels = { "[ Coque et pont ]", "[ Léa Martin", "[ Marveda ]" };
    for (String level : levels) {
      app.onBackPressed();
      assertTrue(screen(), screen().contains(level));
    }
    // A server change the app can only learn of by syncing.
    platform.records.get("r1").put("renter", "Léa Martin-Roy");
    // Window focus and each registered network callback's onAvailable stand for the network coming
    // back; settle waits for the sync they start.
    controller.windowFocusChanged(true);
    for (ConnectivityManager.NetworkCallback callback
      : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
      callback.onAvailable(null);
    }
    Host.settle(app);
    Host.press(app, "Marveda");
    assertTrue(screen(), screen().contains("Léa Martin-Roy"));
  }
}

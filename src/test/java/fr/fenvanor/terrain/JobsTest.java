package fr.fenvanor.terrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
    platform = Host.start();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    app = controller.get();
    Host.settle(app);
  }

  @After
  public void stop() { platform.stop(); }

  private void signIn(String account) throws Exception {
    Host.press(app, "Se connecter");
    Host.signIn(platform, account);
    Host.press(app, "Vérifier ma connexion");
  }

  private void recreate() throws Exception {
    controller.recreate();
    app = controller.get();
    Host.settle(app);
  }

  private String screen() { return Host.screen(app); }

  /** Draws one stroke by touch on the pad of the signature dialog in front. */
  private void draw() {
    List<SignatureView> pads = new ArrayList<>();
    Host.collect(Host.dialog().getWindow().getDecorView(), SignatureView.class, pads);
    long time = SystemClock.uptimeMillis();
    for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
      pads.get(0).dispatchTouchEvent(MotionEvent.obtain(time, time, action, 20 + action * 30, 40, 0));
    }
  }

  private void sign(String role) throws Exception {
    Host.press(app, "Signer · " + role);
    draw();
    Host.press(app, "Conserver cette signature");
  }

  @Test
  public void startsOnSignInThenReopensStoredAccountFromEncryptedVault() throws Exception {
    assertTrue(screen(), screen().contains("[ Se connecter ]"));
    signIn("writer");
    assertTrue(screen(), screen().contains("Hugo Lemaire\nConsultation et saisie"));
    platform.stop();
    recreate();
    assertTrue(screen(), screen().contains("Hugo Lemaire"));
    for (File file : app.getFilesDir().listFiles()) {
      String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
      assertFalse(file.getName(), stored.contains("Hugo") || stored.contains("records"));
    }
  }

  @Test
  public void storageFailureShowsItsScreenAndRetryRestoresSaving() throws Exception {
    signIn("writer");
    Host.press(app, "Marveda");
    Host.press(app, "Léa Martin");
    Security.removeProvider("AndroidKeyStore");
    Host.type(app, "Commentaires généraux", "Rayure");
    assertTrue(screen(), screen().contains("Enregistrement interrompu"));
    Host.press(app, "Compris");
    app.onBackPressed();
    assertTrue(screen(), screen().startsWith("Stockage local indisponible"));
    Security.addProvider(new KeystoreStandIn());
    Host.press(app, "Réessayer l’enregistrement");
    assertTrue(screen(), screen().contains("Enregistrement local rétabli.\nHugo Lemaire"));
    Security.removeProvider("AndroidKeyStore");
    recreate();
    assertTrue(screen(), screen().startsWith("Stockage local indisponible\nOuverture du stockage impossible"));
    assertFalse(screen(), screen().contains("Réessayer"));
  }

  @Test
  public void lockedAccountAndAccountWithoutAppAccessAreRefused() throws Exception {
    for (String account : new String[] { "locked", "none" }) {
      signIn(account);
      assertTrue(screen(), screen().contains("Votre compte ne dispose pas de l’accès terrain"));
      assertTrue(screen(), screen().contains("[ Se connecter ]"));
    }
  }

  @Test
  public void browsesBoatsAndRentalsSortedByStartWithStatus() throws Exception {
    signIn("writer");
    Host.press(app, "Marveda");
    String list = screen();
    assertTrue(list, list.contains("[ Jean Dupuis / 2026-07-02 → 2026-07-03 / Retour à préparer ]\n"
      + "[ Léa Martin / 2026-07-14 → 2026-07-16 / Départ à préparer ]"));
    assertFalse(list, list.contains("Ancienne location"));
    app.onBackPressed();
    Host.press(app, "Callie");
    assertTrue(screen(), screen().contains("Luc Bernard") && screen().contains("Nora Petit"));
  }

  @Test
  public void summaryShowsChargesDueAndOpensDocumentUnderOrigin() throws Exception {
    signIn("writer");
    Host.press(app, "Marveda");
    Host.press(app, "Léa Martin");
    assertTrue(screen(), screen().contains("Solde location · 120.0 €\nCarburant · 35.5 €\n"
      + "Reste à payer sur place · 155,50 €"));
    Host.press(app, "Contrat de location · en ligne");
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(platform.origin + "/api/files/contrat-r1.pdf", opened.getDataString());
  }

  @Test
  public void syncUploadsEditsAndReportsOnceTurnsMovedVersionIntoConflictAndSetsAsideWorkWithoutRights() throws Exception {
    signIn("writer");
    assertEquals(1, platform.reports.size());
    Host.press(app, "Marveda");
    Host.press(app, "Léa Martin");
    Host.type(app, "Commentaires généraux", "Rayure");
    Host.press(app, "Synchroniser");
    assertEquals("Rayure", platform.records.get("r1").getJSONObject("departure").getString("notes"));
    assertEquals(2, platform.records.get("r1").getInt("version"));
    assertEquals(1, platform.reports.size());
    platform.records.get("r1").put("version", 5);
    Host.type(app, "Commentaires généraux", "Rayure profonde");
    Host.press(app, "Synchroniser");
    assertTrue(screen(), screen().contains("Certaines fiches attendent la résolution d’un conflit."));
    assertTrue(screen(), screen().contains("Cette fiche a changé sur un autre appareil."));
    assertEquals("Rayure", platform.records.get("r1").getJSONObject("departure").getString("notes"));
    Host.press(app, "Locations");
    Host.press(app, "Jean Dupuis");
    Host.press(app, "Passer au retour");
    Host.type(app, "Commentaires généraux", "Voile déchirée");
    platform.accounts.getJSONObject("writer").getJSONObject("permissions").put("app", "read");
    Host.press(app, "Synchroniser");
    assertTrue(screen(), screen().contains("{ Commentaires généraux =  (lecture seule) }"));
    assertFalse(platform.records.get("r2").getJSONObject("arrival").has("notes"));
  }

  @Test
  public void answersSaveAtOnceVoidSignaturesAndArrivalShowsDepartureAnswer() throws Exception {
    signIn("writer");
    Host.press(app, "Marveda");
    Host.press(app, "Jean Dupuis");
    assertTrue(screen(), screen().contains("Départ signé") && screen().contains("[ Finaliser cet état des lieux (inactif) ]"));
    Host.press(app, "Passer au retour");
    sign("Responsable du bateau");
    assertTrue(screen(), screen().contains("Responsable du bateau · Paul Girard\n<image>\n[ Refaire la signature"));
    Host.press(app, "Coque et pont");
    assertTrue(screen(), screen().contains("État de la coque\nAu départ · Conforme"));
    Host.press(app, "À signaler");
    recreate();
    assertTrue(screen(), screen().contains("[ ✓ À signaler ]"));
    Host.press(app, "Toutes les rubriques");
    assertTrue(screen(), screen().contains("[ Signer · Responsable du bateau ]"));
  }

  @Test
  public void readerSeesRentalsReadOnly() throws Exception {
    signIn("reader");
    assertTrue(screen(), screen().contains("Consultation seule"));
    Host.press(app, "Marveda");
    Host.press(app, "Léa Martin");
    assertTrue(screen(), screen().contains("{ Commentaires généraux =  (lecture seule) }"));
    assertTrue(screen(), screen().contains("[ Ajouter une photo (inactif) ]"));
  }

  @Test
  public void signaturePadStoresDrawingAndKeepsNothingWhenCleared() throws Exception {
    signIn("writer");
    Host.press(app, "Marveda");
    Host.press(app, "Léa Martin");
    Host.press(app, "Signer · Locataire / chef de bord");
    draw();
    Host.press(app, "Effacer");
    Host.press(app, "Conserver cette signature");
    assertTrue(screen(), screen().contains("Signature du locataire"));
    draw();
    Host.press(app, "Conserver cette signature");
    assertTrue(screen(), screen().contains("Léa Martin\n<image>\n[ Refaire la signature · Locataire"));
  }
}

package fr.fenvanor.terrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;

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
}

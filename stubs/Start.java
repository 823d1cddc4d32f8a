/*
 * The launcher: starts the platform replacement and the app (the real MainActivity, created and
 * resumed by Robolectric, its host) and prints what each screen shows. It plays the browser's part
 * of the sign-in for -Daccount=..., presses "Vérifier ma connexion", then presses each label of
 * -Dpress="label|label|..." in turn, as a user would ("field=value" types into a field). It also
 * plays the device's part: a stroke on an open signature pad, the camera's photo, and the save
 * dialog's choice of the file -Dexport=....
 */
package stubs;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import fr.fenvanor.terrain.MainActivity;
import fr.fenvanor.terrain.SignatureView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void run() throws Exception {
    Platform platform = Host.start();
    try {
      Activity app = Robolectric.buildActivity(MainActivity.class).setup().get();
      Host.settle(app);
      show("Démarrage", app);
      String account = System.getProperty("account", "");
      if (!account.isEmpty()) {
        Host.press(app, "Se connecter");
        show("Se connecter", app);
        Host.signIn(platform, account);
        Host.press(app, "Vérifier ma connexion");
        show("Vérifier ma connexion (" + account + ")", app);
      }
      File export = System.getProperty("export") == null ? null : new File(System.getProperty("export"));
      for (String label : System.getProperty("press", "").split("\\|")) {
        if (label.isEmpty()) continue;
        if (label.contains("=")) Host.type(app, label.substring(0, label.indexOf('=')), label.substring(label.indexOf('=') + 1));
        else Host.press(app, label);
        Host.answer(app, export);
        if (Host.dialog() != null && Host.screen(app).contains("Signature du")) Host.draw(SignatureView.class);
        show(label, app);
      }
      assertNotNull(app);
    } finally {
      platform.stop();
    }
  }

  private static void show(String step, Activity app) {
    System.out.println("\n=== " + step + " ===\n" + Host.screen(app));
  }
}

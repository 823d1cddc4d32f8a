/*
 * The host's part, shared by the launcher and the tests: installs the device parts that
 * Robolectric lacks, starts the platform replacement at the app's origin setting, plays the
 * browser's part of the sign-in, presses what a user presses and reads what the screen shows.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public final class Host {
  private static int port;

  /** Installs a fresh keystore and starts a fresh platform at the origin that the app reads. */
  public static Platform start() throws Exception {
    KeystoreStandIn.install();
    Platform platform = new Platform(port);
    port = Integer.parseInt(platform.origin.substring(platform.origin.lastIndexOf(':') + 1));
    System.setProperty("terrain.origin", platform.origin);
    return platform;
  }

  /** The browser's part: opens the sign-in page for an account and keeps its session cookie. */
  public static void signIn(Platform platform, String account) throws Exception {
    HttpURLConnection page = (HttpURLConnection) new URL(platform.origin + "/appli?account=" + account).openConnection();
    page.getResponseCode();
    for (var field : page.getHeaderFields().entrySet()) {
      if (!"Set-Cookie".equalsIgnoreCase(field.getKey())) continue;
      for (String cookie : field.getValue()) CookieManager.getInstance().setCookie(platform.origin, cookie);
    }
    page.disconnect();
  }

  /** Runs the main thread until the app's background work (the "Synchronisation" screen) ends. */
  public static void settle(Activity activity) throws Exception {
    for (int round = 0; round < 1500; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (!screen(activity).startsWith("Synchronisation")) return;
      Thread.sleep(20);
    }
    throw new AssertionError("still busy");
  }

  /** The dialog in front, if one is showing. */
  public static Dialog dialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  /** Presses the button or list entry showing label (exactly, else the first containing it). */
  public static void press(Activity activity, String label) throws Exception {
    Dialog dialog = dialog();
    if (dialog instanceof AlertDialog) {
      CharSequence[] items = items(dialog);
      for (int index = 0; items != null && index < items.length; index++) {
        if (items[index].toString().equals(label)) {
          ((ShadowAlertDialog) shadowOf(dialog)).clickOnItem(index);
          settle(activity);
          return;
        }
      }
    }
    View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    List<Button> buttons = new ArrayList<>();
    collect(root, Button.class, buttons);
    Button found = null;
    for (Button button : buttons) if (button.getText().toString().equals(label)) { found = button; break; }
    if (found == null) for (Button button : buttons) if (button.getText().toString().contains(label)) { found = button; break; }
    if (found == null) throw new AssertionError("no button " + label + " on\n" + screen(activity));
    if (!found.isEnabled()) throw new AssertionError("button disabled: " + label);
    found.performClick();
    settle(activity);
  }

  /** Types a value into the field whose label (content description) is given. */
  public static void type(Activity activity, String label, String value) throws Exception {
    List<EditText> fields = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), EditText.class, fields);
    for (EditText field : fields) {
      if (label.contentEquals(field.getContentDescription())) {
        field.setText(value);
        settle(activity);
        return;
      }
    }
    throw new AssertionError("no field " + label);
  }

  /** The finger's part: one stroke on the signature pad (a view of that class) of the dialog in front. */
  public static void draw(Class<? extends View> pad) {
    List<View> pads = new ArrayList<>();
    collect(dialog().getWindow().getDecorView(), pad, pads);
    long time = SystemClock.uptimeMillis();
    for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
      pads.get(0).dispatchTouchEvent(MotionEvent.obtain(time, time, action, 20 + action * 30, 40, 0));
    }
  }

  /**
   * The device's part after a press: the camera (request 11) writes a plain blue JPEG to the
   * output it was given; the save dialog (request 20) picks the file export, if one is given.
   */
  public static void answer(Activity activity, File export) throws Exception {
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    if (started == null) return;
    if (started.requestCode == 11) {
      Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
      photo.eraseColor(Color.rgb(40, 110, 160));
      try (OutputStream output = activity.getContentResolver().openOutputStream(
        started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
        photo.compress(Bitmap.CompressFormat.JPEG, 90, output);
      }
      shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
    } else if (started.requestCode == 20 && export != null) {
      shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(export)));
    }
    settle(activity);
  }

  /** What the screen shows, one line per view, then the dialog in front. */
  public static String screen(Activity activity) {
    StringBuilder text = new StringBuilder();
    describe(activity.findViewById(android.R.id.content), text);
    Dialog dialog = dialog();
    if (dialog != null) {
      text.append("--- dialog ---\n");
      CharSequence[] items = dialog instanceof AlertDialog ? items(dialog) : null;
      if (items != null) for (CharSequence item : items) text.append("[ ").append(item).append(" ]\n");
      describe(dialog.getWindow().getDecorView(), text);
    }
    return text.toString();
  }

  /** The dialog's list entries; a dialog without a list has none. */
  private static CharSequence[] items(Dialog dialog) {
    return ((AlertDialog) dialog).getListView() == null ? null : ((ShadowAlertDialog) shadowOf(dialog)).getItems();
  }

  private static void describe(View view, StringBuilder text) {
    if (view.getVisibility() != View.VISIBLE || view instanceof ListView) return;
    if (view instanceof EditText field) {
      text.append("{ ").append(field.getContentDescription()).append(" = ").append(field.getText())
        .append(field.isEnabled() ? "" : " (lecture seule)").append(" }\n");
    } else if (view instanceof Button button) {
      text.append("[ ").append(button.getText().toString().replace("\n", " / "))
        .append(button.isEnabled() ? "" : " (inactif)").append(" ]\n");
    } else if (view instanceof TextView label && label.getText().length() > 0) {
      text.append(label.getText()).append('\n');
    } else if (view instanceof ImageView && view.getContentDescription() != null) {
      text.append("<image>\n");
    } else if (view instanceof WebView page) {
      text.append("<page ").append(page.getUrl()).append(">\n");
    } else if (view instanceof ViewGroup group) {
      for (int index = 0; index < group.getChildCount(); index++) describe(group.getChildAt(index), text);
    }
  }

  private static <T> void collect(View view, Class<T> type, List<? super T> found) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (type.isInstance(view)) found.add(type.cast(view));
    if (view instanceof ViewGroup group) {
      for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), type, found);
    }
  }
}

/*
 * Builds every screen of a field check-in app in code, for rentals grouped by boat, each rental
 * holding a departure and an arrival inspection. render() discards the whole view tree and redraws
 * it from the navigation fields, so each change ends by calling render() again. Edits go straight
 * into the record's JSON held by the repository and are saved on every change, and
 * invalidateSignatures() voids any collected signatures. Network and PDF work runs on one worker
 * thread through runTask(), with the busy flag blocking other actions. Photos and PDF export go
 * through startActivityForResult with request codes 11, 12 and 20.
 */
package fr.fenvanor.terrain;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Fixed content URI given to the camera as its output target; onActivityResult reads the
   * captured image back from this same URI for request 11.
   */
  private static final Uri CAPTURE = Uri.parse("content://fr.fenvanor.terrain.camera/capture.jpg");
  /**
   * A single thread, so background tasks never overlap; runTask's busy flag also refuses a second
   * task while one is queued or running.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private Repository repository;
  private LinearLayout content;
  private WebView loginView;
  private ConnectivityManager.NetworkCallback connectivity;
  /**
   * render() checks busy and storageFailed before anything else; login marks that the sign-in
   * screen is showing, which back navigation and the network callback both consult.
   */
  private boolean login, busy, storageFailed;
  /**
   * Navigation state: an empty boat shows the boat picker, an empty recordId the rental list, an
   * empty category the editor summary; phase is "departure" or "arrival"; message is printed under
   * the heading of every screen until replaced.
   */
  private String boat = "", recordId = "", phase = "departure", category = "", message = "";
  /**
   * Where a picked or captured photo belongs; set before the picker opens and kept in the instance
   * state so the result can still be attached after recreation; an empty mediaCheck means the
   * phase object itself.
   */
  private String mediaRecord, mediaPhase, mediaCheck;
  /**
   * PDF bytes waiting for the user to pick a destination (request 20); held only in memory, so
   * they are gone if the activity is recreated in between.
   */
  private byte[] exportBytes;

  /**
   * Receives the full field text on each keystroke, so callers write and save the record at once.
   */
  private interface Edit {
    void set(String value);
  }

  /**
   * Opens storage, restores navigation state, draws the first screen, syncs at once when an
   * account is already stored, and starts watching the default network.
   */
  public void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().setStatusBarColor(Color.rgb(17, 58, 68));
    try {
      repository = new Repository(this);
    } catch (Exception error) {
      // With storageFailed set, render() shows the storage screen and runTask() refuses all work.
      storageFailed = true;
      message = "Ouverture du stockage impossible. " + error.getMessage();
    }
    if (state != null) {
      boat = state.getString("boat", "");
      recordId = state.getString("record", "");
      phase = state.getString("phase", "departure");
      category = state.getString("category", "");
      mediaRecord = state.getString("mediaRecord");
      mediaPhase = state.getString("mediaPhase");
      mediaCheck = state.getString("mediaCheck");
    }
    render();
    // storageFailed is tested first because repository stays null when its constructor threw.
    if (!storageFailed && !repository.account.isEmpty()) sync();
    // Synchronise automatically when the network comes back, only from the idle overview
    connectivity = new ConnectivityManager.NetworkCallback() {
      // Called on a system thread; the check is moved to the UI thread where these fields are read
      // and written. Sync starts only from the idle overview with an account present.
      public void onAvailable(Network network) {
        runOnUiThread(() -> {
          if (!isDestroyed() && hasWindowFocus() && recordId.isEmpty()
            && !busy && !login && repository != null && !repository.account.isEmpty()) sync();
        });
      }
    };
    ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
      .registerDefaultNetworkCallback(connectivity);
  }

  /**
   * Restored in onCreate; login, busy, message and exportBytes are not kept across recreation.
   */
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putString("boat", boat);
    state.putString("record", recordId);
    state.putString("phase", phase);
    state.putString("category", category);
    state.putString("mediaRecord", mediaRecord);
    state.putString("mediaPhase", mediaPhase);
    state.putString("mediaCheck", mediaCheck);
  }

  /**
   * Unregistering stops network-triggered syncs after destruction; shutdown() accepts no new
   * tasks, and runTask's UI callbacks return early once isDestroyed() is true.
   */
  protected void onDestroy() {
    super.onDestroy();
    if (connectivity != null) ((ConnectivityManager) getSystemService(
      CONNECTIVITY_SERVICE)).unregisterNetworkCallback(connectivity);
    if (loginView != null) loginView.destroy();
    worker.shutdown();
  }

  /**
   * Converts dp to pixels and rounds, e.g. 20 dp at density 2.75 gives 55 px.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  /**
   * Replaces the content view with a fresh scrolling column and points content at it, so text(),
   * button() and field() must be called after this to land on the new screen.
   */
  private void screen(String title) {
    ScrollView root = new ScrollView(this);
    root.setFillViewport(true);
    content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(20), dp(24), dp(20), dp(24));
    content.setBackgroundColor(Color.rgb(246, 248, 247));
    root.addView(content);
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      // From API 30 the system-bar insets pad all four sides; older versions pad only top and
      // bottom with the legacy inset getters.
      Insets bars = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        ? insets.getInsets(WindowInsets.Type.systemBars()) : null;
      if (bars != null) view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      else view.setPadding(0, insets.getSystemWindowInsetTop(), 0,
        insets.getSystemWindowInsetBottom());
      return insets;
    });
    setContentView(root);
    // The previous screen's sign-in WebView is detached now; showLogin makes a new one.
    if (loginView != null) loginView.destroy();
    loginView = null;
    TextView heading = text(title, 26);
    heading.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    heading.setTextColor(Color.rgb(17, 58, 68));
    if (!message.isEmpty()) text(message, 15);
  }

  private TextView text(String value, int size) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(Color.rgb(40, 58, 61));
    view.setPadding(0, dp(8), 0, dp(8));
    content.addView(view);
    return view;
  }

  private Button button(String label, boolean enabled, Runnable action) {
    Button button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setMinHeight(dp(48));
    button.setEnabled(enabled);
    button.setOnClickListener(view -> action.run());
    content.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    return button;
  }

  private void field(String label, String value, int type, int maximum, boolean enabled,
    Edit edit) {
    text(label, 14);
    EditText field = new EditText(this);
    field.setInputType(type);
    field.setText(value);
    field.setEnabled(enabled);
    // Caps the number of characters the user can type; the value set just above is not trimmed by
    // it.
    field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maximum) });
    field.setContentDescription(label);
    content.addView(field, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    // Added after setText, so filling in the stored value does not call edit and trigger a save.
    field.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

      public void onTextChanged(CharSequence value, int start, int before, int count) {
        edit.set(value.toString());
      }

      public void afterTextChanged(Editable value) {}
    });
  }

  /**
   * Returns false when the repository refuses the write; storageFailed then routes the next render
   * to the storage screen, and finalizePhase uses the result to stop before syncing.
   */
  private boolean save(JSONObject record) {
    try {
      repository.changed(record);
      return true;
    } catch (Exception error) {
      storageFailed = true;
      new AlertDialog.Builder(this).setTitle("Enregistrement interrompu")
        .setMessage(error.getMessage() + " Gardez l’application ouverte.")
        .setPositiveButton("Compris", null).show();
      return false;
    }
  }

  /**
   * The checks run in a fixed order: busy, storage failure, read rights, an open record, and only
   * then the overview or rental list.
   */
  private void render() {
    if (busy) {
      screen("Synchronisation");
      content.addView(new ProgressBar(this));
      return;
    }
    if (storageFailed || repository == null) {
      screen("Stockage local indisponible");
      // Retry is offered only when the repository exists; a successful persist() clears the
      // failure and returns to normal screens.
      if (repository != null) button("Réessayer l’enregistrement", true, () -> {
        try {
          repository.persist();
          storageFailed = false;
          message = "Enregistrement local rétabli.";
          render();
        } catch (Exception error) {
          message = error.getMessage();
          render();
        }
      });
      return;
    }
    if (!repository.canRead()) {
      screen("Happly check in");
      text("Connectez votre compte pour retrouver les bateaux, locations et droits "
        + "autorisés par l’administrateur.", 17);
      button("Se connecter", true, this::showLogin);
      return;
    }
    // A remembered record that no longer exists in the records map, for instance after a sync, is
    // dropped and the list is shown instead.
    if (!recordId.isEmpty() && repository.records().has(recordId)) {
      editor();
      return;
    }
    recordId = "";
    screen(boat.isEmpty() ? "Happly check in" : boat);
    text(repository.user().optString("name", repository.account), 16);
    text(repository.canWrite() ? "Consultation et saisie" : "Consultation seule", 14);
    // pending and conflicts are JSON objects keyed by record id, so length() counts records, not
    // changes.
    text(repository.pending().length() + " fiche(s) en attente · "
      + repository.conflicts().length() + " conflit(s)", 14);
    if (repository.state.has("syncedAt")) text("Dernière synchronisation · "
      + repository.state.optString("syncedAt"), 13);
    button("Synchroniser", true, this::sync);
    // Without a chosen boat only two fixed boat names are offered; account switching is available
    // on this screen only.
    if (boat.isEmpty()) {
      for (String name : new String[] { "Marveda", "Callie" }) {
        button(name, true, () -> { boat = name; render(); });
      }
      button("Changer de compte", true, this::logout);
      if (repository.records().length() == 0) {
        text("Aucune location accessible sur ce compte.", 16);
      }
      return;
    }
    button("Tous les bateaux", true, () -> { boat = ""; render(); });
    ArrayList<JSONObject> visible = new ArrayList<>();
    for (String id : Repository.keys(repository.records())) {
      JSONObject record = repository.records().optJSONObject(id);
      if (boat.equals(record.optString("boat"))) visible.add(record);
    }
    // Sorts by the raw start string, which gives chronological order for YYYY-MM-DD values.
    visible.sort(Comparator.comparing(item -> item.optString("start")));
    for (JSONObject record : visible) {
      // Completed arrival gives "Retour signé"; otherwise a completed departure gives "Retour à
      // préparer"; otherwise "Départ à préparer".
      String status = Checks.object(record, "arrival").optBoolean("completed")
        ? "Retour signé"
        : Checks.object(record, "departure").optBoolean("completed")
          ? "Retour à préparer" : "Départ à préparer";
      button(record.optString("renter") + "\n" + record.optString("start") + " → "
        + record.optString("end") + "\n" + status, true, () -> {
        // Opening a rental always starts on the departure summary.
        recordId = record.optString("id");
        category = "";
        phase = "departure";
        render();
      });
    }
    if (visible.isEmpty()) text("Aucune location accessible pour ce bateau.", 16);
  }

  /**
   * Editing is allowed only when the user can write, the phase is not completed and the record has
   * no conflict; with an empty category it shows the summary, otherwise the checks of that one
   * category.
   */
  private void editor() {
    JSONObject record = repository.records().optJSONObject(recordId);
    JSONObject current = Checks.object(record, phase);
    boolean editable = repository.canWrite() && !current.optBoolean("completed")
      && !repository.conflicts().has(recordId);
    screen(record.optString("boat") + " · " + record.optString("renter"));
    button("Locations", true, () -> { recordId = ""; category = ""; render(); });
    text("Document " + record.optInt("edition", 1) + " · "
      + (phase.equals("departure") ? "Départ" : "Retour")
      + (current.optBoolean("completed") ? " signé" : " en préparation"), 18);
    if (repository.conflicts().has(recordId)) {
      text("Cette fiche a changé sur un autre appareil. Votre saisie locale est conservée.", 16);
      button("Conserver ma copie en PDF", true, this::exportPdf);
      // The local copy is archived before the server version replaces it
      button("Reprendre la version du serveur", true, () ->
        new AlertDialog.Builder(this)
          .setMessage("Votre copie locale sera conservée dans les archives privées "
            + "de cet appareil. Reprendre la version du serveur ?")
          .setNegativeButton("Annuler", null)
          .setPositiveButton("Reprendre", (dialog, value) -> {
            // The key joins the record id and the current instant, so resolving the same record
            // again adds a new archive entry instead of overwriting the last.
            Checks.put(Checks.object(repository.state, "quarantine"), recordId + "/"
              + Instant.now(), record);
            // The server copy kept under conflicts replaces the local record, and the id leaves
            // both conflicts and pending so the local copy is not uploaded.
            Checks.put(repository.records(), recordId,
              repository.conflicts().optJSONObject(recordId));
            repository.conflicts().remove(recordId);
            repository.pending().remove(recordId);
            try {
              repository.persist();
              render();
            } catch (Exception error) {
              error(error);
            }
          })
          .show());
    }
    button(phase.equals("departure") ? "Passer au retour" : "Passer au départ",
      phase.equals("arrival") || Checks.object(record, "departure").optBoolean("completed"),
      () -> {
        phase = phase.equals("departure") ? "arrival" : "departure";
        category = "";
        render();
      });
    if (category.isEmpty()) {
      summary(record);
      // Defaults to today's ISO date when none is stored; the 10-character limit fits YYYY-MM-DD.
      field("Date réelle (AAAA-MM-JJ)", current.optString("date",
        LocalDate.now().toString()), InputType.TYPE_CLASS_DATETIME, 10, editable,
        value -> {
          Checks.put(current, "date", value);
          invalidateSignatures(current);
          save(record);
        });
      // Categories are listed once each, in the order they first appear among the catalog items; a
      // check counts as documented when its status is non-empty.
      ArrayList<String> categories = new ArrayList<>();
      int documented = 0;
      for (JSONObject item : Checks.items(repository.catalog, record, phase)) {
        String name = item.optString("category");
        if (!categories.contains(name)) categories.add(name);
        JSONObject check = Checks.object(current, "checks").optJSONObject(item.optString("id"));
        if (check != null && !check.optString("status").isEmpty()) documented++;
      }
      text(documented + " / " + Checks.items(repository.catalog, record, phase).size()
        + " contrôles renseignés", 16);
      for (String name : categories) button(name, true, () -> { category = name; render(); });
      field("Commentaires généraux", current.optString("notes"),
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 5000, editable, value -> {
          Checks.put(current, "notes", value);
          invalidateSignatures(current);
          save(record);
        });
      photos(record, current, "", editable);
      // One signature per role, stored as an image string in the phase's signatures object; the
      // button only reads "redo" when an image is already there.
      for (String role : new String[] { "manager", "renter" }) {
        String label = role.equals("manager") ? "Responsable du bateau"
          : "Locataire / chef de bord";
        String image = Checks.object(current, "signatures").optString(role);
        text(label + " · " + record.optString(role), 16);
        if (!image.isEmpty()) showImage(image);
        button((image.isEmpty() ? "Signer · " : "Refaire la signature · ") + label,
          editable, () -> signature(record, role));
      }
      // Fields already save on each keystroke; this button saves once more and confirms with a
      // message.
      button("Enregistrer sur ce téléphone", editable, () -> {
        save(record);
        message = "Brouillon enregistré sur ce téléphone.";
        render();
      });
      button("Synchroniser", true, this::sync);
      button("Exporter le PDF", true, this::exportPdf);
      button("Finaliser cet état des lieux", editable, () -> finalizePhase(record));
      // Reopening is shown only for a completed phase to a user with write rights and the admin
      // role; it runs on the worker because it needs the network.
      if (current.optBoolean("completed") && repository.canWrite()
        && repository.user().optString("role").equals("admin")) {
        button("Rouvrir et conserver la version précédente", true, () ->
          new AlertDialog.Builder(this)
            .setMessage("Conserver le PDF actuel et ouvrir une nouvelle version pour "
              + "correction ? Une connexion est nécessaire.")
            .setNegativeButton("Annuler", null)
            .setPositiveButton("Rouvrir", (dialog, value) ->
              runTask(() -> repository.reopen(recordId, phase)))
            .show());
      }
      return;
    }
    button("Toutes les rubriques", true, () -> { category = ""; render(); });
    for (JSONObject item : Checks.items(repository.catalog, record, phase)) {
      if (!category.equals(item.optString("category"))) continue;
      JSONObject check = Checks.object(current, "checks").optJSONObject(item.optString("id"));
      // When the item has no check yet and editing is allowed, the object is taken through
      // Checks.object on the checks map so edits have something to write into; when read-only a
      // detached empty object is used, which nothing saves.
      if (check == null) {
        check = editable ? Checks.object(Checks.object(current, "checks"),
          item.optString("id")) : new JSONObject();
      }
      // A final copy for the lambdas below, because check may be reassigned above.
      JSONObject target = check;
      text(item.optString("label"), 20);
      // During the arrival the departure answer is shown for comparison.
      if (phase.equals("arrival")) {
        JSONObject departure = Checks.object(Checks.object(record, "departure"), "checks")
          .optJSONObject(item.optString("id"));
        text("Au départ · " + Checks.answer(item, departure), 14);
      }
      String type = item.optString("type");
      if (type.equals("number")) {
        field(item.optString("question", "Valeur"), check.optString("value"),
          InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 20, editable,
          value -> {
            // Decimal commas become dots, so "3,5" is stored as "3.5"; an empty value also clears
            // the status, anything else marks it ok.
            Checks.put(target, "value", value.replace(',', '.'));
            Checks.put(target, "status", value.isEmpty() ? "" : "ok");
            invalidateSignatures(current);
            save(record);
          });
      } else {
        if (!item.optString("question").isEmpty()) {
          text(item.optString("question"), 14);
        }
        // Yes/no items get two options, the rest three; the option matching Checks.answer is
        // prefixed with a check mark.
        String[] options = type.equals("yesno") ? new String[] { "Oui", "Non" }
          : new String[] { "Conforme", "À signaler", "Sans objet" };
        for (String option : options) {
          String selected = (option.equals(Checks.answer(item, check)) ? "✓ " : "") + option;
          button(selected, editable, () -> {
            if (type.equals("yesno")) {
              Checks.put(target, "value", option);
              // The expected answer is "Oui", or "Non" when the item is inverse; e.g. "Non" on an
              // inverse item gives ok, "Oui" on it gives issue.
              Checks.put(target, "status", option.equals(item.optBoolean("inverse") ? "Non" : "Oui")
                ? "ok" : "issue");
            } else {
              // Conforme maps to ok, À signaler to issue, and Sans objet to na.
              Checks.put(target, "status", option.equals("Conforme") ? "ok"
                : option.equals("À signaler") ? "issue" : "na");
            }
            invalidateSignatures(current);
            save(record);
            // Redrawn so the check mark moves to the option just chosen.
            render();
          });
        }
      }
      // Measured items get a free-text value field unless they are numeric, which already have
      // one.
      if (item.optBoolean("measured") && !type.equals("number")) {
        field("Valeur / quantité", check.optString("value"),
          InputType.TYPE_CLASS_TEXT, 100, editable, value -> {
            Checks.put(target, "value", value);
            invalidateSignatures(current);
            save(record);
          });
      }
      // Observations are shown unless the item sets comments to false.
      if (item.optBoolean("comments", true)) {
        field("Observation · " + item.optString("label"), check.optString("note"),
          InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 1000, editable,
          value -> {
            Checks.put(target, "note", value);
            invalidateSignatures(current);
            save(record);
          });
      }
      if (item.optBoolean("photos")) photos(record, check, item.optString("id"), editable);
    }
  }

  // Any change to the document voids the signatures already collected
  private void invalidateSignatures(JSONObject current) {
    Checks.put(current, "signatures", new JSONObject());
  }

  /**
   * Shows the rental period, the booking fields that are non-empty, each charge and the sum still
   * due, e.g. charges of 120 and 35.5 give "155,50 €" in French format; a charge without an amount
   * adds 0 to the sum.
   */
  private void summary(JSONObject record) {
    text(record.optString("start") + " → " + record.optString("end"), 16);
    for (String[] line : new String[][] { { "contractStatus", "Contrat" },
      { "depositMethod", "Caution" }, { "depositPaid", "Acompte réglé" },
      { "balancePaid", "Solde réglé" }, { "options", "Options" } }) {
      if (!record.optString(line[0]).isEmpty()) {
        text(line[1] + " · " + record.optString(line[0]), 14);
      }
    }
    JSONArray charges = record.optJSONArray("charges");
    double due = 0;
    if (charges != null) for (int index = 0; index < charges.length(); index++) {
      JSONObject charge = charges.optJSONObject(index);
      if (charge != null) {
        due += charge.optDouble("amount", 0);
        text(charge.optString("label") + " · " + charge.optDouble("amount") + " €", 14);
      }
    }
    text(String.format(Locale.FRANCE, "Reste à payer sur place · %.2f €", due), 16);
    JSONArray documents = record.optJSONArray("documents");
    if (documents != null) {
      for (int index = 0; index < documents.length(); index++) {
        JSONObject document = documents.optJSONObject(index);
        if (document == null) continue;
        String url = document.optString("url");
        button(document.optString("name", "Document autorisé") + " · en ligne", true, () -> {
          // Only file links under /api/files/ open, resolved against the platform host; other
          // documents do nothing when tapped.
          if (url.startsWith("/api/files/")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Api.ORIGIN + url)));
          }
        });
      }
    }
  }

  /**
   * The signature goes into the signatures of the phase open when the dialog was created; storing
   * it does not void the other signature.
   */
  private void signature(JSONObject record, String role) {
    JSONObject current = Checks.object(record, phase);
    SignatureView pad = new SignatureView(this);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(pad, new LinearLayout.LayoutParams(MATCH_PARENT, dp(210)));
    Button clear = new Button(this);
    clear.setText("Effacer");
    clear.setOnClickListener(view -> pad.clear());
    layout.addView(clear);
    AlertDialog dialog = new AlertDialog.Builder(this)
      .setTitle(role.equals("manager") ? "Signature du responsable"
        : "Signature du locataire")
      .setView(layout)
      .setNegativeButton("Annuler", null)
      .setPositiveButton("Conserver cette signature", null)
      .create();
    // Keeps the dialog open while the pad is still empty
    dialog.setOnShowListener(value -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
      .setOnClickListener(action -> {
        String image = pad.image();
        if (image.isEmpty()) return;
        Checks.put(Checks.object(current, "signatures"), role, image);
        save(record);
        dialog.dismiss();
        render();
      }));
    dialog.show();
  }

  /**
   * Validation runs first and any reason is shown as the screen message; on confirmation the phase
   * is marked completed with a timestamp, saved, and synced.
   */
  private void finalizePhase(JSONObject record) {
    String reason = Checks.validate(repository.catalog, record, phase);
    if (!reason.isEmpty()) { message = reason; render(); return; }
    new AlertDialog.Builder(this)
      .setTitle("Finaliser l’état des lieux")
      .setMessage("Confirmer les contrôles et les deux signatures ? Le document "
        + "sera verrouillé sur cet appareil, puis transmis lors de la synchronisation.")
      .setNegativeButton("Vérifier encore", null)
      .setPositiveButton("Finaliser", (dialog, value) -> {
        JSONObject current = Checks.object(record, phase);
        Checks.put(current, "completed", true);
        Checks.put(current, "completedAt", Instant.now().toString());
        // If the save failed the phase stays completed only in memory; render() then shows the
        // storage screen and no sync is started.
        if (!save(record)) { render(); return; }
        message = "État des lieux finalisé localement. Synchronisation nécessaire "
          + "pour le classer en ligne.";
        render();
        sync();
      })
      .show();
  }

  /**
   * Lists the photos of a phase or of one check, at most eight; target is the phase object when
   * checkId is empty.
   */
  private void photos(JSONObject record, JSONObject target, String checkId, boolean editable) {
    JSONArray photos = target.optJSONArray("photos");
    if (photos == null) photos = new JSONArray();
    text("Photos · " + photos.length() + " / 8", 15);
    for (int index = 0; index < photos.length(); index++) {
      JSONObject photo = photos.optJSONObject(index);
      if (photo != null) {
        text(photo.optString("name", "Photo"), 13);
        showImage(photo.optString("data"));
      }
      // Removal is by position, which stays correct because the screen is rebuilt after each
      // removal.
      int position = index;
      button("Retirer cette photo", editable, () -> {
        Checks.array(target, "photos").remove(position);
        invalidateSignatures(Checks.object(record, phase));
        save(record);
        render();
      });
    }
    button("Ajouter une photo", editable && photos.length() < 8, () -> {
      // Remembered so the result can be attached after the activity is recreated
      mediaRecord = record.optString("id");
      mediaPhase = phase;
      mediaCheck = checkId;
      new AlertDialog.Builder(this)
        .setItems(new String[] { "Prendre une photo", "Choisir dans la galerie" }, (dialog, mode) -> {
          try {
            // The grant flags cover only the intent's data and ClipData URIs, so the output URI is
            // also placed in ClipData for the camera app to write it; choice 1 opens the document
            // picker for images.
            if (mode == 0) {
              Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, CAPTURE);
              capture.setClipData(ClipData.newRawUri("Photo", CAPTURE));
              capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
              startActivityForResult(capture, 11);
            } else {
              startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), 12);
            }
          } catch (Exception error) {
            error(error);
          }
        })
        .show();
    });
  }

  /**
   * A data URI is decoded from the part after the comma; any other value is looked up in the
   * synchronised assets, and a missing asset shows a placeholder. inSampleSize 2 halves each side
   * for display.
   */
  private void showImage(String value) {
    try {
      // Inline data URIs are decoded directly, other values name a synchronised asset
      String encoded = value.startsWith("data:image/") ? value.substring(
        value.indexOf(',') + 1)
        : Checks.object(repository.state, "assets").optString(value);
      if (encoded.isEmpty()) { text("Photo disponible après synchronisation", 13); return; }
      byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = 2;
      Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
      ImageView view = new ImageView(this);
      view.setImageBitmap(image);
      view.setAdjustViewBounds(true);
      view.setMaxHeight(dp(160));
      view.setContentDescription("Photo ou signature de l’état des lieux");
      content.addView(view);
    } catch (Exception ignored) {
      text("Image illisible", 13);
    }
  }

  /**
   * Cancelled results are ignored. Request 20 writes the pending PDF; requests 11 and 12 attach a
   * photo to the remembered record, phase and check.
   */
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (result != RESULT_OK || repository == null) return;
    try {
      if (request == 20) {
        // exportBytes is null when the activity was recreated while the save dialog was open.
        if (exportBytes == null) throw new Exception(
          "Relancez l’export PDF après le redémarrage de l’écran.");
        try (OutputStream output = getContentResolver().openOutputStream(data.getData())) {
          output.write(exportBytes);
        }
        exportBytes = null;
        message = "PDF exporté.";
        render();
        return;
      }
      if (request != 11 && request != 12) return;
      // getJSONObject throws when the record has vanished, and that lands in the error message.
      JSONObject record = repository.records().getJSONObject(mediaRecord);
      JSONObject current = Checks.object(record, mediaPhase);
      // The record is checked again here because it may have been finalised or put in conflict
      // while the picker was open.
      if (!repository.canWrite() || current.optBoolean("completed")) {
        throw new Exception("Cette fiche est verrouillée.");
      }
      if (repository.conflicts().has(mediaRecord)) {
        throw new Exception(
          "Cette fiche est en conflit. La photo prise reste dans le cache de capture "
            + "du téléphone.");
      }
      JSONObject target = mediaCheck.isEmpty() ? current
        : Checks.object(Checks.object(current, "checks"), mediaCheck);
      JSONArray photos = Checks.array(target, "photos");
      if (photos.length() >= 8) throw new Exception("Huit photos maximum par rubrique.");
      // A camera result is read from the fixed capture URI; a gallery pick from the returned URI.
      Uri source = request == 11 ? CAPTURE : data.getData();
      // Read the dimensions first to downsample to at most 1600 px
      BitmapFactory.Options size = new BitmapFactory.Options();
      size.inJustDecodeBounds = true;
      try (InputStream input = getContentResolver().openInputStream(source)) {
        BitmapFactory.decodeStream(input, null, size);
      }
      size.inSampleSize = 1;
      // Doubles the sample size until the longest side fits 1600 px, e.g. 4032 px: 4032/1 and
      // 4032/2=2016 exceed it, 4032/4=1008 does not, so 4.
      while (Math.max(size.outWidth, size.outHeight) / size.inSampleSize > 1600)
        size.inSampleSize *= 2;
      size.inJustDecodeBounds = false;
      Bitmap bitmap;
      try (InputStream input = getContentResolver().openInputStream(source)) {
        bitmap = BitmapFactory.decodeStream(input, null, size);
      }
      if (bitmap == null) throw new Exception("Format de photo illisible.");
      // The stream is reopened for each pass because decoding consumes it; orientation is read
      // separately since BitmapFactory does not apply EXIF rotation.
      ExifInterface exif;
      try (InputStream input = getContentResolver().openInputStream(source)) {
        exif = new ExifInterface(input);
      }
      int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
        ExifInterface.ORIENTATION_NORMAL);
      Matrix matrix = new Matrix();
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          matrix.setRotate(90);
          break;
        case ExifInterface.ORIENTATION_ROTATE_180:
          matrix.setRotate(180);
          break;
        case ExifInterface.ORIENTATION_ROTATE_270:
          matrix.setRotate(-90);
          break;
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
          matrix.setScale(-1, 1);
          break;
        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
          matrix.setScale(1, -1);
          break;
        // Transpose is a 90° rotation followed by a horizontal mirror; transverse the same with
        // -90°.
        case ExifInterface.ORIENTATION_TRANSPOSE:
          matrix.setRotate(90);
          matrix.postScale(-1, 1);
          break;
        case ExifInterface.ORIENTATION_TRANSVERSE:
          matrix.setRotate(-90);
          matrix.postScale(-1, 1);
          break;
        default:
          break;
      }
      if (!matrix.isIdentity()) {
        Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
          bitmap.getHeight(), matrix, true);
        // The source is recycled only when a new bitmap was actually produced.
        if (oriented != bitmap) bitmap.recycle();
        bitmap = oriented;
      }
      ByteArrayOutputStream image = new ByteArrayOutputStream();
      // Re-encoded as JPEG at quality 78; the 1,400,000-byte cap applies before Base64, which
      // grows the stored string by about a third.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 78, image);
      bitmap.recycle();
      if (image.size() > 1_400_000) throw new Exception("Cette photo est trop volumineuse.");
      JSONObject photo = new JSONObject();
      Checks.put(photo, "name", "Photo " + Instant.now());
      Checks.put(photo, "data", "data:image/jpeg;base64,"
        + Base64.encodeToString(image.toByteArray(), Base64.NO_WRAP));
      photos.put(photo);
      // A new photo voids signatures like any other change.
      invalidateSignatures(current);
      save(record);
      render();
    } catch (Exception error) {
      error(error);
    }
  }

  /**
   * Builds the PDF on the worker, then opens the system save dialog named from boat, start, phase
   * and edition, e.g. "Etat-des-lieux-<boat>-<start>-departure-1.pdf"; request 20 writes the
   * bytes.
   */
  private void exportPdf() {
    runTask(() -> exportBytes = Report.create(repository.catalog,
      repository.records().getJSONObject(recordId), phase,
      Checks.object(repository.state, "assets")),
      () -> {
        render();
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
          .setType("application/pdf").addCategory(Intent.CATEGORY_OPENABLE);
        JSONObject record = repository.records().optJSONObject(recordId);
        intent.putExtra(Intent.EXTRA_TITLE, "Etat-des-lieux-" + record.optString("boat") + "-"
          + record.optString("start") + "-" + phase + "-" + record.optInt("edition", 1) + ".pdf");
        startActivityForResult(intent, 20);
      });
  }

  /**
   * Lets background work throw checked exceptions, which runTask turns into screen messages.
   */
  private interface Task { void run() throws Exception; }

  /**
   * By default the screen is simply redrawn once the task finishes.
   */
  private void runTask(Task task) { runTask(task, this::render); }

  /**
   * Refused while another task runs or storage has failed. busy is set and the progress screen
   * drawn before the worker starts; both outcomes clear busy on the UI thread and skip all UI work
   * once the activity is destroyed.
   */
  private void runTask(Task task, Runnable done) {
    if (busy || storageFailed) return;
    busy = true;
    login = false;
    render();
    worker.execute(() -> {
      try {
        task.run();
        runOnUiThread(() -> {
          if (isDestroyed()) return;
          busy = false;
          message = "";
          done.run();
        });
      } catch (Exception error) {
        // An authorisation refusal revokes the local access rights
        if (error instanceof Api.Failure failure
          && (failure.status == 401 || failure.status == 403)) {
          try { repository.deny(); } catch (Exception local) { error.addSuppressed(local); }
        }
        runOnUiThread(() -> {
          if (isDestroyed()) return;
          busy = false;
          error(error);
        });
      }
    });
  }

  /**
   * The message depends on what remains pending after the sync: nothing pending means everything
   * is up to date, otherwise records wait on a conflict.
   */
  private void sync() {
    runTask(repository::sync, () -> {
      message = repository.pending().length() == 0
        ? "À jour sur ce téléphone et en ligne."
        : "Certaines fiches attendent la résolution d’un conflit.";
      render();
    });
  }

  /**
   * Exceptions without a message get a generic retry prompt.
   */
  private void error(Exception error) {
    message = error.getMessage() == null ? "Opération interrompue. Réessayez."
      : error.getMessage();
    render();
  }

  /**
   * Shows the sign-in page in a WebView; "Vérifier ma connexion" runs a sync, and whatever screen
   * follows depends on its outcome. File and content access are off, JavaScript and DOM storage on
   * for the sign-in pages.
   */
  private void showLogin() {
    login = true;
    screen("Connexion à Services Terrain");
    text("Connectez-vous avec le compte utilisé sur la plateforme, puis vérifiez "
      + "la connexion.", 16);
    text("La connexion ChatGPT dans Android est en cours de validation. Si le "
      + "fournisseur refuse ce navigateur intégré, l’authentification mobile devra "
      + "être adaptée.", 14);
    button("Vérifier ma connexion", true, this::sync);
    button("Annuler", true, () -> { login = false; render(); });
    loginView = new WebView(this);
    loginView.getSettings().setJavaScriptEnabled(true);
    loginView.getSettings().setDomStorageEnabled(true);
    loginView.getSettings().setAllowFileAccess(false);
    loginView.getSettings().setAllowContentAccess(false);
    CookieManager.getInstance().setAcceptCookie(true);
    loginView.setWebViewClient(new WebViewClient() {
      // Only HTTPS pages of the platform and its sign-in providers load inside the WebView
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String host = uri.getHost();
        return !"https".equals(uri.getScheme()) || host == null || !(host.equals(
          Uri.parse(Api.ORIGIN)
            .getHost()) || host.equals("chatgpt.com") || host.endsWith(".chatgpt.com")
          || host.equals("auth.openai.com") || host.equals("auth0.openai.com")
          || host.equals("accounts.google.com") || host.equals("login.microsoftonline.com")
          || host.equals("appleid.apple.com"));
      }

      public void onPageFinished(WebView view, String url) {
        // Writes cookies to storage after each page so the session survives the app being closed.
        CookieManager.getInstance().flush();
      }
    });
    content.addView(loginView, new LinearLayout.LayoutParams(MATCH_PARENT, dp(540)));
    loginView.loadUrl(Api.ORIGIN + "/appli");
  }

  /**
   * Saves the current account's data, clears the active account marker and the in-memory account,
   * then clears all cookies and shows the sign-in screen once the clearing completes.
   */
  private void logout() {
    new AlertDialog.Builder(this)
      .setMessage("Changer de compte ? Les brouillons restent conservés dans le stockage "
        + "privé du compte actuel.")
      .setNegativeButton("Annuler", null)
      .setPositiveButton("Changer", (dialog, value) -> {
        try {
          repository.persist();
          repository.vault.write("active", new JSONObject());
          repository.account = "";
          repository.state = new JSONObject();
          recordId = "";
          boat = "";
          render();
          // The completion callback is not assumed to run on the UI thread, so showLogin is posted
          // there.
          CookieManager.getInstance().removeAllCookies(removed -> {
            CookieManager.getInstance().flush();
            runOnUiThread(this::showLogin);
          });
        } catch (Exception error) {
          error(error);
        }
      })
      .show();
  }

  /**
   * Back moves out one level at a time: sign-in, category, record, boat, then the default exit; it
   * is ignored while a task runs.
   */
  public void onBackPressed() {
    if (busy) return;
    if (login) { login = false; render(); }
    else if (!category.isEmpty()) { category = ""; render(); }
    else if (!recordId.isEmpty()) { recordId = ""; render(); }
    else if (!boat.isEmpty()) { boat = ""; render(); }
    else super.onBackPressed();
  }
}

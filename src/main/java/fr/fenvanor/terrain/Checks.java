/*
 * Static helpers over the JSON document model: get-or-create accessors, an access test for a
 * user, selection of catalog items for a document and phase, display text for an answer, and
 * validation before a phase is finalised. object and array insert missing children into their
 * parent, so reading through them also changes the document. validate uses items to decide which
 * checks must be filled, then checks order, dates, values and signatures in turn, returning the
 * first problem as a French message, or "" when everything passes.
 */
package fr.fenvanor.terrain;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Checks {
    /**
     * Returns the existing child, or attaches an empty one so callers can write into it at once; a
     * key holding a non-object value is replaced.
     */
    static JSONObject object(JSONObject parent, String name) {
        JSONObject child = parent.optJSONObject(name);
        if (child == null) {
            child = new JSONObject();
            put(parent, name, child);
        }
        return child;
    }

    static JSONArray array(JSONObject parent, String name) {
        JSONArray child = parent.optJSONArray(name);
        if (child == null) {
            child = new JSONArray();
            put(parent, name, child);
        }
        return child;
    }

    /**
     * Turns the checked JSON exception into an unchecked one, so the accessors above need no
     * throws clause.
     */
    static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A locked record or an empty email denies access even to the owner; otherwise an owner always
     * passes, "write" allows reading and writing, "read" allows only reading, and a missing level
     * counts as "none".
     */
    static boolean access(JSONObject user, boolean requireWrite) {
        if (user.optBoolean("locked") || user.optString("email").isEmpty()) return false;
        if (user.optBoolean("owner")) return true;
        String level = object(user, "permissions").optString("app", "none");
        return level.equals("write") || !requireWrite && level.equals("read");
    }

    /**
     * Lists the catalog items that apply to a document, with boat-specific items first and
     * inventory items after them.
     */
    static List<JSONObject> items(JSONObject catalog, JSONObject document, String phase) {
        var result = new ArrayList<JSONObject>();
        // A missing templateVersion reads as 0, so such documents use the legacy keys: boat "X"
        // looks up "legacyX" instead of "X".
        boolean legacy = document.optInt("templateVersion") < 2;
        JSONArray boat = catalog.optJSONArray((legacy ? "legacy" : "") + document.optString("boat"));
        if (boat != null) for (int i = 0; i < boat.length(); i++) result.add(boat.optJSONObject(i));
        if (document.optBoolean("inventory")) {
            JSONArray inventory = catalog.optJSONArray(legacy ? "legacyInventory" : "inventory");
            if (inventory != null) for (int i = 0; i < inventory.length(); i++) result.add(inventory.optJSONObject(i));
        }
        // An empty phase keeps every item; items without a "phase" field are kept for both phases,
        // and null entries are dropped.
        result.removeIf(item -> item == null || !phase.isEmpty() && item.has("phase") && !phase.equals(item.optString("phase")));
        return result;
    }

    /**
     * yesno and number items show their stored value, and other items map their status to a label.
     */
    static String answer(JSONObject item, JSONObject check) {
        if (check == null) return "À renseigner";
        String type = item.optString("type");
        if (type.equals("yesno") || type.equals("number")) return check.optString("value", "À renseigner");
        return switch (check.optString("status")) {
            case "ok" -> "Conforme";
            case "issue" -> "À signaler";
            case "na" -> "Sans objet";
            default -> "À renseigner";
        };
    }

    static String validate(JSONObject catalog, JSONObject document, String phase) {
        JSONObject section = object(document, phase);
        // Arrival can only be validated once departure is completed.
        if (phase.equals("arrival") && !object(document, "departure").optBoolean("completed")) return "Finalisez d’abord le départ.";
        try {
            // Dates must be ISO yyyy-MM-dd; for arrival, the departure date is parsed too, so a
            // bad departure date also produces the date message.
            LocalDate recorded = LocalDate.parse(section.optString("date"));
            if (phase.equals("arrival") && recorded.isBefore(LocalDate.parse(object(document, "departure").optString("date")))) return "Le retour précède le départ.";
        } catch (Exception error) { return "Indiquez une date réelle valide (AAAA-MM-JJ)."; }
        JSONObject checks = object(section, "checks");
        for (JSONObject item : items(catalog, document, phase)) {
            JSONObject check = checks.optJSONObject(item.optString("id"));
            // Every item needs a non-empty status, including yesno and number items, whose values
            // are checked next.
            if (check == null || check.optString("status").isEmpty()) return "Renseignez « " + item.optString("label") + " ».";
            if (item.optString("type").equals("yesno") && !Arrays.asList("Oui", "Non").contains(check.optString("value"))) return "Répondez à « " + item.optString("label") + " ».";
            if (item.optString("type").equals("number")) {
                try {
                    double number = Double.parseDouble(check.optString("value"));
                    // "-1", "NaN" and "2.5" for an integer item all end in the invalid-value
                    // message.
                    if (!Double.isFinite(number) || number < 0 || item.optBoolean("integer") && number != Math.floor(number)) throw new NumberFormatException();
                    // The engine-hours item is matched by its label; a departure reading of 120
                    // followed by an arrival reading of 118 is refused, and a missing departure
                    // value counts as 0.
                    if (phase.equals("arrival") && item.optString("label").equals("Heures moteur")) {
                        JSONObject departure = object(object(document, "departure"), "checks").optJSONObject(item.optString("id"));
                        if (departure != null && number < departure.optDouble("value", 0)) return "Le compteur moteur ne peut pas diminuer.";
                    }
                } catch (NumberFormatException error) { return "Valeur invalide pour « " + item.optString("label") + " »."; }
            }
        }
        JSONObject signatures = object(section, "signatures");
        if (signatures.optString("manager").isEmpty() || signatures.optString("renter").isEmpty()) return "Les deux signatures sont nécessaires.";
        return "";
    }
}

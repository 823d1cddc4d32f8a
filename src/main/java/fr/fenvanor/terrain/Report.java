/*
 * Renders a document and its photos into an in-memory PDF with A4-sized pages (595 by 842 points).
 * create writes a header, then, for each requested section, lists catalog items grouped by
 * category with answers, notes, photos and signatures, and finally serialises the PDF. Layout
 * relies on one shared vertical cursor y: text, photos and image each check it against a bottom
 * limit of 790 and call newPage, which first finishes the current page and draws its footer.
 * Photos referenced by id are looked up as base64 strings in the photos object, while inline data:
 * URLs are decoded directly.
 */
package fr.fenvanor.terrain;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class Report implements AutoCloseable {
    private final PdfDocument document = new PdfDocument();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * page and canvas are null between finishPage and the next newPage; y is the baseline of the
     * next line to draw.
     */
    private PdfDocument.Page page; private Canvas canvas; private float y; private int pageNumber; private String title;

    /**
     * An empty phase renders both sections, otherwise only the named one; Checks.object inserts
     * any missing sections into record as a side effect.
     */
    static byte[] create(JSONObject catalog, JSONObject record, String phase, JSONObject photos) throws Exception {
        try (Report report = new Report()) {
            report.title = "ATELIER NAUTIQUE · " + record.optString("boat") + " · Document " + record.optInt("edition", 1);
            report.newPage();
            report.text(record.optString("renter") + " · " + record.optString("start") + " au " + record.optString("end"), 13);
            report.text("Responsable du bateau · " + record.optString("manager"), 11);
            for (String section : new String[] {"departure", "arrival"}) if (phase.isEmpty() || section.equals(phase)) {
                JSONObject data = Checks.object(record, section);
                report.text((section.equals("departure") ? "DÉPART" : "RETOUR") + " · " + data.optString("date") + " · " + (data.optBoolean("completed") ? "Signé" : "Brouillon"), 14);
                // A heading is printed whenever the category differs from the previous item's, so
                // a category that reappears after another gets a second heading.
                String category = "";
                for (JSONObject item : Checks.items(catalog, record, section)) {
                    if (!category.equals(item.optString("category"))) { category = item.optString("category"); report.text(category, 13); }
                    JSONObject check = Checks.object(data, "checks").optJSONObject(item.optString("id"));
                    report.text(item.optString("label") + " · " + Checks.answer(item, check), 11);
                    if (check != null) {
                        if (!check.optString("note").isEmpty()) report.text(check.optString("note"), 10);
                        if (check.optJSONArray("photos") != null) report.photos(check.optJSONArray("photos"), photos);
                    }
                }
                report.text("Observations", 13);
                report.text(data.optString("notes", ""), 11);
                report.photos(Checks.array(data, "photos"), photos);
                report.text(data.optString("mooringNote", ""), 10);
                JSONObject signatures = Checks.object(data, "signatures");
                report.text("Responsable · " + record.optString("manager"), 11); if (!signatures.optString("manager").isEmpty()) report.image(signatures.optString("manager"), photos, 90);
                report.text("Locataire / chef de bord · " + record.optString("renter"), 11); if (!signatures.optString("renter").isEmpty()) report.image(signatures.optString("renter"), photos, 90);
                if (!data.optString("completedAt").isEmpty()) report.text("Finalisé le " + data.optString("completedAt"), 10);
            }
            // The last page must be finished before writeTo for it to be included; the later close
            // then finds page null and does nothing.
            report.finishPage();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            report.document.writeTo(output);
            return output.toByteArray();
        }
    }

    private void newPage() {
        finishPage();
        // The pre-increment numbers the first page 1; finishing the current page first keeps only
        // one page open at a time.
        page = document.startPage(new PdfDocument.PageInfo.Builder(595, 842, ++pageNumber).create());
        canvas = page.getCanvas(); paint.setColor(Color.rgb(17, 58, 68)); paint.setTextSize(13);
        canvas.drawText(title, 36, 34, paint); paint.setColor(Color.DKGRAY); y = 65;
    }

    private void finishPage() {
        if (page == null) return;
        // The footer sits at 820, below the 790 limit that body content respects.
        paint.setTextSize(9); canvas.drawText("Atelier Nautique · " + pageNumber, 36, 820, paint);
        document.finishPage(page); page = null;
    }

    /**
     * Splitting with limit -1 keeps empty paragraphs; for an empty paragraph the loop draws
     * nothing but still advances y, leaving a blank line.
     */
    private void text(String source, int size) {
        for (String paragraph : source.split("\n", -1)) {
            String line = paragraph;
            do {
                if (y + size + 8 > 790) newPage();
                paint.setTextSize(size); int count = paint.breakText(line, true, 523, null);
                // Breaks at the last space inside the fitting range: if 60 characters fit and the
                // last space is at 54, 54 are drawn and the rest, trimmed, goes on the next line.
                if (count < line.length() && count > 0) { int space = line.lastIndexOf(' ', count); if (space > 0) count = space; }
                // A single character wider than 523 would give a count of 0 and loop forever;
                // forcing 1 always makes progress.
                if (count == 0 && !line.isEmpty()) count = 1;
                canvas.drawText(line.substring(0, count), 36, y, paint); y += size + 7;
                line = line.substring(count).trim();
            } while (!line.isEmpty());
        }
    }

    /**
     * Each photo must have a "data" entry; getString throws when it is missing, which aborts the
     * whole report.
     */
    private void photos(JSONArray list, JSONObject photos) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            JSONObject photo = list.getJSONObject(i); text(photo.optString("name", "Photo"), 10); image(photo.getString("data"), photos, 220);
        }
    }

    private void image(String id, JSONObject photos, int maxHeight) throws Exception {
        String encoded = id.startsWith("data:image/") ? id.substring(id.indexOf(',') + 1) : photos.optString(id);
        if (encoded.isEmpty()) throw new Exception("Photo absente de la copie locale. Synchronisez avant de générer le PDF.");
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT); Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) throw new Exception("Image illisible dans le document.");
        // Fits the image within the 523-point width and maxHeight while keeping its aspect ratio:
        // 1046×500 with a limit of 220 gives scale 0.44 and draws 460×220, and small images are
        // scaled up.
        float scale = Math.min(523f / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        // An image that does not fit starts a new page, but one taller than the page is still
        // drawn from the top.
        float height = bitmap.getHeight() * scale; if (y + height > 790) newPage();
        canvas.drawBitmap(bitmap, null, new RectF(36, y, 36 + bitmap.getWidth() * scale, y + height), paint); y += height + 12; bitmap.recycle();
    }

    /**
     * Runs even when rendering throws, so an open page is finished and the PdfDocument is
     * released.
     */
    @Override public void close() { finishPage(); document.close(); }
}

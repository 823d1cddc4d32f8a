/*
 * Stand-in for android.graphics.pdf.PdfDocument, whose native parts do nothing under Robolectric:
 * a shadow, registered for every run in robolectric.properties, that gives each page a Canvas
 * drawing into a bitmap (twice the page's size in points) and writes a PDF holding one JPEG image
 * per finished page. Report's own code runs unchanged on top of it.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PdfDocument.class)
public class PdfStandIn {
  private static final int SCALE = 2;
  private final List<Bitmap> pages = new ArrayList<>();
  private Bitmap current;

  /**
   * Android throws IllegalStateException if a page is still open or the document is closed; this
   * stub starts the page anyway, dropping any unfinished one.
   */
  @Implementation
  protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
    current = Bitmap.createBitmap(info.getPageWidth() * SCALE, info.getPageHeight() * SCALE, Bitmap.Config.ARGB_8888);
    current.eraseColor(Color.WHITE);
    Canvas canvas = new Canvas(current);
    canvas.scale(SCALE, SCALE);
    var constructor = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
    constructor.setAccessible(true);
    return constructor.newInstance(canvas, info);
  }

  /**
   * Ignores its argument, whereas Android throws if it is not the current page.
   */
  @Implementation
  protected void finishPage(PdfDocument.Page page) {
    pages.add(current);
    current = null;
  }

  @Implementation
  protected void writeTo(OutputStream output) throws IOException {
    ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    List<Integer> offsets = new ArrayList<>();
    ascii(pdf, "%PDF-1.4\n");
    StringBuilder kids = new StringBuilder();
    for (int i = 0; i < pages.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
    object(pdf, offsets, "<</Type/Catalog/Pages 2 0 R>>");
    object(pdf, offsets, "<</Type/Pages/Kids[" + kids + "]/Count " + pages.size() + ">>");
    for (int i = 0; i < pages.size(); i++) {
      Bitmap page = pages.get(i);
      int width = page.getWidth() / SCALE, height = page.getHeight() / SCALE;
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      page.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
      String draw = "q " + width + " 0 0 " + height + " 0 0 cm /Page Do Q";
      object(pdf, offsets, "<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + width + " " + height
        + "]/Resources<</XObject<</Page " + (5 + 3 * i) + " 0 R>>>>/Contents " + (4 + 3 * i) + " 0 R>>");
      object(pdf, offsets, "<</Length " + draw.length() + ">>stream\n" + draw + "\nendstream");
      offsets.add(pdf.size());
      ascii(pdf, offsets.size() + " 0 obj\n<</Type/XObject/Subtype/Image/Width " + page.getWidth()
        + "/Height " + page.getHeight() + "/ColorSpace/DeviceRGB/BitsPerComponent 8/Filter/DCTDecode/Length "
        + jpeg.size() + ">>stream\n");
      jpeg.writeTo(pdf);
      ascii(pdf, "\nendstream\nendobj\n");
    }
    int xref = pdf.size();
    ascii(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
    for (int offset : offsets) ascii(pdf, String.format("%010d 00000 n \n", offset));
    ascii(pdf, "trailer\n<</Size " + (offsets.size() + 1) + "/Root 1 0 R>>\nstartxref\n" + xref + "\n%%EOF\n");
    pdf.writeTo(output);
  }

  /**
   * Android rejects later use of a closed document; here a later writeTo just writes no pages.
   */
  @Implementation
  protected void close() {
    pages.clear();
  }

  private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) {
    offsets.add(pdf.size());
    ascii(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
  }

  private static void ascii(ByteArrayOutputStream pdf, String text) {
    pdf.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
  }
}

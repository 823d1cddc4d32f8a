/*
 * The signature pad of MainActivity's signature dialog: finger strokes drawn on a white pad,
 * cleared on demand, and given back as a PNG data URL, or "" while nothing is drawn.
 */
package fr.fenvanor.terrain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import java.io.ByteArrayOutputStream;

public class SignatureView extends View {
  private final Path path = new Path();
  private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
  private boolean drawn;

  public SignatureView(Context context) {
    super(context);
    setBackgroundColor(Color.WHITE);
    setContentDescription("Zone de signature");
    ink.setColor(Color.rgb(17, 58, 68));
    ink.setStyle(Paint.Style.STROKE);
    ink.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    ink.setStrokeCap(Paint.Cap.ROUND);
    ink.setStrokeJoin(Paint.Join.ROUND);
  }

  /**
   * A press starts a stroke, each move extends it.
   */
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) path.moveTo(event.getX(), event.getY());
    else if (event.getAction() == MotionEvent.ACTION_MOVE) {
      path.lineTo(event.getX(), event.getY());
      drawn = true;
    } else return event.getAction() == MotionEvent.ACTION_UP;
    invalidate();
    return true;
  }

  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.drawPath(path, ink);
  }

  void clear() {
    path.reset();
    drawn = false;
    invalidate();
  }

  /**
   * The pad drawn on white as "data:image/png;base64,...", the form MainActivity and Report decode.
   */
  String image() {
    if (!drawn || getWidth() == 0 || getHeight() == 0) return "";
    Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);
    canvas.drawPath(path, ink);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
    bitmap.recycle();
    return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
  }
}

/*
 * Serves the camera's capture target, content://fr.fenvanor.terrain.camera/capture.jpg, from one
 * file in the app's cache directory, opened for reading or writing through granted URIs.
 */
package fr.fenvanor.terrain;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;

public class CaptureProvider extends ContentProvider {
  public boolean onCreate() { return true; }

  /**
   * Only capture.jpg exists; "r" opens it for reading, any other mode creates or truncates it.
   */
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (!"capture.jpg".equals(uri.getLastPathSegment())) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "capture.jpg"),
      ParcelFileDescriptor.parseMode(mode));
  }

  public String getType(Uri uri) { return "image/jpeg"; }

  public Cursor query(Uri uri, String[] projection, String selection, String[] arguments,
    String order) { return null; }

  public Uri insert(Uri uri, ContentValues values) { return null; }

  public int delete(Uri uri, String selection, String[] arguments) { return 0; }

  public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
    return 0;
  }
}

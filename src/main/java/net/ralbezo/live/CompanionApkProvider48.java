/*
 * Serves the companion app's APK, stored at companion48/cinema.apk under the files directory, as a
 * read-only content URI at the path /cinema.apk. getApkFile is the single gate for both openFile
 * and query: it rejects any other path and a file that is not there yet. Inserts, deletes and
 * updates throw.
 */
package net.ralbezo.live;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class CompanionApkProvider48 extends ContentProvider {

  public static final int RESERVED;

  static {
    RESERVED = 0;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    // The mode is checked before the path, so a write request fails with Read only even for an
    // unknown URI.
    if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
    return ParcelFileDescriptor.open(getApkFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] args, String sort) {
    // getApkFile runs inside the try, so an unknown path or an absent file yields a null cursor
    // instead of an exception.
    try {
      File file = getApkFile(uri);
      String[] columns = projection != null ? projection : new String[] {
          OpenableColumns.DISPLAY_NAME,
          OpenableColumns.SIZE
      };
      MatrixCursor cursor = new MatrixCursor(columns, 1);
      MatrixCursor.RowBuilder row = cursor.newRow();
      for (String column : columns) {
        if (OpenableColumns.DISPLAY_NAME.equals(column)) {
          row.add("Disparo-Cinema.apk");
        } else if (OpenableColumns.SIZE.equals(column)) {
          // The size is read when the query runs, so it matches the file as it is at that moment.
          row.add(file.length());
        } else {
          row.add(null);
        }
      }
      return cursor;
    } catch (Exception e) {
      return null;
    }
  }

  @Override public String getType(Uri uri) {
    return "application/vnd.android.package-archive";
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new SecurityException("Read only");
  }

  @Override public int delete(Uri uri, String where, String[] args) {
    throw new SecurityException("Read only");
  }

  @Override public int update(Uri uri, ContentValues values, String where,
      String[] args) {
    throw new SecurityException("Read only");
  }

  public final File getApkFile(Uri uri) throws FileNotFoundException {
    if (uri == null || !"/cinema.apk".equals(uri.getPath())) {
      throw new FileNotFoundException("Unsupported");
    }
    File file = new File(getContext().getFilesDir(), "companion48/cinema.apk");
    // Not ready marks a valid path whose file has not been written yet, as opposed to an
    // unsupported path.
    if (!file.isFile()) throw new FileNotFoundException("Not ready");
    return file;
  }
}

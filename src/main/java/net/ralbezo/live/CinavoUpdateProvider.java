/*
 * Exposes a downloaded update APK to other apps as a read-only content URI at the path
 * /update.apk. openFile and query both check the route first and that an update file exists, so
 * they fail the same way for a wrong path or a missing file. getUpdateFile searches three
 * locations in turn. query reports a fixed display name with the size of whichever file was found,
 * and write operations are accepted but change nothing.
 */
package net.ralbezo.live;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class CinavoUpdateProvider extends ContentProvider {

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    checkUpdateRoute(uri);
    // Checked after the route, so an unknown path reports the route error even for a write mode.
    if (!"r".equals(mode)) throw new FileNotFoundException("lecture seule");
    return ParcelFileDescriptor.open(getUpdateFile(), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    try {
      checkUpdateRoute(uri);
    } catch (FileNotFoundException e) {
      // Returns no cursor rather than throwing for an unknown path or an absent file.
      return null;
    }
    String[] columns = projection != null ? projection : new String[] {
        OpenableColumns.DISPLAY_NAME,
        OpenableColumns.SIZE
    };
    MatrixCursor cursor = new MatrixCursor(columns, 1);
    MatrixCursor.RowBuilder row = cursor.newRow();
    for (String column : columns) {
      if (OpenableColumns.DISPLAY_NAME.equals(column)) {
        row.add("Cinavo-update.apk");
      } else if (OpenableColumns.SIZE.equals(column)) {
        row.add(getUpdateFile().length());
      } else {
        // Columns other than name and size are kept but set to null, so the row stays as wide as
        // the projection.
        row.add(null);
      }
    }
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    return "application/vnd.android.package-archive";
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    return 0;
  }

  public final void checkUpdateRoute(Uri uri) throws FileNotFoundException {
    if (uri == null || !"/update.apk".equals(uri.getPath())) {
      throw new FileNotFoundException("route refusee");
    }
    if (!getUpdateFile().isFile()) throw new FileNotFoundException("mise a jour absente");
  }

  public final File getUpdateFile() {
    Context context = getContext();
    File update = new File(getUpdatesDir(context), "devplayer-update.apk");
    if (update.isFile()) return update;
    File legacy = new File(new File(context.getFilesDir(), "updates"), "devplayer-update.apk");
    if (legacy.isFile()) return legacy;
    File external = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    if (external != null) {
      File downloaded = new File(external, "devplayer-update.apk");
      if (downloaded.isFile()) return downloaded;
    }
    // With no file in any location it still returns the preferred path; checkUpdateRoute then
    // rejects it through isFile.
    return update;
  }

  public static File getUpdatesDir(Context context) {
    File updates = new File(context.getCacheDir(), "updates");
    // The cache directory wins when it exists or can be created; otherwise the files directory is
    // used, and it is returned even if mkdirs failed.
    if (updates.isDirectory() || updates.mkdirs()) return updates;
    updates = new File(context.getFilesDir(), "updates");
    if (!updates.isDirectory()) updates.mkdirs();
    return updates;
  }
}

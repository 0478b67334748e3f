/*
 * A content provider, set up under AUTHORITY, plays another app that shares files with this app.
 * file() writes text into a folder under the cache and returns a content uri ending in the file's
 * name. openFile opens that file read-only. query answers any request with one row whose display
 * name is "Shown " plus the name. Inserts, deletes and updates change nothing.
 */
package team.reddy;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Another app's provider: serves files by name, each shown as "Shown <name>". */
public class OtherApp extends ContentProvider {
    public static final String AUTHORITY = "com.other.docs";

    private static File folder() {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "other-app");
    }

    /** A file of the other app with this text, and the uri it is shared under. */
    public static Uri file(String name, String text) throws IOException {
        // Registering on each call makes the uri resolvable through the app's content resolver
        // before it is handed out.
        Robolectric.setupContentProvider(OtherApp.class, AUTHORITY);
        folder().mkdirs();
        Files.writeString(new File(folder(), name).toPath(), text, StandardCharsets.UTF_8);
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The uri's last path segment is the file name inside the folder. A name that was never
        // written fails with FileNotFoundException.
        return ParcelFileDescriptor.open(
                new File(folder(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
        // The projection, selection and arguments are ignored. The row's name is what the core
        // lines show, for example "Shown a.txt".
        cursor.addRow(new Object[] {"Shown " + uri.getLastPathSegment()});
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "text/plain";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}

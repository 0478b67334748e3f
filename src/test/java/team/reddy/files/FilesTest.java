/*
 * Tests run the gallery, file uri and intent helpers against Robolectric's content resolver, MIME
 * map and package manager. They check the recorded inserts, updates and deletes and the activities
 * started. The FileProvider cache is cleared before each test, so uris are built from this test's
 * directories. started() takes the next started activity from the queue, so each assertion sees
 * the intent of the call just before it.
 */
package team.reddy.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Map;

/** Saving to the gallery, opening and sharing files and links, content uris of the app's files. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // Robolectric plays the media store: it records the statements and serves registered streams.
    private final ShadowContentResolver media = shadowOf(app.getContentResolver());

    @Before
    public void forgetLastTestsRoots() {
        // FileProvider keeps its roots for the process; each test here has a data folder of its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void savedFileIsCopiedIntoAPendingRowThenPublished() throws Exception {
        File movie = new File(app.getFilesDir(), "clip.mp4");
        Files.writeString(movie.toPath(), "moving");
        // The publish update is expected on the collection uri with id 1. The stream registered
        // there collects the bytes copied into the row.
        Uri row = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        media.registerOutputStream(row, copied);
        // Arguments are the source path, display name, MIME type, size (6 bytes for "moving"),
        // relative path and target collection.
        Gallery.save(app, movie.getPath(), "clip.mp4", "video/mp4", 6, "Movies/Reddy", Gallery.INTO_MOVIES);
        // The order is an insert with IS_PENDING 1 and the relative path, then the copy, then an
        // update of the same row with IS_PENDING 0.
        ShadowContentResolver.InsertStatement pending = media.getInsertStatements().get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pending.getUri());
        assertEquals(1, (int) pending.getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals("Movies/Reddy", pending.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("moving", copied.toString());
        ShadowContentResolver.UpdateStatement published = media.getUpdateStatements().get(0);
        assertEquals(row, published.getUri());
        assertEquals(0, (int) published.getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    @Test
    public void unknownCollectionInsertsNothingAndAFailedCopyDeletesTheRow() {
        // An unknown collection code, 7, fails before any insert.
        assertThrows(IllegalArgumentException.class,
                () -> Gallery.save(app, "/nowhere", "a", "*/*", 1, "Download", 7));
        assertTrue(media.getInsertStatements().isEmpty());
        assertThrows(FileNotFoundException.class,
                () -> Gallery.save(app, "/nowhere", "a", "text/plain", 1, "Download", Gallery.INTO_DOWNLOADS));
        // A missing source file fails the copy. Each inserted row is deleted, and none is
        // published.
        assertEquals(media.getInsertStatements().size(), media.getDeletedUris().size());
        assertTrue(media.getUpdateStatements().isEmpty());
    }

    @Test
    public void ownFilesGetContentUrisAndOthersAreRefused() {
        // Files under the files and cache directories map to the "files" and "cache" paths. A path
        // outside both throws IllegalArgumentException.
        assertEquals("content://team.reddy.android.files/files/a/b.txt",
                FileUri.of(app, app.getFilesDir() + "/a/b.txt").toString());
        assertEquals("content://team.reddy.android.files/cache/c.txt",
                FileUri.of(app, app.getCacheDir() + "/c.txt").toString());
        assertThrows(IllegalArgumentException.class, () -> FileUri.of(app, "/data/other/d.txt"));
    }

    @Test
    public void filesAndLinksOpenOutsideTheApp() {
        // The pdf mapping is registered so that the extension resolves to a type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        String doc = app.getFilesDir() + "/doc.pdf";
        Uri docUri = Uri.parse("content://team.reddy.android.files/files/doc.pdf");
        // The flags are compared through a mask, so other flags on the intent do not matter.
        int grant = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK;

        Intents.viewUrl(app, "https://reddy.team");
        Intent browse = started();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://reddy.team", browse.getDataString());
        Intents.viewFile(app, doc, "pdf");
        Intent view = started();
        assertEquals(docUri, view.getData());
        assertEquals("application/pdf", view.getType());
        assertEquals(grant, view.getFlags() & grant);
        Intents.viewFile(app, doc, "unheard");
        assertEquals("*/*", started().getType());
        Intents.viewFileAs(app, doc, "text/plain");
        assertEquals("text/plain", started().getType());

        // Sharing wraps an ACTION_SEND that carries the file's content uri in a chooser. A file
        // outside the app's directories is refused with IllegalArgumentException.
        Intents.shareFile(app, doc, "pdf");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(docUri, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals(grant, share.getFlags() & grant);
        assertThrows(IllegalArgumentException.class, () -> Intents.shareFile(app, "/data/x.pdf", "pdf"));
    }

    @Test
    public void installPermissionIsAskedOfTheSettings() {
        // canInstallPackages follows the package manager. The settings page opens for this app's
        // own package.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(Intents.canInstallPackages(app));
        Intents.openInstallPermissionSettings(app);
        Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:team.reddy.android", settings.getDataString());
    }
}

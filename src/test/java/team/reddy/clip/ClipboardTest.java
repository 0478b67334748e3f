/*
 * One test writes text, HTML and a file to the clipboard through Clipboard and reads each back
 * through Clipboard or ClipboardManager.
 */
package team.reddy.clip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ClipboardManager;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void textHtmlAndFilesRoundTripThroughTheClipboard() {
        // An empty clipboard gives null text. Plain text gives null HTML.
        assertNull(Clipboard.text(app));
        Clipboard.putText(app, "plain");
        assertEquals("plain", Clipboard.text(app));
        assertNull(Clipboard.html(app));
        Clipboard.putHtml(app, "bold", "<b>bold</b>");
        assertEquals("<b>bold</b>", Clipboard.html(app));
        // After putHtml, text() returns the plain alternative, "bold".
        assertEquals("bold", Clipboard.text(app));
        // FileProvider keeps its roots for the process; each test has a data folder of its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Clipboard.putFile(app, app.getFilesDir() + "/photo.png");
        // A file under the files directory is put on the clipboard as a content uri under the
        // files path, with the clip labeled Clipboard.LABEL.
        assertEquals("content://team.reddy.android.files/files/photo.png",
                app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getUri().toString());
        assertEquals(Clipboard.LABEL,
                app.getSystemService(ClipboardManager.class).getPrimaryClip().getDescription().getLabel());
    }
}

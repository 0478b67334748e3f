/*
 * Checks ShareSource.mayBeOpened, which takes a URI scheme, an authority and this app's package
 * name, and says whether a shared URI may be opened. Each test passes the fixed package OWN and
 * asserts accepted and refused inputs.
 */
package team.reddy.files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShareSourceTest {
    private static final String OWN = "team.reddy.android";

    @Test
    public void onlyOtherAppsContentUrisMayBeOpened() {
        assertTrue(ShareSource.mayBeOpened("content", "com.other.docs", OWN));
        // The scheme is matched without regard to case, so "CONTENT" passes like "content".
        assertTrue(ShareSource.mayBeOpened("CONTENT", "com.other.docs", OWN));
        assertFalse(ShareSource.mayBeOpened("file", "com.other.docs", OWN));
        assertFalse(ShareSource.mayBeOpened(null, "com.other.docs", OWN));
    }

    @Test
    public void authoritiesWithoutAHostOrWithAUserOrOfThisAppAreRefused() {
        assertFalse(ShareSource.mayBeOpened("content", null, OWN));
        assertFalse(ShareSource.mayBeOpened("content", "", OWN));
        assertFalse(ShareSource.mayBeOpened("content", "user@com.other.docs", OWN));
        // An authority under the package OWN is refused, and the next line shows this match
        // ignores case too.
        assertFalse(ShareSource.mayBeOpened("content", "team.reddy.android.files", OWN));
        assertFalse(ShareSource.mayBeOpened("content", "Team.Reddy.Android.Files", OWN));
    }
}

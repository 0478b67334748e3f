/*
 * Tests drive MainActivity through Robolectric controllers and check two outputs. The first is the
 * lines the core writes, read through CoreLog. The second is what the activity starts, registers
 * or sets on its window. Before each test, the static loop flag is reset and the core log is
 * cleared. launched() discards the core's start line, so later assertions see only the intent or
 * callback under test. arriving() delivers an intent through newIntent. It either reads at once or
 * waits with CoreLog.await for a named call, since some calls reach the core only after worker
 * threads and the main looper run.
 */
package team.reddy.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import com.google.androidgamesdk.GameActivity;
import com.google.androidgamesdk.e_2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import team.reddy.CoreLog;
import team.reddy.OtherApp;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The cache path is quoted as it appears as the first argument of nativeShared lines.
     */
    private final String cache = "\"" + context.getCacheDir().getAbsolutePath() + "\"";

    @Before
    public void freshProcess() throws Exception {
        // Each test is a new process: the static flag that marks a running loop starts unset.
        ReflectionHelpers.setStaticField(MainActivity.class, "loopRunsInThisProcess", false);
        CoreLog.clear();
    }

    private ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Launched from the launcher, with the core's start already read. */
    private ActivityController<MainActivity> launched() throws Exception {
        ActivityController<MainActivity> app = launch(
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        CoreLog.clear();
        return app;
    }

    /** The lines the core gets for an intent that arrives while the app runs. */
    private List<String> arriving(ActivityController<MainActivity> app, Intent intent, String call)
            throws Exception {
        CoreLog.clear();
        app.newIntent(intent);
        // A null call reads without waiting. It is used where nothing should arrive.
        return call == null ? CoreLog.lines() : CoreLog.await(call);
    }

    private static View surface(MainActivity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void launcherStartsTheCore() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = launch(launch).get();
        // A plain launch gives only nativeRestored(false). It shows an e_2 and first reports empty
        // text, and it registers exactly one network callback.
        assertEquals(List.of("nativeRestored(false)"), CoreLog.lines());
        assertTrue(surface(activity) instanceof e_2);
        assertEquals("stateChanged '' sel 0..0 comp -1..-1",
                ShadowLog.getLogsForTag(GameActivity.TAG).get(0).msg);
        assertEquals(1, shadowOf(context.getSystemService(ConnectivityManager.class))
                .getNetworkCallbacks().size());
    }

    @Test
    public void sharedTextReachesTheCoreAndEmptyTextDoesNot() throws Exception {
        ActivityController<MainActivity> app = launch(share("hello there"));
        // Text shared at launch follows the restore line as the cache path, the quoted text and an
        // empty file list. An empty text sends nothing.
        assertEquals(List.of("nativeRestored(false)",
                "nativeShared(" + cache + ", \"hello there\", [])"), CoreLog.lines());
        assertEquals(List.of(), arriving(app, share(""), null));
    }

    @Test
    public void sharedFilesCrossAsDescriptorsFromOtherAppsOnly() throws Exception {
        ActivityController<MainActivity> app = launched();
        Uri a = OtherApp.file("a.txt", "hello");
        Uri b = OtherApp.file("b.txt", "hi");
        Intent one = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, a);
        // Each file is shown by its display name, followed by its offset, its length and its byte
        // count: 5 for "hello".
        assertEquals(List.of("nativeShared(" + cache + ", null, [{\"Shown a.txt\" at 0 for -1: 5 bytes}])"),
                arriving(app, one, "nativeShared"));

        // Of a content uri under the app's own file authority, a file uri and two other-app files,
        // only a and b cross, in their order.
        ArrayList<Uri> many = new ArrayList<>(List.of(
                a,
                Uri.parse("content://team.reddy.android.files/files/secret"),
                Uri.parse("file:///data/secret"),
                b));
        Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, many)
                .putExtra(Intent.EXTRA_TEXT, "look");
        assertEquals(List.of("nativeShared(" + cache + ", \"look\", [{\"Shown a.txt\" at 0 for -1: 5 bytes}, "
                        + "{\"Shown b.txt\" at 0 for -1: 2 bytes}])"),
                arriving(app, multiple, "nativeShared"));

        Intent clipOnly = new Intent(Intent.ACTION_SEND);
        // A uri given only as ClipData, without EXTRA_STREAM, still reaches the core.
        clipOnly.setClipData(ClipData.newRawUri("", b));
        assertEquals(List.of("nativeShared(" + cache + ", null, [{\"Shown b.txt\" at 0 for -1: 2 bytes}])"),
                arriving(app, clipOnly, "nativeShared"));

        // When every stream is refused, the text still goes through with an empty file list.
        Intent refusedOnly = share("only text")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///data/secret"));
        assertEquals(List.of("nativeShared(" + cache + ", \"only text\", [])"),
                arriving(app, refusedOnly, "nativeShared"));
    }

    @Test
    public void notificationTapOpensTheChatOnce() throws Exception {
        ActivityController<MainActivity> app = launched();
        Intent tap = new Intent(Intent.ACTION_MAIN)
                .putExtra(MainActivity.CHAT_EXTRA, 42L)
                .putExtra(MainActivity.MESSAGE_EXTRA, 7L);
        // Delivering the same tap again yields no second nativeChat.
        assertEquals(List.of("nativeChat(42, 7)"), arriving(app, tap, "nativeChat"));
        assertEquals(List.of(), arriving(app, tap, null));
    }

    @Test
    public void viewedLinkReachesTheCoreOnce() throws Exception {
        ActivityController<MainActivity> app =
                launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://reddy.team/c/1")));
        assertEquals(List.of("nativeRestored(false)", "nativeLink(\"https://reddy.team/c/1\")"),
                CoreLog.lines());
        // Redelivering the launch intent does not report the link a second time.
        assertEquals(List.of(), arriving(app, app.get().getIntent(), null));
    }

    @Test
    public void coveredEdgesAreThePerEdgeMaximum() throws Exception {
        MainActivity activity = launched().get();
        // Trace per edge: left is max(0, 30, 0) = 30, top is max(24, 80, 0) = 80, right is 0, and
        // bottom is max(48, 0, 300) = 300.
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 80, 0, 0))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
                .build();
        surface(activity).dispatchApplyWindowInsets(insets);
        assertEquals(List.of("nativeCoveredEdges(30, 80, 0, 300)"), CoreLog.lines());
    }

    @Test
    public void onlyAnotherValidatedNetworkCounts() throws Exception {
        launched();
        ConnectivityManager.NetworkCallback watch = shadowOf(
                context.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next();
        // Both capability sets get INTERNET, but only validated gets VALIDATED, added after
        // unvalidated is built.
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        NetworkCapabilities unvalidated = ShadowNetworkCapabilities.newInstance();
        shadowOf(unvalidated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Network a = ShadowNetwork.newInstance(1);
        Network b = ShadowNetwork.newInstance(2);
        // Network a validated twice, and b while unvalidated, send nothing. Only b becoming
        // validated sends one nativeNetworkChanged.
        watch.onCapabilitiesChanged(a, validated);
        watch.onCapabilitiesChanged(a, validated);
        watch.onCapabilitiesChanged(b, unvalidated);
        assertEquals(List.of(), CoreLog.lines());
        watch.onCapabilitiesChanged(b, validated);
        assertEquals(List.of("nativeNetworkChanged()"), CoreLog.lines());
    }

    @Test
    public void systemBarGlyphsFollowTheCore() throws Exception {
        MainActivity activity = launched().get();
        int both = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        // The appearance is set on the main looper, so it is idled before the bits are read. true
        // sets both light-bar bits, which give dark icons. false clears them.
        activity.wearDarkSystemBarIcons(true);
        shadowOf(Looper.getMainLooper()).idle();
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        assertEquals(both, bars.getSystemBarsAppearance() & both);
        activity.wearDarkSystemBarIcons(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, bars.getSystemBarsAppearance() & both);
    }

    @Test
    public void secondLaunchInTheProcessRestartsTheTask() throws Exception {
        launched();
        Intent again = share("again");
        // With the loop flag still set by launched(), a second creation restarts in a new, cleared
        // task carrying the same extras. It kills its own process and tells the core nothing.
        Robolectric.buildActivity(MainActivity.class, again).create();
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("again", restart.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(List.of(), CoreLog.lines());
    }

    @Test
    public void destroyStopsWatchingAndAConfigurationChangeRestarts() throws Exception {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // Destroying unregisters the network callback and starts no activity.
        launched().pause().stop().destroy();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The reset lets the next launch act as the first launch in a process again.
        ReflectionHelpers.setStaticField(MainActivity.class, "loopRunsInThisProcess", false);
        ActivityController<MainActivity> app = launched();
        app.recreate();
        // The latest start is the new instance's own restart: Android ends the process in
        // onDestroy, before that instance is created, but Robolectric goes on.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // This is the first instance's restart: MainActivity with no action and the new-task and
        // clear-task flags.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertNull(restart.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }
}

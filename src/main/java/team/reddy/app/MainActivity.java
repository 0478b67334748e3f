package team.reddy.app;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.WindowInsetsController;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import com.google.androidgamesdk.GameActivity;
import com.google.androidgamesdk.d_2;
import com.google.androidgamesdk.e_2;
import com.google.androidgamesdk.gametextinput.State;

import java.util.ArrayList;
import java.util.Arrays;

import team.reddy.files.ShareSource;

///The host activity for the native core.
///It hands Android events across in plain terms, reached only through [Native].
public final class MainActivity extends GameActivity {

    private static final String TAG = "ReddyShare";

    ///Carries a conversation into the activity that should show it.
    public static final String CHAT_EXTRA = "reddy.chat";
    ///Carries the message a notification points at.
    public static final String MESSAGE_EXTRA = "reddy.message";

    //Set once the native loop runs in this process; a second instance restarts the process instead
    private static boolean loopRunsInThisProcess;

    private ConnectivityManager.NetworkCallback networkWatch;

    //Text alone goes straight to the core; files are opened on a worker thread
    //and handed over as read-only descriptors
    private void deliverShare(String text, ArrayList<Uri> streams) {
        // Empty text counts as none, so a share with no text and no streams sends nothing to the
        // core.
        boolean hasText = text != null && !text.isEmpty();
        if (streams.isEmpty()) {
            if (hasText) {
                Native.nativeShared(
                        getCacheDir().getAbsolutePath(),
                        text,
                        new int[0],
                        new long[0],
                        new long[0],
                        new String[0]);
            }
            return;
        }
        // Opening providers and querying names can block, so this work runs on its own thread. An
        // empty text reaches the worker as null.
        new Thread(
                () -> openStreams(hasText ? text : null, streams), "reddy-share")
                .start();
    }

    private void openStreams(String text, ArrayList<Uri> streams) {
        ContentResolver resolver = getContentResolver();
        // The arrays are sized for every URI, but only slots 0 to count-1 are filled. Refused or
        // failed URIs do not advance count, so the filled slots stay contiguous.
        int[] fds = new int[streams.size()];
        long[] offsets = new long[streams.size()];
        long[] lengths = new long[streams.size()];
        String[] names = new String[streams.size()];
        int count = 0;
        for (Uri uri : streams) {
            // URIs that ShareSource refuses are dropped without being opened or logged.
            if (!ShareSource.mayBeOpened(
                    uri.getScheme(), uri.getAuthority(), getPackageName())) {
                continue;
            }
            try {
                AssetFileDescriptor afd = resolver.openTypedAssetFileDescriptor(uri, "*/*", null);
                if (afd == null) {
                    continue;
                }
                names[count] = displayName(resolver, uri);
                //Offset and declared length cross as longs beside the descriptor
                offsets[count] = afd.getStartOffset();
                lengths[count] = afd.getDeclaredLength();
                //detachFd hands ownership of the descriptor itself to the core
                fds[count] = afd.getParcelFileDescriptor().detachFd();
                // count grows only after all four slots are written. A URI that throws earlier
                // leaves its slot to be overwritten by the next one.
                count += 1;
            } catch (Exception err) {
                Log.w(TAG, "could not open shared " + uri, err);
            }
        }
        // Nothing crosses when every file failed and there is no text.
        if (count > 0 || text != null) {
            try {
                // The copies give all four arrays the same length, count. For example, three URIs
                // with one refused give arrays of length 2.
                Native.nativeShared(
                        getCacheDir().getAbsolutePath(),
                        text,
                        Arrays.copyOf(fds, count),
                        Arrays.copyOf(offsets, count),
                        Arrays.copyOf(lengths, count),
                        Arrays.copyOf(names, count));
            } catch (RuntimeException err) {
                Log.w(TAG, "shared files not forwarded", err);
            }
        }
    }

    ///The name the sender chose, from the provider.
    ///The last path segment is only the last resort.
    private static String displayName(ContentResolver resolver, Uri uri) {
        String[] column = {OpenableColumns.DISPLAY_NAME};
        // try-with-resources closes the cursor. A null cursor falls through to the path segment.
        try (Cursor cursor = resolver.query(uri, column, null, null, null)) {
            if (cursor != null
                    && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException err) {
            Log.w(TAG, "no display name for " + uri, err);
        }
        // This can be null when the URI has no path.
        return uri.getLastPathSegment();
    }
    ///The streams a share carries: EXTRA_STREAM, or the clip data when no extra is set
    private ArrayList<Uri> streamUris(Intent intent) {
        ArrayList<Uri> uris = new ArrayList<>();
        // ACTION_SEND puts a single Uri in the extra, while ACTION_SEND_MULTIPLE puts a list, so
        // the single lookup yields null for a multi-share.
        Uri single = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        if (single != null) {
            uris.add(single);
        } else {
            var many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
            if (many != null) {
                // Null entries in the list are skipped.
                many.stream().filter(uri -> uri != null).forEach(uris::add);
            }
        }
        //Some senders carry the files only in the clip data
        if (uris.isEmpty() && intent.getClipData() != null) {
            var clip = intent.getClipData();
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }
        return uris;
    }

    //Hand an incoming intent to the core: open a chat, tap a link, share files or text
    private void hand(Intent intent) {
        if (intent == null) {
            return;
        }
        //A chat to open; the extras are removed so a re-delivery does not open it again
        long message = intent.getLongExtra(MESSAGE_EXTRA, 0);
        // The message extra is removed even when no chat is set. Zero means no message.
        intent.removeExtra(MESSAGE_EXTRA);
        long chat = intent.getLongExtra(CHAT_EXTRA, 0);
        // Zero is the absent value, so a chat id of 0 is never opened.
        if (chat != 0) {
            intent.removeExtra(CHAT_EXTRA);
            Native.nativeChat(chat, message);
        }
        //A viewed link: hand it to the core.
        Uri data = intent.getData();
        if (data != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            // Clearing the data keeps a later hand of the same intent from opening the link again.
            intent.setData(null);
            Native.nativeLink(data.toString());
        }
        //A share: text, or a single/multi file
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            String content = text == null ? null : text.toString();
            //Remove the consumed share so a recreation cannot deliver it again.
            ArrayList<Uri> streams = streamUris(intent);
            // The extras are cleared only after streamUris has read them.
            intent.removeExtra(Intent.EXTRA_TEXT);
            intent.removeExtra(Intent.EXTRA_STREAM);
            intent.setClipData(null);
            deliverShare(content, streams);
        }
    }

    //Start the text input with an empty text, no selection and no composing region
    private void giveTheKeyboardAnEmptyText() {
        stateChanged(new State("", 0, 0, -1, -1), false);
    }

    @Override
    public d_2 createSurfaceView() {
        return new e_2(this);
    }

    /**
     * A null from getWindowInsets counts as no inset, so the max below always has values.
     */
    private Insets insetsOf(int type) {
        Insets insets = getWindowInsets(type);
        return insets == null ? Insets.NONE : insets;
    }
    //Hand the core the union of system bar, display cutout and keyboard insets.
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // This takes the per-edge maximum, not a sum. A 24px status bar and an 80px cutout at the
        // top give top = 80.
        Insets covered = Insets.max(
                Insets.max(insetsOf(WindowInsetsCompat.Type.systemBars()),
                        insetsOf(WindowInsetsCompat.Type.displayCutout())),
                insetsOf(WindowInsetsCompat.Type.ime()));
        Native.nativeCoveredEdges(covered.left, covered.top, covered.right, covered.bottom);
        return super.onApplyWindowInsets(view, insets);
    }
    //Hand the launch intent to the core once
    //onCreate also runs when the system re-creates a killed activity
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (loopRunsInThisProcess) {
            //The native loop already runs in this process. Start a clean
            //task from this attempt's intent, then end this process.
            startActivity(new Intent(getIntent()).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            Process.killProcess(Process.myPid());
            return;
        }
        // The flag is set first, so a second onCreate in this process takes the branch above.
        // Being static, it resets only when the process ends.
        loopRunsInThisProcess = true;
        super.onCreate(savedInstanceState);
        giveTheKeyboardAnEmptyText();
        //Tell the core whether this start restores saved state
        Native.nativeRestored(savedInstanceState != null);
        // A restored start skips the launch intent, so a share or link is not handed a second
        // time.
        if (savedInstanceState == null) {
            hand(getIntent());
        }
        watchTheNetwork();
    }

    @Override
    public void onDestroy() {
        //Stop watching the network before the process ends
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm != null && networkWatch != null) {
            cm.unregisterNetworkCallback(networkWatch);
            networkWatch = null;
        }
        //A configuration change starts the activity again in a fresh task before this process ends
        if (isChangingConfigurations()) {
            // The restart intent carries no extras, so no pending chat, link or share is repeated.
            startActivity(new Intent(this, MainActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
        //android otherwise keeps this process alive and the core inside it.
        Process.killProcess(Process.myPid());
        super.onDestroy();
    }

    //Tell the core when the validated default network is genuinely another one
    private void watchTheNetwork() {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm == null) {
            return;
        }
        networkWatch = new ConnectivityManager.NetworkCallback() {
            private Network last;

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                // Only networks with internet access that have been validated count. Any other
                // network leaves last unchanged.
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    // The first validated network is only recorded. For example, network A, then A
                    // again, then B reports one change.
                    boolean changed = last != null && !last.equals(network);
                    last = network;
                    if (changed) {
                        Native.nativeNetworkChanged();
                    }
                }
            }
        };
        try {
            // Registration can throw. networkWatch is then reset so that onDestroy skips
            // unregistering.
            cm.registerDefaultNetworkCallback(networkWatch);
        } catch (RuntimeException err) {
            Log.w(TAG, "network callback", err);
            networkWatch = null;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // From here on, getIntent returns this newest intent.
        setIntent(intent);
        hand(intent);
    }

    ///Dark system bar glyphs on a light palette, light glyphs otherwise.
    public void wearDarkSystemBarIcons(boolean darkGlyphs) {
        // This may be called from any thread; the window is changed on the UI thread.
        runOnUiThread(
                () -> {
                    WindowInsetsController controller = getWindow().getInsetsController();
                    if (controller == null) {
                        return;
                    }
                    // The mask names both flags, so a value of 0 clears both and gives light
                    // glyphs.
                    controller.setSystemBarsAppearance(
                            darkGlyphs
                                    ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                                    : 0,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                });
    }
}

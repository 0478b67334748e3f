/*
 * A short-lived activity started by Picker. It launches the photo picker or the document picker
 * for the requested kind, collects the uris the user chose, and passes them to Native.nativePicked
 * under the request id it was started with, as detached file descriptors with offset, length and
 * display name. The answer can come from a picker result, a missing picker, or the activity
 * finishing with no result, which sends an empty list. The delivered flag keeps onDestroy from
 * sending a second, empty answer. Opening real results runs on a worker thread, and deliver always
 * finishes the activity afterwards.
 */
package team.reddy.files;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import team.reddy.app.Native;

/**
 * Asks the user which files the script may read, and hands the picked files to
 * the native request through {@link team.reddy.app.Native#nativePicked}.
 */
public final class PickActivity extends Activity {

    /** The intent extras. */
    static final String REQUEST_EXTRA = "request";
    /**
     * Picker fills both extras. A missing request reads as 0. A missing or unknown kind opens the
     * single-document picker.
     */
    static final String KIND_EXTRA = "kind";

    /**
     * The request code lets onActivityResult ignore results it did not ask for.
     */
    private static final int PICK = 1;

    /** The logcat tag shared by the picking code. */
    static final String TAG = "ReddyFiles";

    /** The native request the picked handles are handed back on, read in onCreate. */
    private long request;

    /**
     * Whether an answer has been sent, or is on its way, to the native side.
     * Written on the main thread and on the worker thread that delivers.
     */
    private volatile boolean delivered;

    /** Runs {@link #deliver} on the worker thread started by onActivityResult. */
    private void deliverFromWorker(List<Uri> uris) {
        deliver(uris);
    }

    /** The Storage Access Framework picker. */
    private static Intent document(boolean many) {
        // many sets EXTRA_ALLOW_MULTIPLE. chosen reads the result both as a clip of several uris
        // and as a single data uri.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Only documents that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, many);
        return intent;
    }

    /** The picker intent for the requested kind. */
    private static Intent picker(String kind) {
        // The kinds map as follows: "image" gives the photo picker limited to images with one
        // pick, "media" gives the photo picker with many picks, "files" gives the document picker
        // with many, and anything else gives the document picker with one.
        if ("image".equals(kind)) {
            return visual(false, true);
        }
        if ("media".equals(kind)) {
            return visual(true, false);
        }
        return document("files".equals(kind));
    }

    /** Photo Picker. */
    private static Intent visual(boolean many, boolean imagesOnly) {
        // With no type set, the photo picker offers everything it shows. With many, the limit is
        // the largest the platform allows, taken from getPickImagesMaxLimit.
        Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        if (imagesOnly) {
            intent.setType("image/*");
        }
        if (many) {
            intent.putExtra(
                MediaStore.EXTRA_PICK_IMAGES_MAX,
                MediaStore.getPickImagesMaxLimit()
            );
        }
        return intent;
    }

    @Override
    public void onActivityResult(int code, int result, Intent intent) {
        // Results for other request codes are left alone and deliver nothing.
        if (code != PICK) {
            return;
        }
        List<Uri> uris;
        if (result == RESULT_OK) {
            // A cancelled or failed pick becomes an empty list, which still reaches the native
            // request.
            uris = chosen(intent);
        } else {
            uris = Collections.emptyList();
        }
        // The flag is set on the main thread before the worker starts. An onDestroy that runs
        // while the worker is still opening files therefore sends no second, empty answer.
        delivered = true;
        // Opening the picked files can block, so it runs off the main thread.
        new Thread(
            () -> deliverFromWorker(uris),
            "reddy-pick"
        ).start();
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The request id is read on every creation, including after recreation, so the answer goes
        // to the same native request.
        request = getIntent().getLongExtra(REQUEST_EXTRA, 0);
        if (saved != null) {
            // A recreated activity waits for the result of the picker already started.
            return;
        }
        try {
            startActivityForResult(
                picker(getIntent().getStringExtra(KIND_EXTRA)),
                PICK
            );
        } catch (ActivityNotFoundException none) {
            Log.w(TAG, "no picker", none);
            // Without a picker, the native request gets an empty answer at once, on the main
            // thread, and deliver then finishes the activity.
            deliver(Collections.emptyList());
        }
    }

    @Override
    public void onDestroy() {
        // The user may have left without answering; the native request must still
        // be told that nothing was chosen.
        if (!delivered && isFinishing()) {
            // A destroy for recreation is not finishing, so it sends nothing and leaves the answer
            // to the recreated instance.
            deliver(Collections.emptyList());
        }
        super.onDestroy();
    }

    /** The uris carried by the result: the single one, or the clip's items. */
    private static List<Uri> chosen(Intent result) {
        // Returns a new mutable list. A null result, as after a cancel, gives an empty one.
        ArrayList<Uri> uris = new ArrayList<>();
        if (result == null) {
            return uris;
        }
        ClipData clip = result.getClipData();
        // When a clip is present its items are used and the data uri is not read. Items without a
        // uri are skipped.
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        } else if (result.getData() != null) {
            uris.add(result.getData());
        }
        return uris;
    }

    /**
     * Opens every uri that {@link ShareSource} allows as a descriptor and hands the
     * descriptors, with their offsets, lengths and names, to the native request;
     * then finishes the activity.
     */
    private void deliver(List<Uri> uris) {
        // The flag is set here as well because onCreate and onDestroy call deliver directly, not
        // through onActivityResult.
        delivered = true;
        ContentResolver resolver = getContentResolver();
        // The arrays are sized for every uri but filled only up to sent, and copyOf trims the
        // unused tail. For example, three uris with the second refused give sent 2 and arrays of
        // length 2.
        int[] descriptors = new int[uris.size()];
        long[] from = new long[uris.size()];
        long[] lengths = new long[uris.size()];
        String[] names = new String[uris.size()];
        int sent = 0;
        for (Uri uri : uris) {
            // Only the scheme and authority are checked, with this app's package name as the
            // caller, so uris served by this app's own providers are skipped.
            if (!ShareSource.mayBeOpened(
                uri.getScheme(),
                uri.getAuthority(),
                getPackageName()
            )) {
                continue;
            }

            try {
                // A null descriptor skips the uri silently. An exception is logged and also skips
                // it.
                AssetFileDescriptor picked = resolver
                    .openTypedAssetFileDescriptor(uri, "*/*", null);
                if (picked == null) {
                    continue;
                }
                names[sent] = displayName(resolver, uri);
                from[sent] = picked.getStartOffset();
                // The declared length is passed on as is, including
                // AssetFileDescriptor.UNKNOWN_LENGTH when the provider states none.
                lengths[sent] = picked.getDeclaredLength();
                // After detachFd this side no longer owns the descriptor, so closing it is up to
                // the native side.
                descriptors[sent] = picked.getParcelFileDescriptor()
                    .detachFd();
                // sent is incremented only after all four slots are written, so a failure partway
                // through leaves a slot that the next uri overwrites.
                sent++;
            } catch (Exception err) {
                Log.w(TAG, "could not open " + uri, err);
            }

        }

        try {
            // This call runs on every path, even with empty arrays, so the native request always
            // gets an answer. The cache directory path goes along with the files.
            Native.nativePicked(
                request,
                getCacheDir().getAbsolutePath(),
                Arrays.copyOf(descriptors, sent),
                Arrays.copyOf(from, sent),
                Arrays.copyOf(lengths, sent),
                Arrays.copyOf(names, sent)
            );
        } catch (RuntimeException err) {
            Log.w(TAG, "picked files not forwarded", err);
        } finally {
            // deliver may run on the worker thread, so finish is posted to the main thread. Being
            // in finally, it runs whether or not the native call threw.
            runOnUiThread(() -> finish());
        }
    }

    /** The name the provider shows for the file, or the uri's last path segment. */
    private static String displayName(ContentResolver resolver, Uri uri) {
        String[] columns = {
                OpenableColumns.DISPLAY_NAME
            };
        try (
            Cursor cursor = resolver.query(uri, columns, null, null, null)
        ) {
            // Only the first row's first column is read. A missing cursor, no row, or a null name
            // falls through to the path segment.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException none) {
            // A provider may refuse the query; the last path segment stands in.
            Log.w(TAG, "no display name for " + uri, none);
        }
        // getLastPathSegment can itself be null for a uri that has no path.
        return uri.getLastPathSegment();
    }
}

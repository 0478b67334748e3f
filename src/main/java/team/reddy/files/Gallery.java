/*
 * Copies a file from a path into a media store collection (downloads, pictures or movies) as a new
 * item. save inserts a pending row with the name, type, size and folder, then writeOut streams the
 * file into it with copy, then the pending mark is cleared. If anything fails after the insert,
 * forget deletes the row and the error is rethrown. collectionOf maps the integer code to the
 * collection uri and is the only check on that code.
 */
package team.reddy.files;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Puts a file where the Gallery sees it, using the media store.
 *
 * <p>An item inserted in the {@code IS_PENDING} state is invisible until it is
 * finished, so a reader never picks up a half written file.
 */
public final class Gallery {

    /** The collection a saved item is put into. */
    static final int INTO_DOWNLOADS = 0;
    /**
     * The codes are plain ints and only collectionOf checks them. Any other value makes save throw
     * before anything is inserted.
     */
    static final int INTO_PICTURES = 1;
    static final int INTO_MOVIES = 2;

    /** The number of bytes copied at a time. */
    static final int CHUNK = 64 * 1024;

    private Gallery() {
    }

    /**
     * The collection of the {@code INTO_*} code, one per media type.
     * Throws IllegalArgumentException for anything unknown.
     */
    private static Uri collectionOf(int collection) {
        switch (collection) {
            case INTO_PICTURES:
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            case INTO_MOVIES:
                return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            case INTO_DOWNLOADS:
                return MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            default:
                throw new IllegalArgumentException("no collection " + collection);
        }
    }

    /**
     * Copies everything from {@code in} to {@code out}, without closing either.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // One buffer is reused for every read. read returns -1 at the end of the stream, which
        // ends the loop. A read of 0 bytes writes nothing and the loop reads again.
        byte[] buf = new byte[CHUNK];
        for (int got = in.read(buf); got >= 0; got = in.read(buf)) {
            out.write(buf, 0, got);
        }
    }

    /**
     * Removes a pending item the media store holds a name for.
     * A failure is shrugged off; the caller is already reporting the real problem.
     */
    private static void forget(ContentResolver content, Uri row) {
        // Deleting the pending row keeps a failed save from leaving an empty or partly written
        // entry in the collection.
        try {
            content.delete(row, null, null);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Inserts the file at {@code path} into the collection {@code into}.
     *
     * @param name The name the item is shown under.
     * @param mime Its content type.
     * @param size Its length.
     * @param path Where it is read from.
     * @param folder The relative path it is stored under.
     * @param into One of the {@code INTO_*} constants.
     * Throws IOException when the media store refuses the entry or the copy fails.
     */
    public static void save(Context context, String path, String name, String mime, long size, String folder, int into)
            throws IOException {
        ContentResolver content = context.getContentResolver();
        ContentValues item = new ContentValues();
        item.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        item.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        item.put(MediaStore.MediaColumns.SIZE, size);
        item.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        item.put(MediaStore.MediaColumns.IS_PENDING, 1);
        // collectionOf is evaluated before the insert, so an unknown code throws
        // IllegalArgumentException while no row exists yet and nothing needs cleaning up.
        Uri row = content.insert(collectionOf(into), item);
        if (row == null) {
            throw new IOException("the media store refused the entry");
        }
        // From here on a row exists, so every failure, checked or runtime, goes through forget and
        // is then rethrown unchanged.
        try {
            writeOut(content, row, path);
            // Publishes the item by clearing its pending mark.
            ContentValues settled = new ContentValues();
            settled.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // The update's returned count is not looked at. Only an exception from it counts as a
            // failure and removes the row.
            content.update(row, settled, null, null);
        } catch (IOException | RuntimeException failed) {
            forget(content, row);
            throw failed;
        }
    }

    /**
     * Copies the file at {@code path} into the pending {@code row}.
     * The input stream is closed here, the output one by the try on it.
     * Throws IOException when the media store gave no output stream for it.
     */
    private static void writeOut(ContentResolver content, Uri row, String path)
            throws IOException {
        // The file is opened before the row's output stream, so a missing file fails before the
        // media store is asked for a stream. The nested try blocks close the output first, then
        // the input, even when the copy throws.
        try (InputStream in = new FileInputStream(path)) {
            try (OutputStream out = content.openOutputStream(row)) {
                // A null stream is turned into an IOException so that save's catch removes the
                // row.
                if (out == null) {
                    throw new IOException("openOutputStream gave no stream");
                }
                copy(in, out);
            }
        }
    }
}

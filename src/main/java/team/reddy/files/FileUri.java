/*
 * Builds content uris for this app's files through a FileProvider whose authority is the package
 * name plus AUTHORITY_SUFFIX. The provider must be registered under that authority for any call to
 * succeed.
 */
package team.reddy.files;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Turns an internal file into a content:// {@link Uri} through a
 * {@link FileProvider}.  A content uri named in an intent can give another app
 * access to just that file.
 */
public final class FileUri {

    /** The suffix appended to the application id for the provider's authority. */
    static final String AUTHORITY_SUFFIX = ".files";

    private FileUri() {
    }

    /**
     * A content uri for the file at {@code path}.
     * Throws IllegalArgumentException when the file lies under no root the provider
     * serves.
     */
    public static Uri of(Context context, String path) {
        // The authority is built on every call. For example, a package a.b gives the authority
        // a.b.files.
        return FileProvider.getUriForFile(
            context,
            context.getPackageName() + AUTHORITY_SUFFIX,
            new File(path)
        );
    }
}

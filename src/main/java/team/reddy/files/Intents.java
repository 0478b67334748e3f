package team.reddy.files;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

/**
 * Opens things outside the app: a web page in a browser, a file in a viewer, the
 * same file in the share sheet.
 *
 * <p>Every file uri handed out carries a temporary read grant for the recipient.
 */
public final class Intents {

    /** The content type used when the extension gives no better name for it. */
    static final String ANY_MIME = "*/*";

    private Intents() {
    }

    /** Whether this app may request package installs. */
    public static boolean canInstallPackages(Context context) {
        // This only asks the package manager. Obtaining the right goes through
        // openInstallPermissionSettings.
        return context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * The content type for a file extension, or ANY_MIME.
     * A null extension, or an unknown one, gives no better answer.
     */
    private static String mimeOf(String extension) {
        if (extension == null) {
            return ANY_MIME;
        }
        String kind = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return kind != null ? kind : ANY_MIME;
    }

    /**
     * Opens this app's row on the settings screen that grants the right to install
     * packages.
     */
    public static void openInstallPermissionSettings(Context context) {
        Uri app = Uri.parse("package:" + context.getPackageName());
        Intent grant = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, app);
        grant.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(grant);
    }

    /** Sends the file to the system share sheet, offering any app that takes it. */
    public static void shareFile(Context context, String path, String extension) {
        // FileUri.of throws IllegalArgumentException when the path lies outside the provider's
        // roots, and it does so before any intent is built.
        Uri uri = FileUri.of(context, path);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(mimeOf(extension));
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the receiving app open the uri. NEW_TASK, here and on the chooser,
        // lets a context that is not an activity start it.
        share.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK
        );
        // A null title leaves the chooser's heading to the system.
        context.startActivity(
            Intent.createChooser(share, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Opens the file in whatever app handles the type of its extension. */
    public static void viewFile(Context context, String path, String extension) {
        // Here the type comes from the extension, whereas viewFileAs passes the caller's type
        // through unchanged.
        viewUri(context, FileUri.of(context, path), mimeOf(extension));
    }

    /** Opens the file as the given content type. */
    public static void viewFileAs(Context context, String path, String mime) {
        viewUri(context, FileUri.of(context, path), mime);
    }

    private static void viewUri(Context context, Uri uri, String mime) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(uri, mime);
        view.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK
        );
        context.startActivity(view);
    }

    /** Opens the address in the user's browser. */
    public static void viewUrl(Context context, String address) {
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        // No read grant is added because the address is not a uri served by this app's provider.
        browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(browse);
    }
}

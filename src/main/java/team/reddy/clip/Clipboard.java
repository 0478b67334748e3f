/*
 * Reads and writes the system primary clipboard through the ClipboardManager of the given context.
 * Each write replaces the primary clip with a one-item clip labelled LABEL, holding plain text,
 * text with html, or a file URI. Reads look only at the first item and return null when there is
 * no clip.
 */
package team.reddy.clip;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import team.reddy.files.FileUri;

public final class Clipboard {
    /**
     * Every clip this class publishes carries this label.
     */
    static final String LABEL = "reddy";

    private Clipboard() {}

    private static ClipboardManager manager(Context context) {
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private static void publish(Context context, ClipData clip) {
        manager(context).setPrimaryClip(clip);
    }

    public static String text(Context context) {
        ClipData.Item item = firstItem(context);
        if (item == null) {
            return null;
        }
        // coerceToText also turns items holding a URI or an intent into text.
        CharSequence text = item.coerceToText(context);
        return text == null ? null : text.toString();
    }
    ///The html of the first clip item, if any
    public static String html(Context context) {
        ClipData.Item item = firstItem(context);
        return item == null ? null : item.getHtmlText();
    }
    ///Plain text alongside its html form.
    public static void putHtml(Context context, String plain, String html) {
        publish(context, ClipData.newHtmlText(LABEL, plain, html));
    }
    //Shares the named file through its content URI
    public static void putFile(Context context, String name) {
        publish(
                context,
                ClipData.newUri(context.getContentResolver(), LABEL, FileUri.of(context, name)));
    }

    public static void putText(Context context, String text) {
        publish(context, ClipData.newPlainText(LABEL, text));
    }
    //The first item of the primary clip, or null
    private static ClipData.Item firstItem(Context context) {
        ClipData data = manager(context).getPrimaryClip();
        // An empty clip is treated the same as no clip.
        if (data == null || data.getItemCount() < 1) {
            return null;
        }
        return data.getItemAt(0);
    }
}

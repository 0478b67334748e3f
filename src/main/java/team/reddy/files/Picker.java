/*
 * Launches PickActivity with the native request id and the kind of pick, so the activity can
 * return the chosen files to that request.
 */
package team.reddy.files;

import android.content.Context;
import android.content.Intent;

/**
 * Opens the system file picker on the script's request.
 */
public final class Picker {

    private Picker() {
    }

    public static void start(Context context, long request, String kind) {
        Intent intent = new Intent();
        intent.setClassName(context, PickActivity.class.getName());
        intent.putExtra(PickActivity.REQUEST_EXTRA, request);
        intent.putExtra(PickActivity.KIND_EXTRA, kind);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

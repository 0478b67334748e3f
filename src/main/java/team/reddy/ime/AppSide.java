/*
 * Wraps the app's editor connection and forwards each restartInput to the ImeConnection passed in,
 * together with whether the soft keyboard is active. The pushed flag, set by setSelection and
 * cleared by every restart, decides whether the app's own editable goes along as a snapshot or the
 * ledger works from the keyboard's editor alone.
 */
package team.reddy.ime;

import E0.d_2;

import android.content.Context;
import android.view.View;

import com.google.androidgamesdk.gametextinput.InputConnection;

/**
 * The connection the app edits through; it passes the app's input restarts on to
 * the {@link ImeConnection} the keyboard talks to.
 */
final class AppSide extends InputConnection {

    /** Whether the app set a selection since the last restart. */
    private boolean pushed;
    private final ImeConnection ime;

    public AppSide(Context context, View view, d_2 listener, ImeConnection ime) {
        super(context, view, listener);
        this.ime = ime;
    }

    /**
     * Tells the keyboard's connection that the app restarted input, with the app's
     * text when it pushed a selection since the last restart, else null.
     */
    @Override
    public void restartInput() {
        Snapshot live = pushed ? ImeConnection.of(getEditable()) : null;
        // The flag is reset even when nothing was pushed, so a selection the app sets counts for
        // one restart only.
        pushed = false;
        ime.fromApp(live, getSoftKeyboardActive());
    }

    @Override
    public boolean setSelection(int start, int end) {
        // Marks that the app pushed its own state.
        pushed = true;
        return super.setSelection(start, end);
    }
}

/*
 * Tracks the ledger state for one keyboard connection: what was last reported, whether a session
 * is open, the editor shape it was opened with, and the batch depth. opened starts a session and
 * refused ends it. begin and end bracket edits, and settle reports only a state that differs from
 * the last one. fromApp reconciles an app restart with the keyboard's editor and then does
 * nothing, moves the selection, or restarts input. A restart ends the session until the next
 * opened.
 */
package team.reddy.ime;

/**
 * Keeps track of what the keyboard was last told, and decides how a change
 * reaches it: by a report and a selection update, or by restarting input.
 */
public final class ImeLedger {

    /** The side that talks to the keyboard. */
    public interface Keyboard {

        /** Makes the editor show this state. */
        void adopt(Snapshot burst);

        /** Sends this state to the listener. */
        void report(Snapshot known);

        /** Restarts input. */
        void restart();

        /** Tells the input method about the selection and composing region. */
        void updateSelection(Snapshot known);
    }

    private final Keyboard keyboard;
    /** The state the keyboard was last told about. */
    private Snapshot known;
    /** Whether a connection was handed out and not given up since. */
    private boolean session;
    /** The shape of the editor the current connection was handed out for. */
    private EditorShape handedOut;
    /** The depth of batches not yet ended. */
    private int depth;

    public ImeLedger(Keyboard keyboard) {
        this.keyboard = keyboard;
    }

    /**
     * The app's state with the editor's composing region, when the text is the same
     * and the selection lies inside that region; otherwise without composing.  A
     * different text leaves the app's state as it is.
     */
    private static Snapshot keepComposing(Snapshot burst, Snapshot live) {
        // When the app's text differs from the editor's, the editor's composing region would point
        // into other text, so the app's state is used unchanged.
        if (!burst.text.equals(live.text)) {
            return burst;
        }

        Snapshot edit = new Snapshot(
            burst.text,
            burst.selStart,
            burst.selEnd,
            live.compStart,
            live.compEnd
        );

        // For example, with text hello, the editor composing 0 to 5 and the app's cursor at 2,
        // composing is kept. A selection outside the region drops it.
        return edit.selectionInsideComposing() ? edit : edit.withoutComposing();
    }

    private void settle(Snapshot live) {
        // Equal states report nothing, so a batch that changed nothing sends no update.
        if (live.equals(known)) {
            return;
        }

        known = live;
        keyboard.report(live);
        keyboard.updateSelection(live);
    }

    public void begin() {
        depth++;
    }

    /**
     * Ends a batch and reports the state once no batch is open any more.
     *
     * @return whether another batch still runs.
     */
    public boolean end(Snapshot live) {
        // The guard keeps depth from going negative when end comes without a begin, for example
        // after opened or a restart has reset it.
        if (depth > 0) {
            depth--;
        }

        // An end outside of any batch reports as well.
        if (depth == 0) {
            settle(live);
        }
        return depth > 0;
    }

    /**
     * Handles an input restart by the app.
     *
     * @param burst  the app's state when it pushed one, or null.
     * @param live   the state of the keyboard's editor.
     * @param active whether the soft keyboard is active.
     * @param shape  the shape of the current editor.
     * Returns whether the keyboard was left alone, had its selection moved, or was
     *     restarted.
     */
    public AppChange fromApp(Snapshot burst, Snapshot live, boolean active, EditorShape shape) {
        // Without a pushed state from the app, the starting point is the keyboard editor's own
        // state.
        Snapshot edit = burst != null ? keepComposing(burst, live) : live;
        // The open connection is kept only while the keyboard is active, the
        // editor's shape is unchanged and the text stays the same.
        boolean restart = !active || !session || !shape.equals(handedOut) || !edit.text.equals(live.text);
        if (restart) {
            // A restart drops composing from the state adopted and reported below.
            edit = edit.withoutComposing();
        }

        // The editor is changed only when it shows something else, so adopt is never asked to
        // rewrite an identical state.
        if (!edit.equals(live)) {
            keyboard.adopt(edit);
        }

        // The listener hears of the state only when it differs from what the app itself had, so
        // the app is not told its own change back.
        if (!edit.equals(burst != null ? burst : live)) {
            keyboard.report(edit);
        }

        if (restart) {
            // The session, depth and known state are reset before the restart, so a late end
            // compares against the restarted state and no stale batch stays open.
            session = false;
            depth = 0;
            known = edit;
            keyboard.restart();
            return AppChange.RESTART;
        }

        // For example, if the app moves the cursor from 2 to 4 in the same text, with the keyboard
        // active and the shape unchanged, the new state differs from known, so known takes it and
        // MOVE is returned.
        if (edit.equals(known)) {
            return AppChange.NONE;
        }

        known = edit;
        keyboard.updateSelection(edit);
        return AppChange.MOVE;
    }

    /** Remembers the state and shape a connection was handed out with. */
    public void opened(Snapshot live, EditorShape shape) {
        session = true;
        // Opening resets depth, so batches left open on an old connection do not hold back
        // reports.
        depth = 0;
        known = live;
        handedOut = shape;
    }

    /** A connection was asked for and not handed out. */
    public void refused() {
        // Only the session is cleared. known and the shape stay, but fromApp restarts input while
        // the session is false.
        session = false;
    }

    /** What an input restart by the app did to the keyboard. */
    public enum AppChange {

        /** Nothing the keyboard knew changed. */
        NONE,

        /** The keyboard's selection was updated. */
        MOVE,

        /** Input was restarted. */
        RESTART
    }
}

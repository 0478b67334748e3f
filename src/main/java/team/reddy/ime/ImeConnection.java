/*
 * Serves both as the keyboard's connection and as the ImeLedger.Keyboard the ledger drives.
 * Batches opened by the keyboard, by setSelection or by onKey count depth in the ledger. When the
 * outermost batch ends, the ledger compares a fresh snapshot with what it last sent and reports
 * and updates the selection only on a change. appSide must run first, since open and onKey check
 * its soft keyboard state, and open and the ledger's shape take its editor info. App restarts
 * arrive through fromApp, where the ledger may call adopt, report or restart.
 * The adopting flag keeps adopt's own edits out of the batch count.
 */
package team.reddy.ime;

import E0.c_2;
import E0.d_2;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.google.androidgamesdk.gametextinput.InputConnection;
import com.google.androidgamesdk.gametextinput.State;

import t0.a_2;

/**
 * The connection the keyboard talks to.  It keeps the keyboard's editor and the
 * app's in step through an {@link ImeLedger}, and types hardware keys itself while
 * the soft keyboard is active.
 */
public final class ImeConnection extends InputConnection implements ImeLedger.Keyboard, TextEdits {

    /** Decides what the keyboard is told about each change. */
    private final ImeLedger ledger = new ImeLedger(this);
    private final View view;
    private final InputMethodManager imm;
    /**
     * This is null until appSide runs. While it is null, open refuses and onKey lets keys pass.
     */
    private AppSide app;
    /** True while the editor is being made to show a snapshot from the app. */
    private boolean adopting;

    public ImeConnection(Context context, View view, d_2 listener) {
        super(context, view, listener);
        this.view = view;
        this.imm = context.getSystemService(InputMethodManager.class);
    }

    private static int clamp(Editable editable, int point) {
        // For example, with length 5, -1 becomes 0 and 9 becomes 5, so a stale position never
        // indexes outside the text.
        return Math.max(0, Math.min(point, editable.length()));
    }

    public static Snapshot of(Editable editable) {
        // The selection and composing ends come straight from the spans, so any of them may be -1
        // when the editable has none.
        return new Snapshot(
            editable.toString(),
            Selection.getSelectionStart(editable),
            Selection.getSelectionEnd(editable),
            BaseInputConnection.getComposingSpanStart(editable),
            BaseInputConnection.getComposingSpanEnd(editable)
        );
    }

    private EditorShape shape() {
        EditorInfo info = app.getEditorInfo();
        return new EditorShape(info.inputType, info.imeOptions, info.actionId);
    }

    private Snapshot snapshot() {
        return of(getEditable());
    }

    /** Makes the editor show the snapshot, without the ledger counting batches. */
    @Override
    public void adopt(Snapshot snapshot) {
        // While this is set, batch calls made while the snapshot is applied neither change the
        // ledger's depth nor report. The finally block clears it even if an edit throws.
        adopting = true;
        try {
            Editable edit = getEditable();
            // Old composing spans are removed first, so a snapshot without composing leaves none
            // behind.
            BaseInputConnection.removeComposingSpans(edit);
            // Replacing only when the text differs keeps the existing spans for a selection-only
            // change.
            if (!edit.toString().equals(snapshot.text)) {
                edit.replace(0, edit.length(), snapshot.text);
            }
            // A -1 position, meaning no selection, is clamped to 0, so the editor always ends up
            // with a cursor inside the text.
            Selection.setSelection(edit, clamp(edit, snapshot.selStart), clamp(edit, snapshot.selEnd));
            if (snapshot.composes()) {
                setComposingRegion(snapshot.compStart, snapshot.compEnd);
            }

        } finally {
            adopting = false;
        }
    }

    /** Creates the connection the app edits through. */
    public InputConnection appSide(Context context, d_2 listener) {
        // Each call replaces the previous AppSide. The new one is what open and onKey consult for
        // an active soft keyboard.
        app = new AppSide(context, view, listener, this);
        // Hardware keys come here first, see onKey.
        view.setOnKeyListener(this);
        return app;
    }

    /** Opens a batch, except while adopting. */
    @Override
    public boolean beginBatchEdit() {
        // This always returns true. Only the depth counting is skipped while adopting.
        if (!adopting) {
            ledger.begin();
        }
        return true;
    }

    /**
     * Reports the state once the outermost batch ends; true while adopting or while
     * another batch still runs.
     */
    @Override
    public boolean endBatchEdit() {
        // A snapshot is taken on every end, even an inner one, but the ledger uses it only once
        // depth reaches 0.
        return adopting || ledger.end(snapshot());
    }

    @Override
    public void finishComposing() {
        finishComposingText();
    }

    /** Passes an input restart by the app on to the ledger. */
    public void fromApp(Snapshot live, boolean active) {
        // The editor's snapshot and shape are taken at this point, after the app's change, so the
        // ledger compares them with what it handed out.
        ledger.fromApp(live, snapshot(), active, shape());
    }

    /**
     * While the soft keyboard is active, types a hardware key into this editor
     * inside a batch, or sends the editor action; other keys pass on.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Without an event, an AppSide or an active soft keyboard, the key goes on to the view's
        // normal handling.
        if (event == null || app == null || !app.getSoftKeyboardActive()) {
            return false;
        }
        // The plan decides what the key does.
        boolean multi = (getEditorInfo().inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
        KeyPlan plan = KeyPlan.of(
            event.getKeyCode(),
            event.getAction() == KeyEvent.ACTION_DOWN,
            event.getUnicodeChar(),
            event.hasNoModifiers(),
            multi,
            snapshot()
        );

        if (plan.passes()) {
            return false;
        }

        if (plan.isEditorAction()) {
            c_2 listener = getListener();
            if (listener != null) {
                // The editor info's action id goes to the listener. The key is consumed even when
                // no listener is set.
                listener.onEditorAction(getEditorInfo().actionId);
            }

            return true;
        }

        // The batch makes the plan's edits reach the ledger as one change, reported once by
        // endBatchEdit. The finally block runs endBatchEdit even if applyTo throws.
        beginBatchEdit();
        try {
            plan.applyTo(this);

        } finally {
            endBatchEdit();
        }

        return true;
    }

    /**
     * Fills {@code output} from this editor and tells the ledger a connection was
     * handed out; null when the soft keyboard is not active.
     */
    public InputConnection open(EditorInfo output) {
        if (app == null || !app.getSoftKeyboardActive()) {
            // Refusing clears the ledger's session, so the next app restart will restart input.
            ledger.refused();
            return null;
        }
        // The keyboard is handed the editor info the app set on its side.
        setEditorInfo(app.getEditorInfo());
        Snapshot live = snapshot();
        if (output != null) {
            a_2.c(getEditorInfo(), output);
            // When the snapshot has no attached selection, both initial positions are -1.
            output.initialSelStart = live.selectionAttached() ? live.selectionFrom() : -1;
            output.initialSelEnd = live.selectionAttached() ? live.selectionTo() : -1;
            output.initialCapsMode = getCursorCapsMode(output.inputType);
            // The surrounding text comes from the same editable the snapshot above was taken from.
            output.setInitialSurroundingText(getEditable());
        }

        // From here the ledger treats this snapshot as what the keyboard knows, and its batch
        // depth starts again at 0.
        ledger.opened(live, shape());
        return this;
    }

    /** Replaces a range straight in the editable. */
    @Override
    public void replace(int from, int to, String text) {
        Editable edit = getEditable();
        // This opens no batch itself. onKey wraps the plan's edits in one so that the change gets
        // reported.
        edit.replace(clamp(edit, from), clamp(edit, to), text);
    }

    /** Sends the state to the listener. */
    @Override
    public void report(Snapshot state) {
        // Keeps the initial selection of the editor info current as well.
        getEditorInfo().initialSelStart = state.selStart;
        getEditorInfo().initialSelEnd = state.selEnd;
        c_2 listener = getListener();
        if (listener != null) {
            listener.stateChanged(
                new State(state.text, state.selStart, state.selEnd, state.compStart, state.compEnd),
                false
            );
        }

    }

    @Override
    public void restart() {
        // restartInput is the inherited one, so a restart from the ledger does not pass through
        // AppSide and leaves its pushed flag untouched.
        restartInput();
    }

    /** Moves the selection straight in the editable. */
    @Override
    public void select(int from, int to) {
        Editable edit = getEditable();
        Selection.setSelection(edit, clamp(edit, from), clamp(edit, to));
    }

    /** Sets the selection inside a batch, so that the change is reported once. */
    @Override
    public boolean setSelection(int start, int end) {
        // Wrapping the call means endBatchEdit reports the new selection, or leaves the report to
        // an outer batch that is still open.
        beginBatchEdit();
        try {
            return super.setSelection(start, end);

        } finally {
            endBatchEdit();
        }

    }

    /** Tells the input method manager about the selection and composing region. */
    @Override
    public void updateSelection(Snapshot state) {
        // Composing ends of -1 tell the input method there is no composing region.
        imm.updateSelection(view, state.selStart, state.selEnd, state.compStart, state.compEnd);
    }
}

package team.reddy.ime;

import android.view.KeyEvent;

/**
 * What one hardware-keyboard tap does, as data: the text-field edit to perform,
 * the selection to move to, whether the tap is a keyboard action, or a pass
 * through (nothing to do for the key). Computed once from the state before the
 * tap and a physical-key event, then handed to the text field.
 *
 * Enter, when the editor declares an action and does not suppress it, becomes
 * that action on key down and is consumed on key up.
 *
 * An `edit` replaces `text[from..to]` with `with` and leaves the insertion point
 * after the inserted text; a `move` collapses the selection onto one offset.
 */
public final class KeyPlan {
    /**
     * Shared instances for the kinds that carry no range; their offsets and text are never read.
     */
    private static final KeyPlan PASS = new KeyPlan(Kind.PASS, 0, 0, "");
    private static final KeyPlan CONSUME = new KeyPlan(Kind.CONSUME, 0, 0, "");
    private static final KeyPlan EDITOR_ACTION = new KeyPlan(Kind.EDITOR_ACTION, 0, 0, "");

    /** Which of the five tap outcomes this is. */
    public enum Kind {
        PASS, CONSUME, EDITOR_ACTION, EDIT, MOVE
    }

    private final Kind kind;
    private final int from;
    private final int to;
    private final String with;

    private KeyPlan(Kind kind, int from, int to, String with) {
        this.kind = kind;
        this.from = from;
        this.to = to;
        this.with = with;
    }

    private static KeyPlan edit(int from, int to, String with) {
        return new KeyPlan(Kind.EDIT, from, to, with);
    }

    private static KeyPlan move(int to) {
        return new KeyPlan(Kind.MOVE, to, to, "");
    }

    /**
     * Decide what a physical key tap does, given its keycode, whether it is a key
     * down, the code point the key would insert (inserted only when positive),
     * whether the editor declares an action, and whether that action is
     * suppressed.
     */
    public static KeyPlan of(int keyCode, boolean down, int codePoint,
            boolean hasAction, boolean suppressAction, Snapshot snapshot) {
        // Checked before the key-down test so that Enter's key up is consumed rather than passed,
        // and the field never sees half of a key that became an action.
        if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
                && hasAction && !suppressAction) {
            return down ? EDITOR_ACTION : CONSUME;
        }
        // Every other key acts only on key down; its key up passes.
        if (!down) {
            return PASS;
        }

        String text = snapshot.text;
        int length = text.length();
        // Without an attached selection the caret counts as being at the end of the text. The ends
        // come back ordered and clamped, so 0 <= selStart <= selEnd <= length.
        int selStart = snapshot.selectionAttached() ? snapshot.selectionFrom() : length;
        int selEnd = snapshot.selectionAttached() ? snapshot.selectionTo() : length;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                // A non-empty selection is deleted whole. Otherwise one code point before the
                // caret is deleted, and at offset 0 there is nothing to delete.
                if (selStart != selEnd) return edit(selStart, selEnd, "");
                return selEnd > 0 ? edit(stepBack(text, selEnd), selEnd, "") : PASS;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                if (selStart != selEnd) return edit(selStart, selEnd, "");
                return selEnd < length ? edit(selEnd, stepForward(text, selEnd), "") : PASS;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // With a selection, Left collapses onto its start without stepping further; Right
                // likewise collapses onto its end.
                return move(selStart != selEnd ? selStart : stepBack(text, selStart));
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return move(selStart != selEnd ? selEnd : stepForward(text, selEnd));
            case KeyEvent.KEYCODE_MOVE_HOME:
                return move(0);
            case KeyEvent.KEYCODE_MOVE_END:
                return move(length);
            default:
                // A zero or negative code point means the key inserts nothing. A supplementary
                // code point becomes two chars, and the caret lands after both.
                if (codePoint > 0 && Character.isValidCodePoint(codePoint)) {
                    return edit(selStart, selEnd, new String(Character.toChars(codePoint)));
                }
                return PASS;
        }
    }

    /**
     * Steps over a whole surrogate pair. With "a" followed by U+1F600 (length 3), stepBack(3) is
     * 1. A lone surrogate counts as one char.
     */
    private static int stepBack(String text, int offset) {
        if (offset <= 0) return 0;
        if (offset >= 2
                && Character.isLowSurrogate(text.charAt(offset - 1))
                && Character.isHighSurrogate(text.charAt(offset - 2))) {
            return offset - 2;
        }
        return offset - 1;
    }

    /**
     * The mirror of stepBack: in the same text, stepForward(1) is 3.
     */
    private static int stepForward(String text, int offset) {
        if (offset >= text.length()) return text.length();
        return offset + 1 < text.length()
                && Character.isHighSurrogate(text.charAt(offset))
                && Character.isLowSurrogate(text.charAt(offset + 1)) ? offset + 2 : offset + 1;
    }

    /**
     * Apply this plan to the text field, closing any active composition before an
     * edit. Other kinds change nothing.
     */
    public void applyTo(TextEdits field) {
        switch (kind) {
            case EDIT:
                field.finishComposing();
                field.replace(from, to, with);
                // Caret after the inserted text: replacing 2..5 with "x" puts it at 3, and a
                // deletion leaves it at from.
                field.select(from + with.length(), from + with.length());
                break;
            case MOVE:
                field.select(from, to);
                break;
            default:
                break;
        }
    }

    public boolean isEditorAction() {
        return kind == Kind.EDITOR_ACTION;
    }

    public boolean passes() {
        return kind == Kind.PASS;
    }
}

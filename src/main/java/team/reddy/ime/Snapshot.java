package team.reddy.ime;

import java.util.Objects;

/**
 * A frozen read of a text field: its text, the selection (selStart/selEnd, -1 when
 * unattached) and the composing region (compStart/compEnd, -1 when none).
 */
public final class Snapshot {
    public final String text;
    public final int selStart;
    public final int selEnd;
    public final int compStart;
    public final int compEnd;

    public Snapshot(String text, int selStart, int selEnd, int compStart, int compEnd) {
        // Null text is stored as empty, so length and equals never meet null.
        this.text = text == null ? "" : text;
        this.selStart = selStart;
        this.selEnd = selEnd;
        this.compStart = compStart;
        this.compEnd = compEnd;
    }

    /** Clamp an offset into the text, so a stale selection can never address past the end. */
    public int clamp(int offset) {
        return Math.max(0, Math.min(offset, text.length()));
    }

    /** Is there a non-empty composing region? */
    public boolean composes() {
        // Either end at -1 means no composition, and an empty region counts as none. The ends may
        // come in either order.
        return compStart >= 0 && compEnd >= 0 && compStart != compEnd;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Snapshot)) return false;
        Snapshot o = (Snapshot) other;
        return text.equals(o.text)
                && selStart == o.selStart && selEnd == o.selEnd
                && compStart == o.compStart && compEnd == o.compEnd;
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, selStart, selEnd, compStart, compEnd);
    }

    /** Does the selection sit inside the composing region? */
    public boolean selectionInsideComposing() {
        // The composing ends are ordered with min and max. For example, comp 5..2 with the caret
        // at 3 counts as inside.
        return composes() && selectionAttached()
                && Math.min(compStart, compEnd) <= selectionFrom()
                && selectionTo() <= Math.max(compStart, compEnd);
    }

    /** Is there a valid (attached) selection range? */
    public boolean selectionAttached() {
        // Either end negative means unattached, and KeyPlan then puts the caret at the end.
        return selStart >= 0 && selEnd >= 0;
    }

    public int selectionFrom() {
        // Ordered, then clamped: sel 9..4 on a 6-char text gives 4..6.
        return clamp(Math.min(selStart, selEnd));
    }

    public int selectionTo() {
        return clamp(Math.max(selStart, selEnd));
    }

    @Override
    public String toString() {
        return "'" + text + "' sel " + selStart + ".." + selEnd + " comp " + compStart + ".." + compEnd;
    }

    /** Return the same text and selection with composition removed. */
    public Snapshot withoutComposing() {
        // Returns the same instance when there is nothing to remove.
        if (!composes()) return this;
        return new Snapshot(text, selStart, selEnd, -1, -1);
    }
}

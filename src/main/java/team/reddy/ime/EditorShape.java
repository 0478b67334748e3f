/*
 * An immutable value holding an editor's input type, IME options and action id, compared by value.
 * The ledger uses it to tell whether the editor changed kind between handing out a connection and
 * a later restart.
 */
package team.reddy.ime;

/** The request an editor was opened for. */
public final class EditorShape {

    private final int inputType;
    private final int imeOptions;
    private final int actionId;

    public EditorShape(int inputType, int imeOptions, int actionId) {
        this.inputType = inputType;
        this.imeOptions = imeOptions;
        this.actionId = actionId;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof EditorShape)) {
            return false;
        }
        EditorShape o = (EditorShape) other;
        return inputType == o.inputType && imeOptions == o.imeOptions && actionId == o.actionId;
    }

    @Override
    public int hashCode() {
        // Combines the three fields with the usual 31 multiplier, so equal shapes hash alike as
        // equals requires. Overflow simply wraps around.
        return ((inputType * 31) + imeOptions) * 31 + actionId;
    }
}

package team.reddy.ime;

/**
 * The field mutations the keyboard needs.
 */
public interface TextEdits {
    /**
     * KeyPlan only ever passes equal anchor and focus, a collapsed caret.
     */
    void select(int anchor, int focus);

    void replace(int from, int to, String text);

    /** Commit an active composition in place. */
    void finishComposing();
}

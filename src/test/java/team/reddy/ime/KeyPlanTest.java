/*
 * Checks KeyPlan, the plan built from one key event and a Snapshot of the text. The plan either
 * edits the text through TextEdits, passes the key on, or stands for the editor action. The helper
 * typed applies a plan to a StringBuilder copy and shows the caret as "|", so each assertion reads
 * as text before and after one key.
 */
package team.reddy.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

public class KeyPlanTest {
    /**
     * One code point written as two UTF-16 chars, so a caret step or delete that moved by one char
     * would split it.
     */
    private static final String SMILE = "\uD83D\uDE00";

    /** The text after a key down, with the caret as |, or "unchanged". */
    private static String typed(int keyCode, int codePoint, Snapshot before) {
        return typed(KeyPlan.of(keyCode, true, codePoint, true, false, before), before);
    }

    private static String typed(KeyPlan plan, Snapshot before) {
        // The plan's replace calls edit this copy, and its select calls record the caret.
        StringBuilder text = new StringBuilder(before.text);
        int[] selection = {-1, -1};
        plan.applyTo(new TextEdits() {
            public void select(int anchor, int focus) {
                selection[0] = anchor;
                selection[1] = focus;
            }

            public void replace(int from, int to, String with) {
                text.replace(from, to, with);
            }

            public void finishComposing() {
            }
        });
        // A plan that never calls select counts as "unchanged". Otherwise the mark goes at the
        // anchor of the last select.
        return selection[0] < 0 ? "unchanged"
                : text.insert(selection[0], "|").toString();
    }

    private static Snapshot caret(String text, int at) {
        return new Snapshot(text, at, at, -1, -1);
    }

    @Test
    public void deletesAndArrowsStepOverWholeSurrogatePairs() {
        // Index 3 is just after the pair, which takes indices 1 and 2.
        Snapshot afterSmile = caret("a" + SMILE + "b", 3);
        assertEquals("a|b", typed(KeyEvent.KEYCODE_DEL, 0, afterSmile));
        assertEquals("a|" + SMILE + "b", typed(KeyEvent.KEYCODE_DPAD_LEFT, 0, afterSmile));
        assertEquals("a|b", typed(KeyEvent.KEYCODE_FORWARD_DEL, 0, caret("a" + SMILE + "b", 1)));
        assertEquals("a" + SMILE + "|b", typed(KeyEvent.KEYCODE_DPAD_RIGHT, 0, caret("a" + SMILE + "b", 1)));
        // A code point outside the 16-bit range is inserted as both chars of its pair, and the
        // caret lands after both.
        assertEquals("x" + SMILE + "|", typed(KeyEvent.KEYCODE_A, 0x1F600, caret("x", 1)));
    }

    @Test
    public void aSelectionIsReplacedOrCollapsedAndEdgesPass() {
        // Anchor 3 and focus 1 select "bc" backwards, so both deletes remove it and typing
        // replaces it.
        Snapshot selected = new Snapshot("abcd", 3, 1, -1, -1);
        assertEquals("a|d", typed(KeyEvent.KEYCODE_DEL, 0, selected));
        assertEquals("a|d", typed(KeyEvent.KEYCODE_FORWARD_DEL, 0, selected));
        assertEquals("ax|d", typed(KeyEvent.KEYCODE_X, 'x', selected));
        // Arrows collapse the selection instead of moving: left to its start 1, right to its end
        // 3.
        assertEquals("a|bcd", typed(KeyEvent.KEYCODE_DPAD_LEFT, 0, selected));
        assertEquals("abc|d", typed(KeyEvent.KEYCODE_DPAD_RIGHT, 0, selected));
        // With no attached selection, typed text goes at the end of the text.
        assertEquals("abx|", typed(KeyEvent.KEYCODE_X, 'x', new Snapshot("ab", -1, -1, -1, -1)));
        // Deleting before the start or after the end changes nothing and selects nothing.
        assertEquals("unchanged", typed(KeyEvent.KEYCODE_DEL, 0, caret("ab", 0)));
        assertEquals("unchanged", typed(KeyEvent.KEYCODE_FORWARD_DEL, 0, caret("ab", 2)));
        // A modifier key, or any key up (second argument false), is passed on rather than planned.
        assertTrue(KeyPlan.of(KeyEvent.KEYCODE_SHIFT_LEFT, true, 0, true, false, caret("", 0)).passes());
        assertTrue(KeyPlan.of(KeyEvent.KEYCODE_A, false, 'a', true, false, caret("", 0)).passes());
    }

    @Test
    public void enterIsTheEditorActionUnlessSuppressed() {
        Snapshot empty = caret("", 0);
        assertTrue(KeyPlan.of(KeyEvent.KEYCODE_ENTER, true, '\n', true, false, empty).isEditorAction());
        // A numpad Enter key up is neither the action nor passed on, so the release of an Enter
        // that acted is consumed.
        KeyPlan up = KeyPlan.of(KeyEvent.KEYCODE_NUMPAD_ENTER, false, '\n', true, false, empty);
        assertFalse(up.isEditorAction() || up.passes());
        // With the fourth argument false, Enter is not the editor action.
        assertFalse(KeyPlan.of(KeyEvent.KEYCODE_ENTER, true, '\n', false, false, empty).isEditorAction());
        assertEquals("unchanged", typed(KeyEvent.KEYCODE_ENTER, '\n', empty));
        // The fifth argument true makes Enter type a newline instead of doing nothing to the text.
        assertEquals("\n|", typed(KeyPlan.of(KeyEvent.KEYCODE_ENTER, true, '\n', true, true, empty), empty));
    }
}

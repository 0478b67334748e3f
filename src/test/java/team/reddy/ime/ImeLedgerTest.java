/*
 * Drives ImeLedger through editor sessions and records every Keyboard callback, in order, as a
 * string in told. Most tests open a session with opened, feed app or batch changes, then compare
 * told, whose entries use the Snapshot text form "'text' sel a..b comp c..d". The last test checks
 * Snapshot's own ordering, clamping and composing rules.
 */
package team.reddy.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ImeLedgerTest {
    /**
     * One editor shape shared by the tests; a ledger sees a change of shape only when a different
     * EditorShape is passed.
     */
    private static final EditorShape TEXT = new EditorShape(1, 0, 0);
    /**
     * Filled by the Keyboard callbacks below, so an assertion on it checks both which calls were
     * made and their order.
     */
    private final List<String> told = new ArrayList<>();
    private final ImeLedger ledger = new ImeLedger(new ImeLedger.Keyboard() {
        public void adopt(Snapshot burst) {
            told.add("adopt " + burst);
        }

        public void report(Snapshot known) {
            told.add("report " + known);
        }

        public void restart() {
            told.add("restart");
        }

        public void updateSelection(Snapshot known) {
            told.add("update " + known);
        }
    });

    /**
     * A caret with no selection range and no composing region, since -1..-1 means none.
     */
    private static Snapshot at(String text, int caret) {
        return new Snapshot(text, caret, caret, -1, -1);
    }

    @Test
    public void onlyTheOutermostBatchReportsAndOnlyAChange() {
        ledger.opened(at("a", 1), TEXT);
        ledger.begin();
        ledger.begin();
        // With two nested batches, the first end returns true and tells the keyboard nothing.
        assertTrue(ledger.end(at("ab", 2)));
        assertEquals(List.of(), told);
        // Closing the outer batch reports and then updates the selection. The third, unmatched end
        // sees the same snapshot and adds nothing.
        assertFalse(ledger.end(at("ab", 2)));
        assertFalse(ledger.end(at("ab", 2)));
        assertEquals(List.of("report 'ab' sel 2..2 comp -1..-1", "update 'ab' sel 2..2 comp -1..-1"), told);
    }

    @Test
    public void appSelectionInTheSameTextMovesTheKeyboard() {
        ledger.opened(at("hello", 5), TEXT);
        // With no new app snapshot there is nothing to tell, so told stays empty here.
        assertEquals(ImeLedger.AppChange.NONE, ledger.fromApp(null, at("hello", 5), true, TEXT));
        // In the same text, only the caret moves from 5 to 2: the ledger adopts the app's snapshot
        // and updates the selection, with no report.
        assertEquals(ImeLedger.AppChange.MOVE, ledger.fromApp(at("hello", 2), at("hello", 5), true, TEXT));
        assertEquals(List.of("adopt 'hello' sel 2..2 comp -1..-1", "update 'hello' sel 2..2 comp -1..-1"), told);
    }

    @Test
    public void aCaretInsideTheKeyboardsCompositionKeepsIt() {
        Snapshot composing = new Snapshot("hello", 5, 5, 0, 5);
        ledger.opened(composing, TEXT);
        // The caret at 2 lies inside the composing region 0..5, so the report at index 1, after
        // the adopt, keeps that region.
        assertEquals(ImeLedger.AppChange.MOVE, ledger.fromApp(at("hello", 2), composing, true, TEXT));
        assertEquals("report 'hello' sel 2..2 comp 0..5", told.get(1));
    }

    @Test
    public void otherTextShapeInactiveKeyboardOrNoSessionRestart() {
        Snapshot composing = new Snapshot("hello", 5, 5, 0, 5);
        ledger.opened(composing, TEXT);
        // Different text ends the composition: the ledger adopts "bye" with no composing region
        // and restarts.
        assertEquals(ImeLedger.AppChange.RESTART, ledger.fromApp(at("bye", 3), composing, true, TEXT));
        assertEquals(List.of("adopt 'bye' sel 3..3 comp -1..-1", "restart"), told);
        told.clear();
        ledger.opened(composing, TEXT);
        // The same text under another EditorShape also restarts, after adopting and reporting with
        // the composing region dropped.
        assertEquals(ImeLedger.AppChange.RESTART, ledger.fromApp(null, composing, true, new EditorShape(2, 0, 0)));
        assertEquals(List.of("adopt 'hello' sel 5..5 comp -1..-1", "report 'hello' sel 5..5 comp -1..-1", "restart"), told);
        ledger.opened(at("a", 1), TEXT);
        // The third argument false brings a restart even when nothing else changed.
        assertEquals(ImeLedger.AppChange.RESTART, ledger.fromApp(null, at("a", 1), false, TEXT));
        ledger.opened(at("a", 1), TEXT);
        // After refused, the next app change restarts.
        ledger.refused();
        assertEquals(ImeLedger.AppChange.RESTART, ledger.fromApp(null, at("a", 1), true, TEXT));
    }

    @Test
    public void snapshotsOrderClampAndTellComposing() {
        // The selection 9..4 is reversed and past the end. It orders to 4..9 and clamps to the
        // text length 6, while composing 5..2 orders to 2..5, which 4..6 does not fit inside.
        Snapshot reversed = new Snapshot("abcdef", 9, 4, 5, 2);
        assertEquals(4, reversed.selectionFrom());
        assertEquals(6, reversed.selectionTo());
        assertFalse(reversed.selectionInsideComposing());
        assertTrue(new Snapshot("abcdef", 3, 3, 5, 2).selectionInsideComposing());
        // An empty composing region such as 2..2 does not count as composing.
        assertFalse(new Snapshot("abc", 1, 1, 2, 2).composes());
        // A negative selection end leaves the selection unattached.
        assertFalse(new Snapshot("abc", -1, 1, 0, 2).selectionAttached());
    }
}

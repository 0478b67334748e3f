/*
 * Tests drive the launched app's surface view as a keyboard and as hardware keys would, and check
 * what the app hears, read back from log lines under GameActivity.TAG. Before each test,
 * MainActivity is launched with its static loop flag reset, the first child of the content view is
 * taken as the e_2, and the log is cleared. The keyboard side is reached through
 * onCreateInputConnection once the app side has marked the soft keyboard active. The app side is
 * reached through e_2.appSide.
 */
package com.google.androidgamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.text.InputType;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

import team.reddy.app.MainActivity;

/** The keyboard bridge as MainActivity creates it: its surface view, e_2. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardBridgeTest {
    private e_2 view;

    @Before
    public void launch() {
        // Without this reset, a launch in a process whose loop already runs restarts the task
        // instead of building the view, as MainActivityTest shows.
        ReflectionHelpers.setStaticField(MainActivity.class, "loopRunsInThisProcess", false);
        Context context = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
        // The cast holds because the content view's first child is an e_2, which MainActivityTest
        // asserts on a plain launch.
        view = (e_2) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // This drops the launch's own lines, such as the first "stateChanged '' sel 0..0", so
        // heard() sees only what the test causes.
        ShadowLog.clear();
    }

    /** What the app heard from its text input since the last call. */
    private static List<String> heard() {
        // Reading and then clearing means each call returns only the lines since the previous
        // call.
        List<String> said = ShadowLog.getLogsForTag(GameActivity.TAG).stream()
                .map(log -> log.msg).collect(Collectors.toList());
        ShadowLog.clear();
        return said;
    }

    private InputConnection keyboard(EditorInfo out) {
        // Activation must come first: before it, onCreateInputConnection returns null.
        view.appSide.setSoftKeyboardActive(true);
        return view.onCreateInputConnection(out);
    }

    private void press(int... keys) {
        for (int key : keys) {
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }

    @Test
    public void keyboardGetsAConnectionOnlyWhileActiveAndItsBatchesReachTheAppOnce() {
        EditorInfo out = new EditorInfo();
        // No connection is handed out until the app side has activated the soft keyboard.
        assertNull(view.onCreateInputConnection(out));
        InputConnection keyboard = keyboard(out);
        assertEquals(0, out.initialSelStart);
        // Two commits inside one batch reach the app as a single stateChanged for the final
        // 'hello', with the caret at 5. A comp of -1..-1 marks no composing region.
        keyboard.beginBatchEdit();
        keyboard.commitText("hel", 1);
        keyboard.commitText("lo", 1);
        keyboard.endBatchEdit();
        assertEquals(List.of("stateChanged 'hello' sel 5..5 comp -1..-1"), heard());
        // A batch with no edits reports nothing.
        keyboard.beginBatchEdit();
        keyboard.endBatchEdit();
        assertEquals(List.of(), heard());
        // A later connection starts from the current text, and it fills out.initialSelEnd with the
        // caret, 5.
        assertEquals("hello", view.onCreateInputConnection(out).getSurroundingText(10, 10, 0).getText().toString());
        assertEquals(5, out.initialSelEnd);
    }

    @Test
    public void hardwareKeysAreTypedWhileTheSoftKeyboardIsActive() {
        // While the soft keyboard is inactive, a hardware key reaches the app as nothing.
        press(KeyEvent.KEYCODE_A);
        assertEquals(List.of(), heard());
        EditorInfo info = new EditorInfo(), out = new EditorInfo();
        info.inputType = InputType.TYPE_CLASS_TEXT;
        info.actionId = 42;
        view.appSide.setEditorInfo(info);
        InputConnection keyboard = keyboard(out);
        assertEquals(42, out.actionId);
        // Trace: a, b and c give 'abc' at 3. LEFT moves the caret to 2. DEL removes 'b', giving
        // 'ac' at 1. HOME moves to 0. FORWARD_DEL removes 'a', leaving 'c' at 0. END moves to 1.
        // In this single-line editor, ENTER reports action 42 instead of inserting a newline.
        press(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_MOVE_HOME, KeyEvent.KEYCODE_FORWARD_DEL,
                KeyEvent.KEYCODE_MOVE_END, KeyEvent.KEYCODE_ENTER);
        assertEquals(List.of(
                "stateChanged 'a' sel 1..1 comp -1..-1",
                "stateChanged 'ab' sel 2..2 comp -1..-1",
                "stateChanged 'abc' sel 3..3 comp -1..-1",
                "stateChanged 'abc' sel 2..2 comp -1..-1",
                "stateChanged 'ac' sel 1..1 comp -1..-1",
                "stateChanged 'ac' sel 0..0 comp -1..-1",
                "stateChanged 'c' sel 0..0 comp -1..-1",
                "stateChanged 'c' sel 1..1 comp -1..-1",
                "onEditorAction 42"), heard());
        // The composing 'd' is heard and discarded. After a restart with multi-line editor info,
        // the app hears 'cd' at 2 with no composing region.
        keyboard.setComposingText("d", 1);
        heard();
        EditorInfo multi = new EditorInfo();
        multi.inputType = info.inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        view.appSide.setEditorInfo(multi);
        view.appSide.restartInput();
        assertEquals(List.of("stateChanged 'cd' sel 2..2 comp -1..-1"), heard());
    }

    @Test
    public void appSelectionMovesTheKeyboardAndAppTextReplacesIt() {
        InputConnection keyboard = keyboard(new EditorInfo());
        keyboard.commitText("hello", 1);
        // Text committed on the app side replaces the keyboard's. After restartInput, the keyboard
        // shows 'hello', not 'hellohello'.
        view.appSide.commitText("hello", 1);
        view.appSide.setSelection(1, 1);
        view.appSide.restartInput();
        // A restart keeps the same connection object instead of creating a new one.
        assertSame(keyboard, view.onCreateInputConnection(new EditorInfo()));
        android.text.Editable shown = ((team.reddy.ime.ImeConnection) keyboard).getEditable();
        assertEquals(1, Selection.getSelectionStart(shown));
        // The caret goes to 5, " there" is appended, and the caret goes back to 0. Only after
        // restartInput does the keyboard's editable show the text and the caret at 0.
        view.appSide.setSelection(5, 5);
        view.appSide.commitText(" there", 1);
        view.appSide.setSelection(0, 0);
        view.appSide.restartInput();
        assertEquals("hello there", shown.toString());
        assertEquals(0, Selection.getSelectionStart(shown));
    }
}

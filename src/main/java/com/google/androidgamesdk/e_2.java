package com.google.androidgamesdk;

import android.view.inputmethod.EditorInfo;

import com.google.androidgamesdk.gametextinput.InputConnection;

import team.reddy.ime.ImeConnection;

///The app's surface view: the keyboard talks to its [ImeConnection],
///the app edits through the connection kept in [#appSide].
public final class e_2 extends d_2 {

    private final ImeConnection ime;
    ///The connection the app edits through; its restarts reach the keyboard through ime.
    final InputConnection appSide;

    public e_2(GameActivity activity) {
        super(activity);
        setFocusable(true);
        setFocusableInTouchMode(true);
        ime = new ImeConnection(activity, this, activity);
        appSide = ime.appSide(activity, activity);
    }

    @Override
    public android.view.inputmethod.InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return ime.open(outAttrs);
    }
}

/*
 * Stand-in for the games SDK's text input connection (the SDK can't be had here): a full editor
 * over its own editable, with the editor info, the listener it was built with, and whether the
 * soft keyboard is active, which the core sets.
 */
package com.google.androidgamesdk.gametextinput;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import E0.c_2;
import E0.d_2;

public class InputConnection extends BaseInputConnection implements View.OnKeyListener {
    private final View view;
    private final d_2 listener;
    private final InputMethodManager imm;
    private EditorInfo editorInfo = new EditorInfo();
    private boolean softKeyboardActive;

    public InputConnection(Context context, View view, d_2 listener) {
        super(view, true);
        this.view = view;
        this.listener = listener;
        this.imm = context.getSystemService(InputMethodManager.class);
        editorInfo.inputType = InputType.TYPE_CLASS_TEXT;
    }

    public EditorInfo getEditorInfo() {
        return editorInfo;
    }

    public void setEditorInfo(EditorInfo editorInfo) {
        this.editorInfo = editorInfo;
    }

    public c_2 getListener() {
        return listener;
    }

    public boolean getSoftKeyboardActive() {
        return softKeyboardActive;
    }

    public void setSoftKeyboardActive(boolean active) {
        softKeyboardActive = active;
    }

    /** Makes the input method ask the view for a new connection. */
    public void restartInput() {
        imm.restartInput(view);
    }

    /** Keys are left to the view here; a connection that types them overrides this. */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        return false;
    }
}

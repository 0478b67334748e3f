/*
 * Stand-in for the games SDK's GameActivity (the SDK can't be had here): an activity that shows
 * the surface view it creates, listens to that view's window insets and answers getWindowInsets
 * from the insets being applied, and listens to its text input. What the text input tells it is
 * logged under TAG, where the real one hands it to the native core.
 */
package com.google.androidgamesdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.androidgamesdk.gametextinput.State;

import E0.d_2;

public class GameActivity extends Activity implements OnApplyWindowInsetsListener, d_2 {
    public static final String TAG = "GameActivity";

    private WindowInsetsCompat applying;

    public com.google.androidgamesdk.d_2 createSurfaceView() {
        return new com.google.androidgamesdk.d_2(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = createSurfaceView();
        setContentView(view);
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            applying = WindowInsetsCompat.toWindowInsetsCompat(insets);
            return onApplyWindowInsets(v, applying).toWindowInsets();
        });
        view.requestFocus();
    }

    /** The insets of these types among the ones last applied, or null before any. */
    public Insets getWindowInsets(int type) {
        return applying == null ? null : applying.getInsets(type);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        return insets;
    }

    @Override
    public void stateChanged(State state, boolean dismissed) {
        Log.i(TAG, "stateChanged " + state + (dismissed ? " dismissed" : ""));
    }

    @Override
    public void onEditorAction(int action) {
        Log.i(TAG, "onEditorAction " + action);
    }
}

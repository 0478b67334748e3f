/*
 * Stand-in for the games SDK's surface view type (the SDK can't be had here): the view a games
 * activity shows and the native core draws on.
 */
package com.google.androidgamesdk;

import android.content.Context;
import android.view.SurfaceView;

public class d_2 extends SurfaceView {
    public d_2(Context context) {
        super(context);
    }
}

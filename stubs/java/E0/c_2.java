/*
 * Stand-in for the games SDK's text input listener (the SDK can't be had here): the two calls a
 * connection makes to whoever listens to it.
 */
package E0;

import com.google.androidgamesdk.gametextinput.State;

public interface c_2 {
    void stateChanged(State state, boolean dismissed);

    void onEditorAction(int action);
}

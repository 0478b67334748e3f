package team.reddy.app;

import android.content.Context;

///The one bridge to the native core.
///Every symbol name here must match an export of the native library.
public final class Native {
    static {
        // This runs on first use of Native. If the library is missing, the error is raised here
        // before any native call.
        System.loadLibrary("reddy_android");
    }

    /**
     * There are no instances; every entry point is static.
     */
    private Native() {}

    ///The phone's registration token.
    public static native void nativeToken(Context context, String token, String payload);

    //The edges covered by system bars, cutouts and the keyboard
    public static native void nativeCoveredEdges(int left, int top, int right, int bottom);


    ///Whether the activity starts from saved state.
    public static native void nativeRestored(boolean restored);

    ///An action taken on a notification in the shade.
    public static native void nativeShadeAction(
            Context context, String filesDir, int kind, long chatId, long messageIndex, String text, String notSent);

    ///A pushed message with its keys and values.
    public static native void nativeMessage(
            Context context, String chatId, String[] keys, String[] values);

    ///Open or offer a link opened from outside the app.
    public static native void nativeLink(String link);

    ///Open a conversation in the UI.
    ///A non-zero index points at a message in it.
    public static native void nativeChat(long chatId, long messageIndex);

    ///The operating system moved the process to a different usable network.
    public static native void nativeNetworkChanged();

    ///Content another app shared: text and/or file descriptors with offsets, lengths and names.
    public static native void nativeShared(
            String cacheDir, String text, int[] fds, long[] offsets, long[] lengths, String[] names);

    ///Files the user picked for a chat.
    public static native void nativePicked(
            long chatId, String cacheDir, int[] fds, long[] offsets, long[] lengths, String[] names);
}

package team.reddy.notify;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import team.reddy.app.Native;

/**
 * Replying and marking as read from the notification shade, without opening the app.
 */
public final class ShadeActions extends BroadcastReceiver {
    /** The RemoteInput key {@link #typedIn} reads the text back under. */
    static final String TYPED = "typed";
    /** Extra holding the note shown when a reply is not sent. */
    static final String NOT_SENT = "notSent";
    /**
     * Broadcast actions telling the two buttons apart; the intents also name this class
     * explicitly.
     */
    static final String REPLY = "team.reddy.notify.REPLY";
    static final String READ = "team.reddy.notify.READ";
    static final String CHAT = "chat";
    static final String MESSAGE = "message";
    static final String TAG = "ReddyShade";

    static final int KIND_READ = 0;
    static final int KIND_REPLY = 1;

    /**
     * "Mark as read" for {@code message} in {@code chat}.
     */
    public static Notification.Action markRead(Context context, long chat, long message, String label) {
        // The request code is shared with reply, but the differing action keeps the two
        // PendingIntents distinct.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pending = PendingIntent.getBroadcast(
                context, Notifications.idOf(chat), to(context, READ, chat, message), flags);
        return new Notification.Action.Builder(null, label, pending)
                .setSemanticAction(Notification.Action.SEMANTIC_ACTION_MARK_AS_READ)
                .build();
    }

    /**
     * "Reply" with a text box. The intent is mutable so the system can add the
     * typed text to it.
     */
    public static Notification.Action reply(Context context, long chat, long message, String label, String notSent) {
        Intent intent = to(context, REPLY, chat, message).putExtra(NOT_SENT, notSent);
        // Must be mutable so the system can add the RemoteInput results to the intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        PendingIntent pending = PendingIntent.getBroadcast(
                context, Notifications.idOf(chat), intent, flags);
        RemoteInput remote = new RemoteInput.Builder(TYPED).setLabel(label).build();
        return new Notification.Action.Builder(null, label, pending)
                .addRemoteInput(remote)
                .setSemanticAction(Notification.Action.SEMANTIC_ACTION_REPLY)
                .build();
    }

    private static Intent to(Context context, String action, long chat, long message) {
        return new Intent(action)
                .setClass(context, ShadeActions.class)
                .putExtra(CHAT, chat)
                .putExtra(MESSAGE, message);
    }

    /** What the person typed into the shade, or null when nothing but blanks was typed. */
    public static String typedIn(Intent intent) {
        Bundle input = RemoteInput.getResultsFromIntent(intent);
        CharSequence text = input == null ? null : input.getCharSequence(TYPED);
        // Blank input counts as nothing, but real text is returned untrimmed: " hi " stays " hi ".
        return text == null || text.toString().trim().isEmpty() ? null : text.toString();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        boolean reply = REPLY.equals(intent.getAction());
        if (!reply && !READ.equals(intent.getAction())) {
            return;
        }
        // Missing extras read as 0.
        long chat = intent.getLongExtra(CHAT, 0L);
        long message = intent.getLongExtra(MESSAGE, 0L);
        String notSent = intent.getStringExtra(NOT_SENT);
        String text = reply ? typedIn(intent) : null;
        Context app = context.getApplicationContext();
        if (reply && text == null) {
            // Nothing typed: show the not-sent note, or dismiss when there is none.
            Notifications.answered(app, chat, notSent);
            return;
        }
        // A read removes the notification at once; a reply leaves it up.
        if (!reply) {
            Notifications.dismiss(app, chat);
        }
        // Forward off the main thread; goAsync keeps the broadcast alive until it is done.
        PendingResult finish = goAsync();
        new Thread(() -> {
            try {
                Native.nativeShadeAction(app, app.getFilesDir().getAbsolutePath(),
                        reply ? KIND_REPLY : KIND_READ, chat, message, text, notSent);
            } catch (RuntimeException | LinkageError bad) {
                Log.w(TAG, "shade action not forwarded", bad);
                if (reply) {
                    // Show the unsent reply in the notification.
                    Notifications.answered(app, chat, notSent + ": " + text);
                }
            } finally {
                // In finally, so the broadcast is always released, even when forwarding fails.
                finish.finish();
            }
        }, "reddy-shade-action").start();
    }
}

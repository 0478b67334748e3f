/*
 * Runs Notifications under Robolectric against the shadow NotificationManager. The show helper
 * posts a message for chat 9, message 77, and shown reads it back by Notifications.idOf(9). The
 * tap helper fires one of its actions as the shade would, so the receiver calls the native core,
 * whose calls CoreLog records as text lines. Tests check the channel and content chosen, how bad
 * input is dropped or refused, and what replies, mark-read and answered do to the notification and
 * the core.
 */
package team.reddy.notify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import team.reddy.CoreLog;
import team.reddy.android.R;
import team.reddy.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    /**
     * The start of each nativeShadeAction line CoreLog records, which includes this app's files
     * directory path.
     */
    private final String shade = "nativeShadeAction(context, \"" + app.getFilesDir().getAbsolutePath() + "\", ";

    @Before
    public void clearCore() throws Exception {
        // CoreLog keeps its lines between tests, so each test starts from an empty log.
        CoreLog.clear();
    }

    /**
     * An opaque ARGB pixel array of the given length, used as a face image.
     */
    private static int[] face(int pixels) {
        int[] argb = new int[pixels];
        Arrays.fill(argb, 0xFF336699);
        return argb;
    }

    /**
     * Returns what Notifications.show returns: null when all went up, or a one-line note of what
     * was dropped.
     */
    private String show(int sound, boolean audible, String groupChat, int[] senderFace, String notSent) {
        // Among the fixed arguments, 9 is the chat id, 3 is the message count shown as number, and
        // 77 is the message id placed in the open intent.
        return Notifications.show(app, sound, audible, 9, "Ann", "hi all", 3, groupChat, "Ann", "Me",
                "New message", senderFace, face(16), 4, 77, "Reply", "Read", notSent);
    }

    private Notification shown() {
        return shadowOf(manager).getNotification(Notifications.idOf(9));
    }

    /** Sends the shade action as the system does, with what was typed into it. */
    private void tap(int action, String typed) throws Exception {
        // Actions are used by index: 0 is reply and 1 is mark read, as the first test asserts.
        Notification.Action button = shown().actions[action];
        Intent intent = shadowOf(button.actionIntent).getSavedIntent();
        if (typed != null) {
            Bundle input = new Bundle();
            input.putCharSequence(ShadeActions.TYPED, typed);
            // The typed text is attached under ShadeActions.TYPED, where a remote input result is
            // read back from the intent.
            RemoteInput.addResultsToIntent(button.getRemoteInputs(), intent, input);
        }
        app.sendBroadcast(intent);
        // The broadcast is only queued, so the main looper is idled to run the receiver before the
        // test asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void groupChatMessageGoesUpWhole() {
        // The group sound with audible true goes on the "reddy.group" channel, at high importance.
        assertNull(show(Channel.SOUND_GROUP, true, "Team", face(16), "Not sent"));
        Notification shown = shown();
        assertEquals("reddy.group", shown.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("reddy.group").getImportance());
        assertEquals(R.drawable.ic_stat_reddy, shown.getSmallIcon().getResId());
        assertEquals(3, shown.number);
        assertTrue(shown.extras.containsKey(Notification.EXTRA_LARGE_ICON));
        assertEquals("Team", shown.extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE));
        Notification.MessagingStyle style = (Notification.MessagingStyle)
                Notification.Builder.recoverBuilder(app, shown).getStyle();
        assertEquals("Ann", style.getMessages().get(0).getSenderPerson().getName());
        // The public version, shown where content is hidden, carries only the generic text.
        assertEquals("New message", shown.publicVersion.extras.getCharSequence(Notification.EXTRA_TEXT));
        // Tapping the notification opens MainActivity with the chat and message ids as extras.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(9, open.getLongExtra(MainActivity.CHAT_EXTRA, 0));
        assertEquals(77, open.getLongExtra(MainActivity.MESSAGE_EXTRA, 0));
        assertEquals(Notification.Action.SEMANTIC_ACTION_REPLY, shown.actions[0].getSemanticAction());
        assertEquals(Notification.Action.SEMANTIC_ACTION_MARK_AS_READ, shown.actions[1].getSemanticAction());
    }

    @Test
    public void mutedGoesSilentBadFacesAreDroppedAndUnknownSoundsThrow() {
        // A three-pixel face is dropped and named in a note, yet the notification still goes up.
        String dropped = show(Channel.SOUND_P2P, false, null, face(3), null);
        assertTrue(dropped.startsWith("notification face: ") && !dropped.contains("\n"));
        // Audible false picks the muted channel, which has no sound.
        assertEquals("notifications_muted", shown().getChannelId());
        assertNull(manager.getNotificationChannel("notifications_muted").getSound());
        manager.cancelAll();
        // Sound 5 is not a known sound, so show throws, and after cancelAll nothing new is posted.
        assertThrows(IllegalArgumentException.class, () -> show(5, true, null, null, null));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void replyFromTheShadeReachesTheCoreAndBlankShowsTheNote() throws Exception {
        show(Channel.SOUND_P2P, true, null, null, "Not sent");
        tap(0, " hello ");
        // A reply reaches the core untrimmed, as action 1 with chat 9, message 77 and the not-sent
        // note.
        assertEquals(List.of(shade + "1, 9, 77, \" hello \", \"Not sent\")"), CoreLog.await("nativeShadeAction"));
        // A blank reply does not reach the core. The note then stands as the reply history in the
        // notification.
        tap(0, "   ");
        assertArrayEquals(new CharSequence[] {"Not sent"},
                shown().extras.getCharSequenceArray(Notification.EXTRA_REMOTE_INPUT_HISTORY));
        show(Channel.SOUND_P2P, true, null, null, null);
        // With no note, a blank reply dismisses the notification. Only the first reply ever
        // reached the core.
        tap(0, "");
        assertNull(shown());
        assertEquals(1, CoreLog.lines().size());
    }

    @Test
    public void markReadDismissesAndReachesTheCore() throws Exception {
        show(Channel.SOUND_SERVICE, true, null, null, "Not sent");
        tap(1, null);
        assertNull(shown());
        // Mark read reaches the core as action 0, with no text and no note.
        assertEquals(List.of(shade + "0, 9, 77, null, null)"), CoreLog.await("nativeShadeAction"));
    }

    @Test
    public void answeredShowsTheReplyOrDismissesAndSlotsFoldChatIds() {
        show(Channel.SOUND_P2P, true, null, null, null);
        // answered with text puts it in the reply history; with null it dismisses the
        // notification.
        Notifications.answered(app, 9, "sent: ok");
        assertArrayEquals(new CharSequence[] {"sent: ok"},
                shown().extras.getCharSequenceArray(Notification.EXTRA_REMOTE_INPUT_HISTORY));
        Notifications.answered(app, 9, null);
        assertNull(shown());
        // Chat ids 1 and 1L << 32 fold to the same notification id.
        assertEquals(Notifications.idOf(1), Notifications.idOf(1L << 32));
        int[] sender = face(1);
        int[] chat = face(1);
        // With the first argument true, largeFace gives null. Otherwise it prefers the sender's
        // face and falls back to the chat's.
        assertNull(Notifications.largeFace(true, sender, null));
        assertEquals(sender, Notifications.largeFace(false, sender, chat));
        assertEquals(chat, Notifications.largeFace(false, null, chat));
    }
}

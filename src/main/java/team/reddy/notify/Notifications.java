package team.reddy.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.service.notification.StatusBarNotification;

import team.reddy.app.MainActivity;

/**
 * Posts OS notifications for incoming messages and updates them after actions
 * taken in the shade.
 */
public final class Notifications {
    private Notifications() {
    }

    /** One notification slot per chat: a new message replaces the chat's notification. */
    public static int idOf(long chat) {
        // Folds the 64-bit id into an int by xoring its halves, so chats 1 and 1L << 32 both map
        // to slot 1 and replace each other.
        return (int) (chat ^ (chat >>> 32));
    }

    /** The face drawn on the shade row: the chat's in a group chat, otherwise the sender's, falling back to the chat's. */
    public static int[] largeFace(boolean groupChat, int[] senderAvatar, int[] chatAvatar) {
        if (groupChat) {
            // In a group the chat's face is used even when null; the sender's face goes into the
            // messaging style instead.
            return chatAvatar;
        }
        return senderAvatar != null ? senderAvatar : chatAvatar;
    }

    /**
     * Opens the app with the chat and message ids as extras, or null when the
     * app has no launch intent.
     */
    private static PendingIntent openChat(Context context, long chat, long message) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            return null;
        }
        launch.putExtra(MainActivity.CHAT_EXTRA, chat);
        launch.putExtra(MainActivity.MESSAGE_EXTRA, message);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code separates chats, and FLAG_UPDATE_CURRENT overwrites an existing
        // intent's extras with this message's ids.
        return PendingIntent.getActivity(context, idOf(chat), launch, flags);
    }

    /** A person with a display name and, when given, an icon. */
    private static Person person(String name, Icon icon) {
        Person.Builder builder = new Person.Builder().setName(name);
        if (icon != null) {
            builder.setIcon(icon);
        }
        return builder.build();
    }

    /** An icon from square ARGB pixels, or null when there are none or they cannot be made into one. */
    private static Icon iconOrNothing(int[] rgba, int size, Degraded degraded) {
        // createBitmap throws when size is not positive or rgba holds fewer than size * size ints
        // (4096 for 64). That failure is recorded and the face dropped.
        if (rgba == null) {
            return null;
        }
        try {
            return Icon.createWithBitmap(
                    Bitmap.createBitmap(rgba, size, size, Bitmap.Config.ARGB_8888));
        } catch (RuntimeException failed) {
            degraded.add("notification face: " + failed + ", shown without it");
            return null;
        }
    }

    /**
     * A group conversation style showing the message under its sender's name
     * and face.
     */
    private static Notification.MessagingStyle chatWithItsSender(
            String title, String text, String name, Icon face, String myName) {
        // The style's own user is me, without an icon.
        Notification.MessagingStyle style = new Notification.MessagingStyle(person(myName, null));
        style.setConversationTitle(title);
        style.setGroupConversation(true);
        // Stamped with the time of posting, not the message's time.
        style.addMessage(text, System.currentTimeMillis(), person(name, face));
        return style;
    }

    /** Removes the chat's notification. */
    public static void dismiss(Context context, long chat) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(idOf(chat));
    }

    /**
     * Shows the given text as the reply history of the chat's notification, or
     * dismisses the notification when there is no text.
     */
    public static void answered(Context context, long chat, String typed) {
        // ShadeActions passes its not-sent note here, so a missing note dismisses.
        if (typed == null) {
            dismiss(context, chat);
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the chat's active notification is updated; when none is showing, nothing is posted.
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            if (active.getId() != idOf(chat)) {
                continue;
            }
            // The recovered builder keeps the posted style, actions and intents.
            Notification.Builder builder =
                    Notification.Builder.recoverBuilder(context, active.getNotification());
            builder.setRemoteInputHistory(new CharSequence[]{typed});
            // Updating the notification with the reply is not a new alert.
            builder.setOnlyAlertOnce(true);
            manager.notify(idOf(chat), builder.build());
            return;
        }
    }

    /** The system channel for a {@link Channel}. */
    private static NotificationChannel channelOf(Channel channel) {
        NotificationChannel made =
                new NotificationChannel(channel.id, channel.name, channel.importance);
        if (!channel.audible) {
            // A muted channel plays no sound and does not vibrate.
            made.setSound(null, null);
            made.enableVibration(false);
        }
        return made;
    }

    /**
     * The version shown on a secure lock screen instead of the private one.
     */
    private static Notification redactedVersion(
            Context context, String channel, int icon, String body) {
        // A fixed title with no face or message text, under the same channel as the private one.
        return new Notification.Builder(context, channel)
                .setSmallIcon(icon)
                .setContentTitle("Reddy")
                .setContentText(body)
                .build();
    }

    /**
     * @param sound channel sound (Channel.SOUND_*)
     * @param audible whether the chat carries the sound
     * @param chat chat id, which picks the notification slot
     * @param title notification title
     * @param text message text for the shade
     * @param count number shown on the notification
     * @param groupChat conversation title of a group chat, or null for a
     *                  one-to-one chat
     * @param sender sender name
     * @param me my name in the conversation style
     * @param publicText what the lock screen shows instead of {@code text}
     * @param senderAvatar the sender's face as ARGB pixels, or null
     * @param chatAvatar the chat's face as ARGB pixels, or null
     * @param faceSize edge of both faces in pixels
     * @param message message id passed on to the chat and the actions
     * @param replyLabel label of the reply action
     * @param markReadLabel label of the mark-as-read action; both actions are
     *                      added only when both labels are non-null
     * @param notSent note shown when a reply is not sent
     * @return what was dropped and why, for the caller to log, or null when the
     *         notification went up whole
     */
    public static String show(
        Context context,
        int sound,
        boolean audible,
        long chat,
        String title,
        String text,
        int count,
        String groupChat,
        String sender,
        String me,
        String publicText,
        int[] senderAvatar,
        int[] chatAvatar,
        int faceSize,
        long message,
        String replyLabel,
        String markReadLabel,
        String notSent) {
        Degraded degraded = new Degraded();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An unknown audible sound throws here, before anything is posted, and is not recorded as
        // degraded.
        Channel channel = Channel.of(sound, audible);
        // Creating a channel that already exists leaves the user's settings for it alone.
        manager.createNotificationChannel(channelOf(channel));
        int small = smallIcon(context);
        // Tapping removes the notification. The group key uses the full unsigned 64-bit id, so
        // unlike idOf it never merges two chats.
        Notification.Builder builder = new Notification.Builder(context, channel.id)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(small)
                .setNumber(count)
                .setAutoCancel(true)
                // Each chat's notifications form their own group.
                .setGroup("chat-" + Long.toUnsignedString(chat));
        // The sender's pixels may be decoded twice in a one-to-one chat, so one bad face can add
        // two lines.
        Icon faceIcon = iconOrNothing(
                largeFace(groupChat != null, senderAvatar, chatAvatar),
                faceSize, degraded);
        if (faceIcon != null) {
            builder.setLargeIcon(faceIcon);
        }
        if (groupChat != null) {
            // In a group chat the message shows under its sender's name and face.
            Icon senderFaceIcon = iconOrNothing(senderAvatar, faceSize, degraded);
            Notification.MessagingStyle style = null;
            try {
                style = chatWithItsSender(groupChat, text, sender, senderFaceIcon, me);
            } catch (RuntimeException failed) {
                degraded.add("notification style: " + failed + ", shown plain");
            }
            if (style != null) {
                builder.setStyle(style);
            }
        }
        // On a secure lock screen only the redacted version below is shown; if it failed, the
        // system's own private placeholder applies.
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        Notification redacted = null;
        try {
            redacted = redactedVersion(context, channel.id, small, publicText);
        } catch (RuntimeException failed) {
            degraded.add("notification public version: " + failed + ", shown without it");
        }
        if (redacted != null) {
            builder.setPublicVersion(redacted);
        }
        PendingIntent open = openChat(context, chat, message);
        if (open != null) {
            builder.setContentIntent(open);
        }
        // Both actions or neither, so the shade never offers reply without mark-as-read.
        if (replyLabel != null && markReadLabel != null) {
            builder.addAction(ShadeActions.reply(context, chat, message, replyLabel, notSent));
            builder.addAction(ShadeActions.markRead(context, chat, message, markReadLabel));
        }
        // Same id as the chat's earlier notification, so this replaces it.
        manager.notify(idOf(chat), builder.build());
        return degraded.text();
    }

    private static int smallIcon(Context context) {
        // getIdentifier returns 0 when no such drawable exists.
        int id = context.getResources().getIdentifier("ic_stat_reddy", "drawable", context.getPackageName());
        if (id != 0) {
            return id;
        }
        // Fall back to the app icon, then to the system default.
        int own = context.getApplicationInfo().icon;
        return own != 0 ? own : android.R.drawable.sym_def_app_icon;
    }
}

package team.reddy.notify;

import android.app.NotificationManager;

/**
 * Which notification channel a message's sound belongs to.
 *
 * Pure decision: no Context is needed to choose a channel.
 */
final class Channel {
    /**
     * The sound kinds of() accepts; any other value throws when audible.
     */
    static final int SOUND_P2P = 0;
    static final int SOUND_GROUP = 1;
    static final int SOUND_SERVICE = 2;

    final String id;
    final String name;
    final int importance;
    /** Whether the channel carries the sound. */
    final boolean audible;

    private Channel(String id, String name, int importance, boolean audible) {
        this.id = id;
        this.name = name;
        this.importance = importance;
        this.audible = audible;
    }

    /** Which channel a message with this sound sorts into; a muted one always goes to the silent channel. */
    public static Channel of(int sound, boolean audible) {
        // Muting is checked first, so a muted message never reaches the switch and an unknown
        // sound does not throw.
        if (!audible) {
            return new Channel("notifications_muted", "Без звука",
                    NotificationManager.IMPORTANCE_LOW, false);
        }
        switch (sound) {
            case SOUND_P2P:
                // The system keeps a channel's importance and sound once it is created, so
                // changing these takes a new id.
                return new Channel("reddy.p2p", "Личные сообщения",
                        NotificationManager.IMPORTANCE_HIGH, true);
            case SOUND_GROUP:
                return new Channel("reddy.group", "Групповые чаты",
                        NotificationManager.IMPORTANCE_HIGH, true);
            case SOUND_SERVICE:
                return new Channel("reddy.service", "Служебные сообщения",
                        NotificationManager.IMPORTANCE_DEFAULT, true);
            default:
                throw new IllegalArgumentException("no channel for sound " + sound);
        }
    }
}

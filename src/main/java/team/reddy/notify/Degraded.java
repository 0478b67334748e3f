package team.reddy.notify;

/**
 * Records which parts of a notification were dropped and why: one broken part
 * must not suppress the notification, and no failure may go unnoticed. {@link
 * Notifications#show} returns the recorded text.
 *
 * <p>Pure: no Android in here.
 */
final class Degraded {
    private final StringBuilder lines = new StringBuilder();

    public Degraded() {
    }

    public void add(String excuse) {
        // Excuses are separated by newlines with none before the first; no excuses gives null
        // rather than "".
        if (lines.length() > 0) {
            lines.append('\n');
        }
        lines.append(excuse);
    }

    /** What was dropped and why, or null when every part made it. */
    public String text() {
        return lines.length() == 0 ? null : lines.toString();
    }
}

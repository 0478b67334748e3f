package team.reddy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** What reached the native core stand-in, which writes a line a call to REDDY_CORE_LOG. */
public final class CoreLog {
    private static final Path FILE = Path.of(System.getenv("REDDY_CORE_LOG"));

    private CoreLog() {
    }

    public static void clear() throws IOException {
        Files.deleteIfExists(FILE);
    }

    public static List<String> lines() throws IOException {
        return Files.exists(FILE) ? Files.readAllLines(FILE) : List.of();
    }

    /** The lines once one starts with call, waiting for worker threads and the main looper. */
    public static List<String> await(String call) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> lines = lines();
            if (lines.stream().anyMatch(line -> line.startsWith(call))) {
                return lines;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + call + " in " + lines());
    }
}

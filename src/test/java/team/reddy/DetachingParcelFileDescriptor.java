package team.reddy;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Robolectric 4.18.1 lacks ParcelFileDescriptor.detachFd (a gap of the host, not of the app): this
 * hands over the descriptor's number and lets the Java side forget it, as Android does.
 */
@Implements(ParcelFileDescriptor.class)
public class DetachingParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
        int fd = getFd();
        ReflectionHelpers.setField(getFileDescriptor(), "fd", -1);
        try {
            close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return fd;
    }
}

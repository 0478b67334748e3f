/*
 * Checks only strings. The scheme is compared ignoring case, the authority is rejected when null,
 * empty or containing an at sign, and otherwise it is compared in lower case against the caller's
 * package as a prefix.
 */
package team.reddy.files;

import java.util.Locale;

/**
 * Decides which picked uris Reddy may open for a script: only content uris whose
 * authority carries no user part and is not one of Reddy's own.
 */
public final class ShareSource {

    private ShareSource() {
    }

    /**
     * Whether a uri with this scheme and authority may be opened by the app whose
     * package is {@code callerPackage}.
     */
    public static boolean mayBeOpened(String scheme, String authority, String callerPackage) {
        if (!"content".equalsIgnoreCase(scheme)) {
            return false;
        }

        if (authority == null || authority.isEmpty() || authority.indexOf('@') >= 0) {
            return false;
        }

        String own = callerPackage.toLowerCase(Locale.ROOT);
        String target = authority.toLowerCase(Locale.ROOT);
        // For example, with package a.b, the authority a.b.files is refused and com.x.docs is
        // allowed.
        return !target.startsWith(own);
    }
}

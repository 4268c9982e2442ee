package vendor.common.tools.util;

import android.util.Patterns;

/**
 * Stand-in for the vendor's e-mail address check (not served here), handed on to Android's
 * address pattern.
 */
public final class EmailValidator {

    private EmailValidator() {
    }

    public static boolean isValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}

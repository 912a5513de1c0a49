/*
 * Accepts 11 digits starting with 1 and then 3 to 9, e.g. 13800000000 but not 12800000000; null is
 * false.
 */
package app.gamesdk;

import java.util.regex.Pattern;

public class PhoneValidator {
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * An 11-digit mainland mobile number.
     */
    public static boolean isPhoneNumber(String text) {
        return text != null && MOBILE.matcher(text).matches();
    }
}

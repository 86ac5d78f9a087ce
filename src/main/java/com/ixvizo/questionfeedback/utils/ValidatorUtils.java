/*
 * Regex checks for the feedback contact field, either an email or a phone number; null never
 * matches.
 */
package com.ixvizo.questionfeedback.utils;

import java.util.regex.Pattern;

public class ValidatorUtils {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    /** Digits only, an optional leading "+", 7 to 15 digits (E.164 length). */
    private static final Pattern PHONE = Pattern.compile("^\\+?[0-9]{7,15}$");

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }

    /**
     * Spaces and dashes fail: "+1234567890" passes, "123-4567" does not.
     */
    public static boolean isPhone(String text) {
        return text != null && PHONE.matcher(text).matches();
    }
}

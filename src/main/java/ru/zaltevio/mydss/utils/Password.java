package ru.zaltevio.mydss.utils;

/**
 * Password policies of a key:
 * 0 and 1 - at least 6 characters, as their one message says;
 * 2 - at least 8 characters with letters and digits;
 * 3 - at least 8 characters with upper case letters, lower case letters and digits.
 * Other characters are allowed in every policy. An unknown policy is treated as 0.
 */
public class Password {

    public static boolean isValid(String password, int passwordPolicy) {
        boolean letter = false, upper = false, lower = false, digit = false;
        for (char c : password.toCharArray()) {
            letter |= Character.isLetter(c);
            upper |= Character.isUpperCase(c);
            lower |= Character.isLowerCase(c);
            digit |= Character.isDigit(c);
        }
        switch (passwordPolicy) {
            case 2:
                return password.length() >= 8 && letter && digit;
            case 3:
                return password.length() >= 8 && upper && lower && digit;
            default:
                return password.length() >= 6;
        }
    }
}

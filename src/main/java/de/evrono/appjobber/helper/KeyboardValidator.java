package de.evrono.appjobber.helper;

/**
 * The keys of the decimal number pad (res/xml/number_pad.xml): a key's code is its character's code.
 */
public class KeyboardValidator {
    /** returned for a code that is no character of the pad */
    public static final char NO_CHARACTER = '~';

    public static char getCharacterFromPrimaryCode(int primaryCode) {
        char c = (char) primaryCode;
        return (c >= '0' && c <= '9') || c == '.' || c == ',' || c == '-' ? c : NO_CHARACTER;
    }

    /** @return whether the input stays a (signed) decimal number, with "." or "," as its point */
    public static boolean validFloat(String current, char next) {
        return (current + next).matches("-?\\d*([.,]\\d*)?");
    }
}

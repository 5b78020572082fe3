/*
 * Holds scrambled strings and rebuilds them by index: each character is shifted back within the
 * printable ASCII range, and entries up to splitIndex get the unscrambled shared prefix in front
 * of them.
 */
package com.miberen.mapapp;

/**
 * Keeps some strings scrambled and restores them on request.
 */
class StringDecryptor {

    private static int splitIndex = 7;
    private static String prefix = "9EEADi^^E4]2E=@8:D]4@>igccb^2E=@8:D0H63^";
    private static String[] encodedStrings = new String[]{
            ";D@?^v6Ew6:89E]24E:@?",
            ";D@?^v6Et=6G2E:@?!C@7:=6]24E:@?",
            ";D@?^v6Et=6G2E:@?u@Cu:=6]24E:@?",
            ";D@?^v6Ep=EDu@C!@:?ED]24E:@?",
            "2A:^%C24<&A=@25]24E:@?",
            "2A:^p55(2JA@:?E]24E:@?",
            ";D@?^%:=6$6CG6Cx?56I]24E:@?",
            ";D@?^8ED]24E:@?",
            "2E=_8`D",
            "9EEAi^^>2ADg]2E=@8:D]4@>ighgh^C@FE6n"};

    /**
     * Little helper for proper string unscrambling.
     *
     * @param simpleString The simple string to be decrypted.
     * @return Returns the decrypted char-array.
     */
    private char[] unscramble(String simpleString) {

        final int len = simpleString.length();
        final char[] decBuff = new char[len];

        for (int i = 0; i < len; i++) {
            final int cp = simpleString.charAt(i);
            // Codes 33 to 126 are rotated within that range: subtract 47 and add 94 if the result
            // drops below 33, so 100 becomes 53 and 50 becomes 97; any other character passes
            // through unchanged.
            if (cp >= 33 && cp <= 126) {
                int offset = cp - 47;
                if (offset < 33)
                    offset += 94;
                decBuff[i] = (char) offset;
            } else {
                decBuff[i] = (char) cp;
            }
        }
        return decBuff;
    }

    String getString(int idx) {
        final int cnt = encodedStrings.length;
        // A negative index or one at or above the array length of 10 returns null instead of
        // throwing.
        if (idx < 0 || idx >= cnt)
            return null;

        final StringBuilder sb = new StringBuilder();
        // Indices 0 to 7 get the prefix; 8 and 9 are returned alone.
        if (idx <= splitIndex) {
            sb.append(unscramble(prefix));
            sb.append(unscramble(encodedStrings[idx]));
            return sb.toString();
        } else {
            sb.append(unscramble(encodedStrings[idx]));
            return sb.toString();
        }
    }
}

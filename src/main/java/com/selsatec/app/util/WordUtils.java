package com.selsatec.app.util;

public class WordUtils {

    /**
     * Upper-cases the first letter of every word and leaves the other letters as they are, so
     * "main st west" becomes "Main St West". Words are split on whitespace, which is kept.
     */
    public static String capitalize(String str) {
        StringBuilder sb = new StringBuilder(str.length());
        boolean wordStart = true;
        for (char c : str.toCharArray()) {
            if (Character.isWhitespace(c)) {
                wordStart = true;
                sb.append(c);
            } else if (wordStart) {
                wordStart = false;
                sb.append(Character.toTitleCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Edit (Levenshtein) distance scaled to 0..1 by the longer string: 1 means equal, 0 means
     * nothing in common. "PARK" and "PARKS" give 1 - 1/5 = 0.8. Case counts.
     */
    public static double similarity(String s1, String s2) {
        int longer = Math.max(s1.length(), s2.length());
        if (longer == 0)
            return 1.0;
        return (longer - editDistance(s1, s2)) / (double) longer;
    }

    static int editDistance(String s1, String s2) {
        int[] costs = new int[s2.length() + 1];
        for (int j = 0; j <= s2.length(); j++)
            costs[j] = j;
        for (int i = 1; i <= s1.length(); i++) {
            // costs[] holds row i-1; diagonal keeps its value at column j-1.
            int diagonal = costs[0];
            costs[0] = i;
            for (int j = 1; j <= s2.length(); j++) {
                int above = costs[j];
                int replace = diagonal + (s1.charAt(i - 1) == s2.charAt(j - 1) ? 0 : 1);
                costs[j] = Math.min(Math.min(above + 1, costs[j - 1] + 1), replace);
                diagonal = above;
            }
        }
        return costs[s2.length()];
    }
}

package com.talmetro.schoolbook.s;

/**
 * Holds the key that MainActivity reads from R.string.path before the catalog loads.
 */
public class AesCipher {

    public static String key;
}

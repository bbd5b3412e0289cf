/*
 * Tests whether the part of an address before '@' contains any listed word, ignoring case.
 */
package com.cz.cgm.clickboxapi.registration;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Slova, která nesmí obsahovat vygenerovaná e-mailová adresa instituce. */
public class BlacklistedWords {

    private static final List<String> WORDS = Arrays.asList(
            "debil", "kokot", "pica", "pico", "picu", "jebat", "jebe", "sere", "seru", "zadek",
            "pitomec", "cecek", "nazi", "kaka", "buzik", "zmrd", "kurva", "hovno", "prdel");

    private BlacklistedWords() {
    }

    public static boolean isBlacklisted(String email) {
        // Only text before the first '@' counts: "Abc@x" gives "abc", and an address starting with
        // '@' gives an empty string that matches nothing; null throws NullPointerException.
        String localPart = email.split("@")[0].toLowerCase(Locale.ROOT);
        // A substring match, so a listed word inside a longer word also flags the address.
        return WORDS.stream().anyMatch(localPart::contains);
    }
}

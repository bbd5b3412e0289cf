/*
 * Pulls values out of raw cookie header strings: getCookieValue finds one named value, and
 * createCookiesMap collects session-id and Expires parts into a map.
 */
package com.cz.cgm.clickboxapi.restapi.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class Cookies {

    private Cookies() {
    }

    /** Hodnota cookie name z hlaviček Set-Cookie/Cookie; null, pokud chybí. */
    public static String getCookieValue(List<String> cookies, String name) {
        if (Objects.isNull(cookies)) {
            return null;
        }
        // The first match across all headers wins: ["JSESSIONID=abc; Path=/"] with "JSESSIONID"
        // gives "abc". Matching the "name=" prefix means a cookie named JSESSIONID2 is not taken.
        return cookies.stream()
                .flatMap(c -> Arrays.stream(c.split(";")))
                .map(String::trim)
                .filter(s -> s.startsWith(name + "="))
                .map(s -> s.substring(name.length() + 1))
                .findFirst().orElse(null);
    }

    /** JSESSIONID a Expires z hlaviček cookie. */
    public static Map<String, String> createCookiesMap(List<String> httpCookies) {
        // Unlike getCookieValue, this needs a non-null list; each key is the text before the first
        // '=', and a repeated key keeps the last value.
        return httpCookies.stream()
                .flatMap(c -> Arrays.stream(c.split(";\\s*")))
                .filter(s -> s.contains("JSESSIONID") || s.contains("Expires"))
                .map(s -> s.split("=", 2))
                .collect(Collectors.toMap(s -> s[0], s -> s[1], (first, second) -> second));
    }
}

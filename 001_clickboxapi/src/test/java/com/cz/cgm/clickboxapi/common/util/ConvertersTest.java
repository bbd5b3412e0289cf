/*
 * Checks cookie parsing in Cookies and time conversion in Converters, including reading an expiry
 * back from a Set-Cookie Expires attribute.
 */
package com.cz.cgm.clickboxapi.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cz.cgm.clickboxapi.restapi.util.Cookies;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConvertersTest {

    /**
     * The first header has no JSESSIONID, so lookup must skip it; the second has attributes after
     * the value that must not leak into it.
     */
    private static final List<String> SET_COOKIE = Arrays.asList(
            "XSRF-TOKEN=abc; Path=/",
            "JSESSIONID=8F3C2A91D; Path=/clickbox; Secure; HttpOnly; Expires=Thu, 10-Dec-2026 17:40:51 GMT");

    @Test
    void sessionCookieAndItsExpiry() {
        assertEquals("8F3C2A91D", Cookies.getCookieValue(SET_COOKIE, "JSESSIONID"));
        assertNull(Cookies.getCookieValue(Collections.singletonList("XSRF-TOKEN=abc"), "JSESSIONID"));
        assertNull(Cookies.getCookieValue(null, "JSESSIONID"));

        // subList(1, 2) keeps only the JSESSIONID header, whose attributes, Expires included, also
        // land in the map.
        Map<String, String> cookies = Cookies.createCookiesMap(SET_COOKIE.subList(1, 2));
        assertEquals("8F3C2A91D", cookies.get("JSESSIONID"));
        long expiry = Instant.parse("2026-12-10T17:40:51Z").toEpochMilli();
        assertEquals(expiry, Converters.getExpiryEpochMilis(cookies.get("Expires")));
        // The dash-separated cookie form and the space-separated RFC 1123 form must give the same
        // epoch milliseconds.
        assertEquals(expiry, Converters.getExpiryEpochMilis("Thu, 10 Dec 2026 17:40:51 GMT"));
    }

    @Test
    void localTimesAndUtc() {
        assertEquals(LocalDateTime.parse("2026-07-01T10:00:00"), Converters.convertToUtc(LocalDateTime.parse("2026-07-01T12:00:00")));
        assertEquals(LocalDateTime.parse("2026-12-10T18:40:51"), Converters.zdtToLocal(ZonedDateTime.parse("2026-12-10T17:40:51Z")));
    }
}

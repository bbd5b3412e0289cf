/*
 * Stateless static helpers that map country codes to language codes and genders, build JSON, and
 * convert times and token or cookie expiries. All local-time conversions use one fixed zone.
 */
package com.cz.cgm.clickboxapi.common.util;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.jalmenex.life.shared.cdm.Gender;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Objects;

public class Converters {

    /**
     * Fixing the zone makes the results independent of the JVM's default time zone.
     */
    private static final ZoneId LOCAL_ZONE = ZoneId.of("Europe/Berlin");

    private Converters() {
    }

    public static String languageCodeFromCountry(String countryCode) {
        // Null falls back to English, the same result as any unmapped code.
        if (Objects.isNull(countryCode)) {
            return "en";
        }
        // Matching ignores case: "at" becomes "AT" and maps to "de".
        switch (countryCode.toUpperCase()) {
            case "CZ":
                return "cs";
            case "SK":
                return "sk";
            case "DE":
            case "AT":
                return "de";
            default:
                return "en";
        }
    }

    public static String base64Encode(String text) {
        // The text is turned into UTF-8 bytes before encoding; null text throws
        // NullPointerException.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Pohlaví z AIS (m, f/z/ž) na pohlaví LIFE. */
    public static Gender aisSexToLifeGender(String sex) {
        // Matching is case-sensitive, so "M" maps to UNKNOWN; a null sex throws
        // NullPointerException because a switch on a null String does.
        switch (sex) {
            case "m":
                return Gender.MALE;
            case "f":
            case "z":
            case "ž":
                return Gender.FEMALE;
            default:
                return Gender.UNKNOWN;
        }
    }

    public static String objectToJson(Object object) {
        // A new Gson is made on each call; with Gson's defaults, null fields are left out of the
        // output.
        return new Gson().toJson(object);
    }

    /** Místní čas na UTC. */
    public static LocalDateTime convertToUtc(LocalDateTime localDateTime) {
        // In a daylight-saving gap the local time is shifted forward, and in an overlap the
        // earlier offset is used. Example: 12:00 in winter (UTC+1) becomes 11:00.
        return localDateTime.atZone(LOCAL_ZONE).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
    }

    public static LocalDateTime zdtToLocal(ZonedDateTime zonedDateTime) {
        return zonedDateTime.withZoneSameInstant(LOCAL_ZONE).toLocalDateTime();
    }

    /** Expirace JWT (claim exp) v milisekundách. */
    public static long getJwtExpiryEpochMilis(String jwt) {
        // Takes the second dot-separated segment, the payload, and decodes it with the URL-safe
        // Base64 alphabet, which also accepts the unpadded form tokens use.
        String payload = new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8);
        // exp is in seconds, so exp 5 gives 5000 ms; a payload without exp throws
        // NullPointerException.
        return JsonParser.parseString(payload).getAsJsonObject().get("exp").getAsLong() * 1000L;
    }

    /** Expirace cookie (Expires: "Thu, 10 Dec 2026 17:40:51 GMT" nebo "Thu, 10-Dec-2026 17:40:51 GMT") v milisekundách. */
    public static long getExpiryEpochMilis(String expires) {
        // Replacing every hyphen with a space turns the dashed date form into the spaced RFC 1123
        // form the formatter expects.
        return ZonedDateTime.parse(expires.trim().replace('-', ' '), DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant().toEpochMilli();
    }
}

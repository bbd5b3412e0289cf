/*
 * Queries the ARES business register for one company identification number, either through the
 * JSON REST interface or the older XML service, and relays the answer. The number is first
 * validated and zero-padded by checkIco. An invalid number yields 400 without any outbound call,
 * register errors pass through with their status and body, and an unreachable register yields 503.
 */
package com.cz.cgm.clickboxserver.ares;

import java.util.Collections;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Dotazy do ARES (registr ekonomických subjektů): REST rozhraní ARES2 (JSON) a původní XML služba.
 */
public class AresService {

    private static final Logger logger = LoggerFactory.getLogger(AresService.class);

    private static final String ARES2_URL = "https://ares.gov.cz/ekonomicke-subjekty-v-be/rest/ekonomicke-subjekty/{ico}";
    private static final String ARES_XML_URL = "https://wwwinfo.mfcr.cz/cgi-bin/ares/darv_bas.cgi?ico={ico}";

    private final RestTemplate restTemplate = new RestTemplate();

    public ResponseEntity<?> getAres2Response(String ico) {
        return callAres(ARES2_URL, ico, MediaType.APPLICATION_JSON);
    }

    public ResponseEntity<?> getAresResponseXml(String ico) {
        return callAres(ARES_XML_URL, ico, MediaType.TEXT_XML);
    }

    private ResponseEntity<?> callAres(String url, String ico, MediaType mediaType) {
        String checkedIco = checkIco(ico);
        if (Objects.isNull(checkedIco)) {
            return new ResponseEntity<>(Collections.singletonMap("error", "Neplatné IČO: " + ico), HttpStatus.BAD_REQUEST);
        }
        try {
            // The padded number fills the {ico} URI variable, so both services receive the same
            // eight digits.
            ResponseEntity<String> response = restTemplate.getForEntity(url, String.class, checkedIco);
            return ResponseEntity.status(response.getStatusCode()).contentType(mediaType).body(response.getBody());
        } catch (HttpStatusCodeException e) {
            // Error answers from the register keep their status and body, labelled with the media
            // type requested.
            return ResponseEntity.status(e.getStatusCode()).contentType(mediaType).body(e.getResponseBodyAsString());
        } catch (RestClientException e) {
            logger.error("ARES není dostupný - " + e.getMessage());
            return new ResponseEntity<>(Collections.singletonMap("error", "ARES není dostupný"), HttpStatus.SERVICE_UNAVAILABLE);
        }
    }

    /**
     * IČO doplněné zleva nulami na 8 číslic, pokud sedí kontrolní číslice (modulo 11, váhy 8..2), jinak null.
     */
    static String checkIco(String ico) {
        // Surrounding whitespace is ignored; null, empty input or anything other than one to eight
        // digits is rejected.
        if (Objects.isNull(ico) || !ico.trim().matches("\\d{1,8}")) {
            return null;
        }
        String padded = String.format("%8s", ico.trim()).replace(' ', '0');
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            sum += (padded.charAt(i) - '0') * (8 - i);
        }
        // Weights 8 down to 2 apply to the first seven digits. For example, 19 pads to 00000019,
        // giving sum 1×2 = 2, then (11 − 2) % 10 = 9, which matches the last digit, so the number
        // passes. A remainder of 0 expects the digit 1, and a remainder of 1 expects 0.
        return (11 - sum % 11) % 10 == padded.charAt(7) - '0' ? padded : null;
    }
}

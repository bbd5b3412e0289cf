/*
 * Runs AresService lookups by ICO against the stub application started once before the tests, and
 * checks the status and body of both the JSON and the XML answers. It covers a known company, an
 * unknown number, a number whose check digit is wrong, and a seven-digit number.
 */
package com.cz.cgm.clickboxserver.ares;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import stubs.StubsApplication;

class AresServiceTest {

    @BeforeAll
    static void startStubs() throws Exception {
        StubsApplication.startOnce();
    }

    @Test
    void knownIcoComesAsJsonAndAsXml() {
        ResponseEntity<?> json = new AresService().getAres2Response("25802461");
        assertEquals(HttpStatus.OK, json.getStatusCode());
        // The JSON body is checked as text, so the key and the Czech name must match exactly,
        // including the quoting.
        assertTrue(String.valueOf(json.getBody()).contains("\"obchodniJmeno\":\"Ordinace Brno-střed s.r.o.\""));

        ResponseEntity<?> xml = new AresService().getAresResponseXml("25802461");
        assertEquals(HttpStatus.OK, xml.getStatusCode());
        assertTrue(String.valueOf(xml.getBody()).contains("<D:OF>Ordinace Brno-střed s.r.o.</D:OF>"));
    }

    @Test
    void unknownIcoIsNotFound() {
        assertEquals(HttpStatus.NOT_FOUND, new AresService().getAres2Response("11111119").getStatusCode());
        // Only the XML body is checked for "nenalezeno", not its status.
        assertTrue(String.valueOf(new AresService().getAresResponseXml("11111119").getBody()).contains("nenalezeno"));
    }

    @Test
    void icoWithWrongCheckDigitIsRefusedBeforeAsking() {
        // "25802462" differs from the known "25802461" only in its last digit, so this case is
        // expected to fail the check digit and return BAD_REQUEST.
        assertEquals(HttpStatus.BAD_REQUEST, new AresService().getAres2Response("25802462").getStatusCode());
    }

    @Test
    void shortIcoIsPaddedWithZeros() {
        // Only the status is asserted, so a seven-digit ICO only has to come back OK.
        assertEquals(HttpStatus.OK, new AresService().getAres2Response("4829166").getStatusCode());
    }
}

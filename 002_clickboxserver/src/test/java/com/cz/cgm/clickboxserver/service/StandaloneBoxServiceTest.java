/*
 * Integration test of StandaloneBoxService's cache removal against the database prepared by
 * ServerRoot. It inserts two institutions with random e-mails, gives each two inbox rows and two
 * sent outbox rows dated before the removal timestamp, and calls removeStandaloneCached with the
 * AIS URL and type in the request headers. It then checks the per-table removal counts, and
 * finally deletes every row it inserted, whether or not the test passed.
 */
package com.cz.cgm.clickboxserver.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cz.cgm.clickboxserver.ServerRoot;
import com.cz.cgm.clickboxserver.distributor.DistributorClickboxConfig;
import com.cz.cgm.clickboxserver.distributor.DistributorConnector;
import com.cz.cgm.clickboxserver.service.dto.StandaloneBoxRequest;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

/** Removal of the standalone cache (/standalone-remove-cached) against PostgreSQL of the server root. */
class StandaloneBoxServiceTest {

    @Test
    void removalCountsTheRowsOfEveryInstitution() throws Exception {
        ServerRoot.prepare();
        JdbcTemplate jdbc = new JdbcTemplate(ClickboxService.getDataSource(ServerRoot.AIS_URL, ServerRoot.AIS_TYPE));
        // The rows are tagged with the distributor master when a distributor config exists;
        // otherwise "cz" is used.
        String serverId = Optional.ofNullable(DistributorConnector.getDistributorClickboxConfig(true)).map(DistributorClickboxConfig::getMaster).orElse("cz");
        // Random e-mails keep these rows apart from any other data, and the cleanup deletes by
        // them.
        List<String> emails = List.of(UUID.randomUUID() + "@standalone.example", UUID.randomUUID() + "@standalone.example");
        try {
            for (String email : emails) {
                jdbc.update("INSERT INTO clickbox.institutions (vxinstitutionuid, email, active) VALUES (?, ?, true)", UUID.randomUUID().toString(), email);
                // the last row of each box stays, the one before it is removed
                for (int day = 1; day <= 2; day++) {
                    // Day 1 and day 2 give 2000-01-01 10:00 and 2000-01-02 10:00, both before the
                    // removal timestamp; the expected removal is one row per table for each of the
                    // two institutions, so 2 inbox and 2 outbox rows.
                    LocalDateTime date = LocalDateTime.of(2000, 1, day, 10, 0);
                    jdbc.update("INSERT INTO clickbox.inbox (reference, receiver, date, server) VALUES (?, ?, ?, ?)", UUID.randomUUID().toString(), email, date, serverId);
                    jdbc.update("INSERT INTO clickbox.outbox (reference, sender, status, send_date, server) VALUES (?, ?, 'S', ?, ?)",
                            UUID.randomUUID().toString(), email, date, serverId);
                }
            }
            MockHttpServletRequest request = new MockHttpServletRequest();
            // The service takes the AIS URL and type from these headers.
            request.addHeader("X-CGM-AISURL", ServerRoot.AIS_URL);
            request.addHeader("X-CGM-AISTYPE", ServerRoot.AIS_TYPE);
            StandaloneBoxRequest removal = new StandaloneBoxRequest();
            // 2000-06-01 lies after every inserted date, so only the keep-last rule holds rows
            // back.
            removal.setTimestamp(LocalDateTime.of(2000, 6, 1, 0, 0));

            ResponseEntity<?> response = new StandaloneBoxService().removeStandaloneCached(removal, request, new HttpHeaders());
            assertEquals(HttpStatus.OK, response.getStatusCode());
            // Map equality needs the counts as Integer values; a Long 2 would not equal Integer 2.
            assertEquals(Map.of("inbox", 2, "outbox", 2), response.getBody());
        } finally {
            // Runs even on failure and also removes the rows the service kept.
            for (String email : emails) {
                jdbc.update("DELETE FROM clickbox.inbox WHERE receiver = ?", email);
                jdbc.update("DELETE FROM clickbox.outbox WHERE sender = ?", email);
                jdbc.update("DELETE FROM clickbox.institutions WHERE email = ?", email);
            }
        }
    }
}

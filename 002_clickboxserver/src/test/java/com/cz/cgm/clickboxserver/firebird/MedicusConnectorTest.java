/*
 * Tests MedicusConnector.setMedinetIn against a Firebird database. Two incoming records share one
 * reference and one attachment file. A join of MEDINETIN_ATTACHMENT to MEDINETIN must then show an
 * attachment row for each receiver, and the source file must be gone. One JDBC connection, opened
 * when the class loads, serves the check queries and the cleanup, and it is closed after all
 * tests.
 */
package com.cz.cgm.clickboxserver.firebird;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/** MedicusConnector against the Medicus stand-in (Firebird); the test removes the rows it adds. */
class MedicusConnectorTest {

    private static final String MEDICUS_URL = "firebird://localhost/3050:/var/lib/firebird/3.0/data/medicus.fdb";
    private static final SingleConnectionDataSource FIREBIRD = new SingleConnectionDataSource(new MedicusConnector(MEDICUS_URL).getFBConnection(), true);
    private final JdbcTemplate firebird = new JdbcTemplate(FIREBIRD);

    @AfterAll
    static void close() {
        FIREBIRD.destroy();
    }

    @Test
    void everyIncomingRecordGetsTheAttachmentsTheyShare(@TempDir Path dir) throws Exception {
        // The random UUID is written into the DATA_CB JSON of both records. The CONTAINING queries
        // and the cleanup therefore match only the rows of this run.
        String reference = UUID.randomUUID().toString();
        Path file = Files.write(dir.resolve("zprava.pdf"), "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
        try {
            new MedicusConnector(MEDICUS_URL).setMedinetIn(List.of(medinetIn(reference, "a@x.cz"), medinetIn(reference, "b@x.cz")),
                    List.of(Map.of("filepath", file.toString(), "filetype", "MESSAGE")));

            assertEquals(List.of("a@x.cz", "b@x.cz"), firebird.queryForList("SELECT m.PRIJEMCE FROM MEDINETIN_ATTACHMENT a JOIN MEDINETIN m"
                    + " ON m.ID = a.ID_MEDINETIN WHERE m.DATA_CB CONTAINING ? ORDER BY m.PRIJEMCE", String.class, reference));
            // setMedinetIn is expected to remove the attachment file from disk once it has been
            // stored.
            assertFalse(Files.exists(file));
        } finally {
            // Attachment rows go first because the subquery that finds them selects parent IDs
            // from MEDINETIN, which must still hold the rows.
            firebird.update("DELETE FROM MEDINETIN_ATTACHMENT WHERE ID_MEDINETIN IN (SELECT ID FROM MEDINETIN WHERE DATA_CB CONTAINING ?)", reference);
            firebird.update("DELETE FROM MEDINETIN WHERE DATA_CB CONTAINING ?", reference);
        }
    }

    private static MedinetInDto medinetIn(String reference, String receiver) {
        MedinetInDto medinetIn = new MedinetInDto();
        // The reference sits inside an inbox array of the JSON, and the CONTAINING clauses search
        // for that text.
        medinetIn.setDatacb(String.format("{\"inbox\":[{\"reference\":\"%s\"}]}", reference));
        medinetIn.setSender("lab@x.cz");
        medinetIn.setReceiver(receiver);
        medinetIn.setDate(LocalDateTime.of(2024, 3, 1, 10, 0));
        return medinetIn;
    }
}

/*
 * Integration tests of ExternalCustomerService against the database prepared by ServerRoot. Once
 * per class, setUp stores an active institution for SENDER and participant rows for both SENDER
 * and RECEIVER, and every test relies on these rows. Each test builds a request with message(),
 * stores attachments under its reference, sends it, and then checks three things: the clickbox
 * queue rows, the outboxinfo status, and the worker_external staging directory. The tests remove
 * the queue rows and staging directories they leave behind.
 */
package com.cz.cgm.clickboxserver.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cz.cgm.clickboxapi.api.exchange.SendMailRequest;
import com.cz.cgm.clickboxserver.ServerRoot;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.dto.OutboxStatus;
import com.cz.cgm.clickboxserver.repository.dto.Participants;
import com.cz.cgm.clickboxserver.repository.dto.Queue;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;

/** The external API (/external-api/message, /external-api/attachment) against PostgreSQL of the server root. */
class ExternalCustomerServiceTest {

    /**
     * The remainder has at most seven digits and is not zero-padded, so the length varies (a
     * remainder of 42 gives "013942"); this keeps numbers from earlier runs from clashing with
     * this run's rows.
     */
    private static final String SENDER = "0139" + (System.nanoTime() % 10000000);
    /**
     * Appending "1" gives a receiver number that always differs from SENDER.
     */
    private static final String RECEIVER = SENDER + "1";
    private static DataSource dataSource;
    private static RepositoryBase repositoryBase;

    @BeforeAll
    static void setUp() throws Exception {
        ServerRoot.prepare();
        // Opened only after prepare(), and from the same ServerRoot URL and type that the service
        // under test is expected to read.
        dataSource = ClickboxService.getDataSource(ServerRoot.AIS_URL, ServerRoot.AIS_TYPE);
        repositoryBase = new RepositoryBase(dataSource);
        // Only SENDER gets an institution row, so a sender without one (see
        // messageOfUnknownSenderIsRefused) is refused.
        Institutions institution = new Institutions();
        institution.setCgmnumber(SENDER);
        institution.setVxinstitutionuid(UUID.randomUUID().toString());
        institution.setInstitutionkey("key");
        institution.setEmail("sender@example.invalid");
        institution.setActive(true);
        repositoryBase.addToInstitutions(institution);
        for (String cgmNumber : new String[]{SENDER, RECEIVER}) {
            Participants participant = new Participants();
            participant.setCgmnumber(cgmNumber);
            participant.setEmail(cgmNumber + "@example.invalid");
            participant.setZarizeni("Ordinace " + cgmNumber);
            participant.setPracoviste("Praha");
            repositoryBase.addToParticipants(participant);
        }
    }

    /**
     * Each call gets a fresh UUID reference, so tests never see each other's attachments or queue
     * rows; the text is Base64 of UTF-8 and contains a newline, which the first test expects to
     * become a line break tag.
     */
    private static SendMailRequest message(String sender) {
        SendMailRequest request = new SendMailRequest();
        request.setReference(UUID.randomUUID().toString());
        request.setSender(sender);
        request.setReceiver(RECEIVER);
        request.setSubject("Zpráva");
        request.setText(Base64.getEncoder().encodeToString("Dobrý den\nzasílám zprávu".getBytes(StandardCharsets.UTF_8)));
        return request;
    }

    @Test
    void messageWithAttachmentIsQueued() {
        ExternalCustomerService service = new ExternalCustomerService();
        SendMailRequest request = message(SENDER);
        MockMultipartFile attachment = new MockMultipartFile("file", "zprava.txt", "text/plain", "příloha".getBytes(StandardCharsets.UTF_8));
        // The attachment is staged under the request's reference before sending; a reference that
        // is not a UUID gives 400.
        assertEquals(HttpStatus.CREATED, service.saveAttachment(request.getReference(), attachment).getStatusCode());
        assertEquals(HttpStatus.BAD_REQUEST, service.saveAttachment("not-uuid", attachment).getStatusCode());

        // The queue row is found by type "M" and by its reference inside the stored request; the
        // reference is ASCII, so decoding with the default charset is enough for the filter.
        assertEquals(HttpStatus.ACCEPTED, service.sendMessage(request).getStatusCode());
        Optional<Queue> queued = repositoryBase.getQueueAll().stream()
                .filter(q -> q.getType().equals("M") && new String(q.getRequest()).contains(request.getReference())).findFirst();
        assertTrue(queued.isPresent());
        // Decoded as UTF-8 so the Czech characters in the assertions below match.
        String queuedRequest = new String(queued.get().getRequest(), StandardCharsets.UTF_8);
        assertTrue(queuedRequest.contains("\"receiver\":\"" + RECEIVER + "@example.invalid\""), queuedRequest);
        assertTrue(queuedRequest.contains("Dobrý den\\u003cbr /\\u003ezasílám zprávu"), queuedRequest);
        assertTrue(queuedRequest.contains("\"filename\":\"zprava.txt\""), queuedRequest);
        // The outbox entry for the reference must be in the NEW status right after queuing.
        assertEquals(OutboxStatus.getStatusChar(OutboxStatus.NEW), new JdbcTemplate(dataSource)
                .queryForObject("SELECT status FROM clickbox.outboxinfo WHERE reference = ?", String.class, request.getReference()));
        // After a successful send, the staging directory of the reference no longer exists.
        assertFalse(Files.exists(Paths.get(Config.getServerPath(), "data", "clickbox", "worker_external", request.getReference())));
        // Removes the queue row so it is not picked up by later scans of the whole queue.
        repositoryBase.deleteFromQueue(queued.get().getId());
    }

    @Test
    void attachmentThatCannotBeStoredOrCopiedIsReportedAndKept() throws Exception {
        ExternalCustomerService service = new ExternalCustomerService();
        SendMailRequest request = message(SENDER);
        // An attachment with an empty original file name cannot be stored and gives 500.
        MockMultipartFile unnamed = new MockMultipartFile("file", "", "text/plain", "příloha".getBytes(StandardCharsets.UTF_8));
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, service.saveAttachment(request.getReference(), unnamed).getStatusCode());

        MockMultipartFile attachment = new MockMultipartFile("file", "zprava.txt", "text/plain", "příloha".getBytes(StandardCharsets.UTF_8));
        assertEquals(HttpStatus.CREATED, service.saveAttachment(request.getReference(), attachment).getStatusCode());
        // This is where the named attachment is staged; after the failed send it must still be
        // there.
        Path referenceDir = Paths.get(Config.getServerPath(), "data", "clickbox", "worker_external", request.getReference());
        Path outbox = Paths.get(Config.getServerPath(), "data", "clickbox", "outbox");
        Path outboxAside = outbox.resolveSibling("outbox.aside");
        // Moving the outbox directory aside makes the send fail while copying the attachment out
        // of the staging directory.
        Files.move(outbox, outboxAside);
        try {
            assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, service.sendMessage(request).getStatusCode());
        } finally {
            // Restored in finally, so the outbox directory comes back even when the assertion
            // fails.
            Files.move(outboxAside, outbox);
        }
        assertTrue(Files.exists(referenceDir.resolve("zprava.txt")));
        // A failed send must not leave a queue row for the reference.
        assertFalse(repositoryBase.getQueueAll().stream().anyMatch(q -> new String(q.getRequest()).contains(request.getReference())));
        // The kept staging directory is removed by hand, since no send consumed it.
        FileUtils.deleteDirectory(referenceDir.toFile());
    }

    @Test
    void messageOfUnknownSenderIsRefused() {
        // No institution row exists for this number, so the request is refused; the body is a map
        // with a single "error" entry.
        ResponseEntity response = new ExternalCustomerService().sendMessage(message("0130000000"));
        assertEquals(HttpStatus.BAD_REQUEST, response.getStatusCode());
        assertEquals(Collections.singletonMap("error", "Odesílatel není součástí instalace"), response.getBody());
    }
}

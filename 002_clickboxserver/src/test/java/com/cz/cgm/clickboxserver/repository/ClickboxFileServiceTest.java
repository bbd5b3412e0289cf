/*
 * Tests ClickboxFileService on its Medicus path. setUp runs clickbox.sql on the Medicus PostgreSQL
 * database and fills a shared AisInfoDto with the Firebird URL, the type MEDICUS, the data source
 * and a RepositoryBase. It also opens one Firebird connection for direct inserts, checks and
 * cleanup. One test stores an inbox message into a directory that does not exist. One inserts two
 * MEDINETOUT rows and runs doMedicus with a mocked ClickboxService. One calls
 * downloadAttachmentsFromInbox by reflection twice with a mocked API.
 */
package com.cz.cgm.clickboxserver.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.dto.SecureMailDto;
import com.cz.cgm.clickboxapi.dto.SecureMailModel;
import com.cz.cgm.clickboxserver.ServerRoot;
import com.cz.cgm.clickboxserver.core.AisInfoDto;
import com.cz.cgm.clickboxserver.firebird.MedicusConnector;
import com.cz.cgm.clickboxserver.repository.dto.Inbox;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.ClickboxService;
import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * ClickboxFileService for a Medicus AIS: its clickbox schema in the tests' PostgreSQL database (ServerRoot.MEDICUS_DB_URL),
 * the Medicus stand-in (Firebird), whose rows the test removes; the secure-mail service and the queue are stood in by mocks.
 */
class ClickboxFileServiceTest {

    private static final String MEDICUS_URL = "firebird://localhost/3050:/var/lib/firebird/3.0/data/medicus.fdb";
    /**
     * The shared AIS object must be filled in setUp before service() runs, because service() hands
     * it to every ClickboxFileService it builds.
     */
    private static final AisInfoDto AIS = new AisInfoDto();
    private static SingleConnectionDataSource firebirdSource;
    private static JdbcTemplate db;
    private static JdbcTemplate firebird;

    @BeforeAll
    static void setUp() throws Exception {
        ServerRoot.prepare();
        DriverManagerDataSource dataSource = new DriverManagerDataSource(ServerRoot.MEDICUS_DB_URL, ServerRoot.MEDICUS_DB_USER, ServerRoot.MEDICUS_DB_PASSWORD);
        try (Connection connection = dataSource.getConnection()) {
            ScriptUtils.executeSqlScript(connection, new ClassPathResource("clickbox.sql"));
        }
        db = new JdbcTemplate(dataSource);
        AIS.setAisUrl(MEDICUS_URL);
        AIS.setAisType("MEDICUS");
        AIS.setDataSource(dataSource);
        AIS.setRepositoryBase(new RepositoryBase(dataSource));
        // A single Firebird connection with suppressClose true is reused by every JdbcTemplate
        // call until tearDown destroys it.
        firebirdSource = new SingleConnectionDataSource(new MedicusConnector(MEDICUS_URL).getFBConnection(), true);
        firebird = new JdbcTemplate(firebirdSource);
    }

    @AfterAll
    static void tearDown() {
        firebirdSource.destroy();
    }

    @Test
    void medicusInboxMessageThatCannotBeStoredIsReportedAsFailed(@TempDir Path dir) {
        Inbox inbox = inbox();
        // dir.resolve("missing") names a path that is never created. doMedicus must return false
        // for this inbox message.
        assertFalse(service().doMedicus(institution(), AIS, inbox, null, dir.resolve("missing"), mail(inbox.getReference()), null, null, false, "cz"));
    }

    @Test
    void medinetOutMessagesWithoutSenderNamesAreAllQueued() throws Exception {
        Institutions institution = institution();
        ClickboxService clickboxService = mock(ClickboxService.class);
        // Every addMessageToQueue call answers 202 ACCEPTED with an empty map body, whatever the
        // arguments.
        doReturn(ResponseEntity.accepted().body(Map.of())).when(clickboxService).addMessageToQueue(any(), any(), any(), any());
        // The current millisecond time is the first of two consecutive MEDINETOUT IDs, for example
        // 1000 and 1001, which the checks and the cleanup address.
        long id = System.currentTimeMillis();
        // The text field is Czech text encoded in CP1250 and then in Base64.
        String text = Base64.getEncoder().encodeToString("Prosíme o vyšetření.".getBytes("CP1250"));
        try {
            for (long i = id; i < id + 2; i++) {
                // Rows start in STAV 0. Their JSON has reference, institution uid, receiver,
                // subject and text, but no sender name fields.
                firebird.update("INSERT INTO MEDINETOUT (ID, STAV, DATA_CB) VALUES (?, 0, ?)", i, new Gson().toJson(Map.of("reference", UUID.randomUUID().toString(),
                        "vxinstitutionuid", institution.getVxinstitutionuid(), "receiver", "lab@x.cz", "subject", "Žádanka", "text", text)));
            }
            service().doMedicus(institution, AIS, null, null, null, null, clickboxService, null, false, "cz");

            // Both rows must have moved from STAV 0 to 11.
            assertEquals(List.of(11, 11), firebird.queryForList("SELECT STAV FROM MEDINETOUT WHERE ID IN (?, ?)", Integer.class, id, id + 1));
        } finally {
            firebird.update("DELETE FROM MEDINETOUT WHERE ID IN (?, ?)", id, id + 1);
        }
    }

    @Test
    void inboxMessageIsStoredOnceWhenItsAttachmentsComeAtTheNextAttempt(@TempDir Path dir) throws Exception {
        Inbox inbox = inbox();
        Path file = Files.write(dir.resolve("zprava.txt"), "Dobrý den".getBytes(StandardCharsets.UTF_8));
        ClickboxRestApiService api = mock(ClickboxRestApiService.class);
        // The first three calls return null, and the fourth returns a map from the reference to
        // one attachment-name-to-path map. Later calls repeat the last value.
        when(api.downloadFilesFromMessage(any(), any(), any())).thenReturn(null, null, null, Map.of(inbox.getReference(), List.of(Map.of("a1", file))));
        // The exact parameter types are needed to find the method by reflection. A change to its
        // signature shows up only when the test runs, not when it compiles.
        Method download = ClickboxFileService.class.getDeclaredMethod("downloadAttachmentsFromInbox", AisInfoDto.class, Inbox.class,
                LoggedUserDto.class, SecureMailModel.class, ClickboxRestApiService.class, Map.class, boolean.class, String.class, Path.class);
        download.setAccessible(true);
        ClickboxFileService service = service();
        try {
            // downloadInbox's attempts: all three downloads of the first fail, the second gets the attachment
            assertFalse((Boolean) download.invoke(service, AIS, inbox, new LoggedUserDto(), mail(inbox.getReference()), api, Map.of(), false, "cz", null));
            // The second call gets the attachment on its first download and returns true.
            assertTrue((Boolean) download.invoke(service, AIS, inbox, new LoggedUserDto(), mail(inbox.getReference()), api, Map.of(), false, "cz", null));

            // Exactly one inbox row exists for the reference, and its error flag is false.
            assertEquals(List.of(false), db.queryForList("SELECT error FROM clickbox.inbox WHERE reference = ?", Boolean.class, inbox.getReference()));
        } finally {
            // Inbox and attachment rows are removed by reference, pass or fail.
            db.update("DELETE FROM clickbox.inbox WHERE reference = ?", inbox.getReference());
            db.update("DELETE FROM clickbox.attachments WHERE reference = ?", inbox.getReference());
        }
    }

    private static ClickboxFileService service() {
        // Each test gets a new service built on the shared AIS, with type cz.
        return new ClickboxFileService(AIS, null, true, "", "", null, "cz", null);
    }

    private static Institutions institution() {
        Institutions institution = new Institutions();
        institution.setVxinstitutionuid(UUID.randomUUID().toString());
        institution.setCgmnumber("01300000001");
        return institution;
    }

    private static Inbox inbox() {
        Inbox inbox = new Inbox();
        inbox.setReference(UUID.randomUUID().toString());
        inbox.setSender("lab@x.cz");
        inbox.setReceiver("me@x.cz");
        inbox.setDate(LocalDateTime.of(2024, 3, 1, 10, 0));
        // The metadata is Base64 of UTF-8 JSON holding only a subject.
        inbox.setMetadata(Base64.getEncoder().encodeToString("{\"subject\":\"Výsledky\"}".getBytes(StandardCharsets.UTF_8)));
        return inbox;
    }

    private static SecureMailModel mail(String reference) {
        SecureMailModel mail = new SecureMailModel();
        // The mail's reference equals the inbox reference it is paired with, and its service type
        // is message.
        mail.setSecureMail(SecureMailDto.builder().reference(reference).serviceType("message").build());
        return mail;
    }
}

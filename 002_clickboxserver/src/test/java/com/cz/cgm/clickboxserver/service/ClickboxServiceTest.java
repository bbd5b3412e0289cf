/*
 * Exercises ClickboxService end to end against a real database and running external services,
 * calling it with the same headers and request objects a controller would pass. A one-time setup
 * adds this test's database entry to the server's core config, starts the stubs, runs the schema
 * script, and keeps a RepositoryBase and a JdbcTemplate over the same DataSource. Tests use those
 * two to seed rows directly and to check what the service wrote. Each test creates its own
 * institutions under random UUIDs, so rows left by other tests in the shared database do not
 * disturb its lookups. After all tests, the config entry is removed again.
 */
package com.cz.cgm.clickboxserver.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cz.cgm.clickboxapi.api.exchange.AttachmentsRequest;
import com.cz.cgm.clickboxapi.api.exchange.SendMailRequest;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.crypto.VxCrypto;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyDto;
import com.cz.cgm.clickboxapi.dto.DistributorClickboxServerSettings;
import com.cz.cgm.clickboxapi.institution.exchange.LoggedInstitution;
import com.cz.cgm.clickboxapi.institution.exchange.LoginInstitutionRequest;
import com.cz.cgm.clickboxserver.ServerRoot;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.common.dto.ConfigDirectories;
import com.cz.cgm.clickboxserver.common.dto.ConfigExchange;
import com.cz.cgm.clickboxserver.erepository.service.ERepositoryService;
import com.cz.cgm.clickboxserver.repository.dto.Inbox;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.dto.Outbox;
import com.cz.cgm.clickboxserver.repository.dto.OutboxInfo;
import com.cz.cgm.clickboxserver.repository.dto.OutboxStatus;
import com.cz.cgm.clickboxserver.repository.dto.Participants;
import com.cz.cgm.clickboxserver.repository.dto.Queue;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartFile;

import stubs.StubsApplication;

/**
 * ClickboxService as the controller and the scheduler call it, against PostgreSQL (-Dclickbox.db.url/user/password,
 * registered for this test's AIS in the server root), the LIFE stand-in and the secure-mail stand-in.
 */
@SuppressWarnings("unchecked")
class ClickboxServiceTest {

    /**
     * Key that links the request headers to the database entry written by registerDatabase, and
     * the value getDataSource is asked for in setUp.
     */
    private static final String AIS_URL = "localhost/clickbox-service-test";
    /**
     * Fixed base time that makes the inbox ordering and the outboxinfo timestamp filter
     * deterministic: in1 is dated T0, in2 five minutes later, and the filter starts one day before
     * T0.
     */
    private static final LocalDateTime T0 = LocalDateTime.of(2024, 3, 1, 10, 0);
    /**
     * Static, so JUnit creates it once before setUp and every test shares it; the test reads
     * practices.json from it and also uses it as an inbox directory.
     */
    @TempDir
    static Path lifeDir;
    private static RepositoryBase repository;
    private static JdbcTemplate jdbc;
    /**
     * JUnit makes a new test instance per method by default, so these start empty each time and
     * the addHeader calls in service() do not pile up across tests.
     */
    private final HttpHeaders headers = new HttpHeaders();
    private final MockHttpServletRequest request = new MockHttpServletRequest();
    private ClickboxService service;

    @BeforeAll
    static void setUp() throws Exception {
        // Set before the server root and stubs are prepared, so the temporary directory is in
        // place before anything starts; the registration test later reads practices.json from this
        // directory.
        System.setProperty("life.stub.dir", lifeDir.toString());
        // Must run before registerDatabase, which edits a file under Config.getServerPath().
        ServerRoot.prepare();
        registerDatabase(true);
        StubsApplication.startOnce();
        // Looks up the data source by the same AIS URL and type that registerDatabase just wrote
        // into the core config.
        DataSource dataSource = ClickboxService.getDataSource(AIS_URL, "CLICKBOX");
        try (Connection connection = dataSource.getConnection()) {
            // Creates the schema from the classpath script on one connection, which
            // try-with-resources closes afterwards.
            ScriptUtils.executeSqlScript(connection, new ClassPathResource("clickbox.sql"));
        }
        repository = new RepositoryBase(dataSource);
        jdbc = new JdbcTemplate(dataSource);
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Takes the entry out again so the shared server root no longer lists this test's
        // database.
        registerDatabase(false);
        System.clearProperty("life.stub.dir");
    }

    /** This test's AIS database entry in the core config of the (shared) server root. */
    private static void registerDatabase(boolean add) throws Exception {
        // The core config lives under bin/core of the server path and holds the list of databases.
        Path coreConfig = Paths.get(Config.getServerPath(), "bin", "core", "cgm.servercore.exe.config");
        // Strips any existing service-test element together with its leading whitespace first, so
        // adding is idempotent: after an interrupted run, or when called twice, the file still
        // ends with at most one entry; with add false this removal is the whole change.
        String xml = new String(Files.readAllBytes(coreConfig), StandardCharsets.UTF_8).replaceAll("\\s*<database id=\"service-test\"[^>]*/>", "");
        if (add) {
            // Inserts the entry just before the closing databases tag; if the file has no such
            // tag, replace finds nothing and no entry is added.
            xml = xml.replace("</databases>", String.format("  <database id=\"service-test\" aisUrl=\"%s\" aisType=\"CLICKBOX\" url=\"%s\" user=\"%s\" password=\"%s\"/>\n  </databases>",
                    AIS_URL, ServerRoot.DB_URL, ServerRoot.DB_USER, ServerRoot.DB_PASSWORD));
        }
        // Written to a temp file in the same directory and then moved over the original, so a
        // reader never sees a half-written config; the same directory keeps both on one file
        // system, which ATOMIC_MOVE needs.
        Path temp = Files.createTempFile(coreConfig.getParent(), ".core", null);
        Files.write(temp, xml.getBytes(StandardCharsets.UTF_8));
        Files.move(temp, coreConfig, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    @BeforeEach
    void service() {
        // Both the HttpHeaders and the mock servlet request carry the AIS URL and type, because
        // some service methods take headers and others take the request.
        headers.set("X-CGM-AISURL", AIS_URL);
        headers.set("X-CGM-AISTYPE", "CLICKBOX");
        request.addHeader("X-CGM-AISURL", AIS_URL);
        request.addHeader("X-CGM-AISTYPE", "CLICKBOX");
        // A fresh LoggedUserService per test, so no logged-in state carries over between tests.
        service = newService(new LoggedUserService());
    }

    /**
     * The settings id "cz" is the same id later passed to updateClickboxInstitutionProperties; the
     * test and production hosts are set so both are present.
     */
    private static ClickboxService newService(LoggedUserService loggedUserService) {
        DistributorClickboxServerSettings settings = new DistributorClickboxServerSettings();
        settings.setId("cz");
        settings.setTest("staging.securemail.example");
        settings.setProd("securemail.example");
        return new ClickboxService(new ShellService(loggedUserService.getShells(), true), true, "", "", loggedUserService, settings);
    }

    @Test
    void messageIsQueuedForTheSchedulerAndRefusedWhenInvalid() throws Exception {
        Institutions institution = institution();
        SendMailRequest mail = mail(institution.getVxinstitutionuid(), "Dobrý den,\nvýsledky v příloze.");
        byte[] content = "%PDF-1.4 výsledky".getBytes(StandardCharsets.UTF_8);
        AttachmentsRequest attachment = new AttachmentsRequest();
        attachment.setRepository("results");
        // The attachment is first stored through ERepositoryService and referenced only by
        // repository name and file id; the queued request below must show it fetched back into a
        // local file.
        attachment.setFileid(new ERepositoryService().putFileToRepository(new MockMultipartFile("file", "vysledky.pdf", "application/pdf", content),
                "results", headers).getBody().getFileId());
        mail.setAttachments(List.of(attachment));

        // ACCEPTED means the mail was only placed in the queue for the scheduler, not sent.
        assertEquals(HttpStatus.ACCEPTED, service.addMessageToQueue(headers, mail, request, null).getStatusCode());

        // The queue is shared with other tests, so the row is found by this mail's random
        // reference inside the raw request bytes.
        Queue queue = repository.getQueueAll().stream().filter(q -> new String(q.getRequest()).contains(mail.getReference())).findFirst().get();
        assertEquals("M", queue.getType());
        assertNotNull(queue.getSkey());
        assertNotNull(queue.getSkeyatt());
        assertNotNull(queue.getRkey());
        SendMailRequest queued = new Gson().fromJson(new String(queue.getRequest()), SendMailRequest.class);
        assertEquals(institution.getInstitutionkey(), queued.getInstitutionkey());
        assertEquals(institution.getEmail(), queued.getSender());
        // The request text was Base64 encoded; the queued copy holds the decoded text with each
        // newline turned into a br tag.
        assertEquals("Dobrý den,<br />výsledky v příloze.", queued.getText());
        AttachmentsRequest fetched = queued.getAttachments().get(0);
        // The fetched copy must hold exactly the uploaded bytes and be marked temporary.
        assertArrayEquals(content, Files.readAllBytes(Paths.get(fetched.getFilepath())));
        assertTrue(fetched.isTemporary());
        // The link map is keyed by the repository file id and maps it back to that same id.
        assertEquals(attachment.getFileid(), queued.getAttachtoerepolinks().get(attachment.getFileid()));
        // The test deletes the temporary copy itself so no file is left behind.
        Files.delete(Paths.get(fetched.getFilepath()));
        // Queueing also writes an outboxinfo row with status N for the reference.
        assertEquals("N", jdbc.queryForObject("SELECT status FROM clickbox.outboxinfo WHERE reference = ?", String.class, mail.getReference()));

        // Reusing a reference that is already queued must be refused with BAD_REQUEST and an error
        // message.
        SendMailRequest again = mail(institution.getVxinstitutionuid(), "x");
        again.setReference(mail.getReference());
        ResponseEntity<?> repeated = service.addMessageToQueue(headers, again, request, null);
        assertEquals(HttpStatus.BAD_REQUEST, repeated.getStatusCode());
        assertTrue(String.valueOf(((Map<String, Object>) repeated.getBody()).get("error")).contains("již existuje"));
        // Empty headers carry no AIS URL or type, so the request is refused.
        assertEquals(HttpStatus.BAD_REQUEST, service.addMessageToQueue(new HttpHeaders(), mail(institution.getVxinstitutionuid(), "x"), request, null).getStatusCode());
        // A random institution UID that was never stored is refused with its own error message.
        ResponseEntity<?> unknown = service.addMessageToQueue(headers, mail(UUID.randomUUID().toString(), "x"), request, null);
        assertEquals(HttpStatus.BAD_REQUEST, unknown.getStatusCode());
        assertTrue(String.valueOf(((Map<String, Object>) unknown.getBody()).get("error")).contains("Neplatné ID instituce"));
    }

    @Test
    void cachedBoxesAreReadWithTheRequestFiltersAndStatusesSetByHand() {
        Institutions institution = institution();
        String uid = institution.getVxinstitutionuid();
        // Inbox metadata is stored as Base64 JSON; the service returns it decoded as a map.
        String metadata = Base64.getEncoder().encodeToString("{\"subject\":\"Výsledky\"}".getBytes(StandardCharsets.UTF_8));
        // inbox() appends the receiver's local part, here the UID, so the references become "in1-"
        // plus uid and "in2-" plus uid.
        repository.addToInbox(inbox(institution.getEmail(), "in1", "lab@x.cz", T0, metadata));
        repository.addToInbox(inbox(institution.getEmail(), "in2", "rtg@x.cz", T0.plusMinutes(5), metadata));
        Outbox outbox = new Outbox();
        outbox.setReference("out-" + uid);
        outbox.setSender(institution.getEmail());
        outbox.setReceiver("lab@x.cz");
        outbox.setStatus(OutboxStatus.NEW);
        repository.addToOutbox(outbox);
        // The outbox row itself is NEW; the SEND entry in outboxinfo at T0 is what the cached
        // outbox must report as "S".
        repository.addToOutboxInfo(outboxInfo(outbox.getReference(), OutboxStatus.SEND, T0), false);

        // The sender filter keeps only the mail from the second sender.
        List<Map<String, Object>> bySender = box(service.getInboxCached(Map.of("vxinstitutionuid", uid, "sender", "rtg@x.cz"), request), "inbox");
        assertEquals(List.of("in2-" + uid), bySender.stream().map(m -> m.get("reference")).collect(Collectors.toList()));
        assertEquals("Výsledky", ((Map<String, Object>) bySender.get(0).get("metadata")).get("subject"));
        // With top 1 only one row comes back, and it is in1, the one dated T0 rather than five
        // minutes later.
        List<Map<String, Object>> oldest = box(service.getInboxCached(Map.of("vxinstitutionuid", uid, "top", "1"), request), "inbox");
        assertEquals("in1-" + uid, oldest.get(0).get("reference"));
        assertEquals(1, oldest.size());
        // A top value that is not a plain number is refused with BAD_REQUEST.
        assertEquals(HttpStatus.BAD_REQUEST, service.getInboxCached(Map.of("vxinstitutionuid", uid, "top", "1;DROP"), request).getStatusCode());

        List<Map<String, Object>> sent = box(service.getOutboxCached(Map.of("vxinstitutionuid", uid, "receiver", "lab@x.cz"), request), "outbox");
        assertEquals("S", sent.get(0).get("status"));

        // A lowercase status is accepted, and the outbox read below shows it stored as "D".
        assertEquals(HttpStatus.OK, service.outboxSetManualStatus(Map.of("reference", outbox.getReference(), "status", "d"), request).getStatusCode());
        assertEquals("D", box(service.getOutboxCached(Map.of("vxinstitutionuid", uid, "reference", outbox.getReference()), request), "outbox").get(0).get("status"));
        // The manual status adds its own outboxinfo row, so since one day before T0 the history
        // holds D and then the earlier S.
        List<Map<String, Object>> infos = box(service.getOutboxInfoCached(Map.of("vxinstitutionuid", uid, "timestamp", T0.minusDays(1).toString()), request), "outboxinfo");
        assertEquals(List.of("D", "S"), infos.stream().map(i -> i.get("status")).collect(Collectors.toList()));
        // An unknown reference gives NOT_FOUND and an unknown status letter gives BAD_REQUEST.
        assertEquals(HttpStatus.NOT_FOUND, service.outboxSetManualStatus(Map.of("reference", "none", "status", "D"), request).getStatusCode());
        assertEquals(HttpStatus.BAD_REQUEST, service.outboxSetManualStatus(Map.of("reference", outbox.getReference(), "status", "X"), request).getStatusCode());

        SendMailRequest read = new SendMailRequest();
        read.setVxinstitutionuid(uid);
        read.setReference("in1-" + uid);
        // Marking in1 as read by the AIS also queues an "R" entry for the scheduler, checked
        // below.
        assertEquals(HttpStatus.ACCEPTED, service.updateMailReadAis(read, request).getStatusCode());
        assertEquals(List.of("in1-" + uid), box(service.getInboxCached(Map.of("vxinstitutionuid", uid, "readais", "true"), request), "inbox")
                .stream().map(m -> m.get("reference")).collect(Collectors.toList()));
        assertTrue(repository.getQueueAll().stream().anyMatch(q -> "R".equals(q.getType()) && new String(q.getRequest()).contains(read.getReference())));
        // Only in2 is still unread, so the new count is 1.
        assertEquals(Map.of("new", 1), service.getNewFromCache(lir(uid, null), request).getBody());
        read.setReference("none");
        // A reference with no inbox row gives NOT_FOUND.
        assertEquals(HttpStatus.NOT_FOUND, service.updateMailReadAis(read, request).getStatusCode());
    }

    @Test
    void institutionIsRegisteredStoredActivatedWithSuperPinAndLoggedInForAnotherServer() throws Exception {
        // register() goes through the service's registration and then updates the repository, so
        // the institution row can be read back here.
        Map<String, Object> registration = register();
        String uid = (String) registration.get("vxinstitutionuid");
        String key = (String) registration.get("institutionkey");

        Institutions stored = repository.getInstitutionByUID(uid).get(0);
        assertTrue(stored.isLifeRegistered());
        assertTrue(stored.isActive());
        assertEquals("1000", stored.getSapid());
        // The registration metadata is kept as Base64 JSON holding sapid and ico.
        assertEquals(Map.of("sapid", "1000", "ico", "12345678"),
                new Gson().fromJson(new String(Base64.getDecoder().decode(stored.getRegistrationMetadata())), Map.class));
        // Registration also writes a per-institution config file holding the key and adds its
        // variables under "config_" plus uid.
        assertEquals(key, Config.getConfigVariable(Config.getInstitutionConfigPath(uid), "institution", "institutionkey"));
        assertTrue(Config.getAllConfigVariables().containsKey("config_" + uid));
        ResponseEntity<?> summary = service.createRegistrationSummary(registration);
        assertEquals(HttpStatus.CREATED, summary.getStatusCode());
        assertEquals(uid, ((Map<String, Object>) summary.getBody()).get("vxinstitutionuid"));

        // The activation key is read from practices.json, which the LIFE service writes in
        // lifeDir.
        Map<String, Object> practices = new Gson().fromJson(new String(Files.readAllBytes(lifeDir.resolve("practices.json")), StandardCharsets.UTF_8), Map.class);
        String activationKey = (String) ((Map<String, Object>) practices.get(uid)).get("activationKey");
        ResponseEntity<?> activation = service.activateInstitution(Map.of("vxinstitutionuid", uid, "institutionkey", key, "activationkey", activationKey), request);
        assertEquals(HttpStatus.OK, activation.getStatusCode());
        Map<String, Object> activated = (Map<String, Object>) activation.getBody();
        assertEquals(true, activated.get("superpin-activated"));
        // The returned document must contain the generated superpin.
        assertTrue(String.valueOf(activated.get("document")).contains((String) activated.get("superpin")));
        assertTrue(repository.getInstitutionByUID(uid).get(0).isLifeActivated());
        assertTrue(repository.getInstitutionByUID(uid).get(0).isSuperpinCreated());

        // the answer as the controller writes it and the scheduler of another server parses it
        String json = new ObjectMapper().writeValueAsString(newService(new LoggedUserService()).callLoginInstitution(lir(uid, key)).getBody());
        LoggedInstitution loggedInstitution = new Gson().fromJson(json, LoggedInstitution.class);
        assertEquals(uid, loggedInstitution.getInstitutionUid());
        // The credential key must parse as a PKCS#8 EC private key and the public key as an X.509
        // EC public key.
        assertNotNull(VxCrypto.createECPrivateKey(Base64.getDecoder().decode(loggedInstitution.getCredentialKey()), "PKCS#8"));
        assertNotNull(VxCrypto.createECPublicKey(Base64.getDecoder().decode(loggedInstitution.getPublicKey()), "X.509"));
        assertNotNull(loggedInstitution.getActivationDate());
        // A JWT is three dot-separated parts.
        assertTrue(loggedInstitution.getJwtToken().split("\\.").length == 3);
        // Logging in with a made-up 32-byte key instead of the one returned at registration gives
        // UNAUTHORIZED.
        assertEquals(HttpStatus.UNAUTHORIZED, newService(new LoggedUserService()).callLoginInstitution(lir(uid,
                Base64.getEncoder().encodeToString(new byte[32]))).getStatusCode());
    }

    @Test
    void propertiesAreWrittenToAndReadFromTheSecureMailService() {
        Map<String, Object> registration = register();
        String uid = (String) registration.get("vxinstitutionuid");
        String key = (String) registration.get("institutionkey");
        Map<String, Object> properties = new HashMap<>(Map.of("vxinstitutionuid", uid, "institutionkey", key, "sapid", "2000", "zarizeni", "Ambulance"));
        // Written twice; the second write must replace sapid instead of adding a second value, so
        // the read below holds only 2001.
        assertEquals(HttpStatus.OK, service.updateClickboxInstitutionProperties(properties, "cz").getStatusCode());
        properties.put("sapid", "2001");
        assertEquals(HttpStatus.OK, service.updateClickboxInstitutionProperties(properties, "cz").getStatusCode());

        ResponseEntity<?> read = service.getClickboxInstitutionProperties(lir(uid, null), request, true);
        Map<String, String> values = Arrays.stream((ClickboxPropertyDto[]) read.getBody())
                .collect(Collectors.toMap(ClickboxPropertyDto::getProperty, ClickboxPropertyDto::getValue));
        assertEquals(Map.of("sapid", "2001", "zarizeni", "Ambulance"), values);
        // The full property listing comes back as XML text.
        assertTrue(String.valueOf(service.getClickboxInstitutionPropertiesAll().getBody()).contains("<value>Ambulance</value>"));
        assertTrue(((Map<String, Object>) service.getSSO(lir(uid, key), true).getBody()).containsKey("sso"));
    }

    @Test
    void generatedEmailIsFreeInTheSecureMailService() {
        // A generated address is eight lowercase letters at the registration domain and must not
        // yet exist in the secure-mail service.
        String email = (String) ((Map<String, Object>) service.institutionEmailGenerate().getBody()).get("email");
        assertTrue(email.matches("[a-z]{8}@registration\\.example"), email);
        LoginInstitutionRequest lir = lir(null, null);
        lir.setEmail(email);
        assertEquals(Map.of("exists", false), service.institutionExists(lir).getBody());
    }

    @Test
    void participantsAreUpsertedByCgmNumber() {
        // nanoTime modulo 10^8 gives up to eight digits, so each run uses a fresh number; for
        // example 123456789012 gives 56789012 and the number 01356789012.
        String cgmNumber = "013" + (System.nanoTime() % 100000000L);
        service.updatePD(participant(cgmNumber, "old@x.cz"), request);
        service.updatePD(participant(cgmNumber, "new@x.cz"), request);
        List<Participants> stored = repository.getParticipantsByCgmnumber(cgmNumber);
        // Two updates with the same CGM number leave one row holding the later email.
        assertEquals(1, stored.size());
        assertEquals("new@x.cz", stored.get(0).getEmail());
    }

    @Test
    void configIsExportedImportedAndItsDirectoriesChanged() throws Exception {
        String uid = UUID.randomUUID().toString();
        String copy = UUID.randomUUID().toString();
        // Creates the config file directly, without registration, so the test can export it.
        Config.createInstitutionDefaultConfigFile("1000", "01300000001", uid, "a2V5", "a@x.cz", "cs", "true", null, null, "1");
        try {
            // false means export: the answer lists each institution's variables and the clickbox
            // settings.
            ConfigExchange export = service.configExchange(false, new ConfigExchange(), request).getBody();
            Map<String, String> variables = export.getInstitutions().get(uid);
            assertEquals("a@x.cz", variables.get("institution_email"));
            assertTrue(export.getClickbox().containsKey("mode_enableTest"));

            variables.put("institution_language", "en");
            Map<String, String> copied = new HashMap<>(variables);
            copied.put("institution_email", "b@x.cz");
            ConfigExchange imported = new ConfigExchange();
            // Import changes the language of the existing UID and adds a second UID that did not
            // exist before; the answer shows both.
            imported.setInstitutions(Map.of(uid, variables, copy, copied));
            ConfigExchange result = service.configExchange(true, imported, request).getBody();
            assertEquals("en", result.getInstitutions().get(uid).get("institution_language"));
            assertEquals("b@x.cz", result.getInstitutions().get(copy).get("institution_email"));

            ConfigDirectories directories = new ConfigDirectories();
            directories.setVxinstitutionuid(uid);
            directories.setInbox(lifeDir.toString());
            assertEquals(HttpStatus.OK, service.configDirectoriesChange(directories).getStatusCode());
            assertEquals(lifeDir.toString(), Config.getConfigVariable(Config.getInstitutionConfigPath(uid), "dir", "inbox"));
            // A UID without a config file gives NOT_FOUND.
            directories.setVxinstitutionuid(UUID.randomUUID().toString());
            assertEquals(HttpStatus.NOT_FOUND, service.configDirectoriesChange(directories).getStatusCode());

            Institutions status = new Institutions();
            status.setVxinstitutionuid(uid);
            // A status without active set removes the config file and its variables; setting
            // active to true restores them with the imported language still in place.
            assertEquals(HttpStatus.OK, service.changeInstitutionStatus(status).getStatusCode());
            assertFalse(Files.exists(Config.getInstitutionConfigPath(uid)));
            assertFalse(Config.getAllConfigVariables().containsKey("config_" + uid));
            status.setActive(true);
            assertEquals(HttpStatus.OK, service.changeInstitutionStatus(status).getStatusCode());
            assertEquals("en", Config.getConfigVariable(Config.getInstitutionConfigPath(uid), "institution", "language"));
            assertTrue(Config.getAllConfigVariables().containsKey("config_" + uid));
        } finally {
            for (String id : List.of(uid, copy)) {
                // Both UIDs are cleaned even when an assertion failed; the test expects null from
                // cleanInstitution, and any leftover copy with the .removed suffix is deleted.
                assertNull(ClickboxService.cleanInstitution(id));
                Files.deleteIfExists(Paths.get(Config.getInstitutionConfigPath(id) + ".removed"));
            }
        }
    }

    /** Registration as the controller runs it without a central server. */
    private Map<String, Object> register() {
        // A random email makes each registration a new institution; the map is mutable because the
        // service receives it as its request body.
        Map<String, Object> practice = new HashMap<>(Map.of("countrycode", "CZ", "name", "Ordinace", "ico", "12345678", "sapid", "1000",
                "email", UUID.randomUUID() + "@registration.example"));
        ResponseEntity<?> response = service.institutionRegistration(practice, headers);
        assertEquals(HttpStatus.CREATED, response.getStatusCode());
        service.updateRepositoryInstitutionData(response.getBody(), headers);
        return (Map<String, Object>) response.getBody();
    }

    /**
     * Asserts OK and returns the named list from the response body, such as inbox, outbox or
     * outboxinfo.
     */
    private static List<Map<String, Object>> box(ResponseEntity<?> response, String name) {
        assertEquals(HttpStatus.OK, response.getStatusCode());
        return ((Map<String, List<Map<String, Object>>>) response.getBody()).get(name);
    }

    /**
     * Stored directly in the repository, bypassing registration; the email's local part is the
     * UID, which inbox() turns into the reference suffix.
     */
    private static Institutions institution() {
        Institutions institution = new Institutions();
        institution.setVxinstitutionuid(UUID.randomUUID().toString());
        institution.setInstitutionkey("a2V5");
        institution.setEmail(institution.getVxinstitutionuid() + "@registration.example");
        institution.setActive(true);
        repository.addToInstitutions(institution);
        return institution;
    }

    /**
     * The text is Base64 encoded, the form in which the service receives it and decodes it.
     */
    private static SendMailRequest mail(String uid, String text) {
        SendMailRequest mail = new SendMailRequest();
        mail.setReference(UUID.randomUUID().toString());
        mail.setVxinstitutionuid(uid);
        mail.setReceiver("lab@x.cz");
        mail.setText(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
        return mail;
    }

    private static Inbox inbox(String receiver, String reference, String sender, LocalDateTime date, String metadata) {
        Inbox inbox = new Inbox();
        // The suffix is the receiver's local part, so references stay unique per institution in
        // the shared database.
        inbox.setReference(reference + "-" + receiver.split("@")[0]);
        inbox.setSender(sender);
        inbox.setReceiver(receiver);
        inbox.setDate(date);
        inbox.setMetadata(metadata);
        return inbox;
    }

    private static OutboxInfo outboxInfo(String reference, OutboxStatus status, LocalDateTime date) {
        OutboxInfo outboxInfo = new OutboxInfo();
        outboxInfo.setReference(reference);
        outboxInfo.setStatus(status);
        outboxInfo.setStatusDate(date);
        return outboxInfo;
    }

    /**
     * Either value may be null when the called method does not need it.
     */
    private static LoginInstitutionRequest lir(String uid, String key) {
        LoginInstitutionRequest lir = new LoginInstitutionRequest();
        lir.setVxinstitutionuid(uid);
        lir.setInstitutionkey(key);
        return lir;
    }

    /**
     * Marked as test data so these participants are kept apart from real ones.
     */
    private static Participants participant(String cgmNumber, String email) {
        Participants participants = new Participants();
        participants.setCgmnumber(cgmNumber);
        participants.setEmail(email);
        participants.setTest(true);
        return participants;
    }
}

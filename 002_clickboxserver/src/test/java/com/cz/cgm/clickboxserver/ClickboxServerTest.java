/*
 * Runs the embedded server end to end against the stubs, one Firebird database and two JDBC
 * databases, calling the scheduler's runOut and runIn directly and checking results in the
 * databases, Firebird tables, institution folders and HTTP answers. setUp creates both schemas,
 * adds both databases to the shared core config, saves and overrides three clickbox settings and
 * then starts the stubs. tearDown removes the database entries, writes the saved settings back and
 * deletes the Firebird rows the message test added. Tests share static state (the lazily
 * registered institution, the two JdbcTemplates, the stub folder with practices.json), so queue
 * items and registrations left by one test can be seen by the next. Every request goes through
 * post or get, which add the AIS headers.
 */
package com.cz.cgm.clickboxserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.firebird.MedicusConnector;
import com.cz.cgm.clickboxserver.scheduler.ClickboxScheduler;
import com.cz.cgm.clickboxserver.service.LoggedUserService;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.Answers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import stubs.StubsApplication;

/**
 * The running server (embedded, with the stand-ins): its controller's endpoints over HTTP, and its scheduler's cycles
 * (runOut/runIn, the methods Spring schedules; here the test calls them instead of the timer) between two institutions
 * registered with the LIFE stand-in through /clickbox/institution-register:
 * A in the Medicus AIS (Firebird stand-in, its clickbox schema in a second PostgreSQL database,
 * -Dclickbox.medicus.db.url/user/password), B in a CLICKBOX AIS.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ClickboxServerTest {

    /**
     * Sent as X-CGM-AISURL and written as aisUrl of entry b; MEDICUS_URL plays the same part for
     * entry a and also opens the connections in firebird().
     */
    static final String AIS_URL = "localhost/clickbox-scheduler-test";
    static final String MEDICUS_URL = "firebird://localhost/3050:/var/lib/firebird/3.0/data/medicus.fdb";
    private static final Path CORE_CONFIG = Paths.get(Config.getServerPath(), "bin", "core", "cgm.servercore.exe.config");
    /**
     * One temporary folder for the whole class, being static, handed to the LIFE stub through the
     * life.stub.dir property.
     */
    @TempDir
    static Path lifeDir;
    /**
     * Keys are String[] pairs of section and name; arrays compare by identity, so the map is only
     * iterated, never looked up, and SAVED reuses the same array objects as its keys.
     */
    private static final Map<String[], String> SETTINGS = Map.of(new String[]{"timer", "clickbox"}, "1", new String[]{"timer", "grinder"}, "1",
            new String[]{"mode", "standalone"}, "1");
    /**
     * The value each SETTINGS entry had before setUp overrode it, written back in tearDown.
     */
    private static final Map<String[], String> SAVED = new HashMap<>();
    /**
     * dbA holds the clickbox schema of institution A (Medicus side), dbB that of the CLICKBOX AIS;
     * both are built by database() with clickbox.sql.
     */
    private static JdbcTemplate dbA;
    private static JdbcTemplate dbB;
    private static Map<String, Object> institution;
    /** what the test adds to the Medicus stand-in's database */
    private static long medinetOutId;
    /**
     * Reference of B's answer; tearDown deletes the MEDINETIN row whose DATA_CB contains it.
     */
    private static String answerReference;

    /** No timer: the test runs the cycles. */
    @MockBean(answer = Answers.RETURNS_DEEP_STUBS)
    TaskScheduler taskScheduler;
    /**
     * The context's scheduler bean; the tests call runOut and runIn on it directly, and one test
     * changes its private fields by reflection.
     */
    @Autowired
    ClickboxScheduler scheduler;
    @Autowired
    LoggedUserService loggedUserService;
    @Autowired
    TestRestTemplate rest;

    @BeforeAll
    static void setUp() throws Exception {
        // Set before prepare() and before the stubs start; register() later reads practices.json
        // from this folder.
        System.setProperty("life.stub.dir", lifeDir.toString());
        ServerRoot.prepare();
        // Each call runs clickbox.sql on its database before the core config points the server at
        // it.
        dbA = database(ServerRoot.MEDICUS_DB_URL, ServerRoot.MEDICUS_DB_USER, ServerRoot.MEDICUS_DB_PASSWORD);
        dbB = database(ServerRoot.DB_URL, ServerRoot.DB_USER, ServerRoot.DB_PASSWORD);
        registerDatabases(true);
        // short timers (mail download and participant directory every second cycle); standalone: received files go to the inbox folders
        SETTINGS.forEach((name, value) -> SAVED.put(name, Config.getConfigVariable(Config.getClickboxConfigPath(), name[0], name[1])));
        settings(SETTINGS);
        StubsApplication.startOnce();
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Reverse of setUp: config entries out, settings restored, then the Firebird rows inserted
        // or caused by the message test removed.
        registerDatabases(false);
        settings(SAVED);
        firebird("DELETE FROM MEDINETOUT WHERE ID = ?", medinetOutId);
        firebird("DELETE FROM MEDINETIN WHERE DATA_CB CONTAINING ?", answerReference);
    }

    private static void settings(Map<String[], String> settings) {
        // Writes each value with modifyConfigProperty; called with SETTINGS to override and with
        // SAVED to restore.
        settings.forEach((name, value) -> Config.modifyConfigProperty(Config.getClickboxConfigPath(), name[0], name[1], value));
    }

    private static JdbcTemplate database(String url, String user, String password) throws Exception {
        // DriverManagerDataSource opens a new connection for each use, so the script's connection
        // is closed right away and the JdbcTemplate gets fresh ones.
        DataSource dataSource = new DriverManagerDataSource(url, user, password);
        try (Connection connection = dataSource.getConnection()) {
            ScriptUtils.executeSqlScript(connection, new ClassPathResource("clickbox.sql"));
        }
        return new JdbcTemplate(dataSource);
    }

    /** The two AIS databases of this test in the core config of the (shared) server root. */
    private static void registerDatabases(boolean add) throws Exception {
        // Strips earlier scheduler-test-a and -b entries with their leading whitespace first, so
        // both adding and removing start from a config without them and repeated runs never
        // duplicate them.
        String xml = new String(Files.readAllBytes(CORE_CONFIG), StandardCharsets.UTF_8).replaceAll("\\s*<database id=\"scheduler-test-[ab]\"[^>]*/>", "");
        if (add) {
            // Both entries go right before the closing databases tag; a config without that tag
            // gets nothing added.
            xml = xml.replace("</databases>", entry("a", MEDICUS_URL, "MEDICUS", (DriverManagerDataSource) dbA.getDataSource())
                    + entry("b", AIS_URL, "CLICKBOX", (DriverManagerDataSource) dbB.getDataSource()) + "\n  </databases>");
        }
        // Written to a temp file in the same folder and moved with ATOMIC_MOVE, which needs both
        // on one file store, so the server never reads a half-written config.
        Path temp = Files.createTempFile(CORE_CONFIG.getParent(), ".core", null);
        Files.write(temp, xml.getBytes(StandardCharsets.UTF_8));
        Files.move(temp, CORE_CONFIG, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static String entry(String id, String aisUrl, String aisType, DriverManagerDataSource db) {
        // For id "a" this yields a database element with id scheduler-test-a, aisType MEDICUS and
        // the url, user and password of dbA's own data source.
        return String.format("\n    <database id=\"scheduler-test-%s\" aisUrl=\"%s\" aisType=\"%s\" url=\"%s\" user=\"%s\" password=\"%s\"/>",
                id, aisUrl, aisType, db.getUrl(), db.getUsername(), db.getPassword());
    }

    @Test
    void filesMessagesMedicusAndReadStatusTravelBetweenTwoInstitutions() throws Exception {
        // A is registered under the Medicus AIS URL and type, B under the CLICKBOX ones, matching
        // the two core config entries added in setUp.
        Map<String, Object> a = register(MEDICUS_URL, "MEDICUS");
        Map<String, Object> b = register(AIS_URL, "CLICKBOX");
        String uidA = (String) a.get("vxinstitutionuid");
        String uidB = (String) b.get("vxinstitutionuid");
        // first cycles: both institutions log in, the participant directory learns them
        cycles(3);

        // A (a Medicus surgery): a DASTA file in its outbox folder and a MEDINETOUT message to B
        String dasta = new String(Files.readAllBytes(Paths.get("src/test/resources/dasta/ds3.xml")), StandardCharsets.UTF_8)
                .replace("01300000001", (String) a.get("cgmnumber")).replace("01300000002", (String) b.get("cgmnumber"));
        // The sample's two CGM numbers are replaced with A's and B's, so the file goes from A to
        // B; it is written into A's configured outbox folder.
        Files.write(Paths.get(Config.getConfigVariable(Config.getInstitutionConfigPath(uidA), "dir", "outbox"), "RLL00001.xml"),
                dasta.getBytes(StandardCharsets.UTF_8));
        String medicusReference = UUID.randomUUID().toString();
        // Current time in milliseconds serves as a unique MEDINETOUT ID; tearDown deletes the row
        // by it.
        medinetOutId = System.currentTimeMillis();
        // The Medicus text is Base64 of CP1250 bytes, while B's answer below is Base64 of UTF-8
        // through base64().
        Map<String, Object> medicusMail = Map.of("reference", medicusReference, "vxinstitutionuid", uidA, "receiver", b.get("email"),
                "senderfirstname", "MUDr. Jan", "senderlastname", "Novák", "subject", "Žádanka", "text",
                Base64.getEncoder().encodeToString("Prosíme o vyšetření.".getBytes("CP1250")));
        // STAV starts at 0; after the cycles the test expects 11.
        firebird("INSERT INTO MEDINETOUT (ID, STAV, DATA_CB) VALUES (?, 0, ?)", medinetOutId, new Gson().toJson(medicusMail));
        // B answers through /mail-send
        answerReference = UUID.randomUUID().toString();
        Map<String, Object> answer = Map.of("reference", answerReference, "vxinstitutionuid", uidB, "receiver", a.get("email"),
                "subject", "Výsledky", "text", base64("Dobrý den, výsledky zasíláme."));
        // /mail-send only accepts the answer with 202; the cycles carry it to A.
        assertEquals(HttpStatus.ACCEPTED, post("/mail-send", answer, AIS_URL, "CLICKBOX").getStatusCode());

        Path inboxB = Paths.get(Config.getConfigVariable(Config.getInstitutionConfigPath(uidB), "dir", "inbox"));
        // Up to six cycle pairs, until all three hold together: B's inbox has the DASTA row for
        // B's address and the Medicus mail, and MEDINETIN has B's answer.
        cycles(6, () -> count(dbB, "SELECT count(*) FROM clickbox.inbox WHERE receiver = ? AND dasta", b.get("email")) == 1
                && count(dbB, "SELECT count(*) FROM clickbox.inbox WHERE reference = ?", medicusReference) == 1 && medinetIn(answerReference));

        // the file, decrypted, in B's inbox folder; the Medicus message sent (MEDINETOUT state set); the answer in A's inbox and MEDINETIN
        try (Stream<Path> files = Files.walk(inboxB)) {
            // Files.walk searches subfolders too; the arrived file must equal the text written to
            // A's outbox, and get() fails the test if no file of that name came.
            assertEquals(dasta, Files.readString(files.filter(p -> p.getFileName().toString().equals("RLL00001.xml")).findFirst().get()));
        }
        // firebird() returns the column as text, hence the string "11".
        assertEquals("11", firebird("SELECT STAV FROM MEDINETOUT WHERE ID = ?", medinetOutId));
        assertEquals(1, count(dbA, "SELECT count(*) FROM clickbox.inbox WHERE reference = ?", answerReference));
        // B's AIS reads what came and went in the standalone boxes
        assertTrue(post("/standalone-inbox-get-cached", Map.of(), AIS_URL, "CLICKBOX").getBody().get("inbox").toString().contains(medicusReference));
        assertTrue(post("/standalone-outbox-get-cached", Map.of(), AIS_URL, "CLICKBOX").getBody().get("outbox").toString().contains(answerReference));
        // A's outbox: both its messages, and B's delivery notes in outboxinfo
        cycles(4, () -> count(dbA, "SELECT count(DISTINCT i.reference) FROM clickbox.outboxinfo i JOIN clickbox.outbox o ON o.reference = i.reference"
                + " WHERE o.sender = ? AND i.status = 'D'", a.get("email")) == 2);

        // B reads the Medicus message: the read status travels back through the queue to the secure-mail server
        Map<String, Object> read = Map.of("reference", medicusReference, "vxinstitutionuid", uidB);
        assertEquals(HttpStatus.ACCEPTED, post("/mail-update-read-ais", read, AIS_URL, "CLICKBOX").getStatusCode());
        // The read date must be set within two pairs, and no 'R' item may be left behind
        // afterwards.
        cycles(2, () -> count(dbB, "SELECT count(*) FROM clickbox.inbox WHERE reference = ? AND read_date IS NOT NULL", medicusReference) == 1);
        assertEquals(0, count(dbB, "SELECT count(*) FROM clickbox.queue WHERE type = 'R'"));
    }

    @Test
    void queuedTariffChangeCleansTheInstitutionOnlyWhenItGoesToTheDeactivationTariff() throws Exception {
        // The properties map overrides register's defaults; here only the starting tariff, 11.
        String uid = (String) register(AIS_URL, "CLICKBOX", Map.of("tarif", "11")).get("vxinstitutionuid");
        cycles(1); // logs the institution in and writes its tariff to the secure-mail server
        // contract-tarif answers 200 at once; the change itself is done by the following runOut.
        assertEquals(HttpStatus.OK, post("/contract-tarif", tariff(uid, "99")).getStatusCode());
        scheduler.runOut();
        // Tariff 99 makes that out cycle remove the institution's config path.
        assertFalse(Files.exists(Config.getInstitutionConfigPath(uid)));
        // taken back, and out of the deactivation tariff: it stays
        assertEquals(HttpStatus.OK, post("/institution-status-change", Map.of("vxinstitutionuid", uid, "active", true)).getStatusCode());
        assertEquals(HttpStatus.OK, post("/contract-tarif", tariff(uid, "11")).getStatusCode());
        scheduler.runOut();
        // Reactivated first, then moved to tariff 11: the path stays, and no 'T' item is left, so
        // the out cycle consumed both queued changes.
        assertTrue(Files.exists(Config.getInstitutionConfigPath(uid)));
        assertEquals(0, count(dbB, "SELECT count(*) FROM clickbox.queue WHERE type = 'T'"));
    }

    private static Map<String, Object> tariff(String uid, String tarif) {
        return Map.of("action", "CREATE", "corporateAccountSapId", "1000200", "lifeInstitutionUid", uid, "tarif", tarif);
    }

    @Test
    void readStatusTheSecureMailServerRefusesDoesNotStopTheQueue() throws Exception {
        String uid = (String) institution().get("vxinstitutionuid");
        scheduler.runOut(); // the institution logs in
        String unknown = UUID.randomUUID().toString();
        // The request column holds UTF-8 bytes of JSON with a uid the server knows and a random
        // reference the secure-mail server does not.
        dbB.update("INSERT INTO clickbox.queue (type, request) VALUES ('R', ?)",
                new Gson().toJson(Map.of("vxinstitutionuid", uid, "reference", unknown)).getBytes(StandardCharsets.UTF_8));
        // A 'G' item with no request sits behind it; its removal shows the failing item does not
        // block the rest of the queue.
        dbB.update("INSERT INTO clickbox.queue (type) VALUES ('G')");
        // the secure-mail server does not know the mail: the item is given up after three attempts, the directory refreshed
        for (int i = 0; i < 3; i++) scheduler.runOut();
        assertEquals(0, count(dbB, "SELECT count(*) FROM clickbox.queue WHERE type = 'G'"));
        // convert_from turns the bytea request back into text so LIKE can find the random
        // reference.
        assertEquals(0, count(dbB, "SELECT count(*) FROM clickbox.queue WHERE convert_from(request, 'UTF8') LIKE ?", "%" + unknown + "%"));
    }

    @Test
    void distributorConfigMissingAtStartIsTakenFromTheNextRefresh() {
        ReflectionTestUtils.setField(scheduler, "distributorClickboxConfig", null); // neither the distributor nor the default answered at start
        // Both private fields are set by reflection; the test passes only if this single runIn,
        // with runDISTRIBUTOR at 0, fills the config again.
        ReflectionTestUtils.setField(scheduler, "runDISTRIBUTOR", 0);
        scheduler.runIn();
        assertNotNull(ReflectionTestUtils.getField(scheduler, "distributorClickboxConfig"));
    }

    @Test
    void schedulerStartsBeforeClickboxConfigExists() throws Exception {
        Path config = Config.getClickboxConfigPath();
        // The config is moved aside, not deleted, and moved back in finally so later tests find
        // it; the test passes if init() throws nothing.
        Path aside = Files.move(config, config.resolveSibling("clickbox.config.aside"));
        try {
            new ClickboxScheduler("1.0.0", loggedUserService).init(); // the first cycle makes the config
        } finally {
            Files.move(aside, config);
        }
    }

    @Test
    void institutionQueriesAnswerFromTheAisDatabaseAndTheSecureMailService() throws Exception {
        Map<String, Object> institution = institution();
        Map<String, Object> login = login(institution);
        assertEquals(institution.get("cgmnumber"), post("/institution-status", login).getBody().get("cgmnumber"));
        // An unknown uid is answered with 400.
        assertEquals(HttpStatus.BAD_REQUEST, post("/institution-status", Map.of("vxinstitutionuid", UUID.randomUUID().toString())).getStatusCode());
        assertEquals(true, post("/account-check", login).getBody().get("exists"));
        // size comes back as the string "0" and new as the number 0; a fresh institution has no
        // mail.
        assertEquals("0", post("/inbox-size", login).getBody().get("size"));
        assertEquals(0, post("/inbox-new", login).getBody().get("new"));
        // At least one, not exactly one: every registration uses sapid 1000, and other tests may
        // have registered more.
        assertTrue((Integer) get("/institution-sapid-count?sapid=1000", Map.class).get("count") >= 1);
        assertTrue(get("/institution-get-local-active", String.class).contains((String) institution.get("vxinstitutionuid")));
        // containsValue only checks that the institution's e-mail appears among the answer's
        // values.
        assertTrue(post("/institution-activate-link", login).getBody().containsValue(institution.get("email")));
    }

    @Test
    void cacheSynchronizationIsQueuedForTheOutCycle() throws Exception {
        String uid = (String) institution().get("vxinstitutionuid");
        // The count before is read first because other tests may leave queue items behind.
        int queued = (Integer) post("/queue-count", Map.of()).getBody().get("count");
        assertEquals(HttpStatus.ACCEPTED, post("/cache-synchronize", Map.of("vxinstitutionuid", uid)).getStatusCode());
        assertEquals(queued + 1, post("/queue-count", Map.of()).getBody().get("count"));
        assertEquals(1, count(dbB, "SELECT count(*) FROM clickbox.queue WHERE type = 'C'"));
        // An unknown uid is refused with 400.
        assertEquals(HttpStatus.BAD_REQUEST, post("/cache-synchronize", Map.of("vxinstitutionuid", UUID.randomUUID().toString())).getStatusCode());
        scheduler.runOut();
        assertEquals(0, count(dbB, "SELECT count(*) FROM clickbox.queue WHERE type = 'C'"));
    }

    @Test
    void asyncJobsAreDoneByTheOutCycleAndAnswerTheirState() throws Exception {
        Map<String, Object> institution = institution();
        Map<String, Object> update = post("/institution-properties-update-async", Map.of("vxinstitutionuid", institution.get("vxinstitutionuid"),
                "institutionkey", institution.get("institutionkey"), "zarizeni", "Ordinace Brno")).getBody();
        Map<String, Object> refresh = post("/participants-refresh-async", Map.of()).getBody();
        // Starting a job answers status 301 for the update and 401 for the refresh, each with a
        // uid to poll.
        assertEquals(List.of("301", "401"), List.of(update.get("status"), refresh.get("status")));
        cycles(1); // the out cycle does the jobs, the in cycle writes module-alive (its first tick)
        // done: the answer of the job, once
        ResponseEntity<String> updated = rest.exchange("/institution-properties-update-async?uid=" + update.get("uid"), HttpMethod.GET,
                new HttpEntity<>(headers(AIS_URL, "CLICKBOX")), String.class);
        assertEquals(HttpStatus.CREATED, updated.getStatusCode());
        assertTrue(updated.getBody().contains("Ordinace Brno"));
        // The refresh job answers a map holding only the participants version now in the clickbox
        // config.
        assertEquals(Map.of("version", Config.getConfigVariable(Config.getClickboxConfigPath(), "version", "participants")),
                new Gson().fromJson(rest.getForObject("/participants-refresh-async?uid=" + refresh.get("uid"), String.class), Map.class));
        assertEquals(true, get("/module-alive-async", Map.class).get("life"));
    }

    @Test
    void moduleAliveProbesLifeSecureMailAndNcc() {
        Map<String, Object> alive = post("/module-alive", Map.of()).getBody();
        // All three probes must answer true against the stubs.
        assertEquals(List.of(true, true, true), List.of(alive.get("life"), alive.get("clickbox"), alive.get("nevilcc")));
        assertEquals(HttpStatus.OK, rest.exchange("/life-clickbox-alive", HttpMethod.GET, new HttpEntity<>(headers(AIS_URL, "CLICKBOX")), String.class).getStatusCode());
        assertEquals("1.0.0", get("/war-version", Map.class).get("version"));
    }

    @Test
    void nccAnswersTariffsAndTakesAnOrganisationChangeThroughTheQueue() throws Exception {
        String uid = (String) institution().get("vxinstitutionuid");
        // For that ICO and sapid the tariff list holds one entry, "11".
        assertEquals(List.of("11"), get("/ico-tarif-check?ico=25802461&sapid=1000200", Map.class).get("tarif"));
        assertEquals(true, get("/nkc-module", Map.class).get("alive"));
        assertEquals(HttpStatus.OK, post("/ncc-key-status-report", Map.of()).getStatusCode());
        assertEquals(HttpStatus.OK, post("/contract-organisation-change", Map.of("institution", uid, "oldsapid", "1000", "newsapid", "1000200",
                "ico", "25802461")).getStatusCode());
        // The organisation change is queued as an 'O' item whose JSON request names the
        // institution.
        assertEquals(1, count(dbB, "SELECT count(*) FROM clickbox.queue WHERE type = 'O' AND convert_from(request, 'UTF8') LIKE ?", "%" + uid + "%"));
    }

    @Test
    void grinderAndStandaloneQueueAnswer() {
        assertTrue(get("/grinder-refresh", Map.class).containsKey("version"));
        assertEquals(Config.getConfigVariable(Config.getClickboxConfigPath(), "version", "participants"), get("/grinder-get", Map.class).get("version"));
        assertTrue(post("/grinder-ask", Map.of()).getBody().containsKey("version"));
        assertTrue(post("/standalone-queue-get-cached", Map.of()).getBody().containsKey("queue"));
        // A timestamp in the future is refused with 400.
        assertEquals(HttpStatus.BAD_REQUEST, post("/standalone-remove-cached", Map.of("timestamp", "2099-01-01T00:00:00")).getStatusCode());
    }

    @Test
    void externalAttachmentIsKeptUntilDeletedAndAFreeAddressIsGenerated() {
        String reference = UUID.randomUUID().toString();
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("reference", reference);
        // ByteArrayResource has no file name of its own, and the multipart part needs one to be
        // sent as the file zprava.pdf.
        form.add("file", new ByteArrayResource("%PDF-1.4".getBytes(StandardCharsets.US_ASCII)) {
            @Override
            public String getFilename() {
                return "zprava.pdf";
            }
        });
        // No AIS headers here: the form goes as multipart with the template's defaults.
        assertEquals(HttpStatus.CREATED, rest.exchange("/external-api/attachment", HttpMethod.PUT, new HttpEntity<>(form), String.class).getStatusCode());
        HttpEntity<Map<String, String>> delete = new HttpEntity<>(Map.of("reference", reference, "filename", "zprava.pdf"), headers(AIS_URL, "CLICKBOX"));
        assertEquals(HttpStatus.OK, rest.exchange("/external-api/attachment", HttpMethod.DELETE, delete, String.class).getStatusCode());
        // The second delete finds nothing and answers 410, which shows the first one removed the
        // attachment.
        assertEquals(HttpStatus.GONE, rest.exchange("/external-api/attachment", HttpMethod.DELETE, delete, String.class).getStatusCode());
        // Only the shape of the generated address is checked: lowercase letters, @, then lowercase
        // letters and dots.
        assertTrue(String.valueOf(get("/institution-email-generate", Map.class).get("email")).matches("[a-z]+@[a-z.]+"));
    }

    /** An activated institution of the CLICKBOX AIS for the endpoint tests. */
    private Map<String, Object> institution() throws Exception {
        // Static, so one registration serves every test of the class although JUnit makes a new
        // instance per test; the first caller registers it.
        if (Objects.isNull(institution)) institution = register(AIS_URL, "CLICKBOX");
        return institution;
    }

    private static Map<String, Object> login(Map<String, Object> institution) {
        // The three fields the institution endpoints check, taken from the register answer.
        return Map.of("vxinstitutionuid", institution.get("vxinstitutionuid"), "institutionkey", institution.get("institutionkey"),
                "email", institution.get("email"));
    }

    private Map<String, Object> register(String aisUrl, String aisType) throws Exception {
        return register(aisUrl, aisType, Map.of());
    }

    private Map<String, Object> register(String aisUrl, String aisType, Map<String, Object> properties) throws Exception {
        // Copied into a HashMap because Map.of is immutable; properties then overwrite the
        // defaults, and the random e-mail keeps registrations apart.
        Map<String, Object> practice = new HashMap<>(Map.of("countrycode", "CZ", "name", "Ordinace " + aisType, "ico", "12345678",
                "sapid", "1000", "email", UUID.randomUUID() + "@registration.example"));
        practice.putAll(properties);
        ResponseEntity<Map> response = post("/institution-register", practice, aisUrl, aisType);
        assertEquals(HttpStatus.CREATED, response.getStatusCode());
        Map<String, Object> institution = response.getBody();
        // activation with the key LIFE sends the practice (the stand-in keeps it with the practice)
        Map<String, Map<String, Object>> practices = new Gson().fromJson(Files.readString(lifeDir.resolve("practices.json")), Map.class);
        Map<String, Object> activation = Map.of("vxinstitutionuid", institution.get("vxinstitutionuid"), "institutionkey", institution.get("institutionkey"),
                "activationkey", practices.get(institution.get("vxinstitutionuid")).get("activationKey"));
        // Activation must answer 200; the method returns the register answer, not the activation
        // one.
        assertEquals(HttpStatus.OK, post("/institution-activate", activation, aisUrl, aisType).getStatusCode());
        return institution;
    }

    private ResponseEntity<Map> post(String path, Object body) {
        return post(path, body, AIS_URL, "CLICKBOX");
    }

    private ResponseEntity<Map> post(String path, Object body, String aisUrl, String aisType) {
        // The body is sent as JSON with the AIS headers, and the answer is read as a Map.
        return rest.postForEntity(path, new HttpEntity<>(body, headers(aisUrl, aisType)), Map.class);
    }

    private <T> T get(String path, Class<T> type) {
        // Any status but 200 fails the test.
        ResponseEntity<T> response = rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers(AIS_URL, "CLICKBOX")), type);
        assertEquals(HttpStatus.OK, response.getStatusCode());
        return response.getBody();
    }

    private static HttpHeaders headers(String aisUrl, String aisType) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-CGM-AISURL", aisUrl);
        headers.set("X-CGM-AISTYPE", aisType);
        headers.set("X-CGM-INVOKE", "1"); // production institutions: the participant directory (cached in each AIS) is that of production
        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    }

    /** Out and in cycles as the timer runs them, until the condition holds (at most n pairs). */
    private void cycles(int n, BooleanSupplier done) {
        // The condition is checked before each pair, so n is an upper bound: with n = 6 and the
        // condition true after two pairs only two run, and if it holds from the start none run.
        for (int i = 0; i < n && !done.getAsBoolean(); i++) cycles(1);
        // Checked once more after the loop, so running out of pairs fails the test.
        assertTrue(done.getAsBoolean());
    }

    private void cycles(int n) {
        for (int i = 0; i < n; i++) {
            // Each pair runs the out cycle, then the in cycle.
            scheduler.runOut();
            scheduler.runIn();
        }
    }

    private static int count(JdbcTemplate db, String sql, Object... args) {
        // Every query passed here is a count, read as an Integer.
        return db.queryForObject(sql, Integer.class, args);
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * True when the count, read as text, is anything but "0".
     */
    private static boolean medinetIn(String reference) {
        return !firebird("SELECT count(*) FROM MEDINETIN WHERE DATA_CB CONTAINING ?", reference).equals("0");
    }

    private static String firebird(String sql, Object... args) {
        // A new Firebird connection per call through MedicusConnector, closed together with the
        // statement.
        try (Connection connection = new MedicusConnector(MEDICUS_URL).getFBConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // JDBC parameters are numbered from 1.
            for (int i = 0; i < args.length; i++) statement.setObject(i + 1, args[i]);
            // execute() returns false for INSERT, UPDATE and DELETE, which then give an empty
            // string.
            if (!statement.execute()) return "";
            try (ResultSet result = statement.getResultSet()) {
                // Only the first column of the first row, as text; no row gives an empty string.
                return result.next() ? String.valueOf(result.getObject(1)) : "";
            }
        } catch (Exception e) {
            // Checked exceptions are wrapped so the helper works in static setup and teardown and
            // inside the BooleanSupplier lambdas.
            throw new IllegalStateException(e);
        }
    }
}

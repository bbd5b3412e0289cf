package com.cz.cgm.clickboxserver.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cz.cgm.clickboxserver.ServerRoot;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.firebird.MedicusConnector;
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
import java.util.Map;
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
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.scheduling.TaskScheduler;

import stubs.StubsApplication;

/**
 * The running server's scheduler cycles (runOut/runIn, the methods Spring schedules; here the test calls them instead of
 * the timer) between two institutions registered with the LIFE stand-in through /clickbox/institution-register:
 * A in the Medicus AIS (Firebird stand-in, its clickbox schema in a second PostgreSQL database,
 * -Dclickbox.medicus.db.url/user/password), B in a CLICKBOX AIS.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ClickboxSchedulerTest {

    static final String AIS_URL = "localhost/clickbox-scheduler-test";
    static final String MEDICUS_URL = "firebird://localhost/3050:/var/lib/firebird/3.0/data/medicus.fdb";
    private static final Path CORE_CONFIG = Paths.get(Config.getServerPath(), "bin", "core", "cgm.servercore.exe.config");
    @TempDir
    static Path lifeDir;
    private static final Map<String[], String> SETTINGS = Map.of(new String[]{"timer", "clickbox"}, "1", new String[]{"timer", "grinder"}, "1",
            new String[]{"mode", "standalone"}, "1");
    private static final Map<String[], String> SAVED = new HashMap<>();
    private static JdbcTemplate dbA;
    private static JdbcTemplate dbB;

    /** No timer: the test runs the cycles. */
    @MockBean(answer = Answers.RETURNS_DEEP_STUBS)
    TaskScheduler taskScheduler;
    @Autowired
    ClickboxScheduler scheduler;
    @Autowired
    TestRestTemplate rest;

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("life.stub.dir", lifeDir.toString());
        ServerRoot.prepare();
        dbA = database(System.getProperty("clickbox.medicus.db.url", "jdbc:postgresql://localhost:5432/clickbox_medicus"),
                System.getProperty("clickbox.medicus.db.user", "clickbox_medicus"), System.getProperty("clickbox.medicus.db.password", "clickbox_medicus"));
        dbB = database(System.getProperty("clickbox.db.url", "jdbc:postgresql://localhost:5432/clickbox"),
                System.getProperty("clickbox.db.user", "clickbox"), System.getProperty("clickbox.db.password", "clickbox"));
        registerDatabases(true);
        // short timers (mail download and participant directory every second cycle); standalone: received files go to the inbox folders
        SETTINGS.forEach((name, value) -> SAVED.put(name, Config.getConfigVariable(Config.getClickboxConfigPath(), name[0], name[1])));
        settings(SETTINGS);
        StubsApplication.startOnce();
    }

    @AfterAll
    static void tearDown() throws Exception {
        registerDatabases(false);
        settings(SAVED);
    }

    private static void settings(Map<String[], String> settings) {
        settings.forEach((name, value) -> Config.modifyConfigProperty(Config.getClickboxConfigPath(), name[0], name[1], value));
    }

    private static JdbcTemplate database(String url, String user, String password) throws Exception {
        DataSource dataSource = new DriverManagerDataSource(url, user, password);
        try (Connection connection = dataSource.getConnection()) {
            ScriptUtils.executeSqlScript(connection, new ClassPathResource("clickbox.sql"));
        }
        return new JdbcTemplate(dataSource);
    }

    /** The two AIS databases of this test in the core config of the (shared) server root. */
    private static void registerDatabases(boolean add) throws Exception {
        String xml = new String(Files.readAllBytes(CORE_CONFIG), StandardCharsets.UTF_8).replaceAll("\\s*<database id=\"scheduler-test-[ab]\"[^>]*/>", "");
        if (add) {
            xml = xml.replace("</databases>", entry("a", MEDICUS_URL, "MEDICUS", (DriverManagerDataSource) dbA.getDataSource())
                    + entry("b", AIS_URL, "CLICKBOX", (DriverManagerDataSource) dbB.getDataSource()) + "\n  </databases>");
        }
        Path temp = Files.createTempFile(CORE_CONFIG.getParent(), ".core", null);
        Files.write(temp, xml.getBytes(StandardCharsets.UTF_8));
        Files.move(temp, CORE_CONFIG, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static String entry(String id, String aisUrl, String aisType, DriverManagerDataSource db) {
        return String.format("\n    <database id=\"scheduler-test-%s\" aisUrl=\"%s\" aisType=\"%s\" url=\"%s\" user=\"%s\" password=\"%s\"/>",
                id, aisUrl, aisType, db.getUrl(), db.getUsername(), db.getPassword());
    }

    @Test
    void filesMessagesMedicusAndReadStatusTravelBetweenTwoInstitutions() throws Exception {
        Map<String, Object> a = register(MEDICUS_URL, "MEDICUS");
        Map<String, Object> b = register(AIS_URL, "CLICKBOX");
        String uidA = (String) a.get("vxinstitutionuid");
        String uidB = (String) b.get("vxinstitutionuid");
        // first cycles: both institutions log in, the participant directory learns them
        cycles(3, () -> false);

        // A (a Medicus surgery): a DASTA file in its outbox folder and a MEDINETOUT message to B
        String dasta = new String(Files.readAllBytes(Paths.get("src/test/resources/dasta/ds3.xml")), StandardCharsets.UTF_8)
                .replace("01300000001", (String) a.get("cgmnumber")).replace("01300000002", (String) b.get("cgmnumber"));
        Files.write(Paths.get(Config.getConfigVariable(Config.getInstitutionConfigPath(uidA), "dir", "outbox"), "RLL00001.xml"),
                dasta.getBytes(StandardCharsets.UTF_8));
        String medicusReference = UUID.randomUUID().toString();
        long medinetOutId = System.currentTimeMillis();
        Map<String, Object> medicusMail = Map.of("reference", medicusReference, "vxinstitutionuid", uidA, "receiver", b.get("email"),
                "senderfirstname", "MUDr. Jan", "senderlastname", "Novák", "subject", "Žádanka", "text",
                Base64.getEncoder().encodeToString("Prosíme o vyšetření.".getBytes("CP1250")));
        firebird("INSERT INTO MEDINETOUT (ID, STAV, DATA_CB) VALUES (?, 0, ?)", medinetOutId, new Gson().toJson(medicusMail));
        // B answers through /mail-send
        String answerReference = UUID.randomUUID().toString();
        Map<String, Object> answer = Map.of("reference", answerReference, "vxinstitutionuid", uidB, "receiver", a.get("email"),
                "subject", "Výsledky", "text", base64("Dobrý den, výsledky zasíláme."));
        assertEquals(HttpStatus.ACCEPTED, post("/mail-send", answer, AIS_URL, "CLICKBOX").getStatusCode());

        Path inboxB = Paths.get(Config.getConfigVariable(Config.getInstitutionConfigPath(uidB), "dir", "inbox"));
        cycles(6, () -> count(dbB, "SELECT count(*) FROM clickbox.inbox WHERE receiver = ? AND dasta", b.get("email")) == 1
                && count(dbB, "SELECT count(*) FROM clickbox.inbox WHERE reference = ?", medicusReference) == 1 && medinetIn(answerReference));

        // the file, decrypted, in B's inbox folder; the Medicus message sent (MEDINETOUT state set); the answer in A's inbox and MEDINETIN
        try (Stream<Path> files = Files.walk(inboxB)) {
            assertEquals(dasta, Files.readString(files.filter(p -> p.getFileName().toString().equals("RLL00001.xml")).findFirst().get()));
        }
        assertEquals("11", firebird("SELECT STAV FROM MEDINETOUT WHERE ID = ?", medinetOutId));
        assertEquals(1, count(dbA, "SELECT count(*) FROM clickbox.inbox WHERE reference = ?", answerReference));
        // A's outbox: both its messages, and B's delivery notes in outboxinfo
        cycles(4, () -> count(dbA, "SELECT count(DISTINCT i.reference) FROM clickbox.outboxinfo i JOIN clickbox.outbox o ON o.reference = i.reference"
                + " WHERE o.sender = ? AND i.status = 'D'", a.get("email")) == 2);

        // B reads the Medicus message: the read status travels back through the queue to the secure-mail server
        Map<String, Object> read = Map.of("reference", medicusReference, "vxinstitutionuid", uidB);
        assertEquals(HttpStatus.ACCEPTED, post("/mail-update-read-ais", read, AIS_URL, "CLICKBOX").getStatusCode());
        cycles(2, () -> count(dbB, "SELECT count(*) FROM clickbox.inbox WHERE reference = ? AND read_date IS NOT NULL", medicusReference) == 1);
        assertEquals(0, count(dbB, "SELECT count(*) FROM clickbox.queue WHERE type = 'R'"));
    }

    private Map<String, Object> register(String aisUrl, String aisType) throws Exception {
        Map<String, Object> practice = new HashMap<>(Map.of("countrycode", "CZ", "name", "Ordinace " + aisType, "ico", "12345678",
                "sapid", "1000", "email", UUID.randomUUID() + "@registration.example"));
        ResponseEntity<Map> response = post("/institution-register", practice, aisUrl, aisType);
        assertEquals(HttpStatus.CREATED, response.getStatusCode());
        Map<String, Object> institution = response.getBody();
        // activation with the key LIFE sends the practice (the stand-in keeps it with the practice)
        Map<String, Map<String, Object>> practices = new Gson().fromJson(Files.readString(lifeDir.resolve("practices.json")), Map.class);
        Map<String, Object> activation = Map.of("vxinstitutionuid", institution.get("vxinstitutionuid"), "institutionkey", institution.get("institutionkey"),
                "activationkey", practices.get(institution.get("vxinstitutionuid")).get("activationKey"));
        assertEquals(HttpStatus.OK, post("/institution-activate", activation, aisUrl, aisType).getStatusCode());
        return institution;
    }

    private ResponseEntity<Map> post(String path, Object body, String aisUrl, String aisType) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-CGM-AISURL", aisUrl);
        headers.set("X-CGM-AISTYPE", aisType);
        headers.set("X-CGM-INVOKE", "1"); // production institutions: the participant directory (cached in each AIS) is that of production
        return rest.postForEntity(path, new HttpEntity<>(body, headers), Map.class);
    }

    /** Out and in cycles as the timer runs them, until the condition holds (at most n pairs). */
    private void cycles(int n, BooleanSupplier done) {
        for (int i = 0; i < n && !done.getAsBoolean(); i++) {
            scheduler.runOut();
            scheduler.runIn();
        }
        assertTrue(n == 3 || done.getAsBoolean());
    }

    private static int count(JdbcTemplate db, String sql, Object... args) {
        return db.queryForObject(sql, Integer.class, args);
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean medinetIn(String reference) {
        return !firebird("SELECT count(*) FROM MEDINETIN WHERE DATA_CB CONTAINING ?", reference).equals("0");
    }

    private static String firebird(String sql, Object... args) {
        try (Connection connection = new MedicusConnector(MEDICUS_URL).getFBConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) statement.setObject(i + 1, args[i]);
            if (!statement.execute()) return "";
            try (ResultSet result = statement.getResultSet()) {
                return result.next() ? String.valueOf(result.getObject(1)) : "";
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Integration tests for GrinderConnector and ParticipantDirectory. setUp prepares the server root,
 * starts StubsApplication once and runs clickbox.sql on the PostgreSQL database. The tests
 * register an institution's properties over HTTP, then download or rebuild the participant
 * directory. They check the directory XML, the participants version in the clickbox config and the
 * participants table. The download test reads the version before and after
 * downloadParticipantDirectory, while another test expects the version to stay equal to what
 * grinderGet reports. The unzip test works only on local temp files.
 */
package com.cz.cgm.clickboxserver.grinder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxserver.ServerRoot;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.repository.ClickboxFileService;
import com.cz.cgm.clickboxserver.repository.dto.Participant;
import com.cz.cgm.clickboxserver.repository.dto.Participants;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;

import java.nio.charset.StandardCharsets;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.web.client.RestTemplate;

import stubs.StubsApplication;

class GrinderConnectorTest {

    /**
     * Base of the secure-mail REST endpoints that signInWithProperties posts the login and the
     * properties to.
     */
    private static final String MAIL_URL = "https://staging.securemail.example/clickbox/rest";
    /**
     * Built once in setUp and shared; the download test wraps it in a RepositoryBase for caching
     * and lookup.
     */
    private static DriverManagerDataSource dataSource;

    @BeforeAll
    static void setUp() throws Exception {
        ServerRoot.prepare();
        StubsApplication.startOnce();
        dataSource = new DriverManagerDataSource(ServerRoot.DB_URL, ServerRoot.DB_USER, ServerRoot.DB_PASSWORD);
        try (Connection connection = dataSource.getConnection()) {
            // The clickbox schema must exist before any test, because cacheParticipants and the
            // participant queries run against it.
            ScriptUtils.executeSqlScript(connection, new ClassPathResource("clickbox.sql"));
        }
    }

    @Test
    void directoryIsDownloadedWithNewVersionAndCachedIntoParticipants() throws Exception {
        // The nanoTime remainder gives up to eight digits, so each run signs in a new participant.
        // For example, nanoTime 12345678901234 leaves 78901234, which gives 01378901234. A smaller
        // remainder is not zero-padded, so the number can be shorter.
        String cgmNumber = "013" + (System.nanoTime() % 100000000L);
        String email = cgmNumber + "@mail.example";
        // The ico property is sent as bracketed list text. The asserts further down look for its
        // value as a single <ico> element.
        signInWithProperties(UUID.randomUUID().toString(), cgmNumber, email, "[25802461]", "pracoviště Brno");
        // The version is read before downloading so the assert can require that it grew.
        long version = Long.parseLong(Config.getConfigVariable(Config.getClickboxConfigPath(), "version", "participants"));

        new GrinderConnector().downloadParticipantDirectory();
        RepositoryBase repositoryBase = new RepositoryBase(dataSource);
        // cacheParticipants copies the downloaded directory into the participants table through
        // repositoryBase. The getParticipantsByEmail asserts read it back from there.
        GrinderConnector.cacheParticipants(repositoryBase);

        assertTrue(Long.parseLong(Config.getConfigVariable(Config.getClickboxConfigPath(), "version", "participants")) > version);
        String directory = new String(Files.readAllBytes(GrinderConnector.getParticipantsPath()), StandardCharsets.UTF_8);
        assertTrue(directory.contains("<cgmnumber>" + cgmNumber + "</cgmnumber>"));
        assertTrue(directory.contains("<ico>25802461</ico>"));
        // the lookup ClickboxFileService does for a sender of an outbox file
        Participant participant = ClickboxFileService.getParticipantInfo(cgmNumber, null, null, null, Files.readAllBytes(GrinderConnector.getParticipantsPath()));
        assertEquals(email, participant.getClickbox().getEmail());
        // false selects non-test participants; a test participant is found only with true.
        List<Participants> found = repositoryBase.getParticipantsByEmail(email, false);
        assertEquals(1, found.size());
        assertEquals(cgmNumber, found.get(0).getCgmnumber());
        assertEquals("pracoviště Brno", found.get(0).getPracoviste());
    }

    @Test
    void unchangedDirectoryKeepsItsVersion() {
        // No participant changes between the download and the grinderGet call. The stored version
        // must therefore equal the version field of grinderGet's JSON body.
        new GrinderConnector().downloadParticipantDirectory();
        String version = Config.getConfigVariable(Config.getClickboxConfigPath(), "version", "participants");
        assertEquals(version, String.valueOf(((Map<?, ?>) new GrinderConnector().grinderGet().getBody()).get("version")));
    }

    @Test
    void directoryIsBuiltFromTheClickboxPropertiesOfAllInstitutions() throws Exception {
        String cgmNumber = "014" + (System.nanoTime() % 100000000L);
        signInWithProperties(UUID.randomUUID().toString(), cgmNumber, cgmNumber + "@mail.example", "[12345679, 25802461]", "ambulance");

        // refreshParticipantDirectory builds the directory from the properties stored for each
        // institution. getParticipantsFile then serves the resulting bytes.
        ParticipantDirectory.refreshParticipantDirectory(new ClickboxRestApiService(new ShellService(new HashMap<>(), true), true, "", new RestTemplate(), null), null);

        String directory = new String(ParticipantDirectory.getParticipantsFile().getBody(), StandardCharsets.UTF_8);
        // The exact indentation and newlines are part of the match. Both ico values of the list
        // become separate <ico> elements in input order, between cgmnumber and pracoviste.
        assertTrue(directory.contains("<cgmnumber>" + cgmNumber + "</cgmnumber>\n      <ico>12345679</ico>\n      <ico>25802461</ico>\n"
                + "      <pracoviste>ambulance</pracoviste>"));
    }

    @Test
    void unzipWritesEntriesByNameAndRefusesPathsLeavingTheFolder() throws Exception {
        Path dir = Files.createTempDirectory("unzip");
        // The entry name becomes the file name inside dir, unchanged and without an added
        // extension.
        GrinderConnector.unzipFile(zip("c0ffee-id", "smlouva"), dir, null, null, null);
        assertEquals("smlouva", Files.readString(dir.resolve("c0ffee-id")));
        // An entry named with ../ resolves outside dir, so unzipFile must throw IOException
        // instead of writing it.
        assertThrows(IOException.class, () -> GrinderConnector.unzipFile(zip("../escape", "x"), dir, null, null, null));
    }

    private static Path zip(String entry, String content) throws IOException {
        // Each call makes a new temp zip, so the two unzip calls never read the same archive.
        Path zip = Files.createTempFile("grinder", ".zip");
        // Closing the stream in try-with-resources finishes the zip's central directory before the
        // path is returned.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return zip;
    }

    /** An institution signs in to the secure-mail stand-in (which trusts the LIFE token's claims) and stores its properties. */
    private static void signInWithProperties(String uid, String cgmNumber, String email, String ico, String pracoviste) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        // The claims carry the subject uid, cgm number and email, plus an expiry 600 seconds from
        // now. They also hold a freshly generated 256-bit EC public key in Base64.
        String claims = String.format("{\"sub\":\"%s\",\"cgmNumber\":\"%s\",\"email\":\"%s\",\"exp\":%d,\"credentialPublicKey\":\"%s\"}", uid, cgmNumber, email,
                Instant.now().getEpochSecond() + 600, Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded()));
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        HttpHeaders login = new HttpHeaders();
        // The token is the header part, a dot, the claims part and a final dot with an empty
        // signature. Both parts are URL-safe Base64 without padding.
        login.set("Authorization", url.encodeToString("{\"alg\":\"none\"}".getBytes()) + "." + url.encodeToString(claims.getBytes()) + ".");
        RestTemplate restTemplate = new RestTemplate();
        // Only the name=value part before the first semicolon of Set-Cookie is kept. It is sent
        // back as the Cookie header of the property request.
        String cookie = restTemplate.postForEntity(MAIL_URL + "/authentication/login-life-user", new HttpEntity<>(login), String.class)
                .getHeaders().getFirst(HttpHeaders.SET_COOKIE).split(";")[0];
        HttpHeaders headers = new HttpHeaders();
        headers.set("Cookie", cookie);
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The properties go as a JSON list of property/value maps, one each for ico and
        // pracoviste.
        restTemplate.postForEntity(MAIL_URL + "/user/clickbox-property", new HttpEntity<>(List.of(Map.of("property", "ico", "value", ico),
                Map.of("property", "pracoviste", "value", pracoviste)), headers), String.class);
    }
}

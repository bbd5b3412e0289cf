/*
 * Checks that the embedded server refuses clients without the right certificate once the core
 * config asks for client authentication. It still answers a call made through
 * ServerUtils.sendToArmyCentral. Before the tests the shared server root is prepared, the stubs
 * are started and needClientAuth is written as 1 into the core config; afterwards it is written
 * back as 0, so other test classes using the same root find it off. Refusal is tried over plain
 * HttpsURLConnection objects, once with no client key and once with a key from a throwaway
 * keystore.
 */
package com.cz.cgm.clickboxserver;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cz.cgm.clickboxserver.army.CentralServerExchange;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.core.ServerUtils;
import com.cz.cgm.clickboxserver.security.KeyStoreLoader;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

import stubs.StubsApplication;

/** The central server (needClientAuth 1): the embedded server listens on HTTPS and takes only clients with a certificate of data/keystore. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CentralServerTest {

    private static final Path CORE_CONFIG = Paths.get(Config.getServerPath(), "bin", "core", "cgm.servercore.exe.config");
    @LocalServerPort
    int port;

    @BeforeAll
    static void central() throws Exception {
        ServerRoot.prepare();
        StubsApplication.startOnce();
        needClientAuth("1");
    }

    @AfterAll
    static void client() throws IOException {
        needClientAuth("0");
    }

    private static void needClientAuth(String value) throws IOException {
        // Replaces only a single-digit value of the needClientAuth entry and keeps the captured
        // key=... value= prefix through $1, so value="0" becomes value="1"; if the entry is
        // missing or its value has more digits, the file is written back unchanged.
        Files.writeString(CORE_CONFIG, Files.readString(CORE_CONFIG).replaceAll("(key=\"needClientAuth\" value=)\"\\d\"", "$1\"" + value + "\""));
    }

    @Test
    void tunnelAnswersOnlyAClientWithTheKeystoresCertificate() throws Exception {
        String url = "https://localhost:" + port + "/clickbox/central-request";
        HttpHeaders headers = new HttpHeaders();
        // The header names the address the central forwards to, and the reply body is that
        // service's answer, which is why the company name is checked.
        headers.set(CentralServerExchange.TARGET_URL, "https://ares.gov.cz/ekonomicke-subjekty-v-be/rest/ekonomicke-subjekty/04829166");
        // as a client server calls its central
        String company = (String) ServerUtils.sendToArmyCentral(headers, null, url, "/central-request", HttpMethod.GET).getBody();
        assertTrue(company.contains("Poliklinika Olomouc"));

        // no certificate, or one the keystore does not hold: refused
        KeyStore keystore = KeyStoreLoader.readStore(Paths.get(Config.getServerPath(), "data", "keystore"));
        // A new keystore whose certificate the server keystore does not hold; it is deleted once
        // both refusals are checked.
        Path other = ServerRoot.newKeyStore("CN=intruder");
        // Two clients: the first has no key material at all, the second offers the intruder's key.
        for (SSLContextBuilder client : List.of(SSLContexts.custom(),
                SSLContexts.custom().loadKeyMaterial(KeyStoreLoader.readStore(other), KeyStoreLoader.PASSWORD.toCharArray()))) {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            // Both trust the server keystore, so a failure can only come from the server refusing
            // the client, not from the client rejecting the server certificate.
            connection.setSSLSocketFactory(client.loadTrustMaterial(keystore, null).build().getSocketFactory());
            // getResponseCode opens the connection, so a refused handshake shows up here as an
            // IOException (SSLException is one).
            assertThrows(IOException.class, connection::getResponseCode);
        }
        Files.delete(other);
    }
}

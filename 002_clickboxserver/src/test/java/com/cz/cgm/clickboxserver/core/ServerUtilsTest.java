/*
 * Tests ServerUtils.whiteList on mock requests that carry a client certificate, and
 * createCookiesMap on Set-Cookie style strings. requestWith puts a keystore certificate into the
 * request attribute that servlet containers use for client certificates. A certificate from the
 * server's own keystore passes. A request without a certificate, or with one from a freshly made
 * keystore, throws ForbiddenServletException.
 */
package com.cz.cgm.clickboxserver.core;

import com.cz.cgm.clickboxserver.ServerRoot;
import com.cz.cgm.clickboxserver.army.dispatcher.ForbiddenServletException;
import com.cz.cgm.clickboxserver.security.KeyStoreLoader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerUtilsTest {

    /**
     * Uses only the certificate under the first alias of the store.
     */
    private static MockHttpServletRequest requestWith(KeyStore store) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/clickbox/central-request");
        request.setAttribute("javax.servlet.request.X509Certificate",
                new X509Certificate[]{(X509Certificate) store.getCertificate(store.aliases().nextElement())});
        return request;
    }

    @Test
    void whiteListAcceptsOnlyTheClientCertificatesOfTheKeystore() throws Exception {
        Path root = ServerRoot.prepare();
        // The server keystore is data/keystore under the root that prepare returns.
        assertTrue(ServerUtils.whiteList(requestWith(KeyStoreLoader.readStore(root.resolve("data").resolve("keystore")))));

        assertThrows(ForbiddenServletException.class, () -> ServerUtils.whiteList(new MockHttpServletRequest()));
        // A separate keystore with another subject; it is deleted in finally even when the
        // assertion fails.
        Path foreign = ServerRoot.newKeyStore("CN=intruder");
        try {
            MockHttpServletRequest request = requestWith(KeyStoreLoader.readStore(foreign));
            assertThrows(ForbiddenServletException.class, () -> ServerUtils.whiteList(request));
        } finally {
            Files.delete(foreign);
        }
    }

    @Test
    void cookiesMapKeepsOneExpiryOfSeveralCookies() {
        // Each of the two cookies carries its own Expires attribute.
        Map<String, String> cookies = ServerUtils.createCookiesMap(List.of(
                "JSESSIONID=abc123; Path=/clickbox; Expires=Thu, 01 Jan 2026 10:00:00 GMT",
                "route=1; Path=/; Expires=Fri, 02 Jan 2026 10:00:00 GMT"));
        assertEquals("abc123", cookies.get("JSESSIONID"));
        // The map holds name=value pairs plus a single Expires key, because a map keeps one value
        // per key.
        assertTrue(cookies.containsKey("Expires"));
    }
}

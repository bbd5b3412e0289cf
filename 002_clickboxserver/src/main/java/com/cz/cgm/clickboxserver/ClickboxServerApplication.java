/*
 * Starts the Spring Boot application with scheduling enabled, either standalone through main or as
 * a WAR in a servlet container through configure. On a central server, where the core
 * configuration sets add/needClientAuth to 1, it also switches the embedded web server to HTTPS.
 * That server then requires a client certificate taken from the module's key store; on any other
 * setting the server factory is left as it was.
 */
package com.cz.cgm.clickboxserver;

import com.cz.cgm.clickboxserver.army.WarPathResolver;
import com.cz.cgm.clickboxserver.army.security.RequestSecurityValidatorConfiguration;
import com.cz.cgm.clickboxserver.core.ServerCoreConfig;
import com.cz.cgm.clickboxserver.security.KeyStoreLoader;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.server.Ssl;
import org.springframework.boot.web.server.SslStoreProvider;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class ClickboxServerApplication extends SpringBootServletInitializer {

    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        return application.sources(ClickboxServerApplication.class);
    }

    public static void main(String[] args) {
        SpringApplication.run(ClickboxServerApplication.class, args);
    }

    /**
     * Centrální server (needClientAuth 1): vestavěný server naslouchá na HTTPS s klíčem úložiště data/keystore a vyžaduje
     * certifikát klienta, který úložiště obsahuje (práci hostitele, který WAR jinak provozuje)
     */
    @Bean
    WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> centralServerSsl() {
        return factory -> {
            // The setting is read when the embedded server factory is customized, and any value
            // other than 1 returns without touching SSL.
            if (!ServerCoreConfig.GetCoreConfigVariable("add", "needClientAuth").equals("1")) return;
            Ssl ssl = new Ssl();
            ssl.setKeyStorePassword(KeyStoreLoader.PASSWORD);
            // NEED makes the TLS handshake fail for a client that presents no certificate or one
            // the trust store below does not hold.
            ssl.setClientAuth(Ssl.ClientAuth.NEED);
            factory.setSsl(ssl);
            factory.setSslStoreProvider(new SslStoreProvider() {
                @Override
                public KeyStore getKeyStore() throws Exception {
                    // The server's own key and certificate come from data/keystore under the
                    // server path.
                    return KeyStoreLoader.readStore(new WarPathResolver().getKeyStorePath());
                }

                @Override
                public KeyStore getTrustStore() throws Exception {
                    // The trust store starts as an empty in-memory PKCS12 store and receives only
                    // the certificates that RequestSecurityValidatorConfiguration reads from the
                    // same key store file.
                    KeyStore trustStore = KeyStore.getInstance("PKCS12");
                    trustStore.load(null, null);
                    for (X509Certificate allowed : new RequestSecurityValidatorConfiguration(new WarPathResolver()).getAllowedCertificates()) {
                        // Each alias is the entry count before insertion, so the certificates are
                        // stored as 0, 1, 2 and so on, and the aliases stay unique.
                        trustStore.setCertificateEntry(String.valueOf(trustStore.size()), allowed);
                    }
                    return trustStore;
                }
            });
        };
    }
}

// Stands in for the outside servers the clickbox code calls (the Clickbox secure-mail REST and securefiletransfer
// services, ...): one Spring Boot application on HTTPS 443 for the host names of stubs/hosts, one controller per remote.
package stubs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.MultipartAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.error.ErrorMvcAutoConfiguration;
import org.springframework.boot.web.embedded.tomcat.ConnectorStartFailedException;
import org.springframework.boot.web.server.PortInUseException;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Only the web auto-configuration, so that it also starts inside the test JVM of the clickbox server
 * (whose classpath holds data sources and an application.properties of its own: this app reads stubs.properties).
 */
@SpringBootConfiguration
@ComponentScan
@ImportAutoConfiguration({PropertyPlaceholderAutoConfiguration.class, ServletWebServerFactoryAutoConfiguration.class,
        DispatcherServletAutoConfiguration.class, WebMvcAutoConfiguration.class, HttpMessageConvertersAutoConfiguration.class,
        JacksonAutoConfiguration.class, MultipartAutoConfiguration.class, ErrorMvcAutoConfiguration.class})
public class StubsApplication {

    private static final Logger logger = LoggerFactory.getLogger(StubsApplication.class);

    private static ConfigurableApplicationContext running;

    public static void main(String[] args) throws Exception {
        start(args);
    }

    public static ConfigurableApplicationContext start(String... args) throws Exception {
        StubsCertificate.write();
        Map<String, Object> properties = new HashMap<>();
        properties.put("spring.config.name", "stubs");
        properties.put("spring.main.banner-mode", "off");
        properties.put("server.port", "443");
        properties.put("server.ssl.key-store", StubsCertificate.keyStore().toString());
        properties.put("server.ssl.key-store-type", "PKCS12");
        properties.put("server.ssl.key-store-password", StubsCertificate.PASSWORD);
        properties.put("server.ssl.key-alias", "stubs");
        properties.put("spring.servlet.multipart.max-file-size", "-1");
        properties.put("spring.servlet.multipart.max-request-size", "-1");
        SpringApplication application = new SpringApplication(StubsApplication.class);
        application.setDefaultProperties(properties);
        application.setMainApplicationClass(StubsApplication.class);
        return application.run(args);
    }

    /**
     * For the tests: starts the stand-ins once per JVM (the JVM runs with -Djdk.net.hosts.file=stubs/hosts).
     * Port 443 may be held for a while by another build's tests on this machine: then it waits and tries again.
     */
    public static synchronized void startOnce() throws Exception {
        if (Objects.nonNull(running))
            return;
        StubsCertificate.write();
        System.setProperty("javax.net.ssl.trustStore", StubsCertificate.trustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", StubsCertificate.PASSWORD);
        for (int attempt = 1; ; attempt++) {
            try {
                running = start();
                return;
            } catch (Exception e) {
                if (attempt >= 90 || !portInUse(e))
                    throw e;
                logger.warn("Port 443 nebo 12377 je obsazen, čekám: {}", e.getMessage());
                Thread.sleep(2000);
            }
        }
    }

    private static boolean portInUse(Throwable e) {
        while (Objects.nonNull(e) && !(e instanceof PortInUseException) && !(e instanceof ConnectorStartFailedException))
            e = e.getCause();
        return Objects.nonNull(e);
    }
}

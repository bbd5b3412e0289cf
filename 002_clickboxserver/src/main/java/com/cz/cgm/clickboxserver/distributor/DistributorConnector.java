/*
 * Calls the distributor REST service and keeps local copies of what it returns.
 * getDistributorVersions and getDistributorVersion forward a request, marked as test or production
 * from the caller's invoke header, and turn failures into responses instead of exceptions. A
 * successful download of the CLICKBOX_SERVERS item is also written to a TEST_ or PROD_ file under
 * the server's distributor data folder. The static readers read those files back:
 * getDistributorClickboxConfig parses the stored JSON, and getClickboxMasterServer and
 * getClickboxServerById pick one server's prod and test URLs out of it.
 */
package com.cz.cgm.clickboxserver.distributor;

import com.cz.cgm.clickboxapi.dto.DistributorClickboxServerSettings;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Distributor: verze produktu CLICKBOX a jejich soubory. Soubor CLICKBOX_SERVERS (seznam serverů Clickbox) se ukládá
 * do data/clickbox/distributor/{TEST|PROD}_CLICKBOX_SERVERS, odkud ho čte getDistributorClickboxConfig.
 */
public class DistributorConnector {

    private static final Logger logger = LoggerFactory.getLogger(DistributorConnector.class);

    private static final String DISTRIBUTOR_URL = "https://distributor.example/distributor/rest";
    private static final String CLICKBOX_SERVERS = "CLICKBOX_SERVERS";

    /**
     * One RestTemplate per connector instance, shared by both remote calls.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    /**
     * The value is sent as the Invoke header. Callers here pass -1 for test and 1 for production,
     * which matches how isTest reads it back.
     */
    public static HttpHeaders createHeadersForDistributor(int invoke) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add("Invoke", String.valueOf(invoke));
        httpHeaders.add("Accept", MediaType.ALL_VALUE);
        return httpHeaders;
    }

    /**
     * Returns the distributor's version list as a raw string, in test or production mode depending
     * on the caller's headers.
     */
    public ResponseEntity<String> getDistributorVersions(HttpHeaders httpHeaders, String productCode) {
        try {
            // RestTemplate expands and encodes {productCode} from the trailing argument.
            return restTemplate.exchange(DISTRIBUTOR_URL + "/versions?productCode={productCode}", HttpMethod.GET,
                    new HttpEntity<>(createHeadersForDistributor(isTest(httpHeaders) ? -1 : 1)), String.class, productCode);
        } catch (HttpStatusCodeException e) {
            // An HTTP error from the distributor is passed through with its own status and body,
            // so a 404 reaches the caller unchanged.
            return new ResponseEntity<>(e.getResponseBodyAsString(), e.getStatusCode());
        } catch (RestClientException e) {
            logger.error("getDistributorVersions - Distributor není dostupný: " + e.getMessage());
            // Connection failures become 503 with a small JSON body holding an error text.
            return new ResponseEntity<>(new Gson().toJson(Collections.singletonMap("error", "Distributor není dostupný")), HttpStatus.SERVICE_UNAVAILABLE);
        }
    }

    public ResponseEntity<Resource> getDistributorVersion(HttpHeaders httpHeaders, String code, String version) {
        // Computed once, so the header that is sent and the file prefix that is written always
        // agree.
        boolean isTest = isTest(httpHeaders);
        try {
            ResponseEntity<byte[]> response = restTemplate.exchange(DISTRIBUTOR_URL + "/version?code={code}&version={version}", HttpMethod.GET,
                    new HttpEntity<>(createHeadersForDistributor(isTest ? -1 : 1)), byte[].class, code, version);
            // Only the CLICKBOX_SERVERS item is kept locally, and only after a 2xx reply with a
            // body. Other codes are just relayed.
            if (response.getStatusCode().is2xxSuccessful() && Objects.nonNull(response.getBody()) && CLICKBOX_SERVERS.equals(code)) {
                Path configFile = getDistributorFile(isTest, CLICKBOX_SERVERS);
                // The folder is created on first use. A write failure falls into the generic
                // catch, so the caller gets 503 even though the download itself succeeded.
                Files.createDirectories(configFile.getParent());
                Files.write(configFile, response.getBody());
            }
            // Headers and status are copied from the distributor reply, so values such as the
            // content type reach the client.
            return new ResponseEntity<>(Objects.isNull(response.getBody()) ? null : new ByteArrayResource(response.getBody()),
                    response.getHeaders(), response.getStatusCode());
        } catch (HttpStatusCodeException e) {
            // Error replies keep their status here but lose their body.
            return new ResponseEntity<>(e.getStatusCode());
        } catch (Exception e) {
            logger.error("getDistributorVersion - nelze stáhnout {} verze {}: {}", code, version, e.getMessage());
            return new ResponseEntity<>(HttpStatus.SERVICE_UNAVAILABLE);
        }
    }

    /**
     * Reads the TEST_version or PROD_version file and trims it. The result is null when the file
     * is absent or unreadable.
     */
    public static String getFileVersion(boolean isTest) {
        String version = readDistributorFile(isTest, "version");
        return Objects.isNull(version) ? null : version.trim();
    }

    /**
     * Returns null when the file is missing, unreadable or not valid JSON for
     * DistributorClickboxConfig, so callers must handle having no configuration.
     */
    public static DistributorClickboxConfig getDistributorClickboxConfig(boolean isTest) {
        String config = readDistributorFile(isTest, CLICKBOX_SERVERS);
        try {
            return Objects.isNull(config) ? null : new Gson().fromJson(config, DistributorClickboxConfig.class);
        } catch (Exception e) {
            logger.error("getDistributorClickboxConfig - chybný soubor {}: {}", CLICKBOX_SERVERS, e.getMessage());
            return null;
        }
    }

    public static DistributorClickboxServerSettings getClickboxMasterServer(DistributorClickboxConfig cfg) {
        // The master field holds the id to look up among the servers.
        return Objects.isNull(cfg) ? null : getClickboxServerById(cfg, cfg.getMaster());
    }

    /**
     * The id match ignores case and skips entries without a url. When ids repeat, the first match
     * wins. The result is a new settings object holding only id, prod and test.
     */
    public static DistributorClickboxServerSettings getClickboxServerById(DistributorClickboxConfig cfg, String serverId) {
        if (Objects.isNull(cfg) || Objects.isNull(cfg.getServers()) || Objects.isNull(serverId)) {
            return null;
        }
        return cfg.getServers().stream()
                .filter(server -> serverId.equalsIgnoreCase(server.getId()) && Objects.nonNull(server.getUrl()))
                .map(server -> {
                    DistributorClickboxServerSettings settings = new DistributorClickboxServerSettings();
                    settings.setId(server.getId());
                    settings.setProd(server.getUrl().getProd());
                    settings.setTest(server.getUrl().getTest());
                    return settings;
                })
                .findFirst().orElse(null);
    }

    // Test, pokud hlavička invoke nenese nezáporné číslo (stejně jako v ClickboxController).
    private static boolean isTest(HttpHeaders httpHeaders) {
        // X-CGM-INVOKE takes precedence over Invoke. A missing header, a negative number or a
        // value that is not an integer all mean test. For example, 0 and " 3 " mean production,
        // while -1 and abc mean test.
        String invoke = Objects.isNull(httpHeaders.getFirst("X-CGM-INVOKE")) ? httpHeaders.getFirst("Invoke") : httpHeaders.getFirst("X-CGM-INVOKE");
        try {
            return Objects.isNull(invoke) || Integer.parseInt(invoke.trim()) < 0;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    private static Path getDistributorFile(boolean isTest, String name) {
        return Paths.get(Config.getServerPath(), "data", "clickbox", "distributor", String.format("%s_%s", isTest ? "TEST" : "PROD", name));
    }

    private static String readDistributorFile(boolean isTest, String name) {
        Path file = getDistributorFile(isTest, name);
        try {
            // The file is decoded as UTF-8. A missing file gives null without logging, while a
            // read error is logged and also gives null.
            return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : null;
        } catch (Exception e) {
            logger.error("Nelze načíst soubor distributora {}: {}", file, e.getMessage());
            return null;
        }
    }
}

/*
 * Tests DistributorConnector against the stub distributor: listing versions, fetching one version,
 * and reading the stored CLICKBOX_SERVERS config back as master server and customer upload
 * settings. The first test follows the scheduler's order before reading the config: list CLICKBOX
 * versions, pick the highest CLICKBOX_SERVERS, fetch it.
 */
package com.cz.cgm.clickboxserver.distributor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cz.cgm.clickboxapi.dto.DistributorClickboxServerSettings;
import com.cz.cgm.clickboxserver.ServerRoot;
import com.google.gson.Gson;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;

import stubs.StubsApplication;

class DistributorConnectorTest {

    @BeforeAll
    static void setUp() throws Exception {
        ServerRoot.prepare();
        StubsApplication.startOnce();
    }

    @Test
    void clickboxServersAreStoredAndReadBackAsMasterServerAndCustomerUploadSettings() {
        // as ClickboxScheduler.getDataFromDistributor: the versions of CLICKBOX, then the file of the highest CLICKBOX_SERVERS
        DistributorConnector distributorConnector = new DistributorConnector();
        HttpHeaders httpHeaders = DistributorConnector.createHeadersForDistributor(-1);
        DistributionVersion[] versions = new Gson().fromJson(distributorConnector.getDistributorVersions(httpHeaders, "CLICKBOX").getBody(), DistributionVersion[].class);
        // Versions are strings compared as longs, so "10" ranks above "9". orElseThrow fails the
        // test when no CLICKBOX_SERVERS entry is listed.
        String lastVersion = Arrays.stream(versions).filter(v -> v.getCode().equals("CLICKBOX_SERVERS"))
                .map(DistributionVersion::getVersion).max((a, b) -> Long.compare(Long.parseLong(a), Long.parseLong(b))).orElseThrow();
        assertEquals(HttpStatus.OK, distributorConnector.getDistributorVersion(httpHeaders, "CLICKBOX_SERVERS", lastVersion).getStatusCode());

        DistributorClickboxConfig config = DistributorConnector.getDistributorClickboxConfig(true);
        DistributorClickboxServerSettings master = DistributorConnector.getClickboxMasterServer(config);
        assertEquals("cz", master.getId());
        assertEquals("staging.securemail.example", master.getTest());
        assertEquals("securemail.example", master.getProd());
        // Customer 1000300 has its own upload settings; 1000100 has none, so null comes back.
        assertEquals("staging.securemail.de.example", DistributorUtils.getCustomerUploadSettings("1000300", config).getTest());
        assertNull(DistributorUtils.getCustomerUploadSettings("1000100", config));
    }

    @Test
    void unknownVersionIsNotFound() {
        // A version the stub does not list gives 404 Not Found.
        assertEquals(HttpStatus.NOT_FOUND, new DistributorConnector().getDistributorVersion(DistributorConnector.createHeadersForDistributor(-1), "CLICKBOX_SERVERS", "999").getStatusCode());
    }
}

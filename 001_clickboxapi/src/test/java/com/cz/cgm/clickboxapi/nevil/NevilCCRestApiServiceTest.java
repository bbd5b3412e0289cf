/*
 * Integration tests for NevilCCRestApiService against the HTTP application started by
 * StubsApplication.startOnce. They cover customer data and tariffs, depositing a contract PDF and
 * reading it back as snapshot, data response and zipped attachment, checksum refusal, tariff
 * change, SAP id replacement and activation keys. The tests share the served state. So the tariff
 * test toggles its value, and the contract test uses random names to find its own deposit.
 */
package com.cz.cgm.clickboxapi.nevil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cz.cgm.clickboxapi.nevil.dto.CustomerDataResponse;
import com.cz.cgm.clickboxapi.nevil.dto.DataResponse;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequest;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequestAction;
import com.cz.cgm.clickboxapi.nevil.dto.DepositDataRequest;
import com.cz.cgm.clickboxapi.nevil.dto.LifeActivationKeyDto;
import com.cz.cgm.clickboxapi.nevil.dto.SapReplaceDto;
import com.cz.cgm.clickboxapi.nevil.dto.SapReplacesRequest;
import com.cz.cgm.clickboxapi.nevil.dto.StoredData;
import com.cz.cgm.clickboxapi.nevil.dto.StoredDataDetails;
import com.cz.cgm.clickboxapi.nevil.util.CheckFileSum;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import stubs.StubsApplication;

class NevilCCRestApiServiceTest {

    /**
     * A plain RestTemplate, so every call is a real HTTP request and 4xx answers reach the tests
     * as HttpClientErrorException.
     */
    private final NevilCCRestApiService nevilCC = new NevilCCRestApiService(true, "", new RestTemplate(), false);

    @BeforeAll
    static void startStubs() throws Exception {
        // Must run before any test, since every call goes over HTTP to this application.
        StubsApplication.startOnce();
    }

    @Test
    void customerDataCarriesTheTariffsOfTheLifeInstitutions() {
        // SAP id 1000200 must carry tariff 11; an unknown SAP id must give a 4xx error rather than
        // empty data.
        assertEquals("11", tarif("1000200"));
        assertThrows(HttpClientErrorException.class, () -> nevilCC.customerData("9999999", new String[]{"CLICKBOX"}));
    }

    @Test
    void depositedContractComesBackAsSnapshotDataResponseAndZippedAttachment() throws Exception {
        // Random content and a random file name keep this deposit apart from others stored by
        // earlier runs or tests.
        byte[] pdf = ("%PDF-1.4 " + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8);
        String name = UUID.randomUUID() + ".pdf";
        // The checksum is taken from the same bytes that are sent, so the deposit must be accepted
        // with 201.
        assertEquals(HttpStatus.CREATED, nevilCC.deposit(nevilCC.createHttpEntityForUpload(contract(name, CheckFileSum.generateChecksum(pdf)), name, pdf)).getStatusCode());

        // Finds this deposit among all contract snapshots of SAP 1000100 by its random attachment
        // name; orElseThrow fails the test if it is absent.
        StoredData snapshot = nevilCC.fetchSnapshots("1000100", "CLICKBOX_CONTRACT").getBody().getStoredDataSnapshots().stream()
                .filter(s -> s.getAttachment().getName().equals(name)).findFirst().orElseThrow();
        // The data response is matched through the snapshot id inside its stored data.
        DataResponse response = nevilCC.dataResponses("1000100").getBody().getDataResponses().stream()
                .filter(r -> r.getStoredData().stream().anyMatch(d -> d.getId().equals(snapshot.getId()))).findFirst().orElseThrow();
        // ContractService reads the IČO from the metadata of the stored data
        assertEquals("12345679", new Gson().fromJson(new String(response.getStoredData().get(0).getMetadata(), StandardCharsets.UTF_8), JsonObject.class)
                .get("ico").getAsString());
        // The attachment arrives as a zip whose first entry is named by the snapshot id and holds
        // the exact PDF bytes.
        try (ZipInputStream zip = new ZipInputStream(nevilCC.attachmentFiles(null, response.getGuid()).getBody().getInputStream())) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals(snapshot.getId(), entry.getName());
            assertArrayEquals(pdf, zip.readAllBytes());
        }
    }

    @Test
    void depositWithWrongChecksumIsRefused() {
        byte[] pdf = "%PDF-1.4".getBytes(StandardCharsets.UTF_8);
        HttpClientErrorException e = assertThrows(HttpClientErrorException.class,
                () -> nevilCC.deposit(nevilCC.createHttpEntityForUpload(contract("x.pdf", CheckFileSum.generateChecksum(new byte[1])), "x.pdf", pdf)));
        assertEquals(HttpStatus.BAD_REQUEST, e.getStatusCode());
    }

    @Test
    void tariffDepositChangesTheCustomerData() {
        // Toggles between 1 and 11 so the deposit always changes the value: if the current tariff
        // is 1 it sets 11, otherwise it sets 1.
        String tarif = "1".equals(tarif("1000100")) ? "11" : "1";
        DataStorageRequest storageRequest = new DataStorageRequest();
        storageRequest.setAction(DataStorageRequestAction.UPDATE);
        storageRequest.setCorporateAccountSapId("1000100");
        storageRequest.setTenantSapId("1000101");
        storageRequest.setLifeInstitutionUid("5d2c1f8e-3b7a-4c61-9a0e-2f4b8c6d1e01");
        storageRequest.setTarif(tarif);
        DepositDataRequest depositDataRequest = new DepositDataRequest();
        depositDataRequest.setSapId("1000100");
        depositDataRequest.setDataType("CLICKBOX_TARIF");
        // Tariff deposits carry no file: the DataStorageRequest is sent as Base64 JSON metadata,
        // and the upload gets a null name and null bytes.
        depositDataRequest.setMetadata(Base64.getEncoder().encodeToString(new Gson().toJson(storageRequest).getBytes(StandardCharsets.UTF_8)));

        assertEquals(HttpStatus.CREATED, nevilCC.deposit(nevilCC.createHttpEntityForUpload(depositDataRequest, null, null)).getStatusCode());
        // Customer data read right after the deposit must already show the new tariff.
        assertEquals(tarif, tarif("1000100"));
    }

    @Test
    void replacedSapIdAnswersItsSuccessor() {
        SapReplacesRequest sapReplacesRequest = new SapReplacesRequest();
        sapReplacesRequest.setSapid("1000300");
        sapReplacesRequest.setIco("75315980");
        // SAP 1000300 with ICO 75315980 must map to successor 1000400 with ICO 04829166, the
        // leading zero kept because the ICO is a string.
        SapReplaceDto replace = nevilCC.loadSapReplaces(sapReplacesRequest).getBody().getSapReplaces().get(0);
        assertEquals("1000400", replace.getSapId());
        assertEquals("04829166", replace.getIco());
    }

    @Test
    void activationKeyRequestReachesNccWithTheAisProperties() throws Exception {
        String uid = UUID.randomUUID().toString();
        // as the controller takes the AIS's request
        LifeActivationKeyDto request = new ObjectMapper().readValue("{\"vxinstitutionuid\":\"" + uid + "\",\"sapid\":\"1000200\",\"ico\":\"25802461\"}",
                LifeActivationKeyDto.class);
        // The lower-case JSON keys must bind to LifeActivationKeyDto through Jackson; the answer
        // must be 201 with an activationKey field.
        ResponseEntity<String> answer = nevilCC.getActivationKey(request);
        assertEquals(HttpStatus.CREATED, answer.getStatusCode());
        String key = new Gson().fromJson(answer.getBody(), JsonObject.class).get("activationKey").getAsString();
        // The key format is four groups of four digits or capitals joined by hyphens, e.g.
        // AB12-CD34-EF56-GH78.
        assertTrue(key.matches("[0-9A-Z]{4}(-[0-9A-Z]{4}){3}"));
        String report = nevilCC.getActivationKeyStatusReport().getBody();
        // The status report must list the new key together with the uid and ICO it was requested
        // for.
        assertTrue(report.contains(key) && report.contains(uid) && report.contains("25802461"));
    }

    /**
     * Reads the tariff of the first life institution of the first tenant from the clickbox member
     * of the customer data JSON; empty lists make get(0) throw.
     */
    private String tarif(String sapId) {
        JsonObject customerData = new Gson().fromJson(nevilCC.customerData(sapId, new String[]{"CLICKBOX"}).getBody(), JsonObject.class);
        CustomerDataResponse clickbox = new Gson().fromJson(customerData.get("clickbox"), CustomerDataResponse.class);
        return clickbox.getTenants().get(0).getLifeInstitutions().get(0).getTarifInfo().getTarif();
    }

    /**
     * Builds a CLICKBOX_CONTRACT deposit for SAP 1000100 with the given file name and checksum.
     * Its Base64 JSON metadata carries the ICO 12345679, which the contract test reads back.
     */
    private static DepositDataRequest contract(String name, String checksum) {
        StoredDataDetails details = new StoredDataDetails();
        details.setChecksum(checksum);
        details.setContentType("application/pdf");
        details.setName(name);
        details.setDescription("CLICKBOX_CONTRACT");
        DepositDataRequest depositDataRequest = new DepositDataRequest();
        depositDataRequest.setSapId("1000100");
        depositDataRequest.setDataType("CLICKBOX_CONTRACT");
        depositDataRequest.setDataDetails(details);
        depositDataRequest.setMetadata(Base64.getEncoder().encodeToString(new Gson().toJson(Map.of("corporateAccountSapId", "1000100", "ico", "12345679"))
                .getBytes(StandardCharsets.UTF_8)));
        return depositDataRequest;
    }
}

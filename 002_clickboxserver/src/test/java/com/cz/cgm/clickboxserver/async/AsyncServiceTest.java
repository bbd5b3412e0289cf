/*
 * Tests the asynchronous request flow of AsyncService: a request is stored under a generated uid,
 * processed the way the scheduler processes it, and its answer fetched. storeRegistration sends a
 * registration through institutionRegisterAsync and returns the uid. process reads back the stored
 * request and headers files, runs AsyncRegistration, and writes the RESPONSE and STATUS files that
 * getAsyncResponse then reports from. The contract test does the same for a contract upload handed
 * to AsyncContractUpload. Every test relies on the stubs started once in setUp and on the per-uid
 * files of AsyncService, whose folder is deleted where a test leaves it behind.
 */
package com.cz.cgm.clickboxserver.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.nevil.NevilCCRestApiService;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequestSignatureInfo;
import com.cz.cgm.clickboxserver.ServerRoot;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.ncc.contract.ContractService;
import com.cz.cgm.clickboxserver.service.ClickboxService;
import com.cz.cgm.clickboxserver.service.LoggedUserService;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockMultipartFile;
import stubs.StubsApplication;

/** Async requests (/institution-register-async, /contract-upload-async) stored, processed as ClickboxScheduler processes them, and answered. */
class AsyncServiceTest {

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own
     * AsyncService. Its getFile and getUid resolve where a uid's files live, so the helpers and
     * the assertions look at the same files.
     */
    private final AsyncService asyncService = new AsyncService();

    /**
     * Runs once for the class. The server root must be prepared and the stubs running before any
     * AsyncService or Config call, and startOnce keeps other test classes from starting the stubs
     * again.
     */
    @BeforeAll
    static void setUp() throws Exception {
        ServerRoot.prepare();
        StubsApplication.startOnce();
    }

    /**
     * These headers are stored with each request and later read back by process. They carry the
     * AIS URL and type of ServerRoot, with Invoke set to -1.
     */
    private static HttpHeaders headers() {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-CGM-AISURL", ServerRoot.AIS_URL);
        headers.set("X-CGM-AISTYPE", ServerRoot.AIS_TYPE);
        headers.set("Invoke", "-1");
        return headers;
    }

    /**
     * Reads one stored JSON file of a uid, chosen by data type and file type, into an untyped map.
     * Gson gives numbers in such a map back as doubles.
     */
    private Map<String, Object> read(String uid, DataTypes dataTypes, FileTypes fileTypes) throws Exception {
        return new Gson().fromJson(new String(Files.readAllBytes(asyncService.getFile(uid, dataTypes.name(), fileTypes.name())), StandardCharsets.UTF_8), Map.class);
    }

    /**
     * Stores a registration request and returns its uid. The body must report status 201 together
     * with the uid of the stored request.
     */
    private String storeRegistration(String name) {
        Map<String, Object> registration = new HashMap<>();
        registration.put("countrycode", "CZ");
        registration.put("name", name);
        // System.nanoTime gives each call its own email address, so repeated registrations differ.
        registration.put("email", "ordinace" + System.nanoTime() + "@example.invalid");
        registration.put("ico", "27082440");
        registration.put("sapid", "1000123");
        registration.put("tarif", "1");
        Map<String, String> status = (Map<String, String>) asyncService.institutionRegisterAsync(registration, headers(), null).getBody();
        assertEquals("201", status.get("status"));
        return status.get("uid");
    }

    /** ClickboxScheduler.doAsyncInstitutionRegistration for one request */
    private void process(String uid, String centralServer) throws Exception {
        Map<String, Object> request = read(uid, DataTypes.REGISTRATION, FileTypes.REQUEST);
        Map<String, Object> headers = read(uid, DataTypes.REGISTRATION, FileTypes.HEADERS);
        // ClickboxService gets the central server address from the caller, so a test can pass an
        // empty one or one that cannot be reached.
        ClickboxService clickboxService = new ClickboxService(new ShellService(new LoggedUserService().getShells(), true), true, "",
                centralServer, new LoggedUserService(), null);
        ResponseEntity response = new AsyncRegistration().institutionRegistration(request, headers, clickboxService, "", centralServer);
        Map<String, String> status = new HashMap<>();
        status.put("uid", uid);
        // A 2xx or 400 result is final: its body goes to the RESPONSE file and status 200 is
        // stored. Any other code writes no response and stores 203 for 503 Service Unavailable and
        // 299 otherwise; the retry test relies on this mapping.
        if (response.getStatusCode().is2xxSuccessful() || response.getStatusCode().equals(HttpStatus.BAD_REQUEST)) {
            Files.write(asyncService.getFile(uid, DataTypes.REGISTRATION.name(), FileTypes.RESPONSE.name()), new Gson().toJson(response.getBody()).getBytes(StandardCharsets.UTF_8));
            status.put("status", "200");
        } else {
            status.put("status", response.getStatusCodeValue() == HttpStatus.SERVICE_UNAVAILABLE.value() ? "203" : "299");
        }
        // The STATUS file is written in both branches, after any RESPONSE file.
        Files.write(asyncService.getFile(uid, DataTypes.REGISTRATION.name(), FileTypes.STATUS.name()), new Gson().toJson(status).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void registrationIsAnsweredOnce() throws Exception {
        String uid = storeRegistration("Ordinace Async " + System.nanoTime());
        process(uid, "");
        ResponseEntity answer = asyncService.getAsyncResponse(uid, DataTypes.REGISTRATION);
        // The first fetch after processing must give 201 with the stored registration. The body is
        // passed as the failure message so it is shown when the code differs.
        assertEquals(HttpStatus.CREATED, answer.getStatusCode(), String.valueOf(answer.getBody()));
        Map<String, Object> registration = new Gson().fromJson(String.valueOf(answer.getBody()), Map.class);
        assertEquals(true, registration.get("life-registered"));
        // Takes the newly registered institution out of the clickbox config, so repeated runs do
        // not accumulate entries.
        Config.removeInstitutionFromClickboxConfigFile(String.valueOf(registration.get("vxinstitutionuid")));
        // odpověď se vydá jen jednou, pak je záznam neznámý
        assertEquals("0", new Gson().fromJson(String.valueOf(asyncService.getAsyncResponse(uid, DataTypes.REGISTRATION).getBody()), Map.class).get("status"));
        // A uid that steps up a folder with "../" is answered with 400 Bad Request.
        assertEquals(HttpStatus.BAD_REQUEST, asyncService.getAsyncResponse("../" + uid, DataTypes.REGISTRATION).getStatusCode());
    }

    @Test
    void unreachableCentralServerLeavesRequestForRetry() throws Exception {
        String uid = storeRegistration("Ordinace Central");
        // Nothing answers on port 9 of the loopback address. process therefore stores 203, which
        // it writes only for a 503 result, and stores no response.
        process(uid, "https://127.0.0.1:9");
        ResponseEntity answer = asyncService.getAsyncResponse(uid, DataTypes.REGISTRATION);
        // With only a retry status stored, the fetch answers 200 carrying that status rather than
        // the final 201.
        assertEquals(HttpStatus.OK, answer.getStatusCode());
        assertEquals("203", new Gson().fromJson(String.valueOf(answer.getBody()), Map.class).get("status"));
        // The request stays stored for a retry, so the test removes the uid folder itself.
        FileUtils.deleteDirectory(asyncService.getUid(uid).toFile());
    }

    @Test
    void contractUploadIsStoredThenDepositedAtNcc() throws Exception {
        // Stores an empty signature info first; storeContract accepts a contract only with the uid
        // of such an entry.
        String signatureUid = ((Map<String, String>) new ContractService().storeSignatureInfo(new DataStorageRequestSignatureInfo()).getBody()).get("uid");
        MockMultipartFile contract = new MockMultipartFile("file", "smlouva.pdf", "application/pdf", "%PDF-1.4 smlouva".getBytes(StandardCharsets.UTF_8));
        // A signature uid that was never stored, "neznamy", is refused with 400 Bad Request.
        assertEquals(HttpStatus.BAD_REQUEST, asyncService.storeContract(contract, "1000100", "12345679", "neznamy", headers(), null).getStatusCode());
        Map<String, String> status = (Map<String, String>) asyncService.storeContract(contract, "1000100", "12345679", signatureUid, headers(), null).getBody();
        // A stored contract is acknowledged with status 101 and its uid.
        assertEquals("101", status.get("status"));

        // ClickboxScheduler.doAsyncContractUpload
        String uid = status.get("uid");
        NevilCCRestApiService ncc = new NevilCCRestApiService(true, "", ClickboxService.createRestTemplate(""), false);
        // Hands the stored contract bytes, request and headers to AsyncContractUpload, the same
        // inputs the scheduler reads.
        ResponseEntity response = new AsyncContractUpload().uploadContract(Files.readAllBytes(asyncService.getFile(uid, DataTypes.CONTRACT.name(), FileTypes.CONTRACT.name())),
                read(uid, DataTypes.CONTRACT, FileTypes.REQUEST), read(uid, DataTypes.CONTRACT, FileTypes.HEADERS), ncc);
        assertEquals(HttpStatus.CREATED, response.getStatusCode());
        // After the upload succeeds, the signature info file of that uid no longer exists.
        assertFalse(Files.exists(ContractService.getSignatureInfoDir().resolve(signatureUid)));
        FileUtils.deleteDirectory(asyncService.getUid(uid).toFile());
    }
}

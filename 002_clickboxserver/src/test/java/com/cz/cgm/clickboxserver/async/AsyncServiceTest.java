package com.cz.cgm.clickboxserver.async;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxserver.ServerRoot;
import com.cz.cgm.clickboxserver.common.config.Config;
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
import stubs.StubsApplication;

/** An async registration (/institution-register-async) stored, processed as ClickboxScheduler processes it, and answered. */
class AsyncServiceTest {

    private final AsyncService asyncService = new AsyncService();

    @BeforeAll
    static void setUp() throws Exception {
        ServerRoot.prepare();
        StubsApplication.startOnce();
    }

    private String storeRegistration(String name) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-CGM-AISURL", ServerRoot.AIS_URL);
        headers.set("X-CGM-AISTYPE", ServerRoot.AIS_TYPE);
        headers.set("Invoke", "-1");
        Map<String, Object> registration = new HashMap<>();
        registration.put("countrycode", "CZ");
        registration.put("name", name);
        registration.put("email", "ordinace" + System.nanoTime() + "@example.invalid");
        registration.put("ico", "27082440");
        registration.put("sapid", "1000123");
        registration.put("tarif", "1");
        Map<String, String> status = (Map<String, String>) asyncService.institutionRegisterAsync(registration, headers, null).getBody();
        assertEquals("201", status.get("status"));
        return status.get("uid");
    }

    /** ClickboxScheduler.doAsyncInstitutionRegistration for one request */
    private void process(String uid, String centralServer) throws Exception {
        Map<String, Object> request = new Gson().fromJson(new String(Files.readAllBytes(
                asyncService.getFile(uid, DataTypes.REGISTRATION.name(), FileTypes.REQUEST.name())), StandardCharsets.UTF_8), Map.class);
        Map<String, Object> headers = new Gson().fromJson(new String(Files.readAllBytes(
                asyncService.getFile(uid, DataTypes.REGISTRATION.name(), FileTypes.HEADERS.name())), StandardCharsets.UTF_8), Map.class);
        ClickboxService clickboxService = new ClickboxService(new ShellService(new LoggedUserService().getShells(), true), true, "",
                centralServer, new LoggedUserService(), null);
        ResponseEntity response = new AsyncRegistration().institutionRegistration(request, headers, clickboxService, "", centralServer);
        Map<String, String> status = new HashMap<>();
        status.put("uid", uid);
        if (response.getStatusCode().is2xxSuccessful() || response.getStatusCode().equals(HttpStatus.BAD_REQUEST)) {
            Files.write(asyncService.getFile(uid, DataTypes.REGISTRATION.name(), FileTypes.RESPONSE.name()), new Gson().toJson(response.getBody()).getBytes(StandardCharsets.UTF_8));
            status.put("status", "200");
        } else {
            status.put("status", response.getStatusCodeValue() == HttpStatus.SERVICE_UNAVAILABLE.value() ? "203" : "299");
        }
        Files.write(asyncService.getFile(uid, DataTypes.REGISTRATION.name(), FileTypes.STATUS.name()), new Gson().toJson(status).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void registrationIsAnsweredOnce() throws Exception {
        String uid = storeRegistration("Ordinace Async " + System.nanoTime());
        process(uid, "");
        ResponseEntity answer = asyncService.getAsyncResponse(uid, DataTypes.REGISTRATION);
        assertEquals(HttpStatus.CREATED, answer.getStatusCode(), String.valueOf(answer.getBody()));
        Map<String, Object> registration = new Gson().fromJson(String.valueOf(answer.getBody()), Map.class);
        assertEquals(true, registration.get("life-registered"));
        Config.removeInstitutionFromClickboxConfigFile(String.valueOf(registration.get("vxinstitutionuid")));
        // odpověď se vydá jen jednou, pak je záznam neznámý
        assertEquals("0", new Gson().fromJson(String.valueOf(asyncService.getAsyncResponse(uid, DataTypes.REGISTRATION).getBody()), Map.class).get("status"));
        assertEquals(HttpStatus.BAD_REQUEST, asyncService.getAsyncResponse("../" + uid, DataTypes.REGISTRATION).getStatusCode());
    }

    @Test
    void unreachableCentralServerLeavesRequestForRetry() throws Exception {
        String uid = storeRegistration("Ordinace Central");
        process(uid, "https://127.0.0.1:9");
        ResponseEntity answer = asyncService.getAsyncResponse(uid, DataTypes.REGISTRATION);
        assertEquals(HttpStatus.OK, answer.getStatusCode());
        assertEquals("203", new Gson().fromJson(String.valueOf(answer.getBody()), Map.class).get("status"));
        FileUtils.deleteDirectory(asyncService.getUid(uid).toFile());
    }
}

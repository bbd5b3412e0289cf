/*
 * Checks that getActivationDate gives null for an institution whose contract status comes back as
 * an empty list. The test registers an institution and logs in a Shell whose contract service is
 * overridden to return that empty status. It then adds the shell to ShellService and asks for the
 * date.
 */
package com.cz.cgm.clickboxapi.common.service;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.cz.cgm.clickboxapi.registration.dto.RegistrationDataPractice;
import com.jalmenex.life.client.Shell;
import com.jalmenex.life.contract.dto.ServiceStatus;

import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifeSdkServiceTest {

    @TempDir
    static Path lifeDir;

    @BeforeAll
    static void lifeStubDir() {
        // The property points into a temporary folder that JUnit removes after the class.
        System.setProperty("life.stub.dir", lifeDir.toString());
    }

    @AfterAll
    static void clear() {
        // Clearing the process-wide property keeps later test classes from inheriting a folder
        // that no longer exists.
        System.clearProperty("life.stub.dir");
    }

    @Test
    void participantWithoutContractStatusHasNoActivationDate() {
        ShellService shellService = new ShellService(new ConcurrentHashMap<>(), true);
        LifeSdkService lifeSdkService = new LifeSdkService(shellService);
        RegistrationDataPractice practice = new RegistrationDataPractice();
        practice.setCountrycode("CZ");
        practice.setName("MUDr. Svoboda");
        practice.setEmail("svoboda@registration.example");
        Map<String, Object> registered = lifeSdkService.registerInstitution(practice, null);

        // LIFE answers a participant without contracts with an empty list of contract states
        Shell shell = new Shell() {
            @Override
            public ContractService getContractService() {
                return new ContractService() {
                    @Override
                    public ServiceStatus getServiceStatusOfParticipant(String service) {
                        return new ServiceStatus(Collections.emptyList());
                    }
                };
            }
        };
        // Registration returns the institution key as Base64, which is decoded to bytes for login.
        shell.getLoginService().institutionLogin((String) registered.get("vxinstitutionuid"),
                Base64.getDecoder().decode((String) registered.get("institutionkey")), "SoftwareKey");
        shellService.addShell(shell);

        assertNull(lifeSdkService.getActivationDate((String) registered.get("vxinstitutionuid")));
    }
}

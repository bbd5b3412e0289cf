/*
 * Wraps calls on a Life SDK Shell: institution login and logout, token creation, reading
 * participant id and keys from the login state, registering and activating practices, superpin
 * handling and contract status. Methods taking an institution id look up the held shell through
 * ShellService, which throws unless a logged-in shell is stored for that id. Methods taking a
 * Shell work on the one passed in. Registration builds its own temporary shell and disposes it
 * when finished.
 */
package com.cz.cgm.clickboxapi.common.service;

import com.jalmenex.life.authentication.PrivateCredential;
import com.jalmenex.life.client.Shell;
import com.jalmenex.life.client.util.ClientLoginResult;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.contract.dto.ContractStatus;
import com.jalmenex.life.contract.dto.ServiceStatus;
import com.jalmenex.life.participant.dto.InstitutionConfig;
import com.jalmenex.life.practice.dto.Practice;
import com.jalmenex.life.security.dto.RegisterInstitution;
import com.jalmenex.life.security.dto.SsoTokenType;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import com.jalmenex.life.shared.cdm.OrganizationIdentification;
import com.jalmenex.life.shared.cdm.Telecom;
import com.cz.cgm.clickboxapi.common.exception.UnauthorizedException;
import com.cz.cgm.clickboxapi.institution.exchange.LoggedInstitution;
import com.cz.cgm.clickboxapi.registration.PracticeRegistration;
import com.cz.cgm.clickboxapi.registration.dto.RegistrationDataDto;
import com.cz.cgm.clickboxapi.registration.dto.RegistrationDataPractice;

import java.net.Proxy;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LifeSdkService {

    private static final Logger logger = LoggerFactory.getLogger(LifeSdkService.class);

    private final ShellService shellService;

    public LifeSdkService(ShellService shellService) {
        this.shellService = shellService;
    }

    /**
     * Delegates to ShellService.getShell, so every id-based method fails with
     * InstitutionNotLoggedInException when no logged-in shell is stored for the id.
     */
    private Shell shell(String institutionId) {
        return shellService.getShell(institutionId);
    }

    /*
     ******************
     ** Generic methods
     ******************
     */

    public ClientLoginResult loginLifeInstitution(Shell shell, String institutionId, String institutionKey) {
        // The key is Base64-decoded before the call. Malformed Base64 throws
        // IllegalArgumentException from the decoder, which is not converted below.
        try {
            return shell.getLoginService().institutionLogin(institutionId,
                                                            Base64.getDecoder().decode(institutionKey),
                                                            "SoftwareKey");
        } catch (NotAuthorizedException | AuthenticationException e) {
            // Only these two SDK exceptions become an UnauthorizedException carrying the
            // institution id; other failures propagate unchanged.
            throw new UnauthorizedException("Institution with ID %s could not be logged in", e, institutionId);
        }
    }

    /**
     * Logout runs on the shell before it is disposed. The shell is not removed from ShellService
     * here. ShellService.removeShell rejects shells that are still logged in, so this logout must
     * come first.
     */
    public void logoutInstitution(Shell shell) {
        shell.getLoginService().logout();
        shell.dispose();
    }

    public String getJwtToken(Shell shell) {
        return shell.getTokenService().createAuthToken(3600L, SsoTokenType.JWT, "rsa", null);
    }

    public String getJwtToken(String institutionId) {
        return getJwtToken(shell(institutionId));
    }

    /**
     * Returns the same participant id as getLifeId, but resolves the shell by institution id.
     */
    public String getCgmNumber(String institutionId) {
        return shell(institutionId).getLoginState().getParticipantId();
    }

    public String getLifeId(Shell shell) {
        return shell.getLoginState().getParticipantId();
    }

    public Collection<InstitutionConfig> getInstitutionConfig(String institutionId) {
        return shell(institutionId).getInstitutionAdminService().getInstitutionConfigs();
    }

    public ECPublicKey getPublicKey(Shell shell) {
        return shell.getLoginState().getPublicRC();
    }

    public ECPublicKey getPublicKey(String institutionId) {
        return getPublicKey(shell(institutionId));
    }

    public ECPrivateKey getPrivateKey(Shell shell) {
        return shell.getLoginState().getPrivateRC();
    }

    public ECPrivateKey getPrivateKey(String institutionId) {
        return getPrivateKey(shell(institutionId));
    }

    public ECPrivateKey getCredentialKey(Shell shell) {
        return shell.getLoginState().getCredentialKey();
    }

    public ECPrivateKey getCredentialKey(String institutionId) {
        return getCredentialKey(shell(institutionId));
    }


    /*
     ***************************************
     ** Registration of a customers practice
     ***************************************
     */

    /**
     * Register new practice with the life-services
     */
    public Map<String, Object> registerInstitution(RegistrationDataPractice registrationDataPractice, Proxy proxy) {
        // A null server makes newShell use the configured default server. A null proxy gives a
        // shell without a proxy.
        Shell shell = shellService.newShell(null, proxy);

        try {
            // The acting client is the app id that newShell set on the shell, so it must be read
            // from the shell created above.
            RegistrationDataDto registrationData = RegistrationDataDto.builder()
                    .region(registrationDataPractice.getCountrycode())
                    .service("LIFEESERVICES")
                    .actingSAMClient(shell.getAppId())
                    .regPractice(registrationDataPractice)
                    .build();

            PracticeRegistration registration = new PracticeRegistration();
            Practice practice = registration.createPractice(registrationData.getRegPractice());
            RegisterInstitution registerInstitution = registration.createRegistrationData(shell, registrationData);

            // Failures inside createInstitution are returned in the map, not thrown. Exceptions
            // from createPractice or createRegistrationData propagate, and the shell is still
            // disposed.
            return createInstitution(shell, practice, registerInstitution);
        } finally {
            // Runs on success and on exception, so the temporary shell never outlives the call.
            shell.dispose();
        }
    }

    /**
     * trigger the registration of a new practice in life-system
     */
    private Map<String, Object> createInstitution(Shell shell, Practice practice, RegisterInstitution registerInstitution) {
        // Every key is seeded with an empty or false default so callers get the full set of keys
        // even when registration fails partway.
        Map<String, Object> registrationInfo = new HashMap<>();
        registrationInfo.put("cgmnumber", "");
        registrationInfo.put("vxinstitutionuid", "");
        registrationInfo.put("institutionkey", "");
        registrationInfo.put("life-activated", false);
        registrationInfo.put("life-registered", false);
        registrationInfo.put("superpin", "");
        registrationInfo.put("superpin-activated", false);
        registrationInfo.put("email", "");
        // The empty string marks "no claim obtained". It stays empty if registerPractice or
        // getClaim throws, and it decides life-registered below.
        String institutionId = "";

        try {
            // register practice
            PrivateCredential credential = shell.getRegistrationService()
                    .registerPractice(practice, registerInstitution);

            // get credentials and email-address of institution
            institutionId = credential.getPublicCredential().getClaim();
            registrationInfo.put("vxinstitutionuid", institutionId);
            // Encodes the private key bytes as Base64, which is the form loginLifeInstitution
            // decodes from its institutionKey argument.
            registrationInfo.put("institutionkey", Base64.getEncoder().encodeToString(credential.getPrivateKey().getEncoded()));
            registrationInfo.put("email", getEmailOfInstitution(shell, institutionId));

            // get CGM-NR of institution
            Practice practiceLogged = shell.getPracticeService().getByCgmUid(institutionId);
            // Accepts the id types "CGM-Nr", "CGM_NR" and "CGMNR" in any letter case. get() throws
            // NoSuchElementException when none matches, and the catch below records it.
            String cgmNumber = practiceLogged.getOrganizationIdentifications().stream()
                    .filter(id -> "CGM-Nr".equalsIgnoreCase(id.getType())
                            || "CGM_NR".equalsIgnoreCase(id.getType())
                            || "CGMNR".equalsIgnoreCase(id.getType()))
                    .map(OrganizationIdentification::getIdentificationNumber)
                    .findAny().get();
            registrationInfo.put("cgmnumber", cgmNumber);


        } catch (Exception e){
            // Values already written keep them. For example, if registration succeeds but no CGM
            // number type exists, vxinstitutionuid, institutionkey and email are filled, cgmnumber
            // stays "" and error holds the exception message.
            registrationInfo.put("error", e.getMessage());
        }

        // Set whenever a claim was obtained, even if a later step failed, so life-registered can
        // be true alongside an error entry.
        if (!institutionId.equals("")){
            registrationInfo.put("life-registered", true);
        }
        return registrationInfo;
    }
    /*
    *******************************
    ** Activation of a registration
    *******************************
     */

    /**
     * Provides the template of the superpin-document to print for the user
     */
    public String printSuperPinDocument(Shell shell, String practiceId, String superPin) {
        // Unlike createInstitution, nothing here catches exceptions. A practice with no CGM number
        // type throws NoSuchElementException to the caller.
        Practice practice = shell.getPracticeService().getByCgmUid(practiceId);

        String cgmNumber = practice.getOrganizationIdentifications().stream()
                .filter(id -> "CGM-Nr".equalsIgnoreCase(id.getType())
                        || "CGM_NR".equalsIgnoreCase(id.getType())
                        || "CGMNR".equalsIgnoreCase(id.getType()))
                .map(OrganizationIdentification::getIdentificationNumber)
                .findAny().get();
        String shortName = practice.getName();
        // The current date is formatted as day.month.year, for example 05.03.2024.
        String date = DateTime.now().toString("dd.MM.yyyy");

        // template
        String template = shell.getTemplateService()
                .findResourceText("SuperPin_Institution_Germany", "de_DE", "htmlTemplate",
                        "SuperPin", "eservices");
        // String.replace substitutes every occurrence of each placeholder. A null name or superpin
        // would throw NullPointerException.
        template = template.replace("{date}", date);
        template = template.replace("{institutionName}", shortName);
        template = template.replace("{cgmNumber}", cgmNumber);
        template = template.replace("{superPin}", superPin);

        return template;
    }

    /**
     * Check whether the given shell has a superpin credential
     *
     * @return true if shell has a superpin credential, otherwise false
     */
    public boolean hasSuperPin(Shell shell) {
        return shell.getLoginService().hasSuperPinCredential();
    }

    /**
     * create new superpin (= transactional secret)
     *
     * @return superpin
     */
    public String generateSuperPin(Shell shell) {
        return shell.getLoginService().generateSuperPin();
    }

    /**
     * adds new superpin (= transactional secret)
     *
     * @return true if activation was successful, otherwise false
     */
    public boolean activateSuperPin(Shell shell, String superPin) {
        // Only AuthenticationException is reported as false; any other exception propagates.
        try {
            shell.getLoginService().activateSuperPin(null, superPin);
            return true;
        } catch (AuthenticationException e) {
            return false;
        }
    }

    /**
     * Activate the institution with the given activation key
     */
    public void activateInstitution(Shell shell, String institutionId, String activationKey) {
        shell.getRegistrationService().activateInstitution(institutionId, activationKey);
    }

    /**
     * Get the service status of the participant for the life-services
     */
    public ServiceStatus getParticipantStatus(Shell shell) {
        // Queries status for the same "LIFEESERVICES" service name used when building registration
        // data.
        return shell.getContractService().getServiceStatusOfParticipant("LIFEESERVICES");
    }

    /**
     * Check whether the given username is already taken
     *
     * @return true if account exists already, false if not
     */
    public boolean checkIfLifeExists(Shell shell, String userEmail) {
        return shell.getAccountService().usernameExists(userEmail);
    }

    /**
     * Each getter below resolves the shell again by id.
     */
    public LoggedInstitution getLoggedInstitution(String institutionId) {

        LoggedInstitution loggedInstitution = new LoggedInstitution();


        try {
            loggedInstitution.setJwtToken(getJwtToken(institutionId));
            loggedInstitution.setInstitutionUid(institutionId);
            loggedInstitution.setPublicKey(Base64.getEncoder().encodeToString(getPublicKey(institutionId).getEncoded()));
            loggedInstitution.setPrivateKey(Base64.getEncoder().encodeToString(getPrivateKey(institutionId).getEncoded()));
            loggedInstitution.setCredentialKey(Base64.getEncoder().encodeToString(getCredentialKey(institutionId).getEncoded()));
        } catch (Exception e){
            logger.error("getLoggedInstitution {}: {}", institutionId, e.getMessage());
            return null;
        }

        return loggedInstitution;

    }

    public String getEmailOfInstitution(Shell shell, String institutionId){

        // Takes the first telecom whose type code, upper-cased, contains "EMAIL" (for example
        // "email" or "E-MAIL"), and returns "" when none matches. A null type or code throws
        // NullPointerException.
        return shell.getPracticeService().getByCgmUid(institutionId).getTelecoms().stream()
                .filter(telecom -> (telecom.getType().getCode().toUpperCase().contains("EMAIL")))
                .map(Telecom::getTelecomData)
                .findFirst().orElse("");
    }

    public String getActivationDate(String institutionId){

        List<ContractStatus> contractStatuses = getParticipantStatus(shell(institutionId)).getContractStatus();
        // Only the first contract status is used. An empty list yields null instead of a date
        // string.
        ContractStatus contractStatus = contractStatuses.isEmpty() ? null : contractStatuses.get(0);
        return Objects.isNull(contractStatus)?
                null : contractStatus.getContractModuleBeginDate().toLocalDateTime().toString();
    }

    public ShellService getShellService(){
        return shellService;
    }
}

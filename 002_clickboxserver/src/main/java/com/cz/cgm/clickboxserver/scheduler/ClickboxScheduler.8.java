package com.cz.cgm.clickboxserver.scheduler;

import com.jalmenex.life.contract.dto.ActivationState;
import com.jalmenex.life.contract.dto.ParticipantType;
import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.common.properties.LifeSdkProperties;
import com.cz.cgm.clickboxapi.common.service.LifeSdkService;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.common.util.Converters;
import com.cz.cgm.clickboxapi.crypto.VxCrypto;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyDto;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.dto.LoginModel;
import com.cz.cgm.clickboxapi.institution.InstitutionService;
import com.cz.cgm.clickboxapi.institution.exchange.LoggedInstitution;
import com.cz.cgm.clickboxapi.institution.exchange.LoginInstitutionRequest;
import com.cz.cgm.clickboxapi.nevil.NevilCCRestApiService;
import com.cz.cgm.clickboxapi.nevil.dto.FetchDataRequest;
import com.cz.cgm.clickboxapi.nevil.dto.SapReplaceDto;
import com.cz.cgm.clickboxapi.nevil.dto.SapReplacesRequest;
import com.cz.cgm.clickboxapi.nevil.dto.SapReplacesResponse;
import com.cz.cgm.clickboxapi.restapi.util.Cookies;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.core.AisInfoDto;
import com.cz.cgm.clickboxserver.ncc.contract.ContractService;
import com.cz.cgm.clickboxserver.ncc.dto.DataType;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.ClickboxService;
import com.cz.cgm.clickboxserver.service.LoggedUserService;
import com.google.gson.Gson;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class ClickboxScheduler {

    private static final Logger logger = LoggerFactory.getLogger(ClickboxScheduler.class);

    private final LoggedUserService loggedUserService;

    private Integer runDownloadIn = 0;
    private Integer runDownloadOut = 0;

    private String centralServer;

    private final Map<String, Boolean> isLogging = new ConcurrentHashMap<>();

    public LoggedInstitution loginInstitution(LoginInstitutionRequest loginInstitutionRequest,
                                              LifeSdkProperties lifeSdkProperties,
                                              LifeSdkService lifeSdkService,
                                              ShellService shellService,
                                              InstitutionService institutionService) {
        if (!shellService.isShellAvailableAndLoggedIn(loginInstitutionRequest.getVxinstitutionuid())) {
            try {
                ActivationState activationState = shellService
                        .newShell(null, Config.createProxyForShell())
                        .getAccountService()
                        .getActivationStateOfParticipant(loginInstitutionRequest.getVxinstitutionuid(), ParticipantType.INSTITUTION);
                if (!activationState.equals(ActivationState.ACTIVE)) {
                    logger.error("Login Institution - " + String.format("Instituce %s je deaktivována", loginInstitutionRequest.getVxinstitutionuid()));
                    ClickboxService.cleanInstitution(loginInstitutionRequest.getVxinstitutionuid());
                    return null;
                }
                institutionService.loginInstitution(
                        loginInstitutionRequest.getVxinstitutionuid(),
                        loginInstitutionRequest.getInstitutionkey(),
                        lifeSdkProperties.getLifeServer(),
                        Config.createProxyForShell()
                );
            } catch (Exception ignored) {
                return null;
            }
        }
        LoggedInstitution loggedInstitution = new LoggedInstitution();
        loggedInstitution.setInstitutionUid(loginInstitutionRequest.getVxinstitutionuid());
        loggedInstitution.setJwtToken(lifeSdkService.getJwtToken(loginInstitutionRequest.getVxinstitutionuid()));
        loggedInstitution.setPublicKey(Base64.getEncoder().encodeToString(lifeSdkService.getPublicKey(loginInstitutionRequest.getVxinstitutionuid()).getEncoded()));
        loggedInstitution.setCredentialKey(Base64.getEncoder().encodeToString(lifeSdkService.getCredentialKey(loginInstitutionRequest.getVxinstitutionuid()).getEncoded()));
        loggedInstitution.setPrivateKey(Base64.getEncoder().encodeToString(lifeSdkService.getPrivateKey(loginInstitutionRequest.getVxinstitutionuid()).getEncoded()));
        loggedInstitution.setActivationDate(lifeSdkService.getActivationDate(loginInstitutionRequest.getVxinstitutionuid()));
        return loggedInstitution;
    }

    private boolean checkConfigProperties(Map<String, String> config, Path path) {
        if (config.isEmpty()) {
            logger.error("checkConfigProperties: " + path.toString() + " nenalezen");
            return false;
        }
        List<String> errors = new ArrayList<>();
        try {
            if (!config.containsKey("institution_vxinstitutionuid")) {
                errors.add("institution-vxinstitutionuid");
            }
            if (!config.containsKey("institution_institutionkey")) {
                errors.add("institution-institutionkey");
            }
            String value = config.get("dir_archive");
            if (!value.isEmpty()) {
                if (!Files.exists(Paths.get(value))) {
                    Files.createDirectory(Paths.get(value));
                }
            } else {
                errors.add("dir-archive");
            }
            value = config.get("dir_error");
            if (!value.isEmpty()) {
                if (!Files.exists(Paths.get(value))) {
                    Files.createDirectory(Paths.get(value));
                }
            } else {
                errors.add("dir-error");
            }
            value = config.get("dir_outbox");
            if (!value.isEmpty()) {
                if (!Files.exists(Paths.get(value))) {
                    Files.createDirectory(Paths.get(value));
                }
            } else {
                errors.add("dir-outbox");
            }
            value = config.get("dir_inbox");
            if (!value.isEmpty()) {
                if (!Files.exists(Paths.get(value))) {
                    Files.createDirectory(Paths.get(value));
                }
            } else {
                errors.add("dir-inbox");
            }
        } catch (IOException e) {
            logger.error("CheckConfig - nelze vytvořit adresář " + e.getMessage());
        }
        if (errors.isEmpty()) {
            return true;
        }
        logger.error("Chybějící údaje v configu " + path.toAbsolutePath() + ": " + errors);
        return false;
    }

    private void doOverrides(Path institutionConfigPath) {
        Map<String, String> inboxOverrides = Config.getConfigVariablesByName(institutionConfigPath, "inbox");
        Map<String, String> forwardOverrides = Config.getConfigVariablesByName(institutionConfigPath, "forward");
        if (inboxOverrides.size() > 0) {
            inboxOverrides.forEach((sender, inbox) -> { });
        }
        if (forwardOverrides.size() > 0) {
            forwardOverrides.forEach((outbox, receiver) -> { });
        }
    }

    private void checkContracts(AisInfoDto aisInfo, Institutions institution) {
        if (Objects.nonNull(institution.getSapid())) {
            ContractService contractService = new ContractService();
            FetchDataRequest fetchDataRequest = new FetchDataRequest();
            fetchDataRequest.setSapId(institution.getSapid());
            fetchDataRequest.setDataType(DataType.CLICKBOX_CONTRACT.name());
            contractService.fetchContract(aisInfo, initNevilCCRestApiService(institution.isTest()), fetchDataRequest, institution.isTest());
        }
    }

    private void checkSapReplaces(ClickboxPropertyDto[] properties, Institutions institutions, LoggedUserDto loggedUserDto, Path institutionConfigPath,
                                  ClickboxRestApiService clickboxRestApiService, AisInfoDto aisinfo) {
        String sapidRemote = null;
        String icoRemote = null;
        if (Objects.nonNull(properties)) {
            for (ClickboxPropertyDto clickboxProperty : properties) {
                if (clickboxProperty.getProperty().equalsIgnoreCase("sapid")) {
                    sapidRemote = clickboxProperty.getValue();
                }
                if (clickboxProperty.getProperty().equalsIgnoreCase("ico")) {
                    icoRemote = clickboxProperty.getValue();
                }
            }
            if (Objects.nonNull(sapidRemote) && Objects.nonNull(icoRemote)) {
                NevilCCRestApiService nevilCCRestApiService = initNevilCCRestApiService(institutions.isTest());
                SapReplacesRequest sapReplacesRequest = new SapReplacesRequest();
                sapReplacesRequest.setSapid(sapidRemote);
                sapReplacesRequest.setIco(icoRemote);
                ResponseEntity<SapReplacesResponse> sapReplacesResponse = nevilCCRestApiService.loadSapReplaces(sapReplacesRequest);
                if (sapReplacesResponse.hasBody()) {
                    SapReplacesResponse sapReplacesBody = sapReplacesResponse.getBody();
                    if (Objects.nonNull(sapReplacesBody)) {
                        List<SapReplaceDto> sapReplaces = sapReplacesBody.getSapReplaces();
                        if (Objects.nonNull(sapReplaces) && !sapReplaces.isEmpty()) {
                            List<ClickboxPropertyDto> listOfPropeties = new ArrayList<>();
                            for (ClickboxPropertyDto clickboxPropertyDto : properties) {
                                if (clickboxPropertyDto.getProperty().equalsIgnoreCase("sapid")) {
                                    if (!clickboxPropertyDto.getValue().equals(sapReplaces.get(0).getSapId())) {
                                        logger.info("checkSapReplaces - změna SapId {} -> {}", clickboxPropertyDto.getValue(), sapReplaces.get(0).getSapId());
                                    }
                                    clickboxPropertyDto.setValue(sapReplaces.get(0).getSapId());
                                }
                                if (clickboxPropertyDto.getProperty().equalsIgnoreCase("ico")) {
                                    logger.info("checkSapReplaces - změna IČO {} -> {}", clickboxPropertyDto.getValue(), sapReplaces.get(0).getIco());
                                    clickboxPropertyDto.setValue(sapReplaces.get(0).getIco());
                                }
                                listOfPropeties.add(clickboxPropertyDto);
                            }
                            clickboxRestApiService.updateClickboxProperties(listOfPropeties, loggedUserDto.getJSessionId(), institutions.getLanguage());
                            Config.modifyConfigProperty(institutionConfigPath, "institution", "sapid", sapReplaces.get(0).getSapId());
                            aisinfo.getRepositoryBase().updateInstitutionSapId(sapReplaces.get(0).getSapId(), institutions.getCgmnumber());
                        }
                    }
                }
            }
        }
    }

    private void checkCustomerData(ClickboxRestApiService clickboxRestApiService, Institutions institutions, LoggedUserDto loggedUserDto, Path path) {
        if (Objects.nonNull(institutions.getSapid())) {
            ContractService contractService = new ContractService();
            contractService.checkCustomerData(clickboxRestApiService, initNevilCCRestApiService(institutions.isTest()),
                    loggedUserDto, institutions.getSapid(), institutions.getLanguage());
        }
    }

    private LoggedUserDto loginUser(LoginInstitutionRequest loginInstitutionRequest,
                                    LifeSdkProperties lifeSdkProperties,
                                    LifeSdkService lifeSdkService,
                                    ShellService shellService,
                                    InstitutionService institutionService,
                                    ClickboxRestApiService clickboxRestApiService,
                                    String serverId) {
        Map<String, LoggedUserDto> serverLoggedUsers = loggedUserService.getServerLoggedUsers().get(serverId);
        if (Objects.isNull(serverLoggedUsers)) {
            serverLoggedUsers = new HashMap<>();
        }
        if (Objects.isNull(serverLoggedUsers.get(loginInstitutionRequest.getVxinstitutionuid()))) {
            if (centralServer.isEmpty()) {
                LoggedInstitution loggedInstitution = loginInstitution(loginInstitutionRequest, lifeSdkProperties, lifeSdkService, shellService, institutionService);
                if (Objects.nonNull(loggedInstitution)) {
                    try {
                        ResponseEntity<LoginModel> loginModelResponseEntity = clickboxRestApiService.loginLifeUser(loggedInstitution.getJwtToken());
                        if (!loginModelResponseEntity.getStatusCode().is2xxSuccessful()) {
                            return null;
                        }
                        return createLoginSession(loggedInstitution, loginModelResponseEntity, serverId);
                    } catch (Exception e) {
                        logger.error("loginUser - nelze přihlásit {} ({}) :{}", loginInstitutionRequest.getVxinstitutionuid(), serverId, e.getMessage());
                    }
                }
                return null;
            }
            ResponseEntity<String> response = callCentralLoginInstitution(loginInstitutionRequest, lifeSdkProperties.getLifeServer());
            if (response.getStatusCode().is2xxSuccessful()) {
                LoggedInstitution loggedInstitution = new Gson().fromJson(response.getBody(), LoggedInstitution.class);
                try {
                    ResponseEntity<LoginModel> loginModelResponseEntity = clickboxRestApiService.loginLifeUser(loggedInstitution.getJwtToken());
                    if (!loginModelResponseEntity.getStatusCode().is2xxSuccessful()) {
                        return null;
                    }
                    return createLoginSession(loggedInstitution, loginModelResponseEntity, serverId);
                } catch (Exception e) {
                    logger.error(String.format("loginUser - přes centrální server nelze přihlásit %s (%s)", loginInstitutionRequest.getVxinstitutionuid(), e.getMessage()));
                    return null;
                }
            }
            return null;
        } else {
            LoggedInstitution loggedInstitution = null;
            LoggedUserDto loggedUserDto = serverLoggedUsers.get(loginInstitutionRequest.getVxinstitutionuid());
            long expTokenLimit = Instant.now().toEpochMilli() + 60000;

            if (expTokenLimit >= loggedUserDto.getJwtTokenExpiry()) {
                if (centralServer.isEmpty()) {
                    loggedInstitution = lifeSdkService.getLoggedInstitution(loginInstitutionRequest.getVxinstitutionuid());
                } else {
                    ResponseEntity<String> response = callCentralLoginInstitution(loginInstitutionRequest, lifeSdkProperties.getLifeServer());
                    if (response.getStatusCode().is2xxSuccessful()) {
                        loggedInstitution = new Gson().fromJson(response.getBody(), LoggedInstitution.class);
                    }
                }
                if (Objects.nonNull(loggedInstitution)) {
                    loggedUserDto.setJwtToken(loggedInstitution.getJwtToken());
                    loggedUserDto.setJwtTokenExpiry(Converters.getJwtExpiryEpochMilis(loggedInstitution.getJwtToken()));
                }
            }

            expTokenLimit = Instant.now().toEpochMilli() + 60000;
            if (expTokenLimit < loggedUserDto.getJSessionIdExpiry()) {
                return loggedUserDto;
            }

            if (Objects.isNull(loggedInstitution)) {
                if (centralServer.isEmpty()) {
                    loggedInstitution = lifeSdkService.getLoggedInstitution(loginInstitutionRequest.getVxinstitutionuid());
                } else {
                    ResponseEntity<String> response = callCentralLoginInstitution(loginInstitutionRequest, lifeSdkProperties.getLifeServer());
                    if (response.getStatusCode().is2xxSuccessful()) {
                        loggedInstitution = new Gson().fromJson(response.getBody(), LoggedInstitution.class);
                    }
                }
            }

            if (Objects.isNull(loggedInstitution)) {
                return null;
            }

            try {
                ResponseEntity<LoginModel> loginModelResponseEntity = clickboxRestApiService.loginLifeUser(loggedInstitution.getJwtToken());
                return createLoginSession(loggedInstitution, loginModelResponseEntity, serverId);
            } catch (Exception e) {
                logger.error(String.format("loginUser - nelze přihlásit %s (%s)", loggedInstitution.getInstitutionUid(), e.getMessage()));
                return null;
            }
        }
    }

    private LoggedUserDto createLoggedUser(ResponseEntity<LoginModel> loginModelResponseEntity, LoggedInstitution loggedInstitution, String serverId) {
        try {
            LoginModel loginModel = loginModelResponseEntity.getBody();

            if (Objects.isNull(loginModel)) {
                return null;
            }
            byte[] decodedBytes = Base64.getDecoder().decode(loggedInstitution.getCredentialKey().getBytes(StandardCharsets.UTF_8));
            ECPrivateKey credentialKey = VxCrypto.createECPrivateKey(decodedBytes, "PKCS#8");
            decodedBytes = Base64.getDecoder().decode(loggedInstitution.getPrivateKey().getBytes(StandardCharsets.UTF_8));
            ECPrivateKey privateKey = VxCrypto.createECPrivateKey(decodedBytes, "PKCS#8");
            decodedBytes = Base64.getDecoder().decode(loggedInstitution.getPublicKey().getBytes(StandardCharsets.UTF_8));
            ECPublicKey publicKey = VxCrypto.createECPublicKey(decodedBytes, "X.509");
            HttpHeaders headers = loginModelResponseEntity.getHeaders();
            Map<String, String> cookies = null;
            List<String> respCookie = new ArrayList<>();
            List<String> cCookie = headers.get("Cookie");
            List<String> sCookie = headers.get("Set-Cookie");
            if (Objects.nonNull(cCookie)) {
                respCookie.addAll(cCookie);
            }
            if (Objects.nonNull(sCookie)) {
                respCookie.addAll(sCookie);
            }
            if (!respCookie.isEmpty()) {
                List<String> nCookies = new ArrayList<>();
                respCookie.forEach(c -> {
                    if (c.toUpperCase().contains("EXPIR")) {
                        nCookies.add(c);
                    }
                });
                cookies = Cookies.createCookiesMap(nCookies);
            }

            if (Objects.isNull(cookies)) {
                return null;
            }

            return LoggedUserDto.builder()
                    .institutionUid(loggedInstitution.getInstitutionUid())
                    .publicKey(publicKey)
                    .privateKey(privateKey)
                    .credentialKey(credentialKey)
                    .workingCredentials(loginModel.getX509Certificate())
                    .jwtToken(loggedInstitution.getJwtToken())
                    .jwtTokenExpiry(Converters.getJwtExpiryEpochMilis(loggedInstitution.getJwtToken()))
                    .jSessionId(cookies.get("JSESSIONID"))
                    .jSessionIdExpiry(Converters.getExpiryEpochMilis(cookies.get("Expires")))
                    .activationDate(loggedInstitution.getActivationDate())
                    .build();
        } catch (Exception e) {
            logger.error(String.format("createLoggedUser - chyba při přihlášení uživatele %s (srv: %s err: %s)", loggedInstitution.getInstitutionUid(), serverId, e.getMessage()));
            return null;
        }
    }

    private LoggedUserDto createLoginSession(LoggedInstitution loggedInstitution, ResponseEntity<LoginModel> loginModelResponseEntity, String serverId) {
        if (Objects.isNull(loginModelResponseEntity.getHeaders().get("Set-Cookie")) &&
                Objects.isNull(loginModelResponseEntity.getHeaders().get("Cookie"))) {
            return null;
        }
        if (isLogging.getOrDefault(loggedInstitution.getInstitutionUid(), false)) {
            logger.info("Is already logging... sleeping");
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                logger.error(e.getMessage());
            }
        }
        isLogging.put(loggedInstitution.getInstitutionUid(), true);
        LoggedUserDto loggedUserDto = createLoggedUser(loginModelResponseEntity, loggedInstitution, serverId);
        if (Objects.nonNull(loggedUserDto)) {
            loggedUserService.putLoggedUserIntoServerLoggedUsers(serverId, loggedInstitution.getInstitutionUid(), loggedUserDto);
            String expJsession = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(loggedUserDto.getJSessionIdExpiry()),
                    ZoneId.of("Europe/Berlin")
            ).toString();
            logger.info(String.format("Přihlášení uživatele - UID: %s (srv: %s exp: %s)", loggedUserDto.getInstitutionUid(), serverId, expJsession));
        }
        isLogging.put(loggedInstitution.getInstitutionUid(), false);

        return loggedUserDto;
    }

    private void addCacheSynchronizeRequest(RepositoryBase repositoryBase, long msgId) {
        try {
            repositoryBase.deleteFromQueue(msgId);
            this.runDownloadIn = 999;
            this.runDownloadOut = 999;
        } catch (Exception e) {
            logger.error("Chyba při požadavku na synchronizaci zpráv: " + e.getMessage());
        }
    }

}

package com.cz.cgm.clickboxserver.scheduler;

import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.dto.ContactDto;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxserver.async.AsyncContractUpload;
import com.cz.cgm.clickboxserver.async.AsyncPropertiesUpdate;
import com.cz.cgm.clickboxserver.async.AsyncRegistration;
import com.cz.cgm.clickboxserver.async.AsyncService;
import com.cz.cgm.clickboxserver.async.DataTypes;
import com.cz.cgm.clickboxserver.async.FileTypes;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.core.AisInfoWrapper;
import com.cz.cgm.clickboxserver.core.ServerUtils;
import com.cz.cgm.clickboxserver.distributor.DistributionVersion;
import com.cz.cgm.clickboxserver.distributor.DistributorClickboxConfig;
import com.cz.cgm.clickboxserver.distributor.DistributorClickboxServer;
import com.cz.cgm.clickboxserver.distributor.DistributorConnector;
import com.cz.cgm.clickboxserver.repository.dto.Queue;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.google.gson.Gson;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.sql.DataSource;
import javax.xml.parsers.ParserConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

@Component
public class ClickboxScheduler {
    private static final Logger logger = LoggerFactory.getLogger(ClickboxScheduler.class);

    public Map<String, List<ContactDto>> usersContacts = new ConcurrentHashMap<>();
    private String proxy;
    private String centralServer;
    private final String version;
    private DistributorClickboxConfig distributorClickboxConfig;
    private String clickboxMasterServerId;

    private void getDataFromDistributor(boolean isTestServer) {
        DistributorConnector distributorConnector = new DistributorConnector();
        HttpHeaders httpHeaders = DistributorConnector.createHeadersForDistributor(isTestServer ? -1 : 1);
        try {
            ResponseEntity<String> distributorVersions = distributorConnector.getDistributorVersions(httpHeaders, "CLICKBOX");
            if (distributorVersions.getStatusCode().is2xxSuccessful()) {
                DistributionVersion[] versionInfos = (new Gson()).fromJson(distributorVersions.getBody(), DistributionVersion[].class);
                long lastVersion = 0;
                for (DistributionVersion versionInfo : versionInfos) {
                    if (versionInfo.getCode().equalsIgnoreCase("CLICKBOX_SERVERS")) {
                        long version = Long.parseLong(versionInfo.getVersion());
                        if (version > lastVersion) {
                            lastVersion = version;
                        }
                    }
                }
                String actVersion = DistributorConnector.getFileVersion(isTestServer);
                long version = Objects.isNull(actVersion) ? -1 : Long.parseLong(actVersion);
                if (lastVersion != version) {
                    ResponseEntity<Resource> distributorVersion =
                            distributorConnector.getDistributorVersion(httpHeaders, "CLICKBOX_SERVERS", String.valueOf(lastVersion));
                    if (distributorVersion.getStatusCode().is2xxSuccessful()) {
                        String prefix = isTestServer ? "TEST" : "PROD";
                        Files.write(Paths.get(Config.getServerPath(), "data","clickbox", "distributor",
                                String.format("%s_version", prefix)), String.valueOf(lastVersion).getBytes());
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Nelze aktualizovat data z Distributora - " + e.getMessage());
        }
    }

    /**
     * Zjisti zda pouze v 1 databazi je struktura
     * @param databases - databaze
     * @return true/false
     */
    private boolean isOnlyOneDBWithCB(Map<String, String> databases) {
        AtomicInteger numOfDB = new AtomicInteger(0);
        databases.forEach((key, value)->{
            try {
                AisInfoWrapper aisInfoWrapper = new AisInfoWrapper(value);
                DataSource dataSource = getDataSource(aisInfoWrapper.getAisUrl(), aisInfoWrapper.getAisType());
                RepositoryBase repositoryBase = new RepositoryBase(dataSource);
                if (repositoryBase.checkIfClickboxSchemaAndInstitutionsTableExists() == 1) numOfDB.addAndGet(1);
            } catch (ParserConfigurationException | IOException | SAXException | SQLException e) {
            }
        });
        return numOfDB.get() == 1;
    }

    /**
     * Ziska info o kontaktu pro urceneho emailu
     * pokud neni ve slovniku, tak ho ziska
     * @param user - prihlaseny uzivatel
     * @param receiver - target email
     * @return contactdto
     */
    private ContactDto getContact(LoggedUserDto user, String receiver, ClickboxRestApiService clickboxRestApiService) {
        try {
            List<ContactDto>  storedContacts = usersContacts.get(user.getInstitutionUid());
            if (Objects.isNull(storedContacts)) storedContacts = new ArrayList<>();
            List<ContactDto> contacts =  storedContacts.stream().filter(ct->ct.getMailAddress().equals(receiver)).collect(Collectors.toList());
            if (contacts.isEmpty()) {
                ContactDto contact = clickboxRestApiService.getContact(user.getJSessionId(), receiver);
                storedContacts.add(contact);
                usersContacts.put(user.getInstitutionUid(), storedContacts);
                return contact;
            }
            else {
                return contacts.get(0);
            }
        }
        catch (Exception e) {
            logger.error(String.format("Chyba při stažení kontaktu %s pro %s (%s)", receiver, user.getEmail(), e.getMessage()));
            return null;
        }
    }

    private void doAsyncContractUpload() {
        AsyncService asyncService = new AsyncService();
        AsyncContractUpload asyncContractUpload = new AsyncContractUpload();
        Path asyncDir = AsyncService.getAsyncDir();
        try (Stream<Path> list = Files.list(asyncDir)) {
            list.filter(path -> Files.isDirectory(path))
                .forEach(dir -> {
                    try {
                        if (Files.exists(Paths.get(dir.toString(),DataTypes.CONTRACT.name()))) {
                            Path responseFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.CONTRACT.name(), FileTypes.RESPONSE.name());
                            if (!Files.exists(responseFile)) {
                                Path requestPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.CONTRACT.name(), FileTypes.REQUEST.name());
                                Path headersPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.CONTRACT.name(), FileTypes.HEADERS.name());
                                Path contractPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.CONTRACT.name(), FileTypes.CONTRACT.name());
                                if (Files.exists(requestPath) && Files.exists(headersPath) && Files.exists(contractPath)) {
                                    byte[] requestFile = ServerUtils.readFileToByteArray(requestPath);
                                    byte[] headersFile = ServerUtils.readFileToByteArray(headersPath);
                                    byte[] contractFile = ServerUtils.readFileToByteArray(contractPath);
                                    String requestContent = new String(requestFile, StandardCharsets.UTF_8);
                                    String headersContent = new String(headersFile, StandardCharsets.UTF_8);
                                    Map<String, Object> requestMap = new Gson().fromJson(requestContent, Map.class);
                                    Map<String, Object> headersMap = new Gson().fromJson(headersContent, Map.class);
                                    Path statusFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.CONTRACT.name(), FileTypes.STATUS.name());
                                    String statusContent = new String(ServerUtils.readFileToByteArray(statusFile), StandardCharsets.UTF_8);
                                    Map<String, Object> statusMap = new Gson().fromJson(statusContent, Map.class);
                                    statusMap.put("status", "102");
                                    Files.write(statusFile, (new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8)));
                                    Object invoke = headersMap.get("X-CGM-INVOKE");
                                    if (Objects.isNull(invoke)) invoke = headersMap.get("Invoke");
                                    ResponseEntity response = asyncContractUpload.uploadContract(contractFile, requestMap, headersMap, initNevilCCRestApiService(Integer.parseInt(String.valueOf(invoke)) < 0));
                                    if (response.getStatusCode().is2xxSuccessful()) {
                                        String responseJson = new Gson().toJson(response.getBody());
                                        Files.write(responseFile, responseJson.getBytes(StandardCharsets.UTF_8));
                                        statusMap.put("status", "100");
                                        Files.write(statusFile, (new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8)));
                                    }
                                    else if (response.getStatusCodeValue() == HttpStatus.SERVICE_UNAVAILABLE.value()) {
                                        statusMap.put("status", "103");
                                        Files.write(statusFile, (new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8)));
                                    }
                                    else {
                                        statusMap.put("status", "199");
                                        Files.write(statusFile, (new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8)));
                                    }
                                }
                            }
                        }
                    }
                    catch (IOException e) {
                    }});
        }
        catch (IOException e) {
            return;
        }
    }

    private void doAsyncInstitutionRegistration() {
        AsyncService asyncService = new AsyncService();
        AsyncRegistration asyncRegistration = new AsyncRegistration();
        Path asyncDir = AsyncService.getAsyncDir();
        try (Stream<Path> list = Files.list(asyncDir)) {
            list.filter(path -> Files.isDirectory(path)).forEach(dir -> {
                try {
                    if (Files.exists(Paths.get(dir.toString(),DataTypes.REGISTRATION.name()))) {
                        Path responseFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.REGISTRATION.name(), FileTypes.RESPONSE.name());
                        if (!Files.exists(responseFile)) {
                            Path requestPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.REGISTRATION.name(), FileTypes.REQUEST.name());
                            Path headersPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.REGISTRATION.name(), FileTypes.HEADERS.name());
                            if (Files.exists(requestPath) && Files.exists(headersPath)) {
                                byte[] requestFile = ServerUtils.readFileToByteArray(requestPath);
                                byte[] headersFile = ServerUtils.readFileToByteArray(headersPath);
                                String requestContent = new String(requestFile, StandardCharsets.UTF_8);
                                String headersContent = new String(headersFile, StandardCharsets.UTF_8);
                                Map<String, Object> requestMap = new Gson().fromJson(requestContent, Map.class);
                                Map<String, Object> headersMap = new Gson().fromJson(headersContent, Map.class);
                                Path statusFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.REGISTRATION.name(), FileTypes.STATUS.name());
                                String statusContent = new String(ServerUtils.readFileToByteArray(statusFile), StandardCharsets.UTF_8);
                                Map<String, Object> statusMap = new Gson().fromJson(statusContent, Map.class);
                                statusMap.put("status", "202");
                                Files.write(statusFile, (new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8)));
                                Object invoke = headersMap.get("X-CGM-INVOKE");
                                if (Objects.isNull(invoke)) invoke = headersMap.get("Invoke");
                                ResponseEntity response = asyncRegistration.institutionRegistration(requestMap, headersMap,
                                        initClickboxService(Integer.parseInt(String.valueOf(invoke)) < 0, clickboxMasterServerId), proxy, centralServer);
                                if (response.getStatusCode().is2xxSuccessful() || response.getStatusCode().equals(HttpStatus.BAD_REQUEST)) {
                                    String responseJson = new Gson().toJson(response.getBody());
                                    Files.write(responseFile, responseJson.getBytes(StandardCharsets.UTF_8));
                                    statusMap.put("status", "200");
                                    Files.write(statusFile, (new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8)));
                                } else if (response.getStatusCodeValue() == HttpStatus.SERVICE_UNAVAILABLE.value()) {
                                    statusMap.put("status", "203");
                                    Files.write(statusFile, (new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8)));
                                } else {
                                    statusMap.put("status", "299");
                                    Files.write(statusFile, (new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8)));
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                }
            });
        }
        catch (IOException e) {
            return;
        }
    }

    private void doAsyncInstitutionPropertiesUpdate() {
        AsyncService asyncService = new AsyncService();
        AsyncPropertiesUpdate asyncPropertiesUpdate = new AsyncPropertiesUpdate();
        Path asyncDir = AsyncService.getAsyncDir();
        try (Stream<Path> list = Files.list(asyncDir)) {
            list.filter(path -> Files.isDirectory(path))
                    .forEach(dir -> {
                        try {
                            if (Files.exists(Paths.get(dir.toString(), DataTypes.PROPERTIES.name()))) {
                                Path responseFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.PROPERTIES.name(), FileTypes.RESPONSE.name());
                                if (!Files.exists(responseFile)) {
                                    Path requestPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.PROPERTIES.name(), FileTypes.REQUEST.name());
                                    Path headersPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.PROPERTIES.name(), FileTypes.HEADERS.name());
                                    if (Files.exists(requestPath) && Files.exists(headersPath)) {
                                        byte[] requestFile = ServerUtils.readFileToByteArray(requestPath);
                                        byte[] headersFile = ServerUtils.readFileToByteArray(headersPath);
                                        String requestContent = new String(requestFile, StandardCharsets.UTF_8);
                                        String headersContent = new String(headersFile, StandardCharsets.UTF_8);
                                        Map<String, Object> requestMap = new Gson().fromJson(requestContent, Map.class);
                                        Map<String, Object> headersMap = new Gson().fromJson(headersContent, Map.class);
                                        Path statusFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.PROPERTIES.name(), FileTypes.STATUS.name());
                                        String statusContent = new String(ServerUtils.readFileToByteArray(statusFile), StandardCharsets.UTF_8);
                                        Map<String, Object> statusMap = new Gson().fromJson(statusContent, Map.class);
                                        statusMap.put("status", "302");
                                        Files.write(statusFile, (new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8)));
                                        Object invoke = headersMap.get("X-CGM-INVOKE");
                                        if (Objects.isNull(invoke)) invoke = headersMap.get("Invoke");
                                        boolean isTestServer = Integer.parseInt(String.valueOf(invoke)) < 0;
                                        List<String> servers = distributorClickboxConfig.getServers().stream().map(DistributorClickboxServer::getId).collect(Collectors.toList());
                                        // posledni uspesna odpoved ze vsech serveru
                                        AtomicReference<ResponseEntity<String>> response = new AtomicReference<>();
                                        servers.forEach(serverId -> {
                                            try {
                                                ResponseEntity<String> rsp = asyncPropertiesUpdate.institutionPropertiesUpdate(requestMap, headersMap, initClickboxService(isTestServer, serverId), proxy, centralServer, serverId);
                                                if (rsp.getStatusCode().is2xxSuccessful() && Objects.nonNull(rsp.getBody()))
                                                    response.set(rsp);
                                            }
                                            catch (Exception e) {}
                                        });
                                        if (Objects.nonNull(response.get()) && response.get().getStatusCode().is2xxSuccessful() && Objects.nonNull(response.get().getBody())) {
                                            Files.write(responseFile, (response.get().getBody()).getBytes(StandardCharsets.UTF_8));
                                            statusMap.put("status", "300");
                                            Files.write(statusFile, (new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8)));
                                            try {
                                                RepositoryBase repositoryBase = new RepositoryBase(getDataSource(String.valueOf(headersMap.get("X-CGM-AISURL")), String.valueOf(headersMap.get("X-CGM-AISTYPE"))));
                                                if (!isTestServer) {
                                                    Queue grinderQueue = new Queue();
                                                    grinderQueue.setType("G");
                                                    repositoryBase.addToQueue(grinderQueue);
                                                }
                                            } catch (SQLException sqlException) {
                                                statusMap.put("status", "398");
                                                Files.write(statusFile, (new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8)));
                                            }
                                        } else if (Objects.nonNull(response.get()) && response.get().getStatusCodeValue() == HttpStatus.SERVICE_UNAVAILABLE.value()) {
                                            statusMap.put("status", "303");
                                            Files.write(statusFile, (new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8)));
                                        } else {
                                            statusMap.put("status", "399");
                                            Files.write(statusFile, (new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8)));
                                        }
                                    }
                                }
                            }
                        } catch (IOException e) {
                        }
                    });
        }
        catch (IOException e) {
            return;
        }
    }
}

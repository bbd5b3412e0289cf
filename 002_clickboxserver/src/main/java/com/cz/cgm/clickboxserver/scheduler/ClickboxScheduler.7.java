package com.cz.cgm.clickboxserver.scheduler;

import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxapi.common.exception.UnauthorizedException;
import com.cz.cgm.clickboxapi.dto.ContactDto;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.institution.exchange.LoginInstitutionRequest;
import com.cz.cgm.clickboxapi.restapi.util.AuthHeaders;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.core.AisInfoDto;
import com.cz.cgm.clickboxserver.distributor.DistributorClickboxConfig;
import com.cz.cgm.clickboxserver.repository.ClickboxFileService;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.service.ClickboxService;
import com.cz.cgm.clickboxserver.service.LoggedUserService;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import static java.lang.String.format;

@Component
public class ClickboxScheduler {

    private static final Logger logger = LoggerFactory.getLogger(ClickboxScheduler.class);

    public Map<String, List<ContactDto>> usersContacts = new ConcurrentHashMap<>(); // ID instituce, kontakty
    private final Map<String, Map<String, LocalDateTime>> lastTrashTimestamp = new ConcurrentHashMap<>(); // Klíč 1: ID serveru, Klíč2: ID instituce, Naposled stažený list ze slozky TRASH
    private final Map<String, Map<String, LocalDateTime>> lastInboxTimestamp = new ConcurrentHashMap<>(); // Klíč 1: ID serveru, Klíč2: ID instituce, Naposled stažený list ze slozky INBOX
    private final Map<String, Map<String, LocalDateTime>> lastOutboxTimestamp = new ConcurrentHashMap<>(); // Klíč 1: ID serveru, Klíč2: ID instituce, Naposled stažený list ze slozky OUTBOX
    private final Map<String, String> clickboxConfigVariables = new ConcurrentHashMap<>();

    private final LoggedUserService loggedUserService;
    private Integer runDownloadIn = 0;
    private Integer runDownloadOut = 0;

    private String proxy;
    private String centralServer;
    private boolean standalone;
    private DistributorClickboxConfig distributorClickboxConfig;
    private String clickboxMasterServerId;
    private byte[] participantDirectoryFile;

    private void doInstitutionSendAndReceive(final AisInfoDto aisInfoDto, final Institutions institution,
                                             final Map<String, String> institutionConfigVariables,
                                             final LoggedUserDto user, boolean isOut, String serverId, Path institutionConfigPath) {

        if (Objects.isNull(institution.getEmail())) {
            logger.error("Instituce " + institution.getVxinstitutionuid() + " nemá email");
            return;
        }

        if (Objects.isNull(usersContacts.get(institution.getVxinstitutionuid()))) {
            usersContacts.put(institution.getVxinstitutionuid(), new ArrayList<>());
        }

        ClickboxService clickboxService = initClickboxService(institution.isTest(), serverId);
        ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(institution.isTest(), serverId);
        ClickboxFileService clickboxFileService = new ClickboxFileService(aisInfoDto,
                initShellService(institution.isTest()), institution.isTest(), centralServer, proxy,
                distributorClickboxConfig, clickboxMasterServerId, participantDirectoryFile);

        if (Objects.nonNull(user)) {
            int outboxMaxLoad = clickboxConfigVariables.get("outbox_maxLoad").isEmpty() ?
                    25 : Integer.parseInt(clickboxConfigVariables.get("outbox_maxLoad"));
            // Outbox
            if (isOut) {
                // operace v ramci jedne instituce
                Path outboxPath = Paths.get(institutionConfigVariables.get("dir_outbox"));
                if (Files.exists(outboxPath)) {
                    if (standalone) logger.info("Outbox - UID {} ({}): kontrola adresáře pro odeslání...", institution.getVxinstitutionuid(), institution.getEmail());
                    try (Stream<Path> paths = Files.list(outboxPath)) {
                        List<Path> files = paths.filter(Files::isRegularFile).map(Path::toFile)
                                .collect(Collectors.toMap(Function.identity(), File::lastModified)).entrySet()
                                .stream().sorted(Entry.comparingByValue())
                                .map(Entry::getKey).map(File::toPath).collect(Collectors.toList());

                        if (!files.isEmpty()) {
                            logger.info(format("Outbox - nalezeno %s souborů pro odeslání v %s", files.size(), outboxPath));
                            if (files.size() > outboxMaxLoad) {
                                for (int i = 0; i < outboxMaxLoad; i++) {
                                    if (!clickboxFileService.sendOutboxFile(institutionConfigVariables, files.get(i), user,
                                            null, usersContacts.get(institution.getVxinstitutionuid()))) {
                                        logger.error(format("Outbox - nelze odeslat %s (%s)", files.get(i), user.getEmail()));
                                        throw new ClickboxException("Outbox - nelze odeslat zprávy");
                                    }
                                }
                            } else {
                                files.forEach(f -> {
                                    if (!clickboxFileService.sendOutboxFile(institutionConfigVariables, f, user, null,
                                            usersContacts.get(institution.getVxinstitutionuid()))) {
                                        logger.error(format("Outbox - nelze odeslat %s (%s)", f, user.getEmail()));
                                        throw new ClickboxException("Outbox - nelze odeslat zprávy");
                                    }
                                });
                            }

                            LocalDateTime tsOutbox = getValueFromLastTimestamps(serverId, institution.getVxinstitutionuid(), "outbox");

                            LocalDateTime updatedTs = clickboxFileService.downloadOutbox(institution.isTest(), aisInfoDto, user,
                                    institutionConfigVariables, serverId, tsOutbox, institutionConfigPath);

                            putValueToLastTimestamps(serverId, institution.getVxinstitutionuid(), "outbox", updatedTs);

                        } else {
                            if (standalone) logger.info(format("Outbox - adresář %s je prázdný", outboxPath));
                        }
                    } catch (Exception e) {
                        logger.error(format("Chyba při odesílání zpráv (%s): %s", user.getEmail(), e.getMessage()));
                    }
                } else {
                    logger.error(format("Adresář %s pro OUTBOX neexistuje", outboxPath));
                }

            }

            // Outgoing (forward)
            if (standalone) {
                if (isOut) {
                    Map<String, String> outgoing = Config.getValuesFromMapOfVariables(institutionConfigVariables, "outgoing");
                    if (!outgoing.isEmpty()) {
                        logger.info("Outgoing - UID {} ({}): kontrola adresáře pro odeslání...", institution.getVxinstitutionuid(), institution.getEmail());
                        outgoing.forEach((email, outgoingConfigOutbox) -> {
                            Path outboxPath = Paths.get(outgoingConfigOutbox);
                            if (Files.exists(outboxPath)) {
                                try (Stream<Path> paths = Files.list(outboxPath)) {
                                    List<Path> files = paths.filter(Files::isRegularFile).map(Path::toFile)
                                                .collect(Collectors.toMap(Function.identity(), File::lastModified)).entrySet()
                                                .stream().sorted(Entry.comparingByValue())
                                                .map(Entry::getKey).map(File::toPath).collect(Collectors.toList());

                                    if (!files.isEmpty()) {
                                        logger.info(format("Outgoing - nalezeno %s souborů pro odeslání v %s", files.size(), outboxPath));
                                        if (files.size() > outboxMaxLoad) {
                                            for (int i = 0; i < outboxMaxLoad; i++) {
                                                if (!clickboxFileService.sendOutboxFile(institutionConfigVariables, files.get(i), user, email,
                                                        usersContacts.get(institution.getVxinstitutionuid()))) {
                                                    logger.error(format("Outgoing - nelze odeslat %s (%s)", files.get(i).toString(), user.getEmail()));
                                                    throw new ClickboxException("Outgoing - nelze odeslat zprávy");
                                                }
                                            }
                                        } else {
                                            files.forEach(f -> {
                                                if (!clickboxFileService.sendOutboxFile(institutionConfigVariables, f, user, email,
                                                        usersContacts.get(institution.getVxinstitutionuid()))) {
                                                    logger.error(format("Outgoing - nelze odeslat %s (%s)", f, user.getEmail()));
                                                    throw new ClickboxException("Outgoing - nelze odeslat zprávy");
                                                }
                                            });
                                        }

                                        LocalDateTime tsOutbox = getValueFromLastTimestamps(serverId, institution.getVxinstitutionuid(), "outbox");

                                        LocalDateTime updatedTs = clickboxFileService.downloadOutbox(institution.isTest(), aisInfoDto, user,
                                                institutionConfigVariables, serverId, tsOutbox, institutionConfigPath);

                                        putValueToLastTimestamps(serverId, institution.getVxinstitutionuid(), "outbox", updatedTs);

                                    } else {
                                        logger.info(format("Outgoing - adresář %s je prázdný", outboxPath));
                                    }
                                } catch (Exception e) {
                                    logger.error(format("Outgoing - chyba při odesílání zpráv (%s): %s", user.getEmail(), e.getMessage()));
                                }
                            } else {
                                logger.error(format("Adresář %s pro forward-OUTBOX neexistuje", outboxPath));
                            }
                        });
                    }
                }
            }

            // INBOX
            user.setEmail(institution.getEmail());

            if (aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS") && isOut) {
                clickboxFileService.doMedicus(institution, aisInfoDto, null, null, null,
                        null, clickboxService, clickboxRestApiService, false, clickboxMasterServerId);
            }

            if (!isOut && runDownloadIn == 1) {
                try {
                    Path inboxPath = Paths.get(institutionConfigVariables.get("dir_inbox"));

                    LocalDateTime tsInbox = getValueFromLastTimestamps(serverId, institution.getVxinstitutionuid(), "inbox");

                    LocalDateTime updatedTs = clickboxFileService.downloadInbox(institution,
                            aisInfoDto, clickboxService, user, inboxPath, institutionConfigVariables, standalone,
                            serverId, tsInbox, institutionConfigPath);

                    putValueToLastTimestamps(serverId, institution.getVxinstitutionuid(), "inbox", updatedTs);

                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error(format("Chyba při stažení INBOX (%s): %s", user.getEmail(), e.getMessage()));
                    if (e.getClass().equals(HttpClientErrorException.class) ||
                            e.getClass().equals(UnauthorizedException.class) || e.getClass().equals(ClickboxException.class)) {
                        loggedUserService.removeUserFromServerLoggedUsers(serverId, institution.getVxinstitutionuid());
                        logger.info(format("Odhlášení uživatele (%s): %s", user.getEmail(), e.getMessage()));
                    }
                }
            }

            // OUTBOX
            if (isOut && runDownloadOut == 1) {
                try {
                    LocalDateTime tsOutbox = getValueFromLastTimestamps(serverId, institution.getVxinstitutionuid(), "outbox");

                    LocalDateTime updatedTs = clickboxFileService.downloadOutbox(institution.isTest(), aisInfoDto, user,
                            institutionConfigVariables, serverId, tsOutbox, institutionConfigPath);

                    putValueToLastTimestamps(serverId, institution.getVxinstitutionuid(), "outbox", updatedTs);


                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error(format("Chyba při stažení OUTBOX (%s): %s", user.getEmail(), e.getMessage()));
                    if (e.getClass().equals(HttpClientErrorException.class) ||
                            e.getClass().equals(UnauthorizedException.class) || e.getClass().equals(ClickboxException.class)) {
                        loggedUserService.removeUserFromServerLoggedUsers(serverId, institution.getVxinstitutionuid());
                        logger.info(format("Odhlášení uživatele (%s): %s", user.getEmail(), e.getMessage()));
                    }
                }
            }

            // TRASH
            if (!isOut && runDownloadIn == 1) {
                try {
                    LocalDateTime tsTrash = getValueFromLastTimestamps(serverId, institution.getVxinstitutionuid(), "trash");

                    LocalDateTime updatedTs = clickboxFileService.removeDeliveryNotesFromTrash(user, tsTrash, serverId);

                    putValueToLastTimestamps(serverId, institution.getVxinstitutionuid(), "trash", updatedTs);
                } catch (Exception e) {
                    logger.error(format("Chyba při operaci TRASH (%s): %s", user.getEmail(), e.getMessage()));
                    if (e.getClass().equals(HttpClientErrorException.class) ||
                            e.getClass().equals(UnauthorizedException.class) || e.getClass().equals(ClickboxException.class)) {
                        loggedUserService.removeUserFromServerLoggedUsers(serverId, institution.getVxinstitutionuid());
                        logger.info(format("Odhlášení uživatele (%s): %s", user.getEmail(), e.getMessage()));
                    }
                }
            }

        }
    }

    private void putValueToLastTimestamps(String serverId, String institutionId, String boxId, LocalDateTime timestamp) {
        // Inbox
        if (boxId.equals("inbox")) {
            if (Objects.isNull(lastInboxTimestamp.get(serverId))) {
                Map<String, LocalDateTime> tsMap = new HashMap<>();
                tsMap.put(institutionId, timestamp);
                lastInboxTimestamp.put(serverId, tsMap);
            } else {
                Map<String, LocalDateTime> tsMap = lastInboxTimestamp.get(serverId);
                tsMap.put(institutionId, timestamp);
                lastInboxTimestamp.put(serverId, tsMap);
            }
        }

        // Outbox
        if (boxId.equals("outbox")) {
            if (Objects.isNull(lastOutboxTimestamp.get(serverId))) {
                Map<String, LocalDateTime> tsMap = new HashMap<>();
                tsMap.put(institutionId, timestamp);
                lastOutboxTimestamp.put(serverId, tsMap);
            } else {
                Map<String, LocalDateTime> tsMap = lastOutboxTimestamp.get(serverId);
                tsMap.put(institutionId, timestamp);
                lastOutboxTimestamp.put(serverId, tsMap);
            }
        }

        // Trash
        if (boxId.equals("trash")) {
            if (Objects.isNull(lastTrashTimestamp.get(serverId))) {
                Map<String, LocalDateTime> tsMap = new HashMap<>();
                tsMap.put(institutionId, timestamp);
                lastTrashTimestamp.put(serverId, tsMap);
            } else {
                Map<String, LocalDateTime> tsMap = lastTrashTimestamp.get(serverId);
                tsMap.put(institutionId, timestamp);
                lastTrashTimestamp.put(serverId, tsMap);
            }
        }
    }

    private LocalDateTime getValueFromLastTimestamps(String serverId, String institutionId, String boxId) {
        LocalDateTime result = null;
        switch (boxId) {
            case "inbox": {
                result = Objects.isNull(lastInboxTimestamp.get(serverId)) ? null : lastInboxTimestamp.get(serverId).get(institutionId);
                break;
            }
            case "outbox": {
                result = Objects.isNull(lastOutboxTimestamp.get(serverId)) ? null : lastOutboxTimestamp.get(serverId).get(institutionId);
                break;
            }
            case "trash": {
                result = Objects.isNull(lastTrashTimestamp.get(serverId)) ? null : lastTrashTimestamp.get(serverId).get(institutionId);
                break;
            }
        }

        return result;
    }

    private boolean checkCentralServerIfNeeded() {
        if (centralServer.isEmpty()) {
            return true;
        }

        try {
            RestTemplate restTemplate = ClickboxService.createRestTemplate(proxy);
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.set("Host", URI.create(centralServer).getHost());
            httpHeaders.set("Authorization", AuthHeaders.getAuthToken());
            httpHeaders.set("Content-Type", "application/json");

            RequestEntity<String> entity = new RequestEntity(httpHeaders, HttpMethod.POST,
                    URI.create(centralServer + "/clickbox/central-alive").normalize());

            return restTemplate.exchange(entity, String.class).getStatusCode().is2xxSuccessful();

        } catch (Exception ex) {
            logger.error("Nelze se připojit na centrální server");
            return false;
        }

    }

    protected ResponseEntity<String> callCentralLoginInstitution(LoginInstitutionRequest loginInstitutionRequest, String lifeServer) {
        RestTemplate restTemplate = ClickboxService.createRestTemplate(proxy);
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("Host", URI.create(centralServer).getHost());
        httpHeaders.set("Authorization", AuthHeaders.getAuthToken());
        httpHeaders.set("Content-Type", "application/json");
        httpHeaders.set("Invoke", lifeServer.contains("int.") ? "-1" : "1");

        RequestEntity<LoginInstitutionRequest> entity = new RequestEntity<>(loginInstitutionRequest,
                httpHeaders, HttpMethod.POST, URI.create(centralServer + "/clickbox/institution-login").normalize());

        return restTemplate.exchange(entity, String.class);
    }

    protected ResponseEntity<String> callCentralLifeClickboxAlive(boolean isTestServer) {
        RestTemplate restTemplate = ClickboxService.createRestTemplate(proxy);
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("Host", URI.create(centralServer).getHost());
        httpHeaders.set("Authorization", AuthHeaders.getAuthToken());
        httpHeaders.set("Content-Type", "application/json");
        httpHeaders.set("Invoke", isTestServer ? "-1" : "1");

        RequestEntity<String> entity = new RequestEntity(httpHeaders, HttpMethod.GET,
                URI.create(centralServer + "/clickbox/life-clickbox-alive").normalize());

        return restTemplate.exchange(entity, String.class);
    }

    protected ResponseEntity<String> callCentralReset() {
        RestTemplate restTemplate = ClickboxService.createRestTemplate(proxy);
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("Host", URI.create(centralServer).getHost());
        httpHeaders.set("Authorization", AuthHeaders.getAuthToken());
        httpHeaders.set("Content-Type", "application/json");

        RequestEntity<String> entity = new RequestEntity<>(httpHeaders, HttpMethod.GET,
                URI.create(centralServer + "/clickbox/central-reset-sessions").normalize());

        return restTemplate.exchange(entity, String.class);
    }

    protected ResponseEntity<String> callCentralModuleAlive(boolean isTestServer) {
        RestTemplate restTemplate = ClickboxService.createRestTemplate(proxy);
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("Host", URI.create(centralServer).getHost());
        httpHeaders.set("Authorization", AuthHeaders.getAuthToken());
        httpHeaders.set("Content-Type", "application/json");
        httpHeaders.set("Invoke", isTestServer ? "-1" : "1");

        RequestEntity<String> entity = new RequestEntity<>(httpHeaders, HttpMethod.POST,
                URI.create(centralServer + "/clickbox/module-alive").normalize());

        return restTemplate.exchange(entity, String.class);
    }

}

/*
 * Implements the server operations for message queueing and cached lookups in the AIS database,
 * institution registration, activation and login, Clickbox properties, participants and
 * configuration files. Database methods resolve a DataSource from the X-CGM-AISURL and
 * X-CGM-AISTYPE headers, wrap it in RepositoryBase and look the institution up by
 * vxinstitutionuid. Outgoing messages and read flags are only written to the queue. Remote calls
 * first ensure a logged-in shell through loginShell, and session reuses a cached user while it
 * stays valid for over a minute. Most public methods catch every exception and turn it into a
 * response through failure.
 */
package com.cz.cgm.clickboxserver.service;

import static java.util.Collections.singletonMap;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.contract.dto.ActivationState;
import com.jalmenex.life.contract.dto.ParticipantType;
import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.api.exchange.AttachmentsRequest;
import com.cz.cgm.clickboxapi.api.exchange.SendMailRequest;
import com.cz.cgm.clickboxapi.common.exception.InstitutionNotLoggedInException;
import com.cz.cgm.clickboxapi.common.exception.UnauthorizedException;
import com.cz.cgm.clickboxapi.common.properties.LifeSdkProperties;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.crypto.VxCrypto;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyDto;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyList;
import com.cz.cgm.clickboxapi.dto.DistributorClickboxServerSettings;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.dto.MigrateContactsModel;
import com.cz.cgm.clickboxapi.institution.InstitutionService;
import com.cz.cgm.clickboxapi.institution.exchange.LoggedInstitution;
import com.cz.cgm.clickboxapi.institution.exchange.LoginInstitutionRequest;
import com.cz.cgm.clickboxapi.registration.EmailGenerator;
import com.cz.cgm.clickboxapi.registration.dto.RegistrationDataPractice;
import com.cz.cgm.clickboxapi.restapi.util.AuthHeaders;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.common.dto.ConfigDirectories;
import com.cz.cgm.clickboxserver.common.dto.ConfigExchange;
import com.cz.cgm.clickboxserver.core.ServerUtils;
import com.cz.cgm.clickboxserver.core.ServletLookup;
import com.cz.cgm.clickboxserver.dasta.dto.Clickbox;
import com.cz.cgm.clickboxserver.dasta.dto.Participant;
import com.cz.cgm.clickboxserver.erepository.dto.FileIdentifierDto;
import com.cz.cgm.clickboxserver.erepository.service.ERepositoryService;
import com.cz.cgm.clickboxserver.repository.dto.Inbox;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.dto.Outbox;
import com.cz.cgm.clickboxserver.repository.dto.OutboxInfo;
import com.cz.cgm.clickboxserver.repository.dto.OutboxStatus;
import com.cz.cgm.clickboxserver.repository.dto.Participants;
import com.cz.cgm.clickboxserver.repository.dto.Queue;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.server.ResponseStatusException;

/**
 * Služba serveru za ClickboxController a plánovačem: fronta zpráv a cache v DB AIS, registrace, aktivace a přihlášení
 * institucí v CGM LIFE, vlastnosti institucí v Clickboxu a konfigurační soubory.
 */
public class ClickboxService {

    private static final Logger logger = LoggerFactory.getLogger(ClickboxService.class);
    private static final String AIS_URL = "X-CGM-AISURL";
    private static final String AIS_TYPE = "X-CGM-AISTYPE";
    // Vlastnosti z registračního požadavku, které se po aktivaci zapíší do Clickboxu (registration_metadata)
    private static final List<String> REGISTRATION_PROPERTIES = Arrays.asList("sapid", "tenantsapid", "ico", "icz",
            "zarizeni", "communicationemail", "aistype", "delivery", "tarif");

    private final ShellService shellService;
    private final boolean isTest;
    private final String proxy;
    private final String centralServer;
    private final LoggedUserService loggedUserService;
    /**
     * May be null; serverId() then returns null and session never reuses a cached user.
     */
    private final DistributorClickboxServerSettings distributorClickboxServerSettings;
    private final ClickboxRestApiService clickboxRestApiService;
    private final InstitutionService institutionService;
    private final LifeSdkProperties lifeSdkProperties;

    /**
     * Builds its own clickboxRestApiService on a RestTemplate that uses the given proxy, an
     * InstitutionService on the same shellService, and lifeSdkProperties for test or production.
     */
    public ClickboxService(ShellService shellService, boolean isTest, String proxy, String centralServer,
                           LoggedUserService loggedUserService, DistributorClickboxServerSettings distributorClickboxServerSettings) {
        this.shellService = shellService;
        this.isTest = isTest;
        this.proxy = proxy;
        this.centralServer = centralServer;
        this.loggedUserService = loggedUserService;
        this.distributorClickboxServerSettings = distributorClickboxServerSettings;
        this.clickboxRestApiService = new ClickboxRestApiService(shellService, isTest, centralServer, createRestTemplate(proxy),
                distributorClickboxServerSettings);
        this.institutionService = new InstitutionService(shellService);
        this.lifeSdkProperties = new LifeSdkProperties(isTest);
    }

    /*
     ********************
     ** Statické metody
     ********************
     */

    /**
     * RestTemplate nad HttpComponents s timeouty, přes proxy httpsProxy (http://host:port), pokud je zadána
     */
    public static RestTemplate createRestTemplate(String proxy) {
        // Connect and socket timeouts are both 60 seconds.
        RequestConfig.Builder requestConfig = RequestConfig.custom().setConnectTimeout(60000).setSocketTimeout(60000);
        if (!ServerUtils.isNullOrEmpty(proxy)) {
            URI uri = URI.create(proxy.trim());
            requestConfig.setProxy(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()));
        }
        RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory(
                HttpClients.custom().setDefaultRequestConfig(requestConfig.build()).useSystemProperties().build()));
        // JSON před XML (jackson-dataformat-xml je na classpath): Accept žádá JSON, který vzdálené služby vrací
        restTemplate.getMessageConverters().sort(Comparator.comparing(c -> c instanceof MappingJackson2XmlHttpMessageConverter));
        return restTemplate;
    }

    /**
     * DataSource databáze AIS podle hlaviček X-CGM-AISURL a X-CGM-AISTYPE, jinak null
     */
    public static DataSource getDataSource(HttpServletRequest httpServletRequest) {
        // Both headers must be present and non-empty, otherwise the result is null, which
        // repository() turns into 400.
        if (Objects.isNull(httpServletRequest)) {
            return null;
        }
        String aisUrl = httpServletRequest.getHeader(AIS_URL);
        String aisType = httpServletRequest.getHeader(AIS_TYPE);
        if (ServerUtils.isNullOrEmpty(aisUrl) || ServerUtils.isNullOrEmpty(aisType)) {
            return null;
        }
        return getDataSource(aisUrl, aisType);
    }

    public static DataSource getDataSource(String aisUrl, String aisType) {
        // A new ServletLookup is initialised for each call and destroyed in finally, whether the
        // lookup succeeds or fails.
        ServletLookup servletLookup = new ServletLookup();
        servletLookup.init();
        try {
            return servletLookup.getDataSourceFromUrlType(aisUrl, aisType);
        } catch (SQLException e) {
            logger.error("getDataSource - databáze {} ({}) nenalezena: {}", aisUrl, aisType, e.getMessage());
            return null;
        } finally {
            servletLookup.destroy();
        }
    }

    /**
     * Vyřadí instituci z provozu: odebere ji z clickbox.config a odloží její konfigurační soubor,
     * další cyklus plánovače ji v DB deaktivuje. Vrací null, nebo text chyby.
     */
    public static String cleanInstitution(String vxinstitutionuid) {
        // The institution is removed from clickbox.config before its file is moved. If the move
        // then fails, the institution is already out of the list, its file stays where it was, and
        // the error text is returned instead of thrown.
        try {
            Config.removeInstitutionFromClickboxConfigFile(vxinstitutionuid);
            Path institutionConfig = Config.getInstitutionConfigPath(vxinstitutionuid);
            if (Files.exists(institutionConfig)) {
                // The file is renamed to its own path plus .removed, replacing any earlier removed
                // copy, so changeInstitutionStatus can later restore it.
                Files.move(institutionConfig, removedConfigPath(vxinstitutionuid), StandardCopyOption.REPLACE_EXISTING);
            }
            return null;
        } catch (IOException e) {
            return String.format("cleanInstitution - instituci %s nelze vyřadit: %s", vxinstitutionuid, e.getMessage());
        }
    }

    private static Path removedConfigPath(String vxinstitutionuid) {
        return Paths.get(Config.getInstitutionConfigPath(vxinstitutionuid) + ".removed");
    }

    /*
     *****************************************
     ** Odesílání a čtení zpráv (DB AIS)
     *****************************************
     */

    public ResponseEntity<?> addMessageToQueue(HttpHeaders httpHeaders, SendMailRequest sendMailRequest,
                                               HttpServletRequest httpServletRequest, DataSource dataSource) {
        try {
            // The caller's AIS headers are checked even when a dataSource is passed in directly.
            if (ServerUtils.isNullOrEmptyAisInfo(httpHeaders)) {
                throw badRequest("AISURL a AISTYPE musí být zadány!");
            }
            // A dataSource passed in takes precedence, otherwise the request headers are used. If
            // neither gives a database, the result is 400.
            RepositoryBase repositoryBase = repository(Objects.nonNull(dataSource) ? dataSource : getDataSource(httpServletRequest));
            List<String> errors = new ArrayList<>();
            if (ServerUtils.isNullOrEmpty(sendMailRequest.getReference())) {
                errors.add("Reference je povinná");
            } else {
                try {
                    // The reference must parse as a UUID. For example
                    // 123e4567-e89b-12d3-a456-426614174000 passes, while abc is added to the
                    // errors.
                    UUID.fromString(sendMailRequest.getReference());
                } catch (IllegalArgumentException e) {
                    errors.add(String.format("Reference %s není platné UUID", sendMailRequest.getReference()));
                }
            }
            if (ServerUtils.isNullOrEmpty(sendMailRequest.getVxinstitutionuid())) {
                errors.add("ID instituce je povinné");
            }
            if (ServerUtils.isNullOrEmpty(sendMailRequest.getReceiver())) {
                errors.add("Příjemce je povinný");
            }
            // All field errors are collected first and joined with commas into one 400 message, so
            // the caller sees every missing field at once.
            if (!errors.isEmpty()) {
                throw badRequest(String.join(", ", errors));
            }
            Institutions institution = institution(repositoryBase, sendMailRequest.getVxinstitutionuid());
            // Only an institution marked active in the AIS database may send messages.
            if (!institution.isActive()) {
                throw badRequest("Odesílatel není aktivní");
            }
            //Zprava s danou referenci uz je ve fronte nebo odeslana
            if (!repositoryBase.getOutboxAnyReference(sendMailRequest.getReference()).isEmpty()
                    || Objects.nonNull(repositoryBase.getOutboxInfoLastTimestampForNewMessages(sendMailRequest.getReference()))) {
                // A reference that already has an outbox row, or a timestamp in outbox info,
                // counts as a duplicate, so the same UUID cannot be queued twice.
                throw badRequest(String.format("Zpráva s referencí %s již existuje", sendMailRequest.getReference()));
            }
            // The institution key is read from the database and stored in the request so that the
            // queued JSON carries it. It is null when no key is stored.
            sendMailRequest.setInstitutionkey(repositoryBase.getInstitutionKey(institution.getVxinstitutionuid()).orElse(null));
            if (ServerUtils.isNullOrEmpty(sendMailRequest.getSender())) {
                sendMailRequest.setSender(institution.getEmail());
            }
            if (Objects.isNull(sendMailRequest.getTransaction())) {
                // A message without its own transaction uses its reference as the transaction id.
                sendMailRequest.setTransaction(sendMailRequest.getReference());
            }
            // Defaults: gender U on both sides, language cs and an empty subject.
            sendMailRequest.setSendergender(Optional.ofNullable(sendMailRequest.getSendergender()).orElse("U"));
            sendMailRequest.setReceivergender(Optional.ofNullable(sendMailRequest.getReceivergender()).orElse("U"));
            sendMailRequest.setLanguage(Optional.ofNullable(sendMailRequest.getLanguage()).orElse("cs"));
            sendMailRequest.setSubject(Optional.ofNullable(sendMailRequest.getSubject()).orElse(""));
            String text = "";
            if (Objects.nonNull(sendMailRequest.getText())) {
                try {
                    // The text arrives as Base64 of UTF-8 bytes: QWhvag== decodes to Ahoj. Input
                    // that is not valid Base64 gives 400, and a null text becomes an empty string.
                    text = new String(Base64.getDecoder().decode(sendMailRequest.getText().getBytes()), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    throw badRequest("Text zprávy není v Base64");
                }
            }
            // Every line-break form becomes <br />, so a\r\nb turns into a<br />b. CRLF comes
            // first in the alternation, so it yields one tag, not two.
            sendMailRequest.setText(text.replaceAll("(\r\n|\r|\n)", "<br />"));
            // Must run before serialization so that the queued JSON already holds the temporary
            // file paths of repository attachments.
            addERepositoryAttachments(httpHeaders, sendMailRequest);

            Queue queue = new Queue();
            // The whole request, with its defaults and attachment paths, is stored as JSON in the
            // queue row.
            queue.setRequest(new Gson().toJson(sendMailRequest).getBytes());
            // Type M marks a message to send; updateMailReadAis queues type R.
            queue.setType("M");
            queue.setRkey(VxCrypto.getRandomKey());
            queue.setSkey(VxCrypto.getRandomKey());
            queue.setSkeyatt(VxCrypto.getRandomKey());
            OutboxInfo outboxInfo = new OutboxInfo();
            outboxInfo.setReference(sendMailRequest.getReference());
            outboxInfo.setStatus(OutboxStatus.NEW);
            outboxInfo.setStatusDate(LocalDateTime.now());
            // priznak DASTA zapise planovac pri odeslani, radek outbox zatim neexistuje
            repositoryBase.addToOutboxInfo(outboxInfo, false);
            // The caller gets 202 only after both the status row and the queue row are written.
            repositoryBase.addToQueue(queue);
            return new ResponseEntity<>(HttpStatus.ACCEPTED);
        } catch (Exception e) {
            return failure("addMessageToQueue", e);
        }
    }

    /**
     * Přílohy uložené v eRepository (repository + fileid bez cesty) se stáhnou do dočasných souborů
     */
    private void addERepositoryAttachments(HttpHeaders httpHeaders, SendMailRequest sendMailRequest) throws IOException {
        // Without an attachment list there is nothing to fetch.
        if (Objects.isNull(sendMailRequest.getAttachments())) {
            return;
        }
        ERepositoryService eRepositoryService = new ERepositoryService();
        Path outboxPath = Paths.get(Config.getServerPath(), "data", "clickbox", "outbox");
        for (AttachmentsRequest attachment : sendMailRequest.getAttachments()) {
            // Attachments that already have a file path, or that lack a repository or file id, are
            // left untouched.
            if (Objects.nonNull(attachment.getFilepath()) || ServerUtils.isNullOrEmpty(attachment.getRepository())
                    || ServerUtils.isNullOrEmpty(attachment.getFileid())) {
                continue;
            }
            FileIdentifierDto fileIdentifierDto = new FileIdentifierDto();
            fileIdentifierDto.setFileId(attachment.getFileid());
            fileIdentifierDto.setRepository(attachment.getRepository());
            // The file is fetched through ERepositoryService with the caller's headers. Any
            // failure there propagates and fails the whole addMessageToQueue call.
            FileIdentifierDto file = eRepositoryService.getFileFromRepository(fileIdentifierDto, httpHeaders).getBody();
            if (Objects.isNull(attachment.getFilename())) {
                // The default name is the file id plus the extension reported by the repository,
                // e.g. 42 and pdf give 42.pdf.
                attachment.setFilename(attachment.getFileid() + "." + file.getFileExtension());
            }
            // createTempFile uses the reference as prefix and the file name as suffix inside
            // data/clickbox/outbox. With reference r and name a.pdf, the file is r followed by
            // random digits and a.pdf. The outbox folder must already exist.
            Path tempFile = Files.createTempFile(outboxPath, sendMailRequest.getReference(), attachment.getFilename());
            Files.write(tempFile, file.getFileContent());
            attachment.setFilepath(tempFile.toString());
            // Marks the file as one created by this method rather than supplied by the caller.
            attachment.setTemporary(true);
            if (Objects.isNull(sendMailRequest.getAttachtoerepolinks())) {
                sendMailRequest.setAttachtoerepolinks(new HashMap<>());
            }
            // Maps the file id to itself in attachtoerepolinks, creating the map on the first
            // repository attachment.
            sendMailRequest.getAttachtoerepolinks().put(attachment.getFileid(), attachment.getFileid());
        }
    }

    /**
     * Označí zprávu jako přečtenou (type "unread" jako nepřečtenou) v AIS; do Clickboxu ji pošle plánovač (fronta R)
     */
    public ResponseEntity<?> updateMailReadAis(SendMailRequest sendMailRequest, HttpServletRequest httpServletRequest) {
        try {
            RepositoryBase repositoryBase = repository(getDataSource(httpServletRequest));
            Institutions institution = institution(repositoryBase, sendMailRequest.getVxinstitutionuid());
            // The reference must be among messages received by this institution's email, otherwise
            // the result is 404.
            if (ServerUtils.isNullOrEmpty(sendMailRequest.getReference())
                    || repositoryBase.getInboxByReference(institution.getEmail(), sendMailRequest.getReference()).isEmpty()) {
                throw new ResponseStatusException(HttpStatus.NOT_FOUND, String.format("Zpráva %s nenalezena", sendMailRequest.getReference()));
            }
            // The type unread clears the AIS read date. Any other value, including null, sets it
            // to now.
            boolean unread = "unread".equalsIgnoreCase(sendMailRequest.getType());
            repositoryBase.updateInboxReadAisDate(sendMailRequest.getReference(), unread ? null : LocalDateTime.now());
            // The whole request is queued as type R, so the read state is passed on later,
            // separately from this local update.
            Queue queue = new Queue();
            queue.setType("R");
            queue.setRequest(new Gson().toJson(sendMailRequest).getBytes());
            repositoryBase.addToQueue(queue);
            return new ResponseEntity<>(HttpStatus.ACCEPTED);
        } catch (Exception e) {
            return failure("updateMailReadAis", e);
        }
    }

    /**
     * Zprávy z cache inboxu; filtry: vxinstitutionuid (povinné), reference | sender | sendercgmnumber | readais, timestamp, top
     */
    public ResponseEntity<?> getInboxCached(Map<String, String> request, HttpServletRequest httpServletRequest) {
        try {
            RepositoryBase repositoryBase = repository(getDataSource(httpServletRequest));
            // All inbox queries are limited to messages whose receiver is this institution's
            // stored email.
            String receiver = institution(repositoryBase, request.get("vxinstitutionuid")).getEmail();
            // A missing timestamp falls back to the fixed early default in timestamp(). A present
            // one must be an ISO local date-time, otherwise the result is 400.
            LocalDateTime timestamp = timestamp(request.get("timestamp"));
            String top = top(request.get("top"));
            List<Inbox> inbox;
            // Only the first filter present is applied, in the order reference, sender,
            // sendercgmnumber, readais, otherwise timestamp alone. Given both sender and readais,
            // only sender filters. The reference and readais branches ignore timestamp.
            if (Objects.nonNull(request.get("reference"))) {
                inbox = repositoryBase.getInboxByReference(receiver, request.get("reference"));
            } else if (Objects.nonNull(request.get("sender"))) {
                inbox = repositoryBase.getInboxBySender(receiver, request.get("sender"), timestamp, top);
            } else if (Objects.nonNull(request.get("sendercgmnumber"))) {
                inbox = repositoryBase.getInboxBySenderCgmNumber(receiver, request.get("sendercgmnumber"), timestamp, top);
            } else if (Objects.nonNull(request.get("readais"))) {
                // parseBoolean is true only for the text true in any case; any other value means
                // unread messages.
                inbox = repositoryBase.getInboxByReadAis(receiver, Boolean.parseBoolean(request.get("readais")), top);
            } else {
                inbox = repositoryBase.getInboxByTimestamp(receiver, timestamp, top);
            }
            // Each row becomes a plain map through message() and then gains the error flag and the
            // AIS read date.
            List<Map<String, Object>> messages = inbox.stream().map(i -> {
                Map<String, Object> message = message(i.getReference(), i.getTransaction(), i.getSender(), i.getReceiver(),
                        i.getDate(), i.isDasta(), i.getMetadata());
                message.put("error", i.isError());
                message.put("readais", i.getReadAisDate());
                return message;
            }).collect(Collectors.toList());
            return ResponseEntity.ok(singletonMap("inbox", messages));
        } catch (Exception e) {
            return failure("getInboxCached", e);
        }
    }

    /**
     * Zprávy z cache outboxu; filtry: vxinstitutionuid (povinné), reference | receiver | receivercgmnumber | status, timestamp, top
     */
    public ResponseEntity<?> getOutboxCached(Map<String, String> request, HttpServletRequest httpServletRequest) {
        try {
            RepositoryBase repositoryBase = repository(getDataSource(httpServletRequest));
            // All outbox queries are limited to messages sent from this institution's stored
            // email.
            String sender = institution(repositoryBase, request.get("vxinstitutionuid")).getEmail();
            LocalDateTime timestamp = timestamp(request.get("timestamp"));
            String top = top(request.get("top"));
            List<Outbox> outbox;
            // Same precedence as the inbox: reference, receiver, receivercgmnumber, status,
            // otherwise timestamp. Only the reference branch ignores timestamp and top.
            if (Objects.nonNull(request.get("reference"))) {
                outbox = repositoryBase.getOutboxByReference(sender, request.get("reference"));
            } else if (Objects.nonNull(request.get("receiver"))) {
                outbox = repositoryBase.getOutboxByReceiver(sender, request.get("receiver"), timestamp, top);
            } else if (Objects.nonNull(request.get("receivercgmnumber"))) {
                outbox = repositoryBase.getOutboxByReceiverCgmNumber(sender, request.get("receivercgmnumber"), timestamp, top);
            } else if (Objects.nonNull(request.get("status"))) {
                outbox = repositoryBase.getOutboxByStatus(sender, request.get("status"), timestamp, top);
            } else {
                outbox = repositoryBase.getOutboxByTimestamp(sender, timestamp, top);
            }
            List<Map<String, Object>> messages = outbox.stream().map(o -> {
                Map<String, Object> message = message(o.getReference(), o.getTransaction(), o.getSender(), o.getReceiver(),
                        o.getSendDate(), o.isDasta(), o.getMetadata());
                // The status enum is reported as its one-character code.
                message.put("status", OutboxStatus.getStatusChar(o.getStatus()));
                message.put("delivery", o.getDeliveryDate());
                return message;
            }).collect(Collectors.toList());
            return ResponseEntity.ok(singletonMap("outbox", messages));
        } catch (Exception e) {
            return failure("getOutboxCached", e);
        }
    }

    /**
     * Lists status changes of this institution's sent messages from timestamp on, at most top
     * rows, each as reference, status code and date.
     */
    public ResponseEntity<?> getOutboxInfoCached(Map<String, String> request, HttpServletRequest httpServletRequest) {
        try {
            RepositoryBase repositoryBase = repository(getDataSource(httpServletRequest));
            String sender = institution(repositoryBase, request.get("vxinstitutionuid")).getEmail();
            List<Map<String, Object>> infos = repositoryBase.getOutboxInfoByTimestamp(sender, timestamp(request.get("timestamp")),
                    top(request.get("top"))).stream().map(i -> {
                Map<String, Object> info = new HashMap<>();
                info.put("reference", i.getReference());
                info.put("status", OutboxStatus.getStatusChar(i.getStatus()));
                info.put("date", i.getStatusDate());
                return info;
            }).collect(Collectors.toList());
            return ResponseEntity.ok(singletonMap("outboxinfo", infos));
        } catch (Exception e) {
            return failure("getOutboxInfoCached", e);
        }
    }

    /**
     * Ruční nastavení stavu odeslané zprávy: reference, status (S/D/E/N), date (nepovinné)
     */
    public ResponseEntity<?> outboxSetManualStatus(Map<String, String> request, HttpServletRequest httpServletRequest) {
        try {
            RepositoryBase repositoryBase = repository(getDataSource(httpServletRequest));
            // The reference must already have an outbox row, otherwise the result is 404.
            List<Outbox> outbox = ServerUtils.isNullOrEmpty(request.get("reference")) ? new ArrayList<>()
                    : repositoryBase.getOutboxAnyReference(request.get("reference"));
            if (outbox.isEmpty()) {
                throw new ResponseStatusException(HttpStatus.NOT_FOUND, String.format("Zpráva %s nenalezena", request.get("reference")));
            }
            // The status is trimmed and upper-cased before lookup, so " d " maps like D. A blank
            // or unknown code gives 400.
            OutboxStatus status = ServerUtils.isNullOrEmpty(request.get("status")) ? null
                    : OutboxStatus.getStatusFromChar(request.get("status").trim().toUpperCase());
            if (Objects.isNull(status)) {
                throw badRequest(String.format("Neplatný stav %s", request.get("status")));
            }
            OutboxInfo outboxInfo = new OutboxInfo();
            outboxInfo.setReference(request.get("reference"));
            outboxInfo.setStatus(status);
            // Without a date the change is stamped now. A given date must be an ISO local
            // date-time, otherwise the result is 400.
            outboxInfo.setStatusDate(Objects.isNull(request.get("date")) ? LocalDateTime.now() : timestamp(request.get("date")));
            // The new status row copies the dasta flag from the first matching outbox row.
            repositoryBase.addToOutboxInfo(outboxInfo, outbox.get(0).isDasta());
            return new ResponseEntity<>(HttpStatus.OK);
        } catch (Exception e) {
            return failure("outboxSetManualStatus", e);
        }
    }

    public ResponseEntity<?> getNewFromCache(LoginInstitutionRequest loginInstitutionRequest, HttpServletRequest httpServletRequest) {
        try {
            RepositoryBase repositoryBase = repository(getDataSource(httpServletRequest));
            // An explicit email takes precedence. Otherwise the unread count is taken for the
            // institution's stored email.
            String email = ServerUtils.isNullOrEmpty(loginInstitutionRequest.getEmail())
                    ? institution(repositoryBase, loginInstitutionRequest.getVxinstitutionuid()).getEmail()
                    : loginInstitutionRequest.getEmail();
            return ResponseEntity.ok(singletonMap("new", repositoryBase.countInboxUnread(email)));
        } catch (Exception e) {
            return failure("getNewFromCache", e);
        }
    }

    public ResponseEntity<?> getQueueCount(HttpServletRequest httpServletRequest) {
        try {
            return ResponseEntity.ok(singletonMap("count", repository(getDataSource(httpServletRequest)).countQueue()));
        } catch (Exception e) {
            return failure("getQueueCount", e);
        }
    }

    public ResponseEntity<?> getInboxSize(LoginInstitutionRequest loginInstitutionRequest) {
        try {
            // Uses a cached or new session and asks the remote service for the mailbox size with
            // its session id.
            LoggedUserDto user = session(serverId(), loginInstitutionRequest.getVxinstitutionuid(), loginInstitutionRequest.getInstitutionkey());
            return ResponseEntity.ok(singletonMap("size", clickboxRestApiService.getMailboxSize(user.getJSessionId())));
        } catch (Exception e) {
            return failure("getInboxSize", e);
        }
    }

    /*
     *****************************
     ** Instituce (DB AIS, LIFE)
     *****************************
     */

    public ResponseEntity<?> getInstitutionLocalActive(HttpServletRequest httpServletRequest) {
        try {
            List<Institutions> institutions = repository(getDataSource(httpServletRequest)).getInstitutionsAllActive();
            // The institution key and registration metadata are cleared on each row before the
            // list is returned.
            institutions.forEach(ClickboxService::hideSecrets);
            return ResponseEntity.ok(institutions);
        } catch (Exception e) {
            return failure("getInstitutionLocalActive", e);
        }
    }

    public ResponseEntity<?> countInstitutionsBySapId(String sapid, HttpServletRequest httpServletRequest) {
        try {
            // The SAP ID may hold only ASCII letters, digits, underscore and hyphen: A-12 passes,
            // while "A 12" or a null value gives 400.
            if (Objects.isNull(sapid) || !sapid.matches("[\\w-]+")) {
                throw badRequest(String.format("Neplatné SAP ID %s", sapid));
            }
            return ResponseEntity.ok(singletonMap("count", repository(getDataSource(httpServletRequest)).getInstitutionBySapId(sapid).size()));
        } catch (Exception e) {
            return failure("countInstitutionsBySapId", e);
        }
    }

    public ResponseEntity<?> getInstitutionStatus(LoginInstitutionRequest loginInstitutionRequest, HttpServletRequest httpServletRequest) {
        try {
            Institutions institution = institution(repository(getDataSource(httpServletRequest)), loginInstitutionRequest.getVxinstitutionuid());
            // The same clearing as in the active list keeps the key and metadata out of the status
            // answer.
            return ResponseEntity.ok(hideSecrets(institution));
        } catch (Exception e) {
            return failure("getInstitutionStatus", e);
        }
    }

    /**
     * Aktivní instituce má konfigurační soubor zapsaný v clickbox.config, neaktivní se vyřadí; stav v DB srovná plánovač
     */
    public ResponseEntity<?> changeInstitutionStatus(Institutions institution) {
        try {
            String uid = institution.getVxinstitutionuid();
            if (ServerUtils.isNullOrEmpty(uid)) {
                throw badRequest("ID instituce je povinné");
            }
            // Deactivation only changes local configuration through cleanInstitution. Its error
            // text is thrown as IllegalStateException and becomes a 500.
            if (!institution.isActive()) {
                String cleanStatus = cleanInstitution(uid);
                if (Objects.nonNull(cleanStatus)) {
                    throw new IllegalStateException(cleanStatus);
                }
                return ResponseEntity.ok(singletonMap("active", false));
            }
            Path institutionConfig = Config.getInstitutionConfigPath(uid);
            // On reactivation, a file set aside as .removed is restored first, but only if no
            // current file exists.
            if (Files.notExists(institutionConfig) && Files.exists(removedConfigPath(uid))) {
                Files.move(removedConfigPath(uid), institutionConfig);
            }
            // With a config file, the institution is listed in clickbox.config again. Without one
            // but with a key, a default file is created. With neither, the result is 404.
            if (Files.exists(institutionConfig)) {
                Config.addInstitutionToClickboxConfigFile(uid);
            } else if (!ServerUtils.isNullOrEmpty(institution.getInstitutionkey())) {
                Config.createInstitutionDefaultConfigFile(institution.getSapid(), institution.getCgmnumber(), uid,
                        institution.getInstitutionkey(), institution.getEmail(), institution.getLanguage(),
                        String.valueOf(institution.isTest()), null, null, "");
            } else {
                throw new ResponseStatusException(HttpStatus.NOT_FOUND, String.format("Konfigurace instituce %s neexistuje", uid));
            }
            return ResponseEntity.ok(singletonMap("active", true));
        } catch (Exception e) {
            return failure("changeInstitutionStatus", e);
        }
    }

    /**
     * Kontrola účtu v CGM LIFE (uživatelské jméno = email)
     */
    public ResponseEntity<?> checkAccount(LoginInstitutionRequest loginInstitutionRequest) {
        try {
            // A temporary shell with no institution is created and disposed in finally, even when
            // the check throws.
            Shell shell = shellService.newShell(null, Config.createProxyForShell());
            boolean exists;
            try {
                exists = institutionService.checkIfLifeExists(shell, loginInstitutionRequest.getEmail());
            } finally {
                shell.dispose();
            }
            return ResponseEntity.ok(singletonMap("exists", exists));
        } catch (Exception e) {
            return failure("checkAccount", e);
        }
    }

    /**
     * Kontrola existence adresy instituce v Clickboxu
     */
    public ResponseEntity<?> institutionExists(LoginInstitutionRequest loginInstitutionRequest) {
        try {
            // The remote answer is text, and only true in any case counts as existing.
            return ResponseEntity.ok(singletonMap("exists",
                    Boolean.parseBoolean(clickboxRestApiService.existsInstitution(loginInstitutionRequest.getEmail()))));
        } catch (Exception e) {
            return failure("institutionExists", e);
        }
    }

    /**
     * Přihlášení instituce pro jiný server (centrální server): vrací LoggedInstitution
     */
    public ResponseEntity<?> callLoginInstitution(LoginInstitutionRequest loginInstitutionRequest) {
        try {
            // Logs the shell in if needed and then reads the logged institution. A null
            // institution means the login did not take effect and gives 401.
            loginShell(loginInstitutionRequest.getVxinstitutionuid(), loginInstitutionRequest.getInstitutionkey());
            LoggedInstitution loggedInstitution = institutionService.getLoggedInstitution(loginInstitutionRequest.getVxinstitutionuid());
            if (Objects.isNull(loggedInstitution)) {
                throw new UnauthorizedException("Instituce %s není přihlášena", null, loginInstitutionRequest.getVxinstitutionuid());
            }
            // The activation date is added from institutionService before the institution is
            // returned.
            loggedInstitution.setActivationDate(institutionService.getActivationDate(loginInstitutionRequest.getVxinstitutionuid()));
            return ResponseEntity.ok(loggedInstitution);
        } catch (Exception e) {
            return failure("callLoginInstitution", e);
        }
    }

    public ResponseEntity<?> getSSO(LoginInstitutionRequest loginInstitutionRequest, boolean isTestServer) {
        try {
            // Ensures a logged-in shell before asking clickboxRestApiService for the SSO response,
            // which is returned as it comes.
            loginShell(loginInstitutionRequest.getVxinstitutionuid(), loginInstitutionRequest.getInstitutionkey());
            return clickboxRestApiService.getSSO(loginInstitutionRequest, true);
        } catch (Exception e) {
            return failure("getSSO", e);
        }
    }

    /**
     * Registrace praxe v CGM LIFE; odpověď nese i údaje pro uložení instituce (sapid, language, tarif, properties)
     */
    public ResponseEntity<?> institutionRegistration(Map<String, Object> institutionProperties, HttpHeaders httpHeaders) {
        try {
            // Unknown keys in the incoming map are ignored when it is mapped onto
            // RegistrationDataPractice.
            ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            RegistrationDataPractice practice = objectMapper.convertValue(institutionProperties, RegistrationDataPractice.class);
            Map<String, Object> registration = institutionService.registerInstitution(practice, Config.createProxyForShell());
            // sapid, language (default cs) and tarif are copied into the answer, so the caller can
            // store them with the new institution.
            registration.put("sapid", institutionProperties.get("sapid"));
            registration.put("language", institutionProperties.getOrDefault("language", "cs"));
            registration.put("tarif", institutionProperties.get("tarif"));
            Map<String, Object> properties = new HashMap<>();
            // Only REGISTRATION_PROPERTIES with non-null values go into properties: {sapid: 7,
            // ico: null, x: 1} yields {sapid: 7}.
            REGISTRATION_PROPERTIES.stream().filter(p -> Objects.nonNull(institutionProperties.get(p)))
                    .forEach(p -> properties.put(p, institutionProperties.get(p)));
            registration.put("properties", properties);
            // 201 only when life-registered is Boolean true. A missing or false flag gives 400
            // with the same body.
            return new ResponseEntity<>(registration, Boolean.TRUE.equals(registration.get("life-registered")) ? HttpStatus.CREATED : HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            return failure("institutionRegistration", e);
        }
    }

    /**
     * Uloží registrovanou instituci do DB AIS (z hlaviček) a vytvoří její konfigurační soubor
     */
    public void updateRepositoryInstitutionData(Object registrationBody, HttpHeaders httpHeaders) {
        // The body may be a JSON string or any object, and toMap turns either into a map.
        Map<String, Object> registration = toMap(registrationBody);
        DataSource dataSource = getDataSource(httpHeaders.getFirst(AIS_URL), httpHeaders.getFirst(AIS_TYPE));
        // When the map, the AIS database or the uid is missing, nothing is stored and only an
        // error is logged; the caller gets no signal.
        if (Objects.isNull(registration) || Objects.isNull(dataSource) || ServerUtils.isNullOrEmpty(value(registration, "vxinstitutionuid"))) {
            logger.error("updateRepositoryInstitutionData - instituci nelze uložit (databáze AIS nebo registrace chybí)");
            return;
        }
        Institutions institution = new Institutions();
        institution.setVxinstitutionuid(value(registration, "vxinstitutionuid"));
        institution.setCgmnumber(value(registration, "cgmnumber"));
        institution.setInstitutionkey(value(registration, "institutionkey"));
        institution.setEmail(value(registration, "email"));
        institution.setLanguage(value(registration, "language"));
        institution.setSapid(value(registration, "sapid"));
        // The test flag comes from this service's isTest, not from the registration data.
        institution.setTest(isTest);
        institution.setLifeRegistered(true);
        institution.setLifeRegistrationDate(LocalDateTime.now());
        institution.setActive(true);
        if (Objects.nonNull(registration.get("properties"))) {
            // The properties are stored as Base64 of their UTF-8 JSON.
            institution.setRegistrationMetadata(Base64.getEncoder().encodeToString(
                    new Gson().toJson(registration.get("properties")).getBytes(StandardCharsets.UTF_8)));
        }
        RepositoryBase repositoryBase = new RepositoryBase(dataSource);
        // A row is inserted only for a new uid, and an existing row is left unchanged. The config
        // file below is written in both cases.
        if (repositoryBase.getInstitutionByUID(institution.getVxinstitutionuid()).isEmpty()) {
            repositoryBase.addToInstitutions(institution);
        }
        // A missing tarif becomes an empty string.
        Config.createInstitutionDefaultConfigFile(institution.getSapid(), institution.getCgmnumber(), institution.getVxinstitutionuid(),
                institution.getInstitutionkey(), institution.getEmail(), institution.getLanguage(), String.valueOf(isTest),
                null, null, Optional.ofNullable(value(registration, "tarif")).orElse(""));
    }

    /**
     * Odpověď registrace pro AIS; nese i vlastnosti, aby je při registraci přes centrální server uložil i místní server
     */
    public ResponseEntity<?> createRegistrationSummary(Object registrationBody) {
        Map<String, Object> registration = toMap(registrationBody);
        // No body gives 500. Otherwise the status follows life-registered, as in
        // institutionRegistration.
        if (Objects.isNull(registration)) {
            return new ResponseEntity<>(singletonMap("error", "Registrace se nezdařila"), HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(registration, Boolean.TRUE.equals(registration.get("life-registered")) ? HttpStatus.CREATED : HttpStatus.BAD_REQUEST);
    }

    /**
     * Aktivace instituce aktivačním klíčem, vytvoření a aktivace super PINu a jeho dokumentu
     */
    public ResponseEntity<?> activateInstitution(Map<String, Object> institutionProperties, HttpServletRequest httpServletRequest) {
        try {
            String uid = value(institutionProperties, "vxinstitutionuid");
            String activationKey = value(institutionProperties, "activationkey");
            // The uid, the activation key and the institution key must all be non-empty, otherwise
            // the result is 400 before any remote call.
            if (ServerUtils.isNullOrEmpty(uid) || ServerUtils.isNullOrEmpty(activationKey)
                    || ServerUtils.isNullOrEmpty(value(institutionProperties, "institutionkey"))) {
                throw badRequest("ID instituce, klíč instituce a aktivační klíč jsou povinné");
            }
            // Activation runs in a throwaway shell that is disposed in finally. Login with the
            // institution key follows as a separate step.
            Shell shell = shellService.newShell(null, Config.createProxyForShell());
            try {
                institutionService.activateInstitution(shell, uid, activationKey);
            } finally {
                shell.dispose();
            }
            loginShell(uid, value(institutionProperties, "institutionkey"));

            Map<String, Object> activation = new HashMap<>();
            activation.put("vxinstitutionuid", uid);
            activation.put("life-activated", true);
            // The super PIN steps use the institution's own shell from shellService, which
            // loginShell has just ensured.
            Shell institutionShell = shellService.getShell(uid);
            boolean superPin = institutionService.hasSuperPin(institutionShell);
            // A super PIN is generated, activated and returned with its printable document only
            // when none exists. superpin-activated then holds the activation result, otherwise
            // true.
            if (!superPin) {
                String pin = institutionService.generateSuperPin(institutionShell);
                superPin = institutionService.activateSuperPin(institutionShell, pin);
                activation.put("superpin", pin);
                activation.put("document", institutionService.printSuperPinDocument(institutionShell, uid, pin));
            }
            activation.put("superpin-activated", superPin);

            // The AIS database is optional here: without its headers the activation still succeeds
            // and only the database update is skipped.
            DataSource dataSource = getDataSource(httpServletRequest);
            if (Objects.nonNull(dataSource)) {
                RepositoryBase repositoryBase = new RepositoryBase(dataSource);
                // Every row with this uid is flagged as activated, with the current time and the
                // super PIN state.
                for (Institutions institution : repositoryBase.getInstitutionByUID(uid)) {
                    institution.setLifeActivated(true);
                    institution.setLifeActivationDate(LocalDateTime.now());
                    institution.setSuperpinCreated(superPin);
                    repositoryBase.updateInstitutions(institution);
                }
            }
            return ResponseEntity.ok(activation);
        } catch (Exception e) {
            return failure("activateInstitution", e);
        }
    }

    /**
     * Nastavení adresy instituce v Clickboxu, Clickbox pošle aktivační odkaz
     */
    public ResponseEntity<?> activationLinkInstitution(LoginInstitutionRequest loginInstitutionRequest) {
        try {
            loginShell(loginInstitutionRequest.getVxinstitutionuid(), loginInstitutionRequest.getInstitutionkey());
            // The JWT of the logged-in institution authorizes the email change, and the language
            // defaults to cs.
            clickboxRestApiService.activation(institutionService.getJwtToken(loginInstitutionRequest.getVxinstitutionuid()),
                    loginInstitutionRequest.getEmail(), Optional.ofNullable(loginInstitutionRequest.getLanguage()).orElse("cs"));
            return ResponseEntity.ok(singletonMap("email", loginInstitutionRequest.getEmail()));
        } catch (Exception e) {
            return failure("activationLinkInstitution", e);
        }
    }

    public ResponseEntity<?> getClickboxInstitutionProperties(LoginInstitutionRequest loginInstitutionRequest,
                                                              HttpServletRequest httpServletRequest, boolean isTestServer) {
        try {
            String key = loginInstitutionRequest.getInstitutionkey();
            DataSource dataSource = getDataSource(httpServletRequest);
            // Without a key in the request, the stored key from the AIS database is used when that
            // database is available.
            if (ServerUtils.isNullOrEmpty(key) && Objects.nonNull(dataSource)) {
                key = new RepositoryBase(dataSource).getInstitutionKey(loginInstitutionRequest.getVxinstitutionuid()).orElse(null);
            }
            LoggedUserDto user = session(serverId(), loginInstitutionRequest.getVxinstitutionuid(), key);
            return ResponseEntity.ok(clickboxRestApiService.getClickboxProperties(user.getJSessionId()));
        } catch (Exception e) {
            return failure("getClickboxInstitutionProperties", e);
        }
    }

    /**
     * Vlastnosti všech institucí v Clickboxu (po stránkách) jako XML
     */
    public ResponseEntity<?> getClickboxInstitutionPropertiesAll() {
        try {
            String token = AuthHeaders.getAuthToken();
            // tokenSign is Base64 of the SHA-256 of the token's UTF-8 bytes and is sent alongside
            // the token.
            String tokenSign = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
            ClickboxPropertyList all = new ClickboxPropertyList();
            all.setClickboxProperties(new ArrayList<>());
            ClickboxPropertyList page;
            do {
                // Pages of 100 for country CZ, starting at an offset equal to the number of items
                // already collected.
                page = clickboxRestApiService.getClickboxPropertiesAll(all.getClickboxProperties().size(), 100, "CZ", token, tokenSign);
                all.getClickboxProperties().addAll(page.getClickboxProperties());
                all.setTotal(page.getTotal());
            } while (!page.getClickboxProperties().isEmpty() && all.getClickboxProperties().size() < page.getTotal());
            // The collected list is serialized as XML together with the last reported total.
            return ResponseEntity.ok().contentType(MediaType.TEXT_XML).body(new XmlMapper().writeValueAsString(all));
        } catch (Exception e) {
            return failure("getClickboxInstitutionPropertiesAll", e);
        }
    }

    /**
     * Zapíše vlastnosti z mapy (mimo vxinstitutionuid a institutionkey) do Clickboxu: existující aktualizuje, chybějící vytvoří
     */
    public ResponseEntity<String> updateClickboxInstitutionProperties(Map<String, Object> institutionProperties, String serverId) {
        try {
            String uid = value(institutionProperties, "vxinstitutionuid");
            // serverId comes from the caller, so a cached session is looked up under that server
            // id.
            LoggedUserDto user = session(serverId, uid, value(institutionProperties, "institutionkey"));
            String language = Optional.ofNullable(value(institutionProperties, "language")).orElse("cs");
            Map<String, ClickboxPropertyDto> current = new HashMap<>();
            ClickboxPropertyDto[] properties = clickboxRestApiService.getClickboxProperties(user.getJSessionId());
            if (Objects.nonNull(properties)) {
                // Existing properties are keyed by lower-case name. When names differ only in
                // case, the first one wins.
                Arrays.stream(properties).forEach(p -> current.putIfAbsent(p.getProperty().toLowerCase(), p));
            }
            List<ClickboxPropertyDto> updated = new ArrayList<>();
            List<ClickboxPropertyDto> created = new ArrayList<>();
            institutionProperties.forEach((name, value) -> {
                // The uid, the key and null values are never written. Any other entry, including
                // language, becomes a property, and it matches an existing one ignoring case, so
                // SapId updates an existing sapid.
                if (name.equalsIgnoreCase("vxinstitutionuid") || name.equalsIgnoreCase("institutionkey") || Objects.isNull(value)) {
                    return;
                }
                ClickboxPropertyDto property = current.get(name.toLowerCase());
                if (Objects.isNull(property)) {
                    property = new ClickboxPropertyDto();
                    // New entries carry the uid in cgmNumber.
                    property.setCgmNumber(uid);
                    property.setProperty(name);
                    created.add(property);
                } else {
                    updated.add(property);
                }
                // Every value is stored as its string form.
                property.setValue(String.valueOf(value));
            });
            // Updates are sent before creations, and each call is made only when its list is not
            // empty.
            if (!updated.isEmpty()) {
                clickboxRestApiService.updateClickboxProperties(updated, user.getJSessionId(), language);
            }
            if (!created.isEmpty()) {
                clickboxRestApiService.createClickboxProperties(created, user.getJSessionId(), language);
            }
            updated.addAll(created);
            // The response is the JSON of all properties that were touched, updated ones first.
            return ResponseEntity.ok(new Gson().toJson(updated));
        } catch (Exception e) {
            // failure() builds the error map, which is turned into a JSON string to fit the String
            // return type while keeping the status.
            ResponseEntity<Map<String, Object>> failure = failure("updateClickboxInstitutionProperties", e);
            return new ResponseEntity<>(new Gson().toJson(failure.getBody()), failure.getStatusCode());
        }
    }

    public ResponseEntity<?> institutionEmailGenerate() {
        String email = new EmailGenerator(clickboxRestApiService).institutionEmailGenerate();
        // A null result from EmailGenerator is reported as 503.
        if (Objects.isNull(email)) {
            return new ResponseEntity<>(singletonMap("error", "Email nelze vygenerovat, Clickbox není dostupný"), HttpStatus.SERVICE_UNAVAILABLE);
        }
        return ResponseEntity.ok(singletonMap("email", email));
    }

    public ResponseEntity<?> migrateContacts(MigrateContactsModel migrateContactsModel, String jsessionid) {
        try {
            return clickboxRestApiService.migrateContacts(migrateContactsModel, jsessionid);
        } catch (Exception e) {
            return failure("migrateContacts", e);
        }
    }

    /**
     * Načte soubor s řádky "vxinstitutionuid;sapid" a zapíše SAP ID do vlastností institucí v Clickboxu;
     * konfiguraci a DB podle vlastností srovná plánovač
     */
    public ResponseEntity<?> loadSapData(String filePath) {
        try {
            Map<String, Object> result = new HashMap<>();
            // Each line holds a uid and a SAP ID separated by ; or , as in abc;12345. Extra fields
            // are ignored.
            for (String line : Files.readAllLines(Paths.get(filePath.trim()), StandardCharsets.UTF_8)) {
                String[] item = line.split("[;,]");
                // Lines with fewer than two fields, or for an institution without a local config
                // file, are skipped without a note.
                if (item.length < 2 || Files.notExists(Config.getInstitutionConfigPath(item[0].trim()))) {
                    continue;
                }
                String uid = item[0].trim();
                Map<String, Object> properties = new HashMap<>();
                properties.put("vxinstitutionuid", uid);
                // The institution key is read from the institution's own config file, section
                // institution.
                properties.put("institutionkey", Config.getConfigVariable(Config.getInstitutionConfigPath(uid), "institution", "institutionkey"));
                properties.put("sapid", item[1].trim());
                // The HTTP status of each update is recorded per uid, so one failing institution
                // does not stop the rest. An error reading the file fails the whole call.
                result.put(uid, updateClickboxInstitutionProperties(properties, serverId()).getStatusCodeValue());
            }
            return ResponseEntity.ok(result);
        } catch (Exception e) {
            return failure("loadSapData", e);
        }
    }

    /*
     ****************************************
     ** Účastníci a konfigurace
     ****************************************
     */

    public String getEmailOfParticipant(String cgmNumber) {
        // Returns an empty string when no participant has that cgmnumber or the directory is
        // unavailable.
        return findParticipant(c -> Objects.equals(cgmNumber, c.getCgmnumber())).map(Clickbox::getEmail).orElse("");
    }

    /**
     * Účastník Clickboxu z adresáře účastníků podle cgmnumber, nebo podle IČP a případně IČO/IČZ (JSON)
     */
    public String getParticipant(String cgmNumber, String ico, String icp, String icz) {
        // An exact cgmnumber match is tried first. Only if it fails and icp is given is a
        // substring match made on icp and, where supplied, on ico and icz, so icp 123 matches a
        // stored 0012345.
        Optional<Clickbox> participant = findParticipant(c -> Objects.nonNull(cgmNumber) && cgmNumber.equals(c.getCgmnumber()));
        if (!participant.isPresent() && Objects.nonNull(icp)) {
            participant = findParticipant(c -> c.getIcp().contains(icp) && (Objects.isNull(ico) || c.getIco().contains(ico))
                    && (Objects.isNull(icz) || c.getIcz().contains(icz)));
        }
        // The result is JSON with the participant under the key Clickbox, or null when none is
        // found.
        return participant.map(c -> new Gson().toJson(singletonMap("Clickbox", c))).orElse(null);
    }

    private static Optional<Clickbox> findParticipant(Predicate<Clickbox> filter) {
        // The directory file is read and parsed again on every lookup. A missing file or a read or
        // parse error yields an empty result.
        byte[] participantsFile = ServerUtils.getParticipantDirectoryFileContent();
        if (Objects.isNull(participantsFile)) {
            return Optional.empty();
        }
        try {
            XmlMapper xmlMapper = new XmlMapper();
            // Without a wrapper, repeated participant elements map directly into the list.
            xmlMapper.setDefaultUseWrapper(false);
            return xmlMapper.readValue(participantsFile, com.cz.cgm.clickboxserver.dasta.dto.Participants.class).getParticipant()
                    .stream().map(Participant::getClickbox).filter(Objects::nonNull).filter(filter).findFirst();
        } catch (IOException e) {
            logger.error("findParticipant - chyba při čtení adresáře účastníků: " + e.getMessage());
            return Optional.empty();
        }
    }

    public void updatePD(Participants participants, HttpServletRequest httpServletRequest) {
        DataSource dataSource = getDataSource(httpServletRequest);
        // A missing database or cgmnumber is only logged, and nothing is saved.
        if (Objects.isNull(dataSource) || ServerUtils.isNullOrEmpty(participants.getCgmnumber())) {
            logger.error("updatePD - účastníka nelze uložit (databáze AIS nebo cgmnumber chybí)");
            return;
        }
        RepositoryBase repositoryBase = new RepositoryBase(dataSource);
        // Inserts when no row with this cgmnumber exists, otherwise updates the existing row.
        if (repositoryBase.countParticipantsByCgmnumber(participants.getCgmnumber()) == 0) {
            repositoryBase.addToParticipants(participants);
        } else {
            repositoryBase.updateParticipants(participants);
        }
    }

    /**
     * Export (isImport = false) nebo import proměnných clickbox.config a konfiguračních souborů institucí
     */
    public ResponseEntity<ConfigExchange> configExchange(boolean isImport, ConfigExchange configExchange, HttpServletRequest httpServletRequest) {
        // Import happens only when isImport is true and a body is given. The current state is
        // exported in every case, so an import returns its own result.
        if (isImport && Objects.nonNull(configExchange)) {
            if (Objects.nonNull(configExchange.getClickbox())) {
                // Keys starting with config_ are skipped, so this import does not overwrite the
                // list of institutions in clickbox.config.
                configExchange.getClickbox().entrySet().stream().filter(v -> !v.getKey().startsWith("config_"))
                        .forEach(v -> modifyConfigVariable(Config.getClickboxConfigPath(), v.getKey(), v.getValue()));
            }
            if (Objects.nonNull(configExchange.getInstitutions())) {
                configExchange.getInstitutions().forEach((uid, variables) -> {
                    Path institutionConfig = Config.getInstitutionConfigPath(uid);
                    if (Files.notExists(institutionConfig)) {
                        // An institution without a local config file first gets a default one from
                        // its institution_* values. Then every variable is applied and the
                        // institution is added to clickbox.config.
                        Config.createInstitutionDefaultConfigFile(variables.get("institution_sapid"), variables.get("institution_cgmnumber"), uid,
                                variables.get("institution_institutionkey"), variables.get("institution_email"),
                                variables.get("institution_language"), variables.get("institution_test"), null, null,
                                variables.get("institution_tarif"));
                    }
                    variables.forEach((name, value) -> modifyConfigVariable(institutionConfig, name, value));
                    Config.addInstitutionToClickboxConfigFile(uid);
                });
            }
        }
        ConfigExchange export = new ConfigExchange();
        export.setClickbox(Config.getAllConfigVariables());
        Map<String, Map<String, String>> institutions = new HashMap<>();
        // The exported institutions are those listed under config in clickbox.config, each with
        // all its variables.
        Config.getValuesFromMapOfVariables(export.getClickbox(), "config").keySet()
                .forEach(uid -> institutions.put(uid, Config.getAllInstitutionConfigVariables(uid)));
        export.setInstitutions(institutions);
        return ResponseEntity.ok(export);
    }

    // proměnná "element_key" konfigurace; prázdné hodnoty se nepřenášejí
    private static void modifyConfigVariable(Path configPath, String name, String value) {
        // The name is split at the first underscore only, so dir_inbox_path gives element dir and
        // key inbox_path. A name without an underscore is skipped.
        String[] variable = name.split("_", 2);
        if (variable.length == 2 && !ServerUtils.isNullOrEmpty(value)) {
            Config.modifyConfigProperty(configPath, variable[0], variable[1], value);
        }
    }

    public ResponseEntity<?> configDirectoriesChange(ConfigDirectories configDirectories) {
        // String.valueOf keeps a null uid from failing here, and the check below then answers 404.
        Path institutionConfig = Config.getInstitutionConfigPath(String.valueOf(configDirectories.getVxinstitutionuid()));
        if (ServerUtils.isNullOrEmpty(configDirectories.getVxinstitutionuid()) || Files.notExists(institutionConfig)) {
            return new ResponseEntity<>(singletonMap("error", String.format("Konfigurace instituce %s neexistuje",
                    configDirectories.getVxinstitutionuid())), HttpStatus.NOT_FOUND);
        }
        // On success the answer lists all of the institution's config variables. A false result
        // gives 500.
        if (Config.modifyConfigDirectories(institutionConfig, "dir", configDirectories)) {
            return ResponseEntity.ok(Config.getAllInstitutionConfigVariables(configDirectories.getVxinstitutionuid()));
        }
        return new ResponseEntity<>(singletonMap("error", "Adresáře nelze změnit"), HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /*
     ****************
     ** Pomocné
     ****************
     */

    private String serverId() {
        // null without distributor settings, which makes session always log in anew.
        return Objects.isNull(distributorClickboxServerSettings) ? null : distributorClickboxServerSettings.getId();
    }

    /**
     * Přihlásí instituci do CGM LIFE, pokud ještě přihlášena není (jako přihlášení v plánovači)
     */
    private void loginShell(String vxinstitutionuid, String institutionkey) {
        // Both the id and the key are required, otherwise the result is 400.
        if (ServerUtils.isNullOrEmpty(vxinstitutionuid) || ServerUtils.isNullOrEmpty(institutionkey)) {
            throw badRequest("ID a klíč instituce jsou povinné");
        }
        // Nothing is done when the institution's shell is already available and logged in.
        if (!shellService.isShellAvailableAndLoggedIn(vxinstitutionuid)) {
            Shell shell = shellService.newShell(null, Config.createProxyForShell());
            // The activation state is read through a temporary shell that is disposed right after.
            ActivationState activationState = shell.getAccountService().getActivationStateOfParticipant(vxinstitutionuid, ParticipantType.INSTITUTION);
            shell.dispose();
            // Any state other than ACTIVE removes the institution from local configuration through
            // cleanInstitution and ends in 401.
            if (!ActivationState.ACTIVE.equals(activationState)) {
                logger.error("Login Institution - " + String.format("Instituce %s je deaktivována", vxinstitutionuid));
                cleanInstitution(vxinstitutionuid);
                throw new UnauthorizedException("Instituce %s je deaktivována", null, vxinstitutionuid);
            }
            institutionService.loginInstitution(vxinstitutionuid, institutionkey, lifeSdkProperties.getLifeServer(), Config.createProxyForShell());
        }
    }

    /**
     * Platná session Clickboxu: přihlášený uživatel plánovače, jinak nové přihlášení
     */
    private LoggedUserDto session(String serverId, String vxinstitutionuid, String institutionkey) {
        // A cached user is looked up only when both serverId and the uid are known.
        LoggedUserDto user = Objects.isNull(serverId) || Objects.isNull(vxinstitutionuid) ? null
                : loggedUserService.getLoggedUser(serverId, vxinstitutionuid);
        // A cached user is reused only if its session expires more than 60 s from now. An expiry
        // 30 s away forces a new login.
        if (Objects.nonNull(user) && user.getJSessionIdExpiry() > System.currentTimeMillis() + 60000) {
            return user;
        }
        loginShell(vxinstitutionuid, institutionkey);
        // The user is built from the institution now logged in, and a null result means 401.
        user = clickboxRestApiService.createUserFromLoggedInstitution(vxinstitutionuid, null, null, null);
        if (Objects.isNull(user)) {
            throw new UnauthorizedException("Instituci %s nelze přihlásit do Clickboxu", null, vxinstitutionuid);
        }
        return user;
    }

    private static RepositoryBase repository(DataSource dataSource) {
        // A missing database gives 400 naming the two headers that select it.
        if (Objects.isNull(dataSource)) {
            throw badRequest("Databáze AIS (X-CGM-AISURL, X-CGM-AISTYPE) nebyla nalezena");
        }
        return new RepositoryBase(dataSource);
    }

    private static Institutions institution(RepositoryBase repositoryBase, String vxinstitutionuid) {
        // An empty or unknown uid gives 400. With several matching rows the first one is used.
        List<Institutions> institutions = ServerUtils.isNullOrEmpty(vxinstitutionuid) ? new ArrayList<>()
                : repositoryBase.getInstitutionByUID(vxinstitutionuid);
        if (institutions.isEmpty()) {
            throw badRequest(String.format("Neplatné ID instituce (%s)", vxinstitutionuid));
        }
        return institutions.get(0);
    }

    private static Institutions hideSecrets(Institutions institution) {
        // Changes the object in place and returns it, so it also works as a method reference in
        // forEach.
        institution.setInstitutionkey(null);
        institution.setRegistrationMetadata(null);
        return institution;
    }

    private static LocalDateTime timestamp(String timestamp) {
        try {
            // null gives the fixed early default, so the filters include every row. Otherwise
            // LocalDateTime.parse needs ISO local date-time form, and anything else gives 400.
            return Objects.isNull(timestamp) ? LocalDateTime.of(2000, 1, 1, 0, 0) : LocalDateTime.parse(timestamp);
        } catch (DateTimeParseException e) {
            throw badRequest("Neplatné datum");
        }
    }

    // top jde do SQL jako LIMIT
    private static String top(String top) {
        // Only plain digits pass, because the value is placed into SQL. 50 passes, while -1, 5; or
        // text give 400, and null passes through unchanged.
        if (Objects.nonNull(top) && !top.matches("\\d+")) {
            throw badRequest(String.format("Neplatný počet %s", top));
        }
        return top;
    }

    private static Map<String, Object> message(String reference, String transaction, String from, String to, LocalDateTime date,
                                               boolean dasta, String metadata) {
        Map<String, Object> message = new HashMap<>();
        message.put("reference", reference);
        message.put("transaction", transaction);
        message.put("from", from);
        message.put("to", to);
        message.put("date", date);
        message.put("dasta", dasta);
        // metadata jsou v DB jako Base64(JSON), nedešifrovatelná zpráva nese text chyby
        try {
            // Metadata that is null, not Base64 or not a JSON object stays in the map as stored,
            // instead of failing the whole listing.
            message.put("metadata", new Gson().fromJson(new String(Base64.getDecoder().decode(metadata), StandardCharsets.UTF_8), Map.class));
        } catch (Exception e) {
            message.put("metadata", metadata);
        }
        return message;
    }

    private static Map<String, Object> toMap(Object body) {
        if (Objects.isNull(body)) {
            return null;
        }
        Gson gson = new Gson();
        // A String body is parsed as JSON directly, and any other object is first serialized by
        // Gson. Gson reads JSON numbers back as Double.
        return gson.fromJson(body instanceof String ? (String) body : gson.toJson(body), Map.class);
    }

    private static String value(Map<String, Object> map, String key) {
        // Uses the stored object's string form, so for a map from toMap the number 5 reads back as
        // 5.0.
        return Objects.isNull(map.get(key)) ? null : String.valueOf(map.get(key));
    }

    private static ResponseStatusException badRequest(String message) {
        return new ResponseStatusException(HttpStatus.BAD_REQUEST, message);
    }

    private static ResponseEntity<Map<String, Object>> failure(String method, Exception e) {
        // ResponseStatusException keeps its status and reason. Unauthorized and not-logged-in
        // exceptions become 401, ResourceAccessException becomes 503, HTTP errors from remote
        // calls keep their status, and everything else is 500.
        HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
        String message = e.getMessage();
        if (e instanceof ResponseStatusException) {
            status = ((ResponseStatusException) e).getStatus();
            message = ((ResponseStatusException) e).getReason();
        } else if (e instanceof UnauthorizedException || e instanceof InstitutionNotLoggedInException) {
            status = HttpStatus.UNAUTHORIZED;
        } else if (e instanceof ResourceAccessException) {
            status = HttpStatus.SERVICE_UNAVAILABLE;
        } else if (e instanceof HttpStatusCodeException) {
            status = ((HttpStatusCodeException) e).getStatusCode();
        }
        logger.error("{} - {}", method, message);
        // A null message is sent as the text null.
        return new ResponseEntity<>(singletonMap("error", String.valueOf(message)), status);
    }
}

package com.cz.cgm.clickboxserver.repository;

import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.api.exchange.AttachmentsRequest;
import com.cz.cgm.clickboxapi.api.exchange.SendMailRequest;
import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxapi.common.exception.UnauthorizedException;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.common.util.Converters;
import com.cz.cgm.clickboxapi.dto.ContactDto;
import com.cz.cgm.clickboxapi.dto.DeleteEmailModel;
import com.cz.cgm.clickboxapi.dto.DistributorClickboxServerSettings;
import com.cz.cgm.clickboxapi.dto.EmailBox;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.dto.MailUserMappingDto;
import com.cz.cgm.clickboxapi.dto.MetaDataDto;
import com.cz.cgm.clickboxapi.dto.SecureMailDto;
import com.cz.cgm.clickboxapi.dto.SecureMailModel;
import com.cz.cgm.clickboxapi.dto.SecureMailType;
import com.cz.cgm.clickboxapi.restapi.util.AuthHeaders;
import com.cz.cgm.clickboxserver.async.AsyncService;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.common.util.HtmlCreator;
import com.cz.cgm.clickboxserver.common.util.HtmlToPlainText;
import com.cz.cgm.clickboxserver.core.AisInfoDto;
import com.cz.cgm.clickboxserver.core.ServerUtils;
import com.cz.cgm.clickboxserver.dasta.dto.Report;
import com.cz.cgm.clickboxserver.dasta.modifier.DSModifier;
import com.cz.cgm.clickboxserver.dasta.parser.DS3Parser;
import com.cz.cgm.clickboxserver.dasta.parser.DS4Parser;
import com.cz.cgm.clickboxserver.dasta.parser.TypeConversion;
import com.cz.cgm.clickboxserver.distributor.DistributorClickboxConfig;
import com.cz.cgm.clickboxserver.distributor.DistributorConnector;
import com.cz.cgm.clickboxserver.distributor.DistributorUtils;
import com.cz.cgm.clickboxserver.erepository.dto.FileIdentifierDto;
import com.cz.cgm.clickboxserver.erepository.service.ERepositoryService;
import com.cz.cgm.clickboxserver.firebird.MedicusConnector;
import com.cz.cgm.clickboxserver.firebird.MedinetInDto;
import com.cz.cgm.clickboxserver.firebird.MedinetOutDto;
import com.cz.cgm.clickboxserver.grinder.GrinderConnector;
import com.cz.cgm.clickboxserver.repository.dto.Attachments;
import com.cz.cgm.clickboxserver.repository.dto.Dasta;
import com.cz.cgm.clickboxserver.repository.dto.Inbox;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.dto.Outbox;
import com.cz.cgm.clickboxserver.repository.dto.OutboxInfo;
import com.cz.cgm.clickboxserver.repository.dto.OutboxStatus;
import com.cz.cgm.clickboxserver.repository.dto.Participant;
import com.cz.cgm.clickboxserver.repository.dto.Participants;
import com.cz.cgm.clickboxserver.repository.dto.Queue;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.ClickboxService;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ClickboxFileService {

    private static final Logger log = LoggerFactory.getLogger(ClickboxFileService.class);
    /**
     * Built from the data source given to the constructor; sendOutbox, parseAttachment,
     * addOutboxError and the participant lookups in doMedicus write through this instance, while
     * downloadInbox and downloadOutbox declare a local of the same name taken from aisInfoDto and
     * so may use a different database.
     */
    private final RepositoryBase repositoryBase;
    private final ERepositoryService eRepositoryService;
    /**
     * Scratch area for incoming downloads: downloadAttachmentsFromInbox creates an
     * inbox-<reference> subdirectory here and deletes it in its finally block, and parseDasta
     * builds the same path itself for its temporary parse- copies.
     */
    private final Path dirWorkerIn;
    /**
     * Scratch area for outgoing work: outbox-<reference> download directories, parseDasta copies
     * made with isInbox false, and the MEDOut temporary attachment files created by doMedicus.
     */
    private final Path dirWorkerOut;
    /**
     * eRepository repository names; parseAttachment picks the first for inbox attachments and the
     * second for outbox attachments, and stores the chosen name on the Attachments row next to the
     * returned file id.
     */
    private static final String DASTA_REPOSITORY_NAME = "clickboxin";
    private static final String DASTA_REPOSITORY_NAME_OUT = "clickboxout";
    /**
     * Lower bound used when the fix_inbox or fix_outbox flag is empty, so that the first run
     * downloads the whole box instead of a recent window.
     */
    private static final String ZERO_TIME = "2020-01-01T03:00:00";
    /**
     * Page size for getMailsFromBox; a full page of exactly this many items is the signal to
     * request the next page.
     */
    private static final int MAX_RESULTS = 50;
    /**
     * 10 * 1024 * 1024 bytes; sendOutboxFile compares with a strict greater-than, so a file of
     * exactly 10485760 bytes is still accepted.
     */
    private static final long MAX_FILE_SIZE = 10485760L;
    /**
     * Compared against the upper-cased file extension, so "report.xml" and "REPORT.XML" both pass
     * while "scan.jpg" is rejected.
     */
    private static final String[] ALLOWED_FILE_TYPES = new String[]{"XML", "PDF"};
    private final ShellService shellService;
    private final boolean isTestServer;
    private final String centralServer;
    private final String proxy;
    private final DistributorClickboxConfig distributorClickboxConfig;
    private final String clickboxMasterServerId;
    /**
     * Raw bytes of the participant-directory XML; every lookup deserialises it again, and when it
     * is null getParticipantInfo returns null, which sendOutbox treats as an unidentifiable
     * sender.
     */
    private final byte[] participantDirectoryFile;

    /**
     * Only stores its arguments and derives the worker directories from the configured server
     * path; no directory is created here, because the per-message methods create their own
     * subdirectories on demand.
     */
    public ClickboxFileService(AisInfoDto aisInfoDto, ShellService shellService, boolean isTestServer, String centralServer, String proxy, DistributorClickboxConfig distributorClickboxConfig, String clickboxMasterServerId, byte[] participantDirectoryFile) {
        this.repositoryBase = new RepositoryBase(aisInfoDto.getDataSource());
        this.eRepositoryService = new ERepositoryService();
        this.dirWorkerIn = Paths.get(Config.getServerPath(), "data", "clickbox", "worker_in");
        this.dirWorkerOut = Paths.get(Config.getServerPath(), "data", "clickbox", "worker_out");
        this.shellService = shellService;
        this.isTestServer = isTestServer;
        this.centralServer = centralServer;
        this.proxy = proxy;
        this.distributorClickboxConfig = distributorClickboxConfig;
        this.clickboxMasterServerId = clickboxMasterServerId;
        this.participantDirectoryFile = participantDirectoryFile;
    }

    /**
     * Zpracuje obsah outboxu a vyhodnotí, zda je komu zprávu odeslat.
     *
     * @return Vrací hodnotu int na základě výsledku odeslání. 0 == OK, 1 == CHYBA, 2 == NEODESLÁNO PŘES CLICKBOX (jiná cesta nebo opakování), -1 je chyba při odeslání
     */
    public int sendOutbox(Map<String, String> institutionConfig,
                          Path fileToSend,
                          LoggedUserDto user,
                          String forwardReceiver,
                          List<ContactDto> contacts) {

        // sapId may be null and is checked before use further down; sender_is is read without a
        // null check, so the map must contain that key, even if only as an empty string.
        String institutionEmail = institutionConfig.get("institution_email");
        String institutionCgmNumber = institutionConfig.get("institution_cgmnumber");
        String sapId = institutionConfig.get("institution_sapid");
        String iS = institutionConfig.get("sender_is");
        if (iS.isEmpty()) {
            // není specifikováno iS
        } else {
            // modifikace odesílatele v Dasta
            if (!DSModifier.modifyDS3(fileToSend, "is", iS)) {
                log.error(String.format("sendOutbox - nelze modifikovat odesílatele na %s v souboru %s", iS, fileToSend));
                return 1;
            }
        }

        //Klasicka Dasta
        Map<String, Object> parsedDasta = parseDasta(fileToSend, false);
        Object dastaReport = parsedDasta.get("report");
        Dasta dasta = new Dasta();
        Gson gson = new Gson();
        // Placeholder with an empty report type, kept when the file is not DaSTA, so the subject
        // conversion and the later sender and receiver code still have a non-null report to read.
        Report report = Report
                .builder()
                .reportType("")
                .build();

        if (Objects.nonNull(dastaReport)) {
            // Converts the parser's generic map into a typed Report by serialising it to JSON and
            // reading it back with Gson.
            report = gson.fromJson(Converters.objectToJson(dastaReport), Report.class);
        }

        // ICO, ICP, ICZ
        String ico = null;
        String icp = null;
        String icz = null;
        if (Objects.nonNull(report.getSender())) {
            ico = report.getSender().getIco();
            icp = report.getSender().getIcp();
            icz = report.getSender().getIcz();
        }
        Participant sender = getParticipantInfo(institutionCgmNumber, ico, icp, icz, participantDirectoryFile);
        Participant receiver;
        if (Objects.isNull(sender)) {
            log.error(String.format("sendOutbox - nelze identifikovat odesílatele v souboru %s", fileToSend));
            addOutboxError(fileToSend, "Nelze identifikovat odesílatele", clickboxMasterServerId);
            return 1;
        }
        // No DaSTA report means a forwarded file: the receiver cannot come from the document, so
        // it must be supplied as forwardReceiver and resolved as a code (cgm number, alias or
        // e-mail) in the directory.
        if (Objects.isNull(dastaReport)) {
            // ověření na základě forward přeposlání
            if (Objects.isNull(forwardReceiver)) {
                log.error(String.format("sendOutbox - nelze identifikovat příjemce v souboru %s", fileToSend));
                addOutboxError(fileToSend, "Nelze identifikovat příjemce", clickboxMasterServerId);
                return 1;
            }
            receiver = getParticipantInfo(forwardReceiver, null, null, null, participantDirectoryFile);
            if (Objects.isNull(receiver)) {
                log.error(String.format("sendOutbox-forward - nenalezen odpovídající příjemce %s v ParticipantDirectory ", forwardReceiver));
                addOutboxError(fileToSend, "Nenalezen odpovídající příjemce v adresáři kontaktů", clickboxMasterServerId);
                return 1;
            }
        } else {
            // For DaSTA files the sender is resolved again from the report's own cgmNumber and
            // identifiers, replacing the result of the first lookup; the receiver is resolved the
            // same way from the report's receiver block.
            dasta.setSender(Objects.nonNull(report.getSender()) ? report.getSender().getCgmNumber() : null);
            dasta.setReceiver(Objects.nonNull(report.getReceiver()) ? report.getReceiver().getCgmNumber() : null);

            // ICO, ICP, ICZ
            ico = null;
            icp = null;
            icz = null;
            if (Objects.nonNull(report.getSender())) {
                ico = report.getSender().getIco();
                icp = report.getSender().getIcp();
                icz = report.getSender().getIcz();
            }
            sender = getParticipantInfo(dasta.getSender(), ico, icp, icz, participantDirectoryFile);
            if (Objects.isNull(sender)) {
                log.error(String.format("sendOutbox - nelze identifikovat odesílatele v souboru %s", fileToSend));
                addOutboxError(fileToSend, "Nelze identifikovat odesílatele", clickboxMasterServerId);
                return 1;
            }

            // ICO, ICP, ICZ
            ico = null;
            icp = null;
            icz = null;
            if (Objects.nonNull(report.getReceiver())) {
                ico = report.getReceiver().getIco();
                icp = report.getReceiver().getIcp();
                icz = report.getReceiver().getIcz();
            }
            receiver = getParticipantInfo(dasta.getReceiver(), ico, icp, icz, participantDirectoryFile);
            if (Objects.isNull(receiver)) {
                log.error(String.format("sendOutbox - nelze identifikovat příjemce v souboru %s", fileToSend));
                addOutboxError(fileToSend, "Nelze identifikovat příjemce", clickboxMasterServerId);
                return 1;
            }
            //Kontrola registrace
            if (Objects.nonNull(sender.getClickbox()) && Objects.nonNull(receiver.getClickbox())) {
                if (!institutionCgmNumber.equals(sender.getClickbox().getCgmnumber())) {
                    // zpráva není určena pro naši organizaci
                    return 2;
                }
            } else {
                if (Objects.isNull(sender.getClickbox())) {
                    log.error(String.format("sendOutbox - neregistrovaný odesílatel %s v souboru %s", dasta.getSender(), fileToSend));
                }
                if (Objects.isNull(receiver.getClickbox())) {
                    log.error(String.format("sendOutbox - neregistrovaný příjemce %s v souboru %s", dasta.getReceiver(), fileToSend));
                }
                // zkontrolovat MedicalNet
                if (Objects.nonNull(sender.getMedicalNet()) && Objects.nonNull(receiver.getMedicalNet())) {
                    // kompatibilní odesílatel a příjemce, přesunout soubor do složky mnetarchiv
                    Path mnetArchiv = Paths.get(
                            Config.getServerPath(),
                            Config.getConfigVariable(Config.getClickboxConfigPath(), "dir", "mnetarchiv"));
                    // Only one directory level is created and failures are only logged; if
                    // creation fails, the copy or move below fails and that path returns 1.
                    if (Files.notExists(mnetArchiv)) {
                        try {
                            // složka pro zprávy k MedicalNet
                            Files.createDirectory(mnetArchiv);
                        } catch (IOException e) {
                            log.error(String.format("sendOutbox - nelze vytvořit adresář %s", mnetArchiv));
                        }
                    }
                    Path mnetArchivUid = Paths.get(mnetArchiv.toString(), user.getInstitutionUid());
                    if (Files.notExists(mnetArchivUid)) {
                        try {
                            Files.createDirectory(mnetArchivUid);
                        } catch (IOException e) {
                            log.error(String.format("sendOutbox - nelze vytvořit adresář %s", mnetArchivUid));
                        }
                    }
                    Path mnetOut = Paths.get(
                            Config.getServerPath(),
                            Config.getConfigVariable(Config.getClickboxConfigPath(), "dir", "mnetout"));
                    if (Files.notExists(mnetOut)) {
                        try {
                            Files.createDirectory(mnetOut);
                        } catch (IOException e) {
                            log.error(String.format("sendOutbox - nelze vytvořit adresář %s", mnetOut));
                        }
                    }
                    // The archive copy is taken before the is and pm elements are rewritten, so
                    // the per-institution archive keeps the file as it was exported.
                    try {
                        Files.copy(fileToSend, Paths.get(mnetArchivUid.toString(), fileToSend.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        log.error(String.format("sendOutbox - chyba při kopírování souboru %s -> %s", fileToSend, mnetArchivUid));
                        addOutboxError(fileToSend, String.format("Chyba při přesunu souboru do složky %s", mnetArchivUid), clickboxMasterServerId);
                        return 1;
                    }
                    // modifikace odesílatele v Dasta
                    if (!DSModifier.modifyDS3(fileToSend, "is", sender.getMedicalNet().getAlias())) {
                        log.error(String.format("sendOutbox - nelze modifikovat odesílatele na %s v souboru %s", sender.getMedicalNet().getAlias(), fileToSend));
                        addOutboxError(fileToSend, String.format("Nelze modifikovat odesílatele na %s", sender.getMedicalNet().getAlias()), clickboxMasterServerId);
                        return 1;
                    }
                    // modifikace příjemce v Dasta
                    if (!DSModifier.modifyDS3(fileToSend, "pm", receiver.getMedicalNet().getAlias())) {
                        log.error(String.format("sendOutbox - nelze modifikovat příjemce na %s v souboru %s", receiver.getMedicalNet().getAlias(), fileToSend));
                        addOutboxError(fileToSend, String.format("Nelze modifikovat příjemce na %s", receiver.getMedicalNet().getAlias()), clickboxMasterServerId);
                        return 1;
                    }
                    // všechny úkony provedeny úspěšně, soubor lze přesunout do složky MedicalNet
                    if (moveFile(fileToSend, mnetOut.toString(), fileToSend.getFileName().toString())) {
                        return 2;
                    } else {
                        addOutboxError(fileToSend, String.format("Chyba při přesunu souboru do složky %s", mnetOut), clickboxMasterServerId);
                        return 1;
                    }
                } else {
                    log.error(String.format("sendOutbox - nekompatibilní odesílatel %s a příjemce %s", dasta.getSender(), dasta.getReceiver()));
                    addOutboxError(fileToSend, String.format("Nekompatibilní odesílatel %s a příjemce %s", dasta.getSender(), dasta.getReceiver()), clickboxMasterServerId);
                    return 1;
                }
            }
        }

        // konflikt email odesílatele a zadané e-mailové adresy instituce
        if (!institutionEmail.equalsIgnoreCase(sender.getClickbox().getEmail())) {
            log.error(String.format("sendOutbox - konflikt v emailu odesílatele (%s) a instituce (%s)", sender.getClickbox().getEmail().toLowerCase(), institutionEmail.toLowerCase()));
            addOutboxError(fileToSend, String.format("Konflikt v identifikaci odesílatele (%s) a instituce (%s)", sender.getClickbox().getEmail().toLowerCase(), institutionEmail.toLowerCase()), clickboxMasterServerId);
            return 1;
        }
        // kontrola tarifu
        if (Objects.nonNull(sender.getClickbox().getTarif()) && Objects.nonNull(receiver.getClickbox().getTarif())) {
            if (sender.getClickbox().getTarif().equals("0") && !receiver.getClickbox().getTarif().equals("11")) {
                log.error(String.format("sendOutbox - tarif odesílatele (%s) neumožňuje odeslat zprávu", sender.getClickbox().getEmail().toLowerCase()));
                addOutboxError(fileToSend, String.format("Tarif odesílatele (%s) neumožňuje odeslat zprávu", sender.getClickbox().getEmail().toLowerCase()), clickboxMasterServerId);
                return 1;
            }
        }

        // reference links this send to its OutboxInfo rows and to later delivery notes, whose type
        // string ends with "@" plus this reference; transaction and fileUUID are only identifiers
        // inside the request.
        LocalDateTime actDate = LocalDateTime.now();
        String reference = UUID.randomUUID().toString();
        String transaction = UUID.randomUUID().toString();
        String fileUUID = UUID.randomUUID().toString();

        //STATUS IMPORTED
        OutboxInfo outboxInfo = new OutboxInfo();
        outboxInfo.setReference(reference);
        outboxInfo.setStatus(OutboxStatus.IMPORTED);
        outboxInfo.setStatusDate(actDate);
        // The IMPORTED status is written before the network call, so a row exists for this
        // reference even when the send later fails or returns 2.
        repositoryBase.addToOutboxInfo(outboxInfo,true);

        //Request soubor
        AttachmentsRequest attachmentsRequest = new AttachmentsRequest();
        attachmentsRequest.setFileid(fileUUID);
        attachmentsRequest.setFilepath(fileToSend.toString());
        List<AttachmentsRequest> attachmentsRequests = new ArrayList<>();
        attachmentsRequests.add(attachmentsRequest);

        //Request zprava
        SendMailRequest sendMailRequest = new SendMailRequest();
        sendMailRequest.setReference(reference);
        sendMailRequest.setTransaction(transaction);
        sendMailRequest.setSender(sender.getClickbox().getEmail());
        sendMailRequest.setReceiver(receiver.getClickbox().getEmail());
        // Clickbox zarizeni fills the first-name field and pracoviste the last-name field, for
        // sender and receiver alike.
        sendMailRequest.setSenderfirstname(sender.getClickbox().getZarizeni());
        sendMailRequest.setSenderlastname(sender.getClickbox().getPracoviste());
        sendMailRequest.setReceiverfirstname(receiver.getClickbox().getZarizeni());
        sendMailRequest.setReceiverlastname(receiver.getClickbox().getPracoviste());
        // The subject is derived from the report type, so forwarded files, which keep the
        // placeholder report, get whatever convertToCZ makes of an empty type.
        sendMailRequest.setSubject(TypeConversion.convertToCZ(report.getReportType()));
        sendMailRequest.setText("");
        sendMailRequest.setAttachments(attachmentsRequests);
        sendMailRequest.setVxinstitutionuid(institutionConfig.get("institution_vxinstitutionuid"));
        sendMailRequest.setInstitutionkey(institutionConfig.get("institution_institutionkey"));
        sendMailRequest.setLanguage(institutionConfig.get("institution_language"));
        sendMailRequest.setReceivergender("");
        sendMailRequest.setSendergender("");
        // Only DaSTA messages get type "dasta" and an HTML body rendered from the file by XSL,
        // followed by a list holding this one file name.
        if (Objects.nonNull(dastaReport)) {
            sendMailRequest.setType("dasta");
            sendMailRequest.setReceivergender(Objects.nonNull(dasta.getPatientSex()) ?
                    dasta.getPatientSex() : "");
            List<String> fileNames = new ArrayList<>();
            fileNames.add(fileToSend.getFileName().toString());
            HtmlCreator htmlCreator = new HtmlCreator();
            boolean isDasta4 = false;
            try {
                // The second character of the version decides the renderer: version "04.01" gives
                // '4' and the DaSTA 4 stylesheet, "03.12" gives the default; a null or
                // one-character version throws and keeps the default.
                isDasta4 = String.valueOf(report.getVersion().charAt(1)).equals("4");
            } catch (Exception e) {
                // default verze
            }
            sendMailRequest.setText(htmlCreator.createHtmlBodyFromXsl(fileToSend.toString(), isDasta4).concat(HtmlCreator.createHtmlListOfAttachments(fileNames)));
        }

        // The logged user is overwritten with the resolved sender identity so that sendMail sends
        // as that sender; this mutates the caller's object.
        user.setFirstName(sendMailRequest.getSenderfirstname());
        user.setLastName(sendMailRequest.getSenderlastname());
        user.setEmail(sendMailRequest.getSender());

        // The target server is derived from the receiver's server version, with
        // clickboxMasterServerId as a fallback input; a distributor upload setting for the
        // institution's SAP id overrides it.
        String serverId = ServerUtils.getServerIdFromSrvVersion(receiver.getClickbox().getVersion(), clickboxMasterServerId);
        if (Objects.nonNull(sapId)) {
            DistributorClickboxServerSettings settings = DistributorUtils.getCustomerUploadSettings(sapId, distributorClickboxConfig);
            if (Objects.nonNull(settings)) {
                serverId = settings.getId();
            }
        }
        // A new REST client is built for each call, using the proxy-aware RestTemplate and the
        // connection settings of the chosen server.
        ClickboxRestApiService clickboxRestApiService = new ClickboxRestApiService(shellService,
                isTestServer,
                centralServer,
                ClickboxService.createRestTemplate(proxy),
                DistributorConnector.getClickboxServerById(distributorClickboxConfig, serverId));
        try {
            // The receiver's contact, including its public key, comes from the cached list when
            // possible and from the server otherwise.
            ContactDto contact = getContact(user.getJSessionId(), sendMailRequest.getReceiver(), clickboxRestApiService, contacts);
            // A non-2xx response returns 1, so sendOutboxFile moves the file to Error; no outbox
            // error row is written on this path.
            if (!clickboxRestApiService.sendMail(sendMailRequest, user, contact, contacts, null).getStatusCode().is2xxSuccessful()) {
                // jiný kód než 2xx
                return 1;
            }
            log.info(String.format("sendOutbox - odesláno %s", fileToSend));
        } catch (Exception e) {
            log.error("sendOutbox - chyba při odeslání: " + e.getMessage());
            // Client errors (Spring's 4xx HttpClientErrorException) and UnauthorizedException
            // return -1, which sendOutboxFile reports as false; any other exception returns 2 and
            // the file stays in the outbox for the next attempt.
            if (e instanceof HttpClientErrorException || e instanceof UnauthorizedException) {
                // chybu klienta nelze obejít opakovaným pokusem
                return -1;
            } else {
                // soubor zůstane v outboxu a opakuje se další pokus o odeslání
                return 2;
            }
        }
        return 0;
    }

    /**
     * Prefers the first cached contact whose mail address equals the receiver exactly; a null or
     * empty list, no match, or a match without a public key all fall back to asking the server.
     */
    private ContactDto getContact(String jSessionId, String receiver, ClickboxRestApiService clickboxRestApiService, List<ContactDto> contacts) {
        if (Objects.isNull(contacts)) {
            return clickboxRestApiService.getContact(jSessionId, receiver);
        }
        if (contacts.isEmpty()) {
            return clickboxRestApiService.getContact(jSessionId, receiver);
        }
        List<ContactDto> contact = contacts
                .stream()
                .filter(contactDto -> contactDto.getMailAddress().equals(receiver))
                .collect(Collectors.toList());
        if (contact.isEmpty()) {
            return clickboxRestApiService.getContact(jSessionId, receiver);
        }
        return Objects.isNull(contact.get(0).getPublicKey()) ?
                clickboxRestApiService.getContact(jSessionId, receiver) :
                contact.get(0);
    }

    /**
     * Analyzuje přílohu, pokud se jedná o DaSTA přílohu, vloží i záznam do tabulky {@code Dasta}, pokud to je možné.
     * Pokud příloha ještě není evidována, přidá záznam do tabulky {@code Attachments}.
     * Pokud příloha ještě není evidována, uloží ji do úložiště eRepository.
     *
     * @param aisInfoDto informace o systému
     * @param reference reference zprávy
     * @param attachmentReference reference přílohy
     * @param localFile cesta k dočasné kopii přílohy
     * @param actDate datum odeslání/doručení zprávy
     * @return údaje DaSTA, nebo null
     */
    private Dasta parseAttachment(AisInfoDto aisInfoDto,
                                  String reference,
                                  String attachmentReference,
                                  Path localFile,
                                  LocalDateTime actDate,
                                  boolean isInbox,
                                  boolean syncMedicus) {
        // Any exception, including a report lacking a sender, receiver or patient block, is logged
        // and turned into null, which callers treat as a non-DaSTA attachment.
        try {
            File file = localFile.toFile();
            String fileExtension = FilenameUtils.getExtension(file.getName()).toLowerCase();
            Map<String, Object> parsedDasta = parseDasta(localFile, isInbox);
            boolean isDasta = Objects.nonNull(parsedDasta.get("report"));
            // A row in Attachments for this reference and attachment reference marks the file as
            // already stored; this gates the eRepository upload and both database inserts.
            boolean isAlreadyStored = repositoryBase.countReferenceFromAttachments(reference, attachmentReference) > 0;

            //uložit soubor do eRepository
            FileIdentifierDto fileIdentifierDto = new FileIdentifierDto();
            fileIdentifierDto.setRepository(isInbox ? DASTA_REPOSITORY_NAME : DASTA_REPOSITORY_NAME_OUT);
            fileIdentifierDto.setFileExtension(fileExtension);
            fileIdentifierDto.setFilePath(localFile);

            HttpHeaders headers = new HttpHeaders();

            // The AIS type and URL headers plus the auth token accompany the eRepository upload.
            headers.add("X-CGM-AISTYPE", aisInfoDto.getAisType());
            headers.add("X-CGM-AISURL", aisInfoDto.getAisUrl());
            headers.add("Authorization", AuthHeaders.getAuthToken());

            String fileUUID = null;
            // Files are uploaded to eRepository only for AIS types other than CLICKBOX and
            // MEDICUS, and only once; for those two types fileUUID stays null and no repository id
            // is recorded.
            if (!(aisInfoDto.getAisType().equalsIgnoreCase("CLICKBOX") || aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS"))) {
                if (!isAlreadyStored) {
                    fileUUID = eRepositoryService.addFileToRepository(fileIdentifierDto, headers).getBody().getFileId();
                }
            }

            //uložit přílohu do db
            Attachments attachments = new Attachments();
            attachments.setName(localFile.getFileName().toString());
            attachments.setReference(reference);
            attachments.setAttachmentReference(attachmentReference);
            attachments.setDate(actDate);
            // The stored path is the file URI of localFile, which the callers place in a temporary
            // or per-message directory.
            attachments.setPath(localFile.toUri().toString());
            if (Objects.nonNull(fileUUID)) {
                attachments.setERepositoryFileId(fileUUID);
                attachments.setERepositoryRepo(isInbox ? DASTA_REPOSITORY_NAME : DASTA_REPOSITORY_NAME_OUT);
            }
            // syncMedicus marks a resynchronisation of a message already processed, so neither the
            // Attachments row nor the Dasta row is inserted again.
            if (!isAlreadyStored && !syncMedicus) {
                repositoryBase.addToAttachments(attachments);
            }
            //je dasta
            Dasta dasta = null;
            if (isDasta) {
                dasta = new Dasta();
                Gson gson = new Gson();
                Report report = gson.fromJson(Converters.objectToJson(parsedDasta.get("report")), Report.class);
                dasta.setSender(report.getSender().getCgmNumber());
                dasta.setSenderIcp(report.getSender().getIcp());
                dasta.setReceiver(report.getReceiver().getCgmNumber());
                dasta.setReceiverIcp(report.getReceiver().getIcp());
                dasta.setFileName(report.getFileName());
                dasta.setPriority(report.getPriority());
                dasta.setReportNumber(report.getReportNumber());
                dasta.setReportType(report.getReportType());
                dasta.setVersion(report.getVersion());
                dasta.setAttachmentReference(attachmentReference);
                dasta.setPatientFirstName(report.getPatient().getPatientFirstName());
                dasta.setPatientLastName(report.getPatient().getPatientLastName());
                dasta.setPatientPrefix(report.getPatient().getPatientPrefix());
                dasta.setPatientSuffix(report.getPatient().getPatientSuffix());
                dasta.setPatientSsn(report.getPatient().getPatientSSN());
                dasta.setPatientSex(report.getPatient().getPatientSex());
                dasta.setPatientIdLoIs(report.getPatient().getPatientIdLoIs());
                // Date of birth is reset first and then parsed with the "yyyy-MM-dd" pattern; an
                // unparsable value leaves it null instead of failing the attachment.
                dasta.setPatientDateOfBirth(null);

                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    if (Objects.nonNull(report.getPatient().getPatientDateOfBirth())) {
                        dasta.setPatientDateOfBirth(dateFormat.parse(report.getPatient().getPatientDateOfBirth()));
                    }
                } catch (ParseException e) {
                    dasta.setPatientDateOfBirth(null);
                }
                dasta.setGenericReportType(report.getGenericReportType());

                if (!isAlreadyStored && !syncMedicus) {
                    repositoryBase.addToDasta(dasta);
                }
            }
            return dasta;
        } catch (Exception e) {
            log.error(String.format("parseAttachment - error: %s (%s)", localFile.toString(), e.getMessage()));
            return null;
        }
    }

    /**
     * Pokud je ve jménu souboru definovaná přípona XML a je v souboru definován validační soubor ve formátu DTD nebo XSD, je volaný XML parser,
     * který zjistí data definovaná ve výkazu DaSTA.
     *
     * @param localFile cesta k souboru
     * @return vrací mapu objektů
     */
    public static Map<String, Object> parseDasta(Path localFile, boolean isInbox) {
        // Non-XML files yield an empty map without touching the disk; XML files are copied to a
        // "parse-<name>" file in the worker directory for their direction, and both paths are
        // handed to the parser.
        Map<String, Object> parsedXML = new HashMap<>();
        String extension = FilenameUtils.getExtension(localFile.toString());
        if (extension.equalsIgnoreCase("xml")) {
            Path tempPath = Paths.get(isInbox
                    ? Paths.get(Config.getServerPath(), "data", "clickbox", "worker_in").toString()
                    : Paths.get(Config.getServerPath(), "data", "clickbox", "worker_out").toString(),
                    String.format("parse-%s",localFile.getFileName().toString()));
            //přesun souboru do dočasného adresáře
            try {
                Path targetFile = Files.copy(localFile, tempPath, StandardCopyOption.REPLACE_EXISTING);
                String validationSchema = getValidationSchema(targetFile);
                // Dispatch by getValidationSchema: no schema goes to DS3Parser with its last flag
                // true, "DTD" to DS3Parser with the flag false, and "XSD" to DS4Parser.
                if (validationSchema.isEmpty() || validationSchema.equals("DTD")) {
                    parsedXML = new DS3Parser().parseXML(localFile, targetFile, validationSchema.isEmpty());
                }
                if (validationSchema.equals("XSD")) {
                    parsedXML = new DS4Parser().parseXML(localFile, targetFile);
                }
                // The temporary copy is removed after a successful parse; an IOException returns
                // the map as it stood, which is empty when the copy itself failed.
                Files.deleteIfExists(targetFile);
                return parsedXML;
            } catch (IOException ignored) {
                return parsedXML;
            }
        } else {
            return parsedXML;
        }
    }

    /**
     * Checks the upper-cased text in a fixed order, ".DTD" first, then ":DS4:", then ".XSD", so a
     * file mentioning both "x.dtd" and "y.xsd" counts as "DTD"; no match or a read error gives "".
     */
    private static String getValidationSchema(Path filePath) {
        try {
            String fileContent = new String(ServerUtils.readFileToByteArray(filePath), UTF_8);
            if (fileContent.toUpperCase().contains(".DTD")) {
                return "DTD";
            } else if (fileContent.toUpperCase().contains(":DS4:")) {
                return "XSD";
            } else if (fileContent.toUpperCase().contains(".XSD")) {
                return "XSD";
            } else {
                // není specifikováno žádné schéma
                return "";
            }
        } catch (IOException e) {
            return "";
        }
    }

    //Vrátí seznam názvů souborů v adresáři
    private List<String> getListOfErrorFiles(Path dir) {
        try (Stream<Path> files = Files.list(dir)) {
            return files
                    .filter(file -> Files.isRegularFile(file))
                    .map(f -> f.getFileName().toString())
                    .collect(Collectors.toList());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies the file, replacing any file of the same name in targetDir, then deletes the source;
     * a failure in either step returns false, and the source then remains in place.
     */
    private static boolean moveFile(Path sourcePath, String targetDir, String targetFile) {
        try {
            Files.copy(sourcePath, Paths.get(targetDir, targetFile), StandardCopyOption.REPLACE_EXISTING);
            log.info(String.format("Soubor %s uložen", Paths.get(targetDir, targetFile)));
            Files.deleteIfExists(sourcePath);
            return true;
        } catch (IOException e) {
            log.error(String.format("Soubor %s nelze přesunout do %s (%s)", sourcePath, Paths.get(targetDir, targetFile), e.getMessage()));
            return false;
        }
    }

    /**
     * Moves a file into the directory configured for a logical target such as "Archive", "Error"
     * or "Inbox", with archive and error files grouped into a subfolder named after today's date.
     */
    public boolean moveToDirectory(String targetDir, Map<String, String> institutionConfig, Path sourcePath) {
        Path targetPath;
        Path targetFile = sourcePath.getFileName();
        // The config key is "dir_" plus the lower-cased target, e.g. "Error" looks up "dir_error";
        // the value must be present, since an absent key is not checked for null.
        String configVariable = institutionConfig.get("dir_" + targetDir.toLowerCase());
        if (configVariable.isEmpty()) {
            log.error(String.format("moveTo %s - nespecifikovaný adresář", targetDir));
            return false;
        }
        if (targetDir.equalsIgnoreCase("archive") || targetDir.equalsIgnoreCase("error")) {
            // Archive and error files go into a subfolder named after today's date in "yyyy-MM-dd"
            // form; createDirectory makes only that last level, so the configured parent must
            // already exist.
            targetPath = Paths.get(configVariable, DateTime.now().toString("yyyy-MM-dd"));
            if (Files.notExists(targetPath)) {
                try {
                    Files.createDirectory(targetPath);
                } catch (IOException e) {
                    log.error(e.getMessage());
                }
            }
        } else {
            targetPath = Paths.get(configVariable);
        }
        // This check also catches a failed subfolder creation, logs that the directory cannot be
        // created, and returns false without moving the file.
        if (Files.exists(targetPath)) {
            if (targetDir.equalsIgnoreCase("error")) {
                log.info(String.format("Přesun souboru %s -> %s", sourcePath, targetPath));
            }
            return moveFile(sourcePath, targetPath.toString(), targetFile.toString());
        } else {
            log.error(String.format("moveTo %s - adresář nelze vytvořit", targetDir));
        }
        return false;
    }


    /**
     * Vrátí seznam nepřečtených zpráv v Inboxu.
     *
     * @param email e-mail uživatele
     * @return List<String>
     */
    public List<String> getUnread(String email) {
        return repositoryBase.getInboxUnreadMessages(email);
    }

    /**
     * Přečte zadaný soubor adresáře účastníků a vrátí účastníky Clickbox.
     *
     * @return vrací List<Participants>
     */
    public static List<Participants> getParticipants() {
        // Reads the directory file named in the clickbox config and keeps only entries with a
        // "Clickbox" element, converted to Participants with unknown properties ignored; a missing
        // file, a parse error or no such entries all give null.
        String confPath = Config.getConfigVariable(Config.getClickboxConfigPath(), "file", "participants");
        Path filePD = Paths.get(Config.getServerPath(), confPath);
        if (!Files.exists(filePD)) {
            return null;
        }

        XmlMapper xmlMapper = new XmlMapper();
        xmlMapper.setDefaultUseWrapper(false);

        List<Participants> participants = new ArrayList<>();
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            // The XML is read as an untyped collection in which each element is a map from entry
            // kind (such as "Clickbox" or "MedicalNet") to that entry's fields.
            Collection<Map<String, Map<String, Object>>> deserializedData = xmlMapper.readValue(new BufferedInputStream(Files.newInputStream(filePD)), Collection.class);
            deserializedData.forEach(p -> {
                if (Objects.nonNull(p.get("Clickbox"))) {
                    participants.add(objectMapper.convertValue(p.get("Clickbox"), Participants.class));
                }
            });
        } catch (IOException e) {
            log.error(e.getMessage());
        }
        if (participants.isEmpty()) {
            return null;
        }
        return participants;
    }

    /**
     * Slouží k načtení detailů účastníků MedicalNet a Clickbox. Jako filtr se používá jednak cgmnumber účastníka,
     * nebo IÚIS, který je u účastníků MedicalNet a Clickbox definovaný ve formě IČ/IČP/IČZ.
     *
     * @param participantCode cgmnumber nebo eMail účastníka
     * @param ico IČO
     * @param icp IČP
     * @param icz IČZ
     * @return vrací nalezeného účastníka, nebo null
     */
    public static Participant getParticipantInfo(String participantCode, String ico, String icp, String icz, byte[] participantsFile) {
        // Lookup by code comes first; only when that finds nothing are the IČO/IČP/IČZ identifiers
        // tried, and only a single unambiguous match from them counts.
        try {
            if (Objects.isNull(participantsFile)) {
                return null;
            } else {
                String participant = getParticipantByCode(participantCode, participantsFile);
                if (Objects.isNull(participant)) {
                    // zkusit načíst účastníka na základě IČO/IČP/IČZ
                    participant = getParticipantByIcoIcpIcz(ico, icp, icz, participantsFile);
                    if (Objects.isNull(participant)) {
                        return null;
                    }
                }
                // The matched entry is turned into a Participant by Gson; any failure is rethrown
                // as ClickboxException, which sendOutbox does not catch.
                return new Gson().fromJson(participant, Participant.class);
            }
        } catch (Exception e) {
            log.error("getParticipantInfo - chyba při načítání info: " + e.getMessage());
            throw new ClickboxException(e.getMessage());
        }
    }

    private static byte[] getParticipantsXML(Path filePath) {
        try {
            return ServerUtils.readFileToByteArray(filePath);
        } catch (Exception e) {
            throw new ClickboxException(e.getMessage());
        }
    }

    /**
     * A null code gives null. Otherwise every directory entry matches when its MedicalNet Alias,
     * Clickbox cgmnumber or Clickbox email equals the code exactly, and the first match is
     * returned as JSON.
     */
    public static String getParticipantByCode(String participantCode, byte[] participantsFile) {
        if (Objects.isNull(participantCode)) {
            return null;
        }

        XmlMapper xmlMapper = new XmlMapper();
        xmlMapper.setDefaultUseWrapper(false);

        List<Map<String, Map<String, Object>>> participants = new ArrayList<>();
        try {
            Collection<Map<String, Map<String, Object>>> deserializedData = xmlMapper.readValue(participantsFile, Collection.class);
            deserializedData.forEach(p -> {
                if (Objects.nonNull(p.get("MedicalNet"))) {
                    // String.valueOf turns a missing key into the text "null", so an entry without
                    // an Alias or cgmnumber simply does not match an ordinary code.
                    if (String.valueOf(p.get("MedicalNet").get("Alias")).equals(participantCode)) {
                        participants.add(p);
                    }
                }
                if (Objects.nonNull(p.get("Clickbox"))) {
                    if (String.valueOf(p.get("Clickbox").get("cgmnumber")).equals(participantCode)) {
                        participants.add(p);
                    }
                    if (String.valueOf(p.get("Clickbox").get("email")).equals(participantCode)) {
                        participants.add(p);
                    }
                }
            });
        } catch (IOException e) {
            log.error(e.getMessage());
        }
        if (participants.isEmpty()) {
            return null;
        }
        // The whole entry map of the first match is serialised back to JSON, MedicalNet and
        // Clickbox parts included, for getParticipantInfo to convert.
        return Converters.objectToJson(participants.get(0));
    }

    /**
     * Matches Clickbox entries by substring on their IČP, IČO and IČZ fields and resolves the
     * result through getParticipantByCode only when exactly one cgm number qualifies.
     */
    public static String getParticipantByIcoIcpIcz(String ico, String icp, String icz, byte[] participantsFile) {
        JacksonXmlModule xmlModule = new JacksonXmlModule();
        xmlModule.setDefaultUseWrapper(false);

        XmlMapper xmlMapper = new XmlMapper(xmlModule);
        List<String> cgmnumbers = new ArrayList<>();
        try {
            com.cz.cgm.clickboxserver.dasta.dto.Participants deserializedData = xmlMapper.readValue(participantsFile, com.cz.cgm.clickboxserver.dasta.dto.Participants.class);
            deserializedData.getParticipant().forEach(participant -> {
                // An IČP is always required, and the entry's IČP must be non-empty and contain it
                // as a substring, for example icp "12345" matches an entry IČP of "012345678".
                if (Objects.nonNull(participant.getClickbox()) && Objects.nonNull(icp)
                        && !(participant.getClickbox().getIcp().isEmpty())
                        && participant.getClickbox().getIcp().contains(icp)) {
                    // With IČZ given and present on the entry, IČO is also checked when both sides
                    // have one; otherwise IČZ alone must match.
                    if (Objects.nonNull(icz) && !(participant.getClickbox().getIcz().isEmpty())) {
                        if (Objects.nonNull(ico) && !(participant.getClickbox().getIco().isEmpty())) {
                            if (participant.getClickbox().getIco().contains(ico) && participant.getClickbox().getIcz().contains(icz)) {
                                cgmnumbers.add(participant.getClickbox().getCgmnumber());
                            }
                        } else if (participant.getClickbox().getIcz().contains(icz)) {
                            //není uvedené IČO
                            cgmnumbers.add(participant.getClickbox().getCgmnumber());
                        }
                    } else if (Objects.nonNull(ico) && !(participant.getClickbox().getIco().isEmpty())) {
                        //není uveden IČZ
                        if (participant.getClickbox().getIco().contains(ico)) {
                            cgmnumbers.add(participant.getClickbox().getCgmnumber());
                        }
                    } else {
                        // není uvedené IČO a není uveden IČZ ---> vyhledává podle IČP
                        cgmnumbers.add(participant.getClickbox().getCgmnumber());
                    }
                }
            });
        } catch (Exception e) {
            log.error(String.format("getParticipantByIcoIcpIcz - chyba při načtení IČO %s IČP %s IČZ %s (%s)", ico, icp, icz, e.getMessage()));
        }
        // Zero matches, or two entries that both match for example on IČP alone, give null, so the
        // caller treats the party as unidentified instead of guessing.
        if (!(cgmnumbers.size() == 1)) {
            return null;
        }
        return getParticipantByCode(cgmnumbers.get(0), participantsFile);
    }

    /**
     * True only for an existing directory with no entries; a non-directory path or a listing error
     * gives false, so nothing is deleted in doubt.
     */
    private boolean isDirEmpty(Path path) {
        if (Files.isDirectory(path)) {
            try (Stream<Path> entries = Files.list(path)) {
                return !entries.findFirst().isPresent();
            } catch (IOException e) {
                log.error(e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Postupně projde dostupné příchozí zprávy, stáhne do cache a uloží do tabulky <code>Inbox</code>.
     * Pokud je konfigurační systém MEDICUS, potom provede zápis do databáze MEDICUSu a předávání příloh se řídí podle konfigurace.
     * V samostatném nastavení klienta podle konfigurace částečně archivuje podle typu soubory.
     *
     * @param aisInfoDto informace o systému (url, ais, databáze)
     * @param user přihlášený uživatel
     * @param inboxPath úložiště příloh
     * @param institutionConfigVariables konfigurace uživatele
     */
    public LocalDateTime downloadInbox(Institutions institution,
                                       AisInfoDto aisInfoDto,
                                       ClickboxService clickboxService,
                                       LoggedUserDto user,
                                       Path inboxPath,
                                       Map<String, String> institutionConfigVariables,
                                       boolean standalone,
                                       String serverId,
                                       LocalDateTime lastTs,
                                       Path institutionConfigPath) {
        // This local shadows the field, so inbox rows go to the database described by aisInfoDto
        // rather than the one passed to the constructor.
        RepositoryBase repositoryBase = aisInfoDto.getRepositoryBase();
        LocalDateTime lastTimestamp = lastTs;
        if (Objects.isNull(lastTimestamp)) {
            lastTimestamp = repositoryBase.getInboxLastTimestamp(user.getEmail(), serverId);
        }
        // fix_inbox is empty until one full download has completed; lastTimestamp is null when no
        // inbox row exists for this user and server. Both conditions together mark a first run,
        // and fixEmpty then suppresses delivery notes for old mail.
        String fixInbox = institutionConfigVariables.get("fix_inbox");
        boolean fixEmpty = false;
        if (Objects.isNull(lastTimestamp) && fixInbox.isEmpty()) {
            // inbox je zpracován poprvé
            fixEmpty = true;
        }
        // With fix_inbox empty the start is ZERO_TIME whatever is stored; with no stored timestamp
        // but the flag set, the window is the last two months; otherwise the stored timestamp is
        // used.
        if (Objects.isNull(lastTimestamp) || fixInbox.isEmpty()) {
            // načti celý inbox
            lastTimestamp = fixInbox.isEmpty() ? LocalDateTime.parse(ZERO_TIME) : LocalDateTime.now().minusMonths(2);
        }

        //aktualizace po výpadku systému
        boolean syncInbox = false;
        // A "<vxinstitutionuid>_inbox" file in the sync cache holds a timestamp text; when it
        // parses, it overrides the start time and erroneous inbox rows from that time are deleted
        // so they can be fetched again. An unreadable file is deleted.
        Path cacheSyncInboxPath = Paths.get(AsyncService.getCacheSyncDir().toString(), String.format("%s_inbox", institution.getVxinstitutionuid()));
        if (Files.exists(cacheSyncInboxPath)) {
            try {
                lastTimestamp = LocalDateTime.parse(new String(ServerUtils.readFileToByteArray(cacheSyncInboxPath), UTF_8));
                syncInbox = true;
                repositoryBase.deleteErrorsFromInbox(lastTimestamp);
            } catch (Exception e) {
                log.error("Inbox - nelze získat timestamp pro synchronizaci");
                try {
                    Files.deleteIfExists(cacheSyncInboxPath);
                } catch (IOException ignored) {}
            }
        }

        ClickboxRestApiService clickboxRestApiService = new ClickboxRestApiService(this.shellService,
                this.isTestServer,
                this.centralServer,
                ClickboxService.createRestTemplate(this.proxy),
                DistributorConnector.getClickboxServerById(distributorClickboxConfig, serverId));

        // The server is queried in UTC, so the local start time is converted first.
        LocalDateTime lastTimestampUtc = Converters.convertToUtc(lastTimestamp);
        List<SecureMailModel> inboxItems = new ArrayList<>();
        int startAt = 0;

        // Paging: the first request starts at 0; only when it returns a full page of 50 does the
        // loop continue at 50, 100 and so on until a page comes back empty. For 120 items that
        // means pages of 50, 50 and 20, then one empty request.
        List<SecureMailModel> inboxModel = clickboxRestApiService.getMailsFromBox(user.getJSessionId(), EmailBox.INBOX.name(), lastTimestampUtc, startAt, MAX_RESULTS).getSecureMailModels();
        if (!inboxModel.isEmpty()) {
            inboxItems.addAll(inboxModel);
        }
        startAt += MAX_RESULTS;
        if (inboxModel.size() == MAX_RESULTS) {
            do {
                inboxModel = clickboxRestApiService.getMailsFromBox(user.getJSessionId(), EmailBox.INBOX.name(), lastTimestampUtc, startAt, MAX_RESULTS).getSecureMailModels();
                if (!inboxModel.isEmpty()) {
                    inboxItems.addAll(inboxModel);
                }
                startAt += MAX_RESULTS;
            } while (!inboxModel.isEmpty());
        }
        // After a full download the institution config gets fix inbox set to "1", so later runs
        // use the stored timestamp; fixInbox still holds the old value for the rest of this run.
        if (fixInbox.isEmpty()) {
            // modifikace konfiguračního souboru
            Config.modifyConfigProperty(institutionConfigPath, "fix", "inbox", "1");
        }
        List<String> messages = new ArrayList<>();
        List<MailUserMappingDto> messagesStatusUpdate = new ArrayList<>();

        // Items are processed in reverse of the order the server returned them, so lastTimestamp
        // ends at the send time of the last new message handled.
        for (int i = inboxItems.size() - 1; i >= 0; i--) {
            SecureMailModel secureMailModel = inboxItems.get(i);
            String serviceType = secureMailModel.getSecureMail().getServiceType();
            // Delivery confirmations are not stored as mail: their references are collected for
            // trashing, and they update the outbox record of the message they confirm.
            if (serviceType.contains("delivery")) {
                messages.add(secureMailModel.getSecureMail().getReference());
                try {

                    // The service type has the form "<epochSeconds>.delivery@<reference>" built
                    // further down; the part after "@" is the confirmed message's reference.
                    String deliveryReference = serviceType.substring(serviceType.indexOf("@") + 1);

                    OutboxInfo outboxInfo = new OutboxInfo();
                    outboxInfo.setReference(deliveryReference);
                    outboxInfo.setStatus(OutboxStatus.DELIVERED);
                    // When a dot follows at least one character, the digits before it, for example
                    // "100", are read as epoch seconds and converted in the Europe/Berlin zone;
                    // otherwise the confirmation's own send time is used.
                    if (serviceType.indexOf(".") > 0) {
                        long instantTime = Long.parseLong(serviceType.substring(0, serviceType.indexOf(".")));
                        LocalDateTime deliveryDate = LocalDateTime
                                .ofInstant(Instant.ofEpochSecond(instantTime), ZoneId.of("Europe/Berlin"));
                        outboxInfo.setStatusDate(deliveryDate);
                    } else {
                        outboxInfo.setStatusDate(Converters.zdtToLocal(secureMailModel.getSecureMail().getSendOn()));
                    }
                    // vložit potvrzení o doručení a odstranit jej z INBOXu
                    List<Outbox> outboxList = repositoryBase.getOutboxByReference(user.getEmail(), deliveryReference);
                    // A confirmation for a message this database does not know is queued as a "W"
                    // request with reference, time, AIS data and institution, instead of being
                    // dropped.
                    if (outboxList.isEmpty()) {
                        // zařadit do fronty
                        Map<String, String> request = new HashMap<>();
                        request.put("reference", outboxInfo.getReference());
                        request.put("timestamp", outboxInfo.getStatusDate().toString());
                        request.put("aistype", aisInfoDto.getAisType());
                        request.put("aisurl", aisInfoDto.getAisUrl());
                        request.put("institution", institution.getVxinstitutionuid());

                        Queue queue = new Queue();
                        queue.setType("W");
                        queue.setRequest(new Gson().toJson(request).getBytes());
                        repositoryBase.addToQueue(queue);
                    } else {
                        // For a known message, the MEDICUS record is updated when applicable, a
                        // DELIVERED OutboxInfo row is added and the server's status of the
                        // original mail is fetched.
                        if (aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS")) {
                            doMedicusSetDelivery(aisInfoDto, outboxInfo);
                        }
                        repositoryBase.addToOutboxInfo(outboxInfo, outboxList.get(0).isDasta());
                        MailUserMappingDto[] mailStatus = clickboxRestApiService.getMailStatus(user.getJSessionId(), deliveryReference);
                        if (Objects.nonNull(mailStatus) && mailStatus.length > 0) {
                            // získat element, který není typu RECEIVER
                            MailUserMappingDto mailUserMappingDto = mailStatus[0];
                            if (mailUserMappingDto.getType().equals(SecureMailType.RECEIVER)) {
                                mailUserMappingDto = mailStatus[1];
                            }
                            // The "delivered@<LocalDateTime text>" status is what downloadOutbox
                            // later splits at "@" and parses back into a delivery date.
                            mailUserMappingDto.setServiceStatus(String.format("delivered@%s", outboxInfo.getStatusDate()));
                            messagesStatusUpdate.add(mailUserMappingDto);
                        }
                    }
                } catch (Exception e) {
                    log.error("Inbox - chyba při smazání zprávy o doručení - " + e.getMessage());
                }
            } else {
                //pokud zpráva není ještě v databázi, uložit ji a přijmout
                if (repositoryBase.countInboxReference(secureMailModel.getSecureMail().getReference()) == 0) {
                    Inbox inbox = new Inbox();
                    inbox.setReference(secureMailModel.getSecureMail().getReference());
                    inbox.setTransaction(secureMailModel.getSecureMail().getTransaction());
                    inbox.setSender(secureMailModel.getSecureMail().getSenderMail());

                    List<Participants> participants = new ArrayList<>();
                    // For non-test institutions the sender's cgm number is looked up by e-mail; on
                    // a miss the participant directory is downloaded and cached into the database
                    // and the lookup is repeated once.
                    if (!institution.isTest()) {
                        participants = repositoryBase.getParticipantsByEmail(inbox.getSender(), false);
                        if (!participants.isEmpty()) {
                            inbox.setSenderCgmnumber(participants.get(0).getCgmnumber());
                        } else {
                            GrinderConnector grinderConnector = new GrinderConnector();
                            // stažení do cache, update přímo v DB
                            grinderConnector.downloadParticipantDirectory();
                            GrinderConnector.cacheParticipants(repositoryBase);
                            // refresh kvůli načtení info o odesílateli
                            participants = repositoryBase.getParticipantsByEmail(inbox.getSender(), institution.isTest());
                            if (!participants.isEmpty()) {
                                inbox.setSenderCgmnumber(participants.get(0).getCgmnumber());
                            }
                        }
                    }
                    inbox.setReceiver(user.getEmail());
                    inbox.setMetadata(secureMailModel.getSecureMail().getMetaData());
                    inbox.setMetakey(secureMailModel.getSessionKey().getCryptedSessionKey());
                    // The send time of each new message advances the timestamp returned to the
                    // caller.
                    lastTimestamp = Converters.zdtToLocal(secureMailModel.getSecureMail().getSendOn());
                    inbox.setDate(lastTimestamp);
                    boolean isOK = false;
                    try {
                        // On success the metadata is stored decrypted as Base64 of its JSON and
                        // the session key is dropped; on failure the encrypted values stay and the
                        // message is flagged as an error.
                        MetaDataDto metaData = clickboxRestApiService.decryptMail(inbox.getMetakey(), inbox.getMetadata(), user.getPrivateKey());
                        inbox.setMetadata(new String(Base64.getEncoder().encode((new Gson()).toJson(metaData).getBytes()), UTF_8));
                        inbox.setMetakey(null);
                    } catch (Exception e) {
                        inbox.setError(true);
                        log.error(String.format("downloadInbox - chyba při stažení/dešifrování metadat zprávy %s: %s", secureMailModel.getSecureMail().getReference(), e.getMessage()));
                    }
                    try {
                        // 3 pokusy na stažení přílohy
                        for (int j = 0; j < 3; j++) {
                            if (aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS")) {
                                isOK = doMedicus(institution,
                                        aisInfoDto,
                                        inbox,
                                        user,
                                        inboxPath,
                                        secureMailModel,
                                        clickboxService,
                                        clickboxRestApiService,
                                        false,
                                        serverId);
                            } else {
                                isOK = downloadAttachmentsFromInbox(aisInfoDto, inbox, user, secureMailModel, clickboxRestApiService, institutionConfigVariables, standalone, serverId, institutionConfigPath);
                            }
                            if (isOK) {
                                break;
                            }
                            Thread.sleep(5000L);
                        }
                    } catch (Exception e) {
                        inbox.setError(true);
                        log.error(String.format("downloadInbox - chyba při stažení/dešifrování příloh zprávy %s: %s", secureMailModel.getSecureMail().getReference(), e.getMessage()));
                    }
                    if (!isOK) {
                        inbox.setError(true);
                        log.error(String.format("downloadInbox - chyba při stažení/dešifrování příloh zprávy %s", secureMailModel.getSecureMail().getReference()));
                        // A failed message is still stored once, flagged as an error, unless one
                        // of the attempts already inserted it.
                        if (repositoryBase.countInboxReference(inbox.getReference()) == 0) {
                            // žádný pokus zprávu neuložil
                            inbox.setServer(serverId);
                            repositoryBase.addToInbox(inbox);
                        }
                    } else {
                        inbox.setError(false);
                    }

                    // získat element s typem RECEIVER
                    List<MailUserMappingDto> mappings = secureMailModel.getSecureMail().getMailUserMappingDtos()
                            .stream()
                            .filter(x -> x.getType().equals(SecureMailType.RECEIVER))
                            .collect(Collectors.toList());
                    if (!mappings.isEmpty()) {
                        MailUserMappingDto mapping = mappings.get(0);
                        if (Objects.isNull(mapping.getServiceStatus())) {
                            mapping.setServiceStatus("received");
                            messagesStatusUpdate.add(mapping);
                        } else {
                            if (mapping.getServiceStatus().equalsIgnoreCase("received")) {
                                isOK = false;
                            } else {
                                mapping.setServiceStatus("received");
                                messagesStatusUpdate.add(mapping);
                            }
                        }
                    }
                    // odeslat zprávu o doručení
                    boolean sendDeliveryNotes = false;
                    // Delivery notes are considered only after the first run and only for messages
                    // processed successfully and not already received.
                    if (!fixEmpty && isOK) {
                        String reference = UUID.randomUUID().toString();
                        SendMailRequest sendMailRequest = new SendMailRequest();
                        sendMailRequest.setReference(reference);
                        sendMailRequest.setTransaction(reference);
                        sendMailRequest.setSender(user.getEmail());
                        sendMailRequest.setReceiver(secureMailModel.getSecureMail().getSenderMail());

                        if (participants.isEmpty()) {
                            // fake odesílatel a příjemce
                            sendMailRequest.setReceiverfirstname("Testovací");
                            sendMailRequest.setReceiverlastname("Příjemce");
                            sendMailRequest.setSenderfirstname("Testovací");
                            sendMailRequest.setSenderlastname("Odesílatel");
                        } else {
                            // existující kontakt
                            Participant senderParticipantInfo = getParticipantInfo(participants.get(0).getCgmnumber(), null, null, null, participantDirectoryFile);
                            if (Objects.nonNull(senderParticipantInfo) &&
                                    Objects.nonNull(senderParticipantInfo.getClickbox()) &&
                                    Objects.nonNull(senderParticipantInfo.getClickbox().getDelivery())) {
                                sendDeliveryNotes = senderParticipantInfo.getClickbox().getDelivery().equals("1");
                            }
                            if (sendDeliveryNotes) {
                                sendMailRequest.setReceiverfirstname(participants.get(0).getZarizeni());
                                sendMailRequest.setReceiverlastname(participants.get(0).getPracoviste());
                                // The list is reloaded for the receiving user's own e-mail so the
                                // note's sender names come from that user's entry.
                                participants.clear();
                                participants = repositoryBase.getParticipantsByEmail(user.getEmail(), institution.isTest());

                                if (!participants.isEmpty()) {
                                    sendMailRequest.setSenderfirstname(participants.get(0).getZarizeni());
                                    sendMailRequest.setSenderlastname(participants.get(0).getPracoviste());
                                }
                            }
                        }
                        // Notes are not sent directly but queued as type "D" with the serialised
                        // request.
                        if (sendDeliveryNotes) {
                            sendMailRequest.setSendergender("U");
                            sendMailRequest.setReceivergender("U");
                            sendMailRequest.setLanguage(institution.getLanguage());
                            sendMailRequest.setVxinstitutionuid(institution.getVxinstitutionuid());
                            sendMailRequest.setInstitutionkey(institution.getInstitutionkey());
                            // The type string encodes the current epoch seconds and the original
                            // reference; it is the format the delivery branch above parses on the
                            // receiving side.
                            sendMailRequest.setType(String.format("%s.%s@%s", Instant.now().getEpochSecond(), "delivery", secureMailModel.getSecureMail().getReference()));
                            sendMailRequest.setSubject(String.format("%s: %s", "DORUČENO", secureMailModel.getSecureMail().getReference()));

                            // The note lists the names of the attachments stored for the original
                            // message, or has an empty text when none were recorded.
                            List<Attachments> attachments = repositoryBase.getAttachmentsByReference(secureMailModel.getSecureMail().getReference());
                            if (attachments.isEmpty()) {
                                sendMailRequest.setText("");
                            } else {
                                List<String> fileNames = new ArrayList<>();
                                attachments.forEach(a -> fileNames.add(a.getName()));
                                sendMailRequest.setText(HtmlCreator.createHtmlListOfAttachments(fileNames));
                            }

                            //Umísti doručenku do Queue
                            Queue queue = new Queue();
                            queue.setRequest(new Gson().toJson(sendMailRequest).getBytes());
                            queue.setType("D");
                            repositoryBase.addToQueue(queue);
                        }
                    }
                }
                //zpráva je načtena, obsahuje chybu, synchronizace
                if (syncInbox && aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS")) {
                    Inbox inbox = new Inbox();
                    inbox.setReference(secureMailModel.getSecureMail().getReference());
                    inbox.setTransaction(secureMailModel.getSecureMail().getTransaction());
                    inbox.setSender(secureMailModel.getSecureMail().getSenderMail());
                    List<Participants> participants = new ArrayList<>();
                    if (!institution.isTest()) {
                        participants = repositoryBase.getParticipantsByEmail(inbox.getSender(), false);
                        if (!participants.isEmpty()) {
                            inbox.setSenderCgmnumber(participants.get(0).getCgmnumber());
                        } else {
                            GrinderConnector grinderConnector = new GrinderConnector();
                            // stažení do cache, update přímo v DB
                            grinderConnector.downloadParticipantDirectory();
                            GrinderConnector.cacheParticipants(repositoryBase);
                            // refresh kvůli načtení info o odesílateli
                            participants = repositoryBase.getParticipantsByEmail(inbox.getSender(), institution.isTest());
                            if (!participants.isEmpty()) {
                                inbox.setSenderCgmnumber(participants.get(0).getCgmnumber());
                            }
                        }
                    }
                    inbox.setReceiver(user.getEmail());
                    inbox.setMetadata(secureMailModel.getSecureMail().getMetaData());
                    inbox.setMetakey(secureMailModel.getSessionKey().getCryptedSessionKey());
                    inbox.setDate(Converters.zdtToLocal(secureMailModel.getSecureMail().getSendOn()));
                    boolean isOK = false;
                    try {
                        MetaDataDto metaData = clickboxRestApiService.decryptMail(inbox.getMetakey(), inbox.getMetadata(), user.getPrivateKey());
                        inbox.setMetadata(new String(Base64.getEncoder().encode((new Gson()).toJson(metaData).getBytes()), UTF_8));
                        inbox.setMetakey(null);
                    } catch (Exception e) {
                        inbox.setError(true);
                        log.error(String.format("downloadInbox - chyba při stažení/dešifrování metadat zprávy %s: %s", secureMailModel.getSecureMail().getReference(), e.getMessage()));
                    }
                    try {
                        // 3 pokusy na stažení přílohy
                        for (int j = 0; j < 3; j++) {
                            isOK = doMedicus(institution,
                                    aisInfoDto,
                                    inbox,
                                    user,
                                    inboxPath,
                                    secureMailModel,
                                    clickboxService,
                                    clickboxRestApiService,
                                    true,
                                    serverId);
                            if (isOK) {
                                break;
                            }
                            Thread.sleep(5000L);
                        }
                    } catch (Exception e) {
                        inbox.setError(true);
                        log.error(String.format("downloadInbox - chyba při stažení/dešifrování příloh zprávy %s: %s", secureMailModel.getSecureMail().getReference(), e.getMessage()));
                    }
                    if (!isOK) {
                        // poslední pokus o nastavení chyby
                        inbox.setError(true);
                        log.error(String.format("downloadInbox - chyba při stažení/dešifrování příloh zprávy %s", secureMailModel.getSecureMail().getReference()));
                    } else {
                        inbox.setError(false);
                    }
                }
            }
        }
        // změňte status všech posledních zpráv
        try {
            // All "received" and "delivered" mapping changes go to the server in one batch; a
            // failure is only logged and the local state is kept.
            if (!messagesStatusUpdate.isEmpty()) {
                clickboxRestApiService.updateMailStatus(messagesStatusUpdate, user.getJSessionId());
            }
        } catch (Exception e) {
            log.error("Inbox - nelze změnit status zpráv");
        }
        // smaž všechny zprávy z inboxu, týkající se doručení
        try {
            // Delivery confirmations collected above are moved to the trash from the receiver's
            // side in one request.
            if (!messages.isEmpty()) {
                DeleteEmailModel deleteEmailModel = new DeleteEmailModel();
                deleteEmailModel.setReferences(messages);
                deleteEmailModel.setSecureMailType(SecureMailType.RECEIVER);
                clickboxRestApiService.moveToTrash(deleteEmailModel, user.getJSessionId());
            }
        } catch (Exception e) {
            log.error("Inbox - nelze smazat doručenky");
        }
        // The sync file is consumed only after a run that used it, and the shared sync cache
        // directory is removed once no sync file of any kind remains.
        if (syncInbox) {
            try {
                Files.deleteIfExists(cacheSyncInboxPath);
                if (FileUtils.isEmptyDirectory(AsyncService.getCacheSyncDir().toFile())) {
                    FileUtils.deleteDirectory(AsyncService.getCacheSyncDir().toFile());
                }
            } catch (IOException e) {
                log.error("Inbox - nelze smazat synchronizační soubor " + cacheSyncInboxPath.getFileName().toString());
            }
        }
        return lastTimestamp;
    }

    /**
     * Načte odeslané zprávy z Clickboxu a uloží jednak status přenosu, jednak zda se načte potvrzení o doručení.
     *
     * @param aisInfoDto informace o systému (url, ais, databáze)
     * @param user přihlášený uživatel
     */
    public LocalDateTime downloadOutbox(boolean isTest, AisInfoDto aisInfoDto, LoggedUserDto user, Map<String, String> institutionConfigValues, String serverId, LocalDateTime lastTs, Path institutionConfigPath) {
        // Mirrors downloadInbox for sent mail: each new outbox item gets an Outbox row with
        // decrypted metadata, its attachments and status rows, and outbox-side delivery
        // confirmations are trashed.
        RepositoryBase repositoryBase = aisInfoDto.getRepositoryBase();
        LocalDateTime lastTimestamp = lastTs;
        if (Objects.isNull(lastTimestamp)) {
            lastTimestamp = repositoryBase.getOutboxLastTimestamp(user.getEmail(), serverId);
        }
        // Same start-time rules as the inbox: an empty fix_outbox forces ZERO_TIME, a missing
        // stored timestamp gives a two-month window.
        String fixOutbox = institutionConfigValues.get("fix_outbox");
        if (Objects.isNull(lastTimestamp) || fixOutbox.isEmpty()) {
            // načti celý outbox
            lastTimestamp = fixOutbox.isEmpty() ? LocalDateTime.parse(ZERO_TIME) : LocalDateTime.now().minusMonths(2);
        }

        //aktualizace po výpadku systému
        boolean syncOutbox = false;
        // The outbox sync file is named after the user's institution uid, unlike the inbox one,
        // which uses the institution's vxinstitutionuid.
        Path cacheSyncOutboxPath = Paths.get(AsyncService.getCacheSyncDir().toString(), String.format("%s_outbox", user.getInstitutionUid()));
        if (Files.exists(cacheSyncOutboxPath)) {
            try {
                lastTimestamp = LocalDateTime.parse(new String(ServerUtils.readFileToByteArray(cacheSyncOutboxPath), UTF_8));
                syncOutbox = true;
                repositoryBase.deleteErrorsFromOutbox(lastTimestamp);
            } catch (Exception e) {
                log.error("Outbox - nelze získat timestamp pro synchronizaci");
                try {
                    Files.deleteIfExists(cacheSyncOutboxPath);
                } catch (IOException ignored) {}
            }
        }

        ClickboxRestApiService clickboxRestApiService = new ClickboxRestApiService(this.shellService,
                isTestServer,
                centralServer,
                ClickboxService.createRestTemplate(proxy),
                DistributorConnector.getClickboxServerById(distributorClickboxConfig, serverId));
        LocalDateTime lastTimestampUtc = Converters.convertToUtc(lastTimestamp);
        List<SecureMailModel> outboxItems = new ArrayList<>();
        int startAt = 0;

        // Same paging as the inbox: further pages are requested only after a full first page and
        // until an empty page arrives.
        List<SecureMailModel> outboxModel = clickboxRestApiService.getMailsFromBox(user.getJSessionId(), EmailBox.OUTBOX.name(), lastTimestampUtc, startAt, MAX_RESULTS).getSecureMailModels();
        if (!outboxModel.isEmpty()) {
            outboxItems.addAll(outboxModel);
        }
        startAt += MAX_RESULTS;
        if (outboxModel.size() == MAX_RESULTS) {
            do {
                outboxModel = clickboxRestApiService.getMailsFromBox(user.getJSessionId(), EmailBox.OUTBOX.name(), lastTimestampUtc, startAt, MAX_RESULTS).getSecureMailModels();
                if (!outboxModel.isEmpty()) {
                    outboxItems.addAll(outboxModel);
                }
                startAt += MAX_RESULTS;
            } while (!outboxModel.isEmpty());
        }

        if (fixOutbox.isEmpty()) {
            // modifikace konfiguračního souboru
            Config.modifyConfigProperty(institutionConfigPath, "fix", "outbox", "1");
        }

        List<String> deliveryReferences = new ArrayList<>();
        for (int i = outboxItems.size() - 1; i >= 0; i--) {

            SecureMailModel secureMailModel = outboxItems.get(i);
            String serviceType = secureMailModel.getSecureMail().getServiceType();
            if (serviceType.contains("delivery")) {
                deliveryReferences.add(secureMailModel.getSecureMail().getReference());
            } else {
                // Only references not yet in the Outbox table are imported, each starting with
                // SEND status and its send time.
                if (repositoryBase.countOutboxReference(secureMailModel.getSecureMail().getReference()) == 0) {
                    lastTimestamp = Converters.zdtToLocal(secureMailModel.getSecureMail().getSendOn());
                    Outbox outbox = new Outbox();
                    outbox.setSendDate(lastTimestamp);
                    outbox.setStatus(OutboxStatus.SEND);
                    outbox.setServer(serverId);
                    OutboxInfo outboxInfo = new OutboxInfo();
                    outboxInfo.setReference(secureMailModel.getSecureMail().getReference());
                    outboxInfo.setStatus(OutboxStatus.SEND);
                    outboxInfo.setStatusDate(lastTimestamp);

                    MetaDataDto metaDataDto = null;
                    try {
                        // The receiver is the first "to" address of the decrypted metadata; if
                        // decryption fails, the row is kept with an explanatory text and ERROR
                        // status instead.
                        metaDataDto = clickboxRestApiService.decryptMail(secureMailModel.getSessionKey().getCryptedSessionKey(), secureMailModel.getSecureMail().getMetaData(), user.getPrivateKey());
                        outbox.setReceiver(metaDataDto.getTo().get(0));
                    } catch (Exception e) {
                        log.error(String.format("downloadOutbox - chyba při stažení/dešifrování zprávy %s: %s", secureMailModel.getSecureMail().getReference(), e.getMessage()));
                        outbox.setMetakey(null);
                        outbox.setMetadata("Zprávu nelze dešifrovat");
                        outbox.setStatus(OutboxStatus.ERROR);
                        outboxInfo.setStatus(OutboxStatus.ERROR);
                    }
                    //vyhledat příjemce
                    if (!isTest) {
                        List<Participants> participants = repositoryBase.getParticipantsByEmail(outbox.getReceiver(), false);
                        if (!participants.isEmpty()) {
                            outbox.setReceiverCgmnumber(participants.get(0).getCgmnumber());
                        } else {
                            GrinderConnector grinderConnector = new GrinderConnector();
                            try {
                                // stažení do cache, update přímo v DB
                                grinderConnector.downloadParticipantDirectory();
                                GrinderConnector.cacheParticipants(repositoryBase);
                                // refresh kvůli načtení info o příjemci
                                participants = repositoryBase.getParticipantsByEmail(outbox.getReceiver(), false);
                                if (!participants.isEmpty()) {
                                    outbox.setReceiverCgmnumber(participants.get(0).getCgmnumber());
                                }
                            } catch (Exception ignored) {
                                // nelze stáhnout, data v cache jsou nedostupná
                            }
                        }
                    }
                    outbox.setReference(secureMailModel.getSecureMail().getReference());
                    outbox.setTransaction(secureMailModel.getSecureMail().getTransaction());
                    outbox.setSender(secureMailModel.getSecureMail().getSenderMail());
                    outbox.setMetadata(secureMailModel.getSecureMail().getMetaData());
                    outbox.setMetakey(secureMailModel.getSessionKey().getCryptedSessionKey());
                    // Decrypted metadata replaces the encrypted values as Base64 JSON, as for
                    // inbox rows.
                    if (Objects.nonNull(metaDataDto)) {
                        outbox.setMetadata(new String(Base64.getEncoder().encode((new Gson()).toJson(metaDataDto).getBytes()), UTF_8));
                        outbox.setMetakey(null);
                    }
                    // This call inserts the Outbox row itself, possibly switching it to ERROR when
                    // attachments cannot be fetched; the status calls below therefore run after
                    // the row exists.
                    downloadAttachmentsFromOutbox(aisInfoDto, outbox, user, secureMailModel.getSecureMail(), metaDataDto, clickboxRestApiService, serverId);
                    // On the initial full download (fix flag still empty in this run) no SEND
                    // OutboxInfo row is written; only the status on the Outbox row is updated.
                    if (!fixOutbox.isEmpty()) {
                        aisInfoDto.getRepositoryBase().addToOutboxInfo(outboxInfo, outbox.isDasta());
                    }
                    aisInfoDto.getRepositoryBase().updateOutboxStatus(secureMailModel.getSecureMail().getReference(), outboxInfo.getStatus(), lastTimestamp, outbox.isDasta());

                    // získat element, který není typu RECEIVER
                    if (Objects.nonNull(secureMailModel.getSecureMail().getMailUserMappingDtos())) {
                        if (!secureMailModel.getSecureMail().getMailUserMappingDtos().isEmpty()) {
                            // The status is read from the non-RECEIVER mapping, first or second; a
                            // value containing "delivered" carries the date written by
                            // downloadInbox after "@".
                            String serviceStatus = secureMailModel.getSecureMail().getMailUserMappingDtos().get(0).getServiceStatus();
                            if (secureMailModel.getSecureMail().getMailUserMappingDtos().get(0).getType().equals(SecureMailType.RECEIVER)) {
                                serviceStatus = secureMailModel.getSecureMail().getMailUserMappingDtos().get(1).getServiceStatus();
                            }
                            if (Objects.nonNull(serviceStatus) && serviceStatus.contains("delivered")) {
                                // For "delivered@" followed by a LocalDateTime text, the part
                                // after "@" is parsed back into the delivery date, added as a
                                // DELIVERED OutboxInfo row and set as the Outbox status.
                                LocalDateTime deliveryDate = LocalDateTime.parse(serviceStatus.substring(serviceStatus.indexOf("@") + 1));
                                outbox.setDeliveryDate(deliveryDate);
                                outbox.setStatus(OutboxStatus.DELIVERED);
                                outboxInfo.setStatus(OutboxStatus.DELIVERED);
                                outboxInfo.setStatusDate(deliveryDate);
                                aisInfoDto.getRepositoryBase().addToOutboxInfo(outboxInfo, outbox.isDasta());
                                aisInfoDto.getRepositoryBase().updateOutboxStatus(secureMailModel.getSecureMail().getReference(), outboxInfo.getStatus(), deliveryDate, outbox.isDasta());
                            }
                        }
                    }
                }
            }
        }
        // smaž všechny zprávy z outboxu, týkající se doručení
        try {
            // Outbox-side delivery confirmations are trashed as SENDER in one request; failures
            // are only logged.
            if (!deliveryReferences.isEmpty()) {
                DeleteEmailModel deleteEmailModel = new DeleteEmailModel();
                deleteEmailModel.setReferences(deliveryReferences);
                deleteEmailModel.setSecureMailType(SecureMailType.SENDER);
                clickboxRestApiService.moveToTrash(deleteEmailModel, user.getJSessionId());
            }
        } catch (Exception e) {
            log.error("Outbox - nelze smazat doručenky");
        }
        if (syncOutbox) {
            try {
                Files.deleteIfExists(cacheSyncOutboxPath);
                if (FileUtils.isEmptyDirectory(AsyncService.getCacheSyncDir().toFile())) {
                    FileUtils.deleteDirectory(AsyncService.getCacheSyncDir().toFile());
                }
            } catch (IOException e) {
                log.error("Outbox - nelze smazat synchronizační soubor " + cacheSyncOutboxPath.getFileName().toString());
            }
        }
        return lastTimestamp;
    }

    /**
     * Najde v koši zprávy o doručení a trvale je smaže.
     *
     * @param user přihlášený uživatel
     */
    public LocalDateTime removeDeliveryNotesFromTrash(LoggedUserDto user, LocalDateTime lastTrashDate, String serverId) {
        // The trash is scanned from the given date, or from a fixed start when none is known,
        // converted to UTC as the server expects.
        LocalDateTime lastTimestamp = Objects.isNull(lastTrashDate) ? Converters.convertToUtc(LocalDateTime.parse("2022-09-01T01:01:01")) : Converters.convertToUtc(lastTrashDate);
        List<SecureMailModel> trashItems = new ArrayList<>();
        ClickboxRestApiService clickboxRestApiService = new ClickboxRestApiService(this.shellService,
                isTestServer,
                centralServer,
                ClickboxService.createRestTemplate(proxy),
                DistributorConnector.getClickboxServerById(distributorClickboxConfig, serverId));
        // Only a single page of at most 25 items is read per call; the returned timestamp lets the
        // next call continue from there.
        List<SecureMailModel> trashModel = clickboxRestApiService.getMailsFromBox(user.getJSessionId(), EmailBox.TRASH.name(), lastTimestamp, 0, 25).getSecureMailModels();
        if (!trashModel.isEmpty()) {
            trashItems.addAll(trashModel);
        }
        String references = "";
        lastTimestamp = lastTrashDate;
        // Delivery references are joined into a query fragment, e.g. "a" then "a&reference=b" for
        // two items, and the timestamp advances to each processed item's send time.
        for (int i = trashItems.size() - 1; i >= 0; i--) {
            SecureMailModel secureMailModel = trashItems.get(i);
            String serviceType = secureMailModel.getSecureMail().getServiceType();
            lastTimestamp = Converters.zdtToLocal(secureMailModel.getSecureMail().getSendOn());
            if (serviceType.contains("delivery")) {
                references = references.isEmpty() ? secureMailModel.getSecureMail().getReference() : String.format("%s&reference=%s", references, secureMailModel.getSecureMail().getReference());
            }
        }
        // With no delivery notes found, the next scan is told to start two months back from now.
        if (references.isEmpty()) {
            return LocalDateTime.now().minusMonths(2);
        }
        // smaž všechny zprávy z trashe, týkající se doručení
        try {
            clickboxRestApiService.deleteTrash(user.getJSessionId(), references);
        } catch (Exception e) {
            log.error("Outbox - chyba při smazání zprávy o doručení z koše - " + e.getMessage());
        }
        return lastTimestamp;
    }

    /**
     * Zkontroluje typ a velikost souboru z outboxu, odešle jej a podle výsledku přesune do archivu nebo do chyb.
     * @param institutionConfig konfigurace uživatele
     * @return false, pokud odeslání selhalo chybou klienta
     */
    public boolean sendOutboxFile(Map<String, String> institutionConfig,
                                  Path filePath,
                                  LoggedUserDto user,
                                  String forwardReceiver,
                                  List<ContactDto> contacts) {
        // Files of a disallowed type or over 10 MB are recorded as outbox errors and moved to
        // Error; these cases and an unreadable size still return true.
        String fileExt = FilenameUtils.getExtension(filePath.toString()).toUpperCase();
        if (Arrays.stream(ALLOWED_FILE_TYPES).noneMatch(s -> s.equals(fileExt))) {
            // neplatný typ souboru
            log.error(String.format("sendOutboxFile - nepovolený typ souboru %s", filePath));
            addOutboxError(filePath, String.format("Nepovolený typ souboru (%s)", fileExt), clickboxMasterServerId);
            moveToDirectory("Error", institutionConfig, filePath);
            return true;
        }

        try {
            if (Files.size(filePath) > MAX_FILE_SIZE) {
                // limit 10MB je překročený
                log.error(String.format("sendOutboxFile - překročena povolená velikost 10 MB u souboru %s", filePath));
                addOutboxError(filePath, "Překročena povolená velikost 10 MB", clickboxMasterServerId);
                moveToDirectory("Error", institutionConfig, filePath);
                return true;
            }
        } catch (IOException e) {
            log.error(String.format("sendOutboxFile - nelze určit velikost přílohy %s", filePath));
            return true;
        }
        // Result 0 archives the file and falls back to Error if archiving fails, 1 moves it to
        // Error, -1 leaves it in place and returns false, and 2 leaves it in place for a later
        // run.
        int retVal = sendOutbox(institutionConfig, filePath, user, forwardReceiver, contacts);
        if (retVal == 0) {
            // odesláno
            if (!moveToDirectory("Archive", institutionConfig, filePath)) {
                moveToDirectory("Error", institutionConfig, filePath);
            }
        } else if (retVal == 1) {
            // chyba
            moveToDirectory("Error", institutionConfig, filePath);
        } else if (retVal == -1) {
            // chyba při odesílání, ponecháno v outboxu
            return false;
        }
        return true;
    }

    /**
     * Writes a standalone ERROR Outbox row and OutboxInfo row for a file that never reached the
     * server, using one random UUID as both reference and transaction and the file name as
     * metakey.
     */
    private void addOutboxError(Path pathToFile, String errStr, String serverId) {
        try {
            String uid = UUID.randomUUID().toString();
            LocalDateTime date = LocalDateTime.now().withNano(0);
            Outbox outbox = new Outbox();
            outbox.setReference(uid);
            outbox.setTransaction(uid);
            outbox.setSendDate(date);
            outbox.setMetakey(pathToFile.getFileName().toString());
            outbox.setDasta(false);
            outbox.setStatus(OutboxStatus.ERROR);
            if (Objects.nonNull(errStr)) {
                outbox.setMetadata(errStr);
            }
            // The file is parsed once more: a parser error replaces the given message and a
            // recognised report marks the row as DaSTA.
            Map<String, Object> parsedDasta = parseDasta(pathToFile, false);

            if (Objects.nonNull(parsedDasta.get("error"))) {
                // Square brackets are stripped from the parser's error text, so "[missing element
                // x]" is stored as "missing element x".
                outbox.setMetadata(String.valueOf(parsedDasta.get("error")).replaceAll("\\[", "").replaceAll("]", ""));
            }
            if (Objects.nonNull(parsedDasta.get("report"))) {
                outbox.setDasta(true);
            }
            outbox.setServer(serverId);

            repositoryBase.addToOutbox(outbox);
            OutboxInfo outboxInfo = new OutboxInfo();
            outboxInfo.setReference(uid);
            outboxInfo.setStatus(OutboxStatus.ERROR);
            outboxInfo.setStatusDate(date);
            repositoryBase.addToOutboxInfo(outboxInfo, outbox.isDasta());
        } catch (Exception e) {
            log.error("addOutboxError - " + e.getMessage());
        }
    }

    /**
     * Postupně projde dostupné příchozí zprávy, stáhne do cache a uloží do tabulky <code>Inbox</code>.
     * V samostatném nastavení klienta podle konfigurace částečně archivuje podle typu soubory.
     * @param aisInfoDto informace o systému (url, ais, databáze)
     * @param inbox nová přijatá zpráva
     * @param user přihlášený uživatel
     * @param secureMailModel iniciační objekt secureMail
     */
    private boolean downloadAttachmentsFromInbox(AisInfoDto aisInfoDto,
                                                 Inbox inbox,
                                                 LoggedUserDto user,
                                                 SecureMailModel secureMailModel,
                                                 ClickboxRestApiService clickboxRestApiService,
                                                 Map<String, String> institutionConfigValues,
                                                 boolean standalone,
                                                 String serverId,
                                                 Path institutionConfigPath) {
        Map<String, List<Map<String, Path>>> files;
        // Attachments are downloaded into worker_in/inbox-<reference>, which the finally block
        // deletes whatever happens.
        Path referencePath = Paths.get(this.dirWorkerIn.toString(), String.format("inbox-%s", inbox.getReference()));
        try {
            if (Files.notExists(referencePath)) {
                Files.createDirectory(referencePath);
            }
            if (Files.exists(referencePath)) {
                files = null;
                // Up to three download attempts with 5 s pauses; a null map after all attempts
                // returns false so downloadInbox can retry or record the error.
                for (int i = 0; i < 3; i++) {
                    files = clickboxRestApiService.downloadFilesFromMessage(referencePath, user, secureMailModel);
                    if (!Objects.isNull(files)) {
                        break;
                    }
                    Thread.sleep(5000);
                }
                // The "extension" and "incoming" groups of the institution config are used as maps
                // from file extension or sender cgm number to a target directory.
                Map<String, String> extensions = Config.getValuesFromMapOfVariables(institutionConfigValues, "extension");
                Map<String, String> incoming = Config.getValuesFromMapOfVariables(institutionConfigValues, "incoming");
                // The message counts as DaSTA when its service type is "dasta" or when any
                // attachment parses as a DaSTA report.
                AtomicBoolean isDasta = new AtomicBoolean(secureMailModel.getSecureMail().getServiceType().equalsIgnoreCase("dasta"));
                if (Objects.nonNull(files)) {
                    files.forEach((reference, attachments) ->
                            attachments.forEach(attachment ->
                                    attachment.forEach((attachmentReference, filePath) -> {

                                        String fileExt = FilenameUtils.getExtension(filePath.toString()).toUpperCase();
                                        // Only in standalone mode are non-XML/PDF attachments
                                        // rejected and moved to Error without being parsed or
                                        // recorded.
                                        if (standalone && Arrays.stream(ALLOWED_FILE_TYPES).noneMatch(s -> s.equals(fileExt))) {
                                            // neplatný typ souboru
                                            log.error(String.format("inbox-incoming: Neplatný typ souboru %s", filePath.getFileName()));
                                            moveToDirectory("Error", institutionConfigValues, filePath);
                                        } else {
                                            // Every other attachment is parsed and recorded first,
                                            // before any standalone routing moves it.
                                            Dasta dasta = parseAttachment(aisInfoDto, reference, attachmentReference, filePath, inbox.getDate(), true, false);
                                            if (Objects.nonNull(dasta)) {
                                                isDasta.getAndSet(true);
                                            }
                                            if (standalone) {
                                                AtomicBoolean isProcessed = new AtomicBoolean(false);
                                                // Sender routing takes precedence: an attachment
                                                // from a sender whose cgm number has an incoming
                                                // entry is moved to that directory, creating one
                                                // level if needed.
                                                if (!incoming.isEmpty() && !isProcessed.get()) {
                                                    incoming.forEach((sender, targetDir) -> {
                                                        if (Objects.nonNull(inbox.getSenderCgmnumber()) && inbox.getSenderCgmnumber().equals(sender)) {
                                                            if (!Files.exists(Paths.get(targetDir))) {
                                                                try {
                                                                    Files.createDirectory(Paths.get(targetDir));
                                                                } catch (IOException ioException) {
                                                                    log.error(String.format("inbox-incoming: Nelze vytvořit adresář %s", targetDir));
                                                                }
                                                            }
                                                            if (Files.exists(Paths.get(targetDir)) && Files.exists(filePath)) {
                                                                moveFile(filePath, targetDir, String.valueOf(filePath.getFileName()));
                                                                isProcessed.getAndSet(true);
                                                            } else {
                                                                log.error(String.format("inbox-incoming: Nelze uložit soubor %s do %s", filePath.getFileName(), targetDir));
                                                            }
                                                        }
                                                    });
                                                }
                                                // Extension routing applies only to files not yet
                                                // routed, e.g. an "extension" entry for "pdf"
                                                // catches "result.PDF" since the comparison ignores
                                                // case.
                                                if (!extensions.isEmpty() && !isProcessed.get()) {
                                                    extensions.forEach((extension, targetDir) -> {
                                                        if (FilenameUtils.getExtension(filePath.toString()).equalsIgnoreCase(extension)) {
                                                            if (!Files.exists(Paths.get(targetDir))) {
                                                                try {
                                                                    Files.createDirectory(Paths.get(targetDir));
                                                                } catch (IOException ioException) {
                                                                    log.error(String.format("inbox-extensions: Nelze vytvořit adresář %s", targetDir));
                                                                }
                                                            }
                                                            if (Files.exists(Paths.get(targetDir)) && Files.exists(filePath)) {
                                                                moveFile(filePath, targetDir, String.valueOf(filePath.getFileName()));
                                                                isProcessed.getAndSet(true);
                                                            } else {
                                                                log.error(String.format("inbox-extensions: Nelze uložit soubor %s do %s", filePath.getFileName(), targetDir));
                                                            }
                                                        }
                                                    });
                                                }
                                                // Anything not routed falls back to the configured
                                                // Inbox directory.
                                                if (!isProcessed.get()) {
                                                    moveToDirectory("Inbox", institutionConfigValues, filePath);
                                                }
                                            }
                                        }
                                    })
                            )
                    );
                } else {
                    // přílohy nelze stáhnout, zprávu s chybou uloží až downloadInbox po posledním pokusu
                    return false;
                }
                RepositoryBase repositoryBase = aisInfoDto.getRepositoryBase();
                inbox.setDasta(isDasta.get());
                inbox.setServer(serverId);
                // The Inbox row is inserted only once, since this method may run up to three times
                // for one message.
                if (repositoryBase.countInboxReference(inbox.getReference()) == 0) {
                    repositoryBase.addToInbox(inbox);
                }
                // In standalone mode the receiver's delivery date is set to now after each stored
                // message.
                if (standalone) {
                    // nastavení doručení zprávy dané organizaci
                    repositoryBase.updateInboxDeliveryDate(inbox.getReceiver(), LocalDateTime.now());
                }
                // A message flagged as an error, for instance after failed metadata decryption,
                // reports failure here even though its attachments were stored.
                return !inbox.isError();
            } else {
                log.error("Adresář pro INBOX neexistuje");
                return false;
            }
        } catch (Exception e) {
            log.error("downloadAttachmentsFromInbox - " + e.getMessage() + " user: " + user.getInstitutionUid());
            return false;
        } finally {
            try {
                FileUtils.deleteDirectory(referencePath.toFile());
            } catch (IOException e) {
                log.error(String.format("Nelze smazat dočasný adresář %s", referencePath));
            }
        }
    }

    /**
     * Tato metoda stáhne data přenášená ze strany klienta do cloudu a uloží do tabulky <code>Outbox</code>.
     * @param aisInfoDto informace o systému (url, ais, databáze)
     * @param outbox nová odeslaná zpráva
     * @param user přihlášený uživatel
     * @param secureMailDto iniciační objekt secureMail
     */
    private void downloadAttachmentsFromOutbox(AisInfoDto aisInfoDto,
                                               Outbox outbox,
                                               LoggedUserDto user,
                                               SecureMailDto secureMailDto,
                                               MetaDataDto metaDataDto,
                                               ClickboxRestApiService clickboxRestApiService,
                                               String serverId) {
        // Outbox attachments are fetched into worker_out/outbox-<reference>, which is always
        // deleted afterwards.
        Path referencePath = Paths.get(this.dirWorkerOut.toString(), String.format("outbox-%s", outbox.getReference()));
        try {
            if (Files.notExists(referencePath)) {
                Files.createDirectory(referencePath);
            }
            if (Files.exists(referencePath)) {
                Map<String, List<Map<String, Path>>> files = null;
                // A download is attempted only with decrypted metadata; without it the three
                // passes only pause and the row ends as ERROR.
                for (int i = 0; i < 3; i++) {
                    if (Objects.nonNull(metaDataDto)) {
                        files = clickboxRestApiService.downloadFilesFromOutboxMessage(referencePath, user, secureMailDto, metaDataDto);
                    }
                    if (!Objects.isNull(files)) {
                        break;
                    }
                    Thread.sleep(5000L);
                }
                AtomicBoolean isDasta = new AtomicBoolean(secureMailDto.getServiceType().equalsIgnoreCase("dasta"));
                if (Objects.nonNull(files)) {
                    files.forEach((reference, attachments) ->
                            attachments.forEach(attachment ->
                                    attachment.forEach((attachmentReference, filePath) -> {
                                        Dasta dasta = parseAttachment(aisInfoDto, reference, attachmentReference, filePath, outbox.getSendDate(), false, false);
                                        if (Objects.nonNull(dasta)) {
                                            isDasta.getAndSet(true);
                                        }
                                    })));
                } else {
                    //přílohy nelze stáhnout
                    outbox.setStatus(OutboxStatus.ERROR);
                    if (aisInfoDto.getAisType().equalsIgnoreCase("CLICKBOX")) {
                        outbox.setMetadata("Přílohy nelze dešifrovat");
                    }
                    outbox.setMetakey(null);
                }
                outbox.setDasta(isDasta.get());
                outbox.setServer(serverId);
                // This is where downloadOutbox's Outbox row is inserted, with the DaSTA flag and
                // server id set here.
                aisInfoDto.getRepositoryBase().addToOutbox(outbox);
            } else {
                log.error("Adresář pro OUTBOX neexistuje");
            }
        } catch (Exception e) {
            log.error("downloadAttachmentsFromOutbox - " + e.getMessage() + " user: " + user.getInstitutionUid());
        } finally {
            try {
                FileUtils.deleteDirectory(referencePath.toFile());
            } catch (IOException e) {
                log.error(String.format("Nelze smazat dočasný adresář %s", referencePath));
            }
        }
    }

    /**
     * Updates the MEDICUS outgoing record with this reference, passing the fixed status 11; it is
     * skipped when no AIS URL is configured, and errors are only logged.
     */
    public static void doMedicusSetDelivery(AisInfoDto aisInfoDto, OutboxInfo outboxInfo) {
        try {
            if (!aisInfoDto.getAisUrl().isEmpty()) {
                MedicusConnector medicusConnector = new MedicusConnector(aisInfoDto.getAisUrl());
                medicusConnector.updateMedinetOutByReference(outboxInfo.getReference(), 11, null);
            }
        } catch (Exception e) {
            log.error("doMedicusSetDelivery - chyba v databázi ({}): {}", aisInfoDto.getAisUrl(), e.getMessage());
        }
    }

    /**
     * V konfiguraci MEDICUS zpracuje zprávy pro systém MEDICUS.
     * Pokud je zadaný Inbox, zapíše přijatou zprávu do databáze MEDICUSu (MedinetIn).
     * Pokud Inbox zadaný není, postupně projde zprávy v tabulce MedinetOut,
     * čte v nich datacb jako JSON a zařadí zprávy k odeslání do cloudu.
     *
     * @param aisInfoDto informace o systému (url, ais, databáze)
     * @param inbox nová přijatá zpráva, pokud není zadána, jde o volání metody Outboxu
     * @param user přihlášený uživatel
     * @param inboxPath úložiště adresářů pro stahování příloh
     * @param secureMailModel iniciační objekt secureMail
     * @return <code>true</code> pokud je zpráva úspěšně načtena
     */
    public boolean doMedicus(Institutions institution,
                             AisInfoDto aisInfoDto,
                             Inbox inbox,
                             LoggedUserDto user,
                             Path inboxPath,
                             SecureMailModel secureMailModel,
                             ClickboxService clickboxService,
                             ClickboxRestApiService clickboxRestApiService,
                             boolean syncMedicus,
                             String serverId) {
        // Stays true unless the attachment download fails or an exception escapes; a failed
        // metadata decryption alone only flags the inbox row.
        boolean isMedicusOK = true;
        try {
            // HTML escaping is off so message JSON written to MEDICUS keeps characters such as <
            // and & literally.
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            if (!aisInfoDto.getAisUrl().isEmpty()) {
                //medicus
                List<Object> newMessagesList = new ArrayList<>();
                MedicusConnector medicusConnector = new MedicusConnector(aisInfoDto.getAisUrl());
                // A null inbox selects the outgoing direction: pending MedinetOut rows are turned
                // into queued send requests.
                if (Objects.isNull(inbox)) {
                    // outbox
                    Collection<MedinetOutDto> medinetOutDtos = medicusConnector.getMedinetOut();
                    medinetOutDtos.forEach(medinetOutDto -> {
                        SendMailRequest sendMailRequest = null;
                        try {
                            // An invalid JSON in datacb is written back to that row as an error
                            // and leaves sendMailRequest null, so the row is otherwise skipped.
                            sendMailRequest = gson.fromJson(medinetOutDto.getDatacb(), SendMailRequest.class);
                        } catch (JsonSyntaxException e) {
                            log.error(String.format("Neplatný JSON request ID %s v DB %s: %s", medinetOutDto.getId(), aisInfoDto.getAisUrl(), e.getMessage()));
                            Map<String, Object> errObject = new HashMap<>();
                            errObject.put("error", e.getMessage());
                            errObject.put("date", LocalDateTime.now());
                            errObject.put("id", medinetOutDto.getId());
                            medicusConnector.updateMedinetOut(Collections.singletonList(errObject), false);
                        }
                        // Rows are handled only when their vxinstitutionuid equals this
                        // institution's, so rows belonging to other institutions in the same
                        // database are left alone.
                        if (Objects.nonNull(sendMailRequest) &&
                                Objects.nonNull(sendMailRequest.getVxinstitutionuid()) &&
                                sendMailRequest.getVxinstitutionuid().equals(institution.getVxinstitutionuid())) {
                            // nastavená instituce a UID odpovídá UID organizace
                            if (Objects.nonNull(sendMailRequest.getAttachments())) {
                                List<AttachmentsRequest> modAttachmentsRequests = new ArrayList<>();
                                sendMailRequest.getAttachments().forEach(attachmentsRequest -> {
                                    // Each attachment with a file id or name is read from the
                                    // database into a temporary file in worker_out, marked
                                    // temporary, and its stored data is then cleared; attachments
                                    // with neither, or that cannot be read, are left out of the
                                    // request.
                                    if (Objects.nonNull(attachmentsRequest.getFileid()) || Objects.nonNull(attachmentsRequest.getFilename())) {
                                        byte[] attachment = medicusConnector.getMedinetOutAttachment(attachmentsRequest.getFileid(), attachmentsRequest.getFilename(), aisInfoDto.getAisUrl());
                                        if (Objects.nonNull(attachment)) {
                                            try {
                                                AttachmentsRequest modAttachmentRequest = new AttachmentsRequest();
                                                // createTempFile only reserves a unique name ending
                                                // with the original file name; the file is recreated
                                                // empty and then filled with the attachment bytes.
                                                Path tempFile = Files.createTempFile(dirWorkerOut, "MEDOut", attachmentsRequest.getFilename());
                                                Files.deleteIfExists(tempFile);
                                                Files.createFile(tempFile);
                                                Files.write(tempFile, attachment);
                                                modAttachmentRequest.setFilepath(tempFile.toString());
                                                modAttachmentRequest.setFileid(attachmentsRequest.getFileid());
                                                modAttachmentRequest.setFilename(attachmentsRequest.getFilename());
                                                modAttachmentRequest.setTemporary(true);
                                                modAttachmentRequest.setRepository("");
                                                modAttachmentsRequests.add(modAttachmentRequest);
                                                if (!medicusConnector.updateMedinetOutAttachment(attachmentsRequest.getFileid())) {
                                                    log.error("MedinetOut - Nelze smazat data přílohy. ID souboru: " + attachmentsRequest.getFileid());
                                                }
                                            } catch (IOException e) {
                                                // nelze vytvořit dočasný soubor
                                                log.error("MedinetOut - Nelze vytvořit přílohu " + attachmentsRequest.getFilename() + " (" + e.getMessage() + ")");
                                            }
                                        } else {
                                            log.error(String.format("MedinetOut - Nelze načíst přílohu: FileID %s FileName %s", attachmentsRequest.getFileid(), attachmentsRequest.getFilename()));
                                        }
                                    }
                                });
                                // doplnit modifikované přílohy
                                sendMailRequest.setAttachments(modAttachmentsRequests);
                            }
                            // Missing sender names are filled from the institution's participant
                            // entry, using a single space where the entry has no value.
                            if (ServerUtils.isNullOrEmpty(sendMailRequest.getSenderfirstname()) || ServerUtils.isNullOrEmpty(sendMailRequest.getSenderlastname())) {
                                List<Participants> sender = aisInfoDto.getRepositoryBase().getParticipantsByCgmnumber(institution.getCgmnumber());
                                if (!sender.isEmpty()) {
                                    Participants senderParticipant = sender.get(0);
                                    sendMailRequest.setSenderfirstname(Objects.isNull(senderParticipant.getZarizeni()) ? " " : senderParticipant.getZarizeni());
                                    sendMailRequest.setSenderlastname(Objects.isNull(senderParticipant.getPracoviste()) ? " " : senderParticipant.getPracoviste());
                                }
                            }

                            Map<String, Object> errObject = new HashMap<>(); //chyba při identifikaci příjemce
                            boolean hasReceiverDelivery = false;

                            // A receiver cgm number takes precedence and is resolved to e-mail and
                            // names, along with the receiver's delivery-note setting from the
                            // directory; with no cgm number, a receiver e-mail must already be
                            // present.
                            if (!ServerUtils.isNullOrEmpty(sendMailRequest.getCgmnumber())) {
                                List<Participants> participants = aisInfoDto.getRepositoryBase().getParticipantsByCgmnumber(sendMailRequest.getCgmnumber());
                                if (!participants.isEmpty()) {
                                    Participants participant = participants.get(0);
                                    sendMailRequest.setReceiver(participant.getEmail());
                                    sendMailRequest.setReceiverfirstname(Objects.isNull(participant.getZarizeni()) ? " " : participant.getZarizeni());
                                    sendMailRequest.setReceiverlastname(Objects.isNull(participant.getPracoviste()) ? " " : participant.getPracoviste());
                                    // načíst nastavení možnosti doručenky pro příjemce
                                    Participant receiverParticipantInfo = getParticipantInfo(sendMailRequest.getCgmnumber(), null, null, null, participantDirectoryFile);
                                    if (Objects.nonNull(receiverParticipantInfo) &&
                                            Objects.nonNull(receiverParticipantInfo.getClickbox()) &&
                                            Objects.nonNull(receiverParticipantInfo.getClickbox().getDelivery())) {
                                        hasReceiverDelivery = receiverParticipantInfo.getClickbox().getDelivery().equals("1");
                                    }
                                } else {
                                    String errStr = "MedinetOut - Nelze identifikovat příjemce " + sendMailRequest.getCgmnumber();
                                    log.error(errStr);
                                    errObject.put("error", errStr);
                                    errObject.put("date", LocalDateTime.now());
                                    errObject.put("id", medinetOutDto.getId());
                                }
                            } else if (ServerUtils.isNullOrEmpty(sendMailRequest.getReceiver())) {
                                String errStr = "MedinetOut - Není vyplněno cgmNumber/eMail příjemce";
                                log.error(errStr);
                                errObject.put("error", errStr);
                                errObject.put("date", LocalDateTime.now());
                                errObject.put("id", medinetOutDto.getId());
                            }
                            // Identification errors are written back to the row; otherwise the
                            // message is re-encoded and queued.
                            if (!errObject.isEmpty()) {
                                medicusConnector.updateMedinetOut(Collections.singletonList(errObject), false);
                            } else {
                                try {
                                    // The Base64 text is decoded as CP1250 and re-encoded as
                                    // Base64 of UTF-8, so a CP1250 byte 0xE8 ('č') becomes the
                                    // UTF-8 bytes C4 8D.
                                    String textWin = new String(Base64.getDecoder().decode(sendMailRequest.getText().getBytes()), "CP1250");
                                    String textUtf = new String(Base64.getEncoder().encode(textWin.getBytes(UTF_8)), UTF_8);
                                    sendMailRequest.setText(textUtf);
                                    // Queuing goes through addMessageToQueue; any "error" from the
                                    // response, the current time and the row id are written back,
                                    // with hasReceiverDelivery passed along.
                                    ResponseEntity<Map<String, Object>> sendMailAsyncResponse = addMessageToQueue(aisInfoDto, sendMailRequest, clickboxService);
                                    Map<String, Object> respBody = sendMailAsyncResponse.getBody();
                                    // nastavit error, event date
                                    Map<String, Object> sendObjects = new HashMap<>();
                                    if (Objects.nonNull(respBody)) {
                                        sendObjects.put("error", respBody.get("error"));
                                    }
                                    sendObjects.put("date", LocalDateTime.now());
                                    sendObjects.put("id", medinetOutDto.getId());
                                    medicusConnector.updateMedinetOut(Collections.singletonList(sendObjects), hasReceiverDelivery);
                                } catch (UnsupportedEncodingException e) {
                                    // nepodporované kódování textu
                                    log.error("MedinetOut - Chyba v databázi: " + aisInfoDto.getAisUrl());
                                }
                            }
                        }
                    });
                } else {
                    // inbox
                    Collection<MedinetInDto> medinetInDtos = new ArrayList<>();
                    Map<String, Object> newMessage = new HashMap<>();
                    MetaDataDto metaData = null;
                    try {
                        //bez uživatele se metadata načtou přímo z uložené zprávy
                        if (Objects.nonNull(user)) {
                            metaData = clickboxRestApiService.decryptMail(inbox.getMetakey(), inbox.getMetadata(), user.getPrivateKey());
                        }
                        if (Objects.isNull(metaData)) {
                            metaData = new Gson().fromJson(new String(Base64.getDecoder().decode(inbox.getMetadata())), MetaDataDto.class);
                        }

                    } catch (Exception e) {
                        inbox.setError(true);
                    }

                    newMessage.put("reference", inbox.getReference());
                    newMessage.put("transaction", inbox.getTransaction());
                    newMessage.put("from", inbox.getSender());
                    if (Objects.isNull(metaData)) {
                        newMessage.put("subject", "");
                        newMessage.put("text", "");
                        newMessage.put("error", "Zprávu se nepodařilo dešifrovat");
                    } else {
                        newMessage.put("subject", metaData.getSubject());
                        // The HTML body, or an empty document when there is none, is reduced to
                        // plain text and stored as Base64 of its UTF-8 bytes.
                        Document document = Jsoup.parse(Objects.nonNull(metaData.getBodyHTMLEditor()) ? metaData.getBodyHTMLEditor() : "");
                        String plainText = new HtmlToPlainText().getPlainText(document);
                        newMessage.put("text", new String(Base64.getEncoder().encode(plainText.getBytes(UTF_8))));
                    }

                    // Attachments for MEDICUS are kept in a per-reference folder under inboxPath,
                    // not in the worker directory, so they survive for MEDICUS to pick up.
                    Path storagePath = Paths.get(inboxPath.toString(), inbox.getReference());
                    if (Files.notExists(storagePath)) {
                        Files.createDirectory(storagePath);
                    }
                    List<Map<String, String>> attachmentList = new ArrayList<>();
                    if (Files.exists(storagePath)) {
                        // 3 běhy na stažení zprávy
                        Map<String, List<Map<String, Path>>> files = null;
                        // Three download attempts with 5 s pauses; failure marks the whole call as
                        // failed and sets the message's error text.
                        for (int i = 0; i < 3; i++) {
                            files = clickboxRestApiService.downloadFilesFromMessage(storagePath, user, secureMailModel);
                            if (!Objects.isNull(files)) {
                                break;
                            }
                            Thread.sleep(5000);
                        }
                        List<String> dastaReportType = new ArrayList<>();
                        AtomicBoolean isDasta = new AtomicBoolean(secureMailModel.getSecureMail().getServiceType().equalsIgnoreCase("dasta"));
                        if (Objects.isNull(files)) {
                            isMedicusOK = false;
                            newMessage.put("error", "Zprávu a přílohy se nepodařilo dešifrovat");
                        } else {
                            files.forEach((reference, attachments) ->
                                    attachments.forEach(attachment ->
                                            attachment.forEach((attachmentReference, filePath) -> {
                                                Map<String, String> oneFileMap = new HashMap<>();
                                                oneFileMap.put("filepath", filePath.toAbsolutePath().toString());
                                                // Each attachment is recorded through
                                                // parseAttachment, with syncMedicus preventing
                                                // duplicate rows during a resynchronisation.
                                                Dasta dasta = parseAttachment(aisInfoDto,
                                                        reference,
                                                        attachmentReference,
                                                        filePath,
                                                        inbox.getDate(),
                                                        true,
                                                        syncMedicus);
                                                if (Objects.nonNull(dasta)) {
                                                    isDasta.getAndSet(true);
                                                    // A DaSTA attachment's type is its generic report
                                                    // type when set, otherwise its report type;
                                                    // non-DaSTA files get "MESSAGE".
                                                    if (Objects.isNull(dasta.getGenericReportType())) {
                                                        dastaReportType.add(dasta.getReportType());
                                                        oneFileMap.put("filetype", dasta.getReportType());
                                                    } else {
                                                        dastaReportType.add(dasta.getGenericReportType());
                                                        oneFileMap.put("filetype", dasta.getGenericReportType());
                                                    }
                                                    // spojení údajů o pacientovi
                                                    String patientName = "";
                                                    if (Objects.nonNull(dasta.getPatientLastName())) {
                                                        patientName = dasta.getPatientLastName().trim();
                                                    }
                                                    if (Objects.nonNull(dasta.getPatientFirstName()) && !patientName.isEmpty()) {
                                                        patientName = patientName.concat(" ").concat(dasta.getPatientFirstName().trim());
                                                    }
                                                    if (Objects.nonNull(dasta.getPatientPrefix()) && !dasta.getPatientPrefix().trim().isEmpty()) {
                                                        patientName = patientName.concat(", ").concat(dasta.getPatientPrefix());
                                                    }
                                                    if (Objects.nonNull(dasta.getPatientSuffix()) && !dasta.getPatientSuffix().trim().isEmpty()) {
                                                        patientName = patientName.concat(", ").concat(dasta.getPatientSuffix());
                                                    }
                                                    oneFileMap.put("patient_name", patientName.trim());
                                                    if (Objects.nonNull(dasta.getPatientSsn())) {
                                                        oneFileMap.put("patient_ssn", dasta.getPatientSsn().trim());
                                                    }
                                                } else {
                                                    oneFileMap.put("filetype", "MESSAGE");
                                                }
                                                attachmentList.add(oneFileMap);
                                            })));
                        }
                        // Once any attachment is DaSTA, every attachment of the message, including
                        // "MESSAGE" ones, takes the type of the first DaSTA attachment found.
                        if (!dastaReportType.isEmpty()) {
                            // naplnit všechny přílohy typem první Dasta zprávy
                            attachmentList.forEach(m -> m.put("filetype", dastaReportType.get(0)));
                        }
                        inbox.setDasta(isDasta.get());
                        inbox.setServer(serverId);
                        newMessage.put("attachments", attachmentList);
                    } else {
                        log.error("MedinetIn - adresář pro INBOX neexistuje");
                    }
                    if (!syncMedicus && aisInfoDto.getRepositoryBase().countInboxReference(inbox.getReference()) == 0) {
                        // uložení zprávy do databáze Inbox (jen jednou při opakovaném pokusu)
                        aisInfoDto.getRepositoryBase().addToInbox(inbox);
                    }

                    //zápis do MEDICUS
                    newMessagesList.add(newMessage);
                    // A MedinetIn record is written only when none exists for this reference,
                    // carrying {"inbox": [message]} as JSON plus the attachment list.
                    if (!medicusConnector.hasMedinetInReference(inbox.getReference())) {
                        MedinetInDto medinetInDto = new MedinetInDto();
                        medinetInDto.setDatacb(gson.toJson(Collections.singletonMap("inbox", newMessagesList)));
                        //participants
                        List<Participants> participants = repositoryBase.getParticipantsByEmail(inbox.getSender(), institution.isTest());
                        if (!participants.isEmpty()) {
                            medinetInDto.setCgmnumberSender(participants.get(0).getCgmnumber());
                        }
                        participants = repositoryBase.getParticipantsByEmail(inbox.getReceiver(), institution.isTest());
                        if (!participants.isEmpty()) {
                            medinetInDto.setCgmnumberReceiver(participants.get(0).getCgmnumber());
                        }
                        medinetInDto.setSender(inbox.getSender());
                        medinetInDto.setReceiver(inbox.getReceiver());
                        medinetInDto.setDate(inbox.getDate());
                        medinetInDtos.add(medinetInDto);
                        medicusConnector.setMedinetIn(medinetInDtos, attachmentList);
                    }
                    // smaž adresář bez příloh v úložišti
                    if (isDirEmpty(storagePath)) {
                        FileUtils.deleteDirectory(storagePath.toFile());
                    }
                }
            }
        } catch (Exception e) {
            log.error("Medicus - chyba v databázi: " + aisInfoDto.getAisUrl() + " error: " + e.getMessage());
            isMedicusOK = false;
        }
        return isMedicusOK;
    }

    /**
     * Sends the request through clickboxService's queue with AIS type, AIS URL and a JSON content
     * type as headers, passing null as the third argument and the AIS data source.
     */
    protected ResponseEntity addMessageToQueue(AisInfoDto aisInfoDto, SendMailRequest sendMailRequest, ClickboxService clickboxService) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("X-CGM-AISTYPE", aisInfoDto.getAisType());
        httpHeaders.set("X-CGM-AISURL", aisInfoDto.getAisUrl());
        httpHeaders.set("Content-Type", "application/json");
        return clickboxService.addMessageToQueue(httpHeaders, sendMailRequest, null, aisInfoDto.getDataSource());
    }
}

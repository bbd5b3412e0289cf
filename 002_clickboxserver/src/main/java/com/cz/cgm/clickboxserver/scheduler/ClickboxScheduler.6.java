package com.cz.cgm.clickboxserver.scheduler;

import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.api.exchange.SendMailRequest;
import com.cz.cgm.clickboxapi.common.exception.UnauthorizedException;
import com.cz.cgm.clickboxapi.common.util.Converters;
import com.cz.cgm.clickboxapi.dto.ContactDto;
import com.cz.cgm.clickboxapi.dto.DistributorClickboxServerSettings;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.common.util.HtmlCreator;
import com.cz.cgm.clickboxserver.core.AisInfoDto;
import com.cz.cgm.clickboxserver.core.ServerUtils;
import com.cz.cgm.clickboxserver.dasta.dto.Report;
import com.cz.cgm.clickboxserver.distributor.DistributorClickboxConfig;
import com.cz.cgm.clickboxserver.distributor.DistributorUtils;
import com.cz.cgm.clickboxserver.firebird.MedicusConnector;
import com.cz.cgm.clickboxserver.repository.ClickboxFileService;
import com.cz.cgm.clickboxserver.repository.dto.Attachments;
import com.cz.cgm.clickboxserver.repository.dto.Dasta;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.dto.OutboxStatus;
import com.cz.cgm.clickboxserver.repository.dto.Participant;
import com.cz.cgm.clickboxserver.repository.dto.Queue;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.LoggedUserService;
import com.google.gson.Gson;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;

@Component
public class ClickboxScheduler {

    private static final Logger logger = LoggerFactory.getLogger(ClickboxScheduler.class);
    public Map<String, List<ContactDto>> usersContacts = new ConcurrentHashMap<>();
    private final Map<Long, Integer> failedAttempts = new ConcurrentHashMap<>();
    private final LoggedUserService loggedUserService;
    private Integer runModuleAlive = 0;
    private boolean enableTest;
    private DistributorClickboxConfig distributorClickboxConfig;
    private String clickboxMasterServerId;
    private byte[] participantDirectoryFile;

    private void sendMessage(RepositoryBase repositoryBase, long id, byte[] request, byte[] skey, byte[] skeyatt, byte[] rkey, AisInfoDto aisInfoDto) {
        String serverId = clickboxMasterServerId;
        List<Institutions> institutions = new ArrayList<>();
        try {
            AtomicBoolean isDasta = new AtomicBoolean(false);
            try {
                SendMailRequest sendMailRequest = (new Gson()).fromJson(new String(request), SendMailRequest.class);
                if (!sendMailRequest.getSender().contains("@")) {
                    logger.error("Zpráva ID: " + id + " - Neplatný odesílatel: " + sendMailRequest.getSender());
                    return;
                }
                if (!sendMailRequest.getReceiver().contains("@")) {
                    logger.error("Zpráva ID: " + id + " - Neplatný příjemce: " + sendMailRequest.getReceiver());
                    return;
                }
                institutions = repositoryBase.getInstitutionByUID(sendMailRequest.getVxinstitutionuid());
                if (!institutions.isEmpty()) {
                    Institutions institution = institutions.get(0);
                    Participant receiverInfo = ClickboxFileService.getParticipantInfo(sendMailRequest.getCgmnumber(), null, null, null, participantDirectoryFile);
                    if (Objects.nonNull(receiverInfo) && Objects.nonNull(receiverInfo.getClickbox()) && Objects.nonNull(receiverInfo.getClickbox().getVersion())) {
                        serverId = ServerUtils.getServerIdFromSrvVersion(receiverInfo.getClickbox().getVersion(), clickboxMasterServerId);
                    }
                    if (Objects.isNull(receiverInfo)) {
                        serverId = enableTest ? clickboxMasterServerId : "cz";
                    }
                    Path institutionConfig =
                            Paths.get(Config.getClickboxConfigPath().getParent().toString(), institution.getVxinstitutionuid() + ".config");
                    String sapId = Config.getConfigVariable(institutionConfig, "institution", "sapid");
                    if (Objects.nonNull(sapId)) {
                        DistributorClickboxServerSettings settings = DistributorUtils.getCustomerUploadSettings(sapId, distributorClickboxConfig);
                        if (Objects.nonNull(settings)) {
                            serverId = settings.getId();
                        }
                    }
                    LoggedUserDto user = loggedUserService.getLoggedUser(serverId, sendMailRequest.getVxinstitutionuid());
                    if (Objects.isNull(user)) {
                        logger.error(String.format("Zpráva ID: %s - nelze odeslat, instituce %s není aktivována/přihlášena (%s)", id, sendMailRequest.getVxinstitutionuid(), serverId));
                        repositoryBase.updateOutboxStatus(sendMailRequest.getReference(), OutboxStatus.ERROR, LocalDateTime.now(), false);
                        return;
                    }
                    ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(institution.isTest(), serverId);
                    user.setFirstName(sendMailRequest.getSenderfirstname());
                    user.setLastName(sendMailRequest.getSenderlastname());
                    user.setEmail(sendMailRequest.getSender());
                    AtomicReference<String> bodyText = new AtomicReference<>(sendMailRequest.getText());

                    Map<String, Map<String, Object>> parsedDastaMap = new HashMap<>();
                    List<String> attachmentFileNames = new ArrayList<>();
                    if (Objects.nonNull(sendMailRequest.getAttachments())) {
                        sendMailRequest.getAttachments().forEach(attachmentsRequest -> {
                            attachmentFileNames.add(attachmentsRequest.getFilename());
                            Map<String, Object> parsedDasta = ClickboxFileService.parseDasta(Paths.get(attachmentsRequest.getFilepath()), false);
                            parsedDastaMap.put(attachmentsRequest.getFileid(), parsedDasta);
                            if (Objects.nonNull(parsedDasta.get("report"))) {
                                isDasta.getAndSet(true);
                                boolean isDasta4 = false;
                                try {
                                    Report report = (new Gson()).fromJson(Converters.objectToJson(parsedDasta.get("report")), Report.class);
                                    isDasta4 = String.valueOf(report.getVersion().charAt(1)).equals("4");
                                }
                                catch (Exception ignored) { }

                                String htmlReport = new HtmlCreator().createHtmlBodyFromXsl(attachmentsRequest.getFilepath(), isDasta4);
                                if (!htmlReport.isEmpty()) {
                                    bodyText.getAndSet(bodyText.get().isEmpty() ? bodyText.get().concat(htmlReport) : bodyText.get().concat(HtmlCreator.addBr()).concat(HtmlCreator.addBr()).concat(htmlReport));
                                }
                            }
                        });
                    }
                    if (!attachmentFileNames.isEmpty()) {
                        bodyText.getAndSet(bodyText.get().concat(HtmlCreator.createHtmlListOfAttachments(attachmentFileNames)));
                    }
                    sendMailRequest.setText(bodyText.get());
                    if (isDasta.get()) {
                        sendMailRequest.setType("dasta");
                    }

                    ContactDto contact = getContact(user, sendMailRequest.getReceiver(), clickboxRestApiService);
                    List<ContactDto> contactList = usersContacts.get(user.getInstitutionUid());
                    if (Objects.isNull(contactList)) {
                        contactList = Collections.emptyList();
                    }
                    Map<String, byte[]> keys = new HashMap<>();
                    keys.put("rkey", rkey);
                    keys.put("skey", skey);
                    keys.put("skeyatt", skeyatt);
                    if (clickboxRestApiService.sendMail(sendMailRequest, user, contact, contactList, keys).getStatusCode().is2xxSuccessful()) {
                        repositoryBase.deleteFromQueue(id);
                        failedAttempts.remove(id);
                        if (aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS")) {
                            MedicusConnector medicusConnector =
                                    new MedicusConnector(aisInfoDto.getAisUrl());
                            medicusConnector.updateMedinetOutByReference(sendMailRequest.getReference(), Objects.isNull(receiverInfo) ? 11 : 13, null);
                        }
                        LocalDateTime actDate = LocalDateTime.now();
                        if (Objects.isNull(receiverInfo) && Objects.nonNull(skey)) {
                            Map<String, String> deliveryInfo = new HashMap<>();
                            deliveryInfo.put("reference", sendMailRequest.getReference());
                            deliveryInfo.put("timestamp", actDate.toString());
                            deliveryInfo.put("institution", institution.getVxinstitutionuid());
                            deliveryInfo.put("aisurl", aisInfoDto.getAisUrl());
                            deliveryInfo.put("aistype", aisInfoDto.getAisType());

                            Queue queue = new Queue();
                            queue.setType("W");
                            queue.setRequest((new Gson()).toJson(deliveryInfo).getBytes());
                            repositoryBase.addToQueue(queue);
                        }

                        if (Objects.nonNull(sendMailRequest.getAttachments())) {
                            sendMailRequest.getAttachments().forEach(attachmentsRequest -> {
                                boolean isAlreadyStored = repositoryBase.countReferenceFromAttachments(sendMailRequest.getReference(), attachmentsRequest.getFileid()) > 0;
                                try {
                                    Attachments attachments = new Attachments();
                                    attachments.setReference(sendMailRequest.getReference());
                                    attachments.setAttachmentReference(attachmentsRequest.getFileid());
                                    attachments.setDate(actDate);
                                    attachments.setName(attachmentsRequest.getFilename());
                                    if (Objects.nonNull(sendMailRequest.getAttachtoerepolinks())) {
                                        attachments.setERepositoryFileId(sendMailRequest.getAttachtoerepolinks().get(attachmentsRequest.getFileid()));
                                        attachments.setERepositoryRepo(attachmentsRequest.getRepository());
                                    }
                                    if (!isAlreadyStored) {
                                        repositoryBase.addToAttachments(attachments);
                                    }

                                    Map<String, Object> parsedDasta = parsedDastaMap.get(attachmentsRequest.getFileid());
                                    if (Objects.nonNull(parsedDasta.get("report"))) {
                                        Dasta dasta = new Dasta();
                                        Report report = (new Gson()).fromJson(Converters.objectToJson(parsedDasta.get("report")), Report.class);
                                        dasta.setSender(report.getSender().getCgmNumber());
                                        dasta.setSenderIcp(report.getSender().getIcp());
                                        dasta.setReceiver(report.getReceiver().getCgmNumber());
                                        dasta.setReceiverIcp(report.getReceiver().getIcp());
                                        dasta.setFileName(report.getFileName());
                                        dasta.setPriority(report.getPriority());
                                        dasta.setReportNumber(report.getReportNumber());
                                        dasta.setReportType(report.getReportType());
                                        dasta.setVersion(report.getVersion());
                                        dasta.setAttachmentReference(attachmentsRequest.getFileid());
                                        dasta.setPatientFirstName(report.getPatient().getPatientFirstName());
                                        dasta.setPatientLastName(report.getPatient().getPatientLastName());
                                        dasta.setPatientPrefix(report.getPatient().getPatientPrefix());
                                        dasta.setPatientSuffix(report.getPatient().getPatientSuffix());
                                        dasta.setPatientSsn(report.getPatient().getPatientSSN());
                                        dasta.setPatientSex(report.getPatient().getPatientSex());
                                        dasta.setPatientIdLoIs(report.getPatient().getPatientIdLoIs());
                                        dasta.setPatientDateOfBirth(null);
                                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                        try {
                                            if (Objects.nonNull(report.getPatient().getPatientDateOfBirth())) {
                                                dasta.setPatientDateOfBirth(dateFormat.parse(report.getPatient().getPatientDateOfBirth()));
                                            }
                                        }
                                        catch (ParseException e) {
                                            dasta.setPatientDateOfBirth(null);
                                        }
                                        if (!isAlreadyStored) {
                                            repositoryBase.addToDasta(dasta);
                                        }
                                    }

                                    if (attachmentsRequest.isTemporary()) {
                                        Files.deleteIfExists(Paths.get(attachmentsRequest.getFilepath()));
                                    }
                                }
                                catch (IOException e) {
                                    logger.error(e.getMessage());
                                }
                            });
                        }
                    }
                    else {
                        String errTxt = String.format("Nelze odeslat zprávu od %s pro %s ", user.getEmail(), sendMailRequest.getReceiver());
                        logger.error(errTxt);
                        if (aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS")) {
                            MedicusConnector medicusConnector =
                                    new MedicusConnector(aisInfoDto.getAisUrl());
                            medicusConnector.updateMedinetOutByReference(sendMailRequest.getReference(), 12, String.format(errTxt));
                        }
                    }
                }
                else {
                    logger.error("Zpráva ID: " + id + " - Neplatná instituce: " + sendMailRequest.getVxinstitutionuid());
                }
            }
            catch (NullPointerException e) {
                String errTxt = String.format("Chyba NPE při odesílání zpráv od %s (%s)",
                        institutions.isEmpty() ? null : institutions.get(0).getEmail(), e.getMessage());
                logger.error(errTxt);
                if (aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS")) {
                    MedicusConnector medicusConnector =
                            new MedicusConnector(aisInfoDto.getAisUrl());
                    SendMailRequest smr = (new Gson()).fromJson(new String(request), SendMailRequest.class);
                    medicusConnector.updateMedinetOutByReference(smr.getReference(), -1, errTxt);
                }
                int idFailedAttempts = failedAttempts.getOrDefault(id, 0);
                idFailedAttempts++;
                failedAttempts.put(id, idFailedAttempts);
                if (idFailedAttempts >= 3) {
                    repositoryBase.deleteFromQueue(id);
                    failedAttempts.remove(id);
                }
            }
        }
        catch (Exception e) {
            String errTxt = String.format("Chyba při odesílání zpráv od %s (%s)",
                    institutions.isEmpty() ? null : institutions.get(0).getEmail(), e.getMessage());
            logger.error(errTxt);
            if (!institutions.isEmpty()) {
                if (e.getClass().equals(HttpClientErrorException.class) || e.getClass().equals(UnauthorizedException.class)) {
                    loggedUserService.removeUserFromServerLoggedUsers(serverId, institutions.get(0).getVxinstitutionuid());
                }
            }
            if (aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS")) {
                MedicusConnector medicusConnector =
                        new MedicusConnector(aisInfoDto.getAisUrl());
                SendMailRequest smr = (new Gson()).fromJson(new String(request), SendMailRequest.class);
                medicusConnector.updateMedinetOutByReference(smr.getReference(), 12, errTxt);
            }
            int idFailedAttempts = failedAttempts.getOrDefault(id, 0);
            idFailedAttempts++;
            failedAttempts.put(id, idFailedAttempts);
            if (idFailedAttempts >= 3) {
                repositoryBase.deleteFromQueue(id);
                failedAttempts.remove(id);
            }
            runModuleAlive = 0;
        }
    }
}

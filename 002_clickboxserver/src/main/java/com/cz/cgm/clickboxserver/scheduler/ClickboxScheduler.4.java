package com.cz.cgm.clickboxserver.scheduler;
import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.common.properties.LifeSdkProperties;
import com.cz.cgm.clickboxapi.common.service.LifeSdkService;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyDto;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.dto.MailUserMappingDto;
import com.cz.cgm.clickboxapi.dto.SecureMailType;
import com.cz.cgm.clickboxapi.institution.InstitutionService;
import com.cz.cgm.clickboxapi.institution.exchange.LoginInstitutionRequest;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.common.config.ModuleConfiguration;
import com.cz.cgm.clickboxserver.core.AisInfoDto;
import com.cz.cgm.clickboxserver.grinder.GrinderConnector;
import com.cz.cgm.clickboxserver.repository.ClickboxFileService;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.dto.Outbox;
import com.cz.cgm.clickboxserver.repository.dto.OutboxInfo;
import com.cz.cgm.clickboxserver.repository.dto.OutboxStatus;
import com.cz.cgm.clickboxserver.repository.dto.Queue;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.ClickboxService;
import com.cz.cgm.clickboxserver.service.LoggedUserService;
import com.google.gson.Gson;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ClickboxScheduler {

    private static final Logger logger = LoggerFactory.getLogger(ClickboxScheduler.class);

    public Map<String, String> versionUsers = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> institutionsConfigVariables = new ConcurrentHashMap<>();
    private final Map<String, String> clickboxConfigVariables = new ConcurrentHashMap<>();
    private final LoggedUserService loggedUserService;
    private Integer runNCC = 0;
    private Integer runDownloadOut = 0;
    private final Map<String, Boolean> fixedInboxOutboxServerId = new ConcurrentHashMap<>();
    private boolean noNcc;
    private final String cgmSrvVersion;
    private String clickboxMasterServerId;

    private void checkStatusOfInstitutionsWithConfig(RepositoryBase repositoryBase, String dbId) {
        if (Objects.isNull(fixedInboxOutboxServerId.get(dbId))) {
            fixedInboxOutboxServerId.put(dbId, false);
        }

        // One-time fill of missing test flags and server ids for this database
        if (!fixedInboxOutboxServerId.get(dbId)) {
            repositoryBase.updateInstitutionsNullTest();
            repositoryBase.updateInboxNullServer("de");
            repositoryBase.updateOutboxNullServer("de");
            fixedInboxOutboxServerId.put(dbId, true);
        }

        try {
            List<Institutions> institutions = repositoryBase.getInstitutionsAllActive();
            List<String> activeInstitutions = new ArrayList<>();

            if (!institutions.isEmpty()) {
                institutions.forEach(institution -> activeInstitutions.add(institution.getVxinstitutionuid()));
            }

            try (Stream<Path> list = Files.list(Objects.requireNonNull(Config.getClickboxConfigPath()).getParent())) {
                list.filter(file -> !file.getFileName().toString().equals("clickbox.config"))
                        .filter(file -> file.getFileName().toString().endsWith(".config"))
                        .forEach(file -> {
                            String fileName = FilenameUtils.removeExtension(String.valueOf(file.getFileName()));

                            try {
                                if (!activeInstitutions.contains(fileName)) {
                                    if (!clickboxConfigVariables.containsKey(String.format("config_%s", fileName))) {
                                        Config.addInstitutionToClickboxConfigFile(fileName);
                                    }

                                    if (!repositoryBase.getInstitutionByUID(fileName).isEmpty()) {
                                        repositoryBase.updateInstitutionStatus(fileName, true);
                                    }
                                }

                                activeInstitutions.remove(fileName);
                            } catch (IllegalArgumentException ignored) {}
                        });
            }

            if (!activeInstitutions.isEmpty()) {
                activeInstitutions.forEach(id -> {
                    repositoryBase.updateInstitutionStatus(id, false);
                    String cleanStatus = ClickboxService.cleanInstitution(id);
                    if (Objects.nonNull(cleanStatus)) {
                        logger.error(cleanStatus);
                    }
                });
            }

        } catch (Exception exception) {
            exception.printStackTrace();
            logger.error("checkStatusOfInstitutionsWithConfig - chyba při ověřování: " + exception.getMessage());
        }
    }

    private LoggedUserDto checkInstitutionStatus(AisInfoDto aisInfoDto, Institutions institution, String institutionId, Path institutionConfig, boolean isOut, String serverId, Map<String, String> institutionConfigVariables) {
        ModuleConfiguration.cleanSsoDir(serverId, institutionId);

        try {
            if (!institution.isActive()) return null;

            ShellService shellService = initShellService(institution.isTest());
            InstitutionService institutionService = new InstitutionService(shellService);
            LifeSdkService lifeSdkService = new LifeSdkService(shellService);
            LifeSdkProperties lifeSdkProperties = new LifeSdkProperties(institution.isTest());
            ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(institution.isTest(), serverId);
            ClickboxService clickboxService = initClickboxService(institution.isTest(), serverId);
            LoggedUserDto user;

            LoginInstitutionRequest loginInstitutionRequest = new LoginInstitutionRequest();
            loginInstitutionRequest.setVxinstitutionuid(institutionId);
            loginInstitutionRequest.setInstitutionkey(institution.getInstitutionkey());

            user = loginUser(loginInstitutionRequest, lifeSdkProperties, lifeSdkService, shellService, institutionService, clickboxRestApiService, serverId);

            if (Objects.nonNull(user)) {
                if (institution.isClickboxActivated()) {
                    if (!isOut && !noNcc && runNCC == 1) {
                        try {
                            checkCustomerData(clickboxRestApiService, institution, user, institutionConfig);
                        } catch (Exception exception) {
                            logger.error("checkInstitutionStatus - chyba při ověřování CustomerData: " + exception.getMessage());
                        }

                        try {
                            ClickboxPropertyDto[] properties = clickboxRestApiService.getClickboxProperties(user.getJSessionId());
                            checkSapReplaces(properties, institution, user, institutionConfig, clickboxRestApiService, aisInfoDto);
                        } catch (Exception exception) {
                            logger.error("checkInstitutionStatus - chyba při ověřování změny SapId a IČO: " + exception.getMessage());
                        }
                    }

                    boolean isDeactivated = false;

                    if (!isOut && !noNcc && runNCC == 1) {
                        try {
                            ClickboxPropertyDto[] properties = clickboxRestApiService.getClickboxProperties(user.getJSessionId());

                            for (ClickboxPropertyDto property : properties) {
                                if (property.getProperty().equalsIgnoreCase("tarif")) {
                                    isDeactivated = property.getValue().equals("99");

                                    if (isDeactivated) {
                                        logger.info("Instituce je deaktivována - UID: {} CGMNUMBER: {}", institution.getVxinstitutionuid(), institution.getCgmnumber());
                                    }
                                }
                            }
                        } catch (Exception exception) {
                            logger.error("checkInstitutionStatus - chyba při ověřování změny SapId a IČO instituce {}: " + exception.getMessage(), institutionId);
                        }
                    }
                    boolean nullVersion = Objects.isNull(institution.getCgmnumber()) || Objects.isNull(versionUsers.get(institution.getCgmnumber()));
                    boolean hasVersion = false;
                    boolean updateVersion = false;
                    boolean enableDelivery = false;
                    boolean isDeliverySet = false;
                    boolean hasActivationDate = false;
                    boolean updateProperties = false;
                    boolean hasAisType = false;
                    boolean updateAisType = false;
                    boolean hasCustomerData = false;
                    boolean hasEmptyCustomerData = true;
                    boolean updateSapId = false;
                    String sapId = "";
                    String tarif = "";
                    Integer idOfInstitutionKey = -1;
                    List<ClickboxPropertyDto> listOfNewProperties = new ArrayList<>();

                    if (nullVersion) {
                        ClickboxPropertyDto[] properties = clickboxRestApiService.getClickboxProperties(user.getJSessionId());
                        List<ClickboxPropertyDto> listOfProperties = new ArrayList<>();

                        if (Objects.nonNull(properties)) {
                            for (ClickboxPropertyDto property: properties) {
                                if (property.getProperty().equalsIgnoreCase("delivery")) {
                                    enableDelivery = property.getValue().equals("1");
                                    isDeliverySet = true;

                                    property.setValue("1");
                                }

                                if (property.getProperty().equalsIgnoreCase("version")) {
                                    updateVersion = !property.getValue().equals(cgmSrvVersion);
                                    hasVersion = true;

                                    property.setValue(cgmSrvVersion);
                                }

                                if (property.getProperty().equalsIgnoreCase("activationdate")) {
                                    hasActivationDate = true;

                                    if (!user.getActivationDate().equalsIgnoreCase("null")) {
                                        if (!property.getValue().equalsIgnoreCase(user.getActivationDate())) {
                                            updateProperties = true;

                                            property.setValue(user.getActivationDate());
                                        }
                                    }
                                }

                                if (property.getProperty().equalsIgnoreCase("aistype")) {
                                    updateAisType = !property.getValue().equals(aisInfoDto.getAisType().toUpperCase());
                                    hasAisType = true;

                                    property.setValue(aisInfoDto.getAisType().toUpperCase());
                                }

                                if (property.getProperty().equalsIgnoreCase("institutionkey")) {
                                    idOfInstitutionKey = property.getId();
                                }

                                if (property.getProperty().equalsIgnoreCase("customerdata")) {
                                    hasCustomerData = property.getValue().equals("2");

                                    property.setValue("2");

                                    hasEmptyCustomerData = false;
                                }

                                if (property.getProperty().equalsIgnoreCase("sapid")) {
                                    sapId = property.getValue();
                                }

                                if (property.getProperty().equalsIgnoreCase("tarif")) {
                                    isDeactivated = property.getValue().equals("99");
                                    tarif = property.getValue();
                                }

                                listOfProperties.add(property);
                            }

                            if (!enableDelivery) {
                                if (isDeliverySet) {
                                    updateProperties = true;
                                } else {
                                    ClickboxPropertyDto deliveryProperty = new ClickboxPropertyDto();
                                    deliveryProperty.setCgmNumber(institutionId);
                                    deliveryProperty.setProperty("delivery");
                                    deliveryProperty.setValue("1");

                                    listOfNewProperties.add(deliveryProperty);
                                }
                            }

                            versionUsers.put(institution.getCgmnumber(), cgmSrvVersion);

                            if (hasVersion) {
                                if (updateVersion || updateAisType) updateProperties = true;
                            } else {
                                ClickboxPropertyDto versionProperty = new ClickboxPropertyDto();
                                versionProperty.setCgmNumber(institutionId);
                                versionProperty.setProperty("version");
                                versionProperty.setValue(cgmSrvVersion);

                                listOfNewProperties.add(versionProperty);
                            }

                            if (!hasActivationDate) {
                                ClickboxPropertyDto activationDateProperty = new ClickboxPropertyDto();
                                activationDateProperty.setCgmNumber(institutionId);
                                activationDateProperty.setProperty("activationdate");
                                activationDateProperty.setValue(user.getActivationDate());

                                listOfNewProperties.add(activationDateProperty);
                            }

                            if (!hasAisType) {
                                ClickboxPropertyDto aisTypeProperty = new ClickboxPropertyDto();
                                aisTypeProperty.setCgmNumber(institutionId);
                                aisTypeProperty.setProperty("aistype");
                                aisTypeProperty.setValue(aisInfoDto.getAisType().toUpperCase());

                                listOfNewProperties.add(aisTypeProperty);
                            }

                            if (!hasCustomerData || hasEmptyCustomerData) {
                                if (!noNcc) {
                                    if (fixCustomerData(institutionId, institution.isTest(), properties)) {
                                        if (hasEmptyCustomerData) {
                                            ClickboxPropertyDto customerDataProperty = new ClickboxPropertyDto();
                                            customerDataProperty.setCgmNumber(institutionId);
                                            customerDataProperty.setProperty("customerdata");
                                            customerDataProperty.setValue("2");

                                            listOfNewProperties.add(customerDataProperty);
                                        } else {
                                            updateProperties = true;
                                        }
                                    }
                                }
                            }

                            try {
                                if (updateProperties) {
                                    clickboxRestApiService.updateClickboxProperties(listOfProperties, user.getJSessionId(), institution.getLanguage());
                                }

                                if (!listOfNewProperties.isEmpty()) {
                                    clickboxRestApiService.createClickboxProperties(listOfNewProperties, user.getJSessionId(), institution.getLanguage());
                                }
                            } catch (Exception ignored) { }

                            if (!isDeactivated) {
                                String configSapId = institutionConfigVariables.get("institution_sapid");

                                if (!sapId.isEmpty() && !sapId.equals(configSapId)) {
                                    Config.modifyConfigProperty(institutionConfig, "institution", "sapid", sapId);
                                    aisInfoDto.getRepositoryBase().updateInstitutionSapId(sapId, institution.getCgmnumber());
                                }
                            }

                            String configTarif = institutionConfigVariables.get("institution_tarif");

                            if (!tarif.isEmpty() && !tarif.equals(configTarif)) {
                                Config.modifyConfigProperty(institutionConfig, "institution", "tarif", tarif);
                            }
                        }
                    }

                    if (isDeactivated) {
                        ClickboxService.cleanInstitution(institution.getVxinstitutionuid());
                        return null;
                    }

                    return user;
                } else {
                    if (!institution.isLifeRegistered()) {
                        institution.setLifeRegistered(true);
                        institution.setLifeRegistrationDate(LocalDateTime.now());
                    }

                    if (!institution.isLifeActivated()) {
                        institution.setLifeActivated(true);
                        institution.setLifeActivationDate(LocalDateTime.now());
                    }

                    institution.setSuperpinCreated(true);

                    if (Objects.isNull(user.getJwtToken())) {
                        return null;
                    } else if (user.getJwtToken().isEmpty()) {
                        return null;
                    } else {
                        aisInfoDto.getRepositoryBase().updateInstitutions(institution);

                        if (Objects.nonNull(user.getWorkingCredentials())) {
                            String registrationMetadata = "";

                            if (Objects.nonNull(institution.getRegistrationMetadata())) {
                                registrationMetadata = new String(Base64.getDecoder().decode(institution.getRegistrationMetadata()));
                            }

                            institution.setRegistrationMetadata(null);
                            institution.setRegistrationProtocol(null);

                            if (!institution.isClickboxActivated()) {
                                institution.setClickboxActivated(true);
                                institution.setClickboxActivationDate(LocalDateTime.now());

                                if (!institution.isClickboxActivationLink()) {
                                    institution.setClickboxActivationLink(true);
                                    institution.setClickboxActivationLinkDate(LocalDateTime.now());
                                }
                            }

                            institution.setActive(true);

                            aisInfoDto.getRepositoryBase().updateInstitutions(institution);

                            if (!registrationMetadata.equals("")) {
                                Map<String, Object> metaData = (new Gson()).fromJson(
                                        registrationMetadata, Map.class);

                                metaData.put("vxinstitutionuid", institutionId);
                                metaData.put("institutionkey", institution.getInstitutionkey());
                                metaData.put("activationdate", institution.getLifeActivationDate().toString());

                                try {
                                    clickboxService.updateClickboxInstitutionProperties(metaData, serverId);
                                } catch (Exception ignored) { }
                            }

                            return user;
                        }
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            logger.error("checkInstitutionStatus - chyba při ověřování: " + exception.getMessage());
        }

        return null;
    }

    private void doQueue(RepositoryBase repositoryBase, AisInfoDto aisInfoDto) {
        List<Queue> queueList = repositoryBase.getQueueAll();

        if (!queueList.isEmpty() && checkCentralServerIfNeeded()) {
            queueList.forEach(queue -> {
                if (queue.getType().equals("M")) runDownloadOut = 1;
                if (queue.getType().equals("T") || queue.getType().equals("O")) runNCC = -60;

                switch (queue.getType()) {
                    case "C":
                        addCacheSynchronizeRequest(repositoryBase, queue.getId());
                        break;
                    case "M":
                        sendMessage(repositoryBase, queue.getId(), queue.getRequest(), queue.getSkey(), queue.getSkeyatt(), queue.getRkey(), aisInfoDto);
                        break;
                    case "D":
                        sendMessage(repositoryBase, queue.getId(), queue.getRequest(), null, null, null, aisInfoDto);
                        break;
                    case "R":
                        updateReadStatus(repositoryBase, queue.getId(), queue.getRequest());
                        break;
                    case "G":
                        if ((new GrinderConnector()).refreshParticipantDirectoryFromQueue(repositoryBase)) {
                            repositoryBase.deleteFromQueue(queue.getId());
                        }
                        break;
                    case "T":
                        if (createOrUpdateTarif(queue.getRequest())) {
                            repositoryBase.deleteFromQueue(queue.getId());
                        }
                        break;
                    case "O":
                        if (changeOrganization(queue.getRequest())) {
                            repositoryBase.deleteFromQueue(queue.getId());
                        }
                        break;
                    case "W":
                        if (updateWaitingDeliveryNote(repositoryBase, queue.getRequest())) {
                            repositoryBase.deleteFromQueue(queue.getId());
                        }
                        break;
                    default:
                        repositoryBase.deleteFromQueue(queue.getId());
                }
            });
        }
    }

    private boolean updateWaitingDeliveryNote(RepositoryBase repositoryBase, byte[] request) {
        try {
            Map<String, String> deliveryNoteRequest = (new Gson()).fromJson(new String(request), Map.class);
            OutboxInfo outboxInfo = new OutboxInfo();
            outboxInfo.setStatus(OutboxStatus.DELIVERED);
            outboxInfo.setReference(deliveryNoteRequest.get("reference"));
            outboxInfo.setStatusDate(LocalDateTime.parse(deliveryNoteRequest.get("timestamp")));

            Map<String, String> institutionConfigVariables = this.institutionsConfigVariables.get(deliveryNoteRequest.get("institution"));

            boolean isTestServer = Boolean.parseBoolean(institutionConfigVariables.get("institution_test"));

            List<Outbox> oReference = repositoryBase.getOutboxAnyReference(outboxInfo.getReference());

            String serverId = oReference.isEmpty() ? clickboxMasterServerId : oReference.get(0).getServer();

            LoggedUserDto user = loggedUserService.getLoggedUser(serverId, deliveryNoteRequest.get("institution"));
            ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(isTestServer, serverId);

            if (Objects.nonNull(user)) {
                AisInfoDto aisInfoDto = new AisInfoDto();
                aisInfoDto.setAisType(deliveryNoteRequest.get("aistype"));
                aisInfoDto.setAisUrl(deliveryNoteRequest.get("aisurl"));

                List<Outbox> outboxList = repositoryBase.getOutboxByReference(user.getEmail(), outboxInfo.getReference());

                if (!outboxList.isEmpty()) {
                    if (aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS")) {
                        ClickboxFileService.doMedicusSetDelivery(aisInfoDto, outboxInfo);
                    }

                    repositoryBase.addToOutboxInfo(outboxInfo, outboxList.get(0).isDasta());

                    try {
                        MailUserMappingDto[] mailStatus = clickboxRestApiService.getMailStatus(user.getJSessionId(), outboxInfo.getReference());

                        if (Objects.nonNull(mailStatus) && mailStatus.length > 0) {
                            MailUserMappingDto mailUserMappingDto = mailStatus[0];

                            if (mailUserMappingDto.getType().equals(SecureMailType.RECEIVER)) {
                                mailUserMappingDto = mailStatus[1];
                            }

                            mailUserMappingDto.setServiceStatus(String.format("delivered@%s", outboxInfo.getStatusDate()));

                            try {
                                List<MailUserMappingDto> messagesStatusUpdate = new ArrayList<>();
                                messagesStatusUpdate.add(mailUserMappingDto);

                                clickboxRestApiService.updateMailStatus(messagesStatusUpdate, user.getJSessionId());
                            } catch (Exception e) {
                                logger.error("updateWaitingDeliveryNote - nelze změnit status zpráv");
                            }
                        }
                    } catch (Exception ignored) {}
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}

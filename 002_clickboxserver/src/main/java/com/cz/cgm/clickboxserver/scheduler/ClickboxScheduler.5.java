package com.cz.cgm.clickboxserver.scheduler;
import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.api.exchange.SendMailRequest;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyDto;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.dto.MailUserMappingDto;
import com.cz.cgm.clickboxapi.nevil.NevilCCRestApiService;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequest;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequestAction;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequestSignatureInfo;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequestSignatureInfoSubject;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.core.AisInfoDto;
import com.cz.cgm.clickboxserver.core.ServerUtils;
import com.cz.cgm.clickboxserver.ncc.contract.ContractService;
import com.cz.cgm.clickboxserver.ncc.dto.OrganisationChangeRequest;
import com.cz.cgm.clickboxserver.repository.dto.Inbox;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.dto.OutboxStatus;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.ClickboxService;
import com.cz.cgm.clickboxserver.service.LoggedUserService;
import com.google.gson.Gson;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ClickboxScheduler {

    private static final Logger logger = LoggerFactory.getLogger(ClickboxScheduler.class);

    private final Map<String, Map<String,String>> institutionsConfigVariables = new ConcurrentHashMap<>();

    private final Map<Long, Integer> failedAttempts = new ConcurrentHashMap<>();

    private final LoggedUserService loggedUserService;

    private String clickboxMasterServerId;

    private boolean changeOrganization(final byte[] request) {

        try {
            final Gson gson = new Gson();
            OrganisationChangeRequest organisationChangeRequest = gson.fromJson(new String(request), OrganisationChangeRequest.class);

            String institutionConfigPath = Config.getConfigVariable(Config.getClickboxConfigPath(), "config", organisationChangeRequest.getInstitution());

            final Path institutionConfig = Paths.get(Config.getServerPath(), institutionConfigPath);
            Config.getConfigVariable(institutionConfig, "institution", "institutionkey");
            boolean isTestServer = Boolean.parseBoolean(Config.getConfigVariable(institutionConfig, "institution", "test"));
            String language = Config.getConfigVariable(institutionConfig, "institution", "language");

            final ShellService shellService = initShellService(isTestServer);
            final ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(isTestServer, clickboxMasterServerId);

            if (!isLifeAndClickboxAlive(shellService, clickboxRestApiService, isTestServer)) return false;

            final NevilCCRestApiService nevilCCRestApiService = initNevilCCRestApiService(isTestServer);

            if (!nevilCCRestApiService.serverStatus().getStatusCode().is2xxSuccessful()) return false;

            LoggedUserDto user = loggedUserService.getLoggedUser(clickboxMasterServerId, organisationChangeRequest.getInstitution());
            final ContractService contractService = new ContractService();

            DataStorageRequest dataStorageRequest = new DataStorageRequest();
            if(Objects.nonNull(user)) {
                ClickboxPropertyDto[] properties = clickboxRestApiService.getClickboxProperties(user.getJSessionId());
                List<ClickboxPropertyDto> listOfProperties = new ArrayList<>();
                boolean hasChangedSapIdOrIco = false;
                boolean hasChangedProperty = false;
                if (Objects.nonNull(properties)) {
                    for (ClickboxPropertyDto property : properties) {
                        if (property.getProperty().equalsIgnoreCase("ico") && !ServerUtils.isNullOrEmpty(organisationChangeRequest.getIco())) {
                            String value = property.getValue();
                            if (!value.equals(organisationChangeRequest.getIco())) {
                                property.setValue(organisationChangeRequest.getIco());
                                hasChangedSapIdOrIco = true;
                                hasChangedProperty = true;
                                logger.info("Změna IČO " + value + "->" + organisationChangeRequest.getIco());
                            }
                        }

                        if (property.getProperty().equalsIgnoreCase("sapid") && !ServerUtils.isNullOrEmpty(organisationChangeRequest.getNewsapid())) {
                            String value = property.getValue();
                            if (!value.equals(organisationChangeRequest.getNewsapid())) {
                                property.setValue(organisationChangeRequest.getNewsapid());
                                hasChangedSapIdOrIco = true;
                                hasChangedProperty = true;
                                logger.info("Změna SapId " + value + "->" + organisationChangeRequest.getNewsapid());
                            }
                        }

                        if (property.getProperty().equalsIgnoreCase("tenantsapid") && !ServerUtils.isNullOrEmpty(organisationChangeRequest.getTenantsapid())) {
                            String value = property.getValue();
                            if (!value.equals(organisationChangeRequest.getTenantsapid())) {
                                property.setValue(organisationChangeRequest.getTenantsapid());
                                hasChangedSapIdOrIco = true;
                                hasChangedProperty = true;
                                logger.info("Změna Tenant SapId " + value + "->" + organisationChangeRequest.getTenantsapid());
                            }
                        }

                        if (property.getProperty().equalsIgnoreCase("zarizeni") && !ServerUtils.isNullOrEmpty(organisationChangeRequest.getZarizeni())) {
                            String value = property.getValue();
                            if (!value.equals(organisationChangeRequest.getZarizeni())) {
                                property.setValue(organisationChangeRequest.getZarizeni());
                                hasChangedProperty = true;
                                logger.info("Změna názvu zařízení " + value + "->" + organisationChangeRequest.getZarizeni());
                            }
                        }

                        if (property.getProperty().equalsIgnoreCase("tarif")) {
                            dataStorageRequest.setTarif(property.getValue());
                        }
                        listOfProperties.add(property);
                    }
                }

                if(hasChangedSapIdOrIco) {
                    dataStorageRequest.setAction(DataStorageRequestAction.CREATE);
                    dataStorageRequest.setIco(organisationChangeRequest.getIco());
                    dataStorageRequest.setTimestamp(LocalDateTime.now().toString());
                    dataStorageRequest.setLifeInstitutionUid(organisationChangeRequest.getInstitution());
                    dataStorageRequest.setCorporateAccountSapId(ServerUtils.isNullOrEmpty(organisationChangeRequest.getNewsapid()) ? organisationChangeRequest.getOldsapid() : organisationChangeRequest.getNewsapid());
                    dataStorageRequest.setTenantSapId(ServerUtils.isNullOrEmpty(organisationChangeRequest.getTenantsapid()) ? organisationChangeRequest.getNewsapid() : organisationChangeRequest.getTenantsapid());
                    boolean result = contractService.changeTarif(nevilCCRestApiService, dataStorageRequest);
                    if (!result) {
                        logger.error(String.format("changeOrganisation - Nepodařilo se odeslat změnu tarifu na NCC pro %s", organisationChangeRequest.getInstitution()));
                        return false;
                    }
                }
                if(hasChangedProperty) {
                    try {
                        clickboxRestApiService.updateClickboxProperties(listOfProperties, user.getJSessionId(), language);
                        return true;
                    } catch (Exception e) {
                        logger.error("changeOrganisation - Nepodařilo se odeslat změnu properties - " + e.getMessage());
                        return false;
                    }
                }
                return true;
            }
            logger.error(String.format("changeOrganisation - Instituci %s nelze přihlásit", organisationChangeRequest.getInstitution()));
            return false;
        } catch (Exception e) {
            logger.error("changeOrganisation - chyba při změně organizace: " + e.getMessage());
            return false;
        }
    }

    /**
     * Sends the institution's customer data to NCC and, on success, stores its tariff in the institution config.
     */
    private boolean fixCustomerData(final String institutionId, final boolean isTestServer, final ClickboxPropertyDto[] properties) {
        DataStorageRequest dataStorageRequest = new DataStorageRequest();
        String sapId = "";
        String tenantSapId = "";

        for (ClickboxPropertyDto clickboxPropertyDto : properties) {
            if(clickboxPropertyDto.getProperty().equalsIgnoreCase("icz")) {
                List<String> iczList = Arrays.asList(clickboxPropertyDto.getValue().replaceAll("\\[", "")
                        .replaceAll("]", "")
                        .split("\\s*(,\\s*)+"));
                dataStorageRequest.setIcz(iczList);
            }

            if(clickboxPropertyDto.getProperty().equalsIgnoreCase("ico")) {
                dataStorageRequest.setIco(clickboxPropertyDto.getValue());
            }

            if(clickboxPropertyDto.getProperty().equalsIgnoreCase("sapid")) {
                sapId = clickboxPropertyDto.getValue();
            }
            if(clickboxPropertyDto.getProperty().equalsIgnoreCase("tenantsapid")) {
                tenantSapId = clickboxPropertyDto.getValue();
            }
            if(clickboxPropertyDto.getProperty().equalsIgnoreCase("tarif")) {
                dataStorageRequest.setTarif(clickboxPropertyDto.getValue());
            }

            if(clickboxPropertyDto.getProperty().equalsIgnoreCase("communicationemail")) {
                dataStorageRequest.setCommunicationEmail(clickboxPropertyDto.getValue());
            }
        }

        if(tenantSapId.isEmpty()) {
            tenantSapId = sapId;
        }

        dataStorageRequest.setCorporateAccountSapId(sapId);
        dataStorageRequest.setTenantSapId(tenantSapId);
        dataStorageRequest.setLifeInstitutionUid(institutionId);
        dataStorageRequest.setAction(DataStorageRequestAction.CREATE);
        dataStorageRequest.setTimestamp(LocalDateTime.now().toString());
        DataStorageRequestSignatureInfo signatureInfo = new DataStorageRequestSignatureInfo();

        DataStorageRequestSignatureInfoSubject dataStorageRequestSignatureInfoSubject = new DataStorageRequestSignatureInfoSubject();
        dataStorageRequestSignatureInfoSubject.setCn("");
        dataStorageRequestSignatureInfoSubject.setO("");
        dataStorageRequestSignatureInfoSubject.setCn("");
        signatureInfo.setSubject(dataStorageRequestSignatureInfoSubject);
        signatureInfo.setValidTo("2100-12-31T12:00:00");
        signatureInfo.setFingerprint("");
        signatureInfo.setIssuer("");
        signatureInfo.setSerial("");

        dataStorageRequest.setSignatureInfo(signatureInfo);

        final ContractService contractService = new ContractService();
        final NevilCCRestApiService nevilCCRestApiService = initNevilCCRestApiService(isTestServer);
        try {
            boolean result = contractService.changeTarif(nevilCCRestApiService, dataStorageRequest);
            if (result) {

                if(Objects.nonNull(institutionId)) {
                    Path institutionConfig = Paths.get(Config.getClickboxConfigPath().getParent().toString(), institutionId  + ".config");

                    if (Files.exists(institutionConfig)) {
                        Config.modifyConfigProperty(institutionConfig, "institution", "tarif", dataStorageRequest.getTarif());
                    }
                }
            }
            return result;
        } catch (Exception e) {
            logger.error("Nelze odeslat Customer Data - " + e.getMessage());
            return false;
        }
    }


    private boolean createOrUpdateTarif(final byte[] request) {

        try {
            final Gson gson = new Gson();
            DataStorageRequest dataStorageRequest = gson.fromJson(new String(request), DataStorageRequest.class);

            String institutionConfigPath = Config.getConfigVariable(Config.getClickboxConfigPath(), "config", dataStorageRequest.getLifeInstitutionUid());

            final Path institutionConfig = Paths.get(Config.getServerPath(), institutionConfigPath);
            Config.getConfigVariable(institutionConfig, "institution", "institutionkey");
            boolean isTestServer = Boolean.parseBoolean(Config.getConfigVariable(institutionConfig, "institution", "test"));
            String language = Config.getConfigVariable(institutionConfig, "institution", "language");

            final ShellService shellService = initShellService(isTestServer);
            final ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(isTestServer, clickboxMasterServerId);

            if (!isLifeAndClickboxAlive(shellService, clickboxRestApiService, isTestServer)) return false;

            final NevilCCRestApiService nevilCCRestApiService = initNevilCCRestApiService(isTestServer);
            if (!nevilCCRestApiService.serverStatus().getStatusCode().is2xxSuccessful()) return false;

            final ContractService contractService = new ContractService();

            LoggedUserDto user = loggedUserService.getLoggedUser(clickboxMasterServerId, dataStorageRequest.getLifeInstitutionUid());

            if (Objects.nonNull(user)) {
                ClickboxPropertyDto[] properties = clickboxRestApiService.getClickboxProperties(user.getJSessionId());
                List<ClickboxPropertyDto> listOfProperties = new ArrayList<>();
                String tarif = "";
                if (Objects.nonNull(properties)) {
                    for (ClickboxPropertyDto property : properties) {
                        if (property.getProperty().equalsIgnoreCase("tarif")) {
                            tarif = property.getValue();

                            if (!dataStorageRequest.getTarif().equals(tarif)) {
                                property.setValue(dataStorageRequest.getTarif());
                            }
                        }
                        listOfProperties.add(property);

                        if (dataStorageRequest.getAction().equals(DataStorageRequestAction.UPDATE)) {
                            if (property.getProperty().equalsIgnoreCase("icz")) {

                                List<String> iczList = Arrays.asList(property.getValue().replaceAll("\\[", "")
                                        .replaceAll("]", "")
                                        .split("\\s*(,\\s*)+"));
                                dataStorageRequest.setIcz(iczList);
                            }

                            if (property.getProperty().equalsIgnoreCase("ico")) {
                                dataStorageRequest.setIco(property.getValue());
                            }

                            if(property.getProperty().equalsIgnoreCase("communicationemail")) {
                                dataStorageRequest.setCommunicationEmail(property.getValue());
                            }
                        }
                    }
                }

                if (!dataStorageRequest.getTarif().equals(tarif))  {
                    logger.info("Změna tarifu: " + tarif + " -> " + dataStorageRequest.getTarif());
                    clickboxRestApiService.updateClickboxProperties(listOfProperties, user.getJSessionId(), language);

                    if (Files.exists(institutionConfig)) {
                        Config.modifyConfigProperty(institutionConfig, "institution", "tarif", dataStorageRequest.getTarif());
                    }
                }

                dataStorageRequest.setTimestamp(LocalDateTime.now().toString());

                boolean result = contractService.changeTarif(nevilCCRestApiService, dataStorageRequest);
                if (!result) {
                    logger.error(String.format("changeTarif - Nepodařilo se odeslat změnu tarifu na NCC pro %s", dataStorageRequest.getLifeInstitutionUid()));
                    return false;
                }

                if(tarif.equals("99")) {
                    // Při tarifu 99 se instituce vyčistí
                    ClickboxService.cleanInstitution(dataStorageRequest.getLifeInstitutionUid());
                }
                return true;
            }
            logger.error(String.format("changeTarif - Instituci %s nelze přihlásit", dataStorageRequest.getLifeInstitutionUid()));
            return false;
        } catch (Exception e) {
            logger.error("createOrUpdateTarif - chyba při změně tarifu: " + e.getMessage());
            return false;
        }
    }

    private void updateReadStatus(final RepositoryBase repositoryBase, final long id, final byte[] request) {
        try {
            final Gson gson = new Gson();
            SendMailRequest sendMailRequest = gson.fromJson(new String(request), SendMailRequest.class);
            List<Institutions> institutions = repositoryBase.getInstitutionByUID(sendMailRequest.getVxinstitutionuid());

            if (institutions.isEmpty()) {
                logger.error("Změna stavu přečtení ID: " + id + " - Neplatná instituce: " + sendMailRequest.getVxinstitutionuid());
                return;
            }
            Institutions institution = institutions.get(0);

            String serverId = clickboxMasterServerId;
            List<Institutions> rInstitution = repositoryBase.getInstitutionByUID(sendMailRequest.getVxinstitutionuid());
            if (!rInstitution.isEmpty()) {
                List<Inbox> rReference = repositoryBase.getInboxByReference(institution.getEmail(), sendMailRequest.getReference());
                if (!rReference.isEmpty()) {
                    serverId = rReference.get(0).getServer();
                }
            }

            final ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(institution.isTest(), serverId);

            LoggedUserDto user = loggedUserService.getLoggedUser(serverId, sendMailRequest.getVxinstitutionuid());
            if (Objects.isNull(user)) {
                logger.error(String.format("Změna stavu přečtení ID: %s - nelze odeslat, instituce %s není aktivována/přihlášena", id, sendMailRequest.getVxinstitutionuid()));
                repositoryBase.updateOutboxStatus(sendMailRequest.getReference(), OutboxStatus.ERROR, LocalDateTime.now(), false);
                return;
            }
            MailUserMappingDto[] mailStatus = clickboxRestApiService.getMailStatus(user.getJSessionId(), sendMailRequest.getReference());
            if (mailStatus.length > 0) {
                MailUserMappingDto mailUserMappingDto = mailStatus[0];
                mailUserMappingDto.setRead(true);
                if (Objects.isNull(mailUserMappingDto.getReadDate())) {
                    Instant dt = Instant.now();
                    mailUserMappingDto.setReadDate(dt.toString());
                }

                // Pokud je nastaven příkaz na odnačtení, tak změnu stavu přečtení na unread/odnačteno
                boolean setUnread = false;
                if(Objects.nonNull(sendMailRequest.getType()) && sendMailRequest.getType().equalsIgnoreCase("unread")) {
                    mailUserMappingDto.setRead(false);
                    mailUserMappingDto.setReadDate(null);
                    setUnread = true;
                }

                List<MailUserMappingDto> mailStatusList = new ArrayList<>();
                mailStatusList.add(mailUserMappingDto);
                if (clickboxRestApiService.updateMailStatus(mailStatusList, user.getJSessionId())) {
                    repositoryBase.updateInboxReadDates(sendMailRequest.getReference(), setUnread ? null : LocalDateTime.now());
                    repositoryBase.deleteFromQueue(id);
                }
            } else {
                repositoryBase.deleteFromQueue(id);
            }
        } catch(NullPointerException e) {
            logger.error("updateReadStatus - chyba při změně statusu zprávy: " + e.getMessage());
            int idFailedAttempts = failedAttempts.getOrDefault(id, 0);
            failedAttempts.put(id, ++idFailedAttempts);

            if(idFailedAttempts >= 3) {
                repositoryBase.deleteFromQueue(id);
                failedAttempts.remove(id);
            }
        }
    }

    private void doSendAndReceive(final AisInfoDto aisInfoDto, final boolean isOut, final Map<String, String> institutionConfigs, final String serverId) {
        if (!institutionConfigs.isEmpty()) {
            if (!checkCentralServerIfNeeded()) return;

            institutionConfigs.forEach((institutionId, configPath) -> {
                final Path institutionConfigPath = Paths.get(Config.getServerPath(), configPath);

                if (!Files.exists(institutionConfigPath) || !checkConfigProperties(institutionsConfigVariables.get(institutionId), institutionConfigPath)) {
                    return;
                }

                List<Institutions> institutions = aisInfoDto.getRepositoryBase().getInstitutionByUID(institutionId);
                if (!institutions.isEmpty() && Objects.nonNull(loggedUserService.getServerLoggedUsers().get(serverId))) {
                    LoggedUserDto loggedUser = loggedUserService.getServerLoggedUsers().get(serverId).get(institutionId);
                    if (Objects.nonNull(loggedUser)) {
                        doInstitutionSendAndReceive(aisInfoDto, institutions.get(0), institutionsConfigVariables.get(institutionId), loggedUser, isOut, serverId, institutionConfigPath);
                    }
                }
            });
        }
    }

}

package com.cz.cgm.clickboxserver.scheduler;
import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.dto.ContactDto;
import com.cz.cgm.clickboxapi.dto.DistributorClickboxServerSettings;
import com.cz.cgm.clickboxapi.institution.InstitutionService;
import com.cz.cgm.clickboxapi.nevil.NevilCCRestApiService;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.common.config.ModuleConfiguration;
import com.cz.cgm.clickboxserver.core.AisInfoDto;
import com.cz.cgm.clickboxserver.core.AisInfoWrapper;
import com.cz.cgm.clickboxserver.core.ServerCoreConfig;
import com.cz.cgm.clickboxserver.core.ServerUtils;
import com.cz.cgm.clickboxserver.core.ServletLookup;
import com.cz.cgm.clickboxserver.distributor.DistributorClickboxConfig;
import com.cz.cgm.clickboxserver.distributor.DistributorClickboxServer;
import com.cz.cgm.clickboxserver.distributor.DistributorConnector;
import com.cz.cgm.clickboxserver.firebird.MedicusConnector;
import com.cz.cgm.clickboxserver.grinder.GrinderConnector;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.ClickboxService;
import com.cz.cgm.clickboxserver.service.LoggedUserService;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.sql.DataSource;
import javax.xml.parsers.ParserConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

@Component
public class ClickboxScheduler {

    private static final Logger logger = LoggerFactory.getLogger(ClickboxScheduler.class);
    public Map<String, String> versionUsers = new ConcurrentHashMap<>();
    public Map<String, List<ContactDto>> usersContacts = new ConcurrentHashMap<>();
    private final Map<String, Map<String, LocalDateTime>> lastTrashTimestamp = new ConcurrentHashMap<>();
    private final Map<String, Map<String, LocalDateTime>> lastInboxTimestamp = new ConcurrentHashMap<>();
    private final Map<String, Map<String, LocalDateTime>> lastOutboxTimestamp = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> institutionsConfigVariables = new ConcurrentHashMap<>();
    private final Map<String, String> clickboxConfigVariables = new ConcurrentHashMap<>();
    private final Map<Long, Integer> failedAttempts = new ConcurrentHashMap<>();
    private final LoggedUserService loggedUserService;
    private final String LINE_SEPARATOR = System.lineSeparator();
    private static final long FIXED_RATE = 30_000L;
    private static final long INIT_DELAY = 60_000L;
    private static final long GIGABYTE_AS_BYTES = 1_073_741_824L;
    private static final long HOUR_AS_MILLIS = 3_600_000L;
    private Integer runPD = 0;
    private Integer runNCC = 0;
    private Integer runDISTRIBUTOR = 0;
    private Integer runDownloadIn = 0;
    private Integer runDownloadOut = 0;
    private Integer runResponseTimeLogger = 0;
    private Integer runModuleAlive = 0;
    private final Map<String, Boolean> fixedInboxOutboxServerId = new ConcurrentHashMap<>();
    private String proxy;
    private String centralServer;
    private String needClientAuth;
    private boolean standalone;
    private boolean noGrinder;
    private boolean noNcc;
    private boolean enableTest;
    private Path clickboxConfigPath;
    private final String version;
    private final String cgmSrvVersion;
    private final File localDrive = Paths.get(Config.getServerPath()).getParent().toFile();
    private DistributorClickboxConfig distributorClickboxConfig;
    private String clickboxMasterServerId;
    private byte[] participantDirectoryFile;
    private final Map<String,Boolean> isLogging = new ConcurrentHashMap<>();

    private ShellService initShellService(boolean isTestServer) {
        return new ShellService(loggedUserService.getShells(), isTestServer);
    }

    private ClickboxService initClickboxService(boolean isTestServer, String serverId) {
        return new ClickboxService(initShellService(isTestServer), isTestServer, proxy, centralServer, loggedUserService,
                DistributorConnector.getClickboxServerById(distributorClickboxConfig, serverId));
    }

    private ClickboxRestApiService initClickboxRestApiService(boolean isTestServer, String serverId) {
        return new ClickboxRestApiService(initShellService(isTestServer), isTestServer, centralServer, ClickboxService.createRestTemplate(proxy),
                DistributorConnector.getClickboxServerById(distributorClickboxConfig, serverId));
    }

    private NevilCCRestApiService initNevilCCRestApiService(boolean isTestServer) {
        return new NevilCCRestApiService(isTestServer, centralServer, ClickboxService.createRestTemplate(proxy), false);
    }

    @Autowired
    public ClickboxScheduler(@Value("${app.version}") final String appVersion, LoggedUserService loggedUserService) {
        this.loggedUserService = loggedUserService;
        this.version = appVersion;
        this.cgmSrvVersion = "CGMSRV " + appVersion;
    }

    @PostConstruct
    public void init() {
        Map<String, String> fileVariables = Config.getAllConfigVariables();
        clickboxConfigVariables.putAll(fileVariables);
        enableTest = clickboxConfigVariables.get("mode_enableTest").equals("1");
        distributorClickboxConfig = DistributorConnector.getDistributorClickboxConfig(enableTest);
        if (Objects.isNull(distributorClickboxConfig)) {
            distributorClickboxConfig = getDistributorDefaultConfig();
        }
        if (Objects.nonNull(distributorClickboxConfig)) {
            clickboxMasterServerId = distributorClickboxConfig.getMaster();
        }
        this.proxy = ServerCoreConfig.GetCoreConfigVariable("add", "httpsProxy");
        this.centralServer = ServerCoreConfig.GetCoreConfigVariable("add", "ereceptServerUrl");
        this.clickboxConfigPath = Config.getClickboxConfigPath();
        this.needClientAuth = ServerCoreConfig.GetCoreConfigVariable("add", "needClientAuth");
        this.participantDirectoryFile = ServerUtils.getParticipantDirectoryFileContent();
    }

    @PreDestroy
    public void destroy() {
        ShellService shellService = initShellService(false);
        InstitutionService institutionService = new InstitutionService(shellService);
        institutionService.logoutAllInstitutions();
        ShellService shellServiceTest = initShellService(true);
        InstitutionService institutionServiceTest = new InstitutionService(shellServiceTest);
        institutionServiceTest.logoutAllInstitutions();
    }

    @Scheduled(fixedDelay = FIXED_RATE, initialDelay = INIT_DELAY)
    public void runIn() {
        run(false);
    }

    @Scheduled(fixedDelay = FIXED_RATE, initialDelay = 2 * INIT_DELAY)
    public void runOut() {
        run(true);
    }

    public void run(boolean isOut) {
        // pokud je nastaveno runit jako aplikace s HTTPS, nerun scheduler
        if (needClientAuth.equals("1")) {
            return;
        }
        if (!clickboxConfigVariables.isEmpty()) {
            standalone = clickboxConfigVariables.get("mode_standalone").equals("1");
            noGrinder = clickboxConfigVariables.get("mode_noGrinder").equals("1");
            noNcc = clickboxConfigVariables.get("mode_noNcc").equals("1");
            enableTest = clickboxConfigVariables.get("mode_enableTest").equals("1");
        } else {
            standalone = false;
            noGrinder = false;
            noNcc = false;
            enableTest = false;
        }
        /* pokud je na disku méně než 1 GB volného místa, nerun 1 HOD A ZAPIŠ LOG */
        try {
            long freeSpace = localDrive.getUsableSpace();
            if (freeSpace < GIGABYTE_AS_BYTES) {
				if (freeSpace > GIGABYTE_AS_BYTES / 2) {
					logger.error(String.format("%s - nedostatek místa (<1 GB)!!! Vlákno %s pozastaveno na 1 hodinu!", localDrive, isOut ? "Out" : "In"));
				}
                Thread.sleep(HOUR_AS_MILLIS);
                return;
            }
        } catch (Exception e) {
            logger.error(String.format("%s - nelze ověřit dostatek volného místa!", localDrive));
            return;
        }
        /* pokud konfigurační clickbox.config soubor neexistuje, nebo neobsahuje tag "configuration" vytvoř defaultní */

        try {
            if (Files.exists(Config.getClickboxConfigPath())) {
                if (Files.readAllLines(Config.getClickboxConfigPath()).stream().noneMatch(s -> s.contains("configuration"))) {
                    Files.deleteIfExists(Config.getClickboxConfigPath());
                    ModuleConfiguration.createConfig(version);
                    runPD = 0;
                }
            } else {
                ModuleConfiguration.createConfig(version);
                runPD = 0;
            }
        } catch (Exception ignored) {
            logger.error("Nelze vytvořit clickbox.config!");
            runPD = 0;
            return;
        }
        /* vnitřní in a out nastavení */
        if (isOut) {
            if (Objects.isNull(distributorClickboxConfig)) {
                logger.error("Neexistuje platné nastavení pro řízení služby CLICKBOX");
                return;
            }
            runDownloadOut = runDownloadOut < getServiceTimer(ServiceTypes.CLICKBOX) ? runDownloadOut + 1 : 1;
        } else {
            runDISTRIBUTOR = runDISTRIBUTOR < getServiceTimer(ServiceTypes.DISTRIBUTOR) ? runDISTRIBUTOR + 1 : 1;
            if (runDISTRIBUTOR == 1) {
                getDataFromDistributor(enableTest);
                DistributorClickboxConfig cfg = DistributorConnector.getDistributorClickboxConfig(enableTest);
                if (Objects.isNull(cfg))
                    cfg = getDistributorDefaultConfig();
                if (Objects.nonNull(cfg)) {
                    distributorClickboxConfig.setMaster(cfg.getMaster());
                    distributorClickboxConfig.setServers(cfg.getServers());
                    distributorClickboxConfig.setSettings(cfg.getSettings());
                }
                if (Objects.nonNull(distributorClickboxConfig)) {
                    DistributorClickboxServerSettings dMS = DistributorConnector.getClickboxMasterServer(distributorClickboxConfig);
                    if (Objects.isNull(dMS)) {
                        clickboxMasterServerId = "de";
                    } else {
                        clickboxMasterServerId = dMS.getId();
                    }
                }
            }
            if (Objects.isNull(distributorClickboxConfig)) {
                logger.error("Neexistuje platné nastavení pro řízení služby CLICKBOX");
                return;
            }
            runNCC = runNCC < getServiceTimer(ServiceTypes.NCC) ? runNCC + 1 : 1;
            runPD = runPD < getServiceTimer(ServiceTypes.GRINDER) ? runPD + 1 : 1;
            runDownloadIn = runDownloadIn < getServiceTimer(ServiceTypes.CLICKBOX) ? runDownloadIn + 1 : 1;
            runResponseTimeLogger = runResponseTimeLogger < 10 ? runResponseTimeLogger + 1 : 1;
            if (runResponseTimeLogger == 1) {
                try {
                    if (Config.getConfigVariable(Config.getClickboxConfigPath(), "logger", "life").equals("1")) {
                        doLogServerResponseTime("life", clickboxMasterServerId);
                    }
                    if (Config.getConfigVariable(Config.getClickboxConfigPath(), "logger", "clickbox").equals("1")) {
                        doLogServerResponseTime("clickbox", clickboxMasterServerId);
                    }
                    if (Config.getConfigVariable(Config.getClickboxConfigPath(), "logger", "ncc").equals("1")) {
                        doLogServerResponseTime("ncc", clickboxMasterServerId);
                    }
                } catch (Exception ignored) {
                }
            }
            runModuleAlive = runModuleAlive < 120 ? runModuleAlive + 1 : 1;
            if (runModuleAlive == 1) {
                List<String> serverIds = distributorClickboxConfig.getServers().stream().map(DistributorClickboxServer::getId).collect(Collectors.toList());
                serverIds.forEach(serverId -> {
                    if (enableTest) {
                        try {
                            doModuleAlive(true, serverId);
                        } catch (Exception ignored) {
                        }
                    }
                    try {
                        doModuleAlive(false, serverId);
                    } catch (Exception ignored) {
                    }

                });
            }
        }

        try {
            // pokud neexistuje soubor clickbox.config, nic
            if (!Files.exists(clickboxConfigPath)) {
                logger.error("Konfigurační soubor clickbox.config nenalezen");
                return;
            }
			/* kontrola smluv na serveru */
            if (isOut) {
                try {
                    doAsyncContractUpload();
                } catch (Exception e) {
                    logger.error("doAsyncContractUpload - chyba při odesílání smlouvy");
                }
                try {
                    doAsyncInstitutionRegistration();
                } catch (Exception e) {
                    logger.error("doAsyncInstitutionRegistration - chyba při registraci");
                }
                try {
                    doAsyncInstitutionPropertiesUpdate();
                } catch (Exception e) {
                    logger.error("doAsyncInstitutionPropertiesUpdate - chyba při updatu instituce");
                }
                try {
                    doAsyncParticipantsRefresh();
                } catch (Exception e) {
                    logger.error("doAsyncParticipantsRefresh - chyba při aktualizaci Participant Directory");
                }
            } else {
                /* připojení a stažení P.Directory dle konfigurace */
                if (!noGrinder && runPD == 1 && checkCentralServerIfNeeded()) {
                    GrinderConnector grinderConnector = new GrinderConnector();
                    grinderConnector.downloadParticipantDirectory();
                    this.participantDirectoryFile = ServerUtils.getParticipantDirectoryFileContent();
                }
            }
            ServletLookup servletLookup = new ServletLookup();
            try {
                servletLookup.init();
                Map<String, String> databases = servletLookup.readDatabases();
                servletLookup.destroy();
                if (Objects.nonNull(databases)) {
                    // pokud zpracovávám jedinou databázi s cgm_clickbox schématem, např. standalone server
                    // a v IN vlákně, tak zkontroluji jestli je aktivní standalone mód
                    if (isOnlyOneDBWithCB(databases) && !isOut) {
                        databases.forEach((key, value) -> {
                            try {
                                AisInfoWrapper aisInfoWrapper = new AisInfoWrapper(value);
                                DataSource dataSource = getDataSource(aisInfoWrapper.getAisUrl(), aisInfoWrapper.getAisType());
                                checkIfConfigIsAvailable(new RepositoryBase(dataSource), key);
                                // pokud standalone = 0 v clickbox.config a typ AIS je CLICKBOX
                                if (aisInfoWrapper.getAisType().equalsIgnoreCase("CLICKBOX") && !standalone) {
                                    Config.modifyConfigProperty(Config.getClickboxConfigPath(), "mode", "standalone", "1");
                                    standalone = true;
                                    clickboxConfigVariables.put("mode_standalone", "1");
                                }
                            } catch (SQLException | ParserConfigurationException | IOException | SAXException e) {
                                logger.error("Chyba při procházení databází - " + e.getMessage());
                            }
                        });
                    }
                    databases.forEach((key, value) -> {
                        try {
                            AisInfoWrapper aisInfoWrapper = new AisInfoWrapper(value);
                            DataSource dataSource = getDataSource(aisInfoWrapper.getAisUrl(), aisInfoWrapper.getAisType());
                            RepositoryBase repositoryBase = new RepositoryBase(dataSource);
                            AisInfoDto aisInfoDto = new AisInfoDto();
                            aisInfoDto.setAisUrl(aisInfoWrapper.getAisUrl());
                            aisInfoDto.setAisType(aisInfoWrapper.getAisType());
                            aisInfoDto.setDataSource(dataSource);
                            aisInfoDto.setRepositoryBase(repositoryBase);

                            if (repositoryBase.checkIfClickboxSchemaAndInstitutionsTableExists() == 1) {
                                /* uložení P.Directory do databáze dle konfigurace, pokud jsou v ní instituce */
                                if (runPD == 1 && !isOut && repositoryBase.countInstitutions() > 0 && checkCentralServerIfNeeded()) {
                                    GrinderConnector.cacheParticipants(repositoryBase);
                                }
                                /* kontrola smluv aktivních institucí - jen mimo standalone mód a ve vlákně in */
                                if (!standalone && !isOut && !noNcc && runNCC == 1) {
                                    List<Institutions> institutions = repositoryBase.getInstitutionsActiveDistinctSapId();
                                    if (Objects.nonNull(institutions)) {
                                        institutions.forEach(is -> {
                                            try {
                                                checkContracts(aisInfoDto, is);
                                            } catch (Exception e) {
                                                logger.error("Nelze ověřit smlouvy: " + e.getMessage());
                                            }
                                        });
                                    }
                                }
								/* kontrola stavu institucí s konfigurací */
                                checkStatusOfInstitutionsWithConfig(repositoryBase, key);
                                /* načtení proměnných z clickbox.config a zpracování institucí s vlastní konfigurací */
                                Map<String, String> institutionConfigs = new HashMap<>();
                                Map<String, String> fileVariables = Config.getAllConfigVariables();
                                clickboxConfigVariables.putAll(fileVariables);
                                clickboxConfigVariables.forEach((k, v) -> {
                                    if (!fileVariables.containsKey(k)) {
                                        clickboxConfigVariables.remove(k);
                                    } else {
                                        if (k.contains("config_")) {
                                            institutionConfigs.put(k.split("_")[1], v);
                                        }
                                    }
                                });
                                if (!institutionConfigs.isEmpty() && checkCentralServerIfNeeded()) {
                                    institutionConfigs.forEach((institutionId, configPath) -> {
                                        institutionsConfigVariables.put(institutionId, Config.getAllInstitutionConfigVariables(institutionId));
                                        Path institutionConfig = Paths.get(Config.getServerPath(), configPath);
                                        if (!institutionsConfigVariables.get(institutionId).isEmpty()) {
                                            if (checkConfigProperties(institutionsConfigVariables.get(institutionId), institutionConfig)) {
                                                List<Institutions> institutions = aisInfoDto.getRepositoryBase().getInstitutionByUID(institutionId);
                                                if (!institutions.isEmpty()) {
                                                    distributorClickboxConfig.getServers().forEach(server -> checkInstitutionStatus(aisInfoDto, institutions.get(0), institutionId, institutionConfig, isOut, server.getId(), institutionsConfigVariables.get(institutionId)));
                                                }
                                            }
                                        } else {
                                            institutionsConfigVariables.remove(institutionId);
                                        }
                                    });
                                }
                                /* zpracování fronty */
                                if (isOut) {
                                    doQueue(repositoryBase, aisInfoDto);
                                }
                                /* zpracování dokumentů v inboxu a outboxu */
                                Set<String> loggedServers = new HashSet<>();
                                loggedUserService.getServerLoggedUsers().keySet().forEach(server -> {
                                    if (distributorClickboxConfig.getServers().stream().anyMatch(s -> s.getId().equalsIgnoreCase(server))) {
                                        loggedServers.add(server);
                                    }
                                });
                                loggedUserService.callRemoveUsers(institutionConfigs);
                                loggedServers.forEach(serverId -> {
                                    if (aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS")) {
                                        // pokus o spojení TESTU
                                        MedicusConnector medicusConnector = new MedicusConnector(aisInfoDto.getAisUrl());
                                        Connection medConnection = medicusConnector.getFBConnection();
                                        if (Objects.nonNull(medConnection)) {
                                            // po testu zavřít spojení
                                            try {
                                                medConnection.close();
                                            } catch (SQLException e1) {
                                                logger.error("Chyba při ukončení spojení s FB");
                                            }
                                            doSendAndReceive(aisInfoDto, isOut, institutionConfigs, serverId);
                                        }
                                    } else
                                        doSendAndReceive(aisInfoDto, isOut, institutionConfigs, serverId);
                                });
                            }
                        } catch (IOException | SAXException | ParserConfigurationException | SQLException e) {
                            logger.error("Chyba při zpracování dat - " + e.getMessage());
                        }
                    });
                }
            } catch (SQLException e) {
                logger.error("Chyba databáze - " + e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Chyba scheduleru - " + e.getMessage());
        }
    }

    private DistributorClickboxConfig getDistributorDefaultConfig() {
        try {
            String cfgString = new String(
                    ServerUtils.readFileToByteArray(Paths.get(new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), "distributor_default_config.json")));
            return new Gson().fromJson(cfgString, DistributorClickboxConfig.class);
        } catch (IOException | URISyntaxException e) {
            logger.error("getDistributorDefaultConfig: " + e.getMessage());
            return null;
        }
    }

}

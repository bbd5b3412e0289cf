/*
 * Runs a background loop that, on each scheduled tick, walks every AIS database the servlet lookup
 * reports and moves messages and institution data between local folders, the database queue and
 * the remote services reached through ShellService, ClickboxRestApiService and
 * NevilCCRestApiService. Two scheduled entry points share one run method. The In pass refreshes
 * distributor server settings, the participant directory, contracts and health files, and
 * downloads inbox and trash. The Out pass works the async request folders, the database queue and
 * the outbox folders. Per-service work fires only on certain ticks, chosen by wrap-around counters
 * whose periods come from clickbox.config, and institution sessions from loginUser are cached in
 * LoggedUserService per server id for the send, receive and queue handlers.
 */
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
import org.springframework.util.LinkedCaseInsensitiveMap;
import org.xml.sax.SAXException;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxserver.async.AsyncContractUpload;
import com.cz.cgm.clickboxserver.async.AsyncPropertiesUpdate;
import com.cz.cgm.clickboxserver.async.AsyncRegistration;
import com.cz.cgm.clickboxserver.async.AsyncService;
import com.cz.cgm.clickboxserver.async.DataTypes;
import com.cz.cgm.clickboxserver.async.FileTypes;
import com.cz.cgm.clickboxserver.distributor.DistributionVersion;
import com.cz.cgm.clickboxserver.repository.dto.Queue;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import com.jalmenex.life.client.Shell;
import java.net.UnknownHostException;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import com.cz.cgm.clickboxapi.common.properties.LifeSdkProperties;
import com.cz.cgm.clickboxapi.common.service.LifeSdkService;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyDto;
import com.cz.cgm.clickboxapi.dto.MailUserMappingDto;
import com.cz.cgm.clickboxapi.dto.SecureMailType;
import com.cz.cgm.clickboxapi.institution.exchange.LoginInstitutionRequest;
import com.cz.cgm.clickboxserver.repository.ClickboxFileService;
import com.cz.cgm.clickboxserver.repository.dto.Outbox;
import com.cz.cgm.clickboxserver.repository.dto.OutboxInfo;
import com.cz.cgm.clickboxserver.repository.dto.OutboxStatus;
import java.util.Base64;
import com.cz.cgm.clickboxapi.api.exchange.SendMailRequest;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequest;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequestAction;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequestSignatureInfo;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequestSignatureInfoSubject;
import com.cz.cgm.clickboxserver.ncc.contract.ContractService;
import com.cz.cgm.clickboxserver.ncc.dto.OrganisationChangeRequest;
import com.cz.cgm.clickboxserver.repository.dto.Inbox;
import java.util.Arrays;
import com.cz.cgm.clickboxapi.common.exception.UnauthorizedException;
import com.cz.cgm.clickboxapi.common.util.Converters;
import com.cz.cgm.clickboxserver.common.util.HtmlCreator;
import com.cz.cgm.clickboxserver.dasta.dto.Report;
import com.cz.cgm.clickboxserver.distributor.DistributorUtils;
import com.cz.cgm.clickboxserver.repository.dto.Attachments;
import com.cz.cgm.clickboxserver.repository.dto.Dasta;
import com.cz.cgm.clickboxserver.repository.dto.Participant;
import java.text.ParseException;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import org.springframework.web.client.HttpClientErrorException;
import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxapi.restapi.util.AuthHeaders;
import java.net.URI;
import java.util.Map.Entry;
import java.util.function.Function;
import org.springframework.http.HttpMethod;
import org.springframework.http.RequestEntity;
import org.springframework.web.client.RestTemplate;
import com.jalmenex.life.contract.dto.ActivationState;
import com.jalmenex.life.contract.dto.ParticipantType;
import com.cz.cgm.clickboxapi.crypto.VxCrypto;
import com.cz.cgm.clickboxapi.dto.LoginModel;
import com.cz.cgm.clickboxapi.institution.exchange.LoggedInstitution;
import com.cz.cgm.clickboxapi.nevil.dto.FetchDataRequest;
import com.cz.cgm.clickboxapi.nevil.dto.SapReplaceDto;
import com.cz.cgm.clickboxapi.nevil.dto.SapReplacesRequest;
import com.cz.cgm.clickboxapi.nevil.dto.SapReplacesResponse;
import com.cz.cgm.clickboxapi.restapi.util.Cookies;
import com.cz.cgm.clickboxserver.ncc.dto.DataType;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.time.ZoneId;

import static java.lang.String.format;

/**
 * Spring bean whose runIn and runOut both call run on this one instance, so the counters and maps
 * below are shared by the two passes; all maps are ConcurrentHashMap instances, while the Integer
 * counters are plain fields.
 */
@Component
public class ClickboxScheduler {

    private static final Logger logger = LoggerFactory.getLogger(ClickboxScheduler.class);
    /**
     * Maps an institution cgmnumber to the server version string last pushed as its "version"
     * property. While an entry exists, checkInstitutionStatus skips the whole property sync for
     * that institution; the entry is removed again when pushing properties throws, so the sync is
     * retried on the next pass.
     */
    public Map<String, String> versionUsers = new ConcurrentHashMap<>();
    /**
     * Contact cache keyed by institution uid. getContact fills it lazily, one remote lookup per
     * new receiver address, and doInstitutionSendAndReceive seeds an empty list so the outbox
     * senders always get a non-null list.
     */
    public Map<String, List<ContactDto>> usersContacts = new ConcurrentHashMap<>();
    /**
     * Last-sync timestamps for trash, inbox and outbox, each keyed first by server id and then by
     * institution uid. They are read before a download and replaced with the value the download
     * returns. A missing entry reads as null, which is what the download methods receive on the
     * first pass after start-up.
     */
    private final Map<String, Map<String, LocalDateTime>> lastTrashTimestamp = new ConcurrentHashMap<>();
    private final Map<String, Map<String, LocalDateTime>> lastInboxTimestamp = new ConcurrentHashMap<>();
    private final Map<String, Map<String, LocalDateTime>> lastOutboxTimestamp = new ConcurrentHashMap<>();
    /**
     * Flattened variables of each institution's own config file, keyed by institution uid. Keys
     * look like section_name, for example "dir_outbox" or "institution_test". It is filled in run,
     * before doSendAndReceive and the queue handlers read it, and an institution whose file yields
     * no variables is dropped from it.
     */
    private final Map<String, Map<String, String>> institutionsConfigVariables = new ConcurrentHashMap<>();
    /**
     * Flattened variables of clickbox.config, keys again in section_name form, for example
     * "mode_standalone" or "config_<uid>". run reloads it from disk on every database pass and
     * removes keys that are no longer in the file, so a deleted institution entry disappears from
     * it.
     */
    private final Map<String, String> clickboxConfigVariables = new ConcurrentHashMap<>();
    /**
     * Failure count per queue entry id, shared by sendMessage and updateReadStatus. On the third
     * counted failure the entry is deleted from the queue and its count is cleared.
     */
    private final Map<Long, Integer> failedAttempts = new ConcurrentHashMap<>();
    private final LoggedUserService loggedUserService;
    private final String LINE_SEPARATOR = System.lineSeparator();
    /**
     * Delay in milliseconds between the end of one pass and the start of the next (used as
     * fixedDelay, not as a fixed rate). Every counter period below is therefore measured in passes
     * of at least 30 seconds each.
     */
    private static final long FIXED_RATE = 30_000L;
    /**
     * Start-up delay for the In pass; the Out pass waits twice as long, 120 seconds, so the In
     * pass has already loaded distributor data and logged institutions in.
     */
    private static final long INIT_DELAY = 60_000L;
    /**
     * 1 GiB in bytes. run pauses a pass for an hour when less than this is free on the drive
     * holding the server folder.
     */
    private static final long GIGABYTE_AS_BYTES = 1_073_741_824L;
    private static final long HOUR_AS_MILLIS = 3_600_000L;
    /**
     * Tick counters, one per periodic job. Each pass adds one and wraps back to 1 once the counter
     * reaches the job's period, and the job runs only on the tick where the counter equals 1.
     * Starting at 0 means the first pass already lands on 1, so every job runs once right after
     * start-up. Other values force timing: 999 wraps to 1 on the next pass, and -60 in runNCC
     * needs 61 passes to reach 1.
     */
    private Integer runPD = 0;
    private Integer runNCC = 0;
    private Integer runDISTRIBUTOR = 0;
    private Integer runDownloadIn = 0;
    private Integer runDownloadOut = 0;
    private Integer runResponseTimeLogger = 0;
    private Integer runModuleAlive = 0;
    /**
     * Per database id, whether the one-time repair of null test flags and null inbox and outbox
     * server ids has already run in this process. The first check on a database runs the repair
     * and then sets the flag to true.
     */
    private final Map<String, Boolean> fixedInboxOutboxServerId = new ConcurrentHashMap<>();
    /**
     * Core config values read once in init: the HTTPS proxy for every RestTemplate and shell, and
     * the central server URL. An empty central server means the code talks to the remote services
     * itself; a non-empty one routes logins and health checks through that server instead.
     */
    private String proxy;
    private String centralServer;
    /**
     * When this core config value is "1", run returns immediately on every pass, so none of the
     * scheduled work runs.
     */
    private String needClientAuth;
    /**
     * Mode flags re-read from clickboxConfigVariables at the start of each pass; all four fall
     * back to false when the config map is empty. standalone can also be switched on during a pass
     * when the only database with the schema has AIS type CLICKBOX.
     */
    private boolean standalone;
    private boolean noGrinder;
    private boolean noNcc;
    private boolean enableTest;
    private Path clickboxConfigPath;
    private final String version;
    /**
     * Version string written to the remote "version" property, built as "CGMSRV " followed by
     * app.version; for example app.version "1.4" gives "CGMSRV 1.4".
     */
    private final String cgmSrvVersion;
    /**
     * Parent folder of the server path; its usable space is what the free-space check at the start
     * of run measures.
     */
    private final File localDrive = Paths.get(Config.getServerPath()).getParent().toFile();
    /**
     * Distributor settings listing the remote servers and the master. It is loaded in init,
     * falling back to the bundled default JSON, and refreshed in place by the In pass on each
     * distributor tick. Every per-server loop iterates its getServers list.
     */
    private DistributorClickboxConfig distributorClickboxConfig;
    /**
     * Id of the server used when no better server is known, for example for queue handlers and
     * registration. The In pass sets it to the distributor master's id, or "de" when no master is
     * found.
     */
    private String clickboxMasterServerId;
    /**
     * Raw participant directory file content, reloaded after each participant directory download
     * and passed to ClickboxFileService and the receiver lookup in sendMessage.
     */
    private byte[] participantDirectoryFile;
    /**
     * Per institution uid, whether createLoginSession is currently building a session. A second
     * caller finding true waits three seconds once and then carries on.
     */
    private final Map<String,Boolean> isLogging = new ConcurrentHashMap<>();

    /**
     * Builds a new ShellService over the shells held by LoggedUserService, so shells logged in on
     * one pass are seen again on later passes; isTestServer picks the test or production
     * environment.
     */
    private ShellService initShellService(boolean isTestServer) {
        return new ShellService(loggedUserService.getShells(), isTestServer);
    }

    /**
     * Builds a ClickboxService bound to the settings of one distributor server, looked up by id in
     * the current distributorClickboxConfig, together with proxy, central server and the shared
     * LoggedUserService.
     */
    private ClickboxService initClickboxService(boolean isTestServer, String serverId) {
        return new ClickboxService(initShellService(isTestServer), isTestServer, proxy, centralServer, loggedUserService,
                DistributorConnector.getClickboxServerById(distributorClickboxConfig, serverId));
    }

    /**
     * Builds the REST client for one remote server id, using a RestTemplate that goes through the
     * configured proxy.
     */
    private ClickboxRestApiService initClickboxRestApiService(boolean isTestServer, String serverId) {
        return new ClickboxRestApiService(initShellService(isTestServer), isTestServer, centralServer, ClickboxService.createRestTemplate(proxy),
                DistributorConnector.getClickboxServerById(distributorClickboxConfig, serverId));
    }

    /**
     * Builds the NCC REST client for the test or production environment through the configured
     * proxy.
     */
    private NevilCCRestApiService initNevilCCRestApiService(boolean isTestServer) {
        return new NevilCCRestApiService(isTestServer, centralServer, ClickboxService.createRestTemplate(proxy), false);
    }

    /**
     * app.version is injected from the Spring property; everything that needs config files or the
     * network is deferred to init, which Spring calls after construction.
     */
    @Autowired
    public ClickboxScheduler(@Value("${app.version}") final String appVersion, LoggedUserService loggedUserService) {
        this.loggedUserService = loggedUserService;
        this.version = appVersion;
        this.cgmSrvVersion = "CGMSRV " + appVersion;
    }

    /**
     * Loads config values in a fixed order: enableTest must be known before the distributor config
     * is read, because that read picks the test or production file.
     */
    @PostConstruct
    public void init() {
        Map<String, String> fileVariables = Config.getAllConfigVariables();
        clickboxConfigVariables.putAll(fileVariables);
        // enableTest is true only when clickbox.config yielded variables and mode_enableTest is
        // exactly "1".
        enableTest = !clickboxConfigVariables.isEmpty() && clickboxConfigVariables.get("mode_enableTest").equals("1");
        distributorClickboxConfig = DistributorConnector.getDistributorClickboxConfig(enableTest);
        // A null result from DistributorConnector falls back to distributor_default_config.json
        // next to the code source; if that also fails, the config stays null and every pass stops
        // early until a later In pass loads one.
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
        // Cached so sendMessage can resolve receivers without reading the file per message.
        this.participantDirectoryFile = ServerUtils.getParticipantDirectoryFileContent();
    }

    /**
     * Logs every institution out of both the production and the test environment when the Spring
     * context closes, one InstitutionService per environment.
     */
    @PreDestroy
    public void destroy() {
        ShellService shellService = initShellService(false);
        InstitutionService institutionService = new InstitutionService(shellService);
        institutionService.logoutAllInstitutions();
        ShellService shellServiceTest = initShellService(true);
        InstitutionService institutionServiceTest = new InstitutionService(shellServiceTest);
        institutionServiceTest.logoutAllInstitutions();
    }

    /**
     * In pass: first run 60 s after start-up, then 30 s after the previous run finishes.
     */
    @Scheduled(fixedDelay = FIXED_RATE, initialDelay = INIT_DELAY)
    public void runIn() {
        run(false);
    }

    /**
     * Out pass: first run 120 s after start-up, then 30 s after the previous run finishes.
     */
    @Scheduled(fixedDelay = FIXED_RATE, initialDelay = 2 * INIT_DELAY)
    public void runOut() {
        run(true);
    }

    /**
     * One pass for the In or the Out side. It stops early when client auth is enabled, when free
     * space is low, when clickbox.config cannot be created or when no distributor config exists.
     * Otherwise it advances the tick counters, runs the side-specific jobs and then processes
     * every database with the schema. Exceptions are caught and logged per step, so one failing
     * job does not stop the rest of the pass.
     */
    public void run(boolean isOut) {
        // pokud je nastaveno spuštění jako aplikace s HTTPS, nespouštět scheduler
        if (needClientAuth.equals("1")) {
            return;
        }
        // The mode flags are taken from the cached map, which is refreshed later in the pass, so a
        // change to clickbox.config takes effect on the pass after it was read.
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
        /* pokud je na disku méně než 1 GB volného místa, nespouštěj 1 HOD A ZAPIŠ LOG */
        try {
            // Free space is checked on every pass. Below 1 GiB the pass sleeps for one hour inside
            // the scheduler thread and then returns, so this side does no work until free space is
            // checked again.
            long freeSpace = localDrive.getUsableSpace();
            if (freeSpace < GIGABYTE_AS_BYTES) {
				// An error is logged only while free space is between half and one GiB; below half
				// a GiB the pause happens without a log line.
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
            // A clickbox.config that exists but has no line containing "configuration" is deleted
            // and recreated from ModuleConfiguration. Resetting runPD to 0 makes the next In pass
            // land on 1 and download the participant directory again.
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
            // The Out pass needs distributor servers for every per-server loop, so it stops here
            // until the In pass has loaded a config.
            if (Objects.isNull(distributorClickboxConfig)) {
                logger.error("Neexistuje platné nastavení pro řízení služby CLICKBOX");
                return;
            }
            // Example: with timer clickbox "5", getServiceTimer gives 10, so runDownloadOut runs
            // 1, 2, ... 10, then 1 again, and the outbox download fires every tenth Out pass,
            // about every five minutes.
            runDownloadOut = runDownloadOut < getServiceTimer(ServiceTypes.CLICKBOX) ? runDownloadOut + 1 : 1;
        } else {
            // The distributor refresh runs on the first In pass and then every DISTRIBUTOR period,
            // by default 120 passes, about an hour.
            runDISTRIBUTOR = runDISTRIBUTOR < getServiceTimer(ServiceTypes.DISTRIBUTOR) ? runDISTRIBUTOR + 1 : 1;
            if (runDISTRIBUTOR == 1) {
                // Downloads a newer CLICKBOX_SERVERS version when the distributor reports one,
                // then re-reads the resulting config from disk just below.
                getDataFromDistributor(enableTest);
                DistributorClickboxConfig cfg = DistributorConnector.getDistributorClickboxConfig(enableTest);
                if (Objects.isNull(cfg))
                    cfg = getDistributorDefaultConfig();
                if (Objects.nonNull(cfg)) {
                    // The fields are copied into the existing object instead of replacing it, so
                    // the object keeps its identity while gaining the new master, servers and
                    // settings.
                    if (Objects.isNull(distributorClickboxConfig)) distributorClickboxConfig = new DistributorClickboxConfig();
                    distributorClickboxConfig.setMaster(cfg.getMaster());
                    distributorClickboxConfig.setServers(cfg.getServers());
                    distributorClickboxConfig.setSettings(cfg.getSettings());
                }
                if (Objects.nonNull(distributorClickboxConfig)) {
                    // The master id is re-derived after each refresh; "de" is the fallback id when
                    // the config names no master server.
                    DistributorClickboxServerSettings masterServer = DistributorConnector.getClickboxMasterServer(distributorClickboxConfig);
                    if (Objects.isNull(masterServer)) {
                        clickboxMasterServerId = "de";
                    } else {
                        clickboxMasterServerId = masterServer.getId();
                    }
                }
            }
            // This check repeats the Out-side guard for the In pass, after the refresh had its
            // chance to create a config.
            if (Objects.isNull(distributorClickboxConfig)) {
                logger.error("Neexistuje platné nastavení pro řízení služby CLICKBOX");
                return;
            }
            // Each counter wraps at its own period from getServiceTimer, so NCC checks,
            // participant directory work and inbox downloads run on independent schedules within
            // the In pass.
            runNCC = runNCC < getServiceTimer(ServiceTypes.NCC) ? runNCC + 1 : 1;
            runPD = runPD < getServiceTimer(ServiceTypes.GRINDER) ? runPD + 1 : 1;
            runDownloadIn = runDownloadIn < getServiceTimer(ServiceTypes.CLICKBOX) ? runDownloadIn + 1 : 1;
            // Fixed period of 10 In passes, about five minutes, for the response-time CSV logs.
            runResponseTimeLogger = runResponseTimeLogger < 10 ? runResponseTimeLogger + 1 : 1;
            if (runResponseTimeLogger == 1) {
                try {
                    // Each of the three targets is logged only when its key in the logger section
                    // of clickbox.config is exactly "1"; any exception, including a missing key,
                    // skips all logging for this tick.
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
            // Fixed period of 120 In passes, about an hour, for writing the module-alive files.
            // sendMessage resets runModuleAlive to 0 after a send error, which makes the next In
            // pass write them at once.
            runModuleAlive = runModuleAlive < 120 ? runModuleAlive + 1 : 1;
            if (runModuleAlive == 1) {
                // One health file per configured server id, plus a test one for each id when
                // enableTest is set; a failure on one server does not stop the others.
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
                // Async jobs left on disk by request handlers are worked only by the Out pass, one
                // handler per job type, each wrapped so a failure in one type does not block the
                // others.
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
            // A fresh ServletLookup is opened only to read the database list and is destroyed
            // right after.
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
                                // Databases without the schema and institutions table are skipped;
                                // checkIfClickboxSchemaAndInstitutionsTableExists must return
                                // exactly 1.
                                if (new RepositoryBase(dataSource).checkIfClickboxSchemaAndInstitutionsTableExists() != 1) return;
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
                    // Main per-database loop. Both passes go through it, but most steps inside are
                    // gated on isOut, the mode flags and the tick counters.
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
                                        institutions.forEach(institution -> {
                                            try {
                                                checkContracts(aisInfoDto, institution);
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
                                // Reloads clickbox.config for this database: new and changed keys
                                // are copied in, and the forEach below removes keys that are gone
                                // from the file.
                                Map<String, String> fileVariables = Config.getAllConfigVariables();
                                clickboxConfigVariables.putAll(fileVariables);
                                clickboxConfigVariables.forEach((k, v) -> {
                                    if (!fileVariables.containsKey(k)) {
                                        clickboxConfigVariables.remove(k);
                                    } else {
                                        if (k.contains("config_")) {
                                            // Collects one entry per "config_" key, mapping the
                                            // uid to the institution's config path relative to the
                                            // server path. Example: "config_ABC" with value
                                            // "conf/ABC.config" gives ABC -> conf/ABC.config; only
                                            // the part between the first and second underscore
                                            // becomes the uid.
                                            institutionConfigs.put(k.split("_")[1], v);
                                        }
                                    }
                                });
                                // Institution processing needs at least one configured institution
                                // and, when a central server is set, a positive answer from it.
                                if (!institutionConfigs.isEmpty() && checkCentralServerIfNeeded()) {
                                    institutionConfigs.forEach((institutionId, configPath) -> {
                                        // The institution's own variables are re-read on each
                                        // pass, so edits to its config file apply without restart.
                                        institutionsConfigVariables.put(institutionId, Config.getAllInstitutionConfigVariables(institutionId));
                                        Path institutionConfig = Paths.get(Config.getServerPath(), configPath);
                                        // A file with no variables is dropped from the cache,
                                        // which later makes doSendAndReceive reject that
                                        // institution.
                                        if (!institutionsConfigVariables.get(institutionId).isEmpty()) {
                                            if (checkConfigProperties(institutionsConfigVariables.get(institutionId), institutionConfig)) {
                                                List<Institutions> institutions = aisInfoDto.getRepositoryBase().getInstitutionByUID(institutionId);
                                                if (!institutions.isEmpty()) {
                                                    // Login and property sync run once for each
                                                    // distributor server, so an institution gets a
                                                    // session on every server that is configured.
                                                    distributorClickboxConfig.getServers().forEach(server -> checkInstitutionStatus(aisInfoDto, institutions.get(0), institutionId, institutionConfig, isOut, server.getId(), institutionsConfigVariables.get(institutionId)));
                                                }
                                            }
                                        } else {
                                            // Stale entries for institutions whose config went
                                            // empty are removed so later lookups see them as
                                            // unconfigured.
                                            institutionsConfigVariables.remove(institutionId);
                                        }
                                    });
                                }
                                /* zpracování fronty */
                                if (isOut) {
                                    // The database queue is worked only by the Out pass, before
                                    // sending and receiving, so message sends and the counter
                                    // changes made by queue handlers apply within the same pass.
                                    doQueue(repositoryBase, aisInfoDto);
                                }
                                /* zpracování dokumentů v inboxu a outboxu */
                                Set<String> loggedServers = new HashSet<>();
                                // Only servers that have logged-in users and are also in the
                                // distributor config are processed; sessions for servers no longer
                                // configured are ignored.
                                loggedUserService.getServerLoggedUsers().keySet().forEach(server -> {
                                    if (distributorClickboxConfig.getServers().stream().anyMatch(s -> s.getId().equalsIgnoreCase(server))) {
                                        loggedServers.add(server);
                                    }
                                });
                                // LoggedUserService receives the current institution configs here,
                                // after the list of logged servers was taken.
                                loggedUserService.callRemoveUsers(institutionConfigs);
                                loggedServers.forEach(serverId -> {
                                    // For a MEDICUS AIS, a Firebird connection is opened only as a
                                    // reachability test and closed again; send and receive run
                                    // only when that connection could be opened.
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

    /**
     * Reads distributor_default_config.json from the folder of the code source location and parses
     * it with Gson; any I/O or URI error is logged and yields null.
     */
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


    /**
     * Asks the distributor which CLICKBOX versions exist, picks the highest CLICKBOX_SERVERS
     * version and, when it differs from the locally recorded one, downloads it and records the new
     * number. All errors are logged and swallowed, so the caller then simply re-reads whatever
     * config is on disk.
     */
    private void getDataFromDistributor(boolean isTestServer) {
        DistributorConnector distributorConnector = new DistributorConnector();
        // The distributor headers take -1 for the test environment and 1 for production, the same
        // sign convention as the Invoke header used elsewhere.
        HttpHeaders httpHeaders = DistributorConnector.createHeadersForDistributor(isTestServer ? -1 : 1);
        try {
            ResponseEntity<String> distributorVersions = distributorConnector.getDistributorVersions(httpHeaders, "CLICKBOX");
            if (distributorVersions.getStatusCode().is2xxSuccessful()) {
                DistributionVersion[] versionInfos = (new Gson()).fromJson(distributorVersions.getBody(), DistributionVersion[].class);
                long lastVersion = 0;
                // Example: entries CLICKBOX_SERVERS 3, 7 and 5 plus other codes give lastVersion
                // 7; entries with other codes are ignored.
                for (DistributionVersion versionInfo : versionInfos) {
                    if (versionInfo.getCode().equalsIgnoreCase("CLICKBOX_SERVERS")) {
                        long version = Long.parseLong(versionInfo.getVersion());
                        if (version > lastVersion) {
                            lastVersion = version;
                        }
                    }
                }
                String actVersion = DistributorConnector.getFileVersion(isTestServer);
                // A missing local version file counts as -1, so any reported version, even 0,
                // differs and triggers a download.
                long version = Objects.isNull(actVersion) ? -1 : Long.parseLong(actVersion);
                if (lastVersion != version) {
                    ResponseEntity<Resource> distributorVersion =
                            distributorConnector.getDistributorVersion(httpHeaders, "CLICKBOX_SERVERS", String.valueOf(lastVersion));
                    if (distributorVersion.getStatusCode().is2xxSuccessful()) {
                        // After a 2xx download the new number is written to
                        // data/clickbox/distributor as TEST_version or PROD_version, which the
                        // next comparison reads.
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
     * @param receiver - cilovy email
     * @return contactdto
     */
    private ContactDto getContact(LoggedUserDto user, String receiver, ClickboxRestApiService clickboxRestApiService) {
        try {
            List<ContactDto>  storedContacts = usersContacts.get(user.getInstitutionUid());
            if (Objects.isNull(storedContacts)) storedContacts = new ArrayList<>();
            // Matching is by exact, case-sensitive mail address.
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

    /**
     * Works every async job folder that has a CONTRACT subfolder but no RESPONSE file yet. The
     * status file records progress: 102 while uploading, 100 with the response written on success,
     * 103 when the service answered 503, and 199 for any other answer. I/O errors skip that folder
     * silently, so it is tried again on the next Out pass.
     */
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
                            // An existing RESPONSE file marks the job as finished, so it is never
                            // uploaded twice.
                            if (!Files.exists(responseFile)) {
                                Path requestPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.CONTRACT.name(), FileTypes.REQUEST.name());
                                Path headersPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.CONTRACT.name(), FileTypes.HEADERS.name());
                                Path contractPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.CONTRACT.name(), FileTypes.CONTRACT.name());
                                // A job is started only when request, headers and contract files
                                // are all present; otherwise it waits for the next pass.
                                if (Files.exists(requestPath) && Files.exists(headersPath) && Files.exists(contractPath)) {
                                    byte[] requestFile = ServerUtils.readFileToByteArray(requestPath);
                                    byte[] headersFile = ServerUtils.readFileToByteArray(headersPath);
                                    byte[] contractFile = ServerUtils.readFileToByteArray(contractPath);
                                    String requestContent = new String(requestFile, StandardCharsets.UTF_8);
                                    String headersContent = new String(headersFile, StandardCharsets.UTF_8);
                                    Map<String, Object> requestMap = new Gson().fromJson(requestContent, Map.class);
                                    Map<String, Object> headersMap = new LinkedCaseInsensitiveMap<>(); // header names as the servlet container stored them
                                    headersMap.putAll(new Gson().fromJson(headersContent, Map.class));
                                    Path statusFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.CONTRACT.name(), FileTypes.STATUS.name());
                                    String statusContent = new String(ServerUtils.readFileToByteArray(statusFile), StandardCharsets.UTF_8);
                                    Map<String, Object> statusMap = new Gson().fromJson(statusContent, Map.class);
                                    // The in-progress status is written before the upload so a
                                    // poller can tell a started job from a waiting one.
                                    statusMap.put("status", "102");
                                    Files.write(statusFile, (new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8)));
                                    Object invoke = headersMap.get("X-CGM-INVOKE");
                                    // The environment comes from the stored X-CGM-INVOKE header,
                                    // falling back to Invoke: a missing value or a negative number
                                    // selects test, so "-1" means test and "1" means production.
                                    if (Objects.isNull(invoke)) invoke = headersMap.get("Invoke");
                                    ResponseEntity response = asyncContractUpload.uploadContract(contractFile, requestMap, headersMap, initNevilCCRestApiService((Objects.isNull(invoke) || Integer.parseInt(String.valueOf(invoke)) < 0)));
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

    /**
     * Works async REGISTRATION jobs in the same folder layout as contract uploads, with statuses
     * 202 while running, 200 on completion, 203 on 503 and 299 otherwise. Registration always goes
     * to clickboxMasterServerId.
     */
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
                                Map<String, Object> headersMap = new LinkedCaseInsensitiveMap<>(); // header names as the servlet container stored them
                                headersMap.putAll(new Gson().fromJson(headersContent, Map.class));
                                Path statusFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.REGISTRATION.name(), FileTypes.STATUS.name());
                                String statusContent = new String(ServerUtils.readFileToByteArray(statusFile), StandardCharsets.UTF_8);
                                Map<String, Object> statusMap = new Gson().fromJson(statusContent, Map.class);
                                statusMap.put("status", "202");
                                Files.write(statusFile, (new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8)));
                                Object invoke = headersMap.get("X-CGM-INVOKE");
                                if (Objects.isNull(invoke)) invoke = headersMap.get("Invoke");
                                ResponseEntity response = asyncRegistration.institutionRegistration(requestMap, headersMap,
                                        initClickboxService((Objects.isNull(invoke) || Integer.parseInt(String.valueOf(invoke)) < 0), clickboxMasterServerId), proxy, centralServer);
                                // A 400 answer is stored as a finished response like a success, so
                                // the job is not retried and the caller can read the rejection
                                // body.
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

    /**
     * Works async PROPERTIES jobs by sending the same update to every distributor server. Statuses
     * are 302 while running, 300 on success, 303 when the only answers were 503, 399 otherwise,
     * and 398 when the follow-up queue entry could not be stored.
     */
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
                                        Map<String, Object> headersMap = new LinkedCaseInsensitiveMap<>(); // header names as the servlet container stored them
                                        headersMap.putAll(new Gson().fromJson(headersContent, Map.class));
                                        Path statusFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.PROPERTIES.name(), FileTypes.STATUS.name());
                                        String statusContent = new String(ServerUtils.readFileToByteArray(statusFile), StandardCharsets.UTF_8);
                                        Map<String, Object> statusMap = new Gson().fromJson(statusContent, Map.class);
                                        statusMap.put("status", "302");
                                        Files.write(statusFile, (new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8)));
                                        Object invoke = headersMap.get("X-CGM-INVOKE");
                                        if (Objects.isNull(invoke)) invoke = headersMap.get("Invoke");
                                        // Same Invoke rule as the other async jobs: missing or
                                        // negative means test.
                                        boolean isTestServer = (Objects.isNull(invoke) || Integer.parseInt(String.valueOf(invoke)) < 0);
                                        List<String> servers = distributorClickboxConfig.getServers().stream().map(DistributorClickboxServer::getId).collect(Collectors.toList());
                                        // posledni uspesna odpoved ze vsech serveru (bez ni prvni odpoved nedostupneho serveru)
                                        AtomicReference<ResponseEntity<String>> response = new AtomicReference<>();
                                        // Every server is called even after a success. A 2xx with
                                        // a body always replaces the kept response, while a 503 is
                                        // kept only if nothing is stored yet. Example: answers
                                        // 503, 200, 200 keep the last 200; answers 503, 500 keep
                                        // the 503.
                                        servers.forEach(serverId -> {
                                            try {
                                                ResponseEntity<String> rsp = asyncPropertiesUpdate.institutionPropertiesUpdate(requestMap, headersMap, initClickboxService(isTestServer, serverId), proxy, centralServer, serverId);
                                                if (rsp.getStatusCode().is2xxSuccessful() && Objects.nonNull(rsp.getBody()))
                                                    response.set(rsp);
                                                else if (rsp.getStatusCodeValue() == HttpStatus.SERVICE_UNAVAILABLE.value())
                                                    response.compareAndSet(null, rsp);
                                            }
                                            catch (Exception e) {}
                                        });
                                        // Only a 2xx with a body counts as success; its raw string
                                        // body becomes the RESPONSE file.
                                        if (Objects.nonNull(response.get()) && response.get().getStatusCode().is2xxSuccessful() && Objects.nonNull(response.get().getBody())) {
                                            Files.write(responseFile, (response.get().getBody()).getBytes(StandardCharsets.UTF_8));
                                            statusMap.put("status", "300");
                                            Files.write(statusFile, (new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8)));
                                            try {
                                                // The target database is taken from the X-CGM-AISURL
                                                // and X-CGM-AISTYPE headers stored with the job.
                                                RepositoryBase repositoryBase = new RepositoryBase(getDataSource(String.valueOf(headersMap.get("X-CGM-AISURL")), String.valueOf(headersMap.get("X-CGM-AISTYPE"))));
                                                // For production only, a type "G" queue entry is
                                                // added, which doQueue turns into a participant
                                                // directory refresh on a later Out pass.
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

    /**
     * Works async PARTICIPANTS jobs by asking GrinderConnector to refresh the participant
     * directory of the database named in the stored headers. Statuses are 402 while running, 400
     * with the body written on success, 403 on 503, 499 otherwise and 498 when the database cannot
     * be opened.
     */
    private void doAsyncParticipantsRefresh() {
        AsyncService asyncService = new AsyncService();
        Path asyncDir = AsyncService.getAsyncDir();
        try (Stream<Path> list = Files.list(asyncDir)) {
            list.filter(Files::isDirectory)
                    .forEach(dir -> {
                        try {
                            if (Files.exists(Paths.get(dir.toString(), DataTypes.PARTICIPANTS.name()))) {
                                Path responseFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.PARTICIPANTS.name(), FileTypes.RESPONSE.name());
                                if (!Files.exists(responseFile)) {
                                    Path requestPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.PARTICIPANTS.name(), FileTypes.REQUEST.name());
                                    Path headersPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.PARTICIPANTS.name(), FileTypes.HEADERS.name());
                                    if (Files.exists(requestPath) && Files.exists(headersPath)) {
                                        byte[] headersFile = ServerUtils.readFileToByteArray(headersPath);
                                        String headersContent = new String(headersFile, StandardCharsets.UTF_8);
                                        Map<String, Object> headersMap = new LinkedCaseInsensitiveMap<>(); // header names as the servlet container stored them
                                        headersMap.putAll(new Gson().fromJson(headersContent, Map.class));
                                        Path statusFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.PARTICIPANTS.name(), FileTypes.STATUS.name());
                                        String statusContent = new String(ServerUtils.readFileToByteArray(statusFile), StandardCharsets.UTF_8);
                                        Map<String, Object> statusMap = new Gson().fromJson(statusContent, Map.class);
                                        statusMap.put("status", "402");
                                        Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                        try {
                                            RepositoryBase repositoryBase = new RepositoryBase(getDataSource(String.valueOf(headersMap.get("X-CGM-AISURL")), String.valueOf(headersMap.get("X-CGM-AISTYPE"))));
                                            // The request file only has to exist; its content is
                                            // not read, because the refresh needs only the
                                            // database.
                                            ResponseEntity<String> response = new GrinderConnector().callRefreshParticipantDirectory(repositoryBase);
                                            if (response.getStatusCode().is2xxSuccessful() && Objects.nonNull(response.getBody())) {
                                                Files.write(responseFile, response.getBody().getBytes(StandardCharsets.UTF_8));
                                                statusMap.put("status", "400");
                                                Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                            } else {
                                                if (response.getStatusCodeValue() == HttpStatus.SERVICE_UNAVAILABLE.value()) {
                                                    statusMap.put("status", "403");
                                                    Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                                } else {
                                                    statusMap.put("status", "499");
                                                    Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                                }
                                            }
                                        } catch (SQLException e) {
                                            statusMap.put("status", "498");
                                            Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                        }
                                    }
                                }
                            }
                        } catch (IOException ignore) {}
                    });
        } catch (IOException ignore) {}
    }

    /**
     * Writes a JSON health snapshot for one server id and environment to data/clickbox/logger.
     * With a central server the body of its module-alive answer is stored as is. Otherwise the
     * LIFE shell, the remote server and NCC are probed in turn, each with an up flag and a
     * duration in milliseconds.
     */
    private void doModuleAlive(boolean isTestServer, String serverId) {
        String json;

        // A non-empty central server means its own check is trusted and none of the local probes
        // below run.
        if (!centralServer.isEmpty()) {
            ResponseEntity<String> response = callCentralModuleAlive(isTestServer);
            json = response.getBody();
        } else {
            Map<String, Object> responseMap = new HashMap<>();
            ShellService shellService = initShellService(isTestServer);
            Shell primaryShell = shellService.newShell(null, Config.createProxyForShell());
            // The LIFE probe times a version call on a fresh shell; the shell is disposed in
            // finally, so it is released even when the probe fails.
            Instant start = Instant.now();
            try {
                primaryShell.getCatalogService().getVersion();
                responseMap.put("life", true);
            } catch (Exception e) {
                logger.error("moduleAlive - chyba při ověření dostupnosti serveru LIFE ({}): {}", isTestServer ? "TEST" : "PROD", e.getMessage());
                responseMap.put("life", false);
            } finally {
                primaryShell.dispose();
                Instant finish = Instant.now();
                long time = Duration.between(start, finish).toMillis();
                responseMap.put("life-time", time);
            }
            ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(isTestServer, serverId);
            start = Instant.now();
            try {
                clickboxRestApiService.getDomainNames();
                responseMap.put("clickbox", true);
            } catch (Exception e) {
                // A failure caused by UnknownHostException is logged but still reported as up.
                if (e.getCause() instanceof UnknownHostException) {
                    logger.error(e.getMessage());
                    responseMap.put("clickbox", true);
                } else {
                    logger.error("moduleAlive - chyba při ověření dostupnosti serveru CLICKBOX ({} {}): {}", serverId, isTestServer ? "TEST" : "PROD", e.getMessage());
                    responseMap.put("clickbox", false);
                }
            } finally {
                Instant finish = Instant.now();
                long time = Duration.between(start, finish).toMillis();
                responseMap.put("clickbox-time", time);
            }
            try {
                // The config path is included for diagnostics; when it cannot be determined an
                // empty string is stored.
                responseMap.put("config", Objects.requireNonNull(Config.getClickboxConfigPath()).toString());
            } catch (Exception e) {
                responseMap.put("config", "");
            }
            NevilCCRestApiService nevilCCRestApiService = initNevilCCRestApiService(isTestServer);
            start = Instant.now();
            try {
                ResponseEntity<String> serverStatusNCC = nevilCCRestApiService.serverStatus();
                if (serverStatusNCC.getStatusCode().is2xxSuccessful()) {
                    responseMap.put("nevilcc", true);
                } else {
                    responseMap.put("nevilcc", false);
                }
            } catch (Exception e) {
                logger.error("moduleAlive - chyba při ověření dostupnosti serveru NCC ({}): {}", isTestServer ? "TEST" : "PROD", e.getMessage());
                responseMap.put("nevilcc", false);
            } finally {
                Instant finish = Instant.now();
                long time = Duration.between(start, finish).toMillis();
                responseMap.put("nevilcc-time", time);
            }
            responseMap.put("timestamp", LocalDateTime.now().toString());
            responseMap.put("profile", isTestServer ? "test" : "prod");
            // The version is cut at its last hyphen when one appears after the first character.
            // Example: "1.2-3" becomes "1.2", while "1.2" stays as it is.
            responseMap.put("version", version.lastIndexOf("-") > 0 ? version.substring(0, version.lastIndexOf("-")) : version);
            responseMap.put("domain", serverId);
            json = new Gson().toJson(responseMap);
        }
        Path logsDir = Paths.get(Config.getServerPath(), "data", "clickbox", "logger");
        try {
            if (!Files.exists(logsDir)) {
                Files.createDirectory(logsDir);
            }
            // One file per server and environment, for example module-alive-test-de, overwritten
            // on each write, so it always holds the latest snapshot.
            Path moduleAliveLogFile = Paths.get(logsDir.toString(), isTestServer ? String.format("module-alive-test-%s", serverId) : String.format("module-alive-%s", serverId));
            if (Objects.nonNull(json)) {
                Files.write(moduleAliveLogFile, json.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            logger.error("moduleAlive - chyba při zápisu logu" + e.getMessage());
        }
    }

    /**
     * Appends one response-time sample for "life", "clickbox" or any other name, which is treated
     * as NCC, to a daily CSV named yyyyMMdd.<server>.csv. Only production is probed. A sample is
     * written only when both start and finish were recorded, so failed calls leave no line.
     */
    private void doLogServerResponseTime(String server, String serverId) {
        // Example: a call on a day written 20240102 for "ncc" writes to 20240102.ncc.csv.
        String fileName = String.format("%s.%s.csv", DateTime.now().toString("yyyyMMdd"), server);
        Path logsDir = Paths.get(Config.getServerPath(), "data", "clickbox", "logger");
        Path logFile = Paths.get(logsDir.toString(), fileName);
        if (!Files.exists(logsDir)) {
            try {
                Files.createDirectory(logsDir);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        Instant start = null;
        Instant finish = null;
        try {
            // For LIFE, the timer starts after the shell is created, so only the version call
            // itself is measured.
            if (server.equalsIgnoreCase("life")) {
                try {
                    ShellService shellService = initShellService(false);
                    Shell primaryShell = shellService.newShell(null, Config.createProxyForShell());
                    start = Instant.now();
                    try {
                        primaryShell.getCatalogService().getVersion();
                        finish = Instant.now();
                    } finally {
                        primaryShell.dispose();
                    }
                } catch (Exception ignore) {
                }
            } else if (server.equalsIgnoreCase("clickbox")) {
                try {
                    ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(false, serverId);
                    start = Instant.now();
                    clickboxRestApiService.getDomainNames();
                    finish = Instant.now();
                } catch (Exception ignore) {
                }
            } else {
                try {
                    NevilCCRestApiService nevilCCRestApiService = initNevilCCRestApiService(false);
                    start = Instant.now();
                    nevilCCRestApiService.serverStatus();
                    finish = Instant.now();
                } catch (Exception ignore) {
                }
            }
        } catch (Exception ignore) {
        } finally {
            // The line format is "dd/MM/yyyy HH:mm:ss;<millis>"; write errors are ignored.
            if (Objects.nonNull(start) && Objects.nonNull(finish)) {
                long time = Duration.between(start, finish).toMillis();
                DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                Date date = new Date();
                String content = df.format(date) + ";" + time;
                try {
                    Files.write(logFile, (content + LINE_SEPARATOR).getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Opens a ServletLookup just long enough to resolve the data source for one AIS url and type,
     * then destroys it.
     */
    private DataSource getDataSource(String aisUrl, String aisType) throws SQLException {
        ServletLookup servletLookup = new ServletLookup();
        servletLookup.init();
        DataSource dataSource = servletLookup.getDataSourceFromUrlType(aisUrl, aisType);
        servletLookup.destroy();
        return dataSource;
    }

    /**
     * Returns a job's period in passes. It reads the timer section entry named after the lowercase
     * enum name. An empty or non-numeric value uses the default of 5 for CLICKBOX, 15 for NCC and
     * 60 otherwise; the value is clamped to 1..120 and doubled, because two 30-second passes make
     * a minute.
     */
    private Integer getServiceTimer(ServiceTypes serviceType) {
        int rate;
        String timer = Config.getConfigVariable(clickboxConfigPath, "timer", serviceType.name().toLowerCase());
        if (serviceType.equals(ServiceTypes.CLICKBOX)) {
            try {
                rate = timer.isEmpty() ? 5 : Integer.parseInt(timer);
            } catch (NumberFormatException e) {
                rate = 5;
            }
        } else if (serviceType.equals(ServiceTypes.NCC)) {
            try {
                rate = timer.isEmpty() ? 15 : Integer.parseInt(timer);
            } catch (NumberFormatException e) {
                rate = 15;
            }
        } else if (serviceType.equals(ServiceTypes.GRINDER)) {
            try {
                rate = timer.isEmpty() ? 60 : Integer.parseInt(timer);
            } catch (NumberFormatException e) {
                rate = 60;
            }
        } else if (serviceType.equals(ServiceTypes.DISTRIBUTOR)) {
            try {
                rate = timer.isEmpty() ? 60 : Integer.parseInt(timer);
            } catch (NumberFormatException e) {
                rate = 60;
            }
        } else {
            rate = 60;
        }
        // Clamp example: "0" becomes 1 and then 2 passes; "500" becomes 120 and then 240 passes,
        // about two hours.
        if (rate < 1) {
            rate = 1;
        }
        if (rate > 120) {
            rate = 120;
        }

        rate = rate * 2;

        return rate;
    }

    private Institutions createInstitutionFromConfig(Path institutionConfig) {
        Institutions institution = new Institutions();
        institution.setCgmnumber(Config.getConfigVariable(institutionConfig, "institution", "cgmnumber"));
        institution.setVxinstitutionuid(Config.getConfigVariable(institutionConfig, "institution", "vxinstitutionuid"));
        institution.setInstitutionkey(Config.getConfigVariable(institutionConfig, "institution", "institutionkey"));
        institution.setEmail(Config.getConfigVariable(institutionConfig, "institution", "email"));
        institution.setLanguage(Config.getConfigVariable(institutionConfig, "institution", "language"));
        institution.setTest(Boolean.parseBoolean(Config.getConfigVariable(institutionConfig, "institution", "test")));
        return institution;
    }

    /**
     * Checks LIFE and the remote server. Without a central server it creates a shell, asks for the
     * catalog version, disposes the shell and calls getDomainNames, and any exception gives false.
     * With a central server the answer of its life-clickbox-alive endpoint decides, and exceptions
     * from that call propagate.
     */
    private boolean isLifeAndClickboxAlive(ShellService shellService, ClickboxRestApiService clickboxRestApiService, boolean isTestServer) {
        if (centralServer.equals("")) {
            try {
                Shell primaryShell = shellService.newShell(null, Config.createProxyForShell());
                //Check LIFE
                try {
                    primaryShell.getCatalogService().getVersion();
                } finally {
                    primaryShell.dispose();
                }
                //Check CLICKBOX
                clickboxRestApiService.getDomainNames();
                return true;
            } catch (Exception e) {
                logger.error(e.getMessage());
                return false;
            }
        } else {
            ResponseEntity<String> response = callCentralLifeClickboxAlive(isTestServer);
            return response.getStatusCode().is2xxSuccessful();
        }
    }

    /**
     * Synchronises institution config files with the institutions table of one database. Files of
     * institutions not yet active are reactivated or inserted. Active institutions that are listed
     * in clickbox.config but have no file left are deactivated and cleaned. Errors are logged and
     * end the sync for this database.
     */
    private void checkIfConfigIsAvailable(RepositoryBase repositoryBase, String dbId) {
        // The same flag is used by checkStatusOfInstitutionsWithConfig, so the repair below runs
        // at most once per database and process, whichever method reaches it first.
        if (Objects.isNull(fixedInboxOutboxServerId.get(dbId))) {
            fixedInboxOutboxServerId.put(dbId, false);
        }
        if (!fixedInboxOutboxServerId.get(dbId)) {
            //Oprava prázdného TEST u institucí
            repositoryBase.updateInstitutionsNullTest();
            //Doplnění serveru de u INBOX bez serveru
            repositoryBase.updateInboxNullServer("de");
            //Doplnění serveru de u OUTBOX bez serveru
            repositoryBase.updateOutboxNullServer("de");
            fixedInboxOutboxServerId.put(dbId, true);
        }
        try {
            // Only active institutions that also have a config entry in clickbox.config are
            // counted as active here.
            List<Institutions> institutions = repositoryBase.getInstitutionsAllActive();
            List<String> activeInstitutions = new ArrayList<>();
            if (!institutions.isEmpty()) {
                institutions.forEach(institution -> {
                    if (!Config.getConfigVariable(Config.getClickboxConfigPath(), "config", institution.getVxinstitutionuid())
                            .isEmpty()) {
                        activeInstitutions.add(institution.getVxinstitutionuid());
                    }
                });
            }
            // Every *.config file beside clickbox.config, except clickbox.config itself, is
            // treated as one institution, named by the file name without extension.
            try (Stream<Path> list = Files.list(Objects.requireNonNull(Config.getClickboxConfigPath()).getParent())) {
                list.filter(file -> !file.getFileName().toString().equals("clickbox.config"))
                        .filter(file -> file.getFileName().toString().endsWith(".config"))
                        .forEach(file -> {
                            String fileName = FilenameUtils.removeExtension(String.valueOf(file.getFileName()));
                            try {
                                // Files of institutions already active need no work; they are only
                                // struck off the list below.
                                if (!activeInstitutions.contains(fileName)) {
                                    Map<String, String> variablesByName = Config.getConfigVariablesByName(file, "institution");
                                    Map<String, String> dirsByName = Config.getConfigVariablesByName(file, "dir");
                                    String cgmNumber = variablesByName.get("cgmnumber");
                                    String id = variablesByName.get("vxinstitutionuid");
                                    String key = variablesByName.get("institutionkey");
                                    String email = variablesByName.get("email");
                                    String test = variablesByName.get("test");
                                    String sapId = variablesByName.get("sapid");
                                    String tarif = variablesByName.get("tarif");
                                    String inbox = dirsByName.get("inbox");
                                    String outbox = dirsByName.get("outbox");

                                    // A missing test value is treated as "true", so such an
                                    // institution runs against the test environment.
                                    if (Objects.isNull(test)) {
                                        test = "true";
                                    }

                                    // Institution key and email are both required; without them
                                    // the file is only logged.
                                    if (Objects.nonNull(key) && Objects.nonNull(email)) {
                                        String language = variablesByName.get("language");
                                        if (Objects.isNull(language)) {
                                            // Without a language entry, the JVM's user.language is
                                            // used.
                                            language = System.getProperty("user.language");
                                        }
                                        // A uid already in the table is re-listed in
                                        // clickbox.config and set active; an unknown uid gets a
                                        // default config file written and a new active row.
                                        if (!repositoryBase.getInstitutionByUID(id).isEmpty()) { //Existuje v DB - změnit status
                                            Config.addInstitutionToClickboxConfigFile(id);
                                            repositoryBase.updateInstitutionStatus(id, true);
                                        } else { //Neexistuje v DB - vytvořit
                                            Config.createInstitutionDefaultConfigFile(sapId, cgmNumber, id, key, email, language, test, inbox, outbox, tarif);
                                            Institutions institution = new Institutions();
                                            institution.setSapid(sapId);
                                            institution.setCgmnumber(cgmNumber);
                                            institution.setVxinstitutionuid(id);
                                            institution.setInstitutionkey(key);
                                            institution.setEmail(email);
                                            institution.setLanguage(language);
                                            institution.setActive(true);
                                            institution.setTest(Boolean.parseBoolean(test));
                                            repositoryBase.addToInstitutions(institution);
                                        }
                                    } else {
                                        logger.error("Nenalezen institutionKey/Email v configu instituce " + id);
                                    }
                                }
                                // Striking the name off leaves only active institutions without a
                                // config file in the list, and those are deactivated just below.
                                activeInstitutions.remove(fileName);
                            } catch (IllegalArgumentException ignore) {
                            }
                        });
            }
            //Existuje v DB ale neexistuje již config - změnit status
            if (!activeInstitutions.isEmpty()) {
                // Example: active A and B with config entries and files A.config and C.config
                // leave only B here, so B is set inactive and cleaned.
                activeInstitutions.forEach(id -> {
                    repositoryBase.updateInstitutionStatus(id, false);
                    String cleanStatus = ClickboxService.cleanInstitution(id);
                    if (Objects.nonNull(cleanStatus)) {
                        logger.error(cleanStatus);
                    }
                });
            }
        } catch (Exception e) {
            logger.error("Chyba při ověřování configu - " + e.getMessage());
        }
    }

    /**
     * Like checkIfConfigIsAvailable, but lighter and run on every pass for each schema database.
     * Every active institution counts, whether or not clickbox.config lists it. Files of inactive
     * institutions are added to clickbox.config and reactivated when a row exists; no rows or
     * files are created. Active institutions without a file are deactivated and cleaned.
     */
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
                                    // A missing config_<uid> key in the cached clickbox.config
                                    // variables means the file is not yet registered, so it is
                                    // added.
                                    if (!clickboxConfigVariables.containsKey(String.format("config_%s", fileName))) {
                                        Config.addInstitutionToClickboxConfigFile(fileName);
                                    }

                                    if (!repositoryBase.getInstitutionByUID(fileName).isEmpty()) {
                                        repositoryBase.updateInstitutionStatus(fileName, true);
                                    }
                                }

                                // As in checkIfConfigIsAvailable, what is left after this loop are
                                // active institutions with no file.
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

    /**
     * Logs one institution in on one server and keeps its remote state aligned. The institution's
     * SSO folder is cleaned first, then loginUser supplies a session. Returns the session user, or
     * null when the institution is inactive, cannot log in, is deactivated by tariff, or is not
     * yet activated and lacks credentials. All exceptions are logged and give null.
     */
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

            // loginUser reuses a cached session while it is valid and only logs in again near
            // expiry, so calling this method each pass is cheap.
            user = loginUser(loginInstitutionRequest, lifeSdkProperties, lifeSdkService, shellService, institutionService, clickboxRestApiService, serverId);

            if (Objects.nonNull(user)) {
                // Already activated institutions get property sync and NCC checks; the else branch
                // below finishes a pending activation instead.
                if (institution.isClickboxActivated()) {
                    // The NCC checks run only on NCC ticks of the In pass and never with noNcc.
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
                                    // A tariff value of "99" marks the institution as deactivated;
                                    // such an institution is cleaned and gets null at the end of
                                    // this branch.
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
                    // The full property sync runs only when this institution has no entry in
                    // versionUsers, or has no cgmnumber.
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
                                // The listed properties are overwritten in the local copy with
                                // their wanted values, and flags record whether anything differed,
                                // which decides between update, create or nothing.
                                if (property.getProperty().equalsIgnoreCase("delivery")) {
                                    enableDelivery = property.getValue().equals("1");
                                    isDeliverySet = true;

                                    property.setValue("1");
                                }

                                if (property.getProperty().equalsIgnoreCase("version")) {
                                    // Only a value different from cgmSrvVersion asks for an
                                    // update; the value is overwritten either way.
                                    updateVersion = !property.getValue().equals(cgmSrvVersion);
                                    hasVersion = true;

                                    property.setValue(cgmSrvVersion);
                                }

                                if (property.getProperty().equalsIgnoreCase("activationdate")) {
                                    hasActivationDate = true;

                                    // The activation date is replaced only when the session knows
                                    // one, meaning not the literal "null", and it differs from the
                                    // stored value.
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

                                // customerdata "2" is the wanted value. A missing property leaves
                                // hasEmptyCustomerData true; a present one with another value
                                // leaves hasCustomerData false.
                                if (property.getProperty().equalsIgnoreCase("customerdata")) {
                                    hasCustomerData = property.getValue().equals("2");

                                    property.setValue("2");

                                    hasEmptyCustomerData = false;
                                }

                                if (property.getProperty().equalsIgnoreCase("sapid")) {
                                    sapId = property.getValue();
                                }

                                // The tariff check here also runs outside NCC ticks, so a
                                // deactivation by tariff "99" is noticed on any pass that does the
                                // full sync.
                                if (property.getProperty().equalsIgnoreCase("tarif")) {
                                    isDeactivated = property.getValue().equals("99");
                                    tarif = property.getValue();
                                }

                                listOfProperties.add(property);
                            }

                            // delivery must end up "1": an existing property with another value
                            // turns on the update, and a missing one is created.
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

                            // The version is recorded before pushing; if the push throws, the
                            // entry is removed again so the sync reruns on the next pass.
                            versionUsers.put(institution.getCgmnumber(), cgmSrvVersion);

                            // A present version property is updated when the version or the AIS
                            // type changed; a missing one is created.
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

                            // Customer data is sent to NCC when the property is missing or not
                            // "2", unless noNcc is set. Only after NCC accepts it is the property
                            // created when missing, or the update turned on when it had another
                            // value.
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

                            // Changed existing properties are pushed in one update call with the
                            // whole list, and missing ones in one create call.
                            try {
                                if (updateProperties) {
                                    clickboxRestApiService.updateClickboxProperties(listOfProperties, user.getJSessionId(), institution.getLanguage());
                                }

                                if (!listOfNewProperties.isEmpty()) {
                                    clickboxRestApiService.createClickboxProperties(listOfNewProperties, user.getJSessionId(), institution.getLanguage());
                                }
                            } catch (Exception exception) {
                                versionUsers.remove(institution.getCgmnumber());
                            }

                            // For an active tariff, a remote SAP id that is non-empty and differs
                            // from the config file is written to the config file and the table.
                            if (!isDeactivated) {
                                String configSapId = institutionConfigVariables.get("institution_sapid");

                                if (!sapId.isEmpty() && !sapId.equals(configSapId)) {
                                    Config.modifyConfigProperty(institutionConfig, "institution", "sapid", sapId);
                                    aisInfoDto.getRepositoryBase().updateInstitutionSapId(sapId, institution.getCgmnumber());
                                }
                            }

                            String configTarif = institutionConfigVariables.get("institution_tarif");

                            // A non-empty remote tariff that differs from the config file is
                            // written to it.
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
                    // Activation path: LIFE registration and activation are marked with the
                    // current time if not set yet, and superpinCreated is always set.
                    if (!institution.isLifeRegistered()) {
                        institution.setLifeRegistered(true);
                        institution.setLifeRegistrationDate(LocalDateTime.now());
                    }

                    if (!institution.isLifeActivated()) {
                        institution.setLifeActivated(true);
                        institution.setLifeActivationDate(LocalDateTime.now());
                    }

                    institution.setSuperpinCreated(true);

                    // A null or empty JWT means the login is incomplete, so nothing is saved and
                    // null is returned.
                    if (Objects.isNull(user.getJwtToken())) {
                        return null;
                    } else if (user.getJwtToken().isEmpty()) {
                        return null;
                    } else {
                        aisInfoDto.getRepositoryBase().updateInstitutions(institution);

                        // Working credentials on the session mean activation can be completed:
                        // metadata and protocol are cleared, the institution is marked
                        // clickbox-activated and active, and the row is saved a second time.
                        if (Objects.nonNull(user.getWorkingCredentials())) {
                            String registrationMetadata = "";

                            if (Objects.nonNull(institution.getRegistrationMetadata())) {
                                // The stored registration metadata is Base64 of a JSON object; it
                                // is decoded before the fields are cleared so it can still be sent
                                // below.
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

                            // The metadata is pushed to the remote server, with uid, key and
                            // activation date added; failures are ignored.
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

    /**
     * Handles every queued entry of this database by type: C requests a resync, M and D send
     * messages, R changes read state, G refreshes the participant directory, T changes tariff, O
     * changes organisation data and W records delivery. Unknown types are deleted at once.
     * Handlers that fail leave their entry for the next Out pass.
     */
    private void doQueue(RepositoryBase repositoryBase, AisInfoDto aisInfoDto) {
        List<Queue> queueList = repositoryBase.getQueueAll();

        // Nothing is taken from the queue while a configured central server does not answer.
        if (!queueList.isEmpty() && checkCentralServerIfNeeded()) {
            queueList.forEach(queue -> {
                // A queued message sets runDownloadOut to 1, so the outbox download later in this
                // same Out pass reflects the sent message.
                if (queue.getType().equals("M")) runDownloadOut = 1;
                // Tariff and organisation changes set runNCC to -60, which postpones the In pass's
                // NCC checks by 61 passes, about half an hour.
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
                        // G, T, O and W entries are deleted only when their handler returns true;
                        // M, D, R and C handlers delete their own entries.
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

    /**
     * Records a delivery for an outbox message and reports it to the remote server. The request
     * JSON carries reference, timestamp, institution, aisurl and aistype. Returns true, so the W
     * entry is deleted, once a matching outbox row was found; it returns false, keeping the entry,
     * when the user is not logged in, no row matches or an exception occurs.
     */
    private boolean updateWaitingDeliveryNote(RepositoryBase repositoryBase, byte[] request) {
        try {
            Map<String, String> deliveryNoteRequest = (new Gson()).fromJson(new String(request), Map.class);
            OutboxInfo outboxInfo = new OutboxInfo();
            outboxInfo.setStatus(OutboxStatus.DELIVERED);
            outboxInfo.setReference(deliveryNoteRequest.get("reference"));
            outboxInfo.setStatusDate(LocalDateTime.parse(deliveryNoteRequest.get("timestamp")));

            // The test flag comes from the cached institution variables filled by run, so this
            // handler depends on that cache holding the institution.
            Map<String, String> institutionConfigVariables = this.institutionsConfigVariables.get(deliveryNoteRequest.get("institution"));

            boolean isTestServer = Boolean.parseBoolean(institutionConfigVariables.get("institution_test"));

            List<Outbox> referencedOutboxes = repositoryBase.getOutboxAnyReference(outboxInfo.getReference());

            // The message's server is taken from the first outbox row with this reference, falling
            // back to the master server.
            String serverId = referencedOutboxes.isEmpty() ? clickboxMasterServerId : referencedOutboxes.get(0).getServer();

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

                    // The DELIVERED info is stored before the remote status update, and a failure
                    // of that update does not undo it.
                    repositoryBase.addToOutboxInfo(outboxInfo, outboxList.get(0).isDasta());

                    try {
                        MailUserMappingDto[] mailStatus = clickboxRestApiService.getMailStatus(user.getJSessionId(), outboxInfo.getReference());

                        if (Objects.nonNull(mailStatus) && mailStatus.length > 0) {
                            MailUserMappingDto mailUserMappingDto = mailStatus[0];

                            // The entry updated is the first status entry, or the second one when
                            // the first is the RECEIVER entry.
                            if (mailUserMappingDto.getType().equals(SecureMailType.RECEIVER)) {
                                mailUserMappingDto = mailStatus[1];
                            }

                            // The service status is written as "delivered@" followed by the
                            // delivery timestamp.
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

    /**
     * Applies an organisation change from an O queue entry. It requires LIFE, the remote server
     * and NCC to be up and the institution to be logged in on the master server. Changed ico,
     * sapid, tenantsapid or zarizeni values are copied into the remote properties. A SAP id or ico
     * change is first reported to NCC as a CREATE request, then the properties are pushed. Returns
     * true when done or when nothing changed.
     */
    private boolean changeOrganization(final byte[] request) {

        try {
            final Gson gson = new Gson();
            OrganisationChangeRequest organisationChangeRequest = gson.fromJson(new String(request), OrganisationChangeRequest.class);

            // The institution's config path is read from the config section of clickbox.config and
            // resolved against the server path.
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
                        // Empty or null values in the request leave the matching property
                        // unchanged.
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

                        // A changed zarizeni is pushed to the remote properties but does not
                        // trigger the NCC report.
                        if (property.getProperty().equalsIgnoreCase("zarizeni") && !ServerUtils.isNullOrEmpty(organisationChangeRequest.getZarizeni())) {
                            String value = property.getValue();
                            if (!value.equals(organisationChangeRequest.getZarizeni())) {
                                property.setValue(organisationChangeRequest.getZarizeni());
                                hasChangedProperty = true;
                                logger.info("Změna názvu zařízení " + value + "->" + organisationChangeRequest.getZarizeni());
                            }
                        }

                        // The current remote tariff is carried into the NCC request.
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
                    // The corporate account SAP id is the new one, or the old one when no new one
                    // is given. The tenant SAP id is the given tenant id, else the new SAP id.
                    // Example: newsapid "S2" and no tenantsapid give "S2" for both.
                    dataStorageRequest.setCorporateAccountSapId(ServerUtils.isNullOrEmpty(organisationChangeRequest.getNewsapid()) ? organisationChangeRequest.getOldsapid() : organisationChangeRequest.getNewsapid());
                    dataStorageRequest.setTenantSapId(ServerUtils.isNullOrEmpty(organisationChangeRequest.getTenantsapid()) ? organisationChangeRequest.getNewsapid() : organisationChangeRequest.getTenantsapid());
                    boolean result = contractService.changeTarif(nevilCCRestApiService, dataStorageRequest);
                    if (!result) {
                        logger.error(String.format("changeOrganisation - Nepodařilo se odeslat změnu tarifu na NCC pro %s", organisationChangeRequest.getInstitution()));
                        return false;
                    }
                }
                // Properties are pushed only after NCC accepted the change, so a failed NCC call
                // leaves remote properties untouched and the entry stays queued.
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
        // Builds a CREATE request from the remote properties icz, ico, sapid, tenantsapid, tarif
        // and communicationemail. It adds a signature block with empty subject fields, a fixed
        // validTo and empty fingerprint, issuer and serial, then sends it through ContractService.
        // On success the tariff is written into <uid>.config beside clickbox.config when that file
        // exists.
        DataStorageRequest dataStorageRequest = new DataStorageRequest();
        String sapId = "";
        String tenantSapId = "";

        for (ClickboxPropertyDto clickboxPropertyDto : properties) {
            if(clickboxPropertyDto.getProperty().equalsIgnoreCase("icz")) {
                // Example: "[A, B,C]" loses its brackets and is split on commas with surrounding
                // spaces into A, B and C.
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

        // Without a tenant SAP id the corporate SAP id is used for both.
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


    /**
     * Applies a tariff change from a T queue entry, given as a DataStorageRequest. It needs LIFE,
     * the remote server and NCC up and a logged-in session on the master server. A differing
     * remote tariff is replaced and pushed and the config file updated. The request is then always
     * sent to NCC, and tariff "99" cleans the institution afterwards.
     */
    private boolean createOrUpdateTarif(final byte[] request) {

        try {
            final Gson gson = new Gson();
            DataStorageRequest dataStorageRequest = gson.fromJson(new String(request), DataStorageRequest.class);

            // The config path for the request's LIFE uid comes from clickbox.config, as in
            // changeOrganization.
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

                        // For UPDATE requests the icz, ico and communication email are filled from
                        // the remote properties; CREATE requests keep the values they came with.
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

                // Example: request tariff "3" against remote "1" logs 1 -> 3, pushes the list with
                // tariff 3 and writes tarif 3 to the config file. An equal tariff skips this and
                // only informs NCC.
                if (!dataStorageRequest.getTarif().equals(tarif))  {
                    logger.info("Změna tarifu: " + tarif + " -> " + dataStorageRequest.getTarif());
                    clickboxRestApiService.updateClickboxProperties(listOfProperties, user.getJSessionId(), language);

                    if (Files.exists(institutionConfig)) {
                        Config.modifyConfigProperty(institutionConfig, "institution", "tarif", dataStorageRequest.getTarif());
                    }
                }

                // The timestamp is refreshed right before sending, so NCC sees the send time
                // rather than the time of queueing.
                dataStorageRequest.setTimestamp(LocalDateTime.now().toString());

                boolean result = contractService.changeTarif(nevilCCRestApiService, dataStorageRequest);
                if (!result) {
                    logger.error(String.format("changeTarif - Nepodařilo se odeslat změnu tarifu na NCC pro %s", dataStorageRequest.getLifeInstitutionUid()));
                    return false;
                }

                if(dataStorageRequest.getTarif().equals("99")) {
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

    /**
     * Marks a message read or unread on the remote server from an R queue entry. The server is
     * that of the inbox row with the request's reference, or the master. On success the inbox read
     * dates are updated and the entry deleted; an empty status list also deletes it. Failures
     * count in failedAttempts, and the third failure deletes the entry.
     */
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

            // Lookups of the inbox row use the institution's email together with the reference.
            String serverId = clickboxMasterServerId;
            List<Institutions> requestInstitutions = repositoryBase.getInstitutionByUID(sendMailRequest.getVxinstitutionuid());
            if (!requestInstitutions.isEmpty()) {
                List<Inbox> referencedInboxes = repositoryBase.getInboxByReference(institution.getEmail(), sendMailRequest.getReference());
                if (!referencedInboxes.isEmpty()) {
                    serverId = referencedInboxes.get(0).getServer();
                }
            }

            final ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(institution.isTest(), serverId);

            LoggedUserDto user = loggedUserService.getLoggedUser(serverId, sendMailRequest.getVxinstitutionuid());
            // A missing session counts as a failed attempt. Example: the first three passes
            // without a session give counts 1, 2 and 3, and at 3 the entry is deleted and its
            // count cleared.
            if (Objects.isNull(user)) {
                logger.error(String.format("Změna stavu přečtení ID: %s - nelze odeslat, instituce %s není aktivována/přihlášena", id, sendMailRequest.getVxinstitutionuid()));
                int idFailedAttempts = failedAttempts.getOrDefault(id, 0);
                failedAttempts.put(id, ++idFailedAttempts);
                if (idFailedAttempts >= 3) {
                    repositoryBase.deleteFromQueue(id);
                    failedAttempts.remove(id);
                }
                return;
            }
            MailUserMappingDto[] mailStatus = clickboxRestApiService.getMailStatus(user.getJSessionId(), sendMailRequest.getReference());
            // Only the first status entry is changed: it is marked read and given the current time
            // as read date when it had none.
            if (mailStatus.length > 0) {
                MailUserMappingDto mailUserMappingDto = mailStatus[0];
                mailUserMappingDto.setRead(true);
                if (Objects.isNull(mailUserMappingDto.getReadDate())) {
                    mailUserMappingDto.setReadDate(Instant.now().toString());
                }

                // Pokud je nastaven příkaz na odnačtení, tak změnu stavu přečtení na unread/odnačteno
                boolean setUnread = false;
                // A request of type "unread", in any case, turns the change around: read false, no
                // read date, and the inbox read dates are cleared instead of set.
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
        } catch(Exception e) {
            logger.error("updateReadStatus - chyba při změně statusu zprávy: " + e.getMessage());
            int idFailedAttempts = failedAttempts.getOrDefault(id, 0);
            failedAttempts.put(id, ++idFailedAttempts);

            if(idFailedAttempts >= 3) {
                repositoryBase.deleteFromQueue(id);
                failedAttempts.remove(id);
            }
        }
    }

    /**
     * Runs the send and receive work for every configured institution on one server. Institutions
     * whose config file is missing or fails checkConfigProperties are skipped. Work happens only
     * when the institution has a row and a session on this server; nothing runs while a configured
     * central server does not answer.
     */
    private void doSendAndReceive(final AisInfoDto aisInfoDto, final boolean isOut, final Map<String, String> institutionConfigs, final String serverId) {
        if (!institutionConfigs.isEmpty()) {
            if (!checkCentralServerIfNeeded()) return;

            institutionConfigs.forEach((institutionId, configPath) -> {
                final Path institutionConfigPath = Paths.get(Config.getServerPath(), configPath);

                if (!Files.exists(institutionConfigPath) || !checkConfigProperties(institutionsConfigVariables.get(institutionId), institutionConfigPath)) {
                    return;
                }

                List<Institutions> institutions = aisInfoDto.getRepositoryBase().getInstitutionByUID(institutionId);
                // The server must have at least one logged user and this institution must have its
                // own session there; institutions without one wait for checkInstitutionStatus to
                // log them in.
                if (!institutions.isEmpty() && Objects.nonNull(loggedUserService.getServerLoggedUsers().get(serverId))) {
                    LoggedUserDto loggedUser = loggedUserService.getLoggedUser(serverId, institutionId);
                    if (Objects.nonNull(loggedUser)) {
                        doInstitutionSendAndReceive(aisInfoDto, institutions.get(0), institutionsConfigVariables.get(institutionId), loggedUser, isOut, serverId, institutionConfigPath);
                    }
                }
            });
        }
    }

    /**
     * Sends one queued message. The JSON request becomes the mail body with DASTA reports rendered
     * as HTML and an attachment list. skey, skeyatt and rkey travel as keys; D entries pass none
     * of them. On success the entry is deleted, MEDICUS status updated, a W entry queued if needed
     * and attachment and DASTA rows stored. Failures log, update MEDICUS where used and count
     * towards deletion after three tries.
     */
    private void sendMessage(RepositoryBase repositoryBase, long id, byte[] request, byte[] skey, byte[] skeyatt, byte[] rkey, AisInfoDto aisInfoDto) {
        // serverId is kept outside the try so the error handler can evict the session on the
        // server actually used.
        String serverId = clickboxMasterServerId;
        List<Institutions> institutions = new ArrayList<>();
        try {
            AtomicBoolean isDasta = new AtomicBoolean(false);
            try {
                SendMailRequest sendMailRequest = (new Gson()).fromJson(new String(request), SendMailRequest.class);
                // Sender and receiver must contain "@"; otherwise the entry is deleted at once
                // without retries.
                if (!sendMailRequest.getSender().contains("@")) {
                    logger.error("Zpráva ID: " + id + " - Neplatný odesílatel: " + sendMailRequest.getSender());
                    repositoryBase.deleteFromQueue(id);
                    return;
                }
                if (!sendMailRequest.getReceiver().contains("@")) {
                    logger.error("Zpráva ID: " + id + " - Neplatný příjemce: " + sendMailRequest.getReceiver());
                    repositoryBase.deleteFromQueue(id);
                    return;
                }
                institutions = repositoryBase.getInstitutionByUID(sendMailRequest.getVxinstitutionuid());
                if (!institutions.isEmpty()) {
                    Institutions institution = institutions.get(0);
                    // The request's cgmnumber is looked up in the cached participant directory;
                    // when the entry has a clickbox version, the target server is derived from it,
                    // with the master as fallback.
                    Participant receiverInfo = ClickboxFileService.getParticipantInfo(sendMailRequest.getCgmnumber(), null, null, null, participantDirectoryFile);
                    if (Objects.nonNull(receiverInfo) && Objects.nonNull(receiverInfo.getClickbox()) && Objects.nonNull(receiverInfo.getClickbox().getVersion())) {
                        serverId = ServerUtils.getServerIdFromSrvVersion(receiverInfo.getClickbox().getVersion(), clickboxMasterServerId);
                    }
                    // When nothing is found in the directory, the master is used with enableTest
                    // set, and "cz" otherwise.
                    if (Objects.isNull(receiverInfo)) {
                        serverId = enableTest ? clickboxMasterServerId : "cz";
                    }
                    Path institutionConfig =
                            Paths.get(Config.getClickboxConfigPath().getParent().toString(), institution.getVxinstitutionuid() + ".config");
                    // A SAP id in the institution's config file can select a customer upload
                    // server from the distributor settings; this choice is made last, so it wins
                    // over the directory-based choice.
                    String sapId = Config.getConfigVariable(institutionConfig, "institution", "sapid");
                    if (Objects.nonNull(sapId)) {
                        DistributorClickboxServerSettings settings = DistributorUtils.getCustomerUploadSettings(sapId, distributorClickboxConfig);
                        if (Objects.nonNull(settings)) {
                            serverId = settings.getId();
                        }
                    }
                    // Without a session on the chosen server, the outbox row is marked ERROR and
                    // the entry stays queued for the next pass, without counting an attempt.
                    LoggedUserDto user = loggedUserService.getLoggedUser(serverId, sendMailRequest.getVxinstitutionuid());
                    if (Objects.isNull(user)) {
                        logger.error(String.format("Zpráva ID: %s - nelze odeslat, instituce %s není aktivována/přihlášena (%s)", id, sendMailRequest.getVxinstitutionuid(), serverId));
                        repositoryBase.updateOutboxStatus(sendMailRequest.getReference(), OutboxStatus.ERROR, LocalDateTime.now(), false);
                        return;
                    }
                    ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(institution.isTest(), serverId);
                    // Sender name and email from the request are written onto the cached session
                    // user object before sending.
                    user.setFirstName(sendMailRequest.getSenderfirstname());
                    user.setLastName(sendMailRequest.getSenderlastname());
                    user.setEmail(sendMailRequest.getSender());
                    AtomicReference<String> bodyText = new AtomicReference<>(sendMailRequest.getText());

                    Map<String, Map<String, Object>> parsedDastaMap = new HashMap<>();
                    List<String> attachmentFileNames = new ArrayList<>();
                    if (Objects.nonNull(sendMailRequest.getAttachments())) {
                        sendMailRequest.getAttachments().forEach(attachmentsRequest -> {
                            attachmentFileNames.add(attachmentsRequest.getFilename());
                            // Every attachment is parsed as DASTA; the parsed map is kept per file
                            // id so the storage step after sending does not parse again.
                            Map<String, Object> parsedDasta = ClickboxFileService.parseDasta(Paths.get(attachmentsRequest.getFilepath()), false);
                            parsedDastaMap.put(attachmentsRequest.getFileid(), parsedDasta);
                            if (Objects.nonNull(parsedDasta.get("report"))) {
                                isDasta.getAndSet(true);
                                boolean isDasta4 = false;
                                try {
                                    Report report = (new Gson()).fromJson(Converters.objectToJson(parsedDasta.get("report")), Report.class);
                                    // A report counts as version 4 when the second character of
                                    // its version string is "4"; any parse error leaves it false.
                                    isDasta4 = String.valueOf(report.getVersion().charAt(1)).equals("4");
                                }
                                catch (Exception ignored) { }

                                String htmlReport = new HtmlCreator().createHtmlBodyFromXsl(attachmentsRequest.getFilepath(), isDasta4);
                                if (!htmlReport.isEmpty()) {
                                    // A rendered report is appended to the body text, separated by
                                    // two line breaks when the body already has text.
                                    bodyText.getAndSet(bodyText.get().isEmpty() ? bodyText.get().concat(htmlReport) : bodyText.get().concat(HtmlCreator.addBr()).concat(HtmlCreator.addBr()).concat(htmlReport));
                                }
                            }
                        });
                    }
                    if (!attachmentFileNames.isEmpty()) {
                        // The HTML list of attachment file names always goes at the end of the
                        // body.
                        bodyText.getAndSet(bodyText.get().concat(HtmlCreator.createHtmlListOfAttachments(attachmentFileNames)));
                    }
                    sendMailRequest.setText(bodyText.get());
                    if (isDasta.get()) {
                        sendMailRequest.setType("dasta");
                    }

                    // The contact lookup also fills the cache, so the contact list read right
                    // after includes the receiver.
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
                            // MEDICUS gets status 11 when the receiver was not found in the
                            // participant directory and 13 when it was.
                            medicusConnector.updateMedinetOutByReference(sendMailRequest.getReference(), Objects.isNull(receiverInfo) ? 11 : 13, null);
                        }
                        LocalDateTime actDate = LocalDateTime.now();
                        // When the receiver was not in the directory and an skey was given, a W
                        // entry is queued with reference, send time, institution and AIS data,
                        // which updateWaitingDeliveryNote later turns into a delivery record.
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
                                // An attachment already stored under this reference and file id is
                                // not stored again, and neither is its DASTA row; a resend after a
                                // partial failure therefore does not duplicate rows.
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

                                    // Temporary attachment files are deleted only after a
                                    // successful send and storage.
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
                        // A non-2xx answer leaves the entry queued without counting an attempt, so
                        // it is retried on every Out pass; MEDICUS gets status 12 with the error
                        // text.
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
                // A NullPointerException inside the send is reported with status -1 to MEDICUS and
                // counts as one failed attempt.
                String errTxt = String.format("Chyba NPE při odesílání zpráv od %s (%s)",
                        institutions.isEmpty() ? null : institutions.get(0).getEmail(), e.getMessage());
                logger.error(errTxt);
                if (aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS")) {
                    MedicusConnector medicusConnector =
                            new MedicusConnector(aisInfoDto.getAisUrl());
                    SendMailRequest sendMailRequest = (new Gson()).fromJson(new String(request), SendMailRequest.class);
                    medicusConnector.updateMedinetOutByReference(sendMailRequest.getReference(), -1, errTxt);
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
                // Only these exact exception classes evict the session, so the next
                // checkInstitutionStatus logs in again; subclasses do not match.
                if (e.getClass().equals(HttpClientErrorException.class) || e.getClass().equals(UnauthorizedException.class)) {
                    loggedUserService.removeUserFromServerLoggedUsers(serverId, institutions.get(0).getVxinstitutionuid());
                }
            }
            if (aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS")) {
                MedicusConnector medicusConnector =
                        new MedicusConnector(aisInfoDto.getAisUrl());
                SendMailRequest sendMailRequest = (new Gson()).fromJson(new String(request), SendMailRequest.class);
                medicusConnector.updateMedinetOutByReference(sendMailRequest.getReference(), 12, errTxt);
            }
            int idFailedAttempts = failedAttempts.getOrDefault(id, 0);
            idFailedAttempts++;
            failedAttempts.put(id, idFailedAttempts);
            if (idFailedAttempts >= 3) {
                repositoryBase.deleteFromQueue(id);
                failedAttempts.remove(id);
            }
            // Setting runModuleAlive to 0 makes the next In pass write the module-alive files at
            // once.
            runModuleAlive = 0;
        }
    }

    /**
     * Runs one institution's file exchange on one server. The Out pass sends outbox files, and
     * standalone outgoing files, oldest first up to outbox_maxLoad, then downloads the outbox. The
     * In pass downloads inbox and cleans trash on CLICKBOX ticks. Each download starts from the
     * last timestamp stored for this server and institution and stores the one it returns.
     */
    private void doInstitutionSendAndReceive(final AisInfoDto aisInfoDto, final Institutions institution,
                                             final Map<String, String> institutionConfigVariables,
                                             final LoggedUserDto user, boolean isOut, String serverId, Path institutionConfigPath) {

        if (Objects.isNull(institution.getEmail())) {
            logger.error("Instituce " + institution.getVxinstitutionuid() + " nemá email");
            return;
        }

        // Seeds an empty contact list so the outbox senders below never get null.
        if (Objects.isNull(usersContacts.get(institution.getVxinstitutionuid()))) {
            usersContacts.put(institution.getVxinstitutionuid(), new ArrayList<>());
        }

        ClickboxService clickboxService = initClickboxService(institution.isTest(), serverId);
        ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(institution.isTest(), serverId);
        // One ClickboxFileService per call, bound to this database, environment and current
        // distributor settings.
        ClickboxFileService clickboxFileService = new ClickboxFileService(aisInfoDto,
                initShellService(institution.isTest()), institution.isTest(), centralServer, proxy,
                distributorClickboxConfig, clickboxMasterServerId, participantDirectoryFile);

        if (Objects.nonNull(user)) {
            // outbox_maxLoad defaults to 25 when empty and caps how many files one pass sends from
            // a folder.
            int outboxMaxLoad = clickboxConfigVariables.get("outbox_maxLoad").isEmpty() ?
                    25 : Integer.parseInt(clickboxConfigVariables.get("outbox_maxLoad"));
            // Outbox
            if (isOut) {
                // operace v ramci jedne instituce
                Path outboxPath = Paths.get(institutionConfigVariables.get("dir_outbox"));
                if (Files.exists(outboxPath)) {
                    if (standalone) logger.info("Outbox - UID {} ({}): kontrola adresáře pro odeslání...", institution.getVxinstitutionuid(), institution.getEmail());
                    try (Stream<Path> paths = Files.list(outboxPath)) {
                        // Regular files are sorted by last-modified time, oldest first, so
                        // messages leave in the order they were written.
                        List<Path> files = paths.filter(Files::isRegularFile).map(Path::toFile)
                                .collect(Collectors.toMap(Function.identity(), File::lastModified)).entrySet()
                                .stream().sorted(Entry.comparingByValue())
                                .map(Entry::getKey).map(File::toPath).collect(Collectors.toList());

                        if (!files.isEmpty()) {
                            logger.info(format("Outbox - nalezeno %s souborů pro odeslání v %s", files.size(), outboxPath));
                            // Example: with 30 files and maxLoad 25, the 25 oldest are sent and
                            // the other 5 wait for the next Out pass.
                            if (files.size() > outboxMaxLoad) {
                                for (int i = 0; i < outboxMaxLoad; i++) {
                                    if (!clickboxFileService.sendOutboxFile(institutionConfigVariables, files.get(i), user,
                                            null, usersContacts.get(institution.getVxinstitutionuid()))) {
                                        logger.error(format("Outbox - nelze odeslat %s (%s)", files.get(i), user.getEmail()));
                                        // The first file that cannot be sent throws, which stops
                                        // the batch; the catch below logs it and the outbox
                                        // download after the batch is skipped for this pass.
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

                            // The outbox is downloaded right after a non-empty batch, regardless
                            // of the CLICKBOX tick, so the sent messages are recorded at once.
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
                    // The outgoing section maps a sender email to a folder; files there are sent
                    // under that email, with the same ordering and limit as the outbox.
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

            // For a MEDICUS AIS the Out pass also runs doMedicus for the institution.
            if (aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS") && isOut) {
                clickboxFileService.doMedicus(institution, aisInfoDto, null, null, null,
                        null, clickboxService, clickboxRestApiService, false, clickboxMasterServerId);
            }

            // Inbox download runs on CLICKBOX ticks of the In pass only.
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
                    // Authorisation-type exceptions, matched by exact class, evict the session so
                    // the institution logs in again on the next pass.
                    if (e.getClass().equals(HttpClientErrorException.class) ||
                            e.getClass().equals(UnauthorizedException.class) || e.getClass().equals(ClickboxException.class)) {
                        loggedUserService.removeUserFromServerLoggedUsers(serverId, institution.getVxinstitutionuid());
                        logger.info(format("Odhlášení uživatele (%s): %s", user.getEmail(), e.getMessage()));
                    }
                }
            }

            // OUTBOX
            if (isOut && runDownloadOut == 1) {
                // The regular outbox download runs on CLICKBOX ticks of the Out pass, or on any
                // pass where doQueue set runDownloadOut to 1.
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
                // Trash cleanup shares the inbox schedule and removes delivery notes using its own
                // timestamp.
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

    /**
     * Stores the last-sync time for one server, institution and box, where box is "inbox",
     * "outbox" or "trash"; any other box id stores nothing. The inner map for a server is created
     * on first use.
     */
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

    /**
     * Returns the stored last-sync time, or null when nothing was stored for this server,
     * institution or box.
     */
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

    /**
     * Without a central server it returns true at once. Otherwise it POSTs to
     * /clickbox/central-alive and is true only for a 2xx answer; any exception is logged and gives
     * false.
     */
    private boolean checkCentralServerIfNeeded() {
        if (centralServer.isEmpty()) {
            return true;
        }

        try {
            RestTemplate restTemplate = ClickboxService.createRestTemplate(proxy);
            HttpHeaders httpHeaders = new HttpHeaders();
            // The Host header carries the host part of the central server URL, and Authorization
            // the shared token from AuthHeaders.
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

    /**
     * Asks the central server to log an institution in; the answer body is a LoggedInstitution as
     * JSON.
     */
    protected ResponseEntity<String> callCentralLoginInstitution(LoginInstitutionRequest loginInstitutionRequest, String lifeServer) {
        RestTemplate restTemplate = ClickboxService.createRestTemplate(proxy);
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("Host", URI.create(centralServer).getHost());
        httpHeaders.set("Authorization", AuthHeaders.getAuthToken());
        httpHeaders.set("Content-Type", "application/json");
        // Invoke is "-1" when the LIFE server address contains "int." and "1" otherwise.
        httpHeaders.set("Invoke", lifeServer.contains("int.") ? "-1" : "1");

        RequestEntity<LoginInstitutionRequest> entity = new RequestEntity<>(loginInstitutionRequest,
                httpHeaders, HttpMethod.POST, URI.create(centralServer + "/clickbox/institution-login").normalize());

        return restTemplate.exchange(entity, String.class);
    }

    /**
     * GETs /clickbox/life-clickbox-alive with the environment in the Invoke header; exceptions are
     * left to the caller.
     */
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

    /**
     * GETs /clickbox/central-reset-sessions on the central server with the same auth headers.
     */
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

    /**
     * POSTs /clickbox/module-alive; doModuleAlive stores the answer body as the health file.
     */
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

    /**
     * Logs an institution into LIFE when its shell is not yet logged in, then collects its JWT,
     * keys and activation date. An institution whose activation state is not ACTIVE is cleaned and
     * gives null. Any exception during the check or login gives null. The temporary activation
     * shell is always disposed.
     */
    public LoggedInstitution loginInstitution(LoginInstitutionRequest loginInstitutionRequest,
                                              LifeSdkProperties lifeSdkProperties,
                                              LifeSdkService lifeSdkService,
                                              ShellService shellService,
                                              InstitutionService institutionService) {
        // An institution whose shell is already logged in skips the activation check and login and
        // goes straight to reading its data.
        if (!shellService.isShellAvailableAndLoggedIn(loginInstitutionRequest.getVxinstitutionuid())) {
            Shell activationShell = shellService.newShell(null, Config.createProxyForShell());
            try {
                ActivationState activationState = activationShell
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
            } finally {
                activationShell.dispose();
            }
        }
        // Public, credential and private keys are returned Base64-encoded from their encoded form;
        // createLoggedUser decodes them again.
        LoggedInstitution loggedInstitution = new LoggedInstitution();
        loggedInstitution.setInstitutionUid(loginInstitutionRequest.getVxinstitutionuid());
        loggedInstitution.setJwtToken(lifeSdkService.getJwtToken(loginInstitutionRequest.getVxinstitutionuid()));
        loggedInstitution.setPublicKey(Base64.getEncoder().encodeToString(lifeSdkService.getPublicKey(loginInstitutionRequest.getVxinstitutionuid()).getEncoded()));
        loggedInstitution.setCredentialKey(Base64.getEncoder().encodeToString(lifeSdkService.getCredentialKey(loginInstitutionRequest.getVxinstitutionuid()).getEncoded()));
        loggedInstitution.setPrivateKey(Base64.getEncoder().encodeToString(lifeSdkService.getPrivateKey(loginInstitutionRequest.getVxinstitutionuid()).getEncoded()));
        loggedInstitution.setActivationDate(lifeSdkService.getActivationDate(loginInstitutionRequest.getVxinstitutionuid()));
        return loggedInstitution;
    }

    /**
     * Validates an institution's variables. Empty variables fail at once. Missing uid or key
     * entries and empty dir entries are collected as errors. Archive, error, outbox and inbox
     * folders that are set but missing are created, one level deep. A failure to create a folder
     * is logged and stops the remaining checks. Any collected error fails the check and is logged
     * with the file path.
     */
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

    /**
     * For an institution with a SAP id, asks ContractService to fetch its CLICKBOX_CONTRACT data
     * from NCC for its environment; without a SAP id nothing is done.
     */
    private void checkContracts(AisInfoDto aisInfo, Institutions institution) {
        if (Objects.nonNull(institution.getSapid())) {
            ContractService contractService = new ContractService();
            FetchDataRequest fetchDataRequest = new FetchDataRequest();
            fetchDataRequest.setSapId(institution.getSapid());
            fetchDataRequest.setDataType(DataType.CLICKBOX_CONTRACT.name());
            contractService.fetchContract(aisInfo, initNevilCCRestApiService(institution.isTest()), fetchDataRequest, institution.isTest());
        }
    }

    /**
     * Asks NCC whether the remote SAP id and ico have been replaced. With at least one
     * replacement, the first one's SAP id and ico are written into all matching properties and
     * pushed. The SAP id is also stored in the config file and the table. Nothing is asked unless
     * both values exist remotely.
     */
    private void checkSapReplaces(ClickboxPropertyDto[] properties, Institutions institution, LoggedUserDto loggedUserDto, Path institutionConfigPath,
                                  ClickboxRestApiService clickboxRestApiService, AisInfoDto aisInfo) {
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
                NevilCCRestApiService nevilCCRestApiService = initNevilCCRestApiService(institution.isTest());
                SapReplacesRequest sapReplacesRequest = new SapReplacesRequest();
                sapReplacesRequest.setSapid(sapidRemote);
                sapReplacesRequest.setIco(icoRemote);
                ResponseEntity<SapReplacesResponse> sapReplacesResponse = nevilCCRestApiService.loadSapReplaces(sapReplacesRequest);
                if (sapReplacesResponse.hasBody()) {
                    SapReplacesResponse sapReplacesBody = sapReplacesResponse.getBody();
                    if (Objects.nonNull(sapReplacesBody)) {
                        List<SapReplaceDto> sapReplaces = sapReplacesBody.getSapReplaces();
                        if (Objects.nonNull(sapReplaces) && !sapReplaces.isEmpty()) {
                            List<ClickboxPropertyDto> listOfProperties = new ArrayList<>();
                            for (ClickboxPropertyDto clickboxPropertyDto : properties) {
                                if (clickboxPropertyDto.getProperty().equalsIgnoreCase("sapid")) {
                                    // Only a differing SAP id is logged, while the ico change is
                                    // logged every time; both are overwritten.
                                    if (!clickboxPropertyDto.getValue().equals(sapReplaces.get(0).getSapId())) {
                                        logger.info("checkSapReplaces - změna SapId {} -> {}", clickboxPropertyDto.getValue(), sapReplaces.get(0).getSapId());
                                    }
                                    clickboxPropertyDto.setValue(sapReplaces.get(0).getSapId());
                                }
                                if (clickboxPropertyDto.getProperty().equalsIgnoreCase("ico")) {
                                    logger.info("checkSapReplaces - změna IČO {} -> {}", clickboxPropertyDto.getValue(), sapReplaces.get(0).getIco());
                                    clickboxPropertyDto.setValue(sapReplaces.get(0).getIco());
                                }
                                listOfProperties.add(clickboxPropertyDto);
                            }
                            clickboxRestApiService.updateClickboxProperties(listOfProperties, loggedUserDto.getJSessionId(), institution.getLanguage());
                            Config.modifyConfigProperty(institutionConfigPath, "institution", "sapid", sapReplaces.get(0).getSapId());
                            aisInfo.getRepositoryBase().updateInstitutionSapId(sapReplaces.get(0).getSapId(), institution.getCgmnumber());
                        }
                    }
                }
            }
        }
    }

    /**
     * For an institution with a SAP id, ContractService compares its customer data with NCC using
     * the logged-in session.
     */
    private void checkCustomerData(ClickboxRestApiService clickboxRestApiService, Institutions institution, LoggedUserDto loggedUserDto, Path path) {
        if (Objects.nonNull(institution.getSapid())) {
            ContractService contractService = new ContractService();
            contractService.checkCustomerData(clickboxRestApiService, initNevilCCRestApiService(institution.isTest()),
                    loggedUserDto, institution.getSapid(), institution.getLanguage());
        }
    }

    /**
     * Returns a session for one institution on one server. With no cached session it logs in
     * locally or through the central server and creates one. A cached session gets its JWT
     * refreshed when it expires within 60 seconds. It is returned as long as its JSESSIONID stays
     * valid for 60 more seconds; otherwise a new remote login creates a fresh session. Failures
     * give null.
     */
    private LoggedUserDto loginUser(LoginInstitutionRequest loginInstitutionRequest,
                                    LifeSdkProperties lifeSdkProperties,
                                    LifeSdkService lifeSdkService,
                                    ShellService shellService,
                                    InstitutionService institutionService,
                                    ClickboxRestApiService clickboxRestApiService,
                                    String serverId) {
        // A server with no cached users is treated as an empty map, so the first login path below
        // is taken.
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
            // With a central server, the institution login happens there and the returned JSON is
            // used for the remote login.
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
            // Example: now at 1,000,000 ms and a JWT expiring at 1,050,000 give a limit of
            // 1,060,000, which reaches the expiry, so the JWT is refreshed.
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

            // The limit is taken again after the possible refresh call, so time spent refreshing
            // is counted.
            expTokenLimit = Instant.now().toEpochMilli() + 60000;
            if (expTokenLimit < loggedUserDto.getJSessionIdExpiry()) {
                return loggedUserDto;
            }

            // A session that needs renewing but had no JWT refresh fetches the institution data
            // now, because the remote login needs a current JWT.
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

    /**
     * Turns a login answer into a LoggedUserDto. It decodes the Base64 credential and private keys
     * as PKCS#8 and the public key as X.509. Only Cookie and Set-Cookie values containing "EXPIR",
     * in any case, are turned into a cookie map. JSESSIONID and its Expires value give the session
     * id and expiry. A missing body, no such cookie or any exception gives null.
     */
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
            List<String> responseCookies = new ArrayList<>();
            List<String> cookieHeaders = headers.get("Cookie");
            List<String> setCookieHeaders = headers.get("Set-Cookie");
            if (Objects.nonNull(cookieHeaders)) {
                responseCookies.addAll(cookieHeaders);
            }
            if (Objects.nonNull(setCookieHeaders)) {
                responseCookies.addAll(setCookieHeaders);
            }
            if (!responseCookies.isEmpty()) {
                List<String> expiringCookies = new ArrayList<>();
                responseCookies.forEach(cookie -> {
                    if (cookie.toUpperCase().contains("EXPIR")) {
                        expiringCookies.add(cookie);
                    }
                });
                cookies = Cookies.createCookiesMap(expiringCookies);
            }

            if (Objects.isNull(cookies)) {
                return null;
            }

            // The JWT expiry is read from the token itself and the session expiry from the
            // cookie's Expires value; loginUser compares both against now plus 60 seconds.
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

    /**
     * Builds a session from a login answer and registers it for the server, but only when the
     * answer carries a Cookie or Set-Cookie header. While another login for the same uid is marked
     * in progress, it waits three seconds once and then continues.
     */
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
        // The in-progress mark is set before building and cleared after, whether or not a session
        // was created.
        isLogging.put(loggedInstitution.getInstitutionUid(), true);
        LoggedUserDto loggedUserDto = createLoggedUser(loginModelResponseEntity, loggedInstitution, serverId);
        if (Objects.nonNull(loggedUserDto)) {
            loggedUserService.putLoggedUserIntoServerLoggedUsers(serverId, loggedInstitution.getInstitutionUid(), loggedUserDto);
            // The session expiry is logged in Europe/Berlin local time.
            String expJsession = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(loggedUserDto.getJSessionIdExpiry()),
                    ZoneId.of("Europe/Berlin")
            ).toString();
            logger.info(String.format("Přihlášení uživatele - UID: %s (srv: %s exp: %s)", loggedUserDto.getInstitutionUid(), serverId, expJsession));
        }
        isLogging.put(loggedInstitution.getInstitutionUid(), false);

        return loggedUserDto;
    }

    /**
     * Handles a C queue entry: deletes it and sets both download counters to 999, which wrap to 1
     * on the next pass of each side, so inbox, trash and outbox downloads run on the next In and
     * Out passes.
     */
    private void addCacheSynchronizeRequest(RepositoryBase repositoryBase, long msgId) {
        try {
            repositoryBase.deleteFromQueue(msgId);
            this.runDownloadIn = 999;
            this.runDownloadOut = 999;
        } catch (Exception e) {
            logger.error("Chyba při požadavku na synchronizaci zpráv: " + e.getMessage());
        }
    }

    /**
     * Jobs with configurable periods; the lowercase name is the key read from the timer section of
     * clickbox.config.
     */
    private enum ServiceTypes { CLICKBOX, NCC, GRINDER, DISTRIBUTOR }
}

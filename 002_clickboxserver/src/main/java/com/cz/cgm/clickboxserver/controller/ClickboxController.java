/*
 * Exposes the server's HTTP endpoints and turns each request into a call on a service object,
 * mostly one built for that request, then returns the service's ResponseEntity unchanged. Most
 * handlers first decide from the invoke headers whether the request targets the test or the
 * production side, then build a ClickboxService, ShellService, ClickboxRestApiService or
 * NevilCCRestApiService for that side. When the configured central-server URL is non-empty,
 * several handlers forward the request to that server through CentralServerExchange instead of
 * doing the work locally. Asynchronous operations come in pairs: a POST or PUT starts the work and
 * a GET reads the result by uid and DataTypes. On shutdown, every institution session is logged
 * out on the production side and then on the test side.
 */
package com.cz.cgm.clickboxserver.controller;

import com.jalmenex.life.client.Shell;
import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.api.exchange.SendMailRequest;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.common.util.Converters;
import com.cz.cgm.clickboxapi.dasta.parser.DSParser;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyDto;
import com.cz.cgm.clickboxapi.dto.DistributorClickboxServerSettings;
import com.cz.cgm.clickboxapi.dto.MigrateContactsModel;
import com.cz.cgm.clickboxapi.institution.InstitutionService;
import com.cz.cgm.clickboxapi.institution.exchange.LoginInstitutionRequest;
import com.cz.cgm.clickboxapi.nevil.NevilCCRestApiService;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequest;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequestSignatureInfo;
import com.cz.cgm.clickboxapi.nevil.dto.DepositDataRequest;
import com.cz.cgm.clickboxapi.nevil.dto.FetchDataRequest;
import com.cz.cgm.clickboxapi.nevil.dto.LifeActivationKeyDto;
import com.cz.cgm.clickboxapi.nevil.dto.SapReplacesRequest;
import com.cz.cgm.clickboxserver.ares.AresService;
import com.cz.cgm.clickboxserver.army.CentralServerExchange;
import com.cz.cgm.clickboxserver.async.AsyncService;
import com.cz.cgm.clickboxserver.async.DataTypes;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.common.config.ModuleConfiguration;
import com.cz.cgm.clickboxserver.common.dto.ConfigDirectories;
import com.cz.cgm.clickboxserver.common.dto.ConfigExchange;
import com.cz.cgm.clickboxserver.common.dto.SyncMessagesRequest;
import com.cz.cgm.clickboxserver.common.util.HtmlCreator;
import com.cz.cgm.clickboxserver.core.ServerCoreConfig;
import com.cz.cgm.clickboxserver.core.ServerUtils;
import com.cz.cgm.clickboxserver.dasta.dto.Report;
import com.cz.cgm.clickboxserver.distributor.DistributorClickboxConfig;
import com.cz.cgm.clickboxserver.distributor.DistributorConnector;
import com.cz.cgm.clickboxserver.distributor.DistributorUtils;
import com.cz.cgm.clickboxserver.erepository.dto.FileIdentifierDto;
import com.cz.cgm.clickboxserver.erepository.service.ERepositoryService;
import com.cz.cgm.clickboxserver.grinder.GrinderConnector;
import com.cz.cgm.clickboxserver.grinder.ParticipantDirectory;
import com.cz.cgm.clickboxserver.ncc.contract.ContractService;
import com.cz.cgm.clickboxserver.ncc.dto.ContractRequestDto;
import com.cz.cgm.clickboxserver.ncc.dto.OrganisationChangeRequest;
import com.cz.cgm.clickboxserver.repository.ClickboxFileService;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.dto.Participant;
import com.cz.cgm.clickboxserver.repository.dto.Participants;
import com.cz.cgm.clickboxserver.service.ClickboxService;
import com.cz.cgm.clickboxserver.service.ExternalCustomerService;
import com.cz.cgm.clickboxserver.service.LoggedUserService;
import com.cz.cgm.clickboxserver.service.StandaloneBoxService;
import com.cz.cgm.clickboxserver.service.dto.StandaloneBoxRequest;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.mifmif.common.regex.Generex;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

/**
 * Spring singleton serving every endpoint. Handlers create their services per request, so the only
 * objects shared across concurrent requests are the ones held in the fields below. The raw-type
 * warnings are suppressed because the handlers return untyped ResponseEntity values.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
@Component
@RestController
public class ClickboxController {
    private static final Logger logger = LoggerFactory.getLogger(ClickboxController.class);

    // Built once in the constructor and reused by every e-repository request, unlike the
    // per-request services created inside the handlers.
    private final ERepositoryService eRepositoryService;
    // Shared by all contract endpoints. The test-or-production choice is passed to each call as an
    // argument instead of being fixed in this object.
    private final ContractService contractService;
    // Used for the raw /central-request* pass-through endpoints and by handlers that forward to
    // the central server when centralServer is non-empty.
    private final CentralServerExchange centralServerExchange;
    // Taken from the app.version property and reported by /module-alive under the "version" key.
    private final String version;
    // Read once from the core config section "add". It is passed to every RestTemplate made
    // through ClickboxService.createRestTemplate and to each ClickboxService.
    private final String proxy = ServerCoreConfig.GetCoreConfigVariable("add","httpsProxy");
    // Acts as the mode switch for several handlers. An empty value means the work is done locally,
    // and any other value means the request is forwarded there. Handlers call isEmpty() or
    // equals("") on it directly, so the config lookup must return a non-null string.
    private final String centralServer = ServerCoreConfig.GetCoreConfigVariable("add","ereceptServerUrl");

    // Source of the shell list that every ShellService built by initShellService wraps.
    private final LoggedUserService loggedUserService;

    // The version comes from Spring property injection. The three services are created with new
    // rather than injected, so they live exactly as long as this controller bean.
    @Autowired
    public ClickboxController(@Value("${app.version}") final String appVersion, LoggedUserService loggedUserService) {
        this.eRepositoryService = new ERepositoryService();
        this.contractService = new ContractService();
        this.centralServerExchange = new CentralServerExchange();
        this.version = appVersion;
        this.loggedUserService = loggedUserService;
    }

    // Fallback distributor config, read from distributor_default_config.json placed under the
    // code-source location of this class. The bytes become a String in the platform default
    // charset before Gson parses them. On an I/O or URI error it logs and returns null, so a
    // caller can still receive null.
    private DistributorClickboxConfig getDistributorDefaultConfig() {
        try {
            String cfgString = new String(ServerUtils.readFileToByteArray(Paths.get(new File(this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), "distributor_default_config.json")));
            return new Gson().fromJson(cfgString, DistributorClickboxConfig.class);
        } catch (IOException | URISyntaxException e) {
            logger.error("getDefaultConfig: " + e.getMessage());
            return null;
        }
    }


    // Returns a new ShellService on each call over the shells currently held by LoggedUserService.
    // The flag selects which side's sessions it works with.
    private ShellService initShellService(boolean isTestServer) {
        return new ShellService(this.loggedUserService.getShells(), isTestServer);
    }


    // Tries the live distributor config for the chosen side first and loads the bundled default
    // file only when that lookup returns null. The master server derived from whichever config was
    // found is handed to the new ClickboxService along with the proxy and central-server settings.
    private ClickboxService initClickboxService(boolean isTestServer) {
        DistributorClickboxConfig cfg = DistributorConnector.getDistributorClickboxConfig(isTestServer);
        if (Objects.isNull(cfg)) {
            cfg = getDistributorDefaultConfig();
        }
        return new ClickboxService(initShellService(isTestServer), isTestServer, proxy, centralServer, this.loggedUserService, DistributorConnector.getClickboxMasterServer(cfg));
    }


    // Each call builds its own ShellService and a proxied RestTemplate, so nothing is cached
    // between requests.
    private ClickboxRestApiService initClickboxRestApiService(boolean isTestServer) {
        return new ClickboxRestApiService(this.initShellService(isTestServer), isTestServer, centralServer, ClickboxService.createRestTemplate(proxy), null);
    }


    // Needs no shell. The RestTemplate goes through the configured proxy, and the final
    // constructor flag is passed as false.
    private NevilCCRestApiService initNevilCCRestApiService(boolean isTestServer) {
        return new NevilCCRestApiService(isTestServer, centralServer, ClickboxService.createRestTemplate(proxy), false);
    }


    // Requests target the test server unless an invoke header carries a non-negative number.
    private boolean isTestServer(HttpHeaders httpHeaders) {
        boolean isTest = true;
        // X-CGM-INVOKE takes precedence, and Invoke is read only when that header is absent. As a
        // result, X-CGM-INVOKE: -1 combined with Invoke: 5 still selects the test side.
        String invoke = httpHeaders.getFirst("X-CGM-INVOKE");
        if (Objects.isNull(invoke)) {
            invoke = httpHeaders.getFirst("Invoke");
        }
        // A header value that is not an integer makes Integer.parseInt throw NumberFormatException
        // out of the handler. For example, "0" or "3" selects production, while "-1" or no header
        // at all selects test.
        if (Objects.nonNull(invoke) && Integer.parseInt(invoke) > -1) {
            isTest = false;
        }
        return isTest;
    }


    // Runs when the Spring context shuts down and is also reused by /central-reset-sessions. Each
    // side gets its own ShellService and InstitutionService, with production logged out first. An
    // exception on the production side would stop the test-side logout from running.
    @PreDestroy
    public void destroy() {
        ShellService shellService = this.initShellService(false);
        InstitutionService institutionService = new InstitutionService(shellService);
        institutionService.logoutAllInstitutions();

        ShellService shellServiceTest = this.initShellService(true);
        InstitutionService institutionServiceTest = new InstitutionService(shellServiceTest);
        institutionServiceTest.logoutAllInstitutions();
    }


    // The version response is built entirely by ModuleConfiguration.
    @GetMapping(value = {"/war-version"})
    public ResponseEntity getWarVersion() {
        return ModuleConfiguration.getWarVersion();
    }

    // Logs out all institutions on both sides without stopping the application. It returns 200
    // whenever destroy() finishes without throwing.
    @GetMapping(value = {"/central-reset-sessions"})
    public ResponseEntity centralResetSessions() {
        destroy();
        return new ResponseEntity(HttpStatus.OK);
    }

    // Liveness probe that does no work and always answers 200.
    @PostMapping(value = {"/central-alive"}, consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity centralAlive() {
        return new ResponseEntity(HttpStatus.OK);
    }


    // The GET, POST and DELETE variants of /central-request all pass through to
    // CentralServerExchange.exchange with the flag false. The HTTP method is read there from the
    // servlet request.
    @GetMapping(value = {"/central-request"})
    public ResponseEntity centralRequestGet(@RequestHeader HttpHeaders httpHeaders, @RequestBody @Nullable Object body, HttpServletRequest httpServletRequest) {
        return centralServerExchange.exchange(httpHeaders, body, httpServletRequest, false);
    }

    @PostMapping(value = {"/central-request"})
    public ResponseEntity centralRequestPost(@RequestHeader HttpHeaders httpHeaders, @RequestBody @Nullable Object body, HttpServletRequest httpServletRequest) {
        return centralServerExchange.exchange(httpHeaders, body, httpServletRequest, false);
    }

    // PUT semantics are exposed as a POST on a separate path, which sets the exchange flag to
    // true.
    @PostMapping(value = {"/central-request-put"})
    public ResponseEntity centralRequestPut(@RequestHeader HttpHeaders httpHeaders, @RequestBody @Nullable Object body, HttpServletRequest httpServletRequest) {
        return centralServerExchange.exchange(httpHeaders, body, httpServletRequest, true);
    }

    @DeleteMapping(value = {"/central-request"})
    public ResponseEntity centralRequestDelete(@RequestHeader HttpHeaders httpHeaders, @RequestBody @Nullable Object body, HttpServletRequest httpServletRequest) {
        return centralServerExchange.exchange(httpHeaders, body, httpServletRequest, false);
    }

    // Plain file upload under the form field "uploadedFile" with no JSON body and the put flag
    // false.
    @PostMapping(value = {"/central-request-file"}, consumes = {"*/*"}, produces = {"*/*"})
    public ResponseEntity centralRequestPostFile(@RequestHeader HttpHeaders httpHeaders, @RequestParam("uploadedFile") MultipartFile file, HttpServletRequest httpServletRequest) {
        return centralServerExchange.exchangeFile(httpHeaders, null, httpServletRequest, file, false);
    }

    // Multipart variant that needs both a "file" part and a "request" part holding a
    // DepositDataRequest. It forwards with the put flag true.
    @PostMapping(value = {"/central-request-file-put"}, consumes = {"multipart/form-data"}, produces = {"application/json"})
    public ResponseEntity centralRequestPutFile(@RequestHeader HttpHeaders httpHeaders, @RequestPart("file") MultipartFile file, @RequestPart("request") DepositDataRequest body, HttpServletRequest httpServletRequest) {
        return centralServerExchange.exchangeFile(httpHeaders, body, httpServletRequest, file, true);
    }

    // Download variant that sends no file, only the optional body.
    @GetMapping(value = {"/central-request-file"})
    public ResponseEntity centralRequestGetFile(@RequestHeader HttpHeaders httpHeaders, @RequestBody @Nullable Object body, HttpServletRequest httpServletRequest) {
        return centralServerExchange.exchangeFile(httpHeaders, body, httpServletRequest, null, false);
    }


    // Creates a fresh AsyncService per call, so any state shared between calls must live inside
    // AsyncService itself.
    @PostMapping(value = "/cache-synchronize", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity cacheSynchronize(@RequestBody SyncMessagesRequest syncMessagesRequest, HttpServletRequest httpServletRequest) {
        AsyncService asyncService = new AsyncService();
        return asyncService.cacheSynchronize(syncMessagesRequest, httpServletRequest);
    }


    @GetMapping(value = "/institution-get-local-active", produces = "application/json")
    public ResponseEntity institutionGetLocalActive(@RequestHeader HttpHeaders httpHeaders, HttpServletRequest httpServletRequest) {
        // The side is chosen from the invoke headers before the service is built, and the servlet
        // request is passed through unchanged.
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        return clickboxService.getInstitutionLocalActive(httpServletRequest);
    }


    // Local SSO login happens only when no central server is configured. Otherwise the login
    // request body is forwarded as-is, together with the original headers and servlet request.
    @PostMapping(value = "/login-sso", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity getSSO(@RequestHeader HttpHeaders httpHeaders, @RequestBody LoginInstitutionRequest loginInstitutionRequest, HttpServletRequest httpServletRequest) {
        if (centralServer.isEmpty()) {
            ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
            return clickboxService.getSSO(loginInstitutionRequest, isTestServer(httpHeaders));
        } else {
            return centralServerExchange.callCentralController(httpHeaders, loginInstitutionRequest, httpServletRequest, centralServer);
        }
    }


    @PostMapping(value = "/mail-send", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity sendMailAsync(@RequestHeader HttpHeaders httpHeaders, @RequestBody SendMailRequest sendMailRequest, HttpServletRequest httpServletRequest) {
        // Enqueues the mail rather than sending it during the request. The last argument is always
        // null from this endpoint.
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        return clickboxService.addMessageToQueue(httpHeaders, sendMailRequest, httpServletRequest, null);
    }

    @PostMapping(value = "/mail-update-read-ais", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity updateMailReadAis(@RequestHeader HttpHeaders httpHeaders, @RequestBody SendMailRequest sendMailRequest, HttpServletRequest httpServletRequest) {
        // Updates read state for a mail described by the same SendMailRequest type used for
        // sending.
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        return clickboxService.updateMailReadAis(sendMailRequest, httpServletRequest);
    }


    // The standalone box endpoints ignore the invoke headers and build a StandaloneBoxService with
    // no side selection.
    @PostMapping(value = "/standalone-inbox-get-cached", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity getStandaloneInboxCached(@RequestBody StandaloneBoxRequest standaloneBoxRequest, HttpServletRequest httpServletRequest) {
        StandaloneBoxService standaloneBoxService = new StandaloneBoxService();
        return standaloneBoxService.getStandaloneInboxCached(standaloneBoxRequest, httpServletRequest);
    }

    @PostMapping(value = "/standalone-outbox-get-cached", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity getStandaloneOutboxCached(@RequestBody StandaloneBoxRequest standaloneBoxRequest, HttpServletRequest httpServletRequest) {
        StandaloneBoxService standaloneBoxService = new StandaloneBoxService();
        return standaloneBoxService.getStandaloneOutboxCached(standaloneBoxRequest, httpServletRequest);
    }

    // Takes no request body even though it declares a JSON content type. The service works from
    // the servlet request alone.
    @PostMapping(value = "/standalone-queue-get-cached", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity getStandaloneQueueCached(HttpServletRequest httpServletRequest) {
        StandaloneBoxService standaloneBoxService = new StandaloneBoxService();
        return standaloneBoxService.getStandaloneQueueCached(httpServletRequest);
    }

    // Unlike the other standalone endpoints, this one also passes the headers through to the
    // service.
    @PostMapping(value = "/standalone-remove-cached", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity removeStandaloneCached(@RequestBody StandaloneBoxRequest standaloneBoxRequest, @RequestHeader HttpHeaders httpHeaders, HttpServletRequest httpServletRequest) {
        StandaloneBoxService standaloneBoxService = new StandaloneBoxService();
        return standaloneBoxService.removeStandaloneCached(standaloneBoxRequest, httpServletRequest, httpHeaders);
    }


    // The cached box endpoints accept an untyped string map, so the keys they need are defined
    // only by the ClickboxService method that reads them.
    @PostMapping(value = "/outbox-get-cached", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity getOutboxCached(@RequestHeader HttpHeaders httpHeaders, @RequestBody Map<String, String> getOutboxRequest, HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        return clickboxService.getOutboxCached(getOutboxRequest, httpServletRequest);
    }


    @PostMapping(value = "/outboxinfo-get-cached", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity getOutboxInfoCached(@RequestHeader HttpHeaders httpHeaders, @RequestBody Map<String, String> getOutboxInfoRequest, HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        return clickboxService.getOutboxInfoCached(getOutboxInfoRequest, httpServletRequest);
    }


    // Manually sets an outbox entry's status. The entry and the status are identified by keys in
    // the request map.
    @PostMapping(value = "/outbox-set-status-manual", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity outboxSetManual(@RequestHeader HttpHeaders httpHeaders, @RequestBody Map<String, String> outboxSetRequest, HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        return clickboxService.outboxSetManualStatus(outboxSetRequest, httpServletRequest);
    }


    @PostMapping(value = "/inbox-get-cached", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity getInboxCached(@RequestHeader HttpHeaders httpHeaders, @RequestBody Map<String, String> getInboxRequest, HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        return clickboxService.getInboxCached(getInboxRequest, httpServletRequest);
    }


    // Counts inbox messages for the institution in the login request. The servlet request is not
    // passed on.
    @PostMapping(value = "/inbox-size", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity getInboxSize(@RequestHeader HttpHeaders httpHeaders, @RequestBody LoginInstitutionRequest loginInstitutionRequest, HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        return clickboxService.getInboxSize(loginInstitutionRequest);
    }

    // Returns new messages from the cache rather than from a live mailbox query.
    @PostMapping(value = "/inbox-new", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity getNewMails(@RequestHeader HttpHeaders httpHeaders, @RequestBody LoginInstitutionRequest loginInstitutionRequest, HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        return clickboxService.getNewFromCache(loginInstitutionRequest, httpServletRequest);
    }

    // Account check driven only by the login request for the chosen side.
    @PostMapping(value = "/account-check", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity accountCheck(@RequestHeader HttpHeaders httpHeaders, @RequestBody LoginInstitutionRequest loginInstitutionRequest, HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        return clickboxService.checkAccount(loginInstitutionRequest);
    }

    // Counts institutions sharing the given sapid. Spring rejects the request before this method
    // runs if sapid is missing.
    @GetMapping(value = {"/institution-sapid-count"}, produces = {"application/json"})
    public ResponseEntity institutionSapIdCount(@RequestHeader HttpHeaders httpHeaders, @RequestParam @NonNull String sapid, HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        return clickboxService.countInstitutionsBySapId(sapid, httpServletRequest);
    }

    @GetMapping(value = {"/institution-tarif-check"}, produces = {"application/json"})
    public ResponseEntity institutionTarifCheck(@RequestParam @NonNull String institutionUid) {
        return contractService.checkTarif(institutionUid);
    }

    @GetMapping(value = {"/ico-tarif-check"}, produces = {"application/json"})
    public ResponseEntity icoTarifCheck(@RequestHeader HttpHeaders httpHeaders, @RequestParam @NonNull String ico, @RequestParam @NonNull String sapid, HttpServletRequest httpServletRequest) {
        // Builds a NevilCCRestApiService for the header-selected side and lets ContractService
        // query it by ico and sapid.
        NevilCCRestApiService nevilCCRestApiService = this.initNevilCCRestApiService(this.isTestServer(httpHeaders));
        return contractService.checkTarifByIco(ico, sapid, nevilCCRestApiService, httpServletRequest);
    }

    @PostMapping(value = "/institution-exists", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity institutionExists(@RequestHeader HttpHeaders httpHeaders, @RequestBody LoginInstitutionRequest loginInstitutionRequest, HttpServletRequest httpServletRequest) {
        // Existence check, resolved entirely by ClickboxService for the chosen side.
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        return clickboxService.institutionExists(loginInstitutionRequest);
    }

    @PostMapping(value = "/institution-status", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity institutionStatus(@RequestHeader HttpHeaders httpHeaders, @RequestBody LoginInstitutionRequest loginInstitutionRequest, HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        return clickboxService.getInstitutionStatus(loginInstitutionRequest, httpServletRequest);
    }

    @PostMapping(value = "/institution-status-change", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity institutionStatusChange(@RequestHeader HttpHeaders httpHeaders, @RequestBody Institutions institution) {
        // The request body is bound straight to the Institutions repository type, and only the
        // service decides which fields change.
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        return clickboxService.changeInstitutionStatus(institution);
    }

    @PostMapping(value = "/institution-register", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity institutionRegister(@RequestHeader HttpHeaders httpHeaders, @RequestBody Map<String, Object> institutionProperties, HttpServletRequest httpServletRequest) {
        // The service is built up front because it is needed after registration in both modes: for
        // the repository update and for the summary.
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        ResponseEntity response;
        // Registration runs locally only with no central server. Otherwise the property map goes
        // to the central controller, and the remote response is then handled exactly like a local
        // one.
        if (centralServer.equals("")) {
            response = clickboxService.institutionRegistration(institutionProperties, httpHeaders);
        } else {
            response = centralServerExchange.callCentralController(httpHeaders, institutionProperties, httpServletRequest, centralServer);
        }
        // The local repository is updated only on a 2xx response. For example, a 409 from the
        // central server skips the update but still reaches the summary step.
        if (response.getStatusCode().is2xxSuccessful()) {
            clickboxService.updateRepositoryInstitutionData(response.getBody(), httpHeaders);
        }
        // The summary is built from the response body whatever the status, so
        // createRegistrationSummary also receives error bodies.
        return clickboxService.createRegistrationSummary(response.getBody());
    }

    @GetMapping(value = "/institution-register-async", produces = "application/json")
    public ResponseEntity institutionRegisterAsyncGet(@RequestParam String uid) {
        // Polling half of the async registration. It reads the stored result for uid under
        // DataTypes.REGISTRATION. Each *-async GET below works the same way with its own DataTypes
        // value.
        AsyncService asyncService = new AsyncService();
        return asyncService.getAsyncResponse(uid, DataTypes.REGISTRATION);
    }

    @PostMapping(value = "/institution-register-async", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity institutionRegisterAsyncPost(@RequestHeader HttpHeaders httpHeaders, @RequestBody Map<String, Object> institutionProperties, HttpServletRequest httpServletRequest) {
        // Starting half: AsyncService receives the property map, headers and servlet request and
        // runs the registration itself.
        AsyncService asyncService = new AsyncService();
        return asyncService.institutionRegisterAsync(institutionProperties, httpHeaders, httpServletRequest);
    }

    @GetMapping(value = "/contract-upload-async", produces = "application/json")
    public ResponseEntity contractUploadAsyncGet(@RequestParam String uid) {
        AsyncService asyncService = new AsyncService();
        return asyncService.getAsyncResponse(uid, DataTypes.CONTRACT);
    }

    // Here the caller supplies uid along with the contract file, sapid and ico. The
    // contract-upload-async GET then polls under DataTypes.CONTRACT, presumably by that same uid.
    @PutMapping(value = "/contract-upload-async", consumes = {"multipart/form-data"}, produces = {"application/json"})
    public ResponseEntity contractUploadAsyncPut(@RequestParam("sapid") String sapId, @RequestParam("ico") String ico,
                                                 @RequestParam("uid") String uid, @RequestParam("file") MultipartFile multipartFile,
                                                 @RequestHeader HttpHeaders httpHeaders, HttpServletRequest httpServletRequest) {
        AsyncService asyncService = new AsyncService();
        return asyncService.storeContract(multipartFile, sapId, ico, uid, httpHeaders, httpServletRequest);
    }

    @GetMapping(value = "/institution-properties-update-async", produces = "application/json")
    public ResponseEntity institutionPropertiesUpdateAsyncGet(@RequestParam String uid) {
        AsyncService asyncService = new AsyncService();
        return asyncService.getAsyncResponse(uid, DataTypes.PROPERTIES);
    }

    // Starts an async properties update. No servlet request is passed, only headers and the
    // property map.
    @PostMapping(value = "/institution-properties-update-async", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity institutionPropertiesUpdateAsyncPost(@RequestHeader HttpHeaders httpHeaders, @RequestBody Map<String, Object> institutionProperties) {
        AsyncService asyncService = new AsyncService();
        return asyncService.institutionPropertiesUpdateAsync(httpHeaders, institutionProperties);
    }

    @GetMapping(value = "/participants-refresh-async", produces = "application/json")
    public ResponseEntity participantsRefreshAsyncGet(@RequestParam String uid) {
        AsyncService asyncService = new AsyncService();
        return asyncService.getAsyncResponse(uid, DataTypes.PARTICIPANTS);
    }

    // Starts an async participant refresh using only the headers. The GET counterpart reads its
    // outcome under DataTypes.PARTICIPANTS.
    @PostMapping(value = "/participants-refresh-async", produces = "application/json")
    public ResponseEntity participantsRefreshAsyncPost(@RequestHeader HttpHeaders httpHeaders) {
        AsyncService asyncService = new AsyncService();
        return asyncService.participantsRefreshAsync(httpHeaders);
    }

    // Activates an institution from an untyped property map for the chosen side.
    @PostMapping(value = "/institution-activate", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity registerInstitutionActivate(@RequestHeader HttpHeaders httpHeaders, @RequestBody Map<String, Object> institutionProperties, HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        return clickboxService.activateInstitution(institutionProperties, httpServletRequest);
    }

    // Activation through a link, driven by the login request alone.
    @PostMapping(value = "/institution-activate-link", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity activateInstitution(@RequestHeader HttpHeaders httpHeaders, @RequestBody LoginInstitutionRequest loginInstitutionRequest, HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        return clickboxService.activationLinkInstitution(loginInstitutionRequest);
    }

    @PostMapping(value = "/institution-properties-get", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity institutionPropertiesGet(@RequestHeader HttpHeaders httpHeaders, @RequestBody LoginInstitutionRequest loginInstitutionRequest, HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        // The side flag is passed both when building the service and again into the call itself.
        return clickboxService.getClickboxInstitutionProperties(loginInstitutionRequest, httpServletRequest, this.isTestServer(httpHeaders));
    }

    // Returns every institution's properties as XML, with no request body or filter.
    @GetMapping(value = "/institution-properties-get-all", produces = {"text/xml"})
    public ResponseEntity institutionPropertiesGetAll(@RequestHeader HttpHeaders httpHeaders, HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        return clickboxService.getClickboxInstitutionPropertiesAll();
    }

    @PostMapping(value = "/institution-properties-update", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity institutionPropertiesUpdate(@RequestHeader HttpHeaders httpHeaders, @RequestBody Map<String, Object> institutionProperties, HttpServletRequest httpServletRequest) {


        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        // Reads the live distributor config for the chosen side without falling back to the
        // default file, unlike initClickboxService.
        DistributorClickboxConfig distributorConfig = DistributorConnector.getDistributorClickboxConfig(this.isTestServer(httpHeaders));

        String serverId = null;
        if (Objects.nonNull(distributorConfig)) {
            serverId = distributorConfig.getMaster();
        }
        // Without a config or without a master id the request cannot be routed, so it is rejected
        // with 422 before any update is attempted.
        if (Objects.isNull(serverId)) {
            return ResponseEntity.unprocessableEntity().build();
        }

        return clickboxService.updateClickboxInstitutionProperties(institutionProperties, serverId);
    }

    // Login is handed to ClickboxService for the header-selected side.
    @PostMapping(value = "/institution-login", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity loginInstitution(@RequestHeader HttpHeaders httpHeaders, @RequestBody LoginInstitutionRequest loginInstitutionRequest) {
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        return clickboxService.callLoginInstitution(loginInstitutionRequest);
    }


    // The path segment names the repository that receives the uploaded file. Headers go through to
    // the shared ERepositoryService.
    @PutMapping({"/erepo-put/{repository}"})
    public ResponseEntity eRepoPut(@PathVariable("repository") String repository, @RequestParam("file") MultipartFile multipartFile, @RequestHeader HttpHeaders httpHeaders) {
        return this.eRepositoryService.putFileToRepository(multipartFile, repository, httpHeaders);
    }

    // Registers a file in the repository by its identifier DTO, using the same shared service as
    // upload and download.
    @PostMapping(value = {"/erepo-add"}, consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity eRepoAdd(@RequestHeader HttpHeaders requestHeader, @RequestBody FileIdentifierDto fileIdentifierDto) {
        return this.eRepositoryService.addFileToRepository(fileIdentifierDto, requestHeader);
    }

    // Fetches a file described by FileIdentifierDto from the shared ERepositoryService.
    @PostMapping(value = {"/erepo-get"}, consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity eRepoGet(@RequestHeader HttpHeaders requestHeader, @RequestBody FileIdentifierDto fileIdentifierDto) {
        return this.eRepositoryService.getFileFromRepository(fileIdentifierDto, requestHeader);
    }

    @PostMapping(
            path = {"/module-alive"},
            produces = {"application/json"}
    )
    public ResponseEntity moduleAlive(@RequestHeader HttpHeaders httpHeaders, HttpServletRequest httpServletRequest) {
        // Local health report. It measures each backend separately and collects the results in one
        // map instead of failing on the first error.
        if (centralServer.equals("")) {
            Map<String, Object> responseMap = new HashMap<>();

            boolean isTestServer = this.isTestServer(httpHeaders);
            ShellService shellService = this.initShellService(isTestServer);
            // A new shell is opened with the configured shell proxy. Asking the catalog service
            // for its version is the actual reachability test.
            Shell primaryShell = shellService.newShell(null, Config.createProxyForShell());
            Instant start = Instant.now();
            try {
                primaryShell.getCatalogService().getVersion();
                responseMap.put("life", true);
            } catch (Exception e) {
                e.printStackTrace();
                responseMap.put("life", false);
            } finally {
                // The shell is disposed even when the version call fails, and the recorded
                // life-time includes disposal because finish is taken afterwards.
                primaryShell.dispose();
                Instant finish = Instant.now();
                long time = Duration.between(start, finish).toMillis();
                responseMap.put("life-time", time);
            }


            this.initClickboxRestApiService(isTestServer);
            start = Instant.now();
            try {
                responseMap.put("clickbox", true);
            } catch (Exception e) {
                if (e.getCause() instanceof UnknownHostException) {
                    responseMap.put("clickbox", true);
                } else {
                    responseMap.put("clickbox", false);
                }
            } finally {
                Instant finish = Instant.now();
                long time = Duration.between(start, finish).toMillis();
                responseMap.put("clickbox-time", time);
            }

            try {
                // requireNonNull turns a missing config path into an exception, which is then
                // reported as an empty string instead of failing the report.
                responseMap.put("config", Objects.requireNonNull(Config.getClickboxConfigPath()).toString());
            } catch (Exception e) {
                responseMap.put("config", "");
            }

            NevilCCRestApiService nevilCCRestApiService = this.initNevilCCRestApiService(isTestServer);
            start = Instant.now();
            try {
                // nevilcc is true only for a 2xx status. A non-2xx answer and a thrown exception
                // both give false, and the elapsed time is recorded in every case.
                ResponseEntity<String> serverStatusNKC = nevilCCRestApiService.serverStatus();
                if (serverStatusNKC.getStatusCode().is2xxSuccessful()) {
                    responseMap.put("nevilcc", true);
                } else {
                    responseMap.put("nevilcc", false);
                }
            } catch (Exception e) {
                responseMap.put("nevilcc", false);
            } finally {
                Instant finish = Instant.now();
                long time = Duration.between(start, finish).toMillis();
                responseMap.put("nevilcc-time", time);
            }

            responseMap.put("version", this.version);
            responseMap.put("timestamp", LocalDateTime.now());
            // The profile mirrors the side chosen from the invoke headers: test when no invoke
            // header is sent.
            responseMap.put("profile", isTestServer ? "test" : "prod");

            // Always 200 in local mode, even when every check failed, so callers must read the
            // boolean flags. A typical body looks like {life:true, life-time:120, nevilcc:false,
            // nevilcc-time:3000, version:…, profile:"test"}.
            return new ResponseEntity(responseMap, HttpStatus.OK);
        } else {
            // With a central server configured, the health request is forwarded without a body.
            return centralServerExchange.callCentralController(httpHeaders, null, httpServletRequest, centralServer);
        }

    }

    @GetMapping(
            value = {"/module-alive-async"},
            produces = {"application/json"}
    )
    public ResponseEntity moduleAliveAsync(@RequestHeader HttpHeaders httpHeaders) {
        // Hands the whole check to AsyncService with only the side flag.
        AsyncService asyncService = new AsyncService();
        boolean isTestServer = this.isTestServer(httpHeaders);
        return asyncService.moduleAliveAsync(isTestServer);
    }

    @GetMapping(value = {"/life-clickbox-alive"}, produces = {"application/json"})
    public ResponseEntity lifeClickboxAlive(@RequestHeader HttpHeaders httpHeaders) {
        // Stricter than /module-alive: any failure in either check becomes a 404, and a 200 means
        // both backends answered.
        try {
            boolean isTestServer = this.isTestServer(httpHeaders);
            ShellService shellService = this.initShellService(isTestServer);
            Shell primaryShell = shellService.newShell(null, Config.createProxyForShell());
            try {
                primaryShell.getCatalogService().getVersion();
            } finally {
                // Disposing in finally releases the shell even when the version call throws. The
                // outer catch then reports 404.
                primaryShell.dispose();
            }

            ClickboxRestApiService clickboxRestApiService = this.initClickboxRestApiService(isTestServer);
            // The returned domain names are discarded, and only whether the call succeeds matters.
            clickboxRestApiService.getDomainNames();

            return new ResponseEntity(HttpStatus.OK);
        } catch (Exception e) {
            e.printStackTrace();
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }
    }


    @PostMapping(value = "/queue-count", produces = {"application/json"})
    public ResponseEntity queueCount(@RequestHeader HttpHeaders httpHeaders, HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        // Queue size is read by ClickboxService from the servlet request for the chosen side.
        return clickboxService.getQueueCount(httpServletRequest);
    }


    @PostMapping(value = "/contract-new", consumes = {"application/json"}, produces = {"application/pdf"})
    public ResponseEntity contractNew(@RequestBody ContractRequestDto contractRequestDto) {
        // Produces the contract as a PDF from the request DTO. No side selection applies.
        return contractService.callCreateContract(contractRequestDto);
    }


    @PostMapping(value = "/contract-fetch", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity contractFetch(@RequestHeader HttpHeaders httpHeaders, @RequestBody FetchDataRequest fetchDataRequest, HttpServletRequest httpServletRequest) {
        // The side flag is used twice: once to pick the NevilCC endpoint and once passed to
        // ContractService for its cache handling.
        NevilCCRestApiService nevilCCRestApiService = this.initNevilCCRestApiService(this.isTestServer(httpHeaders));
        return contractService.fetchContractCache(nevilCCRestApiService, fetchDataRequest, httpHeaders, httpServletRequest, this.isTestServer(httpHeaders));
    }


    @PostMapping(value = {"/contract-tarif"}, consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity contractTarif(@RequestHeader HttpHeaders httpHeaders, @RequestBody DataStorageRequest request, HttpServletRequest httpServletRequest) {
        // Queues a tariff change instead of applying it immediately. The side comes from the
        // invoke headers.
        return contractService.addContractTarifToQueue(request, httpHeaders, httpServletRequest, this.isTestServer(httpHeaders));
    }

    @PostMapping(value = {"/contract-organisation-change"}, consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity contractChangeIco(@RequestHeader HttpHeaders httpHeaders, @RequestBody OrganisationChangeRequest request, HttpServletRequest httpServletRequest) {
        // Queues an organisation change. Unlike contract-tarif, the headers themselves are not
        // forwarded.
        return contractService.addChangeOrganizationToQueue(request, httpServletRequest, this.isTestServer(httpHeaders));
    }

    @PutMapping(value = {"/contract-upload"}, consumes = {"multipart/form-data"}, produces = {"application/json"})
    public ResponseEntity contractUpload(@RequestParam("sapid") @NonNull String sapId, @RequestParam("ico") @NonNull String ico,
                                         @RequestParam("uid") @NonNull String uid, @RequestParam("file") MultipartFile multipartFile,
                                         @RequestHeader HttpHeaders httpHeaders, HttpServletRequest httpServletRequest) {
        // Synchronous contract upload. Spring rejects the request before this method runs if
        // sapid, ico or uid is missing, and the file goes to ContractService with the NevilCC
        // client for the side.
        NevilCCRestApiService nevilCCRestApiService = this.initNevilCCRestApiService(this.isTestServer(httpHeaders));
        return contractService.storeContract(nevilCCRestApiService, multipartFile, sapId, ico, uid, httpServletRequest, this.isTestServer(httpHeaders));
    }

    @PostMapping(value = {"/contract-upload-signature"}, consumes = {"application/json;charset=UTF-8"}, produces = {"application/json;charset=UTF-8"})
    public ResponseEntity contractUploadSignature(@RequestBody DataStorageRequestSignatureInfo signatureInfo) {
        // Stores the signature details only, with no side selection and no headers.
        return contractService.storeSignatureInfo(signatureInfo);
    }

    @GetMapping(value = {"/customer-data"}, produces = {"application/json"})
    public ResponseEntity customerData(@RequestHeader HttpHeaders httpHeaders, @RequestParam @NonNull String corporateAccountSapId, @RequestParam @Nullable String[] types, HttpServletRequest httpServletRequest) {
        NevilCCRestApiService nevilCCRestApiService = this.initNevilCCRestApiService(this.isTestServer(httpHeaders));
        // A missing types parameter is replaced by a one-element array holding an empty string
        // rather than null, so the client always receives an array.
        return nevilCCRestApiService.customerData(corporateAccountSapId, Objects.isNull(types) ? new String[]{""} : types);
    }

    @GetMapping(value = {"/nkc-module"}, consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity nkcModule(@RequestHeader HttpHeaders httpHeaders) {
        NevilCCRestApiService nevilCCRestApiService = this.initNevilCCRestApiService(this.isTestServer(httpHeaders));
        // Reports whether the NevilCC module answers for the selected side.
        return nevilCCRestApiService.moduleAlive();
    }


    @GetMapping(value = {"/getemail/{cgmNumber}"}, produces = {"text/xml"})
    public String getEmail(@RequestHeader HttpHeaders httpHeaders, @PathVariable String cgmNumber, HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        // Returns the participant's email as a bare string under the text/xml content type.
        return clickboxService.getEmailOfParticipant(cgmNumber);
    }

    @PostMapping(value = {"updatepd"}, consumes = {"application/json;charset=UTF-8"})
    public String updatePD(@RequestHeader HttpHeaders httpHeaders, @RequestBody Participants participants, HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        // The service result is ignored, so the response is "OK" whenever updatePD returns without
        // throwing.
        clickboxService.updatePD(participants, httpServletRequest);
        return "OK";
    }

    @GetMapping(value = {"/participant/{cgmNumber}"}, produces = {"text/xml"})
    public Participant participant(@RequestHeader HttpHeaders httpHeaders, @PathVariable String cgmNumber, HttpServletRequest httpServletRequest) {
        // Reads the whole participant directory file on every call and searches by cgmNumber only.
        // The other criteria are passed as null, and the invoke headers play no part.
        byte[] pdFile = ServerUtils.getParticipantDirectoryFileContent();
        return ClickboxFileService.getParticipantInfo(null, null, cgmNumber, null, pdFile);
    }

    @PostMapping(value = {"ncc-key-status-report"}, produces = {"application/json"})
    public ResponseEntity nccKeyStatusReport(@RequestHeader HttpHeaders httpHeaders, HttpServletRequest httpServletRequest) {
        NevilCCRestApiService nevilCCRestApiService = this.initNevilCCRestApiService(this.isTestServer(httpHeaders));
        // Fetches the activation key status report from the NevilCC service for the chosen side.
        return nevilCCRestApiService.getActivationKeyStatusReport();
    }


    @PostMapping(value = {"/participants-file"}, produces = {"text/xml"})
    public ResponseEntity<byte[]> participantsFile() {
        // Same file as /external-api/participants-file, served here over POST.
        return ParticipantDirectory.getParticipantsFile();
    }


    @PostMapping(value = {"/participants-version"}, produces = {"application/json"})
    public ResponseEntity participantsVersion() {
        // Reads the "version" key of the "participants" section from the clickbox config file and
        // wraps it as {"version": …}.
        String version = Config.getConfigVariable(Config.getClickboxConfigPath(), "version", "participants");
        return new ResponseEntity(Collections.singletonMap("version", version), HttpStatus.OK);
    }

    @PostMapping(value = {"/participants-refresh"}, produces = {"application/json"})
    public ResponseEntity participantsRefresh(HttpServletRequest httpServletRequest) {
        // Refreshes the participant directory through a new GrinderConnector and returns whatever
        // the connector answers.
        return (new GrinderConnector()).refreshParticipantDirectory(httpServletRequest);
    }

    @GetMapping(value = {"/grinder-refresh"}, produces = {"application/json"})
    public ResponseEntity grinderRefresh() {
        // Each Grinder endpoint creates its own GrinderConnector, so no connector state carries
        // over between calls.
        return new GrinderConnector().grinderRefresh();
    }

    @GetMapping(value = {"/grinder-get"}, produces = {"application/json"})
    public ResponseEntity grinderGet() {
        return new GrinderConnector().grinderGet();
    }

    @PostMapping(value = {"/grinder-ask"}, produces = {"application/json"})
    public ResponseEntity grinderAsk() {
        return new GrinderConnector().grinderAsk();
    }

    @PostMapping(
            value = {"/distributor-version"},
            produces = {"*/*"}
    )
    public ResponseEntity distributorVersion(@RequestParam String code, @RequestParam String version, @RequestHeader HttpHeaders httpHeaders) {
        // Looks up one product version by code through a new DistributorConnector, passing the
        // caller's headers along.
        return (new DistributorConnector()).getDistributorVersion(httpHeaders, code, version);
    }

    @PostMapping(
            value = {"/distributor-versions"},
            produces = {"application/json"}
    )
    public ResponseEntity distributorVersions(@RequestParam String productCode, @RequestHeader HttpHeaders httpHeaders) {
        // Lists the versions available for a product code.
        return (new DistributorConnector()).getDistributorVersions(httpHeaders, productCode);
    }

    @PostMapping(value = {"/erepo-del"}, consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity eRepoDel(@RequestHeader HttpHeaders requestHeader, @RequestBody FileIdentifierDto fileIdentifierDto) {
        // Deletion goes through the same shared ERepositoryService as upload, add and get.
        return this.eRepositoryService.deleteFile(fileIdentifierDto, requestHeader);
    }


    @PostMapping(value = "/config-import", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity<ConfigExchange> configImport(@RequestHeader HttpHeaders httpHeaders, @RequestBody ConfigExchange configExchange, HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        // Import and export share one service method, and the boolean selects the direction: true
        // here for import.
        return clickboxService.configExchange(true, configExchange, httpServletRequest);
    }


    @PostMapping(value = "/config-export", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity<ConfigExchange> configExport(@RequestHeader HttpHeaders httpHeaders, @RequestBody ConfigExchange configExchange, HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        // Same call as config-import with the direction flag set to false.
        return clickboxService.configExchange(false, configExchange, httpServletRequest);
    }


    @PostMapping(value = "/config-directories-change", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity configDirectoriesChange(@RequestHeader HttpHeaders httpHeaders, @RequestBody ConfigDirectories request) {
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        // Changes the configured directories as described in the ConfigDirectories body.
        return clickboxService.configDirectoriesChange(request);
    }

    @GetMapping(value = "/institution-email-generate", produces = {"application/json"})
    public ResponseEntity institutionEmailGenerate(@RequestHeader HttpHeaders httpHeaders) {
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        // Asks the service for a generated institution email address.
        return clickboxService.institutionEmailGenerate();
    }

    @GetMapping(value = "/ares", produces = {"application/json"})
    public ResponseEntity ares(@RequestHeader HttpHeaders httpHeaders, @RequestParam @NonNull String ico, HttpServletRequest httpServletRequest) {
        // The lookup runs locally only without a central server. The JSON variant calls
        // getAres2Response.
        if (centralServer.isEmpty()) {
            AresService aresService = new AresService();
            return aresService.getAres2Response(ico);

        } else {
            return centralServerExchange.callCentralController(httpHeaders, null, httpServletRequest, centralServer);
        }
    }

    @GetMapping(value = "/ares-xml", produces = {"text/xml"})
    public ResponseEntity aresXml(@RequestHeader HttpHeaders httpHeaders, @RequestParam @NonNull String ico, HttpServletRequest httpServletRequest) {
        // XML counterpart of /ares. It forwards to the central controller the same way when one is
        // configured.
        if (centralServer.isEmpty()) {
            AresService aresService = new AresService();
            return aresService.getAresResponseXml(ico);

        } else {
            return centralServerExchange.callCentralController(httpHeaders, null, httpServletRequest, centralServer);
        }
    }


    @GetMapping(value = "/external-api/participants-version", produces = {"application/json"})
    public ResponseEntity externalApiParticipantsVersion() {
        // Same lookup as /participants-version, exposed under the external-api prefix and over
        // GET.
        String version = Config.getConfigVariable(Config.getClickboxConfigPath(), "version", "participants");
        return new ResponseEntity(Collections.singletonMap("version", version), HttpStatus.OK);
    }

    @GetMapping(value = "/external-api/participants-file", produces = {"text/xml"})
    public ResponseEntity<byte[]> externalApiParticipantsFile() {
        return ParticipantDirectory.getParticipantsFile();
    }

    @PostMapping(value = "/external-api/message", consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity externalApiMessage(@RequestBody SendMailRequest sendMailRequest) {
        // Each external-api call creates its own ExternalCustomerService, so nothing is shared
        // between these calls inside the controller.
        return new ExternalCustomerService().sendMessage(sendMailRequest);
    }

    @PutMapping(value = "/external-api/attachment", consumes = {"multipart/form-data"}, produces = {"application/json"})
    public ResponseEntity externalApiAttachment(@RequestParam("reference") String reference, @RequestParam("file") MultipartFile multipartFile) {
        // The attachment is saved under the caller's reference string.
        return new ExternalCustomerService().saveAttachment(reference, multipartFile);
    }

    @DeleteMapping(value = "/external-api/attachment", produces = {"application/json"})
    public ResponseEntity externalApiAttachmentDelete(@RequestBody Map<String, String> request) {
        // Deletion uses an untyped map body, and the keys it needs are defined by
        // ExternalCustomerService.
        return new ExternalCustomerService().deleteAttachment(request);
    }


    @GetMapping(value = {"getdasta"}, produces = {"text/xml"})
    public byte[] getDasta(@RequestBody @NonNull String filePath) {

        Path directory = Paths.get("C:\\Temp\\RLL00008.xml");

        // only the developer's DASTA folder (that of RLL00008.xml) and its subfolders are listed
        Path folder = Paths.get("C:\\Temp");
        // The caller's path is resolved against C:\Temp and normalized before the prefix check.
        // For example, "lab" gives C:\Temp\lab and is accepted, while "..\Windows" normalizes to
        // C:\Windows and is rejected with 403.
        directory = folder.resolve(filePath).normalize();
        if (!directory.startsWith(folder)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, String.format("Složka %s není ve složce %s", filePath, folder));
        }
        List<Report> parsedDasta = new ArrayList<>();
        try {
            // Files.list reads only the direct entries of the folder, and it throws
            // NotDirectoryException, an IOException, when the path is a file.
            Stream<Path> paths = Files.list(directory);
            // Hand-written equivalent of try-with-resources. The stream is always closed, and an
            // error from close is attached as suppressed so that it does not replace the error
            // already thrown.
            Throwable primaryError = null;

            try {
                // Subfolders are skipped, and each regular file is parsed and its "report" entry
                // converted to a Report through a JSON round trip.
                List<Path> filteredFiles = paths.filter((path) -> {
                    return Files.isRegularFile(path);
                }).collect(Collectors.toList());
                filteredFiles.forEach((p) -> {
                    Report report = (new Gson()).fromJson(Converters.objectToJson(ClickboxFileService.parseDasta(p, true).get("report")), Report.class);
                    parsedDasta.add(report);
                });
            } catch (Throwable e) {
                primaryError = e;
                throw e;
            } finally {
                if (paths != null) {
                    if (primaryError != null) {
                        try {
                            paths.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        paths.close();
                    }
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, String.format("Složka %s nenalezena", directory));
        }

        // The result is a JSON array of reports encoded as UTF-8, even though the mapping declares
        // text/xml.
        return (new Gson()).toJson(parsedDasta).getBytes(StandardCharsets.UTF_8);

    }

    @GetMapping(value = {"getdasta2"}, produces = {"text/xml"})
    public String getDasta2(@RequestBody @NonNull String filePath, @RequestParam String version) {
        Path folder = Paths.get("C:\\Temp");
        // Applies the same containment rule as getDasta, but here the target is a single file that
        // is rendered rather than a folder.
        Path file = folder.resolve(filePath).normalize();
        if (!file.startsWith(folder)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, String.format("Soubor %s není ve složce %s", filePath, folder));
        }
        // Only the exact string "4" sets the XSL flag. Any other value gives false, and a missing
        // version parameter is refused by Spring before this method runs.
        return (new HtmlCreator()).createHtmlBodyFromXsl(file.toString(), version.equals("4"));
    }

    @GetMapping(value = "/zdt/{id}", produces = {"application/json"})
    public ResponseEntity zdt(@PathVariable String id) {
        Map<String, String> result = new HashMap<>();
        // zt and ztl use the JVM's default time zone, with ztl dropping the offset.
        result.put("zt", String.valueOf(ZonedDateTime.now()));
        result.put("ztl", String.valueOf(ZonedDateTime.now().toLocalDateTime()));

        // id is parsed by Joda DateTime.parse in ISO form, converted to epoch millis, and shown as
        // local time in the Europe/Berlin zone. An unparsable id throws out of the handler.
        long fromDate = DateTime.parse(id).toInstant().getMillis();
        LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(fromDate), ZoneId.of("Europe/Berlin"));
        result.put("zi", String.valueOf(localDateTime));

        return new ResponseEntity(result, HttpStatus.OK);
    }

    @GetMapping(value = "/generex", produces = {"application/json"})
    public String generex() {
        String samohlasky = "[aeiouy]";
        String souhlasky = "[bcdfghjklmnpqrstvwxz]";

        // The pattern alternates the two character classes three times, so every result is exactly
        // six lowercase letters, starting with a letter from the first class.
        Generex generex = new Generex(souhlasky + samohlasky + souhlasky + samohlasky + souhlasky + samohlasky);
        String email = generex.random() + "@mail.example";
        // The generated address is written to the log at error level and returned under the key
        // "nick".
        logger.error(email);
        return new Gson().toJson(Collections.singletonMap("nick", email));
    }

    @GetMapping(value = "/modifier", produces = {"application/json"})
    public ResponseEntity modifier(@RequestHeader HttpHeaders httpHeaders, HttpServletRequest httpServletRequest) {
        if (centralServer.equals("")) {
            // Local mode parses a fixed file and returns the untyped report map from parseDasta,
            // not the converted Report object.
            Map<String, Object> parsedDasta = ClickboxFileService.parseDasta(Paths.get("C:\\Temp\\RLL00001.xml"), true);
            Object dastaReport = parsedDasta.get("report");
            Gson gson = new Gson();
            Report report = gson.fromJson(Converters.objectToJson(dastaReport), Report.class);
            return new ResponseEntity(dastaReport, HttpStatus.OK);
        } else {
            // With a central server configured, the request is forwarded without a body.
            return centralServerExchange.callCentralController(httpHeaders, null, httpServletRequest, centralServer);
        }
    }


    @PostMapping(value = {"/merge"}, consumes = {"application/json"}, produces = {"application/json"})
    public ResponseEntity merge(@RequestHeader HttpHeaders httpHeaders, @RequestBody Map<String, Object> properties, @RequestParam String val, HttpServletRequest httpServletRequest) {
        // The property is built in memory from the val query parameter alone, with a fixed cgm
        // number and id.
        ClickboxPropertyDto property = new ClickboxPropertyDto();
        property.setCgmNumber("abcd");
        property.setId(1);
        property.setProperty("icp");
        property.setValue(val);

        Map<String, List<String>> icp = new HashMap<>();
        // Square brackets are removed, then the string is split on commas together with
        // surrounding whitespace, and runs of commas count as one separator. For example, "[a,
        // b,,c]" becomes ["a","b","c"], while ",a" gives ["", "a"].
        List<String> icpValues = Arrays.asList(property.getValue().replaceAll("\\[", "").
                replaceAll("]", "").split("\\s*(,\\s*)+"));
        try {

            logger.error("LIST> " + icpValues);
            if (property.getProperty().equalsIgnoreCase("icp")) {
                // Each value becomes a key whose list collects the property's cgm number. A
                // duplicate value such as "a,a" therefore yields {a:["abcd","abcd"]}.
                icpValues.forEach((icpValue) -> {
                    icp.computeIfAbsent(icpValue, (t) -> {
                        return new ArrayList();
                    }).add(property.getCgmNumber());
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The participant directory is refreshed for the header-selected side before the map is
        // returned, and the map is returned even if building it threw.
        ParticipantDirectory.refreshParticipantDirectory(this.initClickboxRestApiService(this.isTestServer(httpHeaders)), httpServletRequest);

        return new ResponseEntity(icp, HttpStatus.OK);


    }


    @GetMapping(value = "/mnetdir", consumes = {"text/xml"}, produces = {"text/xml"})
    public ResponseEntity getMnetDir() throws IOException {
        URI uri = URI.create("https://participant-directory.example/HCS.MedConnect-CGMCZ/ParticipantDirectory/Update/?dataversion=2&installationid=YOUR_INSTALLATION_ID");
        // Builds a plain GET to a fixed directory update address without going through the
        // configured proxy.
        RequestEntity<byte[]> httpEntity = new RequestEntity(HttpMethod.GET, uri);
        RestTemplate restTemplate = new RestTemplate();

        // The interceptor applies these headers to every request sent by this RestTemplate
        // instance, here the single exchange below.
        restTemplate.getInterceptors().add((request, body, execution) -> {
            request.getHeaders().set("Accept", "text/xml");
            request.getHeaders().set("Content-Type", "text/xml");
            request.getHeaders().set("Accept-Charset", StandardCharsets.UTF_8.name());
            request.getHeaders().set("User-Agent", "HCS.MedConnect.ServiceManager");
            return execution.execute(request, body);
        });

        // With the default RestTemplate error handler, 4xx and 5xx answers throw instead of
        // returning, so the non-2xx path only covers other statuses.
        ResponseEntity<byte[]> response = restTemplate.exchange(httpEntity, byte[].class);
        if (response.getStatusCode().is2xxSuccessful()) {
            // On success, the raw bytes are written to C:\Temp\responseXML.xml, replacing any
            // existing file. A null body makes requireNonNull throw.
            Files.write(Paths.get("C:\\Temp\\responseXML.xml"), Objects.requireNonNull(response.getBody()));
        }


        // Only the remote status code is returned. The downloaded content is never sent to the
        // caller.
        return new ResponseEntity(response.getStatusCode());
    }

    @GetMapping(value = "/testmap", produces = {"application/json"})
    public ResponseEntity testmap() {
        Map<Object, Object> sourceMap = new HashMap<>();
        sourceMap.put("cgmnumber", "123456");
        sourceMap.put("vxinstitutionuid", "vx");
        sourceMap.put("institutionkey", "key");
        sourceMap.put("email", "email");
        sourceMap.put("language", "lang");
        sourceMap.put("test", "true");

        // Jackson converts the Object-keyed map into a Map with string keys. All values stay
        // strings, so "test" is returned as the string "true" rather than a boolean.
        Map<String, Object> convertedMap =
                new ObjectMapper().convertValue(sourceMap, Map.class);

        return new ResponseEntity(convertedMap, HttpStatus.OK);
    }

    @GetMapping(value = "/parser", produces = {"application/json"})
    public ResponseEntity parser(@RequestHeader HttpHeaders httpHeaders, @RequestBody String body, HttpServletRequest httpServletRequest) {
        SendMailRequest sendMailRequest = new SendMailRequest();
        sendMailRequest.setText("<p>Ahoj, posílám výsledky v Dastě</p>");


        DSParser dsParser = new DSParser();
        // Renders a fixed file into an HTML report, then merges it into the sample body text
        // through DSParser.
        String dastaReport = dsParser.createDastaHtmlReport(Paths.get("C:\\Temp\\RLL00001.xml"));
        String finalBodyText = dsParser.addDastaHtmlReportToBodyText(sendMailRequest.getText(), dastaReport);

        sendMailRequest.setText(finalBodyText);


        // Only the merged HTML is returned under "body", and nothing is sent.
        return new ResponseEntity(Collections.singletonMap("body", finalBodyText), HttpStatus.OK);
    }


    @GetMapping(value = "/getparticipant", produces = {"text/xml"})
    public String getParticipant(@RequestHeader HttpHeaders httpHeaders, @RequestParam @Nullable String cgmNumber, @RequestParam @Nullable String icp, @RequestParam @Nullable String ico, @RequestParam @Nullable String icz, HttpServletRequest httpServletRequest) {
        ClickboxService clickboxService = this.initClickboxService(this.isTestServer(httpHeaders));
        // The service takes the criteria in the order cgmNumber, ico, icp, icz, which differs from
        // the order of the query parameters. Keep this mapping when editing either signature.
        // Every criterion is optional.
        return clickboxService.getParticipant(cgmNumber, ico, icp, icz);
    }


    @GetMapping(value = "/schedule", produces = "application/json")
    public ResponseEntity schedule() {
        Runtime runtime = Runtime.getRuntime();
        try {
            // Runtime.exec starts the process without waiting for it. A launch failure is only
            // printed, so the endpoint answers 200 in every case.
            runtime.exec("C:\\Windows\\notepad.exe");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ResponseEntity(HttpStatus.OK);
    }


    @PostMapping(value = "ackey", produces = {"application/json"})
    public ResponseEntity ackey(@RequestBody LifeActivationKeyDto request) {
        // Always uses the test side, whatever headers are sent.
        NevilCCRestApiService nevilCCRestApiService = this.initNevilCCRestApiService(true);
        // The status check runs first. A non-2xx status gives 501 without requesting a key, and an
        // exception from the check propagates.
        if (nevilCCRestApiService.serverStatus().getStatusCode().is2xxSuccessful()) {
            return nevilCCRestApiService.getActivationKey(request);
        } else {
            return new ResponseEntity(HttpStatus.NOT_IMPLEMENTED);
        }

    }


    @GetMapping(value = "externalzip", produces = {"application/zip"})
    public ResponseEntity externalzip() {
        try {
            // Serves a fixed zip file under the download name export.zip. If the file cannot be
            // read, the response is 204 instead of an error.
            byte[] body = ServerUtils.readFileToByteArray(Paths.get("C:\\Temp\\ExportG3.zip"));
            HttpHeaders headers = new HttpHeaders();
            String contentDisp = String.format("attachment;filename=\"%s\"", "export.zip");
            headers.add("Content-Disposition", contentDisp);
            headers.add("Content-Type", "application/zip");
            return new ResponseEntity(body, headers, HttpStatus.OK);
        } catch (IOException e) {
            return new ResponseEntity(HttpStatus.NO_CONTENT);
        }
    }

    @PostMapping(value = "sapreplaces", produces = {"application/json;charset=UTF-8"})
    public ResponseEntity sapReplaces(@RequestBody SapReplacesRequest sapReplace) {
        // Always targets the test side, and the request goes to NevilCC unchanged.
        NevilCCRestApiService nevilCCRestApiService = this.initNevilCCRestApiService(true);
        return nevilCCRestApiService.loadSapReplaces(sapReplace);
    }

    @PostMapping(value = "migrate-contacts", produces = {"application/json;charset=UTF-8"})
    public ResponseEntity migrateContacts(@RequestBody MigrateContactsModel migrateContactsModel, @RequestHeader HttpHeaders httpHeaders) {
        // Uses the test-side service regardless of the headers, and passes an empty string as the
        // second argument.
        ClickboxService clickboxService = this.initClickboxService(true);
        return clickboxService.migrateContacts(migrateContactsModel, "");

    }


    @GetMapping(value = "distributor-test-config", produces = {"application/json"})
    public ResponseEntity<DistributorClickboxServerSettings> testDistributor(@RequestParam String sapId) {
        // Reads the test-side distributor config with no default-file fallback. The result,
        // possibly null, goes straight to DistributorUtils together with the sapId.
        DistributorClickboxConfig distributorConfig = DistributorConnector.getDistributorClickboxConfig(true);
        return new ResponseEntity(DistributorUtils.getCustomerUploadSettings(sapId, distributorConfig), HttpStatus.OK);
    }

    @PostMapping(value = "loadsapdata", produces = {"application/json;charset=UTF-8"})
    public ResponseEntity loadSapData(@RequestBody String filePath) {
        // The request body is taken as a file path string and passed to the test-side service,
        // which reads the data from it.
        ClickboxService clickboxService = this.initClickboxService(true);
        return clickboxService.loadSapData(filePath);
    }
}

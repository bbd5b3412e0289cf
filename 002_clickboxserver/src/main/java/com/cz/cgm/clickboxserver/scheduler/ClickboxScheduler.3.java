package com.cz.cgm.clickboxserver.scheduler;

import com.jalmenex.life.client.Shell;
import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.nevil.NevilCCRestApiService;
import com.cz.cgm.clickboxserver.async.AsyncService;
import com.cz.cgm.clickboxserver.async.DataTypes;
import com.cz.cgm.clickboxserver.async.FileTypes;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.core.ServerUtils;
import com.cz.cgm.clickboxserver.core.ServletLookup;
import com.cz.cgm.clickboxserver.grinder.GrinderConnector;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.ClickboxService;
import com.google.gson.Gson;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import javax.sql.DataSource;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class ClickboxScheduler {

    private static final Logger logger = LoggerFactory.getLogger(ClickboxScheduler.class);

    private final String LINE_SEPARATOR = System.lineSeparator();

    private final Map<String, Boolean> fixedInboxOutboxServerId =  new ConcurrentHashMap<>();

    private String centralServer;
    private Path clickboxConfigPath;

    private final String version;

    private void doAsyncParticipantsRefresh() {
        AsyncService asyncService = new AsyncService();
        Path asyncDir = AsyncService.getAsyncDir();
        try (Stream<Path> list = Files.list(asyncDir)) {
            list.filter(Files::isDirectory)
                    .forEach(dir -> {
                        try {
                            if (java.nio.file.Files.exists(Paths.get(dir.toString(), DataTypes.PARTICIPANTS.name()))) {
                                Path responseFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.PARTICIPANTS.name(), FileTypes.RESPONSE.name());
                                if (!Files.exists(responseFile)) {
                                    Path requestPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.PARTICIPANTS.name(), FileTypes.REQUEST.name());
                                    Path headersPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.PARTICIPANTS.name(), FileTypes.HEADERS.name());
                                    if (Files.exists(requestPath) && Files.exists(headersPath)) {
                                        byte[] headersFile = ServerUtils.readFileToByteArray(headersPath);
                                        String headersContent = new String(headersFile, StandardCharsets.UTF_8);
                                        Map<String, Object> headersMap = new Gson().fromJson(headersContent, Map.class);
                                        Path statusFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.PARTICIPANTS.name(), FileTypes.STATUS.name());
                                        String statusContent = new String(ServerUtils.readFileToByteArray(statusFile), StandardCharsets.UTF_8);
                                        Map<String, Object> statusMap = new Gson().fromJson(statusContent, Map.class);
                                        statusMap.put("status", "402");
                                        Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                        try {
                                            RepositoryBase repositoryBase = new RepositoryBase(getDataSource(String.valueOf(headersMap.get("X-CGM-AISURL")), String.valueOf(headersMap.get("X-CGM-AISTYPE"))));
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

    private void doModuleAlive(boolean isTestServer, String serverId) {
        String json;

        if (!centralServer.isEmpty()) {
            ResponseEntity<String> response = callCentralModuleAlive(isTestServer);
            json = response.getBody();
        } else {
            Map<String, Object> responseMap = new HashMap<>();
            ShellService shellService = initShellService(isTestServer);
            Shell primaryShell = shellService.newShell(null, Config.createProxyForShell());
            Instant start = Instant.now();
            try {
                primaryShell.getCatalogService().getVersion();
                primaryShell.dispose();
                responseMap.put("life", true);
            } catch (Exception e) {
                logger.error("moduleAlive - chyba při ověření dostupnosti serveru LIFE ({}): {}", isTestServer ? "TEST" : "PROD", e.getMessage());
                responseMap.put("life", false);
            } finally {
                Instant finish = Instant.now();
                long time = Duration.between(start, finish).toMillis();
                responseMap.put("life-time", time);
            }
            initClickboxRestApiService(isTestServer, serverId);
            start = Instant.now();
            try {
                responseMap.put("clickbox", true);
            } catch (Exception e) {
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
            responseMap.put("version", version.lastIndexOf("-") > 0 ? version.substring(0, version.lastIndexOf("-")) : version);
            responseMap.put("domain", serverId);
            json = new Gson().toJson(responseMap);
        }
        Path logsDir = Paths.get(Config.getServerPath(), "data", "clickbox", "logger");
        try {
            if (!Files.exists(logsDir)) {
                Files.createDirectory(logsDir);
            }
            Path moduleAliveLogFile = Paths.get(logsDir.toString(), isTestServer ? String.format("module-alive-test-%s", serverId) : String.format("module-alive-%s", serverId));
            if (Objects.nonNull(json)) {
                Files.write(moduleAliveLogFile, json.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            logger.error("moduleAlive - chyba při zápisu logu" + e.getMessage());
        }
    }

    private void doLogServerResponseTime(String server, String serverId) {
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
            if (server.equalsIgnoreCase("life")) {
                try {
                    ShellService shellService = initShellService(false);
                    Shell primaryShell = shellService.newShell(null, Config.createProxyForShell());
                    start = Instant.now();
                    primaryShell.getCatalogService().getVersion();
                    finish = Instant.now();
                    primaryShell.dispose();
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
            if (Objects.nonNull(start) && Objects.nonNull(finish)) {
                long time = Duration.between(start, finish).toMillis();
                DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                Date date = new Date();
                String content = df.format(date) + ";" + time;
                try {
                    Files.write(Paths.get(logFile.toString()), (content + LINE_SEPARATOR).getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private DataSource getDataSource(String aisUrl, String aisType) throws SQLException {
        ServletLookup servletLookup = new ServletLookup();
        servletLookup.init();
        DataSource dataSource = servletLookup.getDataSourceFromUrlType(aisUrl, aisType);
        servletLookup.destroy();
        return dataSource;
    }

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

    private boolean isLifeAndClickboxAlive(ShellService shellService, ClickboxRestApiService clickboxRestApiService, boolean isTestServer) {
        if (centralServer.equals("")) {
            try {
                Shell primaryShell = shellService.newShell(null, Config.createProxyForShell());
                //Check LIFE
                primaryShell.getCatalogService().getVersion();
                primaryShell.dispose();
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

    private void checkIfConfigIsAvailable(RepositoryBase repositoryBase, String dbId) {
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
            try (Stream<Path> list = Files.list(Objects.requireNonNull(Config.getClickboxConfigPath()).getParent())) {
                list.filter(file -> !file.getFileName().toString().equals("clickbox.config"))
                        .filter(file -> file.getFileName().toString().endsWith(".config"))
                        .forEach(file -> {
                            String fileName = FilenameUtils.removeExtension(String.valueOf(file.getFileName()));
                            try {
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

                                    if (Objects.isNull(test)) {
                                        test = "true";
                                    }

                                    if (Objects.nonNull(key) && Objects.nonNull(email)) {
                                        String language = variablesByName.get("language");
                                        if (Objects.isNull(language)) {
                                            language = System.getProperty("user.language");
                                        }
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
                                activeInstitutions.remove(fileName);
                            } catch (IllegalArgumentException ignore) {
                            }
                        });
            }
            //Existuje v DB ale neexistuje již config - změnit status
            if (!activeInstitutions.isEmpty()) {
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
}

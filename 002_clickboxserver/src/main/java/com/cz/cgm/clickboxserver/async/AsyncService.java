/*
 * Accepts several kinds of client request (contract upload, institution registration, institution
 * properties update, participants refresh) by writing each one as files under a fresh random uid
 * directory. The layout is asyncDir/uid/DataType/FileType, built by getUid, getDir and getFile and
 * created by createAsyncSubDir. The uid and a status code are returned at once. The client then
 * polls getAsyncResponse with that uid: it returns the RESPONSE file once and deletes the whole
 * uid directory, or else the STATUS file, or a status "0" body when neither file exists. Nothing
 * in this class writes RESPONSE files. cacheSynchronize validates an institution and a timestamp,
 * blocks overlapping runs with per-institution inbox/outbox marker files, and queues a type "C"
 * entry. moduleAliveAsync returns the raw contents of a per-master-server log file.
 */
package com.cz.cgm.clickboxserver.async;

import com.cz.cgm.clickboxapi.dto.DistributorClickboxServerSettings;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.common.dto.SyncMessagesRequest;
import com.cz.cgm.clickboxserver.core.ServerUtils;
import com.cz.cgm.clickboxserver.distributor.DistributorClickboxConfig;
import com.cz.cgm.clickboxserver.distributor.DistributorConnector;
import com.cz.cgm.clickboxserver.ncc.contract.ContractService;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.dto.Queue;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.ClickboxService;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

public class AsyncService {

    private final static Logger logger = LoggerFactory.getLogger(AsyncService.class);

    /**
     * Computed once when the class loads, so later changes to Config.getServerPath() do not move
     * where requests are stored.
     */
    private static final Path asyncDir = getAsyncDir();

    /**
     * Joins the uid onto asyncDir as given, without any containment check; getAsyncResponse does
     * that check through isAsyncUidDir before it uses this path.
     */
    public Path getUid(String uid) {
        return Paths.get(asyncDir.toString(), uid);
    }

    public Path getDir(String uid, String dir) {
        return Paths.get(getUid(uid).toString(), dir);
    }

    /**
     * Example: getFile("abc", "CONTRACT", "STATUS") resolves to
     * <serverPath>/data/clickbox/async/abc/CONTRACT/STATUS.
     */
    public Path getFile(String uid, String dir, String file) {
        return Paths.get(getDir(uid, dir).toString(), file);
    }

    /**
     * Static so that the static asyncDir field initializer can call it.
     */
    public static Path getAsyncDir() {
        return Paths.get(Config.getServerPath(), "data", "clickbox", "async");
    }

    /**
     * Parent directory of the per-institution inbox and outbox marker files used by
     * cacheSynchronize.
     */
    public static Path getCacheSyncDir() {
        return Paths.get(Config.getServerPath(), "data", "clickbox", "cache_sync");
    }

    /**
     * Creates asyncDir if needed, then a directory named by a new random UUID, then a subdirectory
     * named after the enum constant. On IOException the error is only logged and the uid variable
     * is returned as it stands at that point. The store methods then fail on their first write and
     * return their initial status.
     */
    private String createAsyncSubDir(DataTypes dataTypes) {

        String uid = null;

        try {
            // Files.createDirectory creates only the last path element, so data/clickbox under the
            // server path must already exist.
            if (!Files.exists(asyncDir)) {
                Files.createDirectory(asyncDir);
            }

            uid = UUID.randomUUID().toString();
            Path asyncDirUid = Paths.get(asyncDir.toString(), uid);

            if (!Files.exists(asyncDirUid)) {
                Files.createDirectory(asyncDirUid);
            }

            Path asyncSubDir = Paths.get(asyncDirUid.toString(), dataTypes.name());

            if (!Files.exists(asyncSubDir)) {
                Files.createDirectory(asyncSubDir);
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
        }

        return uid;
    }

    /**
     * Rejects the request with 400 if the X-CGM-AISURL or X-CGM-AISTYPE header is missing, since
     * HttpHeaders.get returns null for an absent header. It also returns 400 if uid names no
     * directory under the contract service's signature-info directory. Only then is the upload
     * stored.
     */
    public ResponseEntity storeContract(MultipartFile multipartFile, String sapId, String ico, String uid,
                                        HttpHeaders httpHeaders, HttpServletRequest httpServletRequest) {

        if (Objects.isNull(httpHeaders.get("X-CGM-AISURL"))) {
            return new ResponseEntity(
                    Collections.singletonMap("error", "AISURL musí být zadáno!"),
                    HttpStatus.BAD_REQUEST);
        }

        if (Objects.isNull(httpHeaders.get("X-CGM-AISTYPE"))) {
            return new ResponseEntity(
                    Collections.singletonMap("error", "AISTYPE musí být zadáno!"),
                    HttpStatus.BAD_REQUEST);
        }

        // test existence uidu smlouvy
        Path signDir = Paths.get(ContractService.getSignatureInfoDir().toString(), uid);
        // The caller's uid is joined onto the signature-info path unchanged; only existence is
        // tested here.
        if (!Files.exists(signDir)) {
            return new ResponseEntity<>(
                    Collections.singletonMap("error", String.format("Neplatný záznam %s!", uid)),
                    HttpStatus.BAD_REQUEST);
        }

        // A new request uid, separate from the contract uid. The contract uid travels inside the
        // REQUEST metadata under the key "uid".
        String requestUid = createAsyncSubDir(DataTypes.CONTRACT);

        Path headersFile = Paths.get(getFile(requestUid, DataTypes.CONTRACT.name(), FileTypes.HEADERS.name()).toString());
        Path contractFile = Paths.get(getFile(requestUid, DataTypes.CONTRACT.name(), FileTypes.CONTRACT.name()).toString());
        Path metadataFile = Paths.get(getFile(requestUid, DataTypes.CONTRACT.name(), FileTypes.REQUEST.name()).toString());
        Path statusFile = Paths.get(getFile(requestUid, DataTypes.CONTRACT.name(), FileTypes.STATUS.name()).toString());

        // This map is both what gets written to STATUS and the response body, so the client
        // receives whichever code was set last.
        Map<String, String> status = new HashMap<>();
        status.put("uid", requestUid);
        status.put("status", "199");

        // STATUS is written first, so a poll made while the data are still being written already
        // sees 199. It is switched to 101 only after the headers, contract and metadata have all
        // been written. Any exception leaves 199 in the file and in the reply.
        try {
            // status uid ve stavu "uloženo"
            Files.write(statusFile, new Gson().toJson(status).getBytes(StandardCharsets.UTF_8));
            // data požadavku
            Files.write(headersFile, new Gson().toJson(httpHeaders.toSingleValueMap()).getBytes(StandardCharsets.UTF_8));
            // The raw uploaded bytes are stored as CONTRACT. The client's original file name goes
            // only into the metadata map.
            Files.write(contractFile, multipartFile.getBytes());
            Map<String, String> metadata = new HashMap<>();
            metadata.put("sapid", sapId);
            metadata.put("ico", ico);
            metadata.put("file", multipartFile.getOriginalFilename());
            metadata.put("uid", uid);
            Files.write(metadataFile, new Gson().toJson(metadata).getBytes(StandardCharsets.UTF_8));
            // status uid ve stavu "ZP"
            status.put("status", "101");
            Files.write(statusFile, new Gson().toJson(status).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // nedělá se nic, jen se neumí uložit data
            // status uid zůstává ve stavu "uloženo"
        }

        // vrátí uid a status posledně nastavený
        return new ResponseEntity(status, HttpStatus.OK);
    }

    /**
     * Returns 400 when any value's String.valueOf form is longer than 256 characters, naming every
     * such key. Otherwise it stores the headers and properties in the same two-step status pattern
     * as storeContract, using 299 and then 201.
     */
    public ResponseEntity institutionRegisterAsync(Map<String, Object> institutionProperties, HttpHeaders httpHeaders,
                                                   HttpServletRequest httpServletRequest) {

        // A one-element array because the lambda cannot reassign a local variable. Keys are
        // appended in map iteration order: for example, values of 300 and 400 characters under
        // "name" and "street" give "name, street". A null value becomes "null" and counts as 4
        // characters.
        String[] oversizedKeys = {""};
        institutionProperties.forEach((k, v) -> {
            if (String.valueOf(v).length() > 256) {
                oversizedKeys[0] = oversizedKeys[0].isEmpty() ? oversizedKeys[0].concat(k) : oversizedKeys[0].concat(", ").concat(k);
            }
        });

        if (!oversizedKeys[0].isEmpty()) {
            return new ResponseEntity(
                    Collections.singletonMap("error", String.format("Překročena povolená velikost u položek: %s", oversizedKeys[0])),
                    HttpStatus.BAD_REQUEST);
        }

        String requestUid = createAsyncSubDir(DataTypes.REGISTRATION);

        Path headersFile = Paths.get(getFile(requestUid, DataTypes.REGISTRATION.name(), FileTypes.HEADERS.name()).toString());
        Path registrationFile = Paths.get(getFile(requestUid, DataTypes.REGISTRATION.name(), FileTypes.REQUEST.name()).toString());
        Path statusFile = Paths.get(getFile(requestUid, DataTypes.REGISTRATION.name(), FileTypes.STATUS.name()).toString());

        Map<String, String> status = new HashMap<>();
        status.put("uid", requestUid);
        status.put("status", "299");

        try {
            // status uid ve stavu "uloženo"
            Files.write(statusFile, new Gson().toJson(status).getBytes(StandardCharsets.UTF_8));
            // data požadavku
            Files.write(headersFile, new Gson().toJson(httpHeaders.toSingleValueMap()).getBytes(StandardCharsets.UTF_8));
            Files.write(registrationFile, new Gson().toJson(institutionProperties).getBytes(StandardCharsets.UTF_8));
            // status uid ve stavu "ZP"
            status.put("status", "201");
            Files.write(statusFile, new Gson().toJson(status).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // nedělá se nic, jen se neumí uložit data
            // status uid zůstává ve stavu "uloženo"
        }

        // vrátí uid a status posledně nastavený
        return new ResponseEntity(status, HttpStatus.OK);
    }

    /**
     * Polling endpoint for every async request type. The DataTypes value picks which subdirectory
     * of the uid directory is read.
     */
    public ResponseEntity getAsyncResponse(String uid, DataTypes dataTypes) {

        // Keeps a caller's uid from reaching outside asyncDir before anything is read or deleted.
        if (!isAsyncUidDir(uid)) {
            return new ResponseEntity<>(
                    Collections.singletonMap("error", String.format("Neplatný záznam %s!", uid)),
                    HttpStatus.BAD_REQUEST);
        }

        try {
            Path responseFile = getFile(uid, dataTypes.name(), FileTypes.RESPONSE.name());

            // zobrazit odpoved pouze jednou a smazat
            if (Files.exists(responseFile)) {
                // The response is read fully into memory before the uid directory is deleted.
                // After this, a repeat poll with the same uid passes isAsyncUidDir, finds neither
                // file, and gets the status "0" body.
                String response = new String(ServerUtils.readFileToByteArray(responseFile), StandardCharsets.UTF_8);
                // smazat adresar uid
                FileUtils.deleteDirectory(getUid(uid).toFile());

                // A plain substring test over the whole response text: any occurrence of "error",
                // even inside a value, yields 400; otherwise 201.
                if (response.contains("error")) {
                    return new ResponseEntity(response, HttpStatus.BAD_REQUEST);
                } else {
                    return new ResponseEntity(response, HttpStatus.CREATED);
                }
            } else {
                responseFile = getFile(uid, dataTypes.name(), FileTypes.STATUS.name());
                String response;

                if (Files.exists(responseFile)) {
                    response = new String(ServerUtils.readFileToByteArray(responseFile), StandardCharsets.UTF_8);
                } else {
                    // With no STATUS file (for example, after the directory was deleted by an
                    // earlier read), a JSON body with status "0" is returned with 200.
                    response = createExpiredResponse(uid);
                }

                return new ResponseEntity(response, HttpStatus.OK);
            }
        } catch (IOException e) {
            // Covers read and delete failures alike; the body is empty.
            return new ResponseEntity(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Accepts only a uid that, after normalization, names a direct child of asyncDir. For example,
     * "abc" gives parent asyncDir and is accepted. "../abc" normalizes to .../clickbox/abc, whose
     * parent is .../clickbox, so it is rejected. "a/b" has parent asyncDir/a and is rejected.
     */
    private boolean isAsyncUidDir(String uid) {
        Path base = asyncDir.toAbsolutePath().normalize();
        Path target = getUid(uid).toAbsolutePath().normalize();
        return base.equals(target.getParent());
    }

    /**
     * Builds the body {"uid": ..., "status": "0"} returned when a uid has no files left.
     */
    private String createExpiredResponse(String uid) {
        Map<String, String> responseMap = new HashMap<>();
        responseMap.put("uid", uid);
        responseMap.put("status", "0");

        return new Gson().toJson(responseMap);
    }

    /**
     * Looks up the distributor clickbox configuration for the test or live server and falls back
     * to the default file when that lookup returns null. It then takes the master server and
     * returns the bytes of data/clickbox/logger/module-alive-<id>, or module-alive-test-<id> for
     * the test server. A missing master server or an unreadable file gives 404.
     */
    public ResponseEntity moduleAliveAsync(boolean isTestServer) {

        Path logsDir = Paths.get(Config.getServerPath(), "data", "clickbox", "logger");
        DistributorClickboxConfig cfg = DistributorConnector.getDistributorClickboxConfig(isTestServer);

        // getDistributorDefaultConfig can itself return null, and that null is passed to
        // getClickboxMasterServer.
        if (Objects.isNull(cfg))
            cfg = getDistributorDefaultConfig();

        DistributorClickboxServerSettings masterServer = DistributorConnector.getClickboxMasterServer(cfg);

        if (Objects.isNull(masterServer)) {
            logger.error("moduleAlive - nedefinovaná konfigurace řízení CLICKBOX");
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }

        Path moduleAliveLogFile = Paths.get(logsDir.toString(), isTestServer ?
                String.format("module-alive-test-%s", masterServer.getId()) :
                String.format("module-alive-%s", masterServer.getId()));

        byte[] response;

        try {
            response = ServerUtils.readFileToByteArray(moduleAliveLogFile);
        } catch (IOException e) {
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }

        return new ResponseEntity(response, HttpStatus.OK);
    }

    /**
     * Stores the headers and properties under a new PROPERTIES uid with the same two-step status
     * pattern, using 399 and then 301.
     */
    public ResponseEntity<String> institutionPropertiesUpdateAsync(HttpHeaders httpHeaders,
                                                                   Map<String, Object> institutionProperties) {

        String requestUid = createAsyncSubDir(DataTypes.PROPERTIES);

        Path headersFile = Paths.get(getFile(requestUid, DataTypes.PROPERTIES.name(), FileTypes.HEADERS.name()).toString());
        Path propertiesFile = Paths.get(getFile(requestUid, DataTypes.PROPERTIES.name(), FileTypes.REQUEST.name()).toString());
        Path statusFile = Paths.get(getFile(requestUid, DataTypes.PROPERTIES.name(), FileTypes.STATUS.name()).toString());

        Map<String, String> status = new HashMap<>();
        status.put("uid", requestUid);
        status.put("status", "399");

        try {
            // status uid ve stavu "uloženo"
            Files.write(statusFile, new Gson().toJson(status).getBytes(StandardCharsets.UTF_8));
            // data požadavku
            Files.write(headersFile, new Gson().toJson(httpHeaders.toSingleValueMap()).getBytes(StandardCharsets.UTF_8));
            Files.write(propertiesFile, new Gson().toJson(institutionProperties).getBytes(StandardCharsets.UTF_8));
            // status uid ve stavu "ZP"
            status.put("status", "301");
            Files.write(statusFile, new Gson().toJson(status).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // nedělá se nic, jen se neumí uložit data
            // status uid zůstává ve stavu "uloženo"
        }

        // vrátí uid a status posledně nastavený
        return new ResponseEntity(status, HttpStatus.OK);
    }

    /**
     * The REQUEST file holds only fixed text. The headers are the request's actual payload, stored
     * with status 499 and then 401.
     */
    public ResponseEntity<String> participantsRefreshAsync(HttpHeaders httpHeaders) {

        String requestUid = createAsyncSubDir(DataTypes.PARTICIPANTS);

        Path headersFile = Paths.get(getFile(requestUid, DataTypes.PARTICIPANTS.name(), FileTypes.HEADERS.name()).toString());
        Path requestFile = Paths.get(getFile(requestUid, DataTypes.PARTICIPANTS.name(), FileTypes.REQUEST.name()).toString());
        Path statusFile = Paths.get(getFile(requestUid, DataTypes.PARTICIPANTS.name(), FileTypes.STATUS.name()).toString());

        Map<String, String> status = new HashMap<>();
        status.put("uid", requestUid);
        status.put("status", "499");

        try {
            // status uid ve stavu "uloženo"
            Files.write(statusFile, new Gson().toJson(status).getBytes(StandardCharsets.UTF_8));
            // data požadavku
            Files.write(headersFile, new Gson().toJson(httpHeaders.toSingleValueMap()).getBytes(StandardCharsets.UTF_8));
            Files.write(requestFile, "Participants refresh request".getBytes(StandardCharsets.UTF_8));
            // status uid ve stavu "ZP"
            status.put("status", "401");
            Files.write(statusFile, new Gson().toJson(status).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // nedělá se nic, jen se neumí uložit data
            // status uid zůstává ve stavu "uloženo"
        }

        // vrátí uid a status posledně nastavený
        return new ResponseEntity(status, HttpStatus.OK);
    }

    /**
     * Returns 400 for a null institution uid, an unknown uid, or an inactive first match. It also
     * returns 400 for a timestamp that is unparsable or later than now, and 409 while an earlier
     * synchronization's marker files still exist. Otherwise it writes both markers, queues a type
     * "C" entry and returns 202. Any other exception is logged and gives 500.
     */
    public ResponseEntity cacheSynchronize(SyncMessagesRequest syncMessagesRequest,
                                           HttpServletRequest httpServletRequest) {

        try {
            if (Objects.nonNull(syncMessagesRequest.getVxinstitutionuid())) {

                // The data source is chosen from the incoming servlet request, and this same
                // repository instance is later used to add the queue entry.
                RepositoryBase repositoryBase = new RepositoryBase(ClickboxService.getDataSource(httpServletRequest));

                List<Institutions> institution = repositoryBase.getInstitutionByUID(syncMessagesRequest.getVxinstitutionuid());

                if (institution.isEmpty()) {
                    return new ResponseEntity(
                            Collections.singletonMap("error",
                                    String.format("Neplatné ID instituce (%s)", syncMessagesRequest.getVxinstitutionuid())),
                            HttpStatus.BAD_REQUEST
                    );
                }

                // Only the first returned row is checked for activity.
                if (!institution.get(0).isActive()) {
                    return new ResponseEntity(
                            Collections.singletonMap("error",
                                    String.format("Neaktivní ID instituce (%s)", syncMessagesRequest.getVxinstitutionuid())),
                            HttpStatus.BAD_REQUEST
                    );
                }

                // A missing timestamp is replaced by a fixed default before validation, so it
                // passes the parse and future-time checks and is what gets written to the markers.
                if (Objects.isNull(syncMessagesRequest.getTimestamp()))
                    syncMessagesRequest.setTimestamp("2020-01-01T01:01:01");

                try {
                    // Expects ISO-8601 local date-time text such as yyyy-MM-ddTHH:mm:ss with no
                    // zone. A future value is rejected, and so is text that does not parse.
                    LocalDateTime ts = LocalDateTime.parse(syncMessagesRequest.getTimestamp());
                    if (ts.isAfter(LocalDateTime.now()))
                        return new ResponseEntity(
                                Collections.singletonMap("error", "Neplatné datum"),
                                HttpStatus.BAD_REQUEST);
                } catch (DateTimeParseException e) {
                    return new ResponseEntity(
                            Collections.singletonMap("error", "Neplatné datum"),
                            HttpStatus.BAD_REQUEST);
                }

                // Marker files are named <institutionuid>_inbox and <institutionuid>_outbox inside
                // the cache_sync directory.
                Path cacheSyncInboxPath = Paths.get(getCacheSyncDir().toString(), String.format("%s_inbox", syncMessagesRequest.getVxinstitutionuid()));
                Path cacheSyncOutboxPath = Paths.get(getCacheSyncDir().toString(), String.format("%s_outbox", syncMessagesRequest.getVxinstitutionuid()));

                String inboxTime = null;
                if (Files.exists(cacheSyncInboxPath))
                    inboxTime = new String(ServerUtils.readFileToByteArray(cacheSyncInboxPath), StandardCharsets.UTF_8);

                String outboxTime = null;
                if (Files.exists(cacheSyncOutboxPath))
                    outboxTime = new String(ServerUtils.readFileToByteArray(cacheSyncOutboxPath), StandardCharsets.UTF_8);

                // pokud neni zadef inbox ani outbox, je zadano ke zpracovani
                if (Objects.nonNull(inboxTime) || Objects.nonNull(outboxTime)) {
                    // The inbox time is preferred when both markers exist. Replacing "T" with a
                    // space only changes how the timestamp appears in the 409 message.
                    String timestamp = Objects.nonNull(inboxTime) ?
                            inboxTime :
                            outboxTime;
                    timestamp = timestamp.replace("T", " ");
                    return new ResponseEntity(
                            Collections.singletonMap("error", String.format("Synchronizace (%s) ještě nebyla dokončena", timestamp)),
                            HttpStatus.CONFLICT);
                } else {

                    // Same path as getCacheSyncDir(). createDirectory makes only this last level.
                    Path cacheSync = Paths.get(Config.getServerPath(), "data", "clickbox", "cache_sync");

                    if (!Files.exists(cacheSync))
                        Files.createDirectory(cacheSync);

                    // zapise timestampy do inboxu a outboxu a zarad request do fronty
                    Files.write(cacheSyncInboxPath, syncMessagesRequest.getTimestamp().getBytes(StandardCharsets.UTF_8));
                    // Nothing in this method removes these markers, so every later request for the
                    // same institution gets 409 until they are deleted.
                    Files.write(cacheSyncOutboxPath, syncMessagesRequest.getTimestamp().getBytes(StandardCharsets.UTF_8));

                    Queue queue = new Queue();
                    // The entry carries only the type "C"; the institution and timestamp are held
                    // solely in the marker files.
                    queue.setType("C");
                    repositoryBase.addToQueue(queue);

                    // vraci status ACCEPTED
                    return new ResponseEntity(HttpStatus.ACCEPTED);
                }
            } else {
                return new ResponseEntity(
                        Collections.singletonMap("error", "ID instituce je povinné"),
                        HttpStatus.BAD_REQUEST
                );
            }
        } catch (Exception e) {
            logger.error("Synchronizaci nelze provést: " + e.getMessage());
            return new ResponseEntity(
                    Collections.singletonMap("error", "Synchronizaci nelze provést"),
                    HttpStatus.INTERNAL_SERVER_ERROR
            );
        }
    }

    /**
     * Reads distributor_default_config.json from the path of this class's code source location and
     * parses it with Gson into a config. Read or URI errors are logged and give null.
     */
    private DistributorClickboxConfig getDistributorDefaultConfig() {
        try {
            String cfgString =
                    new String(ServerUtils.readFileToByteArray(Paths.get(
                            new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
                            "distributor_default_config.json"
                    )));

            return (new Gson()).fromJson(cfgString, DistributorClickboxConfig.class);
        } catch (IOException | URISyntaxException e) {
            logger.error("getDistributorDefaultConfig: " + e.getMessage());
            return null;
        }
    }
}

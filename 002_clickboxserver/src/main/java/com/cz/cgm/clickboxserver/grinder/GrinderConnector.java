/*
 * Keeps a local copy of the remote participant directory in sync and mirrors it into a database
 * table. Every remote call goes through exchange, which sends a request without a body to the base
 * URL plus a path plus the fixed query string. download fetches Update/ as bytes, and
 * saveParticipantDirectory writes the configured file and increments the version counter in
 * clickbox.config only when the file is missing or its bytes differ.
 * callRefreshParticipantDirectory chains POST Refresh/, the download and, given a repository,
 * cacheParticipants. passThrough relays remote answers unchanged, and ParticipantDirectory reuses
 * getParticipantsPath and saveParticipantDirectory for the directory it builds itself.
 */
package com.cz.cgm.clickboxserver.grinder;

import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.core.ServletLookup;
import com.cz.cgm.clickboxserver.repository.ClickboxFileService;
import com.cz.cgm.clickboxserver.repository.dto.Participants;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Participant Directory (Grinder): stažení adresáře účastníků do souboru z clickbox.config (file participants),
 * jeho verze (version participants) a cache účastníků v tabulce clickbox.participants.
 */
public class GrinderConnector {

    private static final Logger logger = LoggerFactory.getLogger(GrinderConnector.class);

    /**
     * Joined as base + path + INSTALLATION in exchange; each path used here, like Update/, carries
     * its own trailing slash.
     */
    private static final String GRINDER_URL = "https://participant-directory.example/HCS.MedConnect-CGMCZ/ParticipantDirectory/";
    /**
     * Query string appended after every path, so each call sends the same data version and
     * installation id parameters.
     */
    private static final String INSTALLATION = "?dataversion=2&installationid=YOUR_INSTALLATION_ID";

    /**
     * One RestTemplate with default settings serves every call on this instance; its default error
     * handler turns 4xx and 5xx answers into HttpStatusCodeException, which the callers catch.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    /**
     * Stáhne adresář účastníků; když se změnil, uloží ho a zvýší jeho verzi. Chyby jen zaloguje.
     */
    public void downloadParticipantDirectory() {
        // Any failure, remote or local, ends as one log line holding only the message, so callers
        // cannot tell success from failure.
        try {
            download();
        } catch (Exception e) {
            logger.error("downloadParticipantDirectory - nelze stáhnout Participant Directory: " + e.getMessage());
        }
    }

    /**
     * Uloží účastníky Clickbox z adresáře účastníků do tabulky clickbox.participants (nové přidá, známé aktualizuje).
     */
    public static void cacheParticipants(RepositoryBase repositoryBase) {
        // A null result from ClickboxFileService leaves nothing to cache, so the method returns at
        // once.
        List<Participants> directory = ClickboxFileService.getParticipants();
        if (Objects.isNull(directory)) {
            return;
        }
        // The try wraps the whole loop, so the first failing entry stops the remaining ones, while
        // rows written before it stay.
        try {
            for (Participants participants : directory) {
                // Entries without a cgm number are skipped, because that number decides between
                // update and insert.
                if (Objects.isNull(participants.getCgmnumber())) {
                    continue;
                }
                // The count decides the upsert: a row that already exists for the cgm number is
                // updated, otherwise a new row is added.
                if (repositoryBase.countParticipantsByCgmnumber(participants.getCgmnumber()) > 0) {
                    repositoryBase.updateParticipants(participants);
                } else {
                    repositoryBase.addToParticipants(participants);
                }
            }
        } catch (Exception e) {
            logger.error("cacheParticipants - chyba při ukládání účastníků: " + e.getMessage());
        }
    }

    /**
     * Požádá o nové sestavení adresáře, stáhne ho a uloží účastníky do databáze.
     */
    public ResponseEntity<String> callRefreshParticipantDirectory(RepositoryBase repositoryBase) {
        // The POST comes first and its body is discarded; a non-2xx answer throws and skips both
        // the download and the caching.
        try {
            exchange(HttpMethod.POST, "Refresh/", MediaType.APPLICATION_JSON, String.class);
            String version = download();
            // A null repository, as passed when no database was found, still refreshes the file
            // but skips the table update.
            if (Objects.nonNull(repositoryBase)) {
                cacheParticipants(repositoryBase);
            }
            // Success answers with a JSON string such as {"version":"8"}, the value
            // saveParticipantDirectory read back from clickbox.config.
            return new ResponseEntity<>(new Gson().toJson(Collections.singletonMap("version", version)), HttpStatus.OK);
        } catch (HttpStatusCodeException e) {
            // Remote error statuses are relayed with the remote body; for example, a 404 from the
            // directory service reaches the caller as 404.
            return new ResponseEntity<>(e.getResponseBodyAsString(), e.getStatusCode());
        } catch (Exception e) {
            // Everything else, such as a missing file setting, a write failure or a connection
            // error, becomes a 503 with a fixed JSON error.
            logger.error("callRefreshParticipantDirectory - Participant Directory není dostupný: " + e.getMessage());
            return new ResponseEntity<>(new Gson().toJson(Collections.singletonMap("error", "Participant Directory není dostupný")), HttpStatus.SERVICE_UNAVAILABLE);
        }
    }

    /**
     * Reduces the refresh to a flag that is true only for a 2xx status;
     * callRefreshParticipantDirectory catches every Exception, so this returns false instead of
     * throwing.
     */
    public boolean refreshParticipantDirectoryFromQueue(RepositoryBase repositoryBase) {
        return callRefreshParticipantDirectory(repositoryBase).getStatusCode().is2xxSuccessful();
    }

    public ResponseEntity<?> refreshParticipantDirectory(HttpServletRequest httpServletRequest) {
        RepositoryBase repositoryBase = null;
        try {
            // The database comes from the X-CGM-AISURL and X-CGM-AISTYPE request headers; the
            // ServletLookup is initialised just for this lookup and destroyed right after it.
            ServletLookup servletLookup = new ServletLookup();
            servletLookup.init();
            DataSource dataSource = servletLookup.getDataSourceFromUrlType(httpServletRequest.getHeader("X-CGM-AISURL"), httpServletRequest.getHeader("X-CGM-AISTYPE"));
            servletLookup.destroy();
            // With no data source the repository stays null, so the refresh runs without caching.
            repositoryBase = Objects.isNull(dataSource) ? null : new RepositoryBase(dataSource);
        } catch (Exception e) {
            // A failed lookup is only logged; the refresh still runs, without the database step.
            logger.error("refreshParticipantDirectory - databáze AIS nenalezena: " + e.getMessage());
        }
        return callRefreshParticipantDirectory(repositoryBase);
    }

    /** Požádá Grinder o nové sestavení adresáře účastníků. */
    public ResponseEntity<?> grinderRefresh() {
        // Relays the remote answer to POST Refresh/ as it is, without downloading anything.
        return passThrough(HttpMethod.POST, "Refresh/");
    }

    /** Stáhne adresář účastníků a vrátí jeho místní verzi. */
    public ResponseEntity<?> grinderGet() {
        try {
            // Unlike callRefreshParticipantDirectory, this returns a Map for the web layer to
            // serialise and does not touch the database.
            return new ResponseEntity<>(Collections.singletonMap("version", download()), HttpStatus.OK);
        } catch (HttpStatusCodeException e) {
            return new ResponseEntity<>(e.getResponseBodyAsString(), e.getStatusCode());
        } catch (Exception e) {
            // Other failures put the exception message into the 503 body.
            return new ResponseEntity<>(Collections.singletonMap("error", e.getMessage()), HttpStatus.SERVICE_UNAVAILABLE);
        }
    }

    /** Zeptá se Grindera na verzi adresáře účastníků. */
    public ResponseEntity<?> grinderAsk() {
        // Relays the remote GET Version/ answer; the local version in clickbox.config is neither
        // read nor changed.
        return passThrough(HttpMethod.GET, "Version/");
    }

    /**
     * Rozbalí všechny soubory ZIP archivu do adresáře (názvy položek bez cest mimo adresář).
     */
    public static void unzipFile(Path zipFile, Path targetDir, String filter, String rename, String password) throws IOException {
        // targetDir is created first, so extraction into a directory that does not exist yet
        // works.
        Files.createDirectories(targetDir);
        try (InputStream inputStream = Files.newInputStream(zipFile); ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
            ZipEntry entry;
            // getNextEntry returns null after the last entry, which ends the loop.
            while (Objects.nonNull(entry = zipInputStream.getNextEntry())) {
                Path target = targetDir.resolve(entry.getName()).normalize();
                // Each entry name is resolved against targetDir and normalised; a name with ..
                // segments, or an absolute path, that ends up outside targetDir aborts with
                // IOException, and files already extracted stay in place.
                if (!target.startsWith(targetDir.normalize())) {
                    throw new IOException("Neplatná položka archivu: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parent directories are created for each file, because an archive may list a
                    // file without its directory entry or before it.
                    Files.createDirectories(target.getParent());
                    // Copies only the current entry's bytes from the stream and overwrites an
                    // existing file of the same name.
                    Files.copy(zipInputStream, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static Path getParticipantsPath() {
        // Reads the file/participants key of clickbox.config; a value that is unset or empty gives
        // null, which saveParticipantDirectory turns into an IOException and getParticipantsFile
        // into a 404.
        String confPath = Config.getConfigVariable(Config.getClickboxConfigPath(), "file", "participants");
        // A configured value such as data/pd.xml is resolved under the server path.
        return Objects.isNull(confPath) || confPath.isEmpty() ? null : Paths.get(Config.getServerPath(), confPath);
    }

    /**
     * Uloží adresář účastníků a zvýší jeho verzi v clickbox.config, pokud se změnil; vrací platnou verzi.
     */
    static String saveParticipantDirectory(byte[] directory) throws IOException {
        Path filePD = getParticipantsPath();
        if (Objects.isNull(filePD)) {
            throw new IOException("v clickbox.config chybí file participants");
        }
        // Compares the full content: when the file exists with identical bytes, nothing is written
        // and the version stays, so repeated downloads of an unchanged directory do not bump it.
        if (!Files.exists(filePD) || !Arrays.equals(Files.readAllBytes(filePD), directory)) {
            Files.createDirectories(filePD.getParent());
            Files.write(filePD, directory);
            String version = Config.getConfigVariable(Config.getClickboxConfigPath(), "version", "participants");
            // A version made only of digits, such as "7", becomes 8; any non-numeric string
            // restarts the counter at 1.
            long next = version.matches("\\d+") ? Long.parseLong(version) + 1 : 1;
            // The new value is stored only after the file write succeeded, so a failed write
            // leaves the old version in place.
            Config.modifyConfigProperty(Config.getClickboxConfigPath(), "version", "participants", String.valueOf(next));
        }
        // Both branches read the version back from the config, so the caller gets the stored
        // value.
        return Config.getConfigVariable(Config.getClickboxConfigPath(), "version", "participants");
    }

    private String download() throws IOException {
        // Asks for text/xml and keeps the raw bytes without parsing them, so whatever body the
        // service sends is what gets compared and stored.
        byte[] directory = exchange(HttpMethod.GET, "Update/", MediaType.TEXT_XML, byte[].class).getBody();
        // A missing body becomes an IOException before anything is written.
        if (Objects.isNull(directory)) {
            throw new IOException("prázdný Participant Directory");
        }
        return saveParticipantDirectory(directory);
    }

    private ResponseEntity<String> passThrough(HttpMethod method, String path) {
        try {
            return exchange(method, path, MediaType.APPLICATION_JSON, String.class);
        } catch (HttpStatusCodeException e) {
            return new ResponseEntity<>(e.getResponseBodyAsString(), e.getStatusCode());
        } catch (RestClientException e) {
            // Connection failures and other client errors become a 503 with a fixed JSON error.
            logger.error("Participant Directory není dostupný: " + e.getMessage());
            return new ResponseEntity<>(new Gson().toJson(Collections.singletonMap("error", "Participant Directory není dostupný")), HttpStatus.SERVICE_UNAVAILABLE);
        }
    }

    private <T> ResponseEntity<T> exchange(HttpMethod method, String path, MediaType accept, Class<T> responseType) {
        // Each call builds fresh headers with the caller's Accept type, a UTF-8 charset and a
        // fixed User-Agent; no request body is sent.
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAccept(Collections.singletonList(accept));
        httpHeaders.set("Accept-Charset", "UTF-8");
        httpHeaders.set("User-Agent", "HCS.MedConnect.ServiceManager");
        // The path, for example Version/, sits between GRINDER_URL and the INSTALLATION query
        // string.
        return restTemplate.exchange(GRINDER_URL + path + INSTALLATION, method, new HttpEntity<>(httpHeaders), responseType);
    }
}

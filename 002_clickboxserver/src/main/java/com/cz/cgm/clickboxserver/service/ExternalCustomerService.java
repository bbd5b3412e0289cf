/*
 * Handles the external-system side of sending a message: attachments are staged as files under
 * worker_external/<reference>, can be deleted one by one, and sendMessage then turns a request
 * with the same reference into a queued message. sendMessage validates the request fields, uses
 * getDatabase to find the AIS database whose institutions table holds the sender, checks the
 * institution and both participants, and rejects references already present in the outbox.
 * addMessageToQueue then copies every staged file into the outbox directory, deletes the reference
 * directory, and stores an outbox info record and a queue record. So saveAttachment calls must
 * come before sendMessage, because the staged files are read and removed once. Failures come back
 * as a map with the single key "error" and an HTTP status.
 */
package com.cz.cgm.clickboxserver.service;

import static com.cz.cgm.clickboxserver.core.ServerUtils.isNullOrEmpty;
import static com.cz.cgm.clickboxserver.core.ServerUtils.readFileToByteArray;
import static com.cz.cgm.clickboxserver.repository.ClickboxFileService.parseDasta;
import static java.util.Collections.singletonMap;

import com.cz.cgm.clickboxapi.api.exchange.AttachmentsRequest;
import com.cz.cgm.clickboxapi.api.exchange.SendMailRequest;
import com.cz.cgm.clickboxapi.crypto.VxCrypto;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.core.AisInfoDto;
import com.cz.cgm.clickboxserver.core.AisInfoWrapper;
import com.cz.cgm.clickboxserver.core.ServletLookup;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.dto.Outbox;
import com.cz.cgm.clickboxserver.repository.dto.OutboxInfo;
import com.cz.cgm.clickboxserver.repository.dto.OutboxStatus;
import com.cz.cgm.clickboxserver.repository.dto.Participants;
import com.cz.cgm.clickboxserver.repository.dto.Queue;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;
import org.xml.sax.SAXException;

public class ExternalCustomerService {

    private static final Logger logger = LoggerFactory.getLogger(ExternalCustomerService.class);

    /**
     * The reference must parse as a UUID, or the call ends with 400 before touching the disk. Both
     * directories are made with createDirectory, which does not create parents, so a missing
     * data/clickbox directory fails with an IOException and gives 500. Sending the same file name
     * twice overwrites the earlier content, since Files.write truncates an existing file.
     */
    public ResponseEntity saveAttachment(String reference, MultipartFile multipartFile) {

        try {
            // The parsed UUID is discarded; the call only serves as format validation.
            UUID.fromString(reference);
        } catch (IllegalArgumentException ignored) {
            return new ResponseEntity<>(singletonMap("error", String.format("Reference %s není platné UUID", reference)), HttpStatus.BAD_REQUEST);
        }

        try {
            Path externalTempDirPath = Paths.get(Config.getServerPath(), "data", "clickbox", "worker_external");
            //vytvoreni docasneho adresare pro extra dokumenty vztahujici se k dane zprave
            if (Files.notExists(externalTempDirPath)) {
                Files.createDirectory(externalTempDirPath);
            }
            Path referenceDir = Paths.get(externalTempDirPath.toString(), reference);
            if (Files.notExists(referenceDir)) {
                Files.createDirectory(referenceDir);
            }
            // A name such as "../x.pdf" resolves to worker_external/x.pdf, which after normalizing
            // no longer starts with the reference directory, so the request is refused with 400
            // and nothing is written.
            Path targetFile = Paths.get(referenceDir.toString(), multipartFile.getOriginalFilename());
            //soubor musi zustat v adresari reference
            if (!targetFile.normalize().startsWith(referenceDir.normalize())) {
                return new ResponseEntity<>(singletonMap("error", "Neplatný název souboru"), HttpStatus.BAD_REQUEST);
            }
            //vytvoreni samotneho souboru
            Files.write(targetFile, multipartFile.getBytes());
        } catch (IOException e) {
            logger.error("saveAttachment - " + e.getMessage());
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(HttpStatus.CREATED);
    }

    /**
     * Both "reference" and "filename" are required. Both are checked before returning, so a
     * request missing both gets both messages at once.
     */
    public ResponseEntity deleteAttachment(Map<String, String> request) {
        List<String> errors = new ArrayList<>();
        if (isNullOrEmpty(request.get("reference"))) {
            errors.add("Reference je povinná");
        }
        if (isNullOrEmpty(request.get("filename"))) {
            errors.add("Název souboru je povinný");
        }
        if (!errors.isEmpty()) {
            // The error list prints as "[A, B]", and stripping the brackets leaves "A, B" as a
            // single error string.
            return new ResponseEntity<>(singletonMap("error", String.valueOf(errors).replaceAll("\\[", "").replaceAll("]", "")), HttpStatus.BAD_REQUEST);
        }
        try {
            Path baseDir = Paths.get(Config.getServerPath(), "data", "clickbox", "worker_external").normalize();
            // Both values are trimmed before being joined under worker_external. The reference is
            // not checked as a UUID here, and the only limit is that the normalized path must stay
            // below baseDir.
            Path filePath = Paths.get(Config.getServerPath(), "data", "clickbox", "worker_external", request.get("reference").trim(), request.get("filename").trim());
            //mazat lze jen uvnitr adresare worker_external
            if (!filePath.normalize().startsWith(baseDir)) {
                return new ResponseEntity<>(singletonMap("error", "Neplatný název souboru"), HttpStatus.BAD_REQUEST);
            }
            // The result is 200 when a file was removed and 410 GONE when nothing existed at that
            // path. A non-empty directory makes deleteIfExists throw, which is answered with 500.
            return new ResponseEntity<>(Files.deleteIfExists(filePath) ? HttpStatus.OK : HttpStatus.GONE);
        } catch (IOException e) {
            logger.error("deleteAttachment - " + e.getMessage());
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * All field errors are collected before any database work, so one 400 can list several
     * problems. The database checks that follow stop at the first failure. Every such failure is
     * 400 except missing registration data for the sender, which is 409 CONFLICT.
     */
    public ResponseEntity sendMessage(SendMailRequest sendMailRequest) {
        List<String> errors = new ArrayList<>();
        if (isNullOrEmpty(sendMailRequest.getReference())) {
            errors.add("Reference je povinná");
        } else {
            try {
                UUID.fromString(sendMailRequest.getReference());
            } catch (IllegalArgumentException e) {
                errors.add(String.format("Reference %s není platné UUID", sendMailRequest.getReference()));
            }
        }
        if (isNullOrEmpty(sendMailRequest.getSender())) {
            errors.add("Odesílatel je povinný");
        }
        if (isNullOrEmpty(sendMailRequest.getReceiver())) {
            errors.add("Příjemce je povinný");
        }
        if (!errors.isEmpty()) {
            return new ResponseEntity<>(singletonMap("error", String.valueOf(errors).replaceAll("\\[", "").replaceAll("]", "")), HttpStatus.BAD_REQUEST);
        } else {
            // Returns null when no configured database has an institution with this CGM number.
            AisInfoDto aisInfoDto = getDatabase(sendMailRequest.getSender());
            //Pokud se databazi nepodaří najít, vrátí se error
            if (Objects.isNull(aisInfoDto)) {
                return new ResponseEntity<>(singletonMap("error", "Odesílatel není součástí instalace"), HttpStatus.BAD_REQUEST);
            }
            // When several institutions share the number, only the first in the returned list is
            // checked and used.
            List<Institutions> institution = aisInfoDto.getRepositoryBase().getInstitutionByCgmNumber(sendMailRequest.getSender());
            //Pokud se odesilatel v DB nenajde, vrati se error
            if (institution.isEmpty()) {
                return new ResponseEntity<>(singletonMap("error", "Odesílatel nebyl nalezen"), HttpStatus.BAD_REQUEST);
            }
            if (!institution.get(0).isActive()) {
                return new ResponseEntity<>(singletonMap("error", "Odesílatel není aktivní"), HttpStatus.BAD_REQUEST);
            }
            if (isNullOrEmpty(institution.get(0).getVxinstitutionuid()) || isNullOrEmpty(institution.get(0).getInstitutionkey())) {
                return new ResponseEntity<>(singletonMap("error", "Neplatné registrační údaje pro odesílatele " + sendMailRequest.getSender()), HttpStatus.CONFLICT);
            }
            List<Participants> sender = aisInfoDto.getRepositoryBase().getParticipantsByCgmnumber(sendMailRequest.getSender());
            if (sender.isEmpty()) {
                return new ResponseEntity<>(singletonMap("error", "Odesílatel nebyl nalezen"), HttpStatus.BAD_REQUEST);
            }
            List<Participants> receiver = aisInfoDto.getRepositoryBase().getParticipantsByCgmnumber(sendMailRequest.getReceiver());
            if (receiver.isEmpty()) {
                return new ResponseEntity<>(singletonMap("error", "Příjemce nebyl nalezen"), HttpStatus.BAD_REQUEST);
            }
            //Pokud zprava s danou referenci jiz existuje, vrati se error
            List<Outbox> references = aisInfoDto.getRepositoryBase().getOutboxAnyReference(sendMailRequest.getReference());
            if (!references.isEmpty()) {
                return new ResponseEntity<>(singletonMap("error", String.format("Zpráva s referencí %s již existuje", sendMailRequest.getReference())), HttpStatus.BAD_REQUEST);
            }
            return addMessageToQueue(aisInfoDto, sendMailRequest, institution.get(0), sender.get(0), receiver.get(0));
        }
    }

    /**
     * Builds a new request rather than forwarding the incoming one. The transaction id equals the
     * reference, the sender address is the institution's email rather than the participant's, both
     * parties' names come from the participants' zarizeni and pracoviste, and both genders are
     * fixed to "U".
     */
    public ResponseEntity addMessageToQueue(AisInfoDto aisInfoDto, SendMailRequest sendMailRequest, Institutions institution, Participants sender, Participants receiver) {
        SendMailRequest messageRequest = new SendMailRequest();
        try {
            messageRequest.setReference(sendMailRequest.getReference());
            messageRequest.setTransaction(sendMailRequest.getReference());
            messageRequest.setVxinstitutionuid(institution.getVxinstitutionuid());
            messageRequest.setInstitutionkey(institution.getInstitutionkey());
            messageRequest.setSender(institution.getEmail());
            messageRequest.setSenderfirstname(sender.getZarizeni());
            messageRequest.setSenderlastname(sender.getPracoviste());
            messageRequest.setSendergender("U");
            messageRequest.setReceiver(receiver.getEmail());
            messageRequest.setReceiverfirstname(receiver.getZarizeni());
            messageRequest.setReceiverlastname(receiver.getPracoviste());
            messageRequest.setReceivergender("U");
            messageRequest.setSubject(sendMailRequest.getSubject());
            messageRequest.setText(sendMailRequest.getText());
            if (Objects.isNull(sendMailRequest.getSubject())) {
                messageRequest.setSubject("");
            } else {
                messageRequest.setSubject(sendMailRequest.getSubject());
            }
            if (Objects.isNull(sendMailRequest.getText())) {
                messageRequest.setText("");
            } else {
                // The text is expected to be Base64 of UTF-8 bytes. Invalid Base64 throws
                // IllegalArgumentException, which the outer catch turns into 500. Each line break
                // becomes one tag, e.g. "a\r\nb" gives "a<br />b", because the alternation tries
                // "\r\n" before the single characters.
                String text = new String(Base64.getDecoder().decode(sendMailRequest.getText().getBytes()), StandardCharsets.UTF_8);
                messageRequest.setText(text.replaceAll("(\r\n|\r|\n)", "<br />"));
            }
            messageRequest.setLanguage("cs");
            List<AttachmentsRequest> fileAttachments = new ArrayList<>();
            Path externalTempDirPath = Paths.get(Config.getServerPath(), "data", "clickbox", "worker_external");
            // A mutable holder is needed because the flag is set inside the forEach lambda, which
            // can only capture effectively final variables.
            AtomicBoolean isDasta = new AtomicBoolean(false);
            //Pokud slozka nebo reference neexistuje, zadne prilohy se neprilozi
            if (Files.exists(externalTempDirPath)) {
                Path referenceDir = Paths.get(externalTempDirPath.toString(), sendMailRequest.getReference());
                if (Files.exists(referenceDir)) {
                    Path outboxPath = Paths.get(Config.getServerPath(), "data", "clickbox", "outbox");
                    try (Stream<Path> list = Files.list(referenceDir)) {
                        // Only regular files are attached; subdirectories inside the reference
                        // directory are skipped.
                        List<Path> filteredFiles = list.filter(Files::isRegularFile).collect(Collectors.toList());
                        filteredFiles.forEach(f -> {
                            try {
                                // One file whose parse result has a non-null "report" entry is
                                // enough to mark the whole message as DASTA.
                                Map<String, Object> dasta = parseDasta(f, false);
                                //Pokud soubor obsahuje DASTA report, zprava se oznaci jako DASTA
                                if (Objects.nonNull(dasta.get("report"))) {
                                    isDasta.set(true);
                                }
                                //Vytvori se docasny soubor s referenci jako prefixem a nazvem souboru jako priponou
                                Path tempFile = Files.createTempFile(outboxPath, sendMailRequest.getReference(), f.getFileName().toString());
                                //Maze se vytvorena prazdna temp, aby se dal zapsat novy soubor
                                Files.deleteIfExists(tempFile);
                                Files.createFile(tempFile);
                                Files.write(tempFile, readFileToByteArray(f));

                                AttachmentsRequest attachmentsRequest = new AttachmentsRequest();
                                attachmentsRequest.setFilepath(tempFile.toString());
                                attachmentsRequest.setFilename(f.getFileName().toString());
                                // Each attachment gets a fresh random file id, and the copies are
                                // flagged as temporary.
                                attachmentsRequest.setFileid(UUID.randomUUID().toString());
                                attachmentsRequest.setTemporary(true);

                                fileAttachments.add(attachmentsRequest);
                            } catch (IOException e) {
                                // Checked exceptions cannot leave the lambda, so they are wrapped.
                                // An UncheckedIOException is not an IOException, so it skips the
                                // catch below and the directory deletion and reaches the outer
                                // catch, which answers 500 with no records written.
                                throw new UncheckedIOException(e);
                            }
                        });
                    } catch (IOException ignored) {
                    }
                    try {
                        // Removing the staged directory after copying means the same files cannot
                        // be attached again. A failed delete is ignored and does not stop queuing.
                        FileUtils.deleteDirectory(referenceDir.toFile());
                    } catch (IOException ignored) {
                    }
                }
            }
            messageRequest.setAttachments(fileAttachments);
            Queue queue = new Queue();
            // The stored request is the JSON form of the rebuilt message, with attachment paths
            // pointing at the outbox copies. It is encoded with the platform default charset,
            // since getBytes is called without one.
            queue.setRequest(new Gson().toJson(messageRequest).getBytes());
            queue.setType("M");
            // Each queue entry gets three independent random keys from VxCrypto.
            queue.setRkey(VxCrypto.getRandomKey());
            queue.setSkey(VxCrypto.getRandomKey());
            queue.setSkeyatt(VxCrypto.getRandomKey());
            //add to outbox info
            OutboxInfo outboxInfo = new OutboxInfo();
            outboxInfo.setReference(sendMailRequest.getReference());
            outboxInfo.setStatus(OutboxStatus.NEW);
            outboxInfo.setStatusDate(LocalDateTime.now());
            // The outbox info row is written before the queue row. An exception from either write
            // is answered with 500 by the catch below.
            aisInfoDto.getRepositoryBase().addToOutboxInfo(outboxInfo, isDasta.get());
            //add to queue
            aisInfoDto.getRepositoryBase().addToQueue(queue);
        } catch (Exception e) {
            logger.error("addMessageToQueue - chyba při odesílání zprávy externím systémem: " + e.getMessage());
            // The exception message is returned to the caller under the "error" key.
            return new ResponseEntity<>(singletonMap("error", e.getMessage()), HttpStatus.INTERNAL_SERVER_ERROR);
        }
        // 202 ACCEPTED means the message was stored in the queue, not that it was delivered.
        return new ResponseEntity<>(HttpStatus.ACCEPTED);
    }

    /**
     * Reads the configured databases through a fresh ServletLookup. For each entry it builds a
     * data source and repository, and keeps the entry only when the schema check returns 1 and an
     * institution with this CGM number exists. The first match in the map's iteration order wins.
     * An entry that fails to parse is logged and skipped, and null means no match or a failed
     * database read.
     */
    private AisInfoDto getDatabase(String cgmNumber) {
        ServletLookup servletLookup = new ServletLookup();
        servletLookup.init();
        List<AisInfoDto> aisInfoDtoList = new ArrayList<>();
        try {
            Map<String, String> databases = servletLookup.readDatabases();
            // The lookup is released right after the read, before each database is queried.
            servletLookup.destroy();
            databases.forEach((key, value) -> {
                try {
                    AisInfoWrapper aisInfoWrapper = new AisInfoWrapper(value);
                    DataSource dataSource = ClickboxService.getDataSource(aisInfoWrapper.getAisUrl(), aisInfoWrapper.getAisType());
                    RepositoryBase repositoryBase = new RepositoryBase(dataSource);
                    AisInfoDto aisInfoDto = new AisInfoDto();
                    aisInfoDto.setAisUrl(aisInfoWrapper.getAisUrl());
                    aisInfoDto.setAisType(aisInfoWrapper.getAisType());
                    aisInfoDto.setDataSource(dataSource);
                    aisInfoDto.setRepositoryBase(repositoryBase);
                    if (repositoryBase.checkIfClickboxSchemaAndInstitutionsTableExists() == 1) {
                        List<Institutions> institutions = repositoryBase.getInstitutionByCgmNumber(cgmNumber);
                        if (!institutions.isEmpty()) {
                            aisInfoDtoList.add(aisInfoDto);
                        }
                    }
                } catch (IOException | ParserConfigurationException | SAXException e) {
                    logger.error("getDatabaseEach - " + e.getMessage());
                }
            });
        } catch (SQLException e) {
            logger.error("getDatabase - " + e.getMessage());
        }
        return aisInfoDtoList.isEmpty() ? null : aisInfoDtoList.get(0);
    }

}

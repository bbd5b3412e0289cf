/*
 * Serves the standalone box endpoints: paged, filtered listings of inbox and outbox rows, a
 * listing of files waiting in the configured outbox directories, and deletion of stored messages
 * older than a cutoff. The listing methods validate the request, open a RepositoryBase on the
 * request's DataSource, and build a SQL where clause with createWhere, which chains fragments from
 * addToWhere and addILikeOrToWhere joined by "and". Each listing calls createWhere twice: once
 * without a timestamp for the total count, and once with the request timestamp as the paging
 * cursor. The removal method resolves a master server id from the distributor configuration before
 * it deletes anything for each institution.
 */
package com.cz.cgm.clickboxserver.service;

import com.cz.cgm.clickboxapi.dto.DistributorClickboxServerSettings;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.core.ServerUtils;
import com.cz.cgm.clickboxserver.dasta.parser.TypeConversion;
import com.cz.cgm.clickboxserver.distributor.DistributorClickboxConfig;
import com.cz.cgm.clickboxserver.distributor.DistributorConnector;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.dto.Participants;
import com.cz.cgm.clickboxserver.repository.dto.StandaloneBox;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.dto.StandaloneBoxRequest;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Has no fields; each public method builds its own RepositoryBase from the request's DataSource,
 * so no state is shared between calls.
 */
public class StandaloneBoxService {

    /**
     * Returns 400 with a list of every validation message, or 200 with total (all matches without
     * cursor or limit), the normalized page, and the inbox rows for the current page.
     */
    public ResponseEntity getStandaloneInboxCached(StandaloneBoxRequest standaloneBoxRequest, HttpServletRequest httpServletRequest) {

        List<String> errList = new ArrayList<>();
        // A page of zero or below is treated as the first page. Only this local copy is
        // normalized; createWhere still reads the raw getPage value.
        int page = standaloneBoxRequest.getPage() > 0 ? standaloneBoxRequest.getPage() : 1;
        if (page > 1) {
            // Beyond the first page a direction of exactly 1 or -1 and a timestamp are both
            // required, because createWhere uses them to move the date bound to the cursor.
            if (standaloneBoxRequest.getDirection() != 1 && standaloneBoxRequest.getDirection() != - 1) {
                errList.add("Nedefinovaný směr procházení");
            }
            if (Objects.isNull(standaloneBoxRequest.getTimestamp())) {
                errList.add(String.format("Nedefinovaný timestamp pro %s.stránku", page));
            }
        }

        // Only the format is checked here. The value itself goes into the query as text against
        // d.patient_date_of_birth, so it must parse as an ISO date such as yyyy-MM-dd.
        if (Objects.nonNull(standaloneBoxRequest.getDatumnarozeni())) {
            try {
                LocalDate.parse(standaloneBoxRequest.getDatumnarozeni());
            }
            catch (DateTimeParseException e) {
                errList.add("Neplatný formát data narození");
            }
        }

        // All checks run before this return, so a single response can carry several messages at
        // once.
        if (!errList.isEmpty()) {
            return new ResponseEntity<>(Collections.singletonMap("error", errList), HttpStatus.BAD_REQUEST);
        }

        DataSource dataSource = ClickboxService.getDataSource(httpServletRequest);

        RepositoryBase repositoryBase = new RepositoryBase(dataSource);
        // The null timestamp gives inclusive date bounds and no cursor, so the count covers the
        // whole filtered set rather than just one page.
        String sqlWhere = createWhere(repositoryBase, standaloneBoxRequest, true, null);

        // Limit is an int, so the clause holds only digits; zero or a negative value means no
        // limit at all.
        String sqlLimit = standaloneBoxRequest.getLimit() > 0 ? String.format(" limit %s", standaloneBoxRequest.getLimit()) : "";
        int inboxCount = repositoryBase.countStandaloneInbox(sqlWhere);
        // The second where clause replaces the first and applies the cursor, so the rows returned
        // are a subset of what was counted.
        sqlWhere = createWhere(repositoryBase, standaloneBoxRequest, true, standaloneBoxRequest.getTimestamp());
        List<StandaloneBox> standaloneInbox = repositoryBase.getStandaloneInbox(sqlWhere, sqlLimit);
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("total", inboxCount);
        responseMap.put("page", page);
        responseMap.put("inbox", standaloneInbox);

        return new ResponseEntity<>(responseMap, HttpStatus.OK);
    }

    /**
     * Works like the inbox listing, but its where clause also requires o.send_date to be set, and
     * status "E" switches to an error-list query.
     */
    public ResponseEntity getStandaloneOutboxCached(StandaloneBoxRequest standaloneBoxRequest, HttpServletRequest httpServletRequest) {

        List<String> errList = new ArrayList<>();
        int page = standaloneBoxRequest.getPage() > 0 ? standaloneBoxRequest.getPage() : 1;
        if (page > 1) {
            if (standaloneBoxRequest.getDirection() != 1 && standaloneBoxRequest.getDirection() != - 1) {
                errList.add("Nedefinovaný směr procházení");
            }
            if (Objects.isNull(standaloneBoxRequest.getTimestamp())) {
                errList.add(String.format("Nedefinovaný timestamp pro %s.stránku", page));
            }
        }

        if (Objects.nonNull(standaloneBoxRequest.getDatumnarozeni())) {
            try {
                LocalDate.parse(standaloneBoxRequest.getDatumnarozeni());
            }
            catch (DateTimeParseException e) {
                errList.add("Neplatný formát data narození");
            }
        }

        if (!errList.isEmpty()) {
            return new ResponseEntity<>(Collections.singletonMap("error", errList), HttpStatus.BAD_REQUEST);
        }

        DataSource dataSource = ClickboxService.getDataSource(httpServletRequest);

        RepositoryBase repositoryBase = new RepositoryBase(dataSource);

        // Status "E" in any case selects the error variant for both the count and the row query;
        // createWhere also adds o.status = 'E' from the same value.
        boolean filterError = false;

        if (Objects.nonNull(standaloneBoxRequest.getStatus())) {
            filterError = standaloneBoxRequest.getStatus().equalsIgnoreCase("E");
        }

        // As in the inbox listing, the count uses inclusive bounds and no cursor, and the rows use
        // the request timestamp.
        String sqlWhere = createWhere(repositoryBase, standaloneBoxRequest, false, null);

        String sqlLimit = standaloneBoxRequest.getLimit() > 0 ? String.format(" limit %s",standaloneBoxRequest.getLimit()) : "";
        int outboxCount = repositoryBase.countStandaloneOutbox(sqlWhere, filterError);
        sqlWhere = createWhere(repositoryBase, standaloneBoxRequest, false, standaloneBoxRequest.getTimestamp());

        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("total", outboxCount);
        responseMap.put("page", page);
        // The choice of query is made here and the result is stored under outbox, so the key is
        // the same whichever list was produced.
        responseMap.put("outbox", filterError ?
                repositoryBase.getStandaloneOutboxErrorList(sqlWhere, sqlLimit) :
                repositoryBase.getStandaloneOutbox(sqlWhere, sqlLimit));

        return new ResponseEntity<>(responseMap, HttpStatus.OK);
    }

    /**
     * Builds a queue item for each regular file in every distinct outbox directory named by the
     * clickbox configuration's "config" entries. Files come oldest first, and each item has its
     * content Base64 encoded.
     */
    public ResponseEntity getStandaloneQueueCached(HttpServletRequest httpServletRequest) {

        DataSource dataSource = ClickboxService.getDataSource(httpServletRequest);
        RepositoryBase repositoryBase = new RepositoryBase(dataSource);

        // Each entry maps an institution id to a configuration path that is resolved relative to
        // the server path.
        Map<String, String> institutionConfigs = Config.getConfigVariablesByName(Config.getClickboxConfigPath(),"config");
        List<Map<String, String>> queue = new ArrayList<>();
        if (!institutionConfigs.isEmpty()) {
            List<String> pathNames = new ArrayList<>();
            // pathNames is local to this call and records every outbox directory already handled.
            institutionConfigs.forEach((institutionId, configPath) -> {
                Path institutionConfig = Paths.get(Config.getServerPath(), configPath);
                Path outboxPath = Config.getBoxPath(institutionConfig,"outbox");

                // Institutions whose configurations resolve to the same outbox directory would
                // otherwise list the same files twice, so only the first one is processed.
                if (!pathNames.contains(outboxPath.toString())) {
                    // zarizeni becomes the getPracoviste value of the first participant with this
                    // cgmnumber, and stays empty when the number is blank or no participant
                    // matches.
                    String cgmNumber = Config.getConfigVariable(institutionConfig, "institution", "cgmnumber");
                    String participant = "";
                    if (!cgmNumber.isEmpty()) {
                        List<Participants> participants = repositoryBase.getParticipantsByCgmnumber(cgmNumber);
                        if (!participants.isEmpty()) {
                            participant = participants.get(0).getPracoviste();
                        }
                    }
                    // If the directory cannot be listed, the IOException is caught and that outbox
                    // adds nothing to the queue.
                    try (Stream<Path> files = Files.list(outboxPath)) {

                        final String finalParticipant = participant;

                        // Maps each file to its lastModified time and sorts ascending, so the
                        // oldest file comes first. Map keys are distinct paths from one listing,
                        // so toMap meets no duplicate key.
                        List<Path> outboxFiles = files
                                .filter(x-> Files.isRegularFile(x))
                                .map(Path::toFile)
                                .collect(Collectors.toMap(Function.identity(), File::lastModified))
                                .entrySet()
                                .stream()
                                .sorted(Map.Entry.comparingByValue())
                                .map(Map.Entry::getKey)
                                .map(File::toPath)
                                .collect(Collectors.toList());

                        // A file that fails to read is skipped on its own, and the other files in
                        // the directory are still added.
                        outboxFiles.forEach(f -> {
                            try {
                                Map<String, String> queueItem = new HashMap<>();
                                queueItem.put("zarizeni", finalParticipant);
                                queueItem.put("priloha", f.getFileName().toString());
                                // The whole file is read into memory and sent as Base64 text. A
                                // 3-byte file becomes 4 characters.
                                queueItem.put("data", new String(Base64.getEncoder().encode(ServerUtils.readFileToByteArray(f)), StandardCharsets.UTF_8));
                                queue.add(queueItem);
                            }
                            catch (IOException e) {}
                        });
                    }
                    catch (IOException e) {

                    }
                    // The path is marked as handled even when listing it failed, so a later
                    // institution with the same outbox does not retry it.
                    pathNames.add(outboxPath.toString());
                }
            });
        }

        Map<String, Object> response = new HashMap<>();
        response.put("total", queue.size());
        response.put("queue", queue);

        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Builds the where clause shared by count and row queries. isInbox selects the i.* or o.*
     * columns. A non-null timeStamp beyond page 1 replaces the upper bound when direction is 1 and
     * the lower bound for any other direction.
     */
    private String createWhere (RepositoryBase repositoryBase, StandaloneBoxRequest standaloneBoxRequest, boolean isInbox, LocalDateTime timeStamp) {

        String where = "";

        LocalDateTime datumOd = standaloneBoxRequest.getDatumod();
        LocalDateTime datumDo = standaloneBoxRequest.getDatumdo();
        String opEquals;

        if (isInbox) {
            if (Objects.nonNull(timeStamp)) {
                if (standaloneBoxRequest.getDirection() == 1) {
                    // Compares the raw page, so page 0 with a timestamp also moves a bound, while
                    // page 1 keeps the request's own dates.
                    if (standaloneBoxRequest.getPage() != 1) {
                        datumDo = timeStamp;
                    }
                }
                else {
                    if (standaloneBoxRequest.getPage() != 1) {
                        datumOd = timeStamp;
                    }
                }
            }

            // With a cursor both bounds become strict. For example, datumOd T gives "i.date >=
            // 'T'" on the count pass but "i.date > 'T'" on the row pass, so the row on the cursor
            // is not returned again.
            opEquals = Objects.isNull(timeStamp) ? "=" : "";

            // Dates are compared as LocalDateTime.toString text inside quotes, leaving the
            // conversion to the database.
            if (Objects.nonNull(datumOd)) {
                where = addToWhere(where, "i.date", datumOd.toString(), ">" + opEquals);
            }
            if (Objects.nonNull(datumDo)) {
                where = addToWhere(where, "i.date", datumDo.toString(), "<" + opEquals);
            }
            if (Objects.nonNull(standaloneBoxRequest.getDasta())) {
                where = addToWhere(where, "i.dasta", standaloneBoxRequest.getDasta().equalsIgnoreCase("A") ? "true" : "false", "=");
            }
        }
        else {
            if (Objects.nonNull(timeStamp)) {
                if (standaloneBoxRequest.getDirection() == 1) {
                    if (standaloneBoxRequest.getPage() != 1) {
                        datumDo = timeStamp;
                    }
                }
                else {
                    if (standaloneBoxRequest.getPage() != 1) {
                        datumOd = timeStamp;
                    }
                }
            }

            opEquals = Objects.isNull(timeStamp) ? "=" : "";

            if (Objects.nonNull(datumOd)) {
                where = addToWhere(where, "o.send_date", datumOd.toString(), ">" + opEquals);
            }
            if (Objects.nonNull(datumDo)) {
                where = addToWhere(where, "o.send_date", datumDo.toString(), "<" + opEquals);
            }
            if (Objects.nonNull(standaloneBoxRequest.getDasta())) {
                where = addToWhere(where, "o.dasta", standaloneBoxRequest.getDasta().equalsIgnoreCase("A") ? "true" : "false", "=");
            }
            // Upper-cased so that "e" and "E" both match status E, which is also the value that
            // turns on the error list in the outbox listing.
            if (Objects.nonNull(standaloneBoxRequest.getStatus())) {
                where = addToWhere(where, "o.status", standaloneBoxRequest.getStatus().toUpperCase(), "=");
            }
        }

        // getPrijemce is matched in four ways: a cgmnumber with a known participant gives exact
        // email equality; an unknown cgmnumber gives r.cgmnumber equality; an "@" gives a
        // substring match on the receiver; anything else is tried against two columns.
        if (Objects.nonNull(standaloneBoxRequest.getPrijemce())) {
            // Only the first participant returned is used, and its email is compared with the box
            // receiver column.
            if (ServerUtils.isCgmNumber(standaloneBoxRequest.getPrijemce())) {
                List<Participants> receiver = repositoryBase.getParticipantsByCgmnumber(standaloneBoxRequest.getPrijemce());
                if (!receiver.isEmpty()) {
                    where = addToWhere(where, (isInbox ? "i" : "o") + ".receiver", receiver.get(0).getEmail(), "=");
                }
                else {
                    where = addToWhere(where, "r.cgmnumber", standaloneBoxRequest.getPrijemce(), "=");
                }
            }
            else {
                // The % wildcards are added here. addToWhere escapes quotes but does not escape %
                // or _ inside the value.
                if (standaloneBoxRequest.getPrijemce().contains("@")) {
                    where = addToWhere(where, (isInbox ? "i" : "o") + ".receiver","%" + standaloneBoxRequest.getPrijemce() + "%", "ILIKE");
                }
                else {
                    // A leading digit searches r.cgmnumber and d.receiver_icp with a
                    // case-sensitive LIKE; other text searches the receiver and r.pracoviste with
                    // ILIKE. These fragments are built whole here, so escapeSql is applied here as
                    // well.
                    if (ServerUtils.isFirstCharNumber(standaloneBoxRequest.getPrijemce())) {
                        where = addILikeOrToWhere(where, "r.cgmnumber LIKE '%" + escapeSql(standaloneBoxRequest.getPrijemce()) + "%'", "d.receiver_icp LIKE '%" + escapeSql(standaloneBoxRequest.getPrijemce()) + "%'");
                    }
                    else {
                        where = addILikeOrToWhere(where, (isInbox ? "i" : "o") + ".receiver ILIKE '%" + escapeSql(standaloneBoxRequest.getPrijemce()) + "%'", "r.pracoviste ILIKE '%" + escapeSql(standaloneBoxRequest.getPrijemce()) + "%'");
                    }
                }
            }
        }

        if (Objects.nonNull(standaloneBoxRequest.getOdesilatel())) {
           if (ServerUtils.isCgmNumber(standaloneBoxRequest.getOdesilatel())) {
               List<Participants> sender = repositoryBase.getParticipantsByCgmnumber(standaloneBoxRequest.getOdesilatel());
               if (!sender.isEmpty()) {
                   where = addToWhere(where, (isInbox ? "i" : "o") + ".sender", sender.get(0).getEmail(), "=");
               }
               else {
                   where = addToWhere(where, "s.cgmnumber", standaloneBoxRequest.getOdesilatel(), "=");
               }
            }
            else {
                if (standaloneBoxRequest.getOdesilatel().contains("@")) {
                    where = addToWhere(where, (isInbox ? "i" : "o") + ".sender","%" + standaloneBoxRequest.getOdesilatel() + "%", "ILIKE");
                }
                else {
                    if (ServerUtils.isFirstCharNumber(standaloneBoxRequest.getOdesilatel())) {
                        where = addILikeOrToWhere(where, "s.cgmnumber LIKE '%" + escapeSql(standaloneBoxRequest.getOdesilatel()) + "%'", "d.sender_icp LIKE '%" + escapeSql(standaloneBoxRequest.getOdesilatel()) + "%'");
                    }
                    else {
                        where = addILikeOrToWhere(where, (isInbox ? "i" : "o") + ".sender ILIKE '%" + escapeSql(standaloneBoxRequest.getOdesilatel()) + "%'", "s.pracoviste ILIKE '%" + escapeSql(standaloneBoxRequest.getOdesilatel()) + "%'");
                    }
                }
            }
        }

        // One search term matches either the first or the last name column, in any case.
        if (Objects.nonNull(standaloneBoxRequest.getPacient())) {
            where = addILikeOrToWhere(where, "d.patient_first_name ILIKE '%" + escapeSql(standaloneBoxRequest.getPacient()) + "%'","d.patient_last_name ILIKE '%" + escapeSql(standaloneBoxRequest.getPacient()) + "%'");
        }

        // "Ž" maps to F and "M" to M, with either case accepted; any other value is compared as an
        // empty string.
        if (Objects.nonNull(standaloneBoxRequest.getPohlavi())) {
            where = addToWhere(where, "d.patient_sex", standaloneBoxRequest.getPohlavi().equalsIgnoreCase("Ž") ? "F" : (standaloneBoxRequest.getPohlavi().equalsIgnoreCase("M") ? "M" : ""), "=");
        }

        if (Objects.nonNull(standaloneBoxRequest.getRodnecislo())) {
            where = addToWhere(where, "d.patient_ssn","%" + standaloneBoxRequest.getRodnecislo() + "%", "LIKE");
        }

        if (Objects.nonNull(standaloneBoxRequest.getDatumnarozeni())) {
            where = addToWhere(where, "d.patient_date_of_birth", standaloneBoxRequest.getDatumnarozeni(), "=");
        }

        if (Objects.nonNull(standaloneBoxRequest.getTypzpravy())) {
            where = addToWhere(where, "d.report_type", "%" + TypeConversion.convertFromCZ(standaloneBoxRequest.getTypzpravy()) + "%", "ILIKE");
        }

        if (Objects.nonNull(standaloneBoxRequest.getIdlois())) {
            where = addToWhere(where, "d.patient_id_lo_is","%" + standaloneBoxRequest.getIdlois() + "%", "ILIKE");
        }

        if (Objects.nonNull(standaloneBoxRequest.getPriloha())) {
            where = addToWhere(where, "a.attachment_name","%" + standaloneBoxRequest.getPriloha() + "%", "ILIKE");
        }

        // Inbox fragments are wrapped in one set of parentheses, for example "where ((i.dasta =
        // 'true') and (i.date >= '...')) ". With no filters it returns "" and puts no where clause
        // on the query.
        if (isInbox) {
            return where.isEmpty() ? "" : String.format("where (%s) ", where);
        }

        // An outbox always requires a send date, so even with no filters the clause is "where
        // o.send_date is not null ".
        return where.isEmpty() ? "where o.send_date is not null " : String.format("where (%s and (o.send_date is not null)) ", where);
    }

    // Doubles single quotes so a value cannot end the SQL string literal it is placed in
    private String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Appends "(key operator 'value')" with the value escaped, and puts " and " in front when
     * where is not empty. For example, adding i.dasta = true to "" gives "(i.dasta = 'true')".
     */
    private String addToWhere(String where, String key, String value, String operator) {
        String s = where.isEmpty() ? "" : String.format("%s and ", where);
        s = s + String.format("(%s %s '%s')", key, operator, escapeSql(value));
        return s;
    }

    /**
     * Joins already built conditions with OR in one parenthesized group, then ANDs that group onto
     * where. Callers must escape any values they put in the fragments; the overloads with three
     * and four conditions work the same way.
     */
    private String addILikeOrToWhere(String where, String value1, String value2) {
        String s = where.isEmpty() ? "" : String.format("%s and ", where);
        s = s + String.format("(%s OR %s)", value1, value2);
        return s;
    }

    private String addILikeOrToWhere(String where, String value1, String value2, String value3) {
        String s = where.isEmpty() ? "" : String.format("%s and ", where);
        s = s + String.format("(%s OR %s OR %s)", value1, value2, value3);
        return s;
    }

    private String addILikeOrToWhere(String where, String value1, String value2, String value3, String value4) {
        String s = where.isEmpty() ? "" : String.format("%s and ", where);
        s = s + String.format("(%s OR %s OR %s OR %s)", value1, value2, value3, value4);
        return s;
    }

    /**
     * Reads distributor_default_config.json under the code-source location of this class and
     * parses it with Gson. Returns null if the file cannot be read or the location is not a valid
     * URI.
     */
    private DistributorClickboxConfig getDistributorDefaultConfig() {
        try {
            // new String without a charset decodes the bytes with the platform default charset.
            String cfgString = new String(ServerUtils.readFileToByteArray(Paths.get(new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),"distributor_default_config.json"))) ;
            return new Gson().fromJson(cfgString, DistributorClickboxConfig.class);
        }
        catch (IOException | URISyntaxException e) {
            return null;
        }
    }

    /**
     * Deletes inbox and outbox messages for every institution up to a cutoff and returns how many
     * message references were removed from each box. Attachments and dasta rows are not counted.
     */
    public ResponseEntity removeStandaloneCached(StandaloneBoxRequest standaloneBoxRequest, HttpServletRequest httpServletRequest, HttpHeaders httpHeaders) {

        if (Objects.isNull(standaloneBoxRequest.getTimestamp())) {
            return new ResponseEntity<>(Collections.singletonMap("error", "Není uvedeno datum"), HttpStatus.BAD_REQUEST);
        }
        else {
            // A cutoff later than the current time is rejected, so messages newer than now are
            // never selected.
            if (standaloneBoxRequest.getTimestamp().isAfter(LocalDateTime.now())) {
                return new ResponseEntity<>(Collections.singletonMap("error", "Neplatné datum"), HttpStatus.BAD_REQUEST);
            }
        }

        String serverId = null;

        // The configuration is chosen from the request headers through isTestServer; the bundled
        // default file is used only if the connector returns null.
        DistributorClickboxConfig distributorClickboxConfig = DistributorConnector.getDistributorClickboxConfig(isTestServer(httpHeaders));
        if (Objects.isNull(distributorClickboxConfig)) {
            distributorClickboxConfig = getDistributorDefaultConfig();
        }
        // Without a master server id nothing is deleted, because the per-institution cutoffs
        // depend on it.
        if (Objects.nonNull(distributorClickboxConfig)) {
            DistributorClickboxServerSettings masterServer = DistributorConnector.getClickboxMasterServer(distributorClickboxConfig);
            if (Objects.nonNull(masterServer)) {
                serverId = masterServer.getId();
            }
        }

        // Returns 400 before any database work is done.
        if (Objects.isNull(serverId)) {
            return new ResponseEntity<>(Collections.singletonMap("error", "Neplatné nastavení pro serverId"), HttpStatus.BAD_REQUEST);
        }

        final String fServerId = serverId;

        DataSource dataSource = ClickboxService.getDataSource(httpServletRequest);
        RepositoryBase repositoryBase = new RepositoryBase(dataSource);

        // Copied into an effectively final local so the lambdas below can read it.
        final LocalDateTime requestTimestamp = standaloneBoxRequest.getTimestamp();

        List<Institutions> institutions = repositoryBase.getInstitutionsAll();

        Map<String, Integer> total = new HashMap<>();
        total.put("inbox", 0);
        total.put("outbox", 0);

        if (!institutions.isEmpty()) {
            institutions.forEach(institution -> {
                // The cutoff for each institution is the earlier of the request timestamp and this
                // server's last inbox timestamp. For example, if the request is at T5 and the last
                // timestamp is T3, T3 is used. An institution with no last timestamp has its inbox
                // left untouched.
                LocalDateTime lastInboxTimestamp = repositoryBase.getInboxLastTimestamp(institution.getEmail(), fServerId);
                if (Objects.nonNull(lastInboxTimestamp)) {
                    if (requestTimestamp.isBefore(lastInboxTimestamp)) {
                        lastInboxTimestamp = requestTimestamp;
                    }
                    // The references are fetched before any delete, so the child rows of every
                    // message can still be found.
                    List<String> inboxReferences = repositoryBase.getInboxReferencesBeforeTimestamp(institution.getEmail(), lastInboxTimestamp);
                    if (!inboxReferences.isEmpty()) {
                        total.merge("inbox", inboxReferences.size(), Integer::sum);
                        // For each message, the dasta rows of each attachment are deleted first,
                        // then its attachments, and the inbox rows themselves go last.
                        inboxReferences.forEach(reference -> {
                            List<String> attachmentReferences = repositoryBase.getAttachmentReferencesByReference(reference);
                            if (!attachmentReferences.isEmpty()) {
                                attachmentReferences.forEach(repositoryBase::deleteFromDastaByAttachmentReference);
                            }
                            repositoryBase.deleteFromAttachmentsByReference(reference);
                        });

                        // Deletes by institution and cutoff, not by the list collected above,
                        // using the same cutoff that was used to collect it.
                        repositoryBase.deleteFromInboxBeforeTimestamp(institution.getEmail(), lastInboxTimestamp);
                    }
                }

                LocalDateTime lastOutboxTimestamp = repositoryBase.getOutboxLastTimestamp(institution.getEmail(), fServerId);
                if (Objects.nonNull(lastOutboxTimestamp)) {
                    if (requestTimestamp.isBefore(lastOutboxTimestamp)) {
                        lastOutboxTimestamp = requestTimestamp;
                    }
                    // Uses the same rule as the inbox: the cutoff is the earlier of the request
                    // timestamp and the last outbox timestamp for this server.
                    List<String> outboxReferences = repositoryBase.getOutboxReferencesBeforeTimestamp(institution.getEmail(), lastOutboxTimestamp);
                    if (!outboxReferences.isEmpty()) {
                        total.merge("outbox", outboxReferences.size(), Integer::sum);
                        outboxReferences.forEach(reference -> {
                            List<String> attachmentReferences = repositoryBase.getAttachmentReferencesByReference(reference);
                            if (!attachmentReferences.isEmpty()) {
                                attachmentReferences.forEach(repositoryBase::deleteFromDastaByAttachmentReference);
                            }
                            repositoryBase.deleteFromAttachmentsByReference(reference);
                            // Outbox messages also have outbox info rows, which are removed for
                            // each reference before the outbox rows themselves.
                            repositoryBase.deleteFromOutboxInfoByReference(reference);
                        });

                        repositoryBase.deleteFromOutboxBeforeTimestamp(institution.getEmail(), lastOutboxTimestamp);
                    }
                }
            });
        }

        // The totals hold message reference counts summed over all institutions, starting from 0
        // for each box.
        return new ResponseEntity<>(total, HttpStatus.OK);
    }

    /**
     * Defaults to test. It reads the first header checked, falling back to Invoke, and any integer
     * of 0 or more selects the non-test configuration. For example, "0" gives false while "-1" or
     * no header gives true.
     */
    private boolean isTestServer(HttpHeaders httpHeaders) {
        boolean isTest = true;

        String invoke = httpHeaders.getFirst("X-CGM-INVOKE");
        if (Objects.isNull(invoke)) {
            invoke = httpHeaders.getFirst("Invoke");
        }

        if (Objects.nonNull(invoke)) {
            // A value that is not an integer makes Integer.parseInt throw NumberFormatException,
            // which is not caught in this method.
            if (Integer.parseInt(invoke) > -1) {
                isTest = false;
            }
        }

        return isTest;
    }

}

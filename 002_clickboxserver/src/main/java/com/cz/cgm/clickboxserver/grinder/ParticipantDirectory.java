/*
 * Builds the participant directory from the per-institution Clickbox properties and serves the
 * stored file. refreshParticipantDirectory pages through the properties via ClickboxRestApiService
 * and groups the whitelisted ones per cgm number in sorted TreeMaps. It then renders the XML by
 * hand, with element escaping each value, and hands the bytes to
 * GrinderConnector.saveParticipantDirectory, which bumps the version only when the content
 * changed. The sorting keeps the output byte-identical for unchanged data. getParticipantsFile
 * returns whatever file getParticipantsPath points to.
 */
package com.cz.cgm.clickboxserver.grinder;

import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyDto;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyList;
import com.cz.cgm.clickboxapi.restapi.util.AuthHeaders;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.util.HtmlUtils;

/**
 * Adresář účastníků sestavený z vlastností Clickbox všech institucí (Participants/Participant/Clickbox).
 */
public class ParticipantDirectory {

    private static final Logger logger = LoggerFactory.getLogger(ParticipantDirectory.class);

    /**
     * Page size for each request; with a total of 250 the loop asks at startAt 0, 100 and 200,
     * three calls in all.
     */
    private static final int PAGE_SIZE = 100;
    /**
     * Properties whose value may hold several comma-separated identifiers; each identifier becomes
     * its own element.
     */
    private static final List<String> LIST_PROPERTIES = Arrays.asList("ico", "icp", "icz");
    /**
     * Whitelist of property names, matched after lowercasing; it also sets the order in which they
     * appear inside each Clickbox element.
     */
    private static final List<String> PD_PROPERTIES = Arrays.asList("email", "ico", "icp", "icz", "vxinstitutionuid", "zarizeni",
            "pracoviste", "tarif", "version", "delivery");

    public static ResponseEntity<byte[]> getParticipantsFile() {
        Path filePD = GrinderConnector.getParticipantsPath();
        // No configured path, or no file yet, gives a 404 with no body.
        if (Objects.isNull(filePD) || !Files.exists(filePD)) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
        try {
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.setContentType(MediaType.TEXT_XML);
            // Returns the stored bytes unchanged as text/xml; a read error gives a 500.
            return new ResponseEntity<>(Files.readAllBytes(filePD), httpHeaders, HttpStatus.OK);
        } catch (IOException e) {
            logger.error("getParticipantsFile - nelze načíst Participant Directory: " + e.getMessage());
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Načte po stránkách vlastnosti Clickbox všech institucí, sestaví z nich adresář účastníků, uloží ho a zvýší jeho verzi.
     */
    public static void refreshParticipantDirectory(ClickboxRestApiService clickboxRestApiService, HttpServletRequest httpServletRequest) {
        try {
            String token = AuthHeaders.getAuthToken();
            // The token and its signature, the Base64 of the SHA-256 digest of the token's UTF-8
            // bytes, are computed once and sent with every page request.
            String tokenSign = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
            // The outer key is the cgm number and the inner key the property name, both sorted, so
            // unchanged data renders identical bytes and saveParticipantDirectory leaves the
            // version alone.
            Map<String, Map<String, List<String>>> participants = new TreeMap<>();
            int startAt = 0;
            ClickboxPropertyList page;
            // The do-while makes at least one request, so a total of 0 still costs one call.
            do {
                page = clickboxRestApiService.getClickboxPropertiesAll(startAt, PAGE_SIZE, "CZ", token, tokenSign);
                for (ClickboxPropertyDto property : page.getClickboxProperties()) {
                    String name = property.getProperty().toLowerCase();
                    // Names outside PD_PROPERTIES and null values are dropped.
                    if (PD_PROPERTIES.contains(name) && Objects.nonNull(property.getValue())) {
                        // put replaces, so a property repeated for one cgm number keeps its last
                        // value; a list value like "[1, 2,,3]" loses its brackets and splits into
                        // 1, 2 and 3; a null cgm number makes TreeMap throw, which ends the
                        // refresh in the catch below.
                        participants.computeIfAbsent(property.getCgmNumber(), cgmNumber -> new TreeMap<>()).put(name, LIST_PROPERTIES.contains(name)
                                ? Arrays.asList(property.getValue().replaceAll("[\\[\\]]", "").trim().split("\\s*(,\\s*)+"))
                                : Collections.singletonList(property.getValue()));
                    }
                }
                startAt += PAGE_SIZE;
            } while (startAt < page.getTotal());

            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Participants>\n");
            participants.forEach((cgmNumber, properties) -> {
                // cgmnumber is always written first, ahead of the whitelisted properties.
                xml.append("  <Participant>\n    <Clickbox>\n").append(element("cgmnumber", cgmNumber));
                // A missing property writes nothing, and a list property writes one element per
                // item.
                PD_PROPERTIES.forEach(name -> properties.getOrDefault(name, Collections.emptyList()).forEach(value -> xml.append(element(name, value))));
                xml.append("    </Clickbox>\n  </Participant>\n");
            });
            xml.append("</Participants>\n");
            // Saving is the last step, so a failure while paging or building leaves the stored
            // file and version untouched.
            String version = GrinderConnector.saveParticipantDirectory(xml.toString().getBytes(StandardCharsets.UTF_8));
            logger.info("refreshParticipantDirectory - {} účastníků, verze {}", participants.size(), version);
        } catch (Exception e) {
            // Errors are only logged; the caller gets no result.
            logger.error("refreshParticipantDirectory - nelze sestavit Participant Directory: " + e.getMessage());
        }
    }

    private static String element(String name, String value) {
        // Values are trimmed and escaped with HtmlUtils, so characters like < and & cannot break
        // the markup; the element name is not escaped and comes only from the whitelist or
        // cgmnumber.
        return String.format("      <%s>%s</%s>\n", name, HtmlUtils.htmlEscape(value.trim(), "UTF-8"), name);
    }
}

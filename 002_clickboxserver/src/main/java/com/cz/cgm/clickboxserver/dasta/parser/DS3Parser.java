/*
 * Turns a DaSTA XML file into a Report. parseXML first runs a SAX pass (validate) over the file.
 * That pass records the root element name and collects DTD errors, and it resolves any referenced
 * DTD from the /dtd/ classpath folder through findDtd. Only a file whose root is dasta and whose
 * error list is empty goes on to a Jackson XML mapping into Dasta, with DTD handling switched off.
 * createReport then flattens the first is and ip into sender, receiver, patient and zadatel
 * blocks. Every failure is logged and leaves a map with no report.
 */
package com.cz.cgm.clickboxserver.dasta.parser;

import com.cz.cgm.clickboxserver.dasta.dto.A;
import com.cz.cgm.clickboxserver.dasta.dto.Dasta;
import com.cz.cgm.clickboxserver.dasta.dto.Ip;
import com.cz.cgm.clickboxserver.dasta.dto.Is;
import com.cz.cgm.clickboxserver.dasta.dto.Ku;
import com.cz.cgm.clickboxserver.dasta.dto.Patient;
import com.cz.cgm.clickboxserver.dasta.dto.Pm;
import com.cz.cgm.clickboxserver.dasta.dto.Receiver;
import com.cz.cgm.clickboxserver.dasta.dto.Report;
import com.cz.cgm.clickboxserver.dasta.dto.Sender;
import com.cz.cgm.clickboxserver.dasta.dto.Zadatel;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class DS3Parser {

    private static final Logger logger = LoggerFactory.getLogger(DS3Parser.class);

    /**
     * Parses DS3 XML file (validated against its DTD) and creates usable information from it
     * <p>
     * NB: Only the first is/ip is processed.
     *
     * @param localFile path of the local copy of the file
     * @param parsedFile path of the XML file to parse
     * @param noSchema true when the file names no DTD, it is then not validated
     * @return Map<String, Object> holding the created Report under the key "report", the validation errors under the key "error", or an empty map
     */
    public Map<String, Object> parseXML(Path localFile, Path parsedFile, boolean noSchema) {
        // The same map is returned on every path, so callers tell the outcomes apart by which key
        // it holds, if any.
        Map<String, Object> responseMap = new HashMap<>();
        try {
            List<String> errors = new ArrayList<>();
            // validate checks against the DTD only when noSchema is false. A root other than
            // dasta, or null when SAX failed before the first element, returns the empty map
            // without logging.
            if (!"dasta".equals(validate(parsedFile, !noSchema, errors))) {
                return responseMap;
            }
            // These errors come from DTD validation, from a DTD that findDtd could not locate, or
            // from a SAX failure after the dasta root was seen. Any one of them stops processing
            // before the mapping step.
            if (!errors.isEmpty()) {
                logger.error(String.format("parseXML - soubor %s neodpovídá DTD: %s", localFile, errors));
                responseMap.put("error", errors);
                return responseMap;
            }
            JacksonXmlModule xmlModule = new JacksonXmlModule();
            // Without a default wrapper, repeated elements map straight into list fields such as
            // getIs() and getIp(), with no enclosing wrapper element expected.
            xmlModule.setDefaultUseWrapper(false);
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // The DTD was already dealt with in the SAX pass, so the StAX factory used for mapping
            // is told not to process DTDs again.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            XmlMapper xmlMapper = new XmlMapper(new XmlFactory(factory), xmlModule);
            // Any mapping error here jumps to the catch below, so a file that passed the DTD but
            // does not fit Dasta ends with an empty map.
            Dasta dasta = xmlMapper.readValue(new BufferedInputStream(Files.newInputStream(parsedFile)), Dasta.class);
            // charAt(1) needs a verze_ds of at least two characters; a shorter or null value
            // throws and is logged below. When the second character is 4 no report is added, so
            // the map stays empty without any error.
            if (!String.valueOf(dasta.getVerze_ds().charAt(1)).equals("4")) {
                responseMap.put("report", createReport(dasta));
            }
        } catch (Exception e) {
            // Only the message is logged, and the caller still receives the map, normally empty at
            // this point.
            logger.error(String.format("parseXML - chyba při zpracování souboru %s (%s)", localFile, e.getMessage()));
        }
        return responseMap;
    }

    /**
     * Reads the file with SAX, validating it against its DTD when asked to.
     *
     * @return name of the root element
     */
    private String validate(Path file, boolean validating, List<String> errors) throws Exception {
        // Returns the root element name, or null if parsing stopped before any element.
        // Recoverable errors are collected in errors, while fatal errors end the parse through a
        // SAXException.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setValidating(validating);
        // When not validating, the Xerces feature stops the external DTD from being loaded at all,
        // so a missing DTD file cannot break a parse that was not asked to validate.
        if (!validating) {
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        // A one-element array lets the anonymous handler store the root name that validate
        // returns.
        String[] root = new String[1];
        try (InputStream in = Files.newInputStream(file)) {
            // The file URI passed as system id lets relative DTD references resolve against the
            // file's own location before resolveEntity receives them.
            spf.newSAXParser().parse(in, new DefaultHandler() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // A DTD not shipped under /dtd/ is recorded as an error and replaced by an
                    // empty source. The parse then continues without reading any outside file, and
                    // the recorded error later stops parseXML.
                    InputSource dtd = findDtd(systemId);
                    if (Objects.isNull(dtd)) {
                        errors.add(String.format("DTD %s nenalezeno", systemId));
                        return new InputSource(new StringReader(""));
                    }
                    return dtd;
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    // Only the first element is inspected. Any other root is stored and then
                    // thrown on at once, so the rest of the file is never read and validate
                    // returns that other name.
                    if (Objects.isNull(root[0])) {
                        root[0] = qName;
                        if (!qName.equals("dasta")) {
                            throw new SAXException("není DaSTA");
                        }
                    }
                }

                @Override
                public void error(SAXParseException e) {
                    // Recoverable errors, such as DTD validity violations, are collected with
                    // their line number and parsing goes on, so a single run reports all of them.
                    errors.add(String.format("řádek %d: %s", e.getLineNumber(), e.getMessage()));
                }
            }, file.toUri().toString());
        } catch (SAXException e) {
            // A fatal error after a dasta root, for example malformed XML further down, becomes
            // one more entry in errors. The deliberate stop on another root, or a failure before
            // any element, leaves errors untouched.
            if ("dasta".equals(root[0])) {
                errors.add(e.getMessage());
            }
        }
        return root[0];
    }

    /**
     * DTD named by the file, from the DTDs shipped with the application (folder dtd).
     */
    private static InputSource findDtd(String systemId) {
        // Only the last path segment of the system id counts, split at either slash kind. Both
        // file:/a/b/x.dtd and C:\a\x.dtd are looked up as /dtd/x.dtd.
        URL dtd = DS3Parser.class.getResource("/dtd/" + systemId.substring(Math.max(systemId.lastIndexOf('/'), systemId.lastIndexOf('\\')) + 1));
        // null makes resolveEntity record the DTD as missing.
        return Objects.nonNull(dtd) ? new InputSource(dtd.toString()) : null;
    }

    /**
     * Wraps necessary information from parsed file in only one object.
     *
     * @param dasta wrapper of DS3 file
     * @return Report - object with all necessary precious information
     */
    private Report createReport(Dasta dasta) {
        // Only the first is element is used. An empty list throws here, and parseXML's catch logs
        // it.
        Is is = dasta.getIs().get(0);
        // Missing optional parts are replaced by empty objects, so the builder calls below read
        // null fields instead of checking each level.
        Ip ip = is.getIp().isEmpty() ? new Ip() : is.getIp().get(0);
        A a = Objects.nonNull(is.getA()) ? is.getA() : new A();
        Pm pm = Objects.nonNull(dasta.getPm()) ? dasta.getPm() : new Pm();
        Ku ku = ip.getKu().isEmpty() ? new Ku() : ip.getKu().get(0);
        // The report type comes from the first ku_o entry, otherwise from the first ku_z entry,
        // otherwise it is null.
        String reportType = !ku.getKu_o().isEmpty() ? ku.getKu_o().get(0).getTypku()
                : !ku.getKu_z().isEmpty() ? ku.getKu_z().get(0).getTypku() : null;
        // With more than one ip the patient carries only a placeholder last name and no other
        // fields. With one ip, patientIdLoIs comes from the first ku_o_lab of the first ku_o.
        Patient patient = is.getIp().size() > 1
                ? Patient.builder().patientLastName("více pacientů...").build()
                : Patient.builder()
                .patientLastName(ip.getPrijmeni())
                .patientFirstName(ip.getJmeno())
                .patientPrefix(ip.getTitul_pred())
                .patientSuffix(ip.getTitul_za())
                .patientSex(ip.getSex())
                .patientSSN(ip.getRodcis())
                .patientDateOfBirth(Objects.nonNull(ip.getDat_dn()) ? ip.getDat_dn().getValue() : null)
                .patientISC(Objects.nonNull(ip.getP()) ? ip.getP().getKodpoj() : null)
                .patientIdLoIs(!ku.getKu_o().isEmpty() && !ku.getKu_o().get(0).getKu_o_lab().isEmpty()
                        ? ku.getKu_o().get(0).getKu_o_lab().get(0).getId_lo_is() : null)
                .build();
        // Sender data comes from the is block and its address a, receiver data from the top-level
        // pm. zadatel is built only when the first ip has its own address a, otherwise it stays
        // null.
        return Report.builder()
                .sender(Sender.builder()
                        .cgmNumber(Objects.nonNull(is.getAs()) ? is.getAs().getVnitrni() : null)
                        .ico(is.getIco())
                        .icp(is.getIcp())
                        .icz(is.getIcz())
                        .jmeno(a.getJmeno())
                        .adresa(a.getAdr())
                        .adresaDop(a.getDop1())
                        .mesto(a.getMesto())
                        .psc(a.getPsc())
                        .build())
                .receiver(Receiver.builder()
                        .cgmNumber(Objects.nonNull(pm.getAs()) ? pm.getAs().getVnitrni() : null)
                        .ico(pm.getIco())
                        .icp(pm.getIcp())
                        .icz(pm.getIcz())
                        .build())
                .fileName(dasta.getOzn_soub())
                .version(dasta.getVerze_ds())
                .reportType(reportType)
                .priority(dasta.getUr())
                .reportNumber(dasta.getId_soubor())
                .patient(patient)
                .zadatel(Objects.isNull(ip.getA()) ? null : Zadatel.builder()
                        .jmeno(ip.getA().getJmeno())
                        .adresa(ip.getA().getAdr())
                        .adresaDop(ip.getA().getDop1())
                        .mesto(ip.getA().getMesto())
                        .psc(ip.getA().getPsc())
                        .build())
                .build();
    }
}

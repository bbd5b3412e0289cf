/*
 * Reads a DaSta XML file into the Dasta object tree with Jackson and, when the version marks DaSta
 * 4, flattens selected values into a Report returned under the key "report". parseXML is the only
 * public entry; createReport calls each private helper once in builder order, and most helpers
 * read from the first is element and its first ip element. Any exception while reading or
 * building, including index errors on empty is or ip lists, is caught in parseXML, so callers get
 * an empty map instead of a partial report.
 */
package com.cz.cgm.clickboxserver.dasta.parser;

import com.cz.cgm.clickboxserver.dasta.dto.Dasta;
import com.cz.cgm.clickboxserver.dasta.dto.Ku;
import com.cz.cgm.clickboxserver.dasta.dto.Kuo;
import com.cz.cgm.clickboxserver.dasta.dto.KuoLab;
import com.cz.cgm.clickboxserver.dasta.dto.Kuz;
import com.cz.cgm.clickboxserver.dasta.dto.Patient;
import com.cz.cgm.clickboxserver.dasta.dto.Receiver;
import com.cz.cgm.clickboxserver.dasta.dto.Report;
import com.cz.cgm.clickboxserver.dasta.dto.Sender;
import com.cz.cgm.clickboxserver.dasta.dto.Zadatel;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.BufferedInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.stream.XMLInputFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DS4Parser {

    private static final Logger logger = LoggerFactory.getLogger(DS4Parser.class);

    /**
     * Labels returned by getGenericReportType; whether the first ku holds a ku_o or a ku_z entry
     * picks the pair, and Unknown covers neither.
     */
    private static final String DS4_LABREQUEST = "DaSta4LabRequest";
    private static final String DS4_LABRESULT = "DaSta4LabResult";
    private static final String DS4_MEDICALREPORT = "DaSta4MedicalReport";
    private static final String DS4_TEXTREQUEST = "DaSta4TextRequest";
    private static final String DS4_UNKNOWN = "Unknown";

    /**
     * Parses DS4 XML file and creates usable information from it
     * <p>
     * NB: Only the first is/ip is processed.
     *
     * @param localFile path of the local copy of the file
     * @param parsedFile path of the XML file to parse
     * @return Map<String, Object> holding the created Report under the key "report", or an empty map
     */
    public Map<String, Object> parseXML(Path localFile, Path parsedFile) {
        // Stays empty unless a DaSta 4 report is built, so an empty result covers both a non-4
        // version and any failure below.
        Map<String, Object> responseMap = new HashMap<>();
        try {
            JacksonXmlModule xmlModule = new JacksonXmlModule();
            // Without a wrapper, repeated child elements bind straight into the List properties of
            // the dto classes instead of being expected inside an enclosing element.
            xmlModule.setDefaultUseWrapper(false);
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
            XmlMapper xmlMapper = new XmlMapper(xmlModule);
            Dasta dasta = xmlMapper.readValue(new BufferedInputStream(Files.newInputStream(parsedFile)), Dasta.class);
            // Tests the second character of verze_ds: a value such as "04.01" has '4' at index 1
            // and yields a report, while "03.01" leaves the map empty. A null version or one
            // shorter than two characters throws here and ends in the catch block.
            if (String.valueOf(dasta.getVerze_ds().charAt(1)).equals("4")) {
                //Only DaSta 4 files are turned into a report
                responseMap.put("report", createReport(dasta));
            }

        } catch (Exception e) {
            // Failures from I/O, XML binding or the helpers all land here, and the map is still
            // returned, empty if createReport did not complete.
            e.printStackTrace();
        }
        return responseMap;
    }

    /**
     * Wraps necessary information from parsed file in only one object.
     *
     * @param dasta wrapper of DS4 file
     * @return Report - object with all necessary precious information
     */
    private Report createReport(Dasta dasta) {
        // Builder arguments run top to bottom, so the sender and report type index the first is
        // and ip before getPatientData checks the ip count.
        return Report.builder()
                .sender(getSenderData(dasta))
                .receiver(getReceiverData(dasta))
                .fileName(dasta.getOzn_soub())
                .version(dasta.getVerze_ds())
                .reportType(getReportType(dasta))
                .priority(dasta.getUr())
                .reportNumber(dasta.getId_soubor())
                .patient(getPatientData(dasta))
                .zadatel(getZadatelData(dasta))
                .genericReportType(getGenericReportType(dasta))
                .build();
    }

    /**
     * Classifies the first ku: its first ku_o chooses between the text and lab request labels, and
     * only when ku_o is empty does the first ku_z choose between medical report and lab result.
     * The "AMB." match ignores case, so a ku_o typku of "amb.x" becomes "AMB.X" and gives
     * DaSta4TextRequest. A null list or typku throws instead of falling back to Unknown.
     */
    private String getGenericReportType(Dasta dasta) {
        final List<Ku> ku = dasta.getIs().get(0).getIp().get(0).getKu();
        if (!ku.isEmpty()) {
            List<Kuo> kuo = ku.get(0).getKu_o();
            if (!kuo.isEmpty()) {
                return kuo.get(0).getTypku().toUpperCase().contains("AMB.") ? DS4_TEXTREQUEST : DS4_LABREQUEST;
            } else {
                List<Kuz> kuz = ku.get(0).getKu_z();
                if (!kuz.isEmpty()) {
                    return kuz.get(0).getTypku().toUpperCase().contains("AMB.") ? DS4_MEDICALREPORT : DS4_LABRESULT;
                }
            }
        }
        return DS4_UNKNOWN;
    }

    /**
     * Same ku_o-before-ku_z order as getGenericReportType, but returns the raw typku, or null when
     * the first ku has neither.
     */
    private String getReportType(Dasta dasta) {
        final List<Ku> ku = dasta.getIs().get(0).getIp().get(0).getKu();
        if (!ku.isEmpty()) {
            List<Kuo> kuo = ku.get(0).getKu_o();
            if (!kuo.isEmpty()) {
                return kuo.get(0).getTypku();
            } else {
                List<Kuz> kuz = ku.get(0).getKu_z();
                if (!kuz.isEmpty()) {
                    return kuz.get(0).getTypku();
                }
            }
        }
        return null;
    }

    /**
     * Wraps patient information in one object
     *
     * @param dasta wrapper of DS4 file
     * @return Patient - object with all necessary precious information
     */
    private Patient getPatientData(Dasta dasta) {
        boolean onePatient = true;

        // Zero entries never get here because createReport has already indexed the first ip, so
        // this branch in practice means two or more patients.
        if (dasta.getIs().get(0).getIp().size() != 1) {
            onePatient = false;
        }

        if (!onePatient) {
            // Only the last name is set, to a fixed placeholder text; every other patient field
            // stays unset.
            return Patient.builder()
                    .patientLastName("více pacientů...")
                    .build();
        } else {
            return Patient.builder()
                    .patientLastName(dasta.getIs().get(0).getIp().get(0).getPrijmeni())
                    .patientFirstName(dasta.getIs().get(0).getIp().get(0).getJmeno())
                    .patientPrefix(dasta.getIs().get(0).getIp().get(0).getTitul_pred())
                    .patientSuffix(dasta.getIs().get(0).getIp().get(0).getTitul_za())
                    .patientSex(dasta.getIs().get(0).getIp().get(0).getSex())
                    .patientSSN(dasta.getIs().get(0).getIp().get(0).getRodcis())
                    .patientDateOfBirth(Objects.nonNull(dasta.getIs().get(0).getIp().get(0).getDat_dn()) ? dasta.getIs().get(0).getIp().get(0).getDat_dn().getValue() : null)
                    .patientISC(Objects.nonNull(dasta.getIs().get(0).getIp().get(0).getP()) ? dasta.getIs().get(0).getIp().get(0).getP().getKodpoj() : null)
                    .patientIdLoIs(getIdLoIs(dasta))
                    .build();
        }
    }

    /**
     * Walks first ku, first ku_o, first ku_o_lab and returns its id_lo_is, checking each list for
     * null and emptiness, so any missing level gives null; a file with only ku_z entries always
     * gives null.
     */
    private String getIdLoIs(Dasta dasta) {
        List<Ku> ku = dasta.getIs().get(0).getIp().get(0).getKu();
        if (Objects.nonNull(ku) && !ku.isEmpty()) {
            List<Kuo> kuo = ku.get(0).getKu_o();
            if (Objects.nonNull(kuo) && !kuo.isEmpty()) {
                List<KuoLab> kuoLab = kuo.get(0).getKu_o_lab();
                if (Objects.nonNull(kuoLab) && !kuoLab.isEmpty()) {
                    return kuoLab.get(0).getId_lo_is();
                }
            }
        }
        return null;
    }

    /**
     * Wraps sender information in one object
     *
     * @param dasta wrapper of DS4 file
     * @return Sender - object with all necessary precious information
     */
    private Sender getSenderData(Dasta dasta) {
        // Reads the first is; its as element is used without a check, while the name and address
        // fields fall back to null when a is missing.
        return Sender.builder()
                .cgmNumber(dasta.getIs().get(0).getAs().getVnitrni())
                .ico(dasta.getIs().get(0).getIco())
                .icp(dasta.getIs().get(0).getIcp())
                .icz(dasta.getIs().get(0).getIcz())
                .jmeno(Objects.nonNull(dasta.getIs().get(0).getA()) ? dasta.getIs().get(0).getA().getJmeno() : null)
                .adresa(Objects.nonNull(dasta.getIs().get(0).getA()) ? dasta.getIs().get(0).getA().getAdr() : null)
                .adresaDop(Objects.nonNull(dasta.getIs().get(0).getA()) ? dasta.getIs().get(0).getA().getDop1() : null)
                .mesto(Objects.nonNull(dasta.getIs().get(0).getA()) ? dasta.getIs().get(0).getA().getMesto() : null)
                .psc(Objects.nonNull(dasta.getIs().get(0).getA()) ? dasta.getIs().get(0).getA().getPsc() : null)
                .build();
    }

    /**
     * Wraps receiver information in one object
     *
     * @param dasta wrapper of DS4 file
     * @return Receiver - object with all necessary precious information
     */
    private Receiver getReceiverData(Dasta dasta) {
        // Each field is null when pm is absent; when pm exists, its as element is used without a
        // check.
        return Receiver.builder()
                .cgmNumber(Objects.nonNull(dasta.getPm()) ? dasta.getPm().getAs().getVnitrni() : null)
                .ico(Objects.nonNull(dasta.getPm()) ? dasta.getPm().getIco() : null)
                .icp(Objects.nonNull(dasta.getPm()) ? dasta.getPm().getIcp() : null)
                .icz(Objects.nonNull(dasta.getPm()) ? dasta.getPm().getIcz() : null)
                .build();
    }

    /**
     * Wraps zadatel information in one object
     *
     * @param dasta wrapper of DS4 file
     * @return Zadatel - object with all necessary precious information
     */
    private Zadatel getZadatelData(Dasta dasta) {
        // Unlike the sender, a missing a element on the first ip yields no Zadatel at all rather
        // than one with null fields.
        if (Objects.isNull(dasta.getIs().get(0).getIp().get(0).getA())) {
            return null;
        } else {
            return Zadatel.builder()
                    .jmeno(dasta.getIs().get(0).getIp().get(0).getA().getJmeno())
                    .adresa(dasta.getIs().get(0).getIp().get(0).getA().getAdr())
                    .adresaDop(dasta.getIs().get(0).getIp().get(0).getA().getDop1())
                    .mesto(dasta.getIs().get(0).getIp().get(0).getA().getMesto())
                    .psc(dasta.getIs().get(0).getIp().get(0).getA().getPsc())
                    .build();

        }

    }
}

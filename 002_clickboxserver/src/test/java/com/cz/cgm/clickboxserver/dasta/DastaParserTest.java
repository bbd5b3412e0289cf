/*
 * Tests the DaSta 3 and DaSta 4 parsers, the modifier that rewrites sender and receiver, the
 * participant DTOs and the report type conversion. Inputs are the XML resources and files written
 * into a temp folder. The parsers return a map with the parsed report under "report" and a
 * validation message under "error"; a file that is not DaSta gives an empty map. The report helper
 * turns that entry into a Report through a Gson round trip, so assertions see the report as the
 * mail flow stores it.
 */
package com.cz.cgm.clickboxserver.dasta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cz.cgm.clickboxapi.dasta.parser.DSParser;
import com.cz.cgm.clickboxserver.dasta.dto.Participants;
import com.cz.cgm.clickboxserver.dasta.dto.Report;
import com.cz.cgm.clickboxserver.dasta.modifier.DSModifier;
import com.cz.cgm.clickboxserver.dasta.parser.DS3Parser;
import com.cz.cgm.clickboxserver.dasta.parser.DS4Parser;
import com.cz.cgm.clickboxserver.dasta.parser.TypeConversion;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DastaParserTest {

    /**
     * Shared input files. Tests only read them or copy them into the temp folder, never write
     * them.
     */
    static final Path DS3 = Paths.get("src/test/resources/dasta/ds3.xml");
    static final Path DS4 = Paths.get("src/test/resources/dasta/ds4.xml");

    /**
     * JUnit gives each test a fresh empty folder and deletes it afterwards.
     */
    @TempDir
    Path dir;

    /** the report as the mail flow stores it (Gson round trip, ClickboxFileService.parseAttachment) */
    private static Report report(Map<String, Object> parsed) {
        Gson gson = new Gson();
        // Serialising the entry and reading it back converts whatever object the parser stored
        // into a typed Report.
        return gson.fromJson(gson.toJson(parsed.get("report")), Report.class);
    }

    @Test
    void ds4FileGivesReport() {
        // The same file is passed as both path arguments.
        Report report = report(new DS4Parser().parseXML(DS4, DS4));
        assertEquals("01300000003", report.getSender().getCgmNumber());
        assertEquals("22334001", report.getSender().getIcp());
        assertEquals("01300000004", report.getReceiver().getCgmNumber());
        assertEquals("99887001", report.getReceiver().getIcp());
        assertEquals("Svobodová", report.getPatient().getPatientLastName());
        assertEquals("1985-01-23", report.getPatient().getPatientDateOfBirth());
        assertEquals("OBJ-77", report.getPatient().getPatientIdLoIs());
        assertEquals("LAB.OBJ", report.getReportType());
        assertEquals("DaSta4LabRequest", report.getGenericReportType());
    }

    @Test
    void ds3FileIsValidatedAndGivesReport() {
        Map<String, Object> parsed = new DS3Parser().parseXML(DS3, DS3, false);
        // The absence of an error key shows that the DS3 file passed validation.
        assertNull(parsed.get("error"));
        Report report = report(parsed);
        assertEquals("01300000001", report.getSender().getCgmNumber());
        assertEquals("12345678", report.getSender().getIco());
        assertEquals("Laboratoř Alfa", report.getSender().getJmeno());
        assertEquals("01300000002", report.getReceiver().getCgmNumber());
        assertEquals("Novák", report.getPatient().getPatientLastName());
        assertEquals("7005120001", report.getPatient().getPatientSSN());
        assertEquals("1970-05-12", report.getPatient().getPatientDateOfBirth());
        assertEquals("111", report.getPatient().getPatientISC());
        assertEquals("AMB.VYS", report.getReportType());
        assertEquals("03.13.01", report.getVersion());
        assertEquals("RLL00001", report.getReportNumber());
    }

    @Test
    void fileThatIsNotDastaGivesEmptyResult() throws Exception {
        Path other = Files.writeString(dir.resolve("faktura.xml"), "<?xml version=\"1.0\"?><faktura cislo=\"1\"/>");
        assertTrue(new DS3Parser().parseXML(other, other, true).isEmpty());
        assertTrue(new DS4Parser().parseXML(other, other).isEmpty());
    }

    @Test
    void invalidDs3GivesValidationError() throws Exception {
        // Removing the typku attribute from ku_z makes the file fail DTD validation. The result
        // then has no report, and its error names the attribute.
        Path invalid = Files.writeString(dir.resolve("invalid.xml"), Files.readString(DS3).replace("<ku_z typku=\"AMB.VYS\">", "<ku_z>"));
        Map<String, Object> parsed = new DS3Parser().parseXML(invalid, invalid, false);
        assertNull(parsed.get("report"));
        assertTrue(String.valueOf(parsed.get("error")).contains("typku"), String.valueOf(parsed.get("error")));
        // without a DTD the same file is not validated
        Path noDtd = Files.writeString(dir.resolve("nodtd.xml"), Files.readString(invalid).replace("<!DOCTYPE dasta SYSTEM \"dasta3.dtd\">", ""));
        // With the DOCTYPE line removed there is nothing to validate against, so no error comes
        // back even with the third argument true.
        assertNull(new DS3Parser().parseXML(noDtd, noDtd, true).get("error"));
    }

    @Test
    void modifyDs3RewritesSenderAndReceiver() throws Exception {
        Path file = Files.copy(DS3, dir.resolve("ds3.xml"));
        // As the assertions below show, "is" rewrites the sender's CGM number and "pm" the
        // receiver's; each call returns true.
        assertTrue(DSModifier.modifyDS3(file, "is", "MNET-ODES"));
        assertTrue(DSModifier.modifyDS3(file, "pm", "MNET-PRIJ"));
        Map<String, Object> parsed = new DS3Parser().parseXML(file, file, false);
        assertEquals(List.of("MNET-ODES", "MNET-PRIJ"), List.of(report(parsed).getSender().getCgmNumber(), report(parsed).getReceiver().getCgmNumber()));
        // The sender's ICP still reads back after the rewrite.
        assertEquals("12345001", report(parsed).getSender().getIcp());
    }

    @Test
    void externalEntityOfTheFileIsNotReadIntoReportOrFile() throws Exception {
        Path local = Files.writeString(dir.resolve("mistni.txt"), "OBSAH MISTNIHO SOUBORU");
        // The internal subset declares a SYSTEM entity pointing at the local file, and the sender
        // name refers to it.
        Path file = Files.writeString(dir.resolve("entity.xml"), Files.readString(DS3)
                .replace("\"dasta3.dtd\">", "\"dasta3.dtd\" [<!ENTITY mistni SYSTEM \"" + local.toUri() + "\">]>")
                .replace("Laboratoř Alfa", "Laboratoř Alfa &mistni;"));
        String html = DSParser.createHtmlReport(file, false);
        // Both the HTML report and the file rewritten below must keep the name text without the
        // local file's content.
        assertTrue(html.contains("Laboratoř Alfa") && !html.contains("OBSAH MISTNIHO SOUBORU"), html);
        assertTrue(DSModifier.modifyDS3(file, "is", "MNET-ODES"));
        assertFalse(Files.readString(file).contains("OBSAH MISTNIHO SOUBORU"), Files.readString(file));
    }

    @Test
    void participantDirectoryIsRead() throws Exception {
        XmlMapper xmlMapper = new XmlMapper();
        // Without wrapper elements, repeated Participant and ico elements map straight to lists.
        xmlMapper.setDefaultUseWrapper(false);
        Participants participants = xmlMapper.readValue("<Participants><Participant><MedicalNet><Alias>MN1</Alias></MedicalNet></Participant>"
                + "<Participant><Clickbox><cgmnumber>01300000001</cgmnumber><ico>12345678</ico><ico>87654321</ico><icp>12345001</icp>"
                + "<tarif>1</tarif><delivery>1</delivery></Clickbox><MedicalNet><Alias>MN2</Alias></MedicalNet></Participant></Participants>", Participants.class);
        assertEquals(2, participants.getParticipant().size());
        // The first participant has only a MedicalNet part, so getClickbox returns null.
        assertNull(participants.getParticipant().get(0).getClickbox());
        assertEquals(List.of("12345678", "87654321"), participants.getParticipant().get(1).getClickbox().getIco());
        assertEquals("01300000001", participants.getParticipant().get(1).getClickbox().getCgmnumber());
    }

    @Test
    void typeConversionBothWays() {
        // convertToCZ maps a code to Czech text and convertFromCZ maps back, with lowercase input
        // still matching. A code without a Czech text, such as LAB.OBJ, comes back unchanged, and
        // null gives an empty string.
        assertEquals("Ambulantní vyšetření", TypeConversion.convertToCZ("AMB.VYS"));
        assertEquals("AMB.VYS", TypeConversion.convertFromCZ("ambulantní vyšetření"));
        assertEquals("LAB.OBJ", TypeConversion.convertToCZ("LAB.OBJ"));
        assertEquals("", TypeConversion.convertToCZ(null));
    }
}

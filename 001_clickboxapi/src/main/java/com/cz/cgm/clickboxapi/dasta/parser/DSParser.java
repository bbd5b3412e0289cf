/*
 * Turns a DaSTA XML file into an HTML fragment with one of two classpath XSL templates, then
 * appends that fragment to a message body. createDastaHtmlReport lets createHtmlReport pick the
 * template from the root verze_ds attribute, and addDastaHtmlReportToBodyText joins the result to
 * existing text. Any failure yields an empty string, which the joining method treats as nothing to
 * add.
 */
package com.cz.cgm.clickboxapi.dasta.parser;

import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * HTML zobrazení souboru DaSTA pro tělo zprávy (šablony dasta/ds3.xsl a dasta/ds4.xsl).
 */
public class DSParser {

    private static final Logger logger = LoggerFactory.getLogger(DSParser.class);

    public String createDastaHtmlReport(Path dastaFile) {
        return createHtmlReport(dastaFile, null);
    }

    public String addDastaHtmlReportToBodyText(String bodyText, String htmlReport) {
        // An empty report, such as the "" returned after a failed conversion, leaves the body
        // unchanged, even when the body is null.
        if (Objects.isNull(htmlReport) || htmlReport.isEmpty()) {
            return bodyText;
        }
        return Objects.isNull(bodyText) || bodyText.isEmpty() ? htmlReport : bodyText + "<br><br>" + htmlReport;
    }

    /**
     * @param isDasta4 true pro DaSTA 4, false pro DaSTA 3, null podle verze_ds souboru
     * @return HTML, nebo "" při chybě
     */
    public static String createHtmlReport(Path dastaFile, Boolean isDasta4) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // External entities and external DTD loading are turned off, so parsing reads only the
            // given file.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = dbf.newDocumentBuilder().parse(dastaFile.toFile());
            // getAttribute gives "" when verze_ds is absent, so such files fall back to ds3; a
            // value like "04.01" selects ds4.
            boolean ds4 = Objects.nonNull(isDasta4) ? isDasta4 : doc.getDocumentElement().getAttribute("verze_ds").startsWith("04");
            try (InputStream xsl = DSParser.class.getResourceAsStream(ds4 ? "/dasta/ds4.xsl" : "/dasta/ds3.xsl")) {
                Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(xsl));
                StringWriter html = new StringWriter();
                transformer.transform(new DOMSource(doc), new StreamResult(html));
                return html.toString().trim();
            }
        } catch (Exception e) {
            logger.error(String.format("createHtmlReport - chyba při převodu souboru %s (%s)", dastaFile, e.getMessage()));
            return "";
        }
    }
}

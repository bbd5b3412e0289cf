/*
 * Tests rendering DaSta XML to HTML, both through HtmlCreator, whose flag is set for the DS4 file,
 * and through DSParser of the API, which picks the stylesheet itself. It also turns HTML that ends
 * in an attachment list into plain text. The expected values are snippets of text from the
 * resource files.
 */
package com.cz.cgm.clickboxserver.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cz.cgm.clickboxapi.dasta.parser.DSParser;

import java.nio.file.Paths;
import java.util.List;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.Test;

class HtmlCreatorTest {

    @Test
    void htmlBodyFromDs3AndDs4() {
        String ds3 = new HtmlCreator().createHtmlBodyFromXsl("src/test/resources/dasta/ds3.xml", false);
        assertTrue(ds3.contains("Laboratoř Alfa") && ds3.contains("Ing. Jan Novák") && ds3.contains("Glukóza 5,2 mmol/l"), ds3);
        String ds4 = new HtmlCreator().createHtmlBodyFromXsl("src/test/resources/dasta/ds4.xml", true);
        assertTrue(ds4.contains("Laboratoř Beta") && ds4.contains("Eva Svobodová") && ds4.contains("1985-01-23"), ds4);
        // A file that does not exist gives an empty string rather than an exception.
        assertEquals("", new HtmlCreator().createHtmlBodyFromXsl("src/test/resources/dasta/missing.xml", false));
    }

    @Test
    void apiParserPicksStylesheetByVersionAndAppendsToBody() {
        DSParser parser = new DSParser();
        String html = parser.createDastaHtmlReport(Paths.get("src/test/resources/dasta/ds4.xml"));
        assertTrue(html.contains("Eva Svobodová"), html);
        // addDastaHtmlReportToBodyText joins the body text and the report with two br tags between
        // them.
        assertEquals("<p>Ahoj</p><br><br>" + html, parser.addDastaHtmlReportToBodyText("<p>Ahoj</p>", html));
    }

    @Test
    void attachmentListAndPlainText() {
        String body = "<p>Výsledky</p>" + HtmlCreator.addBr() + HtmlCreator.createHtmlListOfAttachments(List.of("a&b.xml", "c.pdf"));
        // In the plain text each attachment becomes a line " * name" under the Přílohy heading,
        // and the ampersand comes out as a single character.
        assertEquals("Výsledky\n\n\nPřílohy:\n\n * a&b.xml\n * c.pdf", new HtmlToPlainText().getPlainText(Jsoup.parse(body)));
    }
}

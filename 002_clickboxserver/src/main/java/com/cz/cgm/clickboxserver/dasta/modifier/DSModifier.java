/*
 * Rewrites in place the as/vnitrni identification under the first is or pm element of a DaSTA 3
 * XML file. Non-XML files and DaSTA 4 files are left untouched. The DOM is parsed without external
 * entities or DTDs, and missing as and vnitrni elements are created. The document is then written
 * back with its DOCTYPE system id and declared encoding.
 */
package com.cz.cgm.clickboxserver.dasta.modifier;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DSModifier {

    private static final Logger logger = LoggerFactory.getLogger(DSModifier.class);

    /**
     * Přepíše v souboru DaSTA 3 identifikaci (as/vnitrni) odesílatele ("is") nebo příjemce ("pm").
     * Soubor, který není DaSTA 3, ponechá beze změny.
     *
     * @param file soubor DaSTA
     * @param element "is" nebo "pm"
     * @param value nová identifikace
     * @return true, pokud je soubor v pořádku (upravený nebo bez DaSTA 3)
     */
    public static boolean modifyDS3(Path file, String element, String value) {
        Document doc;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // External entities and external DTD loading are switched off, so parsing fetches no
            // outside resources; the DOCTYPE system id is still kept for output.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            doc = dbf.newDocumentBuilder().parse(file.toFile());
        } catch (Exception e) {
            // není XML, tedy ani DaSTA
            return true;
        }
        Element root = doc.getDocumentElement();
        // A verze_ds starting with 04 marks DaSTA 4, which is left alone and counts as success.
        if (!root.getTagName().equals("dasta") || root.getAttribute("verze_ds").startsWith("04")) {
            return true;
        }
        try {
            // Takes the first element with that tag anywhere in the document; item(0) is null when
            // there is none.
            Node target = doc.getElementsByTagName(element).item(0);
            if (Objects.isNull(target)) {
                logger.error(String.format("modifyDS3 - v souboru %s chybí element %s", file, element));
                return false;
            }
            // For a pm holding <as/>, the result is <as><vnitrni>value</vnitrni></as>; an existing
            // vnitrni has its whole text replaced.
            Element as = (Element) child(doc, target, "as");
            child(doc, as, "vnitrni").setTextContent(value);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            if (Objects.nonNull(doc.getDoctype())) {
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doc.getDoctype().getSystemId());
            }
            // Keeps the encoding of the XML declaration, or UTF-8 when the file declares none.
            transformer.setOutputProperty(OutputKeys.ENCODING, Objects.nonNull(doc.getXmlEncoding()) ? doc.getXmlEncoding() : "UTF-8");
            // Opening the stream truncates the file before the transform writes into it.
            try (OutputStream out = Files.newOutputStream(file)) {
                transformer.transform(new DOMSource(doc), new StreamResult(out));
            }
            return true;
        } catch (Exception e) {
            logger.error(String.format("modifyDS3 - chyba při úpravě souboru %s (%s)", file, e.getMessage()));
            return false;
        }
    }

    /**
     * Returns the first direct child with that node name, or creates, appends and returns a new
     * empty element.
     */
    private static Node child(Document doc, Node parent, String name) {
        for (Node n = parent.getFirstChild(); Objects.nonNull(n); n = n.getNextSibling()) {
            if (name.equals(n.getNodeName())) {
                return n;
            }
        }
        return parent.appendChild(doc.createElement(name));
    }
}

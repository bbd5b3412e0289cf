/*
 * Parses one database description, an XML element as serialized by ServletLookup.readDatabases,
 * and keeps its aisUrl and aisType attributes.
 */
package com.cz.cgm.clickboxserver.core;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * AIS databáze z popisu, který vrací ServletLookup.readDatabases()
 */
public class AisInfoWrapper {
  private final String aisUrl;
  private final String aisType;

  public AisInfoWrapper(String database) throws ParserConfigurationException, IOException, SAXException {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Rejecting any DOCTYPE stops the parser from processing entity declarations in the input.
    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Element element = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(database))).getDocumentElement();
    // An absent attribute gives an empty string, not null. Parse errors leave the constructor
    // through its declared exceptions.
    this.aisUrl = element.getAttribute("aisUrl");
    this.aisType = element.getAttribute("aisType");
  }

  public String getAisUrl() {
    return aisUrl;
  }

  public String getAisType() {
    return aisType;
  }
}

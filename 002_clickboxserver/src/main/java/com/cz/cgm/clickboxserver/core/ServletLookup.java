/*
 * Reads the database elements from the server core's configuration file and serves them in two
 * ways: as id-to-XML strings, which AisInfoWrapper parses, and as a DataSource chosen by AIS url
 * and type. init must run before either lookup. If init fails, or after destroy, the map is null
 * and both lookups throw SQLException.
 */
package com.cz.cgm.clickboxserver.core;

import com.cz.cgm.clickboxserver.common.config.Config;

import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Databáze registrované v jádru serveru (bin/core/cgm.servercore.exe.config, elementy database)
 */
public class ServletLookup {
  private static final Logger logger = LoggerFactory.getLogger(ServletLookup.class);

  private Map<String, Element> databases;

  /**
   * Načte databáze z konfigurace jádra
   */
  public void init() {
    // A LinkedHashMap keeps the file's order; a repeated id replaces the earlier element but keeps
    // its position.
    databases = new LinkedHashMap<>();
    Path coreConfig = Paths.get(Config.getServerPath(), "bin", "core", "cgm.servercore.exe.config");
    try (InputStream inputStream = Files.newInputStream(coreConfig)) {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      NodeList nodeList = dbf.newDocumentBuilder().parse(inputStream).getElementsByTagName("database");
      for (int i = 0; i < nodeList.getLength(); i++) {
        Element database = (Element) nodeList.item(i);
        databases.put(database.getAttribute("id"), database);
      }
    } catch (Exception e) {
      logger.error("ServletLookup - nelze načíst databáze z {}: {}", coreConfig, e.getMessage());
      // Resetting to null discards databases already read, so a partly read file makes the lookups
      // fail instead of serving part of the list.
      databases = null;
    }
  }

  /**
   * Vrátí id databáze -> popis databáze (XML)
   */
  public Map<String, String> readDatabases() throws SQLException {
    if (Objects.isNull(databases)) throw new SQLException("Databáze jádra nejsou načteny");
    Map<String, String> result = new LinkedHashMap<>();
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      // Each element is serialized on its own without an XML declaration, giving only the
      // element's own markup.
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      for (Map.Entry<String, Element> database : databases.entrySet()) {
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(database.getValue()), new StreamResult(writer));
        result.put(database.getKey(), writer.toString());
      }
    } catch (Exception e) {
      // Transformer failures are rethrown as SQLException, so callers handle a single exception
      // type.
      throw new SQLException(e.getMessage(), e);
    }
    return result;
  }

  /**
   * Vrátí DataSource databáze registrované pro zadané AIS
   */
  public DataSource getDataSourceFromUrlType(String aisUrl, String aisType) throws SQLException {
    if (Objects.isNull(databases)) throw new SQLException("Databáze jádra nejsou načteny");
    for (Element database : databases.values()) {
      // aisUrl must match exactly while aisType ignores case; the first matching element in file
      // order wins.
      if (database.getAttribute("aisUrl").equals(aisUrl) && database.getAttribute("aisType").equalsIgnoreCase(aisType)) {
        // A new DriverManagerDataSource is created on each call, and it opens a fresh connection
        // for each getConnection, without pooling. A missing url, user or password attribute
        // becomes an empty string.
        return new DriverManagerDataSource(database.getAttribute("url"), database.getAttribute("user"),
            database.getAttribute("password"));
      }
    }
    // When nothing matches, an exception is thrown rather than null returned.
    throw new SQLException(String.format("Databáze pro AIS %s (%s) není registrována", aisUrl, aisType));
  }

  public void destroy() {
    databases = null;
  }
}

/*
 * Reads one setting from the server core's XML configuration file, which sits under the server
 * path in bin/core. Each call reads and parses the whole file again, collects the elements with
 * the given tag name, and returns the value attribute of the last one whose key attribute equals
 * the given key. If no element matches, the result is the empty string. Read and parse failures
 * are logged and rethrown as ClickboxException, which carries only the original message.
 */
package com.cz.cgm.clickboxserver.core;

import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxserver.common.config.Config;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ServerCoreConfig {
  private static final Logger logger = LoggerFactory.getLogger(ServerCoreConfig.class);

  public static String GetCoreConfigVariable(String name, String key) {
    String confValue = "";
    try {
      // new String(byte[]) without a charset decodes the file with the platform default encoding.
      String configXML = new String(ServerUtils.readFileToByteArray(
          java.nio.file.Paths.get(Config.getServerPath(), "bin","core","cgm.servercore.exe.config")));
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      // do not resolve external entities or DTDs
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      dbf.setExpandEntityReferences(false);

      dbf.setValidating(false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document doc = db.parse(new InputSource(new StringReader(configXML)));
      NodeList nodeList = doc.getElementsByTagName(name);
      int len = nodeList.getLength();
      // The loop does not stop at the first match, so a later element with the same key overrides
      // an earlier one.
      for (int i = 0; i < len; i++) {
        if (nodeList.item(i).getAttributes().getNamedItem("key") != null) {
          if (nodeList.item(i).getAttributes().getNamedItem("key").getNodeValue().equals(key)) {
            // Assumes every element with a matching key also has a value attribute.
            confValue = nodeList.item(i).getAttributes().getNamedItem("value").getNodeValue();
          }
        }
      }
    } catch (ParserConfigurationException | IOException | SAXException e) {
      logger.error("ServerCoreConfig - " + e.getMessage());
      throw new ClickboxException(e.getMessage());
    }
    return confValue;
  }
}

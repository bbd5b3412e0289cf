/*
 * Reads and edits the XML configuration files of the application and of each institution, all kept
 * under the server path in data/clickbox/config, where every setting is an element under
 * appSettings with key and value attributes. The server path depends on the OS, and every path
 * helper builds on it. Readers parse the file again on each call and return a value, or "" or an
 * empty map when nothing is found. Writers first copy the file to a sibling with "backup"
 * appended, then edit the DOM and write it back, then delete the backup, or copy it back if
 * parsing or writing fails. Creating an institution writes its own file and then registers it as a
 * config entry in the application file. The aggregate getters flatten a file into a map keyed
 * "element_key", and getValuesFromMapOfVariables splits such a map back by prefix.
 */
package com.cz.cgm.clickboxserver.common.config;

import com.cz.cgm.clickboxserver.common.dto.ConfigDirectories;
import com.cz.cgm.clickboxserver.core.ServerCoreConfig;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Only static methods and the logger; nothing is cached, so each read parses the file from disk
 * again and each write replaces the whole file.
 */
public class Config {
    private static final Logger logger = LoggerFactory.getLogger(Config.class);

    /**
     * Získání cesty podle OS
     */
    public static String getServerPath() {
        // Any os.name that contains "win" after lower-casing takes the first branch; for example
        // "Windows 10" becomes "windows 10" and matches.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            // On Windows the server path is the parent of the working directory: a working
            // directory of C:\app\bin gives C:\app, so the process must be started one level below
            // the server root.
            return Paths.get(System.getProperty("user.dir")).getParent().toString();
        } else {
            // Every other OS uses the fixed /usr/lib/clickbox, whatever the working directory is.
            return Paths.get("/usr", "lib", "clickbox").toString();
        }
    }

    /**
     * Získání cesty pro uložení konfiguračního souboru aplikace podle OS
     */
    public static Path getClickboxConfigPath() {
        // Resolves to <server>/data/clickbox/config/clickbox.config, made absolute and normalized;
        // on Linux this is /usr/lib/clickbox/data/clickbox/config/clickbox.config.
        return Paths.get(getServerPath(), "data", "clickbox", "config", "clickbox.config").toAbsolutePath().normalize();
    }

    /**
     * Získání cesty pro uložení konfiguračního souboru instituce podle OS
     */
    public static Path getInstitutionConfigPath(String institutionId) {
        // The id is used verbatim as the file name, so "ABC" gives
        // <server>/data/clickbox/config/ABC.config. This is the same name that
        // createInstitutionDefaultConfigFile writes. Unlike the application path, this one is not
        // normalized or made absolute.
        return Paths.get(getServerPath(), "data", "clickbox", "config", institutionId + ".config");
    }

    /**
     * Načtení proměnné z konfiguračního souboru
     */
    public static String getConfigVariable(Path configPath, String name, String key) {
        // An empty string stands for "not found". It is also what a missing file or a parse error
        // returns, and getBoxPath tests isEmpty to fall back to its default.
        String confValue = "";
        try {
            File configXML = new File(configPath.toUri());
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setValidating(false);
            // These three features stop the parser from resolving external general and parameter
            // entities and from loading an external DTD, so a DOCTYPE in a config file is not
            // followed to other files or URLs.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // FileReader decodes the file with the JVM default charset, so non-ASCII values must
            // be stored in that charset to read back correctly.
            Document doc = db.parse(new InputSource(new FileReader(configXML)));
            // Matches elements with this tag anywhere in the document, in document order, not only
            // those directly under appSettings.
            NodeList nodeList = doc.getElementsByTagName(name);
            int len = nodeList.getLength();
            // The loop does not stop at the first hit. With two elements keyed "inbox", the value
            // of the later one is returned.
            for (int i=0; i < len; i++) {
                // Elements without a key attribute are skipped. A matching element must also carry
                // a value attribute.
                if (nodeList.item(i).getAttributes().getNamedItem("key") != null &&
                        nodeList.item(i).getAttributes().getNamedItem("key").getNodeValue().equals(key)) {
                    confValue = nodeList.item(i).getAttributes().getNamedItem("value").getNodeValue();
                }
            }
        } catch (ParserConfigurationException | IOException | SAXException e) {
            e.printStackTrace();
            logger.error("getConfigVariable: {}", e.getMessage());
        }
        return confValue;
    }

    /**
     * Načtení všech proměnných podle zadaného nodu
     */
    public static Map<String, String> getConfigVariablesByName(Path configPath, String name) {
        // Keys map to values in no defined order. A duplicate key keeps the value of the later
        // element.
        Map<String, String> confValues = new HashMap<>();
        try {
            File configXML = new File(configPath.toUri());
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setValidating(false);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new FileReader(configXML)));
            NodeList nodeList = doc.getElementsByTagName(name);
            int len = nodeList.getLength();
            for (int i=0; i < len; i++) {
                // Only elements with a key attribute are collected. Each one must also have a
                // value attribute.
                if (nodeList.item(i).getAttributes().getNamedItem("key") != null) {
                    confValues.put(nodeList.item(i).getAttributes().getNamedItem("key").getNodeValue(),
                            nodeList.item(i).getAttributes().getNamedItem("value").getNodeValue());
                }
            }
        } catch (ParserConfigurationException | IOException | SAXException e) {
            // All the checked exceptions come from building the parser or parsing, before the loop
            // runs, so a failure returns an empty map.
            logger.error("getConfigVariablesByName: {}", e.getMessage());
        }
        return confValues;
    }

    /**
     * Nahradí znaky, které nesmí být v hodnotě XML atributu
     */
    private static String escapeXml(Object value) {
        // Ampersand is replaced first so the entities added afterwards are not escaped again:
        // a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. Apostrophes are left alone because every
        // attribute written here is delimited by double quotes. String.valueOf turns null into the
        // text "null".
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Vytvoří výchozí konfigurační soubor instituce
     */
    public static void createInstitutionDefaultConfigFile(String sapId, String cgmnumber, String vxinstitutionuid, String institutionkey,
                                                          String email, String language, String test, String inbox, String outbox,
                                                          String tarif) {
        // Builds every directory the institution needs, writes its config file, then registers it
        // in the application file. All failures end in the catch below.
        logger.info("createInstitutionDefaultConfigFile");
        StringBuilder xmlString = new StringBuilder();
        try {
            // vytvoř adresář pro konfigurační soubory
            Path configDir = Paths.get(getServerPath(), "data", "clickbox", "config");
            // createDirectory makes only the last path element. If data/clickbox does not exist
            // yet, this throws and nothing is created or written.
            if (!Files.exists(configDir)) Files.createDirectory(configDir);
            // vytvoř adresář pro příchozí soubory pro instituci pokud neexistuje
            Path inboxDir = Paths.get(getServerPath(), "data", "clickbox", "inbox", vxinstitutionuid);
            // A non-null inbox argument replaces the default <server>/data/clickbox/inbox/<uid>. A
            // relative value is resolved against the working directory.
            if (Objects.nonNull(inbox)) {
                inboxDir = Paths.get(inbox);
            }
            // The exists check lets an existing directory be reused. If the parent of a custom
            // inbox is missing, createDirectory fails and the file is not written.
            if (!Files.exists(inboxDir)) Files.createDirectory(inboxDir);
            // vytvoř adresář pro odchozí soubory pokud neexistuje
            Path outboxDir = Paths.get(getServerPath(), "data", "clickbox", "outbox", vxinstitutionuid);
            // Outbox follows the same rule as inbox. Archive and error always use the default
            // location under the institution id.
            if (Objects.nonNull(outbox)) {
                outboxDir = Paths.get(outbox);
            }
            if (!Files.exists(outboxDir)) Files.createDirectory(outboxDir);
            // vytvoř adresář pro archivní soubory pokud neexistuje
            Path archiveDir = Paths.get(getServerPath(), "data", "clickbox", "archive", vxinstitutionuid);
            if (!Files.exists(archiveDir)) Files.createDirectory(archiveDir);
            // vytvoř adresář pro chybové soubory pokud neexistuje
            Path errorDir = Paths.get(getServerPath(), "data", "clickbox", "error", vxinstitutionuid);
            if (!Files.exists(errorDir)) Files.createDirectory(errorDir);

            // The XML is assembled as text. Every value goes through escapeXml so quotes or angle
            // brackets in an argument cannot break the attribute syntax.
            xmlString.append("<configuration>\n");
            xmlString.append("  <appSettings>\n");
            xmlString.append(String.format("    <institution key=\"sapid\" value=\"%s\" />\n", escapeXml(sapId)));
            xmlString.append(String.format("    <institution key=\"cgmnumber\" value=\"%s\" />\n", escapeXml(cgmnumber)));
            xmlString.append(String.format("    <institution key=\"vxinstitutionuid\" value=\"%s\" />\n", escapeXml(vxinstitutionuid)));
            xmlString.append(String.format("    <institution key=\"institutionkey\" value=\"%s\" />\n", escapeXml(institutionkey)));
            xmlString.append(String.format("    <institution key=\"email\" value=\"%s\" />\n", escapeXml(email)));
            xmlString.append(String.format("    <institution key=\"language\" value=\"%s\" />\n", escapeXml(language)));
            xmlString.append(String.format("    <institution key=\"tarif\" value=\"%s\" />\n", escapeXml(tarif)));
            xmlString.append(String.format("    <institution key=\"test\" value=\"%s\" />\n", escapeXml(test)));
            // toRealPath needs the directory to exist, which the steps above ensure. It stores an
            // absolute path with symbolic links resolved, even when inbox or outbox was given as a
            // relative path.
            xmlString.append(String.format("    <dir key=\"inbox\" value=\"%s\" />\n", escapeXml(Paths.get(inboxDir.toRealPath().toString()))));
            xmlString.append(String.format("    <dir key=\"outbox\" value=\"%s\" />\n", escapeXml(Paths.get(outboxDir.toRealPath().toString()))));
            xmlString.append(String.format("    <dir key=\"archive\" value=\"%s\" />\n", escapeXml(Paths.get(archiveDir.toRealPath().toString()))));
            xmlString.append(String.format("    <dir key=\"error\" value=\"%s\" />\n", escapeXml(Paths.get(errorDir.toRealPath().toString()))));
            xmlString.append("  </appSettings>\n");
            xmlString.append("</configuration>");

            // The file name, uid + ".config", matches getInstitutionConfigPath and the value later
            // registered by addInstitutionToClickboxConfigFile.
            Path institutionConfigPath = Paths.get(configDir.toRealPath().toString(), vxinstitutionuid + ".config");
            // With no open options, Files.write creates the file or truncates an existing one, so
            // running this again for the same uid overwrites the earlier settings. getBytes uses
            // the default charset, the same one the readers decode with.
            Files.write(institutionConfigPath, xmlString.toString().getBytes());
            // přidej konfig. soubor do konfig. souboru aplikace
            addInstitutionToClickboxConfigFile(vxinstitutionuid);
        } catch (IOException e) {
            // Failures are only logged. The method returns normally, so callers learn nothing of a
            // partial result, such as directories created without a config file.
            logger.error("createInstitutionDefaultConfigFile: {}", e.getMessage());
        }
    }

    /**
     * Zapíše konfigurační soubor instituce do proměnné v konfiguračním souboru aplikace
     */
    public static void addInstitutionToClickboxConfigFile(String vxinstitutionuid) {
        logger.info("addInstitutionToClickboxConfigFile ({})", vxinstitutionuid);
        // Edits the shared application file, using the same backup, edit, write and restore
        // sequence as the other writers.
        Path clickboxConfigPath = Config.getClickboxConfigPath();
        Path backupPath = null;
        try {
            // The backup is the config path with "backup" appended, e.g. clickbox.configbackup in
            // the same directory, and REPLACE_EXISTING overwrites a stale one. If the copy fails,
            // backupPath stays null and the edit goes ahead without any way to roll back.
            backupPath = Files.copy(clickboxConfigPath, Paths.get(clickboxConfigPath + "backup"),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.error("addInstitutionToClickboxConfigFile - nepodařilo se vytvořit zálohu {}: {}",
                    clickboxConfigPath, e.getMessage());
        }
        try {
            File clickboxConfigXML = new File(clickboxConfigPath.toUri());
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setValidating(false);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(new InputSource(new FileReader(clickboxConfigXML)));
            NodeList configNodes = document.getElementsByTagName("config");
            // isNew turns false if any config element already carries this uid as its key.
            // Registering the same uid twice therefore leaves the file as it is.
            boolean isNew = true;
            int len = configNodes.getLength();
            for (int i=0; i < len; i++) {
                Node cfg = configNodes.item(i);
                if (cfg.getAttributes().getNamedItem("key") != null &&
                        cfg.getAttributes().getNamedItem("key").getNodeValue().equals(vxinstitutionuid)) {
                    isNew = false;
                }
            }
            if (isNew) {
                // The new entry goes into the first appSettings element, which must exist; with
                // none, node is null.
                Node node = document.getElementsByTagName("appSettings").item(0);
                Element newConfig = document.createElement("config");
                newConfig.setAttribute("key", vxinstitutionuid);
                // The value is a path relative to the server layout with the platform separator:
                // on Linux uid ABC gives data/clickbox/config/ABC.config, on Windows
                // data\clickbox\config\ABC.config.
                newConfig.setAttribute("value", String.format("data%sclickbox%sconfig%s%s.config",
                        File.separator, File.separator, File.separator, vxinstitutionuid));
                node.appendChild(newConfig);
                // zapiš konfiguracni soubor
                DOMSource source = new DOMSource(document);
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                // The indent settings keep the file readable. OMIT_XML_DECLARATION keeps the
                // output free of an XML declaration, like the files written by hand in
                // createInstitutionDefaultConfigFile.
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                // indent-amount is an Apache Xalan output property, honoured by the JDK's built-in
                // transformer, that sets indentation to two spaces per level.
                transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
                StreamResult result = new StreamResult(clickboxConfigPath.toString());
                // The transformer writes over the same file that was parsed. The backup taken
                // above is the only copy of the previous content.
                transformer.transform(source, result);
            }
            // The backup is removed after a successful write, and also when the uid was already
            // present and nothing was written.
            if (Objects.nonNull(backupPath)) Files.deleteIfExists(backupPath);
        } catch (ParserConfigurationException | SAXException | IOException | TransformerException e) {
            logger.error("addInstitutionToClickboxConfigFile ({}): {}", vxinstitutionuid, e.getMessage());
            // Restoring is possible only when the backup was made. Unchecked exceptions, such as
            // the null appSettings case, skip this catch and leave the backup file on disk.
            if (Objects.nonNull(backupPath)) restoreBackup(clickboxConfigPath, backupPath);
        }
    }

    /**
     * Zapíše proměnnou do konfiguračního souboru
     */
    public static void modifyConfigProperty(Path configPath, String element, String property, String value) {
        // Creates or updates one key/value element of the given tag in any config file,
        // application or institution.
        logger.info("modifyConfigProperty ({}) e: {} p: {} v: {}", configPath, element, property, value);
        Path backupPath = null;
        try {
            // The backup follows the same naming rule: the config path with "backup" appended,
            // overwriting an earlier leftover.
            backupPath = Files.copy(configPath, Paths.get(configPath + "backup"),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.error("modifyConfigProperty - nepodařilo se vytvořit zálohu {}: {}", configPath, e.getMessage());
        }
        try {
            File institutionConfigXML = new File(configPath.toUri());
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setValidating(false);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(new InputSource(new FileReader(institutionConfigXML)));
            // The first pass only decides whether an element with this tag and key exists; the
            // update comes in a second pass.
            NodeList configNodes = document.getElementsByTagName(element);
            boolean isNew = true;
            int len = configNodes.getLength();
            for (int i=0; i < len; i++) {
                Node cfg = configNodes.item(i);
                if (cfg.getAttributes().getNamedItem("key") != null &&
                        cfg.getAttributes().getNamedItem("key").getNodeValue().equals(property)) {
                    isNew = false;
                }
            }
            // If no element matches, one is appended to the first appSettings. For example,
            // element "fix", property "inbox", value "1" adds <fix key="inbox" value="1"/>.
            // setAttribute leaves escaping to the serializer, so no escapeXml call is needed here.
            if (isNew) {
                Node node = document.getElementsByTagName("appSettings").item(0);
                Element newConfig = document.createElement(element);
                newConfig.setAttribute("key", property);
                newConfig.setAttribute("value", value);
                node.appendChild(newConfig);
            } else {
                // Every matching element is updated, so duplicate keys all end up with the same
                // value. getConfigVariable would otherwise return the last one.
                for (int i=0; i < len; i++) {
                    Node cfg = configNodes.item(i);
                    if (cfg.getAttributes().getNamedItem("key") != null &&
                            cfg.getAttributes().getNamedItem("key").getNodeValue().equals(property)) {
                        // An existing element must already have a value attribute to be updated in
                        // place.
                        cfg.getAttributes().getNamedItem("value").setNodeValue(value);
                    }
                }
            }
            // zapiš konfiguracni soubor
            DOMSource source = new DOMSource(document);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
            StreamResult result = new StreamResult(configPath.toString());
            transformer.transform(source, result);
            if (Objects.nonNull(backupPath)) Files.deleteIfExists(backupPath);
        } catch (ParserConfigurationException | SAXException | IOException | TransformerException e) {
            logger.error("modifyConfigProperty {}: {}", configPath, e.getMessage());
            if (Objects.nonNull(backupPath)) restoreBackup(configPath, backupPath);
        }
    }

    /**
     * Vrátí zálohu konfigurace
     */
    private static void restoreBackup(Path configPath, Path backupPath) {
        try {
            // A missing backup is only logged. The config file is left as the failed write left
            // it.
            if (Files.notExists(backupPath))
                logger.error("restoreBackup: záloha neexistuje {}", backupPath);
            else {
                // The backup is copied back over the config file and then removed. If the copy
                // fails, the delete is skipped and the backup stays on disk for manual recovery.
                Files.copy(backupPath, configPath, StandardCopyOption.REPLACE_EXISTING);
                Files.deleteIfExists(backupPath);
            }
        } catch (IOException e) {
            logger.error("restoreBackup: nepodařilo se obnovit zálohu {} ({})", configPath, e.getMessage());
        }
    }

    /**
     * Zapíše adresáře do konfiguračního souboru instituce
     */
    public static boolean modifyConfigDirectories(Path institutionConfig, String element, ConfigDirectories directories) {
        // Changes the four directory entries of an institution file and reports success as a
        // boolean, unlike the other writers, which return nothing.
        logger.info("modifyConfigDirectories ({})", institutionConfig);
        Path backupPath = null;
        try {
            backupPath = Files.copy(institutionConfig, Paths.get(institutionConfig + "backup"),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.error("modifyConfigDirectories - nepodařilo se vytvořit zálohu {}: {}", institutionConfig,
                    e.getMessage());
        }
        try {
            File institutionConfigXML = new File(institutionConfig.toUri());
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setValidating(false);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(new InputSource(new FileReader(institutionConfigXML)));
            // Only elements with the given tag are examined; the four keys are matched among them.
            NodeList configNodes = document.getElementsByTagName(element);
            int len = configNodes.getLength();
            for (int i=0; i < len; i++) {
                Node cfg = configNodes.item(i);
                if (cfg.getAttributes().getNamedItem("key") != null) {
                    // Each DTO field is applied only when non-null, so a null field keeps the
                    // stored path. Keys absent from the file are not added, unlike in
                    // modifyConfigProperty.
                    if (Objects.nonNull(directories.getInbox())
                            && cfg.getAttributes().getNamedItem("key").getNodeValue().equals("inbox"))
                        cfg.getAttributes().getNamedItem("value").setNodeValue(directories.getInbox());
                    // Outbox follows the same rule: written only when given and when an element
                    // with key "outbox" already exists.
                    if (Objects.nonNull(directories.getOutbox())
                            && cfg.getAttributes().getNamedItem("key").getNodeValue().equals("outbox"))
                        cfg.getAttributes().getNamedItem("value").setNodeValue(directories.getOutbox());
                    // Error follows the same rule. Every updated element must carry a value
                    // attribute.
                    if (Objects.nonNull(directories.getError())
                            && cfg.getAttributes().getNamedItem("key").getNodeValue().equals("error")) {
                        cfg.getAttributes().getNamedItem("value").setNodeValue(directories.getError());
                    }
                    // Archive follows the same rule as the other three.
                    if (Objects.nonNull(directories.getArchive())
                            && cfg.getAttributes().getNamedItem("key").getNodeValue().equals("archive"))
                        cfg.getAttributes().getNamedItem("value").setNodeValue(directories.getArchive());
                }
            }
            // zapiš konfiguracni soubor
            DOMSource source = new DOMSource(document);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
            StreamResult result = new StreamResult(institutionConfig.toString());
            transformer.transform(source, result);
            if (Objects.nonNull(backupPath)) Files.deleteIfExists(backupPath);
            // true is returned only after both the write and the backup removal succeed.
            return true;
        } catch (ParserConfigurationException | SAXException | IOException | TransformerException e) {
            logger.error("modifyConfigDirectories {} : {}", institutionConfig, e.getMessage());
            if (Objects.nonNull(backupPath)) restoreBackup(institutionConfig, backupPath);
        }
        // Reached only through the catch, after the backup has been restored where one existed.
        return false;
    }

    /**
     * Smaže uložení konfiguračního souboru instituce do proměnné v konfiguračním souboru aplikace
     */
    public static void removeInstitutionFromClickboxConfigFile(String vxinstitutionuid) {
        // Removes the entry that addInstitutionToClickboxConfigFile added; the institution's own
        // file and directories are not deleted here.
        logger.info("removeInstitutionFromClickboxConfigFile ({})", vxinstitutionuid);
        Path clickboxConfigPath = Config.getClickboxConfigPath();
        Path backupPath = null;
        try {
            // The backup follows the same naming rule as in the other writers.
            backupPath = Files.copy(clickboxConfigPath, Paths.get(clickboxConfigPath + "backup"),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.error("removeInstitutionFromClickboxConfigFile - nepodařilo se vytvořit zálohu {}: {}",
                    clickboxConfigPath, e.getMessage());
        }
        try {
            File clickboxConfigXML = new File(clickboxConfigPath.toUri());
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setValidating(false);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(new InputSource(new FileReader(clickboxConfigXML)));
            NodeList configNodes = document.getElementsByTagName("config");
            Node institution = null;
            int len = configNodes.getLength();
            // If several config elements carry the uid, only the last one found is removed. The
            // others stay.
            for (int i=0; i < len; i++) {
                Node cfg = configNodes.item(i);
                if (cfg.getAttributes().getNamedItem("key") != null &&
                        cfg.getAttributes().getNamedItem("key").getNodeValue().equals(vxinstitutionuid)) {
                    institution = cfg;
                }
            }
            if (Objects.nonNull(institution)) {
                // The entry is removed from the first appSettings, so it must be a direct child of
                // that element for removeChild to succeed.
                Node node = document.getElementsByTagName("appSettings").item(0);
                // The whitespace-only text node before the entry holds its line break and
                // indentation. Dropping it too keeps the rewritten file from showing an empty line
                // where the entry was.
                Node prevElem = institution.getPreviousSibling();
                if (prevElem != null && prevElem.getNodeType() == Node.TEXT_NODE &&
                        prevElem.getNodeValue().trim().isEmpty()) {
                    institution.getParentNode().removeChild(prevElem);
                }
                node.removeChild(institution);
            }
            // zapiš konfiguracni soubor
            DOMSource source = new DOMSource(document);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
            StreamResult result = new StreamResult(clickboxConfigPath.toString());
            transformer.transform(source, result);
            if (Objects.nonNull(backupPath)) Files.deleteIfExists(backupPath);
        } catch (ParserConfigurationException | SAXException | IOException | TransformerException e) {
            logger.error("removeInstitutionFromClickboxConfigFile ({}): {}", vxinstitutionuid, e.getMessage());
            // As in the other writers, the file is restored only if the backup was made.
            if (Objects.nonNull(backupPath)) restoreBackup(clickboxConfigPath, backupPath);
        }
    }

    /**
     * Vrátí cestu zadaného boxu
     */
    public static Path getBoxPath(Path institutionConfig, String box) {
        // Reads the dir entry keyed by box ("inbox", "outbox", "archive", "error") from the
        // institution file.
        String configVariable = Config.getConfigVariable(institutionConfig, "dir", box);
        Path boxPath;
        // An empty result, from a missing key, a missing file or a parse error, falls back to
        // <server>/data/clickbox/<box>. On Linux, box "inbox" gives
        // /usr/lib/clickbox/data/clickbox/inbox, without the institution id segment that
        // createInstitutionDefaultConfigFile uses.
        if (configVariable.isEmpty()) {
            boxPath = Paths.get(getServerPath(), "data", "clickbox", box);
        } else {
            boxPath = Paths.get(configVariable);
        }

        return boxPath;
    }

    /**
     * Vrátí všechny proměnné konfiguračního souboru clickboxu
     */
    public static Map<String, String>getAllConfigVariables() {
        // Stays empty when the application file does not exist.
        Map<String, String> variables = new HashMap<>();
        Path path = getClickboxConfigPath();
        if (Files.exists(path)) {
            // Each call parses the file again, so this method parses it 19 times: 18 fixed keys
            // plus the config entries. A missing key maps to "". Map keys are element and key
            // joined by "_".
            variables.put("dir_dtd", getConfigVariable(path,"dir", "dtd"));
            variables.put("dir_xsd", getConfigVariable(path,"dir", "xsd"));
            variables.put("dir_mnetin", getConfigVariable(path,"dir", "mnetin"));
            variables.put("dir_mnetout", getConfigVariable(path,"dir", "mnetout"));
            variables.put("dir_mnetarchiv", getConfigVariable(path,"dir", "mnetarchiv"));
            variables.put("file_participants", getConfigVariable(path,"file", "participants"));
            variables.put("mode_standalone", getConfigVariable(path,"mode", "standalone"));
            variables.put("mode_enableTest", getConfigVariable(path,"mode", "enableTest"));
            variables.put("mode_noGrinder", getConfigVariable(path,"mode", "noGrinder"));
            variables.put("mode_noNcc", getConfigVariable(path,"mode", "noNcc"));
            variables.put("timer_clickbox", getConfigVariable(path,"timer", "clickbox"));
            variables.put("timer_ncc", getConfigVariable(path,"timer", "ncc"));
            variables.put("timer_grinder", getConfigVariable(path,"timer", "grinder"));
            variables.put("logger_life", getConfigVariable(path,"logger", "life"));
            variables.put("logger_clickbox", getConfigVariable(path,"logger", "clickbox"));
            variables.put("logger_ncc", getConfigVariable(path,"logger", "ncc"));
            variables.put("version_app", getConfigVariable(path,"version", "app"));
            variables.put("outbox_maxLoad", getConfigVariable(path,"outbox", "maxLoad"));

            // Each registered institution becomes config_<uid> mapped to its relative file path.
            // For example, uid ABC gives config_ABC = data/clickbox/config/ABC.config on Linux.
            Map<String, String> cfgVariables = getConfigVariablesByName(path,"config");
            if (!cfgVariables.isEmpty()) {
                cfgVariables.forEach((k,v) -> {
                    variables.put(String.format("config_%s", k), v);
                });
            }
        }
        return variables;
    }

    /**
     * Vrátí všechny proměnné konfiguračního souboru zadané institutionId
     */
    public static Map<String, String>getAllInstitutionConfigVariables(String institutionId) {
        // Flattens one institution file in the same element_key scheme. The result is empty when
        // the file is absent.
        Map<String, String> variables = new HashMap<>();

        Path path = getInstitutionConfigPath(institutionId);
        if (Files.exists(path)) {
            // Fifteen fixed keys are read, each with its own parse. Absent keys map to "".
            variables.put("institution_sapid", getConfigVariable(path,"institution", "sapid"));
            variables.put("institution_cgmnumber", getConfigVariable(path,"institution", "cgmnumber"));
            variables.put("institution_vxinstitutionuid", getConfigVariable(path,"institution", "vxinstitutionuid"));
            variables.put("institution_institutionkey", getConfigVariable(path,"institution", "institutionkey"));
            variables.put("institution_email", getConfigVariable(path,"institution", "email"));
            variables.put("institution_language", getConfigVariable(path,"institution", "language"));
            variables.put("institution_tarif", getConfigVariable(path,"institution", "tarif"));
            variables.put("institution_test", getConfigVariable(path,"institution", "test"));
            variables.put("dir_inbox", getConfigVariable(path,"dir", "inbox"));
            variables.put("dir_outbox", getConfigVariable(path,"dir", "outbox"));
            variables.put("dir_archive", getConfigVariable(path,"dir", "archive"));
            variables.put("dir_error", getConfigVariable(path,"dir", "error"));
            variables.put("sender_is", getConfigVariable(path,"sender", "is"));
            variables.put("fix_inbox", getConfigVariable(path,"fix", "inbox"));
            variables.put("fix_outbox", getConfigVariable(path,"fix", "outbox"));

            // Every extension element is added under extension_<key>, so the set of keys depends
            // on the file contents.
            Map<String, String> extVariables = getConfigVariablesByName(path,"extension");
            if (!extVariables.isEmpty()) {
                extVariables.forEach((k,v) -> {
                    variables.put(String.format("extension_%s", k), v);
                });
            }

            // Every incoming element is added under incoming_<key>.
            Map<String, String> inVariables = getConfigVariablesByName(path,"incoming");
            if (!inVariables.isEmpty()) {
                inVariables.forEach((k,v) -> {
                    variables.put(String.format("incoming_%s", k), v);
                });
            }

            // Every outgoing element is added under outgoing_<key>.
            Map<String, String> outVariables = getConfigVariablesByName(path,"outgoing");
            if (!outVariables.isEmpty()) {
                outVariables.forEach((k,v) -> {
                    variables.put(String.format("outgoing_%s", k), v);
                });
            }
        }
        return variables;
    }

    /**
     * Vrátí proměnné, jejichž klíč obsahuje "name_", pod druhou částí klíče
     */
    public static Map<String, String> getValuesFromMapOfVariables(Map<String, String> variables, String name) {
        // Reverses the prefixing done by the aggregate getters. With name "dir", {dir_inbox=/a,
        // dir_error=/b, timer_ncc=5} gives {inbox=/a, error=/b}.
        Map<String, String> result = new HashMap<>();
        variables.forEach((k, v) -> {
            // contains matches "name_" anywhere in the key, not only at its start.
            if (k.contains(String.format("%s_", name))) {
                // Only the text between the first and second underscore becomes the key:
                // extension_pdf gives pdf. A key with more segments keeps just the second one.
                result.put(k.split("_")[1], v);
            }
        });
        return result;
    }

    /**
     * Vytvoří HTTP proxy podle proměnné httpsProxy z konfigurace jádra
     */
    public static java.net.Proxy createProxyForShell() {
        // The value comes from the "add" element keyed "httpsProxy" in the core configuration.
        // Null or empty means no proxy, and null is returned.
        String proxyConf = ServerCoreConfig.GetCoreConfigVariable("add", "httpsProxy");
        if (proxyConf != null && !proxyConf.isEmpty()) {
            try {
                // Only host and port are taken from the URI. A value without a scheme gives a null
                // host, and one without a port gives -1. InetSocketAddress rejects both, and the
                // catch below returns null.
                URI uri = new URI(proxyConf);
                SocketAddress addr = new InetSocketAddress(uri.getHost(), uri.getPort());
                // The proxy type is always HTTP, whatever scheme the configured URI uses.
                return new java.net.Proxy(java.net.Proxy.Type.HTTP, addr);
            } catch (Exception e) {
                // Any failure is logged and turned into null, the same result as an unset
                // variable, so callers cannot tell the two apart.
                logger.error("createProxyForShell: Chyba při vytváření proxy: {}", e.getMessage());
                return null;
            }
        }
        else {
            return null;
        }
    }
}

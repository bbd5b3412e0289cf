/*
 * Calls the eRepository SOAP endpoint on the local host for file metadata and deletion, and builds
 * the JSON metadata used when a file is added. Both SOAP operations go through call. call fills a
 * fixed envelope with the operation name, repository and file id, forwards the AIS headers from
 * the incoming request and posts the envelope. The reply, or the body of an HTTP error, is parsed
 * into a namespace-aware DOM. A SOAP fault or an unreachable service becomes ClickboxException,
 * and getText reads single values by local element name in any namespace.
 */
package com.cz.cgm.clickboxserver.erepository.service;

import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxserver.erepository.dto.FileIdentifierDto;
import com.google.gson.Gson;

import java.io.StringReader;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.impl.client.WinHttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.HtmlUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * SOAP služba eRepository (metadata a mazání souborů) a metadata pro nahrání souboru přes REST.
 */
public class SoapService {

    private static final Logger logger = LoggerFactory.getLogger(SoapService.class);

    private static final String SOAP_ENDPOINT_URL = "http://127.0.0.1:12377/erepository/erepository-1/WA/soap/ERepositoryService";
    private static final String NAMESPACE = "http://erepository.cgm.cz/";
    /**
     * Format positions: %1$s is the operation, used as element name, %2$s the default namespace,
     * %3$s the repository and %4$s the file id. The last two are escaped by call before
     * formatting.
     */
    private static final String ENVELOPE = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
            + "<%1$s xmlns=\"%2$s\"><repository>%3$s</repository><fileId>%4$s</fileId></%1$s></soap:Body></soap:Envelope>";

    /**
     * HttpClient built by WinHttpClients.createDefault(), shared by all calls of this instance.
     */
    private final RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory(WinHttpClients.createDefault()));

    /**
     * Only repository and fileExtension go into the JSON, in that order, e.g.
     * {"repository":"r1","fileExtension":"pdf"}. Gson's default settings drop a null value.
     */
    public String prepareMetadataForAdd(FileIdentifierDto fileIdentifierDto, HttpHeaders httpHeaders) {
        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("repository", fileIdentifierDto.getRepository());
        metadata.put("fileExtension", fileIdentifierDto.getFileExtension());
        return new Gson().toJson(metadata);
    }

    public FileIdentifierDto loadFileMetadata(FileIdentifierDto fileIdentifierDto, HttpHeaders httpHeaders) {
        // Faults are already raised inside call. A missing fileExtension or filePath element
        // leaves that field null.
        Document response = call("GetFileMetadata", fileIdentifierDto, httpHeaders);
        FileIdentifierDto metadata = new FileIdentifierDto();
        metadata.setFileExtension(getText(response, "fileExtension"));
        String filePath = getText(response, "filePath");
        metadata.setFilePath(Objects.isNull(filePath) ? null : Paths.get(filePath));
        return metadata;
    }

    public String deleteFile(FileIdentifierDto fileIdentifierDto, HttpHeaders httpHeaders) {
        // Returns the text of the first result element, or null if the reply has none.
        return getText(call("DeleteFile", fileIdentifierDto, httpHeaders), "result");
    }

    private Document call(String operation, FileIdentifierDto fileIdentifierDto, HttpHeaders httpHeaders) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.TEXT_XML);
        // SOAPAction is the namespace followed by the operation name.
        headers.add("SOAPAction", NAMESPACE + operation);
        headers.add("X-CGM-AISTYPE", httpHeaders.getFirst("X-CGM-AISTYPE"));
        headers.add("X-CGM-AISURL", httpHeaders.getFirst("X-CGM-AISURL"));
        // A null repository or file id becomes an empty element through escape.
        String envelope = String.format(ENVELOPE, operation, NAMESPACE, escape(fileIdentifierDto.getRepository()), escape(fileIdentifierDto.getFileId()));
        String body;
        try {
            body = restTemplate.postForObject(SOAP_ENDPOINT_URL, new HttpEntity<>(envelope, headers), String.class);
        } catch (HttpStatusCodeException e) {
            // A SOAP fault usually comes with an HTTP 500, so the error body is kept and checked
            // for faultstring instead of failing here.
            body = e.getResponseBodyAsString();
        } catch (Exception e) {
            logger.error("{} - eRepository není dostupné: {}", operation, e.getMessage());
            // Connection and other client errors are logged and rethrown as ClickboxException
            // carrying the same message.
            throw new ClickboxException(e.getMessage());
        }
        // A null body reaches parse as the text null and fails there as a malformed reply.
        Document document = parse(body);
        // A faultstring element anywhere in the reply marks the call as failed.
        String fault = getText(document, "faultstring");
        if (Objects.nonNull(fault)) {
            logger.error("{} - chyba eRepository: {}", operation, fault);
            throw new ClickboxException(fault);
        }
        return document;
    }

    private static Document parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Any DOCTYPE declaration is rejected, so such a reply fails to parse and no entities
            // are resolved.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(String.valueOf(xml))));
        } catch (Exception e) {
            // Every parse failure, including an empty or non-XML body, surfaces as
            // ClickboxException with the parser's message.
            throw new ClickboxException("Chybná odpověď eRepository: %s", e, e.getMessage());
        }
    }

    private static String getText(Document document, String name) {
        // The wildcard namespace plus local name works only because the factory is
        // namespace-aware. It matches fileExtension under whatever prefix the service uses, and
        // only the first occurrence is read.
        Node node = document.getElementsByTagNameNS("*", name).item(0);
        return Objects.isNull(node) ? null : node.getTextContent();
    }

    private static String escape(String value) {
        // With a UTF encoding, HtmlUtils escapes only the markup characters, e.g. a&b becomes
        // a&amp;b, and leaves accented letters as they are.
        return Objects.isNull(value) ? "" : HtmlUtils.htmlEscape(value, "UTF-8");
    }
}

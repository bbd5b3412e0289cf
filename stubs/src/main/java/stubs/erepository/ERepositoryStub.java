// Stands in for the eRepository, the CGM server's local file store (plain HTTP on 127.0.0.1:12377, the address the
// clickbox server names): REST PUT/GET /file and the SOAP service (GetFileMetadata, DeleteFile). Files are kept by
// repository under <stubs.state.dir, default stubs/target/state>/erepository/<repository>/<fileId>.
package stubs.erepository;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.connector.Connector;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import stubs.StubsCertificate;

@RestController
@RequestMapping("/erepository/erepository-1/WA")
public class ERepositoryStub {

    private static final String NAME = "[A-Za-z0-9_-]+";
    private static final String SOAP = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>%s</soap:Body></soap:Envelope>";

    /** The second, plain HTTP listener of the stand-in application. */
    @Bean
    public WebServerFactoryCustomizer<TomcatServletWebServerFactory> eRepositoryConnector() {
        return factory -> {
            Connector connector = new Connector();
            connector.setPort(Integer.getInteger("erepository.stub.port", 12377));
            connector.setProperty("address", "127.0.0.1");
            factory.addAdditionalTomcatConnectors(connector);
        };
    }

    @PutMapping(value = "/rest/file", produces = "application/xml")
    public ResponseEntity<String> putFile(@RequestParam String metadata, @RequestBody byte[] content) throws IOException {
        Map<?, ?> meta = new Gson().fromJson(metadata, Map.class);
        String repository = String.valueOf(meta.get("repository"));
        if (!repository.matches(NAME)) {
            return ResponseEntity.badRequest().body("<error>Neplatné úložiště</error>");
        }
        String fileId = UUID.randomUUID().toString();
        String extension = Objects.isNull(meta.get("fileExtension")) ? "" : String.valueOf(meta.get("fileExtension"));
        Files.createDirectories(dir(repository));
        Files.write(dir(repository).resolve(fileId), content);
        Files.writeString(dir(repository).resolve(fileId + ".ext"), extension);
        return ResponseEntity.status(HttpStatus.CREATED).body(String.format("<FileIdentifier><fileId>%s</fileId><repository>%s</repository>"
                + "<fileExtension>%s</fileExtension></FileIdentifier>", fileId, repository, HtmlUtils.htmlEscape(extension, "UTF-8")));
    }

    @GetMapping("/rest/file")
    public ResponseEntity<byte[]> getFile(@RequestParam String repo, @RequestParam String file) throws IOException {
        Path stored = find(repo, file);
        return Objects.isNull(stored) ? ResponseEntity.notFound().build()
                : ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM).body(Files.readAllBytes(stored));
    }

    @PostMapping(value = "/soap/ERepositoryService", produces = "text/xml;charset=UTF-8")
    public ResponseEntity<String> soap(@RequestBody String envelope) throws Exception {
        Element body = (Element) parse(envelope).getElementsByTagNameNS("*", "Body").item(0);
        Element request = firstElement(body);
        Path stored = find(text(request, "repository"), text(request, "fileId"));
        if (Objects.isNull(stored)) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(String.format(SOAP,
                    "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Soubor nenalezen</faultstring></soap:Fault>"));
        }
        String operation = request.getLocalName();
        String answer;
        if (operation.equals("GetFileMetadata")) {
            answer = String.format("<fileExtension>%s</fileExtension><filePath>%s</filePath>",
                    HtmlUtils.htmlEscape(Files.readString(Paths.get(stored + ".ext")), "UTF-8"), HtmlUtils.htmlEscape(stored.toString(), "UTF-8"));
        } else if (operation.equals("DeleteFile")) {
            Files.delete(stored);
            Files.deleteIfExists(Paths.get(stored + ".ext"));
            answer = "<result>OK</result>";
        } else {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(String.format(SOAP,
                    "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Neznámá operace</faultstring></soap:Fault>"));
        }
        return ResponseEntity.ok(String.format(SOAP, String.format("<%sResponse xmlns=\"%s\">%s</%sResponse>",
                operation, request.getNamespaceURI(), answer, operation)));
    }

    private static Path dir(String repository) {
        return Paths.get(System.getProperty("stubs.state.dir", StubsCertificate.stubsDir().resolve("target/state").toString()), "erepository", repository);
    }

    private static Path find(String repository, String fileId) {
        if (Objects.isNull(repository) || Objects.isNull(fileId) || !repository.matches(NAME) || !fileId.matches(NAME)) {
            return null;
        }
        Path stored = dir(repository).resolve(fileId);
        return Files.exists(stored) ? stored : null;
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Node node = parent.getElementsByTagNameNS("*", name).item(0);
        return Objects.isNull(node) ? null : node.getTextContent().trim();
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
}

// Stands in for the Clickbox securefiletransfer service (https://<host>/securefiletransfer/rest/service): keeps the
// encrypted attachments with the signed headers of their sender and gives them to the sender and the mail's receivers.
package stubs.securemail;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;
import stubs.securemail.SecureMailStore.Institution;
import stubs.securemail.SecureMailStore.StoredFile;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

@RestController
@RequestMapping("/securefiletransfer/rest/service")
public class SecureFileTransferController {

    /** The sender's headers that the receiver gets back with the file. */
    private static final List<String> SIGNED_HEADERS = List.of("encryptedChecksum", "encryptedEjbcaSN", "encryptedSignature", "signatureHashAlgorithm");

    private final SecureMailStore store;

    public SecureFileTransferController(SecureMailStore store) {
        this.store = store;
    }

    @PostMapping("/uploadS3/securemailclient/{institutionUid}/{fileUuid}/SecureMailClient")
    public String upload(@PathVariable String institutionUid, @PathVariable String fileUuid, @RequestPart("uploadedFile") MultipartFile uploadedFile,
                         @RequestHeader HttpHeaders headers) throws IOException {
        Institution sender = store.institutions.get(institutionUid);
        if (Objects.isNull(sender) || Objects.isNull(headers.getFirst("encryptedChecksum")))
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Neznámý odesílatel nebo chybí podpis souboru");
        StoredFile file = new StoredFile();
        file.uploader = institutionUid;
        file.data = uploadedFile.getBytes();
        file.headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.forEach((name, values) -> file.headers.put(name, values.get(0)));
        file.headers.putIfAbsent("signatureHashAlgorithm", "sha256");
        if (Objects.nonNull(store.files.putIfAbsent(fileUuid, file)))
            throw new ResponseStatusException(HttpStatus.CONFLICT, "Soubor již existuje: " + fileUuid);
        return fileUuid;
    }

    /**
     * Only for the sender of the file and the receivers of a mail it belongs to: the fingerprint names their working
     * certificate and the signature of the reference is made with its key.
     */
    @GetMapping("/downloadS3/securemailclient/{institutionUid}/{sameUid}/{reference}")
    public ResponseEntity<byte[]> download(@PathVariable String institutionUid, @PathVariable String reference,
                                           @RequestHeader("fingerprint") String fingerprint, @RequestHeader("signature") String signature) {
        StoredFile file = store.files.get(reference);
        Institution user = store.institutions.get(institutionUid);
        if (Objects.isNull(file) || Objects.isNull(user))
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Soubor nenalezen: " + reference);
        X509Certificate certificate = store.fingerprints.get(URLDecoder.decode(fingerprint, StandardCharsets.UTF_8).toLowerCase());
        if (Objects.isNull(certificate) || !certificate.getSubjectX500Principal().getName().equals("CN=" + institutionUid)
                || !signed(certificate, reference, URLDecoder.decode(signature, StandardCharsets.UTF_8))
                || !(file.uploader.equals(institutionUid) || isReceiver(user, reference)))
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Soubor není určen pro " + institutionUid);
        HttpHeaders headers = new HttpHeaders();
        SIGNED_HEADERS.stream().filter(file.headers::containsKey).forEach(name -> headers.add(name, file.headers.get(name)));
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        return new ResponseEntity<>(file.data, headers, HttpStatus.OK);
    }

    private static boolean signed(X509Certificate certificate, String reference, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(reference.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private boolean isReceiver(Institution user, String fileUuid) {
        return store.allMails().stream().anyMatch(mail -> Objects.nonNull(SecureMailStore.ownMapping(mail, user, "RECEIVER"))
                && ((List<?>) mail.secureMail.getOrDefault("mailS3MappingDtos", List.of())).stream()
                .anyMatch(s3 -> fileUuid.equals(((Map<?, ?>) s3).get("uuid"))));
    }
}

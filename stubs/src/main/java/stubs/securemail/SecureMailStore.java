// Stands in for the stored state of the Clickbox secure-mail service (institutions, sessions, working certificates,
// mails, session keys, files): kept in memory while the stand-in runs.
package stubs.securemail;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;
import stubs.StubsCertificate;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Component
public class SecureMailStore {

    public static final long SESSION_SECONDS = 3600;

    /** An institution as its last LIFE sign-in described it, with its working certificate. */
    public static class Institution {
        public String uid;
        public String email;
        public String cgmNumber;
        public String publicKey;
        public String credentialPublicKey;
        public X509Certificate certificate;

        /** The names the mails and keys use for this institution. */
        public Set<String> names() {
            return Stream.of(uid, cgmNumber, email).filter(Objects::nonNull).collect(Collectors.toSet());
        }
    }

    public static class Session {
        public String uid;
        public Instant expires;
    }

    /** A sent mail: the SecureMailDto as posted (plus sendOn) and who deleted it from the trash. */
    public static class Mail {
        public Map<String, Object> secureMail;
        public Instant sendOn;
        public String purpose;
        public Set<String> deletedBy = ConcurrentHashMap.newKeySet();

        @SuppressWarnings("unchecked")
        public List<Map<String, Object>> mappings() {
            return (List<Map<String, Object>>) secureMail.get("mailUserMappingDtos");
        }
    }

    /** An uploaded attachment: the encrypted bytes and the signed headers of its sender. */
    public static class StoredFile {
        public String uploader;
        public byte[] data;
        public Map<String, String> headers;
    }

    final ObjectMapper mapper = new ObjectMapper();
    final Map<String, Institution> institutions = new ConcurrentHashMap<>();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Working-certificate public keys by serial number (decimal and hex), certificates by SHA-1 fingerprint (hex). */
    final Map<String, String> certificateKeys = new ConcurrentHashMap<>();
    final Map<String, X509Certificate> fingerprints = new ConcurrentHashMap<>();
    final Map<String, Mail> mails = new LinkedHashMap<>();
    /** Session keys: reference -> owner name (cgmNumber or uid) -> crypted key. */
    final Map<String, Map<String, String>> sessionKeys = new ConcurrentHashMap<>();
    /** Cached keys of receivers not registered yet: reference -> {email, reference, cryptedKey, sender}. */
    final Map<String, Map<String, String>> cachedKeys = new ConcurrentHashMap<>();
    /** Clickbox properties: institution uid -> {id, cgmNumber, property, value}. */
    final Map<String, List<Map<String, Object>>> properties = new ConcurrentHashMap<>();
    int lastPropertyId;
    final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    /** Single-sign-on data by working-certificate serial number. */
    final Map<String, Map<String, String>> singleSignOns = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Signs in the institution the LIFE token names (a plain sign-in stand-in: it trusts the token's claims). */
    @SuppressWarnings("unchecked")
    public synchronized Institution signIn(String jwt) {
        Map<String, Object> claims;
        try {
            String token = jwt.replaceFirst("^Bearer ", "");
            claims = mapper.readValue(Base64.getUrlDecoder().decode(token.split("\\.")[1]), Map.class);
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Neplatný token");
        }
        Object exp = claims.get("exp");
        if (Objects.isNull(claims.get("sub")) || Objects.isNull(claims.get("credentialPublicKey"))
                || (exp instanceof Number && ((Number) exp).longValue() < Instant.now().getEpochSecond()))
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Neplatný nebo prošlý token");

        Institution institution = institutions.computeIfAbsent((String) claims.get("sub"), uid -> new Institution());
        institution.uid = (String) claims.get("sub");
        institution.email = (String) claims.get("email");
        institution.cgmNumber = Objects.nonNull(claims.get("cgmNumber")) ? String.valueOf(claims.get("cgmNumber")) : institution.uid;
        institution.publicKey = (String) claims.get("publicRC");
        String credentialKey = (String) claims.get("credentialPublicKey");
        if (Objects.isNull(institution.certificate) || !credentialKey.equals(institution.credentialPublicKey)) {
            institution.credentialPublicKey = credentialKey;
            institution.certificate = issueWorkingCertificate(institution.uid, credentialKey);
        }
        return institution;
    }

    private X509Certificate issueWorkingCertificate(String uid, String credentialPublicKey) {
        try {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(credentialPublicKey)));
            BigInteger serial = new BigInteger(63, random);
            X509Certificate certificate = StubsCertificate.issue(uid, key, serial);
            certificateKeys.put(serial.toString(), credentialPublicKey);
            certificateKeys.put(serial.toString(16), credentialPublicKey);
            fingerprints.put(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())), certificate);
            return certificate;
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Neplatný klíč: " + e.getMessage());
        }
    }

    /** The public key of the working certificate with this serial number (decimal or hex, as the client writes it). */
    public String certificateKey(String serialNumber) {
        return certificateKeys.get(serialNumber.toLowerCase().replaceAll("[:\\s]", ""));
    }

    public String newSession(Institution institution) {
        Session session = new Session();
        session.uid = institution.uid;
        session.expires = Instant.now().plusSeconds(SESSION_SECONDS);
        String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        sessions.put(id, session);
        return id;
    }

    /** The institution of a valid session, else 401. */
    public Institution user(String jsessionid) {
        Session session = Objects.isNull(jsessionid) ? null : sessions.get(jsessionid);
        if (Objects.isNull(session) || session.expires.isBefore(Instant.now()))
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Nepřihlášený uživatel");
        return institutions.get(session.uid);
    }

    public Institution byEmail(String email) {
        return institutions.values().stream().filter(i -> Objects.nonNull(i.email) && i.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    /** Whether the mapping (SENDER or RECEIVER) is the institution's. */
    public static boolean isOwn(Map<String, Object> mapping, Institution institution) {
        return institution.names().contains(String.valueOf(mapping.get("user")))
                || ("RECEIVER".equals(mapping.get("type")) && Objects.nonNull(institution.email)
                && institution.email.equalsIgnoreCase(String.valueOf(mapping.get("mailAddress"))));
    }

    public static Map<String, Object> ownMapping(Mail mail, Institution institution, String type) {
        return mail.mappings().stream()
                .filter(m -> (Objects.isNull(type) || type.equals(m.get("type"))) && isOwn(m, institution))
                .findFirst().orElse(null);
    }

    public synchronized Mail mail(String reference, Institution institution) {
        Mail mail = mails.get(reference);
        if (Objects.isNull(mail) || Objects.isNull(ownMapping(mail, institution, null)))
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Zpráva nenalezena: " + reference);
        return mail;
    }

    public synchronized List<Mail> allMails() {
        return new ArrayList<>(mails.values());
    }

    /** The institutions signed in so far, with their clickbox properties (read by the participant-directory stand-in). */
    public synchronized Map<Institution, List<Map<String, Object>>> institutionProperties() {
        return institutions.values().stream().collect(Collectors.toMap(i -> i, i -> new ArrayList<>(properties.getOrDefault(i.uid, List.of()))));
    }
}

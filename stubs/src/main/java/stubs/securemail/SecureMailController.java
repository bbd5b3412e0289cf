// Stands in for the Clickbox secure-mail REST service (https://<host>/clickbox/rest): LIFE sign-in with a working
// certificate, contacts, mails and their status, session and cached keys, clickbox properties.
package stubs.securemail;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseCookie;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import stubs.securemail.SecureMailStore.Institution;
import stubs.securemail.SecureMailStore.Mail;

import javax.servlet.http.HttpServletRequest;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

@RestController
@RequestMapping("/clickbox/rest")
public class SecureMailController {

    private static final List<String> MAPPING_STATUS = List.of("read", "readDate", "trash", "answered", "draft", "forwarded", "serviceStatus");

    private final SecureMailStore store;

    public SecureMailController(SecureMailStore store) {
        this.store = store;
    }

    // --- sign-in and configuration ---

    @PostMapping("/authentication/login-life-user")
    public ResponseEntity<Map<String, Object>> loginLifeUser(@RequestHeader("Authorization") String jwt) throws Exception {
        Institution institution = store.signIn(jwt);
        ResponseCookie cookie = ResponseCookie.from("JSESSIONID", store.newSession(institution))
                .path("/").maxAge(Duration.ofSeconds(SecureMailStore.SESSION_SECONDS)).secure(true).httpOnly(true).build();
        Map<String, Object> loginModel = new LinkedHashMap<>();
        loginModel.put("x509Certificate", Base64.getEncoder().encodeToString(institution.certificate.getEncoded()));
        return ResponseEntity.ok().header(HttpHeaders.SET_COOKIE, cookie.toString()).body(loginModel);
    }

    /** Keeps the single-sign-on data of the user's working certificate for the web client. */
    @PostMapping("/authentication/upload-single-sign-on")
    public String uploadSingleSignOn(@CookieValue(name = "JSESSIONID", required = false) String jsessionid, @RequestBody Map<String, String> singleSignOn) {
        Institution user = store.user(jsessionid);
        String serial = new String(Base64.getDecoder().decode(singleSignOn.get("certificateSN")), StandardCharsets.UTF_8);
        if (!user.certificate.getSerialNumber().toString(16).equals(serial.toLowerCase()))
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Certifikát nepatří přihlášenému uživateli");
        store.singleSignOns.put(serial, singleSignOn);
        return serial;
    }

    @GetMapping("/registration/exist-claim/{claim}")
    public boolean existClaim(@CookieValue(name = "JSESSIONID", required = false) String jsessionid, @PathVariable String claim) {
        store.user(jsessionid);
        return Objects.nonNull(store.byEmail(claim));
    }

    /** The participant id of the institution that signs in with this claim (its e-mail address). */
    @GetMapping("/authentication/login-information/{claim}")
    public String loginInformation(@CookieValue(name = "JSESSIONID", required = false) String jsessionid, @PathVariable String claim) {
        store.user(jsessionid);
        Institution institution = store.byEmail(claim);
        if (Objects.isNull(institution))
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Neznámý účet: " + claim);
        return institution.uid;
    }

    /** Registers the institution of the LIFE token with its address, as a sign-in does. */
    @PostMapping("/configuration/activate")
    public boolean activate(@RequestHeader("Authorization") String jwt) {
        return Objects.nonNull(store.signIn(jwt).email);
    }

    @GetMapping("/configuration/domain-names")
    public List<String> domainNames() {
        return store.institutions.values().stream().filter(i -> Objects.nonNull(i.email) && i.email.contains("@"))
                .map(i -> i.email.substring(i.email.indexOf('@') + 1)).distinct().sorted().collect(Collectors.toList());
    }

    @PostMapping("/configuration/email-address")
    public Map<String, String> emailAddress(@RequestHeader("Authorization") String jwt, @RequestBody Map<String, String> body) {
        Institution institution = store.signIn(jwt);
        Institution holder = store.byEmail(body.get("eMail"));
        if (Objects.nonNull(holder) && holder != institution)
            throw new ResponseStatusException(HttpStatus.CONFLICT, "Adresa je již používána: " + body.get("eMail"));
        institution.email = body.get("eMail");
        return Collections.singletonMap("eMail", institution.email);
    }

    @GetMapping("/user/exists-institution/{email}")
    public String existsInstitution(@PathVariable String email) {
        return String.valueOf(Objects.nonNull(store.byEmail(email)));
    }

    // --- contacts ---

    @GetMapping("/contact/user-contacts")
    public List<Map<String, Object>> userContacts(@CookieValue(name = "JSESSIONID", required = false) String jsessionid) {
        Institution user = store.user(jsessionid);
        return store.allMails().stream().filter(m -> Objects.nonNull(SecureMailStore.ownMapping(m, user, null)))
                .flatMap(m -> m.mappings().stream()).filter(m -> !SecureMailStore.isOwn(m, user))
                .map(m -> store.byEmail(String.valueOf(m.get("mailAddress")))).filter(Objects::nonNull).distinct()
                .map(i -> contact(i, i.email)).collect(Collectors.toList());
    }

    @GetMapping("/contact/{email}")
    public Map<String, Object> contact(@CookieValue(name = "JSESSIONID", required = false) String jsessionid, @PathVariable String email) {
        store.user(jsessionid);
        return contact(store.byEmail(email), email);
    }

    /** A ContactDto; cgmNumber null for an address nobody registered. */
    private Map<String, Object> contact(Institution institution, String email) {
        Map<String, Object> contact = new LinkedHashMap<>();
        contact.put("cgmNumber", Objects.isNull(institution) ? null : institution.cgmNumber);
        contact.put("publicKey", Objects.isNull(institution) ? null : institution.publicKey);
        contact.put("mailAddress", Objects.isNull(institution) ? email : institution.email);
        contact.put("physician", Objects.nonNull(institution));
        return contact;
    }

    @PostMapping("/contact/migrate-contacts")
    public String migrateContacts(@CookieValue(name = "JSESSIONID", required = false) String jsessionid, @RequestBody Map<String, Object> model) {
        store.user(jsessionid);
        // the contacts of this stand-in come from the mails themselves: nothing is kept apart that could be migrated
        return String.valueOf(userContacts(jsessionid).size());
    }

    // --- mails ---

    @PostMapping("/mail")
    @SuppressWarnings("unchecked")
    public String sendMail(@CookieValue(name = "JSESSIONID", required = false) String jsessionid, @RequestBody Map<String, Object> sendMailModel) {
        Institution user = store.user(jsessionid);
        Mail mail = new Mail();
        mail.secureMail = (Map<String, Object>) sendMailModel.get("email");
        mail.purpose = (String) sendMailModel.get("purpose");
        String reference = Objects.isNull(mail.secureMail) ? null : (String) mail.secureMail.get("reference");
        if (Objects.isNull(reference) || Objects.isNull(mail.mappings()) || Objects.isNull(SecureMailStore.ownMapping(mail, user, "SENDER")))
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Zpráva bez reference nebo odesílatele");
        mail.sendOn = Instant.now();
        mail.secureMail.put("sendOn", mail.sendOn.toString());
        mail.secureMail.putIfAbsent("serviceType", ""); // a mail sent without a service type has an empty one
        synchronized (store) {
            if (store.mails.containsKey(reference))
                throw new ResponseStatusException(HttpStatus.CONFLICT, "Zpráva již existuje: " + reference);
            store.mails.put(reference, mail);
        }
        return reference;
    }

    @GetMapping("/mail/mails/{box}")
    public Map<String, Object> mails(@CookieValue(name = "JSESSIONID", required = false) String jsessionid, @PathVariable String box,
                                     @RequestParam String dateTime, @RequestParam int startAt, @RequestParam int maxResults) {
        Instant from = LocalDateTime.parse(dateTime).toInstant(ZoneOffset.UTC);
        List<Map<String, Object>> models = box(store.user(jsessionid), box, m -> !m.sendOn.isBefore(from));
        return Collections.singletonMap("secureMailModels", models.subList(Math.min(startAt, models.size()), Math.min(startAt + maxResults, models.size())));
    }

    @GetMapping("/mail/inbox")
    public List<Map<String, Object>> inbox(@CookieValue(name = "JSESSIONID", required = false) String jsessionid) {
        return box(store.user(jsessionid), "INBOX", m -> true);
    }

    @GetMapping("/mail/outbox")
    public List<Object> outbox(@CookieValue(name = "JSESSIONID", required = false) String jsessionid) {
        return box(store.user(jsessionid), "OUTBOX", m -> true).stream().map(m -> m.get("secureMail")).collect(Collectors.toList());
    }

    @GetMapping("/mail/trash")
    public List<Map<String, Object>> trash(@CookieValue(name = "JSESSIONID", required = false) String jsessionid) {
        return box(store.user(jsessionid), "TRASH", m -> true);
    }

    @GetMapping("/mail/all-new")
    public List<Map<String, Object>> allNew(@CookieValue(name = "JSESSIONID", required = false) String jsessionid) {
        Institution user = store.user(jsessionid);
        return box(user, "INBOX", m -> !Boolean.TRUE.equals(SecureMailStore.ownMapping(m, user, "RECEIVER").get("read")));
    }

    @GetMapping("/mail/new")
    public List<Map<String, Object>> newMails(@CookieValue(name = "JSESSIONID", required = false) String jsessionid, @RequestParam long date) {
        return box(store.user(jsessionid), "INBOX", m -> !m.sendOn.isBefore(Instant.ofEpochMilli(date)));
    }

    /** SecureMailModels of a box (INBOX, OUTBOX, TRASH) in the order they were sent, the user's own mapping first. */
    private List<Map<String, Object>> box(Institution user, String box, Predicate<Mail> filter) {
        String type = "INBOX".equals(box) ? "RECEIVER" : "OUTBOX".equals(box) ? "SENDER" : null;
        boolean trash = "TRASH".equals(box);
        if (!trash && Objects.isNull(type))
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Neznámá schránka: " + box);
        List<Map<String, Object>> models = new ArrayList<>();
        for (Mail mail : store.allMails()) {
            Map<String, Object> own = SecureMailStore.ownMapping(mail, user, type);
            if (trash)
                own = mail.mappings().stream().filter(m -> SecureMailStore.isOwn(m, user) && Boolean.TRUE.equals(m.get("trash"))).findFirst().orElse(null);
            if (Objects.isNull(own) || (!trash && Boolean.TRUE.equals(own.get("trash"))) || mail.deletedBy.contains(user.uid) || !filter.test(mail))
                continue;
            Map<String, Object> model = new LinkedHashMap<>();
            model.put("secureMail", view(mail, own));
            model.put("sessionKey", sessionKey(user, mail.secureMail.get("reference").toString()));
            models.add(model);
        }
        return models;
    }

    private static Map<String, Object> view(Mail mail, Map<String, Object> own) {
        Map<String, Object> secureMail = new LinkedHashMap<>(mail.secureMail);
        List<Map<String, Object>> mappings = new ArrayList<>(mail.mappings());
        mappings.remove(own);
        mappings.add(0, own);
        secureMail.put("mailUserMappingDtos", mappings);
        return secureMail;
    }

    @GetMapping("/mail/status")
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> status(@CookieValue(name = "JSESSIONID", required = false) String jsessionid, @RequestParam String reference) {
        Institution user = store.user(jsessionid);
        Mail mail = store.mail(reference, user);
        return (List<Map<String, Object>>) view(mail, SecureMailStore.ownMapping(mail, user, null)).get("mailUserMappingDtos");
    }

    @PostMapping("/mail/status")
    public boolean updateStatus(@CookieValue(name = "JSESSIONID", required = false) String jsessionid, @RequestBody List<Map<String, Object>> mappings) {
        Institution user = store.user(jsessionid);
        synchronized (store) {
            for (Map<String, Object> posted : mappings) {
                Mail mail = store.mail(String.valueOf(posted.get("reference")), user);
                Map<String, Object> stored = mail.mappings().stream()
                        .filter(m -> Objects.equals(m.get("type"), posted.get("type")) && Objects.equals(m.get("user"), posted.get("user")))
                        .findFirst().orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Příjemce nenalezen"));
                MAPPING_STATUS.stream().filter(posted::containsKey).forEach(key -> stored.put(key, posted.get(key)));
            }
        }
        return true;
    }

    @PostMapping("/mail/trash")
    public String moveToTrash(@CookieValue(name = "JSESSIONID", required = false) String jsessionid, @RequestBody Map<String, Object> deleteEmailModel) {
        Institution user = store.user(jsessionid);
        int moved = 0;
        for (Object reference : (List<?>) deleteEmailModel.get("references")) {
            Map<String, Object> own = SecureMailStore.ownMapping(store.mail(String.valueOf(reference), user), user, (String) deleteEmailModel.get("secureMailType"));
            if (Objects.nonNull(own)) {
                own.put("trash", true);
                moved++;
            }
        }
        return String.valueOf(moved);
    }

    @DeleteMapping("/mail")
    public String deleteFromTrash(@CookieValue(name = "JSESSIONID", required = false) String jsessionid, @RequestParam("reference") List<String> references) {
        Institution user = store.user(jsessionid);
        int deleted = 0;
        for (String reference : references) {
            Mail mail = store.mail(reference, user);
            if (mail.mappings().stream().anyMatch(m -> SecureMailStore.isOwn(m, user) && Boolean.TRUE.equals(m.get("trash"))) && mail.deletedBy.add(user.uid))
                deleted++;
        }
        return String.valueOf(deleted);
    }

    @GetMapping("/mail/mailbox-size")
    public String mailboxSize(@CookieValue(name = "JSESSIONID", required = false) String jsessionid) {
        Institution user = store.user(jsessionid);
        long size = 0;
        for (Mail mail : store.allMails()) {
            if (Objects.isNull(SecureMailStore.ownMapping(mail, user, null)) || mail.deletedBy.contains(user.uid))
                continue;
            size += String.valueOf(mail.secureMail.get("metaData")).length();
            for (Object s3 : (List<?>) mail.secureMail.getOrDefault("mailS3MappingDtos", List.of()))
                size += ((Number) ((Map<?, ?>) s3).get("size")).longValue();
        }
        return String.valueOf(size);
    }

    // --- keys ---

    @PostMapping("/pki/session-key")
    public boolean uploadSessionKey(@CookieValue(name = "JSESSIONID", required = false) String jsessionid, @RequestBody Map<String, String> sessionKey) {
        store.user(jsessionid);
        store.sessionKeys.computeIfAbsent(sessionKey.get("purpose"), r -> new HashMap<>()).put(sessionKey.get("cgmNumber"), sessionKey.get("cryptedSessionKey"));
        return true;
    }

    @GetMapping("/pki/session-key/{reference}")
    public Map<String, String> sessionKey(@CookieValue(name = "JSESSIONID", required = false) String jsessionid, @PathVariable String reference) {
        Map<String, String> sessionKey = sessionKey(store.user(jsessionid), reference);
        if (Objects.isNull(sessionKey.get("cryptedSessionKey")))
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Klíč nenalezen: " + reference);
        return sessionKey;
    }

    /** The user's session key of a reference: uploaded for it, or the crypted key of its mapping of the mail. */
    private Map<String, String> sessionKey(Institution user, String reference) {
        Map<String, String> keys = store.sessionKeys.getOrDefault(reference, Map.of());
        String owner = user.names().stream().filter(keys::containsKey).findFirst().orElse(null);
        String cryptedKey = Objects.nonNull(owner) ? keys.get(owner) : null;
        Mail mail = store.mails.get(reference);
        if (Objects.isNull(cryptedKey) && Objects.nonNull(mail)) {
            Map<String, Object> own = SecureMailStore.ownMapping(mail, user, null);
            cryptedKey = Objects.isNull(own) ? null : (String) own.get("cryptedKey");
        }
        Map<String, String> sessionKey = new LinkedHashMap<>();
        sessionKey.put("cgmNumber", user.cgmNumber);
        sessionKey.put("purpose", reference);
        sessionKey.put("cryptedSessionKey", cryptedKey);
        return sessionKey;
    }

    @PostMapping("/pki/cached-key")
    public boolean uploadCachedKey(@CookieValue(name = "JSESSIONID", required = false) String jsessionid, @RequestBody Map<String, String> cachedKey) {
        Map<String, String> stored = new HashMap<>(cachedKey);
        stored.put("sender", store.user(jsessionid).uid);
        store.cachedKeys.put(cachedKey.get("reference"), stored);
        return true;
    }

    /** The cached key of a reference, for its sender or for the institution that has registered the address since. */
    @GetMapping("/pki/cached-key/{reference}")
    public Map<String, String> cachedKey(@CookieValue(name = "JSESSIONID", required = false) String jsessionid, @PathVariable String reference) {
        Institution user = store.user(jsessionid);
        Map<String, String> cachedKey = store.cachedKeys.get(reference);
        if (Objects.isNull(cachedKey) || !(user.uid.equals(cachedKey.get("sender")) || cachedKey.get("email").equalsIgnoreCase(user.email)))
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Klíč nenalezen: " + reference);
        return cachedKey;
    }

    /** The serial number is raw Base64 in the path and may hold '/'. Answers a JSON string: Base64 X.509 EC key. */
    @GetMapping("/pki/working-credential-public-key/**")
    public ResponseEntity<String> workingCredentialPublicKey(@CookieValue(name = "JSESSIONID", required = false) String jsessionid, HttpServletRequest request) {
        store.user(jsessionid);
        String encoded = request.getRequestURI().substring(request.getRequestURI().indexOf("/working-credential-public-key/") + 31);
        String serial = new String(Base64.getDecoder().decode(URLDecoder.decode(encoded.replace("+", "%2B"), StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        String key = store.certificateKey(serial);
        if (Objects.isNull(key))
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Certifikát nenalezen: " + serial);
        return ResponseEntity.ok().header(HttpHeaders.CONTENT_TYPE, "application/json").body("\"" + key + "\"");
    }

    // --- clickbox properties ---

    @GetMapping("/user/clickbox-property")
    public List<Map<String, Object>> properties(@CookieValue(name = "JSESSIONID", required = false) String jsessionid) {
        return store.properties.getOrDefault(store.user(jsessionid).uid, List.of());
    }

    @GetMapping(value = "/user/clickbox-property/all", produces = "application/json")
    public Map<String, Object> allProperties(@RequestHeader("Account-Token") String token, @RequestParam int startAt, @RequestParam int maxResults) {
        List<Map<String, Object>> all = store.properties.values().stream().flatMap(List::stream).collect(Collectors.toList());
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("clickboxProperties", all.subList(Math.min(startAt, all.size()), Math.min(startAt + maxResults, all.size())));
        list.put("total", all.size());
        return list;
    }

    /** POST adds the properties (a property the institution already has gets the new value), PUT changes them by id or name. */
    @RequestMapping(value = "/user/clickbox-property", method = {RequestMethod.POST, RequestMethod.PUT})
    public String writeProperties(@CookieValue(name = "JSESSIONID", required = false) String jsessionid, @RequestBody List<Map<String, Object>> posted) {
        Institution user = store.user(jsessionid);
        synchronized (store) {
            List<Map<String, Object>> own = store.properties.computeIfAbsent(user.uid, uid -> new ArrayList<>());
            for (Map<String, Object> property : posted) {
                Map<String, Object> stored = own.stream().filter(p -> Objects.equals(p.get("id"), property.get("id"))
                        || Objects.equals(p.get("property"), property.get("property"))).findFirst().orElse(null);
                if (Objects.isNull(stored)) {
                    stored = new LinkedHashMap<>();
                    stored.put("id", ++store.lastPropertyId);
                    own.add(stored);
                }
                stored.put("cgmNumber", Objects.nonNull(property.get("cgmNumber")) ? property.get("cgmNumber") : user.cgmNumber);
                stored.put("property", property.get("property"));
                stored.put("value", property.get("value"));
            }
        }
        return "OK";
    }

    @DeleteMapping("/user/clickbox-property/{id}")
    public String deleteProperty(@CookieValue(name = "JSESSIONID", required = false) String jsessionid, @PathVariable int id) {
        Institution user = store.user(jsessionid);
        synchronized (store) {
            if (!store.properties.getOrDefault(user.uid, new ArrayList<>()).removeIf(p -> Objects.equals(p.get("id"), id)))
                throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Vlastnost nenalezena: " + id);
        }
        return "OK";
    }
}

/*
 * Integration tests that register two institutions, log both in and exchange secure mail between
 * them through ClickboxRestApiService. The @BeforeAll setup builds one shared ShellService, one
 * service instance and the two logged users a and b, and every test reuses them. The tests cover
 * sending with an attachment, reading, decrypting, downloading and marking as read. They also
 * check that a damaged or unwritable download is rejected, that mail can go to an address with no
 * cgmNumber, and that properties stay with their institution.
 */
package com.cz.cgm.clickboxapi.api;

import com.cz.cgm.clickboxapi.api.exchange.AttachmentsRequest;
import com.cz.cgm.clickboxapi.api.exchange.SendMailRequest;
import com.cz.cgm.clickboxapi.common.service.LifeSdkService;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.crypto.VxCrypto;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyDto;
import com.cz.cgm.clickboxapi.dto.ContactDto;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.dto.MailUserMappingDto;
import com.cz.cgm.clickboxapi.dto.SecureMailDto;
import com.cz.cgm.clickboxapi.dto.SecureMailModel;
import com.cz.cgm.clickboxapi.dto.SecureMailType;
import com.cz.cgm.clickboxapi.registration.dto.RegistrationDataPractice;
import com.jalmenex.life.client.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.mock.http.client.MockClientHttpResponse;
import org.springframework.web.client.RestTemplate;
import stubs.StubsApplication;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Secure mail between two institutions of the LIFE stand-in, through the secure-mail stand-in (stubs). */
class ClickboxRestApiServiceTest {

    @TempDir
    static Path dir;
    static ShellService shellService;
    static ClickboxRestApiService cras;
    static LoggedUserDto a;
    static LoggedUserDto b;

    @BeforeAll
    static void twoLoggedInstitutions() throws Exception {
        // The process-wide property points into this class's temporary folder and is set before
        // startOnce and before any ShellService exists.
        System.setProperty("life.stub.dir", dir.resolve("life").toString());
        StubsApplication.startOnce();
        shellService = new ShellService(new HashMap<>(), true);
        cras = new ClickboxRestApiService(shellService, true, null);
        a = login("Ordinace A");
        b = login("Ordinace B");
    }

    /** Registers a practice with the LIFE stand-in, logs it in and signs in to the secure-mail service (loginLifeUser). */
    static LoggedUserDto login(String name) {
        LifeSdkService lifeSdkService = new LifeSdkService(shellService);
        RegistrationDataPractice practice = new RegistrationDataPractice();
        practice.setCountrycode("CZ");
        practice.setName(name);
        // A random address for each registration keeps the two institutions, and repeated runs,
        // distinct.
        practice.setEmail(UUID.randomUUID() + "@ordinace.cz");
        Map<String, Object> registered = lifeSdkService.registerInstitution(practice, null);
        // The shell is logged in with the uid and key returned by registration and added to
        // shellService before createUserFromLoggedInstitution is called for the same uid.
        Shell shell = shellService.newShell(null, null);
        lifeSdkService.loginLifeInstitution(shell, (String) registered.get("vxinstitutionuid"), (String) registered.get("institutionkey"));
        shellService.addShell(shell);
        return cras.createUserFromLoggedInstitution((String) registered.get("vxinstitutionuid"), "Jan", "Novák", (String) registered.get("email"));
    }

    /**
     * Builds a request that always names a as institution and sender; callers sending as b
     * overwrite those two fields. Reference and transaction are random, so each test finds its own
     * mail by reference.
     */
    static SendMailRequest mail(String receiver, AttachmentsRequest... attachments) {
        SendMailRequest request = new SendMailRequest();
        request.setVxinstitutionuid(a.getInstitutionUid());
        request.setInstitutionkey("key");
        request.setSender(a.getEmail());
        request.setSendergender("M");
        request.setReceiver(receiver);
        request.setReceivergender("Z");
        request.setReference(UUID.randomUUID().toString());
        request.setTransaction(UUID.randomUUID().toString());
        request.setLanguage("cs");
        request.setSubject("Výsledky vyšetření");
        request.setText("<p>Dobrý den</p>");
        request.setType("dasta");
        request.setAttachments(Arrays.asList(attachments));
        return request;
    }

    @Test
    void mailWithAttachmentIsReadDecryptedAndMarkedRead() throws Exception {
        Path file = Files.writeString(dir.resolve("zprava.txt"), "Laboratorní výsledky " + UUID.randomUUID());
        AttachmentsRequest attachment = new AttachmentsRequest();
        attachment.setFilepath(file.toString());
        attachment.setFileid(UUID.randomUUID().toString());
        ContactDto contactB = cras.getContact(a.getJSessionId(), b.getEmail());
        SendMailRequest request = mail(b.getEmail(), attachment);

        // sendMail gets the contact that a looked up for b's address, an empty list and null keys.
        assertTrue(cras.sendMail(request, a, contactB, List.of(), null).getStatusCode().is2xxSuccessful());

        // Listing b's INBOX from a start time far in the past also returns earlier mail, so the
        // result is filtered by this test's reference.
        SecureMailModel received = cras.getMailsFromBox(b.getJSessionId(), "INBOX", LocalDateTime.parse("1970-01-01T01:01:01"), 0, 50)
                .getSecureMailModels().stream().filter(m -> m.getSecureMail().getReference().equals(request.getReference())).findFirst().orElseThrow();
        assertEquals(a.getEmail(), received.getSecureMail().getSenderMail());
        // The subject is readable only after b's private key unwraps the session key that protects
        // the metadata.
        assertEquals("Výsledky vyšetření", cras.decryptMail(received.getSessionKey().getCryptedSessionKey(),
                received.getSecureMail().getMetaData(), b.getPrivateKey()).getSubject());

        Path inbox = Files.createDirectories(dir.resolve("inbox"));
        // The result maps a mail reference to a list of maps from file id to saved path; index 0
        // is the first such map.
        Map<String, List<Map<String, Path>>> downloaded = cras.downloadInbox(b, LocalDateTime.now(), null, inbox, null);
        Path saved = downloaded.get(request.getReference()).get(0).get(attachment.getFileid());
        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(saved));

        // Exactly one unread mail holds because this is the only test that sends to b.
        assertEquals(1, cras.getNumOfUnreadMails(b.getJSessionId()));
        // In b's session the first status entry is taken as b's receiver entry. After it is marked
        // read, a's view of the same reference must show the RECEIVER entry as read, which shows
        // the status is shared.
        MailUserMappingDto receiver = cras.getMailStatus(b.getJSessionId(), request.getReference())[0];
        receiver.setRead(true);
        receiver.setReadDate(LocalDateTime.now().toString());
        assertTrue(cras.updateMailStatus(List.of(receiver), b.getJSessionId()));
        MailUserMappingDto seenByA = Arrays.stream(cras.getMailStatus(a.getJSessionId(), request.getReference()))
                .filter(m -> m.getType() == SecureMailType.RECEIVER).findFirst().orElseThrow();
        assertTrue(seenByA.isRead());
        assertEquals(0, cras.getNumOfUnreadMails(b.getJSessionId()));
    }

    @Test
    void attachmentDamagedInTransferOrNotWrittenIsNotReportedAsDownloaded() throws Exception {
        Path file = Files.writeString(dir.resolve("nalez.txt"), "Nález " + UUID.randomUUID());
        AttachmentsRequest attachment = new AttachmentsRequest();
        attachment.setFilepath(file.toString());
        attachment.setFileid(UUID.randomUUID().toString());
        SendMailRequest request = mail(a.getEmail(), attachment);
        // The mail helper fills in a as sender, so both fields are switched to b for a mail from b
        // to a.
        request.setVxinstitutionuid(b.getInstitutionUid());
        request.setSender(b.getEmail());
        assertTrue(cras.sendMail(request, b, cras.getContact(b.getJSessionId(), a.getEmail()), List.of(), null).getStatusCode().is2xxSuccessful());
        SecureMailModel received = cras.getMailsFromBox(a.getJSessionId(), "INBOX", LocalDateTime.parse("1970-01-01T01:01:01"), 0, 50)
                .getSecureMailModels().stream().filter(m -> m.getSecureMail().getReference().equals(request.getReference())).findFirst().orElseThrow();

        // one byte of the downloaded file changed on the way (the zip entry's time): it still decrypts, but is not what the sender signed
        RestTemplate damaging = new RestTemplate();
        // The interceptor only touches downloads whose path contains /downloadS3/; other calls
        // return the real response.
        damaging.getInterceptors().add((httpRequest, body, execution) -> {
            ClientHttpResponse response = execution.execute(httpRequest, body);
            if (!httpRequest.getURI().getPath().contains("/downloadS3/")) return response;
            // The body stream can be read once, so it is read fully, changed and wrapped in a new
            // MockClientHttpResponse with the original status and headers.
            byte[] data = response.getBody().readAllBytes();
            // XOR with 1 flips the lowest bit of byte 10; for example, 0x41 becomes 0x40.
            data[10] ^= 1;
            MockClientHttpResponse damaged = new MockClientHttpResponse(data, response.getStatusCode());
            damaged.getHeaders().putAll(response.getHeaders());
            return damaged;
        });
        // A second service instance uses the damaging RestTemplate, while the shared cras keeps
        // its normal one for the checks below.
        ClickboxRestApiService damagingCras = new ClickboxRestApiService(shellService, true, null, damaging, null);
        assertNull(damagingCras.downloadFilesFromMessage(Files.createDirectories(dir.resolve("damaged")), a, received));
        // a folder that is not there: the file cannot be written
        assertNull(cras.downloadFilesFromMessage(dir.resolve("missing"), a, received));

        // The same message downloaded undamaged into an existing folder matches the original
        // bytes, so the earlier nulls come only from the damage and the missing folder.
        Path saved = cras.downloadFilesFromMessage(Files.createDirectories(dir.resolve("message")), a, received)
                .get(request.getReference()).get(0).get(attachment.getFileid());
        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(saved));
    }

    @Test
    void mailToUnregisteredAddressKeepsCachedKey() {
        // getContact for an unknown address still returns a contact, with cgmNumber null.
        ContactDto nobody = cras.getContact(a.getJSessionId(), "nikdo-" + UUID.randomUUID() + "@ordinace.cz");
        assertNull(nobody.getCgmNumber());
        SendMailRequest request = mail(nobody.getMailAddress());
        // A fresh random key is passed under "rkey"; the assertions below show that the receiver's
        // crypted key is the session key encrypted with it.
        byte[] rkey = VxCrypto.getRandomKey();
        Map<String, byte[]> keys = new HashMap<>();
        keys.put("rkey", rkey);

        assertTrue(cras.sendMail(request, a, nobody, List.of(), keys).getStatusCode().is2xxSuccessful());

        MailUserMappingDto receiver = Arrays.stream(cras.getMailStatus(a.getJSessionId(), request.getReference()))
                .filter(m -> m.getType() == SecureMailType.RECEIVER).findFirst().orElseThrow();
        assertEquals(nobody.getMailAddress(), receiver.getUser());
        SecureMailDto sent = Arrays.stream(cras.getOutbox(a.getJSessionId()))
                .filter(m -> m.getReference().equals(request.getReference())).findFirst().orElseThrow();
        // whoever gets the purpose (rkey) reads the mail; the sender reads it with the session key it uploaded
        byte[] skey = VxCrypto.decryptData(rkey, Base64.getDecoder().decode(receiver.getCryptedKey()));
        // The outbox metadata is Base64 of data encrypted with the session key, and the decrypted
        // data is itself Base64 text, hence the two decodes around decryptData.
        byte[] metaData = Base64.getDecoder().decode(VxCrypto.decryptData(skey, Base64.getDecoder().decode(sent.getMetaData())));
        assertTrue(new String(metaData, StandardCharsets.UTF_8).contains("Výsledky vyšetření"));
        // getSessionKey returns a's copy of the session key, which decryptMail unwraps with a's
        // private key.
        assertEquals("Výsledky vyšetření", cras.decryptMail(cras.getSessionKey(request.getReference(), a.getJSessionId()).getCryptedSessionKey(),
                sent.getMetaData(), a.getPrivateKey()).getSubject());
    }

    @Test
    void clickboxPropertiesBelongToTheirInstitution() {
        ClickboxPropertyDto tarif = new ClickboxPropertyDto();
        tarif.setProperty("tarif");
        tarif.setValue("1");
        cras.createClickboxProperties(List.of(tarif), a.getJSessionId(), "cs");
        ClickboxPropertyDto stored = cras.getClickboxProperties(a.getJSessionId())[0];
        stored.setValue("99");
        cras.updateClickboxProperties(List.of(stored), a.getJSessionId(), "cs");

        ClickboxPropertyDto[] propertiesA = cras.getClickboxProperties(a.getJSessionId());
        // Exactly one property for a relies on no other test creating properties, and b must not
        // see "tarif" at all.
        assertEquals(1, propertiesA.length);
        assertEquals("99", propertiesA[0].getValue());
        assertFalse(Arrays.stream(cras.getClickboxProperties(b.getJSessionId())).anyMatch(p -> p.getProperty().equals("tarif")));
    }
}

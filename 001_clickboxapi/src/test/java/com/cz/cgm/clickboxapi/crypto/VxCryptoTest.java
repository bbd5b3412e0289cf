/*
 * Round-trip tests for VxCrypto and the ClickboxRestApiService helpers built on it, each on fresh
 * secp256r1 EC key pairs. They cover a random session key wrapped for a receiver, mail metadata
 * sealed with that key, a zipped file encrypted to disk, and a signed checksum carried in
 * encrypted attachment headers. Each test writes data with one side of the API and reads it back
 * with the other, so a format change on either side breaks it.
 */
package com.cz.cgm.clickboxapi.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.compugroup.vitax.crypto.bc.CryptoEngine_BouncyCastle;
import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.common.util.Zip;
import com.cz.cgm.clickboxapi.dto.AttachmentsHeaders;
import com.cz.cgm.clickboxapi.dto.ContactDto;
import com.cz.cgm.clickboxapi.dto.MetaDataDto;
import com.google.gson.Gson;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpHeaders;

class VxCryptoTest {

    /**
     * Service under test, built over a fresh ShellService with an empty map; these tests use only
     * its key-wrapping and mail-decryption helpers.
     */
    private final ClickboxRestApiService cras = new ClickboxRestApiService(new ShellService(new ConcurrentHashMap<>(), true), true, null);

    /**
     * Generates a new key pair on the named curve secp256r1, so every call gives an unrelated key
     * that can serve as a wrong key.
     */
    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    @Test
    void sessionKeyWrappedForReceiverOpensOnlyWithItsPrivateKey() throws Exception {
        KeyPair receiver = keyPair();
        ContactDto contact = new ContactDto();
        contact.setCgmNumber("01300000001");
        contact.setPublicKey(Base64.getEncoder().encodeToString(receiver.getPublic().getEncoded()));
        byte[] sessionKey = VxCrypto.getRandomKey();

        // The receiver call passes no key object, so only the contact carries the Base64 X.509
        // public key. The sender call passes the ECPublicKey directly. Both results must unwrap
        // with the same receiver private key.
        String forReceiver = cras.createCryptedKey(false, "01300000001", "ref", sessionKey, null, "jsid", contact, Collections.emptyList());
        String forSender = cras.createCryptedKey(true, "uid", "ref", sessionKey, (ECPublicKey) receiver.getPublic(), "jsid", contact, null);

        for (String crypted : new String[] {forReceiver, forSender}) {
            assertArrayEquals(sessionKey, VxCrypto.getDecryptedKey((ECPrivateKey) receiver.getPrivate(), Base64.getDecoder().decode(crypted)));
        }
        // A private key from another pair must give null, not an exception and not a wrong key.
        assertNull(VxCrypto.getDecryptedKey((ECPrivateKey) keyPair().getPrivate(), Base64.getDecoder().decode(forReceiver)));
    }

    @Test
    void metadataEncryptedBySenderIsDecryptedByReceiver() throws Exception {
        KeyPair receiver = keyPair();
        byte[] sessionKey = VxCrypto.getRandomKey();
        String json = new Gson().toJson(MetaDataDto.builder().subject("Zpráva č. 1").bodyHTMLEditor("<p>Dobrý den</p>").build());
        // Metadata layers, from inner to outer, are JSON, UTF-8 bytes, Base64, encryption under
        // the session key, then Base64 again; decryptMail must peel all of them. The Czech
        // diacritics check that UTF-8 survives.
        String metaData = Base64.getEncoder().encodeToString(
                VxCrypto.encryptData(sessionKey, Base64.getEncoder().encode(json.getBytes(StandardCharsets.UTF_8))));
        String cryptedKey = Base64.getEncoder().encodeToString(VxCrypto.getEncryptedKey((ECPublicKey) receiver.getPublic(), sessionKey));

        MetaDataDto decrypted = cras.decryptMail(cryptedKey, metaData, (ECPrivateKey) receiver.getPrivate());

        assertEquals("Zpráva č. 1", decrypted.getSubject());
        assertEquals("<p>Dobrý den</p>", decrypted.getBodyHTMLEditor());
    }

    @Test
    void encryptedZippedFileIsReadBackByCryptoEngine(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("zprava.xml"), "<dasta>obsah</dasta>".getBytes(StandardCharsets.UTF_8));
        byte[] key = VxCrypto.getRandomKey();
        Zip zip = new Zip();
        // The zip entry is named nalez.xml, not after the source file zprava.xml, and the first
        // assertion below checks that name.
        Path zipped = zip.zipFile(file, "nalez.xml");
        Path encrypted = dir.resolve("encrypted.zip");
        VxCrypto.encryptFile(zipped, encrypted, key);

        try (InputStream in = Files.newInputStream(encrypted);
             ZipInputStream unzipped = new ZipInputStream(CryptoEngine_BouncyCastle.getInstance().aesDecrypt(key, in))) {
            assertEquals("nalez.xml", unzipped.getNextEntry().getName());
            assertEquals("<dasta>obsah</dasta>", new String(unzipped.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void signedChecksumInAttachmentHeadersIsVerified() throws Exception {
        KeyPair credential = keyPair();
        byte[] key = VxCrypto.getRandomKey();
        // The checksum is used as the bytes of the literal text, not Base64-decoded; the same
        // bytes are signed and later compared.
        byte[] checksum = "n4bQgYhMfWWaL+qgxVrQFaO/TxsrC4Is0V1sFbDwCgg=".getBytes(StandardCharsets.UTF_8);
        AttachmentsHeaders upload = new AttachmentsHeaders();
        upload.setDecryptedChecksum(checksum);
        upload.setDecryptedSignature(VxCrypto.encryptSignature((ECPrivateKey) credential.getPrivate(), checksum));
        upload.setDecryptedEjbcaSN("1a2b".getBytes(StandardCharsets.UTF_8));
        upload.setReceivers(Collections.singletonList("bakotimu@registration.example"));

        // createSenderHeaders encrypts the checksum and signature under the random key into the
        // encryptedChecksum and encryptedSignature headers. decryptString reverses this with the
        // same key, as a downloader would.
        HttpHeaders headers = upload.createSenderHeaders(key, upload);
        byte[] signature = AttachmentsHeaders.decryptString(key, headers.getFirst("encryptedSignature"));
        byte[] downloadedChecksum = AttachmentsHeaders.decryptString(key, headers.getFirst("encryptedChecksum"));

        assertTrue(VxCrypto.verifyData(signature, (ECPublicKey) credential.getPublic(), downloadedChecksum));
        // Verification must fail both with another pair's public key and with altered data.
        assertFalse(VxCrypto.verifyData(signature, (ECPublicKey) keyPair().getPublic(), downloadedChecksum));
        assertFalse(VxCrypto.verifyData(signature, (ECPublicKey) credential.getPublic(), "jiny".getBytes(StandardCharsets.UTF_8)));
    }
}

/*
 * Static crypto helpers for session keys, data, files and signatures. A session key is wrapped for
 * a recipient's EC public key with ECIES in getEncryptedKey and unwrapped with getDecryptedKey.
 * AES keys such as those from getRandomKey drive encryptData and decryptData (GCM, IV prepended)
 * and encryptFile (stream cipher, IV prepended). encryptSignature and verifyData sign and check
 * with ECDSA, and all methods share one SecureRandom and one CryptoEngine. Failures are wrapped in
 * ClickboxException, except that getEncryptedKey and encryptFile declare checked exceptions and
 * getDecryptedKey and verifyData log and return null or false.
 */
package com.cz.cgm.clickboxapi.crypto;

import com.compugroup.vitax.crypto.CryptoEngine;
import com.compugroup.vitax.crypto.bc.CryptoEngine_BouncyCastle;
import com.cz.cgm.clickboxapi.common.exception.ClickboxException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kryptografie zpráv a příloh, shodná s CryptoEngine:
 * klíče relace = ECIES (CryptoEngine.eciesEncrypt / getDecryptedKey), data = IV (12 B) + AES/GCM,
 * soubory = IV (16 B) + AES/CBC (CryptoEngine.aesDecrypt), podpisy = SHA256withECDSA.
 */
public class VxCrypto {

    private static final Logger logger = LoggerFactory.getLogger(VxCrypto.class);

    /**
     * Used here only for eciesEncrypt; decryption goes through a JCA Cipher instead.
     */
    private static final CryptoEngine cryptoEngine = CryptoEngine_BouncyCastle.getInstance();
    /**
     * Single source of every key and IV produced in this class.
     */
    private static final SecureRandom random = new SecureRandom();
    private static final String AES_DATA = "AES/GCM/NoPadding";
    /**
     * decryptData reads exactly this many leading bytes as the IV, so both directions must agree
     * on it.
     */
    private static final int GCM_IV_LENGTH = 12;
    private static final String SIGNATURE = "SHA256withECDSA";

    private VxCrypto() {
    }

    public static byte[] getRandomKey() {
        // 32 bytes gives an AES-256 key for encryptData or encryptFile.
        byte[] key = new byte[32];
        random.nextBytes(key);
        return key;
    }

    public static ECPublicKey createECPublicKey(byte[] encoded, String format) {
        try {
            // format goes to CryptoEngine.createKeySpec to pick the key spec; a ClassCastException
            // on the cast is wrapped like a parse failure.
            return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(CryptoEngine.createKeySpec(encoded, format));
        } catch (GeneralSecurityException | ClassCastException e) {
            throw new ClickboxException("Neplatný veřejný klíč: %s", e, e.getMessage());
        }
    }

    public static ECPrivateKey createECPrivateKey(byte[] encoded, String format) {
        try {
            return (ECPrivateKey) KeyFactory.getInstance("EC").generatePrivate(CryptoEngine.createKeySpec(encoded, format));
        } catch (GeneralSecurityException | ClassCastException e) {
            throw new ClickboxException("Neplatný privátní klíč: %s", e, e.getMessage());
        }
    }

    /** Zašifruje klíč relace pro držitele veřejného klíče (ECIES). */
    public static byte[] getEncryptedKey(ECPublicKey publicKey, byte[] key) throws GeneralSecurityException {
        // Uses the shared engine; unlike getDecryptedKey, failures propagate as checked
        // exceptions.
        return cryptoEngine.eciesEncrypt(publicKey, key);
    }

    /** Dešifruje klíč relace privátním klíčem; null, pokud klíč nepatří k tomuto privátnímu klíči. */
    public static byte[] getDecryptedKey(ECPrivateKey privateKey, byte[] encryptedKey) {
        try {
            // Needs a provider registered under "BC"; without it the NoSuchProviderException is
            // caught and null is returned, just as for a key wrapped for another private key.
            Cipher cipher = Cipher.getInstance("ECIES", "BC");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(encryptedKey);
        } catch (GeneralSecurityException e) {
            logger.error("Chyba při dešifrování klíče: {}", e.getMessage());
            return null;
        }
    }

    public static byte[] encryptData(byte[] key, byte[] data) {
        try {
            byte[] iv = new byte[GCM_IV_LENGTH];
            // A fresh IV on each call means GCM never reuses an IV by design here, and two
            // encryptions of the same data differ.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(AES_DATA);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(data);
            // Layout is IV, then ciphertext, then a 16-byte tag: 100 data bytes give 12 + 100 + 16
            // = 128 bytes.
            return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
        } catch (GeneralSecurityException e) {
            throw new ClickboxException("Chyba při šifrování dat: %s", e, e.getMessage());
        }
    }

    public static byte[] decryptData(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(AES_DATA);
            // The IV is taken from the first 12 input bytes; input shorter than that raises
            // IllegalArgumentException, which is caught below.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, GCM_IV_LENGTH));
            // A wrong key or altered bytes fail the tag check with AEADBadTagException, so no
            // partial plaintext is returned.
            return cipher.doFinal(data, GCM_IV_LENGTH, data.length - GCM_IV_LENGTH);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ClickboxException("Chyba při dešifrování dat: %s", e, e.getMessage());
        }
    }

    /** Klíč pro neregistrovaného příjemce, zašifrovaný náhodným klíčem (purpose); formát jako encryptData. */
    public static byte[] encryptDataRandomized(byte[] randomKey, byte[] key) {
        // randomKey is the AES key and key is the plaintext; the output has the same IV-prefixed
        // layout as encryptData.
        return encryptData(randomKey, key);
    }

    /** Zašifruje soubor do formátu, který čte CryptoEngine.aesDecrypt. */
    public static void encryptFile(Path source, Path target, byte[] key) throws IOException, GeneralSecurityException {
        byte[] iv = new byte[CryptoEngine.AES_IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CryptoEngine.AES_STREAM);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        try (OutputStream out = Files.newOutputStream(target)) {
            // The IV is written unencrypted first so a reader can take it from the file head.
            out.write(iv);
            // Closing this stream runs the cipher's final step and writes the last padded block
            // before the file stream closes.
            try (OutputStream encrypted = new CipherOutputStream(out, cipher)) {
                Files.copy(source, encrypted);
            }
        }
    }

    public static byte[] encryptSignature(ECPrivateKey privateKey, byte[] data) {
        try {
            Signature signature = Signature.getInstance(SIGNATURE);
            signature.initSign(privateKey);
            signature.update(data);
            // ECDSA draws a random nonce, so signing the same data twice gives different bytes,
            // and verifyData accepts either.
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new ClickboxException("Chyba při podepisování: %s", e, e.getMessage());
        }
    }

    public static boolean verifyData(byte[] signature, ECPublicKey publicKey, byte[] data) {
        try {
            Signature verifier = Signature.getInstance(SIGNATURE);
            verifier.initVerify(publicKey);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (GeneralSecurityException | NullPointerException e) {
            logger.error("Chyba při ověření podpisu: {}", e.getMessage());
            return false;
        }
    }

    public static byte[] SHA1(byte[] data) {
        try {
            // The digest is always 20 bytes.
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (GeneralSecurityException e) {
            throw new ClickboxException(e.getMessage());
        }
    }

    /** Sériové číslo certifikátu (DER) jako hexadecimální text bez nul na začátku, malými písmeny. */
    public static String certificateSerialNumberFromLoginModel(byte[] certificate) {
        try (InputStream in = new ByteArrayInputStream(certificate)) {
            BigInteger serial = ((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in)).getSerialNumber();
            // Example: a serial of 255 becomes "ff".
            return serial.toString(16);
        } catch (GeneralSecurityException | IOException e) {
            throw new ClickboxException("Neplatný certifikát: %s", e, e.getMessage());
        }
    }
}

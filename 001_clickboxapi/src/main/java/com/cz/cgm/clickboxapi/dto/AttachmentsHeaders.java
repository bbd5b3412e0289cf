/*
 * Builds the HTTP headers for an attachment upload. The checksum, signature and certificate serial
 * are held in plain form, and each is encrypted with a session key and Base64-encoded into its
 * header. The other fields are copied as they are, and decryptString reverses one encrypted header
 * value with the same key.
 */
package com.cz.cgm.clickboxapi.dto;

import com.cz.cgm.clickboxapi.crypto.VxCrypto;

import java.util.Base64;
import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import lombok.Data;

/**
 * Hlavičky přílohy v úložišti S3: kontrolní součet, podpis a sériové číslo certifikátu odesílatele,
 * zašifrované klíčem relace přílohy (Base64 z VxCrypto.encryptData).
 */
@Data
public class AttachmentsHeaders {

    /**
     * This constant is always what goes out as signatureHashAlgorithm, whatever the
     * signatureHashAlgorithm field holds.
     */
    public static final String SIGNATURE_HASH_ALGORITHM = "SHA-256";

    private byte[] decryptedChecksum;
    private byte[] decryptedSignature;
    private byte[] decryptedEjbcaSN;
    private String encryptedChecksum;
    private String encryptedSignature;
    private String encryptedEjbcaSN;
    private String signatureHashAlgorithm;
    private List<String> receivers;
    private String fingerprint;
    private String fileName;
    private long contentLength;

    public static byte[] decryptString(byte[] key, String encrypted) {
        // Base64 decoding runs before decryptData, so malformed Base64 throws
        // IllegalArgumentException unwrapped, while a wrong key gives ClickboxException.
        return VxCrypto.decryptData(key, Base64.getDecoder().decode(encrypted));
    }

    private static String encryptString(byte[] key, byte[] value) {
        return Base64.getEncoder().encodeToString(VxCrypto.encryptData(key, value));
    }

    /**
     * Every value is read from the attachmentsHeaders argument, not from this instance's fields.
     */
    public HttpHeaders createSenderHeaders(byte[] key, AttachmentsHeaders attachmentsHeaders) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // Each call draws a fresh IV, so the same checksum gives a different header value every
        // time.
        headers.set("encryptedChecksum", encryptString(key, attachmentsHeaders.getDecryptedChecksum()));
        headers.set("encryptedSignature", encryptString(key, attachmentsHeaders.getDecryptedSignature()));
        headers.set("encryptedEjbcaSN", encryptString(key, attachmentsHeaders.getDecryptedEjbcaSN()));
        headers.set("signatureHashAlgorithm", SIGNATURE_HASH_ALGORITHM);
        headers.set("fingerprint", attachmentsHeaders.getFingerprint());
        // put stores the whole list as one header with several values, where set would keep a
        // single value.
        headers.put("receivers", attachmentsHeaders.getReceivers());
        headers.set("fileName", attachmentsHeaders.getFileName());
        // The length is sent as decimal text: 2048 becomes "2048".
        headers.set("contentLength", String.valueOf(attachmentsHeaders.getContentLength()));
        return headers;
    }
}

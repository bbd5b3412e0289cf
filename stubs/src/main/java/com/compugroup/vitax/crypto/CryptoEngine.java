// Stand-in for the vitax crypto engine (com.compugroup.vitax.crypto), which is not available here: only what the
// Clickbox code calls, on JCA / BouncyCastle. ECIES = BouncyCastle "ECIES" on P-256 keys; AES streams are
// IV (16 bytes) followed by AES/CBC/PKCS5Padding ciphertext.
package com.compugroup.vitax.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public abstract class CryptoEngine {

    public static final String AES_STREAM = "AES/CBC/PKCS5Padding";
    public static final int AES_IV_LENGTH = 16;

    /** Key spec of an encoded key: "X.509" (public keys) or "PKCS#8" (private keys). */
    public static EncodedKeySpec createKeySpec(byte[] encoded, String format) throws GeneralSecurityException {
        if ("X.509".equals(format)) {
            return new X509EncodedKeySpec(encoded);
        }
        if ("PKCS#8".equals(format)) {
            return new PKCS8EncodedKeySpec(encoded);
        }
        throw new InvalidKeySpecException("Unknown key format " + format);
    }

    public abstract PublicKey createPublicKey(String algorithm, EncodedKeySpec keySpec) throws GeneralSecurityException;

    public abstract byte[] eciesEncrypt(ECPublicKey publicKey, byte[] data) throws GeneralSecurityException;

    /** Decrypting view of an AES stream (IV + ciphertext). */
    public abstract InputStream aesDecrypt(byte[] key, InputStream encrypted) throws GeneralSecurityException, IOException;
}

// Stand-in for the vitax crypto engine (com.compugroup.vitax.crypto.bc), which is not available here: the
// BouncyCastle implementation of CryptoEngine.
package com.compugroup.vitax.crypto.bc;

import com.compugroup.vitax.crypto.CryptoEngine;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.ECPublicKey;
import java.security.spec.EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CryptoEngine_BouncyCastle extends CryptoEngine {

    private static final CryptoEngine INSTANCE = new CryptoEngine_BouncyCastle();

    private CryptoEngine_BouncyCastle() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public static CryptoEngine getInstance() {
        return INSTANCE;
    }

    @Override
    public PublicKey createPublicKey(String algorithm, EncodedKeySpec keySpec) throws GeneralSecurityException {
        return KeyFactory.getInstance(algorithm).generatePublic(keySpec);
    }

    @Override
    public byte[] eciesEncrypt(ECPublicKey publicKey, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("ECIES", BouncyCastleProvider.PROVIDER_NAME);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }

    @Override
    public InputStream aesDecrypt(byte[] key, InputStream encrypted) throws GeneralSecurityException, IOException {
        byte[] iv = encrypted.readNBytes(AES_IV_LENGTH);
        if (iv.length < AES_IV_LENGTH) {
            throw new EOFException("AES stream without IV");
        }
        Cipher cipher = Cipher.getInstance(AES_STREAM);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return new CipherInputStream(encrypted, cipher);
    }
}

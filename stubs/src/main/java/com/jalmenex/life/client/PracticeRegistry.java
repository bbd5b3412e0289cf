// Stand-in for the CGM LIFE client SDK (com.jalmenex.life), which is not available here: the platform's store of
// registered practices, kept in ${life.stub.dir:-<java.io.tmpdir>/life-stub}/practices.json so that they log in after a restart.
package com.jalmenex.life.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.contract.dto.ActivationState;
import com.jalmenex.life.practice.dto.Practice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

final class PracticeRegistry {

    /** One registered practice: its keys are P-256, public keys Base64 X.509, the RC private key Base64 PKCS#8. */
    static class Registered {
        String uid;
        String cgmNumber;
        String email;
        Practice practice;
        ActivationState state;
        String activationKey;
        String activationDate;
        String superPinHash;
        String credentialPublicKey;
        String rcPublicKey;
        String rcPrivateKey;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private PracticeRegistry() {
    }

    static Path file() {
        String dir = System.getProperty("life.stub.dir", Paths.get(System.getProperty("java.io.tmpdir"), "life-stub").toString());
        return Paths.get(dir, "practices.json");
    }

    static synchronized Map<String, Registered> load() {
        try {
            if (!Files.exists(file())) {
                return new LinkedHashMap<>();
            }
            Map<String, Registered> practices = GSON.fromJson(new String(Files.readAllBytes(file()), StandardCharsets.UTF_8),
                    new TypeToken<LinkedHashMap<String, Registered>>() { }.getType());
            return Objects.isNull(practices) ? new LinkedHashMap<>() : practices;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Registered get(String uid) {
        Registered registered = load().get(uid);
        if (Objects.isNull(registered)) {
            throw new ElementNotFoundException("Participant " + uid + " not found");
        }
        return registered;
    }

    static synchronized void update(String uid, Consumer<Registered> change) {
        Map<String, Registered> practices = load();
        Registered registered = practices.get(uid);
        if (Objects.isNull(registered)) {
            registered = new Registered();
            registered.uid = uid;
            practices.put(uid, registered);
        }
        change.accept(registered);
        try {
            Files.createDirectories(file().getParent());
            Files.write(file(), GSON.toJson(practices).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String encode(java.security.Key key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    static KeyFactory ecKeyFactory() throws GeneralSecurityException {
        return KeyFactory.getInstance("EC");
    }

    static java.security.PublicKey publicKey(String base64) throws GeneralSecurityException {
        return ecKeyFactory().generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    static java.security.PrivateKey privateKey(byte[] pkcs8) throws GeneralSecurityException {
        return ecKeyFactory().generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }
}

/*
 * Tests registration and login of an institution through InstitutionService and ShellService, with
 * the life.stub.dir system property set to a temporary directory. After registering, a second
 * service over a new ShellService simulates a restart. It logs in with the returned institution
 * key and must yield a JWT, signed with the credential key, that carries the institution's
 * identifiers. A wrong key must be refused without leaving a login behind.
 */
package com.cz.cgm.clickboxapi.institution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cz.cgm.clickboxapi.common.exception.UnauthorizedException;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.common.util.Converters;
import com.cz.cgm.clickboxapi.crypto.VxCrypto;
import com.cz.cgm.clickboxapi.institution.exchange.LoggedInstitution;
import com.cz.cgm.clickboxapi.registration.dto.RegistrationDataPractice;

import com.google.gson.JsonParser;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstitutionServiceTest {

    /**
     * Static, so one directory is shared by both tests for the whole class; the AfterAll hook
     * clears the property so later test classes don't see it.
     */
    @TempDir
    static Path lifeDir;

    @BeforeAll
    static void lifeStubDir() {
        System.setProperty("life.stub.dir", lifeDir.toString());
    }

    @AfterAll
    static void clear() {
        System.clearProperty("life.stub.dir");
    }

    /**
     * Registers a CZ practice with the given email on a fresh service and returns the result map;
     * each test uses its own email.
     */
    private static Map<String, Object> register(String email) {
        RegistrationDataPractice practice = new RegistrationDataPractice();
        practice.setCountrycode("CZ");
        practice.setName("MUDr. Novak");
        practice.setEmail(email);
        practice.setIco("12345678");
        return new InstitutionService(new ShellService(new ConcurrentHashMap<>(), true)).registerInstitution(practice, null);
    }

    @Test
    void registeredInstitutionLogsInAgainAfterRestart() {
        Map<String, Object> registered = register("bakotimu@registration.example");
        String uid = (String) registered.get("vxinstitutionuid");
        String key = (String) registered.get("institutionkey");
        assertEquals(true, registered.get("life-registered"));
        // The cgmnumber must be 013 followed by eight digits, e.g. 01312345678.
        assertTrue(((String) registered.get("cgmnumber")).matches("013\\d{8}"));
        assertEquals("bakotimu@registration.example", registered.get("email"));

        // a new service = a restarted server: the practice comes from the stand-in's file; AIS keys may carry line breaks
        ShellService shellService = new ShellService(new ConcurrentHashMap<>(), true);
        InstitutionService institutionService = new InstitutionService(shellService);
        // substring(40) needs a key of at least 40 characters, otherwise it throws.
        institutionService.loginInstitution(uid, key.substring(0, 40) + "\n" + key.substring(40), null, null);
        assertTrue(shellService.isShellAvailableAndLoggedIn(uid));

        LoggedInstitution logged = institutionService.getLoggedInstitution(uid);
        // The stored credential key must equal the registered key, without the inserted line
        // break.
        assertEquals(key, logged.getCredentialKey());
        long expiry = Converters.getJwtExpiryEpochMilis(logged.getJwtToken());
        // The expiry must be one hour ahead within a minute. With now at 1,000,000 ms, it must lie
        // strictly between 4,540,000 and 4,660,000.
        assertTrue(Math.abs(expiry - System.currentTimeMillis() - 3_600_000L) < 60_000L);
        // The payload segment is read unverified only to fetch credentialPublicKey. The full
        // signature check follows with that X.509 key, and parseClaimsJws throws if the signature
        // does not match.
        String payload = new String(Base64.getUrlDecoder().decode(logged.getJwtToken().split("\\.")[1]), StandardCharsets.UTF_8);
        String credentialPublicKey = JsonParser.parseString(payload).getAsJsonObject().get("credentialPublicKey").getAsString();
        Claims claims = Jwts.parserBuilder()
                .setSigningKey(VxCrypto.createECPublicKey(Base64.getDecoder().decode(credentialPublicKey), "X.509"))
                .build().parseClaimsJws(logged.getJwtToken()).getBody();
        assertEquals(uid, claims.getSubject());
        assertEquals(registered.get("cgmnumber"), claims.get("cgmNumber"));
        assertEquals(logged.getPublicKey(), claims.get("publicRC"));

        institutionService.logoutInstitution(uid);
        assertTrue(shellService.getLoggedInInstitutionIds().isEmpty());
    }

    @Test
    void wrongKeyIsRefused() throws Exception {
        String uid = (String) register("dofikabe@registration.example").get("vxinstitutionuid");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        // A well-formed PKCS#8 private key from a fresh, unrelated pair, so it is not the
        // institution's key.
        String otherKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());

        ShellService shellService = new ShellService(new ConcurrentHashMap<>(), true);
        assertThrows(UnauthorizedException.class,
                () -> new InstitutionService(shellService).loginInstitution(uid, otherKey, null, null));
        // A refused login must not leave the institution logged in.
        assertTrue(shellService.getLoggedInInstitutionIds().isEmpty());
    }
}

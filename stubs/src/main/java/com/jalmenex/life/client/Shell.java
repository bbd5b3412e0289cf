// Stand-in for the CGM LIFE client SDK (com.jalmenex.life), which is not available here: the Shell and the services
// the Clickbox code calls. The platform is in-process; practices live in PracticeRegistry (a small JSON file).
package com.jalmenex.life.client;

import com.jalmenex.life.authentication.PrivateCredential;
import com.jalmenex.life.authentication.PublicCredential;
import com.jalmenex.life.client.PracticeRegistry.Registered;
import com.jalmenex.life.client.util.ClientLoginResult;
import com.jalmenex.life.common.exceptions.ElementNotFoundException;
import com.jalmenex.life.common.exceptions.NotAuthorizedException;
import com.jalmenex.life.contract.dto.ActivationState;
import com.jalmenex.life.contract.dto.ContractStatus;
import com.jalmenex.life.contract.dto.ParticipantType;
import com.jalmenex.life.contract.dto.ServiceStatus;
import com.jalmenex.life.participant.dto.InstitutionConfig;
import com.jalmenex.life.practice.dto.Practice;
import com.jalmenex.life.restclient.UrlConnectionExecutor;
import com.jalmenex.life.security.dto.RegisterInstitution;
import com.jalmenex.life.security.dto.SsoTokenType;
import com.jalmenex.life.security.exceptions.AuthenticationException;
import com.jalmenex.life.shared.cdm.Gender;
import com.jalmenex.life.shared.cdm.OrganizationIdentification;
import com.jalmenex.life.shared.cdm.Telecom;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.joda.time.DateTime;

public class Shell {

    private static final String VERSION = "life-stub 1.0";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final UrlConnectionExecutor urlConnectionExecutor;
    private String appId;
    private String locale;
    private String server;
    private LoginState loginState;
    private String pendingSuperPin;

    public Shell() {
        this(new UrlConnectionExecutor());
    }

    public Shell(UrlConnectionExecutor urlConnectionExecutor) {
        this.urlConnectionExecutor = urlConnectionExecutor;
    }

    public void setAppId(String appId, String version, String platform) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public boolean isLoggedIn() {
        return Objects.nonNull(loginState);
    }

    public void dispose() {
        loginState = null;
        pendingSuperPin = null;
    }

    public LoginState getLoginState() {
        if (!isLoggedIn()) {
            throw new NotAuthorizedException("Not logged in");
        }
        return loginState;
    }

    public LoginService getLoginService() {
        return new LoginService();
    }

    public TokenService getTokenService() {
        return new TokenService();
    }

    public RegistrationService getRegistrationService() {
        return new RegistrationService();
    }

    public PracticeService getPracticeService() {
        return new PracticeService();
    }

    public TemplateService getTemplateService() {
        return new TemplateService();
    }

    public ContractService getContractService() {
        return new ContractService();
    }

    public AccountService getAccountService() {
        return new AccountService();
    }

    public ParticipantService getParticipantService() {
        return new ParticipantService();
    }

    public InstitutionAdminService getInstitutionAdminService() {
        return new InstitutionAdminService();
    }

    public AuthenticationService getAuthenticationService() {
        return new AuthenticationService();
    }

    public AppService getAppService() {
        return new AppService();
    }

    public CatalogService getCatalogService() {
        return new CatalogService();
    }

    private static String randomDigits(int length) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < length; i++) {
            digits.append(RANDOM.nextInt(10));
        }
        return digits.toString();
    }

    private static String sha256(String text) {
        try {
            return Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The logged-in participant: its RC key pair (encryption) and its credential key (signing). */
    public class LoginState {

        private final Registered registered;
        private final ECPrivateKey credentialKey;
        private final ECPublicKey publicRC;
        private final ECPrivateKey privateRC;

        LoginState(Registered registered, ECPrivateKey credentialKey) throws GeneralSecurityException {
            this.registered = registered;
            this.credentialKey = credentialKey;
            this.publicRC = (ECPublicKey) PracticeRegistry.publicKey(registered.rcPublicKey);
            this.privateRC = (ECPrivateKey) PracticeRegistry.privateKey(Base64.getDecoder().decode(registered.rcPrivateKey));
        }

        public String getParticipantId() {
            return registered.uid;
        }

        public ECPrivateKey getCredentialKey() {
            return credentialKey;
        }

        public ECPrivateKey getPrivateRC() {
            return privateRC;
        }

        public ECPublicKey getPublicRC() {
            return publicRC;
        }

        public String getClaim() {
            return registered.uid;
        }

        public String getParticipantName() {
            return registered.practice.getName();
        }

        public PersonalData getPersonalData() {
            return new PersonalData(registered.practice.getName());
        }
    }

    public static class PersonalData {

        private final String familyName;

        PersonalData(String familyName) {
            this.familyName = familyName;
        }

        public String getFamilyName() {
            return familyName;
        }

        public String getGivenName() {
            return "";
        }

        public Gender getGender() {
            return Gender.UNKNOWN;
        }
    }

    public class LoginService {

        /** Logs in a registered institution whose software key matches the credential registered for it. */
        public ClientLoginResult institutionLogin(String institutionId, byte[] key, String keyType) {
            if (!"SoftwareKey".equals(keyType)) {
                throw new AuthenticationException("Unsupported key type " + keyType);
            }
            Registered registered;
            try {
                registered = PracticeRegistry.get(institutionId);
            } catch (ElementNotFoundException e) {
                throw new NotAuthorizedException("Unknown institution " + institutionId);
            }
            if (ActivationState.ENDED.equals(registered.state)) {
                throw new NotAuthorizedException("Institution " + institutionId + " has ended");
            }
            try {
                ECPrivateKey credentialKey = (ECPrivateKey) PracticeRegistry.privateKey(key);
                byte[] challenge = new byte[32];
                RANDOM.nextBytes(challenge);
                Signature signature = Signature.getInstance("SHA256withECDSA");
                signature.initSign(credentialKey);
                signature.update(challenge);
                byte[] signed = signature.sign();
                signature.initVerify(PracticeRegistry.publicKey(registered.credentialPublicKey));
                signature.update(challenge);
                if (!signature.verify(signed)) {
                    throw new NotAuthorizedException("Wrong key for institution " + institutionId);
                }
                loginState = new LoginState(registered, credentialKey);
            } catch (GeneralSecurityException | IllegalArgumentException | ClassCastException e) {
                throw new NotAuthorizedException("Invalid key for institution " + institutionId);
            }
            return new ClientLoginResult();
        }

        public void logout() {
            loginState = null;
        }

        public boolean hasSuperPinCredential() {
            return Objects.nonNull(PracticeRegistry.get(getLoginState().getParticipantId()).superPinHash);
        }

        public String generateSuperPin() {
            getLoginState();
            pendingSuperPin = randomDigits(8);
            return pendingSuperPin;
        }

        /** Stores the super PIN generated in this session as the institution's transactional secret. */
        public void activateSuperPin(Object credential, String superPin) {
            if (Objects.isNull(pendingSuperPin) || !pendingSuperPin.equals(superPin)) {
                throw new AuthenticationException("Super PIN does not match");
            }
            PracticeRegistry.update(getLoginState().getParticipantId(), r -> r.superPinHash = sha256(superPin));
            pendingSuperPin = null;
        }
    }

    public class TokenService {

        /** JWT of the logged-in participant, signed with its credential key (ES256). */
        public String createAuthToken(long validitySeconds, SsoTokenType type, String keyType, Object audience) {
            LoginState state = getLoginState();
            Date now = new Date();
            return Jwts.builder()
                    .setIssuer(Objects.isNull(server) ? "life" : server)
                    .setSubject(state.getParticipantId())
                    .setIssuedAt(now)
                    .setExpiration(new Date(now.getTime() + validitySeconds * 1000L))
                    .claim("email", state.registered.email)
                    .claim("cgmNumber", state.registered.cgmNumber)
                    .claim("publicRC", state.registered.rcPublicKey)
                    .claim("credentialPublicKey", state.registered.credentialPublicKey)
                    .signWith(state.getCredentialKey(), SignatureAlgorithm.ES256)
                    .compact();
        }
    }

    public class RegistrationService {

        /** Registers the practice: institution uid, CGM number, P-256 credential and RC key pairs, activation key. */
        public PrivateCredential registerPractice(Practice practice, RegisterInstitution registerInstitution) {
            String email = practice.getTelecoms().stream()
                    .filter(telecom -> telecom.getType().getCode().toUpperCase().contains("EMAIL"))
                    .map(Telecom::getTelecomData)
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("Practice has no e-mail"));
            if (getAccountService().usernameExists(email)) {
                throw new AuthenticationException("Username " + email + " already exists");
            }
            String cgmNumber;
            do {
                cgmNumber = "013" + randomDigits(8);
            } while (getParticipantService().cgmNumberExists(cgmNumber));
            List<OrganizationIdentification> identifications = new ArrayList<>(practice.getOrganizationIdentifications());
            identifications.add(new OrganizationIdentification("CGM-Nr", cgmNumber));
            KeyPair credential = PracticeRegistry.newKeyPair();
            KeyPair rc = PracticeRegistry.newKeyPair();
            String uid = UUID.randomUUID().toString();
            String finalCgmNumber = cgmNumber;
            PracticeRegistry.update(uid, r -> {
                r.cgmNumber = finalCgmNumber;
                r.email = email;
                r.practice = new Practice(practice.getName(), identifications, practice.getTelecoms());
                r.state = ActivationState.ACTIVE;
                r.activationKey = randomDigits(12);
                r.credentialPublicKey = PracticeRegistry.encode(credential.getPublic());
                r.rcPublicKey = PracticeRegistry.encode(rc.getPublic());
                r.rcPrivateKey = PracticeRegistry.encode(rc.getPrivate());
            });
            return new PrivateCredential(new PublicCredential(uid), credential.getPrivate());
        }

        /** Activates the LIFE services of the institution with the activation key delivered to it. */
        public void activateInstitution(String institutionId, String activationKey) {
            if (!PracticeRegistry.get(institutionId).activationKey.equals(activationKey)) {
                throw new NotAuthorizedException("Wrong activation key for " + institutionId);
            }
            PracticeRegistry.update(institutionId, r -> r.activationDate = DateTime.now().toString());
        }
    }

    public class PracticeService {

        public Practice getByCgmUid(String institutionId) {
            return PracticeRegistry.get(institutionId).practice;
        }
    }

    public class TemplateService {

        public String findResourceText(String name, String locale, String type, String group, String domain) {
            if (!"SuperPin_Institution_Germany".equals(name)) {
                throw new ElementNotFoundException("Template " + name + " not found");
            }
            return "<html><body><h1>SuperPIN</h1><p>{institutionName}</p><p>CGM LIFE: {cgmNumber}</p>"
                    + "<p>SuperPIN: <b>{superPin}</b></p><p>{date}</p></body></html>";
        }
    }

    public class ContractService {

        /** The contract begins when the institution is activated; before that its status is null. */
        public ServiceStatus getServiceStatusOfParticipant(String service) {
            String activationDate = PracticeRegistry.get(getLoginState().getParticipantId()).activationDate;
            return new ServiceStatus(Collections.singletonList(
                    Objects.isNull(activationDate) ? null : new ContractStatus(DateTime.parse(activationDate))));
        }
    }

    public class AccountService {

        public boolean usernameExists(String username) {
            return PracticeRegistry.load().values().stream().anyMatch(r -> username.equalsIgnoreCase(r.email));
        }

        public ActivationState getActivationStateOfParticipant(String participantId, ParticipantType participantType) {
            return PracticeRegistry.get(participantId).state;
        }
    }

    public class ParticipantService {

        public Practice getParticipant(String participantId) {
            return PracticeRegistry.get(participantId).practice;
        }

        boolean cgmNumberExists(String cgmNumber) {
            return PracticeRegistry.load().values().stream().anyMatch(r -> cgmNumber.equals(r.cgmNumber));
        }
    }

    public class InstitutionAdminService {

        public Collection<InstitutionConfig> getInstitutionConfigs() {
            getLoginState();
            return Collections.emptyList();
        }
    }

    public class AuthenticationService {

        public boolean credentialExists(String credentialType) {
            return "SuperPin".equals(credentialType) && getLoginService().hasSuperPinCredential();
        }
    }

    public class AppService {

        public String getVersion() {
            return VERSION;
        }
    }

    public class CatalogService {

        public String getVersion() {
            return VERSION;
        }
    }
}

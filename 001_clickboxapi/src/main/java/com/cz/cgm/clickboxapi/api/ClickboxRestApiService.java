/*
 * Wraps a mail server's REST endpoints for sending and receiving encrypted mail and attachments on
 * behalf of a logged-in institution or user. Each call is described as a RestApiOperation and
 * handed to the inherited exchange or exchangeEntity. Most calls need the JSESSIONID cookie taken
 * from the Set-Cookie header of loginLifeUser, so that login must come first. The larger flows
 * (getSSO, sendMail, downloadInbox and the download-from-message methods) pair these calls with
 * VxCrypto and the BouncyCastle CryptoEngine. A random symmetric key encrypts the metadata and the
 * zipped attachments, and that key is then wrapped for each party and uploaded as a session key or
 * cached key.
 */
package com.cz.cgm.clickboxapi.api;

import com.jalmenex.life.client.Shell;
import com.compugroup.vitax.crypto.CryptoEngine;
import com.compugroup.vitax.crypto.bc.CryptoEngine_BouncyCastle;
import com.cz.cgm.clickboxapi.api.exchange.SendMailRequest;
import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxapi.common.properties.ClickboxProperties;
import com.cz.cgm.clickboxapi.common.service.LifeSdkService;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.common.util.Converters;
import com.cz.cgm.clickboxapi.common.util.Zip;
import com.cz.cgm.clickboxapi.crypto.VxCrypto;
import com.cz.cgm.clickboxapi.dto.AttachmentDto;
import com.cz.cgm.clickboxapi.dto.AttachmentsHeaders;
import com.cz.cgm.clickboxapi.dto.CachedKeyDto;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyDto;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyList;
import com.cz.cgm.clickboxapi.dto.ContactDto;
import com.cz.cgm.clickboxapi.dto.DeleteEmailModel;
import com.cz.cgm.clickboxapi.dto.DistributorClickboxServerSettings;
import com.cz.cgm.clickboxapi.dto.EMailModel;
import com.cz.cgm.clickboxapi.dto.EmailBox;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.dto.LoginModel;
import com.cz.cgm.clickboxapi.dto.MailS3Mapping;
import com.cz.cgm.clickboxapi.dto.MailUserMappingDto;
import com.cz.cgm.clickboxapi.dto.MetaDataDto;
import com.cz.cgm.clickboxapi.dto.MigrateContactsModel;
import com.cz.cgm.clickboxapi.dto.SecureMailDto;
import com.cz.cgm.clickboxapi.dto.SecureMailModel;
import com.cz.cgm.clickboxapi.dto.SecureMailModels;
import com.cz.cgm.clickboxapi.dto.SecureMailType;
import com.cz.cgm.clickboxapi.dto.SendMailModel;
import com.cz.cgm.clickboxapi.dto.SessionKeysDto;
import com.cz.cgm.clickboxapi.dto.SingleSignOn;
import com.cz.cgm.clickboxapi.dto.SingleSignOnModel;
import com.cz.cgm.clickboxapi.dto.TemplateInfo;
import com.cz.cgm.clickboxapi.dto.Type;
import com.cz.cgm.clickboxapi.institution.exchange.LoggedInstitution;
import com.cz.cgm.clickboxapi.institution.exchange.LoginInstitutionRequest;
import com.cz.cgm.clickboxapi.restapi.RestApi;
import com.cz.cgm.clickboxapi.restapi.util.Cookies;
import com.cz.cgm.clickboxapi.restapi.util.RestApiOperation;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import io.jsonwebtoken.Jwts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.EncodedKeySpec;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipInputStream;

import org.bouncycastle.crypto.tls.HashAlgorithm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Extends RestApi, which supplies exchange, exchangeEntity and exchangeEntityAttachments. The
 * overridden getBaseUrl, getSecureFileTransferUrl and getNCCBaseUrl tell that base class where
 * requests go, and each depends on the test-server flag and on the distributor settings.
 */
public class ClickboxRestApiService extends RestApi {

    private static final Logger logger = LoggerFactory.getLogger(ClickboxRestApiService.class);

    /**
     * Resolves a Shell from an institution uid. The Shell supplies the login state, keys and
     * personal data used by the inbox, outbox and SSO flows.
     */
    private final ShellService shellService;
    /**
     * Built from the same shellService in every constructor. It produces the JWT token passed to
     * loginLifeUser and the private key used to decrypt message metadata.
     */
    private final LifeSdkService lifeSdkService;
    /**
     * Depends only on the test-server flag. createSsoUrl takes the server address from here, not
     * from the distributor settings.
     */
    private final ClickboxProperties clickboxProperties;

    /**
     * May be null. In that case every URL getter falls back to its fixed test or production host.
     */
    private final DistributorClickboxServerSettings distributorClickboxSettings;

    /**
     * The three constructors differ only in what they pass to RestApi (no extra argument, a proxy
     * config, or a central server plus a RestTemplate). They all build lifeSdkService and
     * clickboxProperties the same way.
     */
    public ClickboxRestApiService(ShellService shellService, boolean isTestServer, DistributorClickboxServerSettings distributorClickboxSettings) {
        super(isTestServer);
        this.shellService = shellService;
        this.lifeSdkService = new LifeSdkService(shellService);
        this.clickboxProperties = new ClickboxProperties(isTestServer);
        this.distributorClickboxSettings = distributorClickboxSettings;
    }

    public ClickboxRestApiService(ShellService shellService, boolean isTestServer, String proxyConfig, DistributorClickboxServerSettings distributorClickboxSettings) {
        super(isTestServer, proxyConfig);
        this.shellService = shellService;
        this.lifeSdkService = new LifeSdkService(shellService);
        this.clickboxProperties = new ClickboxProperties(isTestServer);
        this.distributorClickboxSettings = distributorClickboxSettings;
    }

    public ClickboxRestApiService(ShellService shellService, boolean isTestServer, String centralServer, RestTemplate restTemplate, DistributorClickboxServerSettings distributorClickboxSettings) {
        super(isTestServer, centralServer, restTemplate);
        this.shellService = shellService;
        this.lifeSdkService = new LifeSdkService(shellService);
        this.clickboxProperties = new ClickboxProperties(isTestServer);
        this.distributorClickboxSettings = distributorClickboxSettings;
    }

    @Override
    protected String getBaseUrl(final boolean isTestServer) {

        if (Objects.isNull(distributorClickboxSettings))
            return isTestServer ? "https://staging.securemail.example/clickbox/rest" : "https://securemail.example/clickbox/rest";

        String prefix = "https://";
        String suffix  = "/clickbox/rest";
        return isTestServer ? (prefix + distributorClickboxSettings.getTest() + suffix) : (prefix + distributorClickboxSettings.getProd() + suffix);

    }

    @Override
    protected String getSecureFileTransferUrl(final boolean isTestServer) {

        // Uses the same host choice as getBaseUrl but the "/securefiletransfer/rest/service"
        // suffix. The attachment upload and download paths are resolved against this base.
        if (Objects.isNull(distributorClickboxSettings))
            return isTestServer ? "https://staging.securemail.example/securefiletransfer/rest/service" : "https://securemail.example/securefiletransfer/rest/service";

        String prefix = "https://";
        String suffix  = "/securefiletransfer/rest/service";
        return isTestServer ? (prefix + distributorClickboxSettings.getTest() + suffix) : (prefix + distributorClickboxSettings.getProd() + suffix);

    }

    /**
     * This service has no such base URL and always returns null.
     */
    @Override
    protected String getNCCBaseUrl(final boolean isTestServer) {
        return null;
    }

    public String getClickboxServerUrl(final boolean isTestServer) {

        // Same host choice as getBaseUrl, but the suffix is just "/clickbox", with no "/rest"
        // part.
        if (Objects.isNull(distributorClickboxSettings))
            return isTestServer ? "https://staging.portal.example/clickbox" : "https://portal.example/clickbox";

        String prefix = "https://";
        String suffix  = "/clickbox";
        return isTestServer ? (prefix + distributorClickboxSettings.getTest() + suffix) : (prefix + distributorClickboxSettings.getProd() + suffix);

    }

    @Override
    public <R> R exchange(RestApiOperation<R> restApiOperation) {
        return super.exchange(restApiOperation);
    }

    @Override
    public <R> ResponseEntity<R> exchangeEntity(RestApiOperation<R> restApiOperation) {
        return super.exchangeEntity(restApiOperation);
    }

    public ResponseEntity<LoginModel> loginLifeUser(final String jwtToken) {

        // Sends the JWT in the Authorization header along with a fixed app id. The full entity is
        // returned because callers read the JSESSIONID from its Set-Cookie header and the X.509
        // certificate from its body.
        ResponseEntity<LoginModel> loginModelResponseEntity = exchangeEntity(RestApiOperation.<LoginModel>builder()
                .httpMethod(HttpMethod.POST)
                .httpHeader("Authorization", jwtToken)
                .httpHeader("clickbox-app-id", "YOUR_APP_ID")
                .url("/authentication/login-life-user")
                .responseType(LoginModel.class)
                .build());

        // A null entity means the exchange produced no response, so it is turned into a
        // ClickboxException instead of being returned.
        if (Objects.isNull(loginModelResponseEntity)) {
            throw new ClickboxException("The verification of the user login failed");
        }

        return loginModelResponseEntity;
    }

    /**
     * Like most calls below, this one authenticates only through the "JSESSIONID=" cookie obtained
     * from a prior loginLifeUser. The claim is placed directly into the path with no encoding.
     */
    public boolean existClaim(final String claim, final String jsessionid) {

        return exchange(RestApiOperation.<Boolean>builder()
                .httpMethod(HttpMethod.GET)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .url(String.format("/registration/exist-claim/%s", claim))
                .responseType(Boolean.class)
                .build());
    }

    public String infoClaim(final String claim, final String jsessionid) {

        return exchange(RestApiOperation.<String>builder()
                .httpMethod(HttpMethod.GET)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .url(String.format("/authentication/login-information/%s", claim))
                .responseType(String.class)
                .build());
    }

    /**
     * Sends no session cookie and returns only the response body.
     */
    public String getDomainNames() {

        return exchangeEntity(RestApiOperation.<String>builder()
                .httpMethod(HttpMethod.GET)
                .url("/configuration/domain-names")
                .responseType(String.class)
                .build())
                .getBody();
    }

    /**
     * Sends the JWT directly, as loginLifeUser does, rather than a session cookie.
     */
    public boolean activateAddress(final String jwtToken) {

        return exchange(RestApiOperation.<Boolean>builder()
                .httpMethod(HttpMethod.POST)
                .url("/configuration/activate")
                .httpHeader("Authorization", jwtToken)
                .responseType(Boolean.class)
                .build());
    }

    /**
     * Each returned model carries the mail and its wrapped session key. getNumOfUnreadMails and
     * other callers look at the first mail-user mapping of each mail.
     */
    public SecureMailModel[] getInbox(final String jsessionid) {

        return exchangeEntity(RestApiOperation.<SecureMailModel[]>builder()
                .httpMethod(HttpMethod.GET)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .url("/mail/inbox")
                .responseType(SecureMailModel[].class)
                .build())
                .getBody();
    }

    public SecureMailDto[] getOutbox(final String jsessionid) {

        return exchangeEntity(RestApiOperation.<SecureMailDto[]>builder()
                .httpMethod(HttpMethod.GET)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .url("/mail/outbox")
                .responseType(SecureMailDto[].class)
                .build())
                .getBody();
    }

    public SecureMailModel[] getTrash(final String jsessionid) {

        return exchangeEntity(RestApiOperation.<SecureMailModel[]>builder()
                .httpMethod(HttpMethod.GET)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .url("/mail/trash")
                .responseType(SecureMailModel[].class)
                .build())
                .getBody();
    }

    /**
     * A POST to /mail/trash moves mails into the trash. deleteTrash below sends a DELETE to /mail
     * with a reference parameter instead.
     */
    public String moveToTrash(final DeleteEmailModel deleteEmailModel, final String jsessionid) {

        return exchange(RestApiOperation.<String>builder()
                .httpMethod(HttpMethod.POST)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .url("/mail/trash")
                .requestBody(deleteEmailModel)
                .responseType(String.class)
                .build());
    }

    public String deleteTrash(final String jsessionid, final String reference) {

        return exchangeEntity(RestApiOperation.<String>builder()
                .httpMethod(HttpMethod.DELETE)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .requestParam("reference", reference)
                .url("/mail")
                .responseType(String.class)
                .build())
                .getBody();
    }

    public SecureMailModel[] getAllNewMails(final String jsessionid) {

        return exchangeEntity(RestApiOperation.<SecureMailModel[]>builder()
                .httpMethod(HttpMethod.GET)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .url("/mail/all-new")
                .responseType(SecureMailModel[].class)
                .build())
                .getBody();
    }

    /**
     * lastDateMillis is sent as the "date" request parameter. getInboxMessages passes its fromDate
     * here.
     */
    public SecureMailModel[] getNewMailsFromDate(final String jsessionid, final Long lastDateMillis) {

        return exchangeEntity(RestApiOperation.<SecureMailModel[]>builder()
                .httpMethod(HttpMethod.GET)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .requestParam("date", lastDateMillis)
                .url("/mail/new")
                .responseType(SecureMailModel[].class)
                .build())
                .getBody();
    }

    /**
     * Fetches one page of a box. The dateTime parameter has its nanoseconds cleared, so only whole
     * seconds are sent. getMessages and downloadInbox call this repeatedly, moving startAt forward
     * by maxResults until a page comes back empty.
     */
    public SecureMailModels getMailsFromBox(final String jsessionid, final String emailBox, final LocalDateTime localDateTime,
                                            final Integer startAt, final Integer maxResults) {

        return exchangeEntity(RestApiOperation.<SecureMailModels>builder()
                .httpMethod(HttpMethod.GET)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .requestParam("dateTime", localDateTime.withNano(0))
                .requestParam("startAt", startAt)
                .requestParam("maxResults", maxResults)
                .url(String.format("/mail/mails/%s", emailBox))
                .responseType(SecureMailModels.class)
                .build())
                .getBody();
    }

    /**
     * Returns the per-user mappings (read, trash and similar flags) for one mail reference.
     * updateMailStatus posts such mappings back to the same path.
     */
    public MailUserMappingDto[] getMailStatus(final String jsessionid, final String reference) {

        return exchangeEntity(RestApiOperation.<MailUserMappingDto[]>builder()
                .httpMethod(HttpMethod.GET)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .requestParam("reference", reference)
                .url("/mail/status")
                .responseType(MailUserMappingDto[].class)
                .build())
                .getBody();
    }

    public String getMailboxSize(final String jsessionid) {

        return exchange(RestApiOperation.<String>builder()
                .httpMethod(HttpMethod.GET)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .url("/mail/mailbox-size")
                .responseType(String.class)
                .build());
    }

    /**
     * The contact address goes into the path through String.format without URL encoding.
     */
    public ContactDto getContact(final String jsessionid, final String contactEmail) {

        return exchange(RestApiOperation.<ContactDto>builder()
                .httpMethod(HttpMethod.GET)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .url(String.format("/contact/%s", contactEmail))
                .responseType(ContactDto.class)
                .build());
    }

    public ContactDto[] getUserContacts(final String jsessionid) {

        return exchange(RestApiOperation.<ContactDto[]>builder()
                .httpMethod(HttpMethod.GET)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .url("/contact/user-contacts")
                .responseType(ContactDto[].class)
                .build());
    }

    /**
     * Looks up the signer's public key by certificate serial number. decryptHeader uses the result
     * to check an attachment's signature.
     */
    public ECPublicKey getWorkingCredentialPublicKey(byte[] decryptedEjbcaSN, final String jsessionid) {

        final Gson gson = new Gson();

        // The serial bytes are Base64-encoded to form the last path segment.
        String publicKeyJson = exchange(RestApiOperation.<String>builder()
                .httpMethod(HttpMethod.GET)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .url(String.format("/pki/working-credential-public-key/%s",
                        Base64.getEncoder().encodeToString(decryptedEjbcaSN)))
                .responseType(String.class)
                .build());

        // The body is a JSON string literal, so Gson removes the quotes and escapes and leaves the
        // plain Base64 key.
        String publicKeyBase64 = gson.fromJson(publicKeyJson, String.class);

        // The decoded bytes are read as an X.509 encoded EC public key.
        return VxCrypto.createECPublicKey(Base64.getDecoder().decode(publicKeyBase64), "X.509");
    }

    /**
     * Sends the prepared multipart entity through the attachment exchange and returns only the
     * status code. sendMail treats any status outside 2xx as a failure.
     */
    public HttpStatus uploadAttachments(final HttpEntity<MultiValueMap<String, Object>> requestEntity, final String participantId, final String fileUUID) {

        // The path is built from the participant id and the file UUID that sendMail uses as the
        // attachment reference.
        final String uploadS3Url = String.format("/uploadS3/securemailclient/%s/%s/SecureMailClient", participantId, fileUUID);

        return exchangeEntityAttachments(RestApiOperation.<String>builder()
                .httpMethod(HttpMethod.POST)
                .url(uploadS3Url)
                .responseType(String.class)
                .build(), requestEntity).getStatusCode();
    }

    public ResponseEntity<Resource> downloadAttachments(final String reference, final String participantId,
                                                        final HttpEntity<String> httpRequest) {
        // The participant id fills two path segments and the attachment reference fills the last
        // one. The caller's HttpEntity carries the fingerprint and signature headers.
        final String downloadS3Url = String.format("/downloadS3/securemailclient/%s/%s/%s", participantId, participantId, reference);

        return exchangeEntityAttachments(RestApiOperation.<Resource>builder()
                .httpMethod(HttpMethod.GET)
                .url(downloadS3Url)
                .responseType(Resource.class)
                .build(), httpRequest);
    }

    /**
     * Returns the session key that was wrapped for the current user under this reference. The
     * download flows unwrap it with the user's private key.
     */
    public SessionKeysDto getSessionKey(final String reference, final String jsessionid) {

        return exchangeEntity(RestApiOperation.<SessionKeysDto>builder()
                .httpMethod(HttpMethod.GET)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .url("/pki/session-key/" + reference)
                .responseType(SessionKeysDto.class)
                .build())
                .getBody();
    }

    /**
     * Stores a wrapped key under the purpose and number set by sessionKeyDto.
     */
    public boolean uploadSessionKey(final SessionKeysDto sessionKeysDto, final String jsessionid) {

        return exchange(RestApiOperation.<Boolean>builder()
                .httpMethod(HttpMethod.POST)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .url("/pki/session-key")
                .requestBody(sessionKeysDto)
                .responseType(Boolean.class)
                .build());
    }

    /**
     * Used when the receiver has no number. The key is then wrapped with the random key instead of
     * a public key and stored under the receiver's e-mail address.
     */
    public boolean uploadCachedKey(final CachedKeyDto cachedKeyDto, final String jsessionid) {

        return exchange(RestApiOperation.<Boolean>builder()
                .httpMethod(HttpMethod.POST)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .url("/pki/cached-key")
                .requestBody(cachedKeyDto)
                .responseType(Boolean.class)
                .build());
    }

    /**
     * Posts the whole list in one request. The download flows call it once at the end, after
     * setting the service status on each mapping.
     */
    public boolean updateMailStatus(final List<MailUserMappingDto> mailUserMappingDto, final String jsessionid) {

        return exchange(RestApiOperation.<Boolean>builder()
                .httpMethod(HttpMethod.POST)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .url("/mail/status")
                .requestBody(mailUserMappingDto)
                .responseType(Boolean.class)
                .build());
    }

    /**
     * Final step of sendMail. The Accept-Language header carries the request's language.
     */
    public ResponseEntity<String> uploadEmail(final SendMailModel sendMailModel, final String jsessionid, final String language) {

        return exchangeEntity(RestApiOperation.<String>builder()
                .httpMethod(HttpMethod.POST)
                .httpHeader("Accept-Language", language)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .url("/mail")
                .requestBody(sendMailModel)
                .responseType(String.class)
                .build());
    }

    /**
     * Final step of getSSO, whose result decides whether an SSO URL is returned.
     */
    public ResponseEntity<String> uploadSingleSignOn(final SingleSignOn singleSignOn, final String jsessionid, final String language) {

        return exchangeEntity(RestApiOperation.<String>builder()
                .httpMethod(HttpMethod.POST)
                .httpHeader("Accept-Language", language)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .url("/authentication/upload-single-sign-on")
                .requestBody(singleSignOn)
                .responseType(String.class)
                .build());
    }

    public ClickboxPropertyDto[] getClickboxProperties(final String jsessionid) {

        return exchange(RestApiOperation.<ClickboxPropertyDto[]>builder()
                .httpMethod(HttpMethod.GET)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .url("/user/clickbox-property")
                .responseType(ClickboxPropertyDto[].class)
                .build());
    }

    /**
     * Needs no session. It authenticates with the account token and its signature, and the
     * language header is derived from the country code by Converters.
     */
    public ClickboxPropertyList getClickboxPropertiesAll(final Integer startAt, final Integer maxResults, String countryCode, String token, String tokenSign) {

        return exchange(RestApiOperation.<ClickboxPropertyList>builder()
                .httpMethod(HttpMethod.GET)
                .httpHeader("Accept-Language", Converters.languageCodeFromCountry(countryCode))
                .httpHeader("Account-Region", countryCode)
                .httpHeader("Account-Token", token)
                .httpHeader("Account-Token-sign", tokenSign)
                .requestParam("startAt", startAt)
                .requestParam("maxResults", maxResults)
                .url("/user/clickbox-property/all")
                .responseType(ClickboxPropertyList.class)
                .build());
    }

    /**
     * The create, update and delete property calls each add a marker header set to "1" along with
     * the language and the session cookie. They differ in the HTTP method and in whether they send
     * a list body or an id in the path.
     */
    public ResponseEntity<String> createClickboxProperties(final List<ClickboxPropertyDto> clickboxPropertyDtos, final String jsessionid, final String language) {

        return exchangeEntity(RestApiOperation.<String>builder()
                .httpMethod(HttpMethod.POST)
                .httpHeader("Accept-Language", language)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .httpHeader("X-CGM-CLICKBOX", "1")
                .url("/user/clickbox-property")
                .requestBody(clickboxPropertyDtos)
                .responseType(String.class)
                .build());
    }

    public ResponseEntity<String> updateClickboxProperties(final List<ClickboxPropertyDto> clickboxPropertyDtos, final String jsessionid, final String language) {

        return exchangeEntity(RestApiOperation.<String>builder()
                .httpMethod(HttpMethod.PUT)
                .httpHeader("Accept-Language", language)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .httpHeader("X-CGM-CLICKBOX", "1")
                .url("/user/clickbox-property")
                .requestBody(clickboxPropertyDtos)
                .responseType(String.class)
                .build());
    }

    public ResponseEntity<String> deleteClickboxProperties(final Integer id, final String jsessionid, final String language) {

        return exchangeEntity(RestApiOperation.<String>builder()
                .httpMethod(HttpMethod.DELETE)
                .httpHeader("Accept-Language", language)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .httpHeader("X-CGM-CLICKBOX", "1")
                .url(String.format("/user/clickbox-property/%s", id))
                .responseType(String.class)
                .build());
    }

    /**
     * The e-mail goes into the path unencoded, and Accept is set to any type.
     */
    public String existsInstitution(final String email) {

        return exchange(RestApiOperation.<String>builder()
                .httpMethod(HttpMethod.GET)
                .httpHeader("Accept", "*/*")
                .url(String.format("/user/exists-institution/%s", email))
                .responseType(String.class)
                .build());
    }

    /**
     * Posts a one-entry JSON object whose "eMail" key holds the address. It authenticates with the
     * JWT and the fixed app id, as loginLifeUser does.
     */
    public EMailModel activation(final String jwtToken, final String emailAddress, final String language) {

        return exchange(RestApiOperation.<EMailModel>builder()
                .httpMethod(HttpMethod.POST)
                .httpHeader("Authorization", jwtToken)
                .httpHeader("Accept-Language", language)
                .httpHeader("clickbox-app-id", "YOUR_APP_ID")
                .url("/configuration/email-address")
                .requestBody(Collections.singletonMap("eMail", emailAddress))
                .responseType(EMailModel.class)
                .build());
    }

    /**
     * Always sends the language "cs" and the region "CZ", whatever the caller's locale.
     */
    public ResponseEntity<String> migrateContacts(final MigrateContactsModel migrateContactsModel, final String jsessionid) {

        return exchangeEntity(RestApiOperation.<String>builder()
                .httpMethod(HttpMethod.POST)
                .httpHeader("Cookie", "JSESSIONID=" + jsessionid)
                .httpHeader("Accept-Language", "cs")
                .httpHeader("Account-Region", "CZ")
                .httpHeader("clickbox-app-id", "YOUR_APP_ID")
                .url("/contact/migrate-contacts")
                .requestBody(migrateContactsModel)
                .responseType(String.class)
                .build());
    }

    /**
     * Builds the DTO only and sends nothing. The reference is stored as the purpose, and the key
     * must already be wrapped and Base64-encoded.
     */
    public SessionKeysDto sessionKeyDto(final String cgmNumber, final String purpose, final String sessionKey) {

        return SessionKeysDto.builder()
                .cgmNumber(cgmNumber)
                .purpose(purpose)
                .cryptedSessionKey(sessionKey)
                .build();
    }

    /**
     * Reverses the metadata encoding done in sendMail: Base64-decode the wrapped key and unwrap it
     * with the private key, then Base64-decode and decrypt the metadata. That yields Base64 text,
     * which is decoded once more and parsed as JSON into MetaDataDto.
     */
    public MetaDataDto decryptMail(String cryptedSessionKey, String metaData, ECPrivateKey privateKey) {

        // A mail without a session key yields null metadata. getInboxMessages and the other map
        // builders then store null under "metadata".
        if (Objects.isNull(cryptedSessionKey))
            return null;

        byte[] key = VxCrypto.getDecryptedKey(privateKey, Base64.getDecoder().decode(cryptedSessionKey));
        byte[] decryptedData = VxCrypto.decryptData(key, Base64.getDecoder().decode(metaData));

        ObjectMapper mapper = new ObjectMapper();
        try {
            // Jackson parse errors are rethrown as ClickboxException with the parser's message.
            return mapper.readValue(new String(Base64.getDecoder().decode(decryptedData), StandardCharsets.UTF_8), MetaDataDto.class);
        } catch (IOException e) {
            throw new ClickboxException(e.getMessage());
        }
    }

    /**
     * Streams the response body into the file at path in 4096-byte chunks and flushes after each
     * write. Any IOException, including one from opening the file, becomes a ClickboxException.
     */
    private void downloadFileFromS3(ResponseEntity<Resource> response, Path path) {

        try (InputStream inputStream = response.getBody().getInputStream();
             FileOutputStream fileOutputStream = new FileOutputStream(path.toFile())) {

            byte[] buffer = new byte[4096];
            int length;
            while ((length = inputStream.read(buffer)) > -1) {
                fileOutputStream.write(buffer, 0, length);
                fileOutputStream.flush();
            }

        } catch (IOException e) {
            throw new ClickboxException(e.getMessage());
        }
    }

    /**
     * Decrypts a downloaded attachment with AES and unzips it into targetPath, under the name
     * taken from the attachment metadata.
     */
    private void decryptFile(AttachmentDto attachmentDto, byte[] key, Path path, Path targetPath) {

        try {

            CryptoEngine cryptoEngine = CryptoEngine_BouncyCastle.getInstance();
            // The name is resolved against the normalized absolute target directory. A name that
            // leads outside that directory, such as "../x", or back to the directory itself, such
            // as ".", is rejected before any file is written.
            Path baseDir = targetPath.toAbsolutePath().normalize();
            Path targetFile = baseDir.resolve(attachmentDto.getName()).normalize();
            if (!targetFile.startsWith(baseDir) || targetFile.equals(baseDir)) {
                throw new ClickboxException("Invalid attachment name: " + attachmentDto.getName());
            }
            try (FileInputStream fileInputStream = new FileInputStream(path.toFile())) {
                // The AES stream wraps the file stream, and the zip stream wraps the AES stream.
                // Both are read inside the file stream's try-with-resources, so closing the file
                // stream ends them all.
                InputStream decryptInputStream = cryptoEngine.aesDecrypt(key, fileInputStream);
                ZipInputStream zipInputStream = new ZipInputStream(decryptInputStream);
                // Each zip entry's bytes are copied to targetFile, replacing any existing file.
                while ((zipInputStream.getNextEntry()) != null) {
                    Files.copy(zipInputStream, targetFile, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException | GeneralSecurityException e) {
                throw new ClickboxException(e.getMessage());
            }
        } catch (Exception e) {
            // Every failure, including the invalid-name check, reaches this catch. The attachment
            // name is logged, and the error is rethrown wrapped with the name filled into the
            // message.
            logger.error("Chyba při dešifrování souboru: " + attachmentDto.getName());
            throw new ClickboxException("Chyba při dešifrování souboru: %s", e, attachmentDto.getName());
        }

    }

    /**
     * Counts the inbox mails whose first mail-user mapping is not read. For example, three mails
     * flagged read, unread and unread give 2.
     */
    public Integer getNumOfUnreadMails(final String jsessionid) {

        SecureMailModel[] inbox = getInbox(jsessionid);
        Integer unreadCount = 0;
        for (SecureMailModel securemail : inbox) {
            if (!securemail.getSecureMail().getMailUserMappingDtos().get(0).isRead()) {
                unreadCount++;
            }
        }
        return unreadCount;
    }

    /**
     * Resolves the shell, logs in with its JWT and reads JSESSIONID from Set-Cookie, the same
     * sequence the other institution-level methods start with. The body holds only the count under
     * "new".
     */
    public ResponseEntity getInboxAllNew(final LoginInstitutionRequest loginInstitutionRequest) {

        final Shell shell = shellService.getShell(loginInstitutionRequest.getVxinstitutionuid());
        final ResponseEntity<LoginModel> loginModelResponseEntity = loginLifeUser(lifeSdkService.getJwtToken(shell));
        final String jsessionid = Cookies.getCookieValue(loginModelResponseEntity.getHeaders().get("Set-Cookie"), "JSESSIONID");

        return new ResponseEntity(Collections.singletonMap("new", getAllNewMails(jsessionid).length), HttpStatus.OK);
    }

    /**
     * Turns each mail newer than fromDate into a map with the keys reference, transaction, from
     * and metadata. The metadata is decrypted with the shell's private key, which is fetched again
     * for each mail.
     */
    public ResponseEntity getInboxMessages(final LoginInstitutionRequest loginInstitutionRequest, long fromDate) {

        final Shell shell = shellService.getShell(loginInstitutionRequest.getVxinstitutionuid());
        final ResponseEntity<LoginModel> loginModelResponseEntity = loginLifeUser(lifeSdkService.getJwtToken(shell));
        final String jsessionid = Cookies.getCookieValue(loginModelResponseEntity.getHeaders().get("Set-Cookie"), "JSESSIONID");
        SecureMailModel[] inbox = getNewMailsFromDate(jsessionid, fromDate);

        final List<Object> inboxMessages = new ArrayList<>();

        for (SecureMailModel securemail : inbox) {
            final Map<String, Object> inboxMessage = new HashMap<>();
            inboxMessage.put("reference", securemail.getSecureMail().getReference());
            inboxMessage.put("transaction", securemail.getSecureMail().getTransaction());
            inboxMessage.put("from", securemail.getSecureMail().getSenderMail());
            inboxMessage.put("metadata",
                    decryptMail(
                            securemail.getSessionKey().getCryptedSessionKey(),
                            securemail.getSecureMail().getMetaData(),
                            lifeSdkService.getPrivateKey(shell)
                    )
            );
            inboxMessages.add(inboxMessage);
        }

        return new ResponseEntity(Collections.singletonMap("inbox", inboxMessages), HttpStatus.OK);
    }

    /**
     * Collects all mails of a box after dateTime, 100 per page, into one list stored under the box
     * name.
     */
    public ResponseEntity getMessages(final LoginInstitutionRequest loginInstitutionRequest, final String emailBox, LocalDateTime dateTime) {

        Shell shell = shellService.getShell(loginInstitutionRequest.getVxinstitutionuid());
        ResponseEntity<LoginModel> loginModelResponseEntity = loginLifeUser(lifeSdkService.getJwtToken(shell));
        final String jsessionid = Cookies.getCookieValue(loginModelResponseEntity.getHeaders().get("Set-Cookie"), "JSESSIONID");

        int startAt = 0;
        int maxResults = 100;
        final List<Object> boxMessages = new ArrayList<>();
        SecureMailModels secureMailModels;

        // The loop stops only when a page is empty. With 230 mails it requests startAt 0, 100, 200
        // and 300, and the last request returns nothing, so four requests are made.
        do {
            secureMailModels = getMailsFromBox(jsessionid, emailBox, dateTime, startAt, maxResults);
            secureMailModels.getSecureMailModels().forEach(secureMail -> {
                final Map<String, Object> boxMessage = new HashMap<>();
                boxMessage.put("reference", secureMail.getSecureMail().getReference());
                boxMessage.put("transaction", secureMail.getSecureMail().getTransaction());
                boxMessage.put("from", secureMail.getSecureMail().getSenderMail());
                boxMessage.put("metadata",
                        decryptMail(
                                secureMail.getSessionKey().getCryptedSessionKey(),
                                secureMail.getSecureMail().getMetaData(),
                                lifeSdkService.getPrivateKey(shell)
                        )
                );
                boxMessages.add(boxMessage);
            });
            startAt += maxResults;
        }  while (secureMailModels.getSecureMailModels().size() > 0);

        return new ResponseEntity(Collections.singletonMap(emailBox, boxMessages), HttpStatus.OK);
    }

    /**
     * Builds the same four keys as getInboxMessages. The outbox DTOs carry no session key, so one
     * extra getSessionKey request is made for each mail. The fromDate argument is not sent to the
     * server.
     */
    public ResponseEntity getOutboxMessages(final LoginInstitutionRequest loginInstitutionRequest, long fromDate) {

        final Shell shell = shellService.getShell(loginInstitutionRequest.getVxinstitutionuid());
        final ResponseEntity<LoginModel> loginModelResponseEntity = loginLifeUser(lifeSdkService.getJwtToken(shell));
        final String jsessionid = Cookies.getCookieValue(loginModelResponseEntity.getHeaders().get("Set-Cookie"), "JSESSIONID");
        SecureMailDto[] outbox = getOutbox(jsessionid);

        final List<Object> outboxMessages = new ArrayList<>();

        for (SecureMailDto secureMailDto : outbox) {
            final Map<String, Object> outboxMessage = new HashMap<>();
            outboxMessage.put("reference", secureMailDto.getReference());
            outboxMessage.put("transaction", secureMailDto.getTransaction());
            outboxMessage.put("from", secureMailDto.getSenderMail());
            outboxMessage.put("metadata",
                    decryptMail(
                            getSessionKey(secureMailDto.getReference(), jsessionid).getCryptedSessionKey(),
                            secureMailDto.getMetaData(),
                            lifeSdkService.getPrivateKey(shell)
                    )
            );
            outboxMessages.add(outboxMessage);
        }

        return new ResponseEntity(Collections.singletonMap("outbox", outboxMessages), HttpStatus.OK);
    }

    /**
     * Hashes the file in 4096-byte blocks and returns the digest as Base64. sendMail uses this to
     * produce an attachment checksum, and the download flows use it to recompute that checksum and
     * compare.
     */
    public String checkSum(final File file, final String signatureHashAlgorithm) {

        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance(signatureHashAlgorithm);
            byte[] block = new byte[4096];
            int length;
            // read returns -1 at end of stream, and it cannot return 0 here because the block is
            // never empty, so every byte is hashed.
            while ((length = in.read(block)) > 0) {
                digest.update(block, 0, length);
            }
            return Base64.getEncoder().encodeToString(digest.digest());
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new ClickboxException(e.getMessage());
        }
    }

    /**
     * Wraps symKey for one party and uploads it as that party's session key, under the given
     * reference. It picks the key the same way createCryptedKey does.
     */
    public void uploadSessionKey(final boolean isUser, final String cgmNumber, final String reference, final byte[] symKey,
                                 final ECPublicKey publicKey, final String jsessionid, final ContactDto receiver, final List<ContactDto> contacts) {

        CryptoEngine cryptoEngine = CryptoEngine_BouncyCastle.getInstance();
        boolean isContactInContactList = false;

        try {

            String cryptedKey = null;

            // For another party, the key is wrapped with ECIES under the public key of the first
            // contact whose number equals cgmNumber. If none matches, the receiver's own public
            // key is used.
            if (!isUser) {
                for (ContactDto contact : contacts) {
                    if (contact.getCgmNumber().equals(cgmNumber)) {
                        EncodedKeySpec createKeySpec = CryptoEngine.createKeySpec(Base64.getDecoder().decode(contact.getPublicKey()), "X.509");
                        ECPublicKey contactPublicKey = (ECPublicKey) CryptoEngine_BouncyCastle.getInstance().createPublicKey("EC", createKeySpec);
                        cryptedKey = Base64.getEncoder().encodeToString(cryptoEngine.eciesEncrypt(contactPublicKey, symKey));
                        isContactInContactList = true;
                        break;
                    }
                }

                if (!isContactInContactList) {
                    EncodedKeySpec createKeySpec = CryptoEngine.createKeySpec(Base64.getDecoder().decode(receiver.getPublicKey()), "X.509");
                    ECPublicKey receiverPublicKey = (ECPublicKey) CryptoEngine_BouncyCastle.getInstance().createPublicKey("EC", createKeySpec);
                    cryptedKey = Base64.getEncoder().encodeToString(cryptoEngine.eciesEncrypt(receiverPublicKey, symKey));
                }

            } else {
                // For the user's own copy, VxCrypto wraps the key with the supplied publicKey, and
                // the contact lists are not read.
                cryptedKey = Base64.getEncoder().encodeToString(VxCrypto.getEncryptedKey(publicKey, symKey));
            }

            // The DTO stores cgmNumber as the number and reference as the purpose.
            if (Objects.nonNull(cryptedKey)) {
                SessionKeysDto sessionKeysDto = sessionKeyDto(
                        cgmNumber,
                        reference,
                        cryptedKey
                );
                uploadSessionKey(sessionKeysDto, jsessionid);
            }

        } catch (GeneralSecurityException e) {
            logger.error(e.getMessage());
            throw new ClickboxException(e.getMessage());
        }
    }

    /**
     * Computes the same wrapped key as uploadSessionKey but returns it instead of uploading it.
     * sendMail stores the result in the sender and receiver mail mappings. The jsessionid and
     * reference are accepted but not used.
     */
    public String createCryptedKey(final boolean isUser, final String cgmNumber, final String reference, final byte[] symKey,
                                   final ECPublicKey publicKey, final String jsessionid, final ContactDto receiver, final List<ContactDto> contacts) {

        CryptoEngine cryptoEngine = CryptoEngine_BouncyCastle.getInstance();
        boolean isContactInContactList = false;
        String cryptedKey = null;
        try {

            if (!isUser) {
                for (ContactDto contact : contacts) {
                    if (contact.getCgmNumber().equals(cgmNumber)) {
                        EncodedKeySpec createKeySpec = CryptoEngine.createKeySpec(Base64.getDecoder().decode(contact.getPublicKey()), "X.509");
                        ECPublicKey contactPublicKey = (ECPublicKey) CryptoEngine_BouncyCastle.getInstance().createPublicKey("EC", createKeySpec);
                        cryptedKey = Base64.getEncoder().encodeToString(cryptoEngine.eciesEncrypt(contactPublicKey, symKey));
                        isContactInContactList = true;
                        break;
                    }
                }

                if (!isContactInContactList) {
                    EncodedKeySpec createKeySpec = CryptoEngine.createKeySpec(Base64.getDecoder().decode(receiver.getPublicKey()), "X.509");
                    ECPublicKey receiverPublicKey = (ECPublicKey) CryptoEngine_BouncyCastle.getInstance().createPublicKey("EC", createKeySpec);
                    cryptedKey = Base64.getEncoder().encodeToString(cryptoEngine.eciesEncrypt(receiverPublicKey, symKey));
                }

            } else {
                cryptedKey = Base64.getEncoder().encodeToString(VxCrypto.getEncryptedKey(publicKey, symKey));
            }

        } catch (GeneralSecurityException e) {
            logger.error(e.getMessage());
            throw new ClickboxException(e.getMessage());
        }

        return cryptedKey;
    }

    /**
     * Builds a single-sign-on link. It encrypts the user's identity and key material under a fresh
     * symmetric key and uploads that with a checksum of a signed JWT. It then returns a URL
     * carrying the key and the JWT. Results are 401 if login fails, 200 with the Base64 URL under
     * "sso" if the upload succeeds, and 404 otherwise. Any other exception gives 500 with its
     * message.
     */
    public ResponseEntity<String> getSSO(final LoginInstitutionRequest loginInstitutionRequest, final boolean isInstitution) {

        try {

            // A missing uid or key throws NullPointerException here, which the outer catch turns
            // into a 500 with these messages.
            Objects.requireNonNull(loginInstitutionRequest.getVxinstitutionuid(), "No vxinstitutionUID");
            Objects.requireNonNull(loginInstitutionRequest.getInstitutionkey(), "No institutionKey");

            Shell shell = shellService.getShell(loginInstitutionRequest.getVxinstitutionuid());
            final String jwtToken = lifeSdkService.getJwtToken(shell);
            final String loginError = String.format("Unable to create SSO - institution %s not activated/logged-in", loginInstitutionRequest.getVxinstitutionuid());

            ResponseEntity<LoginModel> loginModelResponseEntity;

            // Only the login failure is mapped to 401, so it is caught apart from the outer
            // handler.
            try {
                loginModelResponseEntity = loginLifeUser(jwtToken);
            } catch (Exception e) {
                return new ResponseEntity(Collections.singletonMap("error", loginError), HttpStatus.UNAUTHORIZED);
            }

            final byte[] symmetricKey = VxCrypto.getRandomKey();

            final String jsessionid = Cookies.getCookieValue(loginModelResponseEntity.getHeaders().get("Set-Cookie"), "JSESSIONID");

            // The participant id becomes the JWT issuer. The JWT is signed with the credential
            // key, so the receiving side can tie the link to this participant.
            final String issuer = shell.getLoginState().getParticipantId();

            final ECPrivateKey credentialKey = shell.getLoginState().getCredentialKey();
            final ECPrivateKey privateKey = shell.getLoginState().getPrivateRC();
            final ECPublicKey publicKey = shell.getLoginState().getPublicRC();

            String jwt = Jwts.builder()
                    .setIssuer(issuer)
                    .signWith(credentialKey)
                    .compact();

            // Whether a SuperPin credential exists, the participant number, the working
            // certificate from the login response and the claim are set for both persons and
            // institutions.
            SingleSignOnModel singleSignOnModel = new SingleSignOnModel();
            singleSignOnModel.setExistSuperPin(shell.getAuthenticationService().credentialExists("SuperPin"));
            singleSignOnModel.setCgmNumber(shell.getLoginState().getParticipantId());
            singleSignOnModel.setWorkingCredential(loginModelResponseEntity.getBody().getX509Certificate());
            singleSignOnModel.setClaim(shell.getLoginState().getClaim());

            // A person gets name, gender code and the claim as e-mail. An institution gets its
            // participant name and the e-mail from the request.
            if (!isInstitution) {
                singleSignOnModel.setFamilyName(shell.getLoginState().getPersonalData().getFamilyName());
                singleSignOnModel.setGivenName(shell.getLoginState().getPersonalData().getGivenName());
                singleSignOnModel.setGender(shell.getLoginState().getPersonalData().getGender().getCode());
                singleSignOnModel.setEmail(shell.getLoginState().getClaim());
            } else {
                singleSignOnModel.setOrganisationName(shell.getLoginState().getParticipantName());
                singleSignOnModel.setEmail(loginInstitutionRequest.getEmail());
            }

            singleSignOnModel.setPublicKey(Base64.getEncoder().encodeToString(publicKey.getEncoded()));
            singleSignOnModel.setPrivateKey(Base64.getEncoder().encodeToString(credentialKey.getEncoded()));
            singleSignOnModel.setRootPrivateKey(Base64.getEncoder().encodeToString(privateKey.getEncoded()));
            Gson gson = new Gson();
            String jsonMetaData = gson.toJson(singleSignOnModel);
            // Same scheme as the mail metadata: the JSON is Base64-encoded, encrypted with the
            // symmetric key, and the result is Base64-encoded again.
            String encryptedMetaData = Base64.getEncoder().encodeToString(
                    VxCrypto.encryptData(
                            symmetricKey,
                            Base64.getEncoder().encode(jsonMetaData.getBytes(StandardCharsets.UTF_8))
                    )
            );

            String key;
            MessageDigest digest;

            try {
                // The symmetric key goes into the URL as its "purpose" parameter, Base64-encoded
                // and then URL-encoded, because Base64 can contain '+', '/' and '='.
                key = URLEncoder.encode(Base64.getEncoder().encodeToString(symmetricKey), "UTF-8");
                digest = MessageDigest.getInstance(HashAlgorithm.getName(HashAlgorithm.sha256));
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                throw new ClickboxException(e.getMessage());
            }
            // The checksum is the SHA-256 digest of the compact JWT string, Base64-encoded. The
            // server gets only this hash, and the JWT itself travels in the URL.
            String checksum = Base64.getEncoder().encodeToString(digest.digest(jwt.getBytes(StandardCharsets.UTF_8)));

            // The serial number is read from the working certificate in the login response and
            // uploaded as Base64 of its UTF-8 text.
            String certificateSN = VxCrypto.certificateSerialNumberFromLoginModel(
                    Base64.getDecoder().decode(loginModelResponseEntity.getBody().getX509Certificate()
                    ));

            final SingleSignOn singleSignOn = SingleSignOn.builder()
                    .certificateSN(Base64.getEncoder().encodeToString(certificateSN.getBytes(StandardCharsets.UTF_8)))
                    .encryptedMetaData(encryptedMetaData)
                    .checksumJWT(checksum)
                    .build();

            // The URL is built only after the upload succeeds, and the whole URL string is
            // Base64-encoded before it is returned.
            if (uploadSingleSignOn(singleSignOn, jsessionid, loginInstitutionRequest.getLanguage()).getStatusCode().is2xxSuccessful()) {
                String ssoToken = Converters.base64Encode(String.valueOf(createSsoUrl(key, jwt, loginInstitutionRequest.getLanguage())));
                return new ResponseEntity(Collections.singletonMap("sso", ssoToken), HttpStatus.OK);
            }

            // A non-2xx upload response that threw no exception lands here with an empty JSON
            // placeholder.
            return new ResponseEntity(Collections.singletonMap("sso", "{}"), HttpStatus.NOT_FOUND);

        } catch (Exception e) {
            return new ResponseEntity(Collections.singletonMap("error", e.getMessage()), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Fills "server/language/#/singleSignOn?purpose=key&jwt=jwt". With language "cs" the path
     * starts with the server and "/cs/", and the key and JWT end up as query parameters after the
     * fragment marker.
     */
    private URI createSsoUrl(String key, String jwt, final String language) {
        final String ssoUrl = "%s/%s/#/singleSignOn?purpose=%s&jwt=%s";

        try {
            return new URI(String.format(ssoUrl, clickboxProperties.getClickboxServer(), language, key, jwt));
        } catch (URISyntaxException e) {
            throw new ClickboxException(e.getMessage());
        }
    }

    /**
     * Encrypts and sends one mail to one contact. It uploads each attachment and its wrapped keys
     * first, then wraps the mail key for sender and receiver, encrypts the metadata, and posts the
     * mail through uploadEmail. Client 4xx errors pass through unchanged, and every other failure
     * becomes a ClickboxException.
     */
    public ResponseEntity<String> sendMail(final SendMailRequest sendMailRequest, final LoggedUserDto user, final ContactDto contact,
                                           final List<ContactDto> contacts, final Map<String, byte[]> keys) {

        try {

            // These checks run inside the try, so a missing field surfaces as a ClickboxException
            // carrying the given message.
            Objects.requireNonNull(sendMailRequest, "No request");
            Objects.requireNonNull(sendMailRequest.getVxinstitutionuid(), "No vxinstitutionuid");
            Objects.requireNonNull(sendMailRequest.getInstitutionkey(), "No institutionkey");
            Objects.requireNonNull(sendMailRequest.getSender(), "No sender");
            Objects.requireNonNull(sendMailRequest.getSendergender(), "No sender gender");
            Objects.requireNonNull(sendMailRequest.getReceiver(), "No receiver");
            Objects.requireNonNull(sendMailRequest.getReceivergender(), "No receiver gender");
            Objects.requireNonNull(sendMailRequest.getReference(), "No reference");
            Objects.requireNonNull(sendMailRequest.getTransaction(), "No transaction");
            Objects.requireNonNull(sendMailRequest.getLanguage(), "No language");

            byte[] symmetricKey;
            byte[] symmetricKeyAttachments;
            byte[] randomKey;

            // The caller may supply any of the keys "skey" (mail), "skeyatt" (attachments) and
            // "rkey" (random key). A missing or null entry, or a null map, gets a fresh random
            // key.
            if (Objects.nonNull(keys)) {
                symmetricKey = Objects.nonNull(keys.get("skey")) ? keys.get("skey") : VxCrypto.getRandomKey();
                symmetricKeyAttachments = Objects.nonNull(keys.get("skeyatt")) ? keys.get("skeyatt") : VxCrypto.getRandomKey();
                randomKey = Objects.nonNull(keys.get("rkey")) ? keys.get("rkey") : VxCrypto.getRandomKey();
            } else {
                symmetricKey = VxCrypto.getRandomKey();
                symmetricKeyAttachments = VxCrypto.getRandomKey();
                randomKey = VxCrypto.getRandomKey();
            }

            // The random key, Base64-encoded, is sent as the mail's purpose. When the receiver has
            // no number, the same key also wraps the keys stored as cached keys.
            String purpose = Base64.getEncoder().encodeToString(randomKey);

            final List<MailS3Mapping> s3Mappings = new ArrayList<>();
            final List<AttachmentDto> attachmentDtos = new ArrayList<>();

            // Pokud jsou zadány přílohy, nahrají se
            if (Objects.nonNull(sendMailRequest.getAttachments())) {

                // Every attachment is encrypted with the one attachment key. Any failure inside
                // the lambda is rethrown as ClickboxException, which ends the forEach and the
                // whole send.
                sendMailRequest.getAttachments().forEach(attachmentsRequest -> {

                    try {

                        Path filePath = Paths.get(attachmentsRequest.getFilepath());
                        String fileNameSource = filePath.getFileName().toString();
                        // A non-empty filename from the request replaces the name taken from the
                        // file path. That name goes into the zip and the metadata.
                        if (Objects.nonNull(attachmentsRequest.getFilename()) && !attachmentsRequest.getFilename().isEmpty()) fileNameSource = attachmentsRequest.getFilename();
                        // The size of the plain source file is recorded in the AttachmentDto. The
                        // mapping built below records the encrypted size.
                        long fileSizeSource = filePath.toFile().length();

                        // Zabalení souboru do zipu
                        final Zip zip = new Zip();
                        Path pathZippedFile = zip.zipFile(filePath, fileNameSource);

                        // Zašifrování zipu
                        Path pathEncryptedFile = zip.createTempFile(attachmentsRequest.getFileid(), ".zip");
                        // The zip is encrypted into a temp file named after the file id, and the
                        // plain zip is then deleted.
                        VxCrypto.encryptFile(pathZippedFile, pathEncryptedFile, symmetricKeyAttachments);

                        Files.deleteIfExists(pathZippedFile);

                        long fileSizeEncrypted = pathEncryptedFile.toFile().length();

                        AttachmentsHeaders attachmentsHeaders = new AttachmentsHeaders();
                        // The checksum covers the encrypted file, because the download flows
                        // recompute it on the downloaded ciphertext before decrypting.
                        String checksum = checkSum(pathEncryptedFile.toFile(), HashAlgorithm.getName(HashAlgorithm.sha256));

                        attachmentsHeaders.setDecryptedChecksum(checksum.getBytes());

                        // The checksum text is signed with the user's credential key.
                        // decryptHeader later verifies this signature with the public key found by
                        // certificate serial number.
                        byte[] byteCheckSumSign = VxCrypto.encryptSignature(user.getCredentialKey(), checksum.getBytes());
                        attachmentsHeaders.setDecryptedSignature(byteCheckSumSign);

                        List<String> recipients = new ArrayList<>();
                        recipients.add(contact.getMailAddress());
                        attachmentsHeaders.setReceivers(recipients);

                        // Lower-case hex of the VxCrypto.SHA1 digest of the decoded working
                        // certificate. The download flows send the same fingerprint as a header.
                        String fingerprint = javax.xml.bind.DatatypeConverter.printHexBinary(
                                VxCrypto.SHA1(Base64.getDecoder().decode(user.getWorkingCredentials()))).toLowerCase();

                        attachmentsHeaders.setFingerprint(fingerprint);

                        byte[] certificate = Base64.getDecoder().decode(user.getWorkingCredentials().getBytes());
                        // The serial number of the working certificate lets the receiver fetch the
                        // signer's public key through getWorkingCredentialPublicKey.
                        String certificateSN = VxCrypto.certificateSerialNumberFromLoginModel(certificate);

                        attachmentsHeaders.setDecryptedEjbcaSN(certificateSN.getBytes(StandardCharsets.UTF_8));

                        attachmentsHeaders.setFileName(attachmentsRequest.getFileid());
                        attachmentsHeaders.setContentLength(pathEncryptedFile.toFile().length());

                        // createSenderHeaders gets the attachment key and turns the checksum,
                        // signature, serial and file data into request headers. decryptHeader
                        // reads the encrypted checksum, serial and signature back from the
                        // download response.
                        HttpHeaders reqHeaders = attachmentsHeaders.createSenderHeaders(symmetricKeyAttachments, attachmentsHeaders);
                        MultiValueMap<String, String> fileHeaders = new LinkedMultiValueMap<>();

                        StringBuilder contentDisposition = new StringBuilder();
                        // Builds the multipart part header by hand, with the form field
                        // "uploadedFile" and the encrypted temp file's name as filename.
                        contentDisposition.append("form-data")
                                .append("; ")
                                .append("name=")
                                .append('"')
                                .append("uploadedFile")
                                .append('"')
                                .append("; ")
                                .append("filename=")
                                .append('"')
                                .append(pathEncryptedFile.getFileName().toString())
                                .append('"');

                        fileHeaders.add("Content-Disposition", contentDisposition.toString());
                        // The whole encrypted file is read into memory, so the temp file can be
                        // deleted before the upload.
                        HttpEntity<byte[]> fileEntity = new HttpEntity<>(Files.readAllBytes(pathEncryptedFile), fileHeaders);

                        MultiValueMap<String, Object> reqBody = new LinkedMultiValueMap<>();
                        reqBody.add("uploadedFile", fileEntity);

                        Files.deleteIfExists(pathEncryptedFile);

                        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(reqBody, reqHeaders);

                        // A contact without a number gets the attachment key wrapped with the
                        // random key as a cached key under its e-mail address, plus the sender's
                        // own session key. A contact with a number gets the sender key and an
                        // ECIES-wrapped receiver key instead.
                        if (Objects.isNull(contact.getCgmNumber())) {
                            final CachedKeyDto cachedKeyDto = CachedKeyDto.builder()
                                    .email(contact.getMailAddress())
                                    .reference(attachmentsRequest.getFileid())
                                    .cryptedKey(
                                            Base64.getEncoder().encodeToString(VxCrypto.encryptDataRandomized(randomKey, symmetricKeyAttachments))
                                    )
                                    .build();

                            uploadCachedKey(cachedKeyDto, user.getJSessionId());
                            uploadSessionKey(true, user.getInstitutionUid(), attachmentsRequest.getFileid(), symmetricKeyAttachments,
                                    user.getPublicKey(), user.getJSessionId(), contact, contacts);

                        } else {
                            uploadSessionKey(true, user.getInstitutionUid(), attachmentsRequest.getFileid(), symmetricKeyAttachments,
                                    user.getPublicKey(), user.getJSessionId(), contact, contacts);

                            uploadSessionKey(false, contact.getCgmNumber(), attachmentsRequest.getFileid(), symmetricKeyAttachments,
                                    null, user.getJSessionId(), contact, contacts);
                        }

                        // Keys are stored before the file is uploaded, so a failed upload still
                        // leaves them on the server before the exception is thrown.
                        if (!uploadAttachments(requestEntity, user.getInstitutionUid(), attachmentsRequest.getFileid()).is2xxSuccessful())
                            throw new ClickboxException("Attachment upload failed");
                        else {
                            // The attachment reference equals the file id, and the download flows
                            // pass that reference to downloadAttachments and getSessionKey.
                            attachmentDtos.add(
                                    AttachmentDto.builder()
                                            .name(fileNameSource)
                                            .sender(user.getInstitutionUid())
                                            .reference(attachmentsRequest.getFileid())
                                            .size(fileSizeSource)
                                            .build()
                            );

                            s3Mappings.add(
                                    MailS3Mapping.builder()
                                            .reference(sendMailRequest.getReference())
                                            .size(fileSizeEncrypted)
                                            .uuid(attachmentsRequest.getFileid())
                                            .build()
                            );
                        }
                    } catch (Exception uploadException) {
                        throw new ClickboxException(uploadException.getMessage());
                    }
                });

            }

            // The mail key is wrapped with the user's own public key for the sender's mapping.
            String cryptedKeySender = createCryptedKey(true, user.getInstitutionUid(), sendMailRequest.getReference(), symmetricKey,
                    user.getPublicKey(), user.getJSessionId(), contact, contacts);

            // With no receiver number, the mail key is wrapped with the random key, as for
            // attachments. Otherwise it is ECIES-wrapped for the matching contact, or for the
            // receiver if no contact matches.
            String cryptedKeyReceiver = Objects.isNull(contact.getCgmNumber()) ?
                    Base64.getEncoder().encodeToString(VxCrypto.encryptDataRandomized(randomKey, symmetricKey)) :
                    createCryptedKey(false, contact.getCgmNumber(), sendMailRequest.getReference(), symmetricKey, null,
                            user.getJSessionId(), contact, contacts);

            // For a receiver without a number, the random-key-wrapped mail key is stored as a
            // cached key, and the sender's session key is uploaded too. For a numbered receiver no
            // session key is uploaded here, and both wrapped keys travel only inside the mappings.
            if (Objects.isNull(contact.getCgmNumber())) {
                CachedKeyDto cachedKeyDto = CachedKeyDto.builder()
                        .email(contact.getMailAddress())
                        .reference(sendMailRequest.getReference())
                        .cryptedKey(cryptedKeyReceiver)
                        .build();

                uploadCachedKey(cachedKeyDto, user.getJSessionId());

                uploadSessionKey(true, user.getInstitutionUid(), sendMailRequest.getReference(), symmetricKey,
                        user.getPublicKey(), user.getJSessionId(), contact, contacts);
            }

            // Each gender is lowercased and mapped through Converters.aisSexToLifeGender. The
            // non-null checks always pass here because requireNonNull ran above.
            String senderGender = Objects.nonNull(sendMailRequest.getSendergender()) ? Converters.aisSexToLifeGender(sendMailRequest.getSendergender().toLowerCase()).getName() : "UNKNOWN";
            String receiverGender = Objects.nonNull(sendMailRequest.getReceivergender()) ? Converters.aisSexToLifeGender(sendMailRequest.getReceivergender().toLowerCase()).getName() : "UNKNOWN";

            // Notification and patient flags are both the inverse of contact.isPhysician(), so a
            // non-physician receiver is marked as a patient and gets an e-mail notice.
            final TemplateInfo templateInfoSender = TemplateInfo.builder()
                    .type(Type.NEW_MAIL)
                    .sendEMailNotification(!contact.isPhysician())
                    .receiverIsPatient(!contact.isPhysician())
                    .receiverLastName(sendMailRequest.getReceiverlastname())
                    .receiverFirstName(sendMailRequest.getReceiverfirstname())
                    .receiverGender(receiverGender)
                    .senderLastName(sendMailRequest.getSenderlastname())
                    .senderFirstName(sendMailRequest.getSenderfirstname())
                    .senderGender(senderGender)
                    .build();

            // The sender's mapping starts out read and holds the key wrapped for the sender.
            final MailUserMappingDto mailUserMappingDtoSender = MailUserMappingDto.builder()
                    .user(user.getInstitutionUid())
                    .reference(sendMailRequest.getReference())
                    .type(SecureMailType.SENDER)
                    .mailAddress(sendMailRequest.getSender())
                    .read(true)
                    .forwarded(false)
                    .draft(false)
                    .answered(false)
                    .trash(false)
                    .templateInfo(templateInfoSender)
                    .cryptedKey(cryptedKeySender)
                    .build();

            // A receiver with no number gets a REGISTRATION template instead of NEW_MAIL.
            Type recType = Objects.isNull(contact.getCgmNumber()) ? Type.REGISTRATION : Type.NEW_MAIL;

            final TemplateInfo templateInfoReceiver = TemplateInfo.builder()
                    .type(recType)
                    .sendEMailNotification(!contact.isPhysician())
                    .receiverIsPatient(!contact.isPhysician())
                    .receiverLastName(sendMailRequest.getReceiverlastname())
                    .receiverFirstName(sendMailRequest.getReceiverfirstname())
                    .receiverGender(receiverGender)
                    .senderLastName(sendMailRequest.getSenderlastname())
                    .senderFirstName(sendMailRequest.getSenderfirstname())
                    .senderGender(senderGender)
                    .build();

            // The receiver mapping's user is the contact's number, or its e-mail address when it
            // has none, to match the key sent for that case.
            String receiver = Objects.isNull(contact.getCgmNumber()) ? contact.getMailAddress() : contact.getCgmNumber();

            final MailUserMappingDto mailUserMappingDtoReceiver = MailUserMappingDto.builder()
                    .reference(sendMailRequest.getReference())
                    .user(receiver)
                    .type(SecureMailType.RECEIVER)
                    .mailAddress(contact.getMailAddress())
                    .read(false)
                    .forwarded(false)
                    .draft(false)
                    .answered(false)
                    .trash(false)
                    .templateInfo(templateInfoReceiver)
                    .cryptedKey(cryptedKeyReceiver)
                    .build();

            final List<MailUserMappingDto> mailUserMappings = new ArrayList<>();
            mailUserMappings.add(mailUserMappingDtoSender);
            mailUserMappings.add(mailUserMappingDtoReceiver);

            final List<String> receivers = new ArrayList<>();
            receivers.add(sendMailRequest.getReceiver());

            Gson gson = new Gson();
            // The metadata JSON holds subject, attachment list, recipients and HTML body.
            // decryptMail parses the same structure back into MetaDataDto.
            String metaData = gson.toJson(
                    MetaDataDto.builder()
                            .subject(sendMailRequest.getSubject())
                            .attachments(attachmentDtos)
                            .to(receivers)
                            .bodyHTMLEditor(sendMailRequest.getText())
                            .characterSet("UTF-8")
                            .build()
            );

            // Base64 is applied before encryption, and decryptMail therefore decodes Base64 once
            // more after decrypting.
            byte[] metaDataBase64 = Base64.getEncoder().encode(metaData.getBytes(StandardCharsets.UTF_8));

            String cryptedMetaData = Base64.getEncoder().encodeToString(VxCrypto.encryptData(symmetricKey, metaDataBase64));

            final SecureMailDto secureMail = SecureMailDto.builder()
                    .metaData(cryptedMetaData)
                    .senderMail(user.getEmail())
                    .reference(sendMailRequest.getReference())
                    .transaction(sendMailRequest.getTransaction())
                    .mailUserMappingDtos(mailUserMappings)
                    .mailS3MappingDtos(s3Mappings)
                    .serviceType(sendMailRequest.getType())
                    .build();

            // The purpose is the Base64 random key from above.
            final SendMailModel sendMailModel = SendMailModel.builder()
                    .email(secureMail)
                    .subject(sendMailRequest.getSubject())
                    .reference(sendMailRequest.getReference())
                    .purpose(purpose)
                    .build();

            return uploadEmail(sendMailModel, user.getJSessionId(), sendMailRequest.getLanguage());

        } catch (HttpClientErrorException e) {
            // chybu klienta (4xx) pozná volající
            throw e;
        } catch (Exception e) {

            // Any other failure prints its stack trace and is rethrown as ClickboxException with
            // only its message.
            e.printStackTrace();

            throw new ClickboxException(e.getMessage());
        }

    }

    /**
     * Downloads and decrypts the attachments of every inbox mail since lastCheck. Results are
     * keyed by mail reference, and each mail gets a list of reference-to-path entries. Each mail's
     * first mapping gets actDate as its service status, and all statuses are posted in one call at
     * the end. Any exception is logged and yields null, and in that case no status is posted.
     */
    @SuppressWarnings("unchecked")
    public Map<String, List<Map<String, Path>>> downloadInbox(final LoggedUserDto userDto, final LocalDateTime actDate,
                                                              final LocalDateTime lastCheck, final Path inboxPath, Map<String, String> inboxOverrides) {
        final List<SecureMailModel> inboxItems = new ArrayList<>();
        try {
            int startAt = 0;
            int maxResults = 500;
            List<SecureMailModel> inboxModels;
            // Pages of 500 are fetched until one is empty. A null lastCheck is replaced by a fixed
            // early date, so the whole inbox is listed.
            do {
                // Vypsání inboxu
                inboxModels = getMailsFromBox(userDto.getJSessionId(), EmailBox.INBOX.name(),
                        Objects.isNull(lastCheck) ? LocalDateTime.parse("1970-01-01T01:01:01") : lastCheck,
                        startAt, maxResults).getSecureMailModels();
                if (!inboxModels.isEmpty()) {
                    inboxItems.addAll(inboxModels);
                }
                startAt += maxResults;
            } while (!inboxModels.isEmpty());

            Map<String, List<Map<String, Path>>> attachmentsReferences = new HashMap<>();
            final List<MailUserMappingDto> updateMails = new ArrayList<>();

            inboxItems.forEach(secureMailModel -> {

                // Only the first mail-user mapping of each mail is updated, and it changes only in
                // memory until updateMailStatus runs.
                MailUserMappingDto mailUserMappingDto = secureMailModel.getSecureMail().getMailUserMappingDtos().get(0);
                mailUserMappingDto.setServiceStatus(actDate.toString());
                updateMails.add(mailUserMappingDto);

                // A mail without a session key makes decryptMail return null, and the following
                // getAttachments call then fails. That failure ends the method with null.
                MetaDataDto metaDataDto = decryptMail(
                        secureMailModel.getSessionKey().getCryptedSessionKey(),
                        secureMailModel.getSecureMail().getMetaData(),
                        userDto.getPrivateKey()
                );

                List<AttachmentDto> attachmentDtoList = metaDataDto.getAttachments();
                List<Map<String, Path>> attachmentsPath = new ArrayList<>();

                for (AttachmentDto attachment : attachmentDtoList) {

                    try {

                        String reference = attachment.getReference();

                        // The attachment reference is signed with the credential key and sent with
                        // the certificate fingerprint as headers, which the download request
                        // needs.
                        byte[] signatureFromReference = VxCrypto.encryptSignature(userDto.getCredentialKey(), reference.getBytes());
                        String signature = URLEncoder.encode(Base64.getEncoder().encodeToString(signatureFromReference), "UTF-8");

                        String fingerprint = javax.xml.bind.DatatypeConverter.printHexBinary(
                                VxCrypto.SHA1(Base64.getDecoder().decode(userDto.getWorkingCredentials())))
                                .toLowerCase();

                        HttpHeaders headers = new HttpHeaders();
                        headers.add("fingerprint", URLEncoder.encode(fingerprint, "UTF-8"));
                        headers.add("signature", signature);
                        headers.add("Accept", "*/*");

                        final HttpEntity<String> request = new HttpEntity(headers);

                        ResponseEntity<Resource> resourceResponseEntity = downloadAttachments(reference, userDto.getInstitutionUid(), request);

                        // The attachment key is fetched separately for each attachment by its
                        // reference and unwrapped with the user's private key.
                        byte[] key = VxCrypto.getDecryptedKey(
                                userDto.getPrivateKey(),
                                Base64.getDecoder().decode(getSessionKey(reference, userDto.getJSessionId()).getCryptedSessionKey())
                        );

                        // A null result means the signature check failed, and the attachment is
                        // skipped without error, unlike in downloadFilesFromMessage, which throws.
                        AttachmentsHeaders headerInformation = decryptHeader(resourceResponseEntity.getHeaders(), key, userDto.getJSessionId());
                        if (Objects.nonNull(headerInformation)) {
                            // The ciphertext goes to a temp file named after the reference, and
                            // the finally block removes it whether checking or decrypting succeeds
                            // or not.
                            Path path = Files.createTempFile("encrypted", reference);
                            try {
                                downloadFileFromS3(resourceResponseEntity, path);

                                // The checksum recomputed with the header's algorithm must equal
                                // the decrypted checksum text. If it does not, the attachment is
                                // skipped and no path is recorded.
                                boolean validated = new String(headerInformation.getDecryptedChecksum())
                                        .equals(checkSum(path.toFile(), headerInformation.getSignatureHashAlgorithm()));

                                if (validated) {

                                    // An AtomicReference is used because the lambda below may
                                    // replace the target directory, and a lambda can only capture
                                    // effectively final variables.
                                    AtomicReference<Path> newInboxPath = new AtomicReference<>();
                                    newInboxPath.set(inboxPath);

                                    // Prověřím jestli existuje přepsaný inbox path pro danýho odesílatele
                                    if (Objects.nonNull(inboxOverrides) && !inboxOverrides.isEmpty()) {
                                        // A sender whose mail address appears as a key in
                                        // inboxOverrides has its attachments written to the mapped
                                        // directory. Map keys are unique, so at most one entry
                                        // matches.
                                        inboxOverrides.forEach((sender, newInbox) -> {
                                            if (sender.equals(secureMailModel.getSecureMail().getSenderMail())) {
                                                newInboxPath.set(Paths.get(newInbox));
                                            }
                                        });
                                    }

                                    decryptFile(attachment, key, path, newInboxPath.get());

                                    // The recorded path is the chosen directory joined with the
                                    // metadata name, which is where decryptFile wrote the file.
                                    attachmentsPath.add(Collections.singletonMap(
                                            reference,
                                            Paths.get(newInboxPath.get().toString(), attachment.getName())));
                                }
                            } finally {
                                Files.deleteIfExists(path);
                            }
                        }
                    } catch (IOException e) {
                        throw new ClickboxException(e.getMessage());
                    }

                }
                attachmentsReferences.put(secureMailModel.getSecureMail().getReference(), attachmentsPath);
            });

            // Statuses are posted only after every mail has been processed, so an earlier
            // exception leaves all of them unposted.
            if (!updateMails.isEmpty()) updateMailStatus(updateMails, userDto.getJSessionId());
            return attachmentsReferences;
        } catch (Exception e) {
            // The exception message is logged and null is returned, so callers must treat null as
            // failure.
            logger.error("Chyba při stahování inboxu: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds a LoggedUserDto for the institution that lifeSdkService reports as logged in. It
     * returns null when there is none or its JWT token is empty. The token is used to log in,
     * which supplies the working certificate and the session id.
     */
    public LoggedUserDto createUserFromLoggedInstitution(final String institutionId, final String firstName, final String lastName, final String email) {

        LoggedInstitution loggedInstitution = lifeSdkService.getLoggedInstitution(institutionId);

        if (Objects.isNull(loggedInstitution))
            return null;

        if (!loggedInstitution.getJwtToken().isEmpty()) {
            ResponseEntity<LoginModel> loginModelResponseEntity = loginLifeUser(loggedInstitution.getJwtToken());

            // The credential and private keys are stored as Base64 PKCS#8 and the public key as
            // Base64 X.509, each decoded before the key object is built.
            byte[] credKey = Base64.getDecoder().decode(loggedInstitution.getCredentialKey().getBytes(StandardCharsets.UTF_8));
            ECPrivateKey credentialKey = VxCrypto.createECPrivateKey(credKey, "PKCS#8");

            byte[] privKey = Base64.getDecoder().decode(loggedInstitution.getPrivateKey().getBytes(StandardCharsets.UTF_8));
            ECPrivateKey privateKey = VxCrypto.createECPrivateKey(privKey, "PKCS#8");

            byte[] pubKey = Base64.getDecoder().decode(loggedInstitution.getPublicKey().getBytes(StandardCharsets.UTF_8));
            ECPublicKey publicKey = VxCrypto.createECPublicKey(pubKey, "X.509");

            return LoggedUserDto.builder()
                    .institutionUid(loggedInstitution.getInstitutionUid())
                    .firstName(firstName)
                    .lastName(lastName)
                    .publicKey(publicKey)
                    .privateKey(privateKey)
                    .credentialKey(credentialKey)
                    .email(email)
                    .workingCredentials(loginModelResponseEntity.getBody().getX509Certificate())
                    .jSessionId(Cookies.getCookieValue(loginModelResponseEntity.getHeaders().get("Set-Cookie"), "JSESSIONID"))
                    .build();
        }
        return null;
    }

    /**
     * Downloads and decrypts every attachment of a single mail into boxPath. It returns a
     * one-entry map from the mail reference to reference-to-path entries. Any failure, including a
     * bad signature or checksum, prints the stack trace and yields null.
     */
    @SuppressWarnings("unchecked")
    public Map<String, List<Map<String, Path>>> downloadFilesFromMessage(final Path boxPath, final LoggedUserDto userDto,
                                                                          final SecureMailModel secureMailModel) {
        try {

            Map<String, List<Map<String, Path>>> attachmentsReferences = new HashMap<>();
            final List<MailUserMappingDto> updateMails = new ArrayList<>();

            // The first mapping gets the current time as its service status only when it has none
            // yet, null or empty. A mail processed before is therefore not posted again.
            if (!secureMailModel.getSecureMail().getMailUserMappingDtos().isEmpty()) {

                MailUserMappingDto mailUserMappingDto = secureMailModel.getSecureMail().getMailUserMappingDtos().get(0);
                if (Objects.isNull(mailUserMappingDto.getServiceStatus())) {
                    mailUserMappingDto.setServiceStatus(LocalDateTime.now().toString());
                    updateMails.add(mailUserMappingDto);

                } else if (mailUserMappingDto.getServiceStatus().isEmpty()) {
                    mailUserMappingDto.setServiceStatus(LocalDateTime.now().toString());
                    updateMails.add(mailUserMappingDto);
                }

            }

            MetaDataDto metaDataDto = decryptMail(
                    secureMailModel.getSessionKey().getCryptedSessionKey(),
                    secureMailModel.getSecureMail().getMetaData(),
                    userDto.getPrivateKey()
            );

            List<AttachmentDto> attachmentDtoList = metaDataDto.getAttachments();
            List<Map<String, Path>> attachmentsPath = new ArrayList<>();

            for (AttachmentDto attachment : attachmentDtoList) {

                String reference = attachment.getReference();

                byte[] signatureFromReference = VxCrypto.encryptSignature(userDto.getCredentialKey(), reference.getBytes());
                String signature = URLEncoder.encode(Base64.getEncoder().encodeToString(signatureFromReference), "UTF-8");

                String fingerprint = javax.xml.bind.DatatypeConverter.printHexBinary(
                        VxCrypto.SHA1(Base64.getDecoder().decode(userDto.getWorkingCredentials())))
                        .toLowerCase();

                HttpHeaders headers = new HttpHeaders();
                headers.add("fingerprint", URLEncoder.encode(fingerprint, "UTF-8"));
                headers.add("signature", signature);
                headers.add("Accept", "*/*");
    
                final HttpEntity<String> request = new HttpEntity(headers);
    
                ResponseEntity<Resource> resourceResponseEntity = downloadAttachments(reference, userDto.getInstitutionUid(), request);
    
                byte[] key = VxCrypto.getDecryptedKey(
                        userDto.getPrivateKey(),
                        Base64.getDecoder().decode(getSessionKey(reference, userDto.getJSessionId()).getCryptedSessionKey())
                );

                // An attachment whose key unwraps to null is skipped and gets no path entry.
                if (Objects.nonNull(key)) {
                    AttachmentsHeaders headerInformation = decryptHeader(resourceResponseEntity.getHeaders(), key, userDto.getJSessionId());
                    Path path = Files.createTempFile("encrypted", reference);
                    try {
                        downloadFileFromS3(resourceResponseEntity, path);
                        // Unlike downloadInbox, a failed signature check or checksum mismatch
                        // throws here, so the whole call returns null. The temp file is still
                        // deleted by the finally block.
                        if (Objects.isNull(headerInformation) || !new String(headerInformation.getDecryptedChecksum())
                                .equals(checkSum(path.toFile(), headerInformation.getSignatureHashAlgorithm())))
                            throw new ClickboxException("Neplatný podpis nebo kontrolní součet přílohy: " + attachment.getName());
                        decryptFile(attachment, key, path, boxPath);
                    } finally {
                        Files.deleteIfExists(path);
                    }
    
                    // The entry is added after decryption, so its path points to the file
                    // decryptFile wrote under the metadata name.
                    attachmentsPath.add(Collections.singletonMap(reference, Paths.get(boxPath.toString(), attachment.getName())));
                }
            }
            attachmentsReferences.put(secureMailModel.getSecureMail().getReference(), attachmentsPath);

            if (!updateMails.isEmpty())
                updateMailStatus(updateMails, userDto.getJSessionId());

            return attachmentsReferences;


        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Works like downloadFilesFromMessage for an outbox mail. The caller passes metadata already
     * decrypted, so only the attachment keys are fetched and unwrapped here. Files go to
     * inboxPath, and any failure yields null.
     */
    @SuppressWarnings("unchecked")
    public Map<String, List<Map<String, Path>>> downloadFilesFromOutboxMessage(final Path inboxPath, final LoggedUserDto userDto,
                                                                                         final SecureMailDto secureMailDto, final MetaDataDto metaDataDto) {
        try {

            Map<String, List<Map<String, Path>>> attachmentsReferences = new HashMap<>();
            final List<MailUserMappingDto> updateMails = new ArrayList<>();

            if (!secureMailDto.getMailUserMappingDtos().isEmpty()) {

                MailUserMappingDto mailUserMappingDto = secureMailDto.getMailUserMappingDtos().get(0);
                if (Objects.isNull(mailUserMappingDto.getServiceStatus())) {
                    mailUserMappingDto.setServiceStatus(LocalDateTime.now().toString());
                    updateMails.add(mailUserMappingDto);
                } else if (mailUserMappingDto.getServiceStatus().isEmpty()) {
                    mailUserMappingDto.setServiceStatus(LocalDateTime.now().toString());
                    updateMails.add(mailUserMappingDto);
                }
            }

            // The attachment list comes from the caller's metadata, which must not be null.
            List<AttachmentDto> attachmentDtoList = metaDataDto.getAttachments();
            List<Map<String, Path>> attachmentsPath = new ArrayList<>();

            for (AttachmentDto attachment : attachmentDtoList) {

                String reference = attachment.getReference();

                byte[] signatureFromReference = VxCrypto.encryptSignature(userDto.getCredentialKey(), reference.getBytes());
                String signature = URLEncoder.encode(Base64.getEncoder().encodeToString(signatureFromReference), "UTF-8");

                String fingerprint = javax.xml.bind.DatatypeConverter.printHexBinary(
                        VxCrypto.SHA1(Base64.getDecoder().decode(userDto.getWorkingCredentials())))
                        .toLowerCase();

                HttpHeaders headers = new HttpHeaders();
                headers.add("fingerprint", URLEncoder.encode(fingerprint, "UTF-8"));
                headers.add("signature", signature);
                headers.add("Accept", "*/*");

                final HttpEntity<String> request = new HttpEntity(headers);

                ResponseEntity<Resource> resourceResponseEntity = downloadAttachments(reference, userDto.getInstitutionUid(), request);

                byte[] key = VxCrypto.getDecryptedKey(
                        userDto.getPrivateKey(),
                        Base64.getDecoder().decode(getSessionKey(reference, userDto.getJSessionId()).getCryptedSessionKey())
                );

                // Same skip, verify, decrypt and clean-up sequence as in downloadFilesFromMessage.
                if (Objects.nonNull(key)) {
                    AttachmentsHeaders headerInformation = decryptHeader(resourceResponseEntity.getHeaders(), key, userDto.getJSessionId());
                    Path path = Files.createTempFile("encrypted", reference);
                    try {
                        downloadFileFromS3(resourceResponseEntity, path);
                        if (Objects.isNull(headerInformation) || !new String(headerInformation.getDecryptedChecksum())
                                .equals(checkSum(path.toFile(), headerInformation.getSignatureHashAlgorithm())))
                            throw new ClickboxException("Neplatný podpis nebo kontrolní součet přílohy: " + attachment.getName());
                        decryptFile(attachment, key, path, inboxPath);
                    } finally {
                        Files.deleteIfExists(path);
                    }

                    attachmentsPath.add(Collections.singletonMap(reference, Paths.get(inboxPath.toString(), attachment.getName())));
                }
            }
            // The result is keyed by the outbox mail's own reference.
            attachmentsReferences.put(secureMailDto.getReference(), attachmentsPath);

            if (!updateMails.isEmpty()) updateMailStatus(updateMails, userDto.getJSessionId());

            return attachmentsReferences;


        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Rebuilds the attachment headers from a download response and checks them. It returns them
     * only when the signature verifies against the checksum under the signer's public key, and
     * null otherwise.
     */
    private AttachmentsHeaders decryptHeader(HttpHeaders headers, byte[] key, final String jSessionId) {

        AttachmentsHeaders attachmentHeaders = new AttachmentsHeaders();
        // The encrypted checksum, serial number and signature are read with the hash algorithm
        // name, which is kept in plain form.
        attachmentHeaders.setEncryptedChecksum(headers.getFirst("encryptedChecksum"));
        attachmentHeaders.setEncryptedEjbcaSN(headers.getFirst("encryptedEjbcaSN"));
        attachmentHeaders.setEncryptedSignature(headers.getFirst("encryptedSignature"));
        attachmentHeaders.setSignatureHashAlgorithm(headers.getFirst("signatureHashAlgorithm"));

        // Each value is decrypted with the attachment key that the caller unwrapped from the
        // session key.
        attachmentHeaders.setDecryptedChecksum(AttachmentsHeaders.decryptString(key, attachmentHeaders.getEncryptedChecksum()));
        attachmentHeaders.setDecryptedEjbcaSN(AttachmentsHeaders.decryptString(key, attachmentHeaders.getEncryptedEjbcaSN()));
        attachmentHeaders.setDecryptedSignature(AttachmentsHeaders.decryptString(key, attachmentHeaders.getEncryptedSignature()));

        // The decrypted serial number selects the signer's public key on the server, at the cost
        // of one extra request for each attachment.
        ECPublicKey ecPublicKey = getWorkingCredentialPublicKey(attachmentHeaders.getDecryptedEjbcaSN(), jSessionId);

        // The signature must match the decrypted checksum. The callers then compare that checksum
        // with one recomputed over the downloaded file.
        if (VxCrypto.verifyData(attachmentHeaders.getDecryptedSignature(), ecPublicKey, attachmentHeaders.getDecryptedChecksum())) {
            return attachmentHeaders;
        } else {
            return null;
        }
    }

}

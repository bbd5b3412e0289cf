/*
 * REST client whose base, file-transfer and NCC addresses all resolve to one of two fixed hosts
 * chosen by the test flag. Every call therefore targets the same service, whether it goes direct
 * or through the central-server tunnel in RestApi. Plain JSON requests go through exchangeEntity
 * and attachment downloads through exchangeEntityAttachments, while deposit calls the lower-level
 * exchange itself so its own headers survive. Uploads take two steps: createHttpEntityForUpload
 * builds the entity and deposit sends it.
 */
package com.cz.cgm.clickboxapi.nevil;

import com.cz.cgm.clickboxapi.nevil.dto.DataResponses;
import com.cz.cgm.clickboxapi.nevil.dto.DepositDataRequest;
import com.cz.cgm.clickboxapi.nevil.dto.LifeActivationKeyDto;
import com.cz.cgm.clickboxapi.nevil.dto.SapReplacesRequest;
import com.cz.cgm.clickboxapi.nevil.dto.SapReplacesResponse;
import com.cz.cgm.clickboxapi.nevil.dto.StoredDataSnapshots;
import com.cz.cgm.clickboxapi.restapi.RestApi;
import com.cz.cgm.clickboxapi.restapi.util.RestApiOperation;

import java.util.Objects;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Klient zákaznického centra NevilCC (smlouvy, tarify, zákaznická data).
 */
public class NevilCCRestApiService extends RestApi {

    private static final String NCC_URL_TEST = "https://staging.ncc.example/ncc/rest";
    private static final String NCC_URL_PROD = "https://ncc.example/ncc/rest";

    public NevilCCRestApiService(boolean isTestServer, String centralServer, RestTemplate restTemplate, boolean unused) {
        super(isTestServer, centralServer, restTemplate);
    }

    @Override
    protected String getBaseUrl(boolean isTestServer) {
        return getNCCBaseUrl(isTestServer);
    }

    @Override
    protected String getSecureFileTransferUrl(boolean isTestServer) {
        return getNCCBaseUrl(isTestServer);
    }

    @Override
    protected String getNCCBaseUrl(boolean isTestServer) {
        return isTestServer ? NCC_URL_TEST : NCC_URL_PROD;
    }

    private <R> ResponseEntity<R> get(String url, Class<R> responseType) {
        // Shared GET helper; GET is not PUT, so when tunnelled these calls use CENTRAL_REQUEST.
        return exchangeEntity(RestApiOperation.<R>builder().httpMethod(HttpMethod.GET).url(url).responseType(responseType).build());
    }

    public ResponseEntity<String> serverStatus() {
        return get("/status", String.class);
    }

    public ResponseEntity<String> moduleAlive() {
        return get("/module-alive", String.class);
    }

    public ResponseEntity<String> customerData(String corporateAccountSapId, String[] types) {
        // The types array is joined into one comma-separated query parameter: {"A", "B"} becomes
        // types=A,B, and an empty array yields an empty value.
        return exchangeEntity(RestApiOperation.<String>builder()
                .httpMethod(HttpMethod.GET)
                .url(String.format("/customer-data/%s", corporateAccountSapId))
                .requestParam("types", String.join(",", types))
                .responseType(String.class)
                .build());
    }

    public ResponseEntity<StoredDataSnapshots> fetchSnapshots(String sapId, String dataType) {
        return get(String.format("/data/%s/%s/snapshots", sapId, dataType), StoredDataSnapshots.class);
    }

    public ResponseEntity<DataResponses> dataResponses(String sapId) {
        return get(String.format("/data/%s/responses", sapId), DataResponses.class);
    }

    /** ZIP s přílohami odpovědi guid; položky se jmenují podle id uložených dat. */
    public ResponseEntity<Resource> attachmentFiles(String sapId, String guid) {
        // HttpEntity.EMPTY carries no headers, so unlike exchangeEntity no JSON content type is
        // sent; as a GET this goes to CENTRAL_REQUEST_FILE when tunnelled.
        return exchangeEntityAttachments(RestApiOperation.<Resource>builder()
                .httpMethod(HttpMethod.GET)
                .url(String.format("/data/responses/%s/attachments", guid))
                .responseType(Resource.class)
                .build(), HttpEntity.EMPTY);
    }

    /** Multipart s částmi request (JSON) a file; bez souboru jen JSON požadavek. */
    public HttpEntity<?> createHttpEntityForUpload(DepositDataRequest depositDataRequest, String fileName, byte[] file) {
        HttpHeaders headers = new HttpHeaders();
        // A null file means a plain JSON body; an empty but non-null array still produces a
        // multipart request.
        if (Objects.isNull(file)) {
            headers.setContentType(MediaType.APPLICATION_JSON);
            return new HttpEntity<>(depositDataRequest, headers);
        }
        // The request part gets its own JSON header so the multipart writer serialises that object
        // as JSON inside the form.
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("request", new HttpEntity<>(depositDataRequest, requestHeaders));
        // ByteArrayResource reports no file name, and without one the part's Content-Disposition
        // carries no filename; the anonymous subclass supplies fileName.
        body.add("file", new ByteArrayResource(file) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return new HttpEntity<>(body, headers);
    }

    public ResponseEntity<String> deposit(HttpEntity<?> httpEntity) {
        // The mode is read back from the entity's content type; a JSON or missing content type
        // counts as not multipart.
        boolean multipart = MediaType.MULTIPART_FORM_DATA.equalsTypeAndSubtype(httpEntity.getHeaders().getContentType());
        // Calls exchange directly so the entity's own headers are kept, including the multipart
        // type; multipart deposits use CENTRAL_REQUEST_FILE_PUT, which the central server receives
        // as POST, the same as the method itself.
        return exchange(RestApiOperation.<String>builder().httpMethod(HttpMethod.POST).url("/data/deposit").responseType(String.class).build(),
                getNCCBaseUrl(isTestServer), httpEntity, multipart ? CENTRAL_REQUEST_FILE_PUT : CENTRAL_REQUEST);
    }

    public ResponseEntity<SapReplacesResponse> loadSapReplaces(SapReplacesRequest sapReplacesRequest) {
        // Like getActivationKey, this is a POST with a JSON body through exchangeEntity, tunnelled
        // via CENTRAL_REQUEST.
        return exchangeEntity(RestApiOperation.<SapReplacesResponse>builder()
                .httpMethod(HttpMethod.POST)
                .url("/sap-replaces")
                .requestBody(sapReplacesRequest)
                .responseType(SapReplacesResponse.class)
                .build());
    }

    public ResponseEntity<String> getActivationKeyStatusReport() {
        return get("/life/activation-key/status-report", String.class);
    }

    public ResponseEntity<String> getActivationKey(LifeActivationKeyDto lifeActivationKeyDto) {
        return exchangeEntity(RestApiOperation.<String>builder()
                .httpMethod(HttpMethod.POST)
                .url("/life/activation-key")
                .requestBody(lifeActivationKeyDto)
                .responseType(String.class)
                .build());
    }
}

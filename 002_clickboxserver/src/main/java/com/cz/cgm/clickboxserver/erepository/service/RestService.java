/*
 * Sends file content to and from the repository's REST endpoint through one shared RestTemplate.
 * addFile and getFile build the request headers and query parameters, then go through upload or
 * download to exchangeEntity. exchangeEntity turns the operation into a URI with pre-encoded query
 * values and performs the call. Server-side 5xx errors are wrapped in ClickboxException. saveFile
 * streams a downloaded body to disk and is used after getFile.
 */
package com.cz.cgm.clickboxserver.erepository.service;

import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxapi.restapi.util.RestApiOperation;
import com.cz.cgm.clickboxserver.core.ServerUtils;
import com.cz.cgm.clickboxserver.erepository.dto.FileIdentifierDto;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.WinHttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

public class RestService {

    private static final Logger logger = LoggerFactory.getLogger(RestService.class);

    /**
     * All operations resolve against this base, with the operation path "/file" appended to it.
     */
    private static final String REST_ENDPOINT_URL = "http://127.0.0.1:12377/erepository/erepository-1/WA/rest";

    /**
     * Built once per RestService and shared by all its calls; see createRestTemplateWithAuth for
     * how the HTTP client is chosen.
     */
    private final RestTemplate restTemplate = createRestTemplateWithAuth();

    public ResponseEntity<FileIdentifierDto> addFile(Path file, HttpHeaders httpHeaders, String metadata) {
        try {
            // The whole file is read into memory and sent as the PUT body.
            HttpEntity<byte[]> httpRequestEntity = new HttpEntity<>(ServerUtils.readFileToByteArray(file), createHeaders(httpHeaders));

            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("metadata", metadata);

            ResponseEntity<String> response = upload(httpRequestEntity, requestParams);

            ObjectMapper mapper = new XmlMapper();
            // The repository replies in XML, which is parsed directly into the DTO; any exception
            // along the way, including parse errors, becomes a ClickboxException.
            FileIdentifierDto fileIdentifierDto = mapper.readValue(response.getBody(), FileIdentifierDto.class);

            return new ResponseEntity<FileIdentifierDto>(fileIdentifierDto, response.getStatusCode());

        } catch (Exception e) {
            e.printStackTrace();
            logger.error("addFile - " + e.getMessage());
            throw new ClickboxException(e.getMessage());
        }

    }

    /**
     * Only the repository and file ID are used to locate the content; the extension plays no part
     * in the request.
     */
    public ResponseEntity<Resource> getFile(FileIdentifierDto fileIdentifierDto, HttpHeaders httpHeaders) {

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("repo", fileIdentifierDto.getRepository());
        requestParams.put("file", fileIdentifierDto.getFileId());

        HttpEntity<String> httpRequestEntity = new HttpEntity<>(createHeaders(httpHeaders));

        return download(httpRequestEntity, requestParams);
    }

    public void saveFile(ResponseEntity<Resource> response, Path targetPath) {

        // Both streams are closed by try-with-resources, and an existing file at the target path
        // is overwritten.
        try (InputStream inputStream = response.getBody().getInputStream();
             FileOutputStream fileOutputStream = new FileOutputStream(targetPath.toFile())) {

            int read;
            byte[] bytes = new byte[4096];
            // read returns -1 only at end of stream, so each chunk of up to 4096 bytes is written
            // exactly as many bytes as were read.
            while ((read = inputStream.read(bytes)) > -1) {
                fileOutputStream.write(bytes, 0, read);
                fileOutputStream.flush();
            }
        } catch (IOException e) {
            logger.error("saveFile - " + e.getMessage());
            throw new ClickboxException(e.getMessage());
        }
    }

    private ResponseEntity<String> upload(HttpEntity<byte[]> requestEntity, Map<String, String> requestParams) {
        // The metadata travels as a query parameter, so it is percent-encoded in uri before it
        // joins the URL.
        return exchangeEntity
                (RestApiOperation.<String>builder()
                        .httpMethod(HttpMethod.PUT)
                        .url("/file")
                        .responseType(String.class)
                        .requestParams(requestParams)
                        .build(), requestEntity);
    }

    private ResponseEntity<Resource> download(HttpEntity<String> requestEntity, Map<String, String> requestParams) {
        return exchangeEntity
                (RestApiOperation.<Resource>builder()
                        .httpMethod(HttpMethod.GET)
                        .url("/file")
                        .responseType(Resource.class)
                        .requestParams(requestParams)
                        .build(), requestEntity);
    }

    /**
     * Only HttpServerErrorException (5xx) is caught here, with its response body logged and put
     * into the message; 4xx errors from RestTemplate pass through unchanged.
     */
    protected <R> ResponseEntity<R> exchangeEntity(RestApiOperation<R> restApiOperation, HttpEntity httpRequestEntity) {
        try {
            return restTemplate.exchange(uri(restApiOperation, REST_ENDPOINT_URL), restApiOperation.getHttpMethod(), httpRequestEntity, restApiOperation.getResponseType());
        } catch (HttpServerErrorException e) {
            logger.error(e.getResponseBodyAsString());
            throw new ClickboxException("Error while calling REST API: %s", e, e.getResponseBodyAsString());
        }
    }

    protected URI uri(RestApiOperation restApiOperation, String url) {
        MultiValueMap<String, String> requestParams = restApiOperation.requestParamsAsMultiValueMap();
        // Each value is encoded in full, so "a b&c" becomes "a%20b%26c", and an ampersand cannot
        // split one parameter into two.
        requestParams.forEach((name, values) -> values.replaceAll(value -> UriUtils.encode(value, StandardCharsets.UTF_8)));
        // build(true) declares the parts already encoded, which prevents the percent signs
        // produced above from being encoded a second time.
        return UriComponentsBuilder
                .fromUriString(url)
                .path(restApiOperation.getUrl())
                .uriVariables(restApiOperation.getPathVariables())
                .queryParams(requestParams)
                .build(true)
                .toUri();
    }

    private HttpHeaders createHeaders(HttpHeaders httpHeaders) {
        HttpHeaders headers = new HttpHeaders();

        // The client machine header is passed through when the caller sent one; otherwise this
        // server's own machine name stands in for it.
        String clientMachine = httpHeaders.getFirst("X-CGM-CLIENTMACHINE");

        if (Objects.isNull(clientMachine)) {
            clientMachine = ServerUtils.getMachineName();
        }

        // Only Accept, the two AIS headers and the client machine header are forwarded; the
        // caller's other headers are dropped.
        headers.add("Accept", MediaType.ALL_VALUE);
        headers.add("X-CGM-AISTYPE", httpHeaders.getFirst("X-CGM-AISTYPE"));
        headers.add("X-CGM-AISURL", httpHeaders.getFirst("X-CGM-AISURL"));
        headers.add("X-CGM-CLIENTMACHINE", clientMachine);

        return headers;
    }

    private RestTemplate createRestTemplateWithAuth() {
        // WinHttpClients.createDefault can use the current Windows user's integrated
        // authentication when the platform supports it, which is how the repository calls
        // authenticate without explicit credentials.
        CloseableHttpClient httpClient = WinHttpClients.createDefault();

        final HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        requestFactory.setHttpClient(httpClient);

        return new RestTemplate(requestFactory);

    }
}

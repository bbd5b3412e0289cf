/*
 * Base for REST clients that either call the remote service directly or, when a central server
 * address is set, wrap every call in a request to that server with the real target carried in
 * headers. Subclasses supply three base URLs. exchangeEntity builds a JSON entity against
 * getBaseUrl, and exchangeEntityAttachments passes a caller's entity against
 * getSecureFileTransferUrl. Both funnel into exchange, which builds the URI, picks the route and
 * maps HTTP errors. The test flag, central server and RestTemplate are fixed at construction and
 * shared by all calls.
 */
package com.cz.cgm.clickboxapi.restapi;

import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxapi.restapi.util.RestApiOperation;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * REST klient vzdálené služby. Je-li zadán centrální server (ereceptServerUrl), jde volání přes jeho tunel
 * /clickbox/central-request*; cílovou adresu a metodu nesou hlavičky X-Central-Target-Url a X-Central-Target-Method.
 */
public abstract class RestApi {

    public static final String CENTRAL_TARGET_URL = "X-Central-Target-Url";
    public static final String CENTRAL_TARGET_METHOD = "X-Central-Target-Method";

    protected static final String CENTRAL_REQUEST = "/central-request";
    protected static final String CENTRAL_REQUEST_PUT = "/central-request-put";
    protected static final String CENTRAL_REQUEST_FILE = "/central-request-file";
    protected static final String CENTRAL_REQUEST_FILE_PUT = "/central-request-file-put";

    private static final Logger logger = LoggerFactory.getLogger(RestApi.class);

    protected final boolean isTestServer;
    protected final String centralServer;
    protected final RestTemplate restTemplate;

    /**
     * Both short constructors leave the central server null, so their calls always go straight to
     * the target.
     */
    public RestApi(boolean isTestServer) {
        this(isTestServer, null, new RestTemplate());
    }

    public RestApi(boolean isTestServer, String proxyConfig) {
        this(isTestServer, null, createRestTemplate(proxyConfig));
    }

    public RestApi(boolean isTestServer, String centralServer, RestTemplate restTemplate) {
        this.isTestServer = isTestServer;
        this.centralServer = centralServer;
        this.restTemplate = restTemplate;
    }

    protected abstract String getBaseUrl(boolean isTestServer);

    protected abstract String getSecureFileTransferUrl(boolean isTestServer);

    protected abstract String getNCCBaseUrl(boolean isTestServer);

    public <R> R exchange(RestApiOperation<R> restApiOperation) {
        return exchangeEntity(restApiOperation).getBody();
    }

    public <R> ResponseEntity<R> exchangeEntity(RestApiOperation<R> restApiOperation) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Operation headers are applied after the default, and set replaces values, so an
        // operation can override the JSON content type.
        restApiOperation.getHttpHeaders().forEach(headers::set);
        // PUT selects CENTRAL_REQUEST_PUT and every other method CENTRAL_REQUEST; the choice only
        // matters when a central server is set.
        return exchange(restApiOperation, getBaseUrl(isTestServer), new HttpEntity<>(restApiOperation.getRequestBody(), headers),
                HttpMethod.PUT.equals(restApiOperation.getHttpMethod()) ? CENTRAL_REQUEST_PUT : CENTRAL_REQUEST);
    }

    public <R> ResponseEntity<R> exchangeEntityAttachments(RestApiOperation<R> restApiOperation, HttpEntity<?> httpEntity) {
        return exchange(restApiOperation, getSecureFileTransferUrl(isTestServer), httpEntity,
                HttpMethod.PUT.equals(restApiOperation.getHttpMethod()) ? CENTRAL_REQUEST_FILE_PUT : CENTRAL_REQUEST_FILE);
    }

    /** Sends the entity to baseUrl + operation url (+ request params), directly or through the central server's centralPath. */
    protected <R> ResponseEntity<R> exchange(RestApiOperation<R> restApiOperation, String baseUrl, HttpEntity<?> httpEntity, String centralPath) {
        // The operation url is appended as a path to baseUrl, its placeholders are filled from the
        // path variables, and request params become the query string.
        URI target = UriComponentsBuilder.fromUriString(baseUrl)
                .path(restApiOperation.getUrl())
                .uriVariables(restApiOperation.getPathVariables())
                .queryParams(restApiOperation.requestParamsAsMultiValueMap())
                .build()
                .toUri();
        HttpMethod method = restApiOperation.getHttpMethod();
        try {
            // A null or empty centralServer sends to the target itself, and the centralPath
            // argument is then ignored.
            if (Objects.isNull(centralServer) || centralServer.isEmpty()) {
                return restTemplate.exchange(target, method, httpEntity, restApiOperation.getResponseType());
            }
            HttpHeaders headers = new HttpHeaders();
            // The caller's headers are copied first, so the content type and any operation headers
            // reach the central server along with the target URL and method.
            headers.putAll(httpEntity.getHeaders());
            headers.set(CENTRAL_TARGET_URL, target.toString());
            headers.set(CENTRAL_TARGET_METHOD, method.name());
            // Every path ending in "-put" is sent as POST, with the real method carried in
            // X-Central-Target-Method. A PUT via exchangeEntity goes to
            // /clickbox/central-request-put as POST, while a GET goes to /clickbox/central-request
            // as GET.
            HttpMethod centralMethod = centralPath.endsWith("-put") ? HttpMethod.POST : method;
            return restTemplate.exchange(URI.create(centralServer + "/clickbox" + centralPath), centralMethod,
                    new HttpEntity<>(httpEntity.getBody(), headers), restApiOperation.getResponseType());
        } catch (HttpServerErrorException e) {
            logger.error(e.getResponseBodyAsString());
            throw new ClickboxException("Error while calling REST API: %s", e, e.getResponseBodyAsString());
        } catch (HttpClientErrorException e) {
            throw new HttpClientErrorException(e.getStatusCode(), e.getStatusText(), e.getResponseHeaders(),
                    e.getResponseBodyAsByteArray(), null);
        }
    }

    /** RestTemplate through the HTTP proxy given as URI (httpsProxy of the core config), or direct when empty. */
    protected static RestTemplate createRestTemplate(String proxyConfig) {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        if (Objects.nonNull(proxyConfig) && !proxyConfig.isEmpty()) {
            URI proxy = URI.create(proxyConfig);
            // A proxy URI without an explicit port gives getPort() -1, which InetSocketAddress
            // rejects with IllegalArgumentException.
            requestFactory.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort())));
        }
        return new RestTemplate(requestFactory);
    }
}

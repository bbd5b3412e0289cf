/*
 * Sends an institution-properties update either to the local ClickboxService or to a central
 * server. An empty central URL selects the local path. Otherwise a JSON POST goes to the central
 * server's institution-properties-update endpoint, using a RestTemplate built for the given proxy
 * name and headers assembled from the incoming request.
 */
package com.cz.cgm.clickboxserver.async;

import com.cz.cgm.clickboxapi.restapi.util.AuthHeaders;
import com.cz.cgm.clickboxserver.service.ClickboxService;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class AsyncPropertiesUpdate {

    public ResponseEntity<String> institutionPropertiesUpdate(Map<String, Object> institutionProperties, Map<String, Object> headers,
                                                              ClickboxService clickboxService, String proxyName, String centralServerUrl,
                                                              String serverId) {

        // centralServerUrl must be non-null; only the empty string selects the local update.
        if (centralServerUrl.isEmpty()) {
            return clickboxService.updateClickboxInstitutionProperties(institutionProperties, serverId);
        }

        HttpHeaders httpHeaders = createHeaders(headers, centralServerUrl);

        return callCentralInstitutionPropertiesUpdate(institutionProperties, httpHeaders, proxyName, centralServerUrl);
    }

    protected ResponseEntity<String> callCentralInstitutionPropertiesUpdate(Map<String, Object> institutionProperties, HttpHeaders httpHeaders,
                                                                            String proxyName, String centralServerUrl) {
        // A new RestTemplate is created on every call.
        RestTemplate template = ClickboxService.createRestTemplate(proxyName);

        RequestEntity<Map<String, Object>> requestEntity = new RequestEntity<>(institutionProperties, httpHeaders, HttpMethod.POST,
                URI.create(centralServerUrl + "/clickbox/institution-properties-update").normalize());

        return template.exchange(requestEntity, String.class);
    }

    static HttpHeaders createHeaders(Map<String, Object> headers, String centralApiUrl) {

        // X-CGM-INVOKE takes precedence over Invoke; if both are absent, the header is sent as the
        // text "null".
        Object invoke = headers.get("X-CGM-INVOKE");

        if (Objects.isNull(invoke)) {
            invoke = headers.get("Invoke");
        }

        HttpHeaders httpHeaders = new HttpHeaders();
        // Host is set to the central URL's host name only, without its port.
        httpHeaders.set(HttpHeaders.HOST, URI.create(centralApiUrl).getHost());
        // The Authorization value comes from AuthHeaders, not from the incoming headers.
        httpHeaders.set(HttpHeaders.AUTHORIZATION, AuthHeaders.getAuthToken());
        httpHeaders.set(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE);
        httpHeaders.set(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
        httpHeaders.set("Invoke", String.valueOf(invoke));
        // A missing X-CGM-AISURL or X-CGM-AISTYPE is likewise forwarded as "null".
        httpHeaders.set("X-CGM-AISURL", String.valueOf(headers.get("X-CGM-AISURL")));
        httpHeaders.set("X-CGM-AISTYPE", String.valueOf(headers.get("X-CGM-AISTYPE")));
        return httpHeaders;
    }

}

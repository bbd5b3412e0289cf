/*
 * Registers an institution either on this server, when the central server URL is empty, or by
 * POSTing its properties to the central server's institution-register endpoint. Only a 2xx answer
 * goes further. Its body then updates the repository's institution data and becomes the
 * registration summary returned to the caller. Any other answer is returned unchanged.
 */
package com.cz.cgm.clickboxserver.async;

import com.cz.cgm.clickboxserver.service.ClickboxService;

import java.net.URI;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class AsyncRegistration {

    private static final Logger logger = LoggerFactory.getLogger(AsyncRegistration.class);

    public ResponseEntity institutionRegistration(Map<String, Object> institutionProperties, Map<String, Object> headers,
                                                  ClickboxService clickboxService, String proxyName, String centralServerUrl) {

        HttpHeaders httpHeaders = new HttpHeaders();
        // Header values are stringified, so a null value becomes the text null, and set keeps one
        // value per name.
        headers.forEach((k, v) -> httpHeaders.set(k, String.valueOf(v)));

        ResponseEntity response;
        // An empty URL selects local registration. The central call uses headers built by
        // AsyncPropertiesUpdate.createHeaders instead of the local ones.
        if (centralServerUrl.isEmpty()) {
            response = clickboxService.institutionRegistration(institutionProperties, httpHeaders);
        } else {
            response = callCentralInstitutionRegistration(institutionProperties, AsyncPropertiesUpdate.createHeaders(headers, centralServerUrl), proxyName, centralServerUrl);
        }

        // neúspěšný požadavek se vrací beze změny (503 = opakovat později)
        if (!response.getStatusCode().is2xxSuccessful()) {
            return response;
        }
        clickboxService.updateRepositoryInstitutionData(response.getBody(), httpHeaders);
        return clickboxService.createRegistrationSummary(response.getBody());
    }

    protected ResponseEntity<String> callCentralInstitutionRegistration(Map<String, Object> institutionProperties, HttpHeaders httpHeaders,
                                                                        String proxyName, String centralServerUrl) {
        // A RestTemplate is built on every call for the given proxy name.
        RestTemplate template = ClickboxService.createRestTemplate(proxyName);

        RequestEntity<Map<String, Object>> requestEntity = new RequestEntity<>(institutionProperties, httpHeaders, HttpMethod.POST,
                URI.create(centralServerUrl + "/clickbox/institution-register").normalize());
        try {
            return template.exchange(requestEntity, String.class);
        } catch (HttpStatusCodeException e) {
            // HTTP errors from the central server keep their status and body, so the caller sees
            // the reason.
            return new ResponseEntity<>(e.getResponseBodyAsString(), e.getStatusCode());
        } catch (RestClientException e) {
            logger.error("institutionRegistration - centrální server není dostupný: " + e.getMessage());
            // A connection failure becomes 503 with an error map, which institutionRegistration
            // passes back unchanged.
            return new ResponseEntity(Collections.singletonMap("error", "Centrální server není dostupný"), HttpStatus.SERVICE_UNAVAILABLE);
        }
    }
}

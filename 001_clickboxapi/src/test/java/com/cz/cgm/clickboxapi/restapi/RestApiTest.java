/*
 * Tests how ClickboxRestApiService builds HTTP requests, using a MockRestServiceServer bound to
 * the RestTemplate it is given. When built with "" or null as central server, calls go straight to
 * the service URLs, with the session sent as a JSESSIONID cookie. Client errors then surface as a
 * plain HttpClientErrorException. With a central server, each call is tunnelled to a
 * central-request endpoint, and the real URL and method travel in headers.
 */
package com.cz.cgm.clickboxapi.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyDto;
import com.cz.cgm.clickboxapi.restapi.util.RestApiOperation;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

class RestApiTest {

    private static final String BASE = "https://staging.securemail.example/clickbox/rest";
    private static final String FILES = "https://staging.securemail.example/securefiletransfer/rest/service";

    private final RestTemplate restTemplate = new RestTemplate();
    /**
     * Bound to the same RestTemplate that is handed to the service, so every request the service
     * sends must match these expectations in the order declared.
     */
    private final MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();

    /**
     * Builds the service around the shared RestTemplate with the given central server URL.
     */
    private ClickboxRestApiService cras(String centralServer) {
        return new ClickboxRestApiService(new ShellService(new ConcurrentHashMap<>(), true), true, centralServer, restTemplate, null);
    }

    @Test
    void directCallWithParamsAndClientErrorAsPlainException() {
        // The reference value is inserted unencoded, so r1&reference=r2 becomes two reference
        // parameters.
        server.expect(requestTo(BASE + "/mail?reference=r1&reference=r2"))
                .andExpect(method(HttpMethod.DELETE))
                .andExpect(header("Cookie", "JSESSIONID=s1"))
                .andRespond(withSuccess("ok", MediaType.TEXT_PLAIN));
        server.expect(requestTo(BASE + "/user/exists-institution/a@registration.example"))
                .andRespond(withStatus(HttpStatus.NOT_FOUND));

        assertEquals("ok", cras("").deleteTrash("s1", "r1&reference=r2"));
        HttpClientErrorException e = assertThrows(HttpClientErrorException.class,
                () -> cras(null).existsInstitution("a@registration.example"));
        // Requires exactly the base class; a status-specific subclass, such as Spring's one for
        // 404, would fail here.
        assertEquals(HttpClientErrorException.class, e.getClass());
        // Fails if any expected request was not made.
        server.verify();
    }

    @Test
    void centralServerTunnelsWithTargetHeaders() {
        // A GET is sent as GET to central-request, with the full target URL and the method in the
        // RestApi header constants.
        server.expect(requestTo("http://central.example:8080/clickbox/central-request"))
                .andExpect(method(HttpMethod.GET))
                .andExpect(header(RestApi.CENTRAL_TARGET_URL, BASE + "/user/exists-institution/a@registration.example"))
                .andExpect(header(RestApi.CENTRAL_TARGET_METHOD, "GET"))
                .andRespond(withSuccess("false", MediaType.TEXT_PLAIN));
        // A PUT travels as POST to central-request-put, with PUT named only in the header and the
        // session cookie kept.
        server.expect(requestTo("http://central.example:8080/clickbox/central-request-put"))
                .andExpect(method(HttpMethod.POST))
                .andExpect(header(RestApi.CENTRAL_TARGET_URL, BASE + "/user/clickbox-property"))
                .andExpect(header(RestApi.CENTRAL_TARGET_METHOD, "PUT"))
                .andExpect(header("Cookie", "JSESSIONID=s1"))
                .andRespond(withSuccess("[]", MediaType.APPLICATION_JSON));
        // File transfers use their own tunnel endpoint, and their target URL is built on the FILES
        // base, not on BASE.
        server.expect(requestTo("http://central.example:8080/clickbox/central-request-file-put"))
                .andExpect(method(HttpMethod.POST))
                .andExpect(header(RestApi.CENTRAL_TARGET_URL, FILES + "/file/f1"))
                .andExpect(header(RestApi.CENTRAL_TARGET_METHOD, "PUT"))
                .andRespond(withSuccess("f1", MediaType.TEXT_PLAIN));

        ClickboxRestApiService cras = cras("http://central.example:8080");
        assertEquals("false", cras.existsInstitution("a@registration.example"));
        cras.updateClickboxProperties(Collections.singletonList(new ClickboxPropertyDto()), "s1", "cs");
        // The relative url /file/f1 must be resolved against FILES before tunnelling.
        assertEquals("f1", cras.exchangeEntityAttachments(RestApiOperation.<String>builder().httpMethod(HttpMethod.PUT)
                .url("/file/f1").responseType(String.class).build(), HttpEntity.EMPTY).getBody());
        server.verify();
    }
}

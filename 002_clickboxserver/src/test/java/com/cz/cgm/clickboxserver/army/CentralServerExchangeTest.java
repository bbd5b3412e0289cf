/*
 * Starts one Spring Boot application on a random port under /clickbox that plays both sides. The
 * /central-request* endpoints hand each request to CentralServerExchange, and the /target
 * endpoints echo back what reached them. A RestApi client whose base URLs point at
 * /clickbox/target makes calls that should come back with the target's answer, and a shared
 * counter shows that each call passed through the tunnel. A further test calls
 * callCentralController directly with a mock request and checks that the same path and query
 * arrive with the auth token added.
 */
package com.cz.cgm.clickboxserver.army;

import com.cz.cgm.clickboxapi.restapi.RestApi;
import com.cz.cgm.clickboxapi.restapi.util.AuthHeaders;
import com.cz.cgm.clickboxapi.restapi.util.RestApiOperation;
import com.cz.cgm.clickboxserver.ServerRoot;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.Nullable;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The tunnel: this application is both the central server (/central-request* → CentralServerExchange) and the target. */
@SpringBootTest(classes = CentralServerExchangeTest.Central.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "server.servlet.context-path=/clickbox")
class CentralServerExchangeTest {
    /**
     * The counter is static and shared by all requests and tests, so each test reads it first and
     * asserts only the increase.
     */
    static final AtomicInteger tunnelled = new AtomicInteger();

    @LocalServerPort
    int port;

    @BeforeAll
    static void root() throws Exception {
        // The server root under Config.getServerPath() is laid out before any test; calls from
        // other classes only fill in files that are missing.
        ServerRoot.prepare();
    }

    @EnableAutoConfiguration
    @RestController
    static class Central {
        @RequestMapping({"/central-request", "/central-request-put"})
        ResponseEntity<?> tunnel(@RequestHeader HttpHeaders headers, @RequestBody @Nullable Object body, HttpServletRequest request) {
            tunnelled.incrementAndGet();
            // One handler serves both paths, and the flag is true only when the URI ends with
            // "-put". For example, /clickbox/central-request-put gives true and
            // /clickbox/central-request gives false.
            return new CentralServerExchange().exchange(headers, body, request, request.getRequestURI().endsWith("-put"));
        }

        @PostMapping("/central-request-file")
        ResponseEntity<?> tunnelFile(@RequestHeader HttpHeaders headers, @RequestParam("uploadedFile") MultipartFile file,
                                     HttpServletRequest request) {
            tunnelled.incrementAndGet();
            // File uploads go to exchangeFile with no body and the flag false.
            return new CentralServerExchange().exchangeFile(headers, null, request, file, false);
        }

        @RequestMapping("/target/{id}")
        ResponseEntity<?> target(@PathVariable String id, @RequestParam String q, @RequestBody @Nullable Object body,
                                 @RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String auth,
                                 HttpServletRequest request) {
            // Id "404" gives NOT_FOUND with an error map, so the tests can check that an error
            // status passes back through the tunnel.
            if (id.equals("404")) return new ResponseEntity<>(Map.of("error", "nenalezeno"), HttpStatus.NOT_FOUND);
            // The other ids echo the method, q, the body and the Authorization header as strings.
            // A JSESSIONID cookie carrying the id shows whether response headers survive the round
            // trip.
            return ResponseEntity.ok().header(HttpHeaders.SET_COOKIE, "JSESSIONID=" + id + "; Path=/")
                    .body(Map.of("method", request.getMethod(), "q", q, "body", String.valueOf(body), "auth", String.valueOf(auth)));
        }

        @PostMapping("/target/upload")
        Map<String, Object> upload(@RequestParam("uploadedFile") MultipartFile file, @RequestHeader("fileName") String fileName) {
            // The reply holds the part's original filename, its size and the fileName header, so
            // the test can see what crossed the tunnel.
            return Map.of("name", file.getOriginalFilename(), "size", file.getSize(), "fileName", fileName);
        }
    }

    private RestApi client() {
        String base = "http://localhost:" + port + "/clickbox/target";
        // All three base URL getters return the target base, so every operation URL is appended to
        // /clickbox/target. The root address passed to the constructor is this same application.
        return new RestApi(false, "http://localhost:" + port, new RestTemplate()) {
            protected String getBaseUrl(boolean isTestServer) {
                return base;
            }

            protected String getSecureFileTransferUrl(boolean isTestServer) {
                return base;
            }

            protected String getNCCBaseUrl(boolean isTestServer) {
                return base;
            }
        };
    }

    @Test
    void callThroughTheCentralServerComesBackWithTheTargetsAnswer() {
        int before = tunnelled.get();
        // A PUT to /7 uses a query value with a space and a body with Czech text to check that
        // encoding survives the tunnel.
        ResponseEntity<Map> response = client().exchangeEntity(RestApiOperation.<Map>builder().httpMethod(HttpMethod.PUT)
                .url("/7").requestParam("q", "a b").requestBody(Map.of("text", "Dobrý den")).responseType(Map.class).build());
        // The body is echoed as the map's toString, "{text=Dobrý den}". The auth value is "null"
        // because no Authorization header reached the target on this path.
        assertEquals(Map.of("method", "PUT", "q", "a b", "body", "{text=Dobrý den}", "auth", "null"), response.getBody());
        assertEquals("JSESSIONID=7; Path=/", response.getHeaders().getFirst(HttpHeaders.SET_COOKIE));
        assertEquals(before + 1, tunnelled.get());

        // The target's 404 comes back to the client as an HttpClientErrorException and still
        // counts as a tunnelled call, so the counter reaches before + 2.
        HttpClientErrorException error = assertThrows(HttpClientErrorException.class, () -> client().exchangeEntity(
                RestApiOperation.<Map>builder().httpMethod(HttpMethod.GET).url("/404").requestParam("q", "x").responseType(Map.class).build()));
        assertEquals(HttpStatus.NOT_FOUND, error.getStatusCode());
        assertEquals(before + 2, tunnelled.get());
    }

    @Test
    void fileUploadThroughTheCentralServerReachesTheTarget() {
        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        // The resource overrides getFilename because a multipart part without a filename would
        // reach the target with no original filename.
        parts.add("uploadedFile", new ByteArrayResource(new byte[]{1, 2, 3}) {
            public String getFilename() {
                return "zprava.zip";
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.set("fileName", "zprava.zip");
        ResponseEntity<Map> response = client().exchangeEntityAttachments(RestApiOperation.<Map>builder().httpMethod(HttpMethod.POST)
                .url("/upload").responseType(Map.class).build(), new HttpEntity<>(parts, headers));
        assertEquals("zprava.zip", response.getBody().get("name"));
        assertEquals("zprava.zip", response.getBody().get("fileName"));
        // The size is compared as text because the number read from JSON need not be an Integer.
        assertEquals("3", String.valueOf(response.getBody().get("size")));
    }

    @Test
    void controllerRequestIsForwardedToTheSamePathOfTheCentralServer() throws Exception {
        // The mock request carries the full path /clickbox/target/8 and the query q=x. The same
        // path and query are expected to reach this server at the given root.
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/clickbox/target/8");
        request.setQueryString("q=x");
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        ResponseEntity<?> response = new CentralServerExchange().callCentralController(headers, Map.of("ico", "12345678"),
                request, "http://localhost:" + port);
        assertEquals(HttpStatus.OK, response.getStatusCode());
        // Unlike the tunnel test, the target here sees AuthHeaders.getAuthToken() as its
        // Authorization. The body comes back as a String, so it is parsed into a Map before the
        // comparison.
        assertEquals(Map.of("method", "POST", "q", "x", "body", "{ico=12345678}", "auth", AuthHeaders.getAuthToken()),
                new ObjectMapper().readValue((String) response.getBody(), Map.class));
    }
}

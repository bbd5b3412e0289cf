/*
 * Relays REST traffic through a central server in two directions. On the central side, exchange
 * and exchangeFile read the real destination from the X-Central-Target-Url header and, when
 * needClientAuth is on, check the caller's certificate. They then strip connection and tunnel
 * headers and replay the request through a proxy-aware RestTemplate. On the client side,
 * callCentralController resends a request a controller received to the same path on the central
 * server, with this server's own token. Every path ends in a ResponseEntity: either the target's
 * status, filtered headers and raw body, or a one-entry error map.
 */
package com.cz.cgm.clickboxserver.army;

import com.cz.cgm.clickboxapi.restapi.util.AuthHeaders;
import com.cz.cgm.clickboxserver.army.dispatcher.ForbiddenServletException;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.core.ServerCoreConfig;
import com.cz.cgm.clickboxserver.core.ServerUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

import static java.util.Collections.singletonMap;

/**
 * Tunel přes centrální server: na centrále provede požadavek, který klient (RestApi) poslal na /central-request*,
 * na klientovi předá požadavek kontroleru stejné cestě centrálního serveru
 */
public class CentralServerExchange {
  private static final Logger logger = LoggerFactory.getLogger(CentralServerExchange.class);

  public static final String TARGET_URL = "X-Central-Target-Url";
  public static final String TARGET_METHOD = "X-Central-Target-Method";
  /**
   * These headers are dropped in both directions: connection-level headers that the HTTP client
   * sets itself, and the two tunnel control headers, so they never reach the target. Names are
   * compared case-insensitively.
   */
  private static final List<String> NOT_FORWARDED = Arrays.asList(HttpHeaders.HOST, HttpHeaders.CONTENT_LENGTH,
      HttpHeaders.TRANSFER_ENCODING, HttpHeaders.CONNECTION, "Keep-Alive", HttpHeaders.ACCEPT_ENCODING, TARGET_URL, TARGET_METHOD);

  /**
   * This is read once per instance; when it is 1, each tunnelled call must first pass checkClient.
   */
  private final boolean needClientAuth = ServerCoreConfig.GetCoreConfigVariable("add", "needClientAuth").equals("1");
  private final RestTemplate restTemplate;
  private final ObjectMapper objectMapper = new ObjectMapper();

  public CentralServerExchange() {
    SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
    // Outbound calls go through the proxy from Config.createProxyForShell.
    requestFactory.setProxy(Config.createProxyForShell());
    this.restTemplate = new RestTemplate(requestFactory);
  }

  /**
   * Provede tunelovaný REST požadavek a vrátí odpověď cíle
   */
  public ResponseEntity<?> exchange(HttpHeaders httpHeaders, Object body, HttpServletRequest request, boolean isPut) {
    ResponseEntity<?> refused = checkClient(request);
    if (Objects.nonNull(refused)) return refused;
    String target = httpHeaders.getFirst(TARGET_URL);
    if (ServerUtils.isNullOrEmpty(target)) return error(HttpStatus.BAD_REQUEST, "Chybí hlavička " + TARGET_URL);
    try {
      // The body, already deserialized by the controller, is written back as JSON bytes, and the
      // forwarded headers keep the caller's Content-Type. A body that cannot be serialized yields
      // 400.
      byte[] json = Objects.isNull(body) ? null : objectMapper.writeValueAsBytes(body);
      return send(target, targetMethod(httpHeaders, request, isPut), new HttpEntity<>(json, forwardedHeaders(httpHeaders)));
    } catch (JsonProcessingException e) {
      logger.error("exchange {}: {}", target, e.getMessage());
      return error(HttpStatus.BAD_REQUEST, e.getMessage());
    }
  }

  /**
   * Tunelovaný přenos souboru: nahrání (uploadedFile), uložení do NCC (file + request) nebo stažení (bez souboru)
   */
  public ResponseEntity<?> exchangeFile(HttpHeaders httpHeaders, Object body, HttpServletRequest request, MultipartFile file, boolean isPut) {
    ResponseEntity<?> refused = checkClient(request);
    if (Objects.nonNull(refused)) return refused;
    String target = httpHeaders.getFirst(TARGET_URL);
    if (ServerUtils.isNullOrEmpty(target)) return error(HttpStatus.BAD_REQUEST, "Chybí hlavička " + TARGET_URL);
    HttpHeaders headers = forwardedHeaders(httpHeaders);
    HttpMethod method = targetMethod(httpHeaders, request, isPut);
    // Without a file the call carries only headers, which is the download case.
    if (Objects.isNull(file)) {
      return send(target, method, new HttpEntity<>(headers));
    }
    MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
    // The part name depends on the operation: a PUT stores the file under file together with a
    // JSON request part, while any other call uploads it under uploadedFile alone.
    parts.add(isPut ? "file" : "uploadedFile", file.getResource());
    if (isPut) {
      HttpHeaders partHeaders = new HttpHeaders();
      partHeaders.setContentType(MediaType.APPLICATION_JSON);
      parts.add("request", new HttpEntity<>(body, partHeaders));
    }
    // The multipart type replaces the caller's Content-Type, and Spring's form converter adds the
    // boundary when writing.
    headers.setContentType(MediaType.MULTIPART_FORM_DATA);
    return send(target, method, new HttpEntity<>(parts, headers));
  }

  /**
   * Předá požadavek, který přijal kontroler, stejné cestě centrálního serveru a vrátí jeho odpověď
   */
  public ResponseEntity<?> callCentralController(HttpHeaders httpHeaders, Object body, HttpServletRequest request, String centralServer) {
    // The incoming path and query string are kept as they are; for example, a request to
    // /clickbox/x?a=1 goes to centralServer followed by /clickbox/x?a=1.
    String url = centralServer + request.getRequestURI()
        + (Objects.nonNull(request.getQueryString()) ? "?" + request.getQueryString() : "");
    HttpHeaders headers = forwardedHeaders(httpHeaders);
    // Any Authorization header the caller sent is replaced with this server's own token.
    headers.set(HttpHeaders.AUTHORIZATION, AuthHeaders.getAuthToken());
    try {
      ResponseEntity<String> response = ServerUtils.sendToArmyCentral(headers,
          Objects.isNull(body) ? null : objectMapper.writeValueAsString(body), url, request.getServletPath(),
          HttpMethod.resolve(request.getMethod()));
      return answer(response.getStatusCodeValue(), response.getHeaders(), response.getBody());
    } catch (HttpStatusCodeException e) {
      // HTTP error answers from the central server are relayed with their status, headers and body
      // instead of becoming 503.
      return answer(e.getRawStatusCode(), e.getResponseHeaders(), e.getResponseBodyAsString());
    } catch (Exception e) {
      logger.error("callCentralController {}: {}", url, e.getMessage());
      return error(HttpStatus.SERVICE_UNAVAILABLE, e.getMessage());
    }
  }

  private ResponseEntity<?> checkClient(HttpServletRequest request) {
    // A null result means the call may proceed; a non-null result is the 403 answer to return.
    if (!needClientAuth) return null;
    try {
      ServerUtils.whiteList(request);
      return null;
    } catch (ForbiddenServletException e) {
      return error(HttpStatus.FORBIDDEN, e.getMessage());
    } catch (Exception e) {
      logger.error("checkClient: {}", e.getMessage());
      // An unexpected failure during the check is also answered with 403, so an error counts as a
      // refusal.
      return error(HttpStatus.FORBIDDEN, e.getMessage());
    }
  }

  private HttpMethod targetMethod(HttpHeaders httpHeaders, HttpServletRequest request, boolean isPut) {
    // A missing header becomes the text null, which resolves to no method. In that case a PUT
    // endpoint uses PUT and any other endpoint reuses the incoming method. A header value such as
    // patch resolves to PATCH whatever isPut is.
    HttpMethod method = HttpMethod.resolve(String.valueOf(httpHeaders.getFirst(TARGET_METHOD)).toUpperCase());
    if (Objects.nonNull(method)) return method;
    return isPut ? HttpMethod.PUT : HttpMethod.resolve(request.getMethod());
  }

  private HttpHeaders forwardedHeaders(HttpHeaders httpHeaders) {
    HttpHeaders headers = new HttpHeaders();
    // A new HttpHeaders is built, so the caller's headers object stays unchanged.
    httpHeaders.forEach((name, values) -> {
      if (NOT_FORWARDED.stream().noneMatch(name::equalsIgnoreCase)) headers.addAll(name, values);
    });
    return headers;
  }

  private ResponseEntity<?> send(String target, HttpMethod method, HttpEntity<?> entity) {
    try {
      // The body is read as bytes so that any content type, files included, passes through
      // unchanged.
      ResponseEntity<byte[]> response = restTemplate.exchange(URI.create(target), method, entity, byte[].class);
      return answer(response.getStatusCodeValue(), response.getHeaders(), response.getBody());
    } catch (HttpStatusCodeException e) {
      // The raw status code is used, so codes outside Spring's HttpStatus enum are relayed too.
      return answer(e.getRawStatusCode(), e.getResponseHeaders(), e.getResponseBodyAsByteArray());
    } catch (Exception e) {
      logger.error("exchange {} {}: {}", method, target, e.getMessage());
      return error(HttpStatus.SERVICE_UNAVAILABLE, e.getMessage());
    }
  }

  private ResponseEntity<?> answer(int status, HttpHeaders responseHeaders, Object body) {
    HttpHeaders headers = new HttpHeaders();
    // Headers taken from an exception can be null.
    if (Objects.nonNull(responseHeaders)) {
      responseHeaders.forEach((name, values) -> {
        if (NOT_FORWARDED.stream().noneMatch(name::equalsIgnoreCase)) headers.addAll(name, values);
      });
    }
    return ResponseEntity.status(status).headers(headers).body(body);
  }

  private ResponseEntity<?> error(HttpStatus status, String message) {
    // String.valueOf turns a null message into the text null.
    return new ResponseEntity<>(singletonMap("error", String.valueOf(message)), status);
  }
}

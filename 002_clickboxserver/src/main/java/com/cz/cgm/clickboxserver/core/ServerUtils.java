/*
 * Static helpers for the server. sendToArmyCentral makes an HTTPS call that presents client key
 * material from the server keystore and takes an optional proxy from ServerCoreConfig. whiteList
 * runs the request security validator, and the remaining methods parse or check cookies, headers,
 * version strings, scheduler timing and identifiers. readFileToByteArray is also used by
 * ServerCoreConfig and by the participant directory loader. Every sendToArmyCentral call builds a
 * fresh keystore, SSL context and HTTP client, so no connection state is shared between calls.
 */
package com.cz.cgm.clickboxserver.core;

import com.cz.cgm.clickboxserver.army.WarPathResolver;
import com.cz.cgm.clickboxserver.army.container.RequestWrapper;
import com.cz.cgm.clickboxserver.army.dispatcher.ForbiddenServletException;
import com.cz.cgm.clickboxserver.army.security.RequestSecurityValidator;
import com.cz.cgm.clickboxserver.army.security.RequestSecurityValidatorConfiguration;
import com.cz.cgm.clickboxserver.army.security.SecurityValidationResult;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.security.CompositeSSLContextBuilder;
import com.cz.cgm.clickboxserver.security.KeyStoreLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class ServerUtils {

  private static final Logger logger = LoggerFactory.getLogger(ServerUtils.class);

  /**
   * Sends body to the targetServer URI with the given method and returns the response body as a
   * String. RestTemplate's default error handler throws on 4xx and 5xx statuses instead of
   * returning them.
   */
  public static ResponseEntity sendToArmyCentral(HttpHeaders headers, String body, String targetServer, String targetService, HttpMethod httpMethod) throws Exception {

    KeyStore store = KeyStoreLoader.readStore(Paths.get(Config.getServerPath(),"data","keystore"));

    SSLContextBuilder sslContextBuilder = new CompositeSSLContextBuilder();
    // AliasResolver is passed as the private-key strategy that chooses which keystore entry the
    // client presents during the TLS handshake.
    sslContextBuilder = sslContextBuilder.loadKeyMaterial(store, KeyStoreLoader.PASSWORD.toCharArray(), new AliasResolver());

    SSLContext sslContext = sslContextBuilder.build();
    // Only TLSv1.2 is offered, and the default hostname verifier checks the server certificate
    // against the host name.
    SSLConnectionSocketFactory sslSf = new SSLConnectionSocketFactory(
        sslContext, new String[]{"TLSv1.2"}, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());

    // Timeout proxy
    RequestConfig requestConfig;
    // An empty result means no httpsProxy entry was found, so the client connects directly. Both
    // branches use 60-second connect and socket timeouts.
    String proxyConf = ServerCoreConfig.GetCoreConfigVariable("add", "httpsProxy");
    if (proxyConf.equals("")) {
      requestConfig = RequestConfig.custom()
                .setConnectTimeout(60000)
                .setSocketTimeout(60000)
                .build();
    } else {
      URI uri = new URI(proxyConf);
      // Only the host and port are taken from the proxy URI. Any path or user info in it is
      // dropped.
      HttpHost proxyHost = new HttpHost(uri.getHost(), uri.getPort());
      requestConfig = RequestConfig.custom()
          .setConnectTimeout(60000)
          .setSocketTimeout(60000)
          .setProxy(proxyHost)
          .build();
    }

    HttpClientBuilder clientBuilder = HttpClients.custom().setDefaultRequestConfig(requestConfig).setSSLSocketFactory(sslSf).useSystemProperties();

    CloseableHttpClient httpClient = clientBuilder.build();

    HttpComponentsClientHttpRequestFactory requestFactory =
        new HttpComponentsClientHttpRequestFactory();

    requestFactory.setHttpClient(httpClient);

    RestTemplate restTemplate = new RestTemplate(requestFactory);

    URI uri = URI.create(targetServer);

    // These defaults apply only when the caller passes no headers. A caller-supplied set gets no
    // content type or Authorization added.
    if (headers == null) {
      headers = new HttpHeaders();
      headers.setContentType(MediaType.APPLICATION_JSON);
      headers.add("Authorization", "Y2dtLmVOZXNjaG9wZW5rYTpTdW1hdnNrYTM1");
      headers.add("Connection", "Keep-Alive");
    }

    // This mutates the caller's headers object. Host is always overwritten from the target URI,
    // while Accept defaults to JSON only when the caller did not set it.
    headers.set("Host", uri.getHost());
    if (!headers.containsKey("Accept")) headers.set("Accept", "application/json");

    RequestEntity requestEntity = new RequestEntity(body, headers, httpMethod, uri);

    return restTemplate.exchange(requestEntity, String.class);
  }

  /**
   * Logs the first client certificate if the connection carries one, then validates the request.
   * It returns true on success and throws ForbiddenServletException on failure, so it never
   * returns false.
   */
  public static boolean whiteList(HttpServletRequest request) throws IOException,
      CertificateEncodingException, ForbiddenServletException {

    // The servlet container sets this attribute only for TLS connections with a client
    // certificate; otherwise it is null.
    X509Certificate[] certs = (X509Certificate[]) request
        .getAttribute("javax.servlet.request.X509Certificate");
    if (null != certs && certs.length > 0 && certs[0] != null) {
      logger.info("*** Client Certificate ***");
      logger.info(String.format("SubjectDN:%s", certs[0].getSubjectDN()));
      logger.info(String.format("IssuerDN:%s", certs[0].getIssuerDN()));
      logger.info(String.format("SerialNumber:%s", certs[0].getSerialNumber()));
      logger.info(String.format("NotAfter:%s", certs[0].getNotAfter()));
      logger.info(String.format("NotBefore:%s", certs[0].getNotBefore()));
    }

    RequestSecurityValidatorConfiguration securityValidatorConfiguration
        = new RequestSecurityValidatorConfiguration(new WarPathResolver());
    RequestSecurityValidator requestSecurityValidator
        = new RequestSecurityValidator(securityValidatorConfiguration);

    RequestWrapper requestWrapper = new RequestWrapper(request);

    SecurityValidationResult securityValidationResult
        = requestSecurityValidator.validateRequest(requestWrapper);

    if (!securityValidationResult.isValidationResult()) {
      logger.error(
          String.format("VALIDATION-ERROR|%s", securityValidationResult.getErrorMessage()));
      throw new ForbiddenServletException(securityValidationResult.getErrorMessage());
    }

    return true;
  }

  public static String getMachineName() {
    String machineName;

    try {
      machineName = InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      machineName = "localhost";
    }

    return machineName;
  }

  /**
   * Example: ["JSESSIONID=abc; Path=/; Expires=X"] splits into three segments. Path=/ is filtered
   * out, giving {JSESSIONID=abc, Expires=X}. Every kept segment must contain '=' or s[1] throws.
   * On duplicate names the later value wins, and matching uses contains rather than the exact
   * name.
   */
  public static Map<String, String> createCookiesMap(List<String> httpCookies) {
    return httpCookies.stream()
        .flatMap(c -> Arrays.stream(c.split(";\\s*")))
        .filter(s -> s.contains("JSESSIONID") || s.contains("Expires"))
        .map(s -> s.split("="))
        .collect(Collectors.toMap(
            s -> s[0],
            s -> s[1],
            (first, second) -> second
        ));
  }

  /**
   * Returns true if either AIS header is missing or empty. A whitespace-only value counts as
   * present.
   */
  public static boolean isNullOrEmptyAisInfo(HttpHeaders httpHeaders) {
    String aisUrl = httpHeaders.getFirst("X-CGM-AISURL");
    String aisType = httpHeaders.getFirst("X-CGM-AISTYPE");
    if (Objects.isNull(aisUrl)) return true;
    if (Objects.isNull(aisType)) return true;
    return aisUrl.isEmpty() || aisType.isEmpty();
  }

  public static boolean isNullOrEmpty(String s) {
    if (Objects.isNull(s)) return true;
    return s.trim().isEmpty();
  }

  /**
   * Example with rate 60000 and last 0: at now 59500, delta is 60500, which is not below the rate,
   * so the cycle is valid. At now 58000, delta is 59000, so the cycle is invalid. A cycle that
   * arrives up to one second early still passes.
   */
  public static boolean isInvalidSchedulerCycle(long nowMilis, long lastMilis, long rateMilis) {
    long delta = nowMilis - lastMilis + 1000; // one second of tolerance
    return delta < rateMilis;
  }

  /**
   * Returns a value from min inclusive up to, but normally excluding, max.
   */
  private int getRandomInt(int min, int max) {
    return (int) (Math.random() * (max - min) + min);
  }

  private long getRandomLong(long leftLimit, long rightLimit) {
    return leftLimit + (long) (Math.random() * (rightLimit - leftLimit));
  }

  /**
   * The major version is taken from the second space-separated token of the trimmed string. "X
   * 8.2" gives 8, which returns "de", and "X 10.1" gives 10, which returns masterServerId. A
   * string without a space counts as version 0. A non-numeric token, or an empty one caused by a
   * double space, throws NumberFormatException.
   */
  public static String getServerIdFromSrvVersion(String srvVersion, String masterServerId) {
    String de = "de";
    if (Objects.isNull(srvVersion)) return de;
    int threshold = 9;
    String version = srvVersion.trim().contains(" ") ? srvVersion.trim().split(" ")[1] : "0";
    int majorVersion = Integer.parseInt(version.split("\\.")[0]);
    return majorVersion < threshold ? de : masterServerId;
  }

  /**
   * The participants path from the clickbox config is resolved under the server path. Null means
   * the file is missing or could not be read.
   */
  public static byte[] getParticipantDirectoryFileContent() {
    String confPath = Config
        .getConfigVariable(Config.getClickboxConfigPath(), "file", "participants");
    Path filePD = Paths.get(Config.getServerPath(), confPath);
    if (!Files.exists(filePD)) return null;
    try {
      return ServerUtils.readFileToByteArray(filePD);
    } catch (IOException e) {
      return null;
    }
  }

  public static boolean isFirstCharNumber(String s) {
    if (Objects.isNull(s) || s.isEmpty()) return false;
    char c = s.charAt(0);
    return c >= '0' && c <= '9';
  }

  /**
   * Checks only the length, which must be at least 11, and the 013 or 913 prefix. The remaining
   * characters are not checked to be digits.
   */
  public static boolean isCgmNumber(String s) {
    if (Objects.isNull(s)) return false;
    if (s.length() < 11) return false;
    return s.startsWith("013") || s.startsWith("913");
  }

  /**
   * Reads the whole file into memory in 8 KB chunks. The stream is closed even when reading fails,
   * and IOException propagates to the caller.
   */
  public static byte[] readFileToByteArray(Path path) throws IOException {
    try (InputStream inputStream = Files.newInputStream(path)) {
      final int bufferSize = 8192;
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      byte[] buffer = new byte[bufferSize];
      int bytesRead;

      while (-1 != (bytesRead = inputStream.read(buffer))) {
        outputStream.write(buffer, 0, bytesRead);
      }

      return outputStream.toByteArray();
    }
  }
}

/*
 * Checks the first client certificate of a request. It must be present and within its validity
 * period. It must also equal an allowed certificate or be signed by an allowed CA certificate
 * whose subject is its issuer. Every outcome is returned as a SecurityValidationResult, with a
 * Czech message on refusal.
 */
package com.cz.cgm.clickboxserver.army.security;

import com.cz.cgm.clickboxserver.army.container.RequestWrapper;

import java.security.cert.X509Certificate;
import java.util.Objects;

/**
 * Ověří, že se klient prokázal platným certifikátem, který je povolený nebo vydaný povolenou certifikační autoritou
 */
public class RequestSecurityValidator {
  private final RequestSecurityValidatorConfiguration configuration;

  public RequestSecurityValidator(RequestSecurityValidatorConfiguration configuration) {
    this.configuration = configuration;
  }

  public SecurityValidationResult validateRequest(RequestWrapper request) {
    X509Certificate[] certs = request.getClientCertificates();
    // Only the first certificate is examined; a null array, an empty array or a null first entry
    // count as no certificate.
    if (Objects.isNull(certs) || certs.length == 0 || Objects.isNull(certs[0])) {
      return new SecurityValidationResult(false, String.format("Klient %s se neprokázal certifikátem", request.getRemoteAddr()));
    }
    X509Certificate cert = certs[0];
    try {
      cert.checkValidity();
    } catch (Exception e) {
      return new SecurityValidationResult(false, String.format("Certifikát %s není platný", cert.getSubjectX500Principal()));
    }
    // The first allowed match wins; an empty allowed list refuses every client.
    for (X509Certificate allowed : configuration.getAllowedCertificates()) {
      if (allowed.equals(cert) || isIssuedBy(cert, allowed)) return new SecurityValidationResult(true, null);
    }
    return new SecurityValidationResult(false, String.format("Certifikát %s není povolen", cert.getSubjectX500Principal()));
  }

  private boolean isIssuedBy(X509Certificate cert, X509Certificate issuer) {
    try {
      if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) return false;
      // getBasicConstraints returns -1 for a non-CA certificate, so only CA certificates can act
      // as issuers.
      if (issuer.getBasicConstraints() < 0) return false;
      // Throws if the signature does not verify, and the catch turns that into false.
      cert.verify(issuer.getPublicKey());
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}

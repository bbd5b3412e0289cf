/*
 * Collects every X.509 certificate from the server's key store at construction time.
 * ClickboxServerApplication places these certificates in the TLS trust store.
 */
package com.cz.cgm.clickboxserver.army.security;

import com.cz.cgm.clickboxserver.army.WarPathResolver;
import com.cz.cgm.clickboxserver.security.KeyStoreLoader;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Povolené klientské certifikáty: certifikáty v úložišti klíčů serveru
 */
public class RequestSecurityValidatorConfiguration {
  private static final Logger logger = LoggerFactory.getLogger(RequestSecurityValidatorConfiguration.class);

  private final List<X509Certificate> allowedCertificates = new ArrayList<>();

  public RequestSecurityValidatorConfiguration(WarPathResolver warPathResolver) {
    try {
      KeyStore store = KeyStoreLoader.readStore(warPathResolver.getKeyStorePath());
      // Certificates of both trusted-certificate entries and key entries are taken, since
      // getCertificate returns either kind.
      for (String alias : Collections.list(store.aliases())) {
        Certificate certificate = store.getCertificate(alias);
        if (certificate instanceof X509Certificate) allowedCertificates.add((X509Certificate) certificate);
      }
    } catch (Exception e) {
      // A missing or unreadable store is only logged and leaves the list empty, so a trust store
      // built from it accepts no client.
      logger.error("RequestSecurityValidatorConfiguration - nelze načíst povolené certifikáty: {}", e.getMessage());
    }
  }

  public List<X509Certificate> getAllowedCertificates() {
    // The live list is returned, not a copy.
    return allowedCertificates;
  }
}

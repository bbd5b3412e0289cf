/*
 * Builds an SSLContext that trusts both the JVM's default trust store and the certificates of the
 * keystore supplying the client key. loadKeyMaterial registers that keystore as trust material
 * too, and initSSLContext wraps the default X509 trust managers, followed by the configured ones,
 * in one composite manager that accepts a chain as soon as any of them accepts it.
 */
package com.cz.cgm.clickboxserver.security;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.ssl.PrivateKeyStrategy;
import org.apache.http.ssl.SSLContextBuilder;

/**
 * SSLContextBuilder, který důvěřuje výchozím certifikátům JVM a navíc certifikátům úložiště
 * s klientským klíčem (server centrály se prokazuje stejným certifikátem)
 */
public class CompositeSSLContextBuilder extends SSLContextBuilder {

  @Override
  public SSLContextBuilder loadKeyMaterial(KeyStore keystore, char[] keyPassword, PrivateKeyStrategy aliasStrategy)
      throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
    // Registering the keystore as trust material here means any caller that loads key material
    // also trusts that keystore's certificates without a separate loadTrustMaterial call.
    super.loadTrustMaterial(keystore, null);
    return super.loadKeyMaterial(keystore, keyPassword, aliasStrategy);
  }

  @Override
  protected void initSSLContext(SSLContext sslContext, Collection<KeyManager> keyManagers,
                                Collection<TrustManager> trustManagers, SecureRandom secureRandom)
      throws KeyManagementException {
    List<X509TrustManager> managers = new ArrayList<>();
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory use the JVM's default trust store.
      factory.init((KeyStore) null);
      Arrays.stream(factory.getTrustManagers()).filter(X509TrustManager.class::isInstance)
          .forEach(tm -> managers.add((X509TrustManager) tm));
    } catch (NoSuchAlgorithmException | KeyStoreException e) {
      // Wraps the lookup failure to keep the checked exception of the overridden method.
      throw new KeyManagementException(e);
    }
    // Managers configured on the builder are added after the defaults, so the defaults are tried
    // first.
    trustManagers.stream().filter(X509TrustManager.class::isInstance).forEach(tm -> managers.add((X509TrustManager) tm));
    // An empty key manager list passes null, leaving key selection to the JSSE default; the
    // composite is the only trust manager installed.
    sslContext.init(keyManagers.isEmpty() ? null : keyManagers.toArray(new KeyManager[0]),
        new TrustManager[]{new CompositeTrustManager(managers)}, secureRandom);
  }

  private static class CompositeTrustManager implements X509TrustManager {
    private final List<X509TrustManager> managers;

    CompositeTrustManager(List<X509TrustManager> managers) {
      this.managers = managers;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      check(chain, authType, true);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      check(chain, authType, false);
    }

    /**
     * Tries each manager in list order and returns on the first success; if all reject, the last
     * rejection is rethrown, and an empty list throws the generic message.
     */
    private void check(X509Certificate[] chain, String authType, boolean client) throws CertificateException {
      CertificateException last = new CertificateException("Certifikát není důvěryhodný");
      for (X509TrustManager manager : managers) {
        try {
          if (client) manager.checkClientTrusted(chain, authType);
          else manager.checkServerTrusted(chain, authType);
          return;
        } catch (CertificateException e) {
          last = e;
        }
      }
      throw last;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      // Concatenates the issuers of all wrapped managers, keeping duplicates.
      return managers.stream().flatMap(m -> Arrays.stream(m.getAcceptedIssuers())).toArray(X509Certificate[]::new);
    }
  }
}

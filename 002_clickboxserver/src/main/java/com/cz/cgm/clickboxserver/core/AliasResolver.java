/*
 * For an Apache HttpClient TLS connection, picks the first key alias whose leaf certificate is
 * valid at this moment.
 */
package com.cz.cgm.clickboxserver.core;

import java.net.Socket;
import java.util.Map;

import org.apache.http.ssl.PrivateKeyDetails;
import org.apache.http.ssl.PrivateKeyStrategy;

/**
 * Vybere klientský certifikát z úložiště data/keystore: první klíč, jehož certifikát je platný
 */
public class AliasResolver implements PrivateKeyStrategy {

  @Override
  public String chooseAlias(Map<String, PrivateKeyDetails> aliases, Socket socket) {
    return aliases.entrySet().stream().filter(alias -> {
      try {
        // Only the first certificate of the chain is checked. An expired or not-yet-valid
        // certificate, or an empty chain, throws and drops that alias; if no alias remains, null
        // is returned.
        alias.getValue().getCertChain()[0].checkValidity();
        return true;
      } catch (Exception e) {
        return false;
      }
    }).map(Map.Entry::getKey).findFirst().orElse(null);
  }
}

/*
 * Loads the key store at a path with the fixed PASSWORD; KeyStore.getInstance(File, char[])
 * detects PKCS12 or JKS from the file itself. A missing file produces a warning and an empty
 * in-memory PKCS12 store instead of an error.
 */
package com.cz.cgm.clickboxserver.security;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyStoreLoader {
  private static final Logger logger = LoggerFactory.getLogger(KeyStoreLoader.class);

  /** heslo úložiště klíčů */
  public static final String PASSWORD = "KEYSTORE_PASSWORD";

  /**
   * Načte úložiště klíčů (PKCS12 nebo JKS); pokud neexistuje, vrátí prázdné
   */
  public static KeyStore readStore(Path path) throws Exception {
    if (Files.notExists(path)) {
      logger.warn("readStore: úložiště klíčů {} neexistuje", path);
      KeyStore empty = KeyStore.getInstance("PKCS12");
      empty.load(null, null);
      return empty;
    }
    return KeyStore.getInstance(path.toFile(), PASSWORD.toCharArray());
  }
}

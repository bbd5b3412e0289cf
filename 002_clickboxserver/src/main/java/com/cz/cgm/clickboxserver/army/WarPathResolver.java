package com.cz.cgm.clickboxserver.army;

import com.cz.cgm.clickboxserver.common.config.Config;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Cesty nasazeného modulu v kořeni serveru
 */
public class WarPathResolver {

  /**
   * Úložiště klíčů armády: klientský certifikát a certifikáty povolených klientů
   */
  public Path getKeyStorePath() {
    return Paths.get(Config.getServerPath(), "data", "keystore");
  }
}

package com.cz.cgm.clickboxserver;

import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.security.KeyStoreLoader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Lays out the server root (this module's root/) in Config.getServerPath() where files are missing, with the database
 * of -Dclickbox.db.url/user/password, and an army keystore (data/keystore) when there is none. Never overwrites.
 */
public final class ServerRoot {
    /** AIS url and type of the database registered in root/bin/core/cgm.servercore.exe.config */
    public static final String AIS_URL = "localhost/clickbox";
    public static final String AIS_TYPE = "CLICKBOX";

    private ServerRoot() {
    }

    public static synchronized Path prepare() throws Exception {
        Path source = Paths.get("root").toAbsolutePath();
        Path target = Paths.get(Config.getServerPath());
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path dest = target.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(dest);
                } else if (Files.notExists(dest)) {
                    String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                            .replace("jdbc:postgresql://localhost:5432/clickbox",
                                    System.getProperty("clickbox.db.url", "jdbc:postgresql://localhost:5432/clickbox"))
                            .replace("user=\"clickbox\"", "user=\"" + System.getProperty("clickbox.db.user", "clickbox") + "\"")
                            .replace("password=\"clickbox\"",
                                    "password=\"" + System.getProperty("clickbox.db.password", "clickbox") + "\"");
                    Path temp = Files.createTempFile(dest.getParent(), ".root", null);
                    Files.write(temp, text.getBytes(StandardCharsets.UTF_8));
                    moveIfMissing(temp, dest);
                }
            }
        }
        Path keystore = target.resolve("data").resolve("keystore");
        if (Files.notExists(keystore)) {
            moveIfMissing(newKeyStore("CN=clickbox army"), keystore);
        }
        return target;
    }

    /** A new PKCS12 keystore (password of KeyStoreLoader) with one self-signed EC key, made by the JDK's keytool. */
    public static Path newKeyStore(String dname) throws IOException, InterruptedException {
        Path store = Files.createTempFile("keystore", ".p12");
        Files.delete(store);
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", KeyStoreLoader.PASSWORD,
                "-alias", "army", "-keyalg", "EC", "-dname", dname, "-validity", "3650").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        return store;
    }

    private static void moveIfMissing(Path temp, Path dest) throws IOException {
        try {
            Files.move(temp, dest);
        } catch (FileAlreadyExistsException e) {
            Files.deleteIfExists(temp);
        }
    }
}

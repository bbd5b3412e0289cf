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

import org.springframework.util.FileSystemUtils;

/**
 * Lays out the tests' own server root (this module's root/) in Config.getServerPath() where files are missing, with the
 * tests' own databases (DB_*, MEDICUS_DB_*), and an army keystore (data/keystore) when there is none. The program's root
 * waits meanwhile in Config.getServerPath() + ".saved" and is put back when the tests' JVM ends.
 */
public final class ServerRoot {
    /** AIS url and type of the database registered in root/bin/core/cgm.servercore.exe.config */
    public static final String AIS_URL = "localhost/clickbox";
    public static final String AIS_TYPE = "CLICKBOX";
    /** the tests' PostgreSQL databases: -Dclickbox.db.url/user/password and -Dclickbox.medicus.db.url/user/password */
    public static final String DB_URL = System.getProperty("clickbox.db.url", "jdbc:postgresql://localhost:5432/clickbox_test");
    public static final String DB_USER = System.getProperty("clickbox.db.user", "clickbox_test");
    public static final String DB_PASSWORD = System.getProperty("clickbox.db.password", "clickbox_test");
    public static final String MEDICUS_DB_URL = System.getProperty("clickbox.medicus.db.url", "jdbc:postgresql://localhost:5432/clickbox_medicus_test");
    public static final String MEDICUS_DB_USER = System.getProperty("clickbox.medicus.db.user", "clickbox_medicus_test");
    public static final String MEDICUS_DB_PASSWORD = System.getProperty("clickbox.medicus.db.password", "clickbox_medicus_test");
    /**
     * The saved root sits beside the server root under the same name plus ".saved", for example
     * "/srv/clickbox" becomes "/srv/clickbox.saved".
     */
    private static final Path SAVED = Paths.get(Config.getServerPath() + ".saved");
    private static boolean prepared;

    private ServerRoot() {
    }

    public static synchronized Path prepare() throws Exception {
        Path source = Paths.get("root").toAbsolutePath();
        Path target = Paths.get(Config.getServerPath());
        // Only the first call in a JVM sets the program's root aside and adds the hook. A later
        // test class must not move the tests' root over the saved one. The method is synchronized
        // so that classes run in parallel cannot both pass this check.
        if (!prepared) {
            prepared = true;
            // a root left by an interrupted run is the tests' own: the program's stays where it was set aside
            if (Files.exists(target) && Files.notExists(SAVED)) Files.move(target, SAVED);
            // The hook deletes the tests' root and moves the saved one back. It is registered once
            // per JVM.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> restore(target)));
        }
        // Every call walks root/ again and copies only missing files. Files a test changed are
        // kept, and files a test deleted come back.
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path dest = target.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(dest);
                } else if (Files.notExists(dest)) {
                    // Only these exact attribute texts are replaced. The closing quote keeps the
                    // clickbox patterns from matching the clickbox_medicus values.
                    String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                            .replace("url=\"jdbc:postgresql://localhost:5432/clickbox\"", "url=\"" + DB_URL + "\"")
                            .replace("user=\"clickbox\"", "user=\"" + DB_USER + "\"")
                            .replace("password=\"clickbox\"", "password=\"" + DB_PASSWORD + "\"")
                            .replace("url=\"jdbc:postgresql://localhost:5432/clickbox_medicus\"", "url=\"" + MEDICUS_DB_URL + "\"")
                            .replace("user=\"clickbox_medicus\"", "user=\"" + MEDICUS_DB_USER + "\"")
                            .replace("password=\"clickbox_medicus\"", "password=\"" + MEDICUS_DB_PASSWORD + "\"");
                    // The temp file is made in the destination's own directory, so the move stays
                    // within one file system. The destination then appears only when complete.
                    Path temp = Files.createTempFile(dest.getParent(), ".root", null);
                    Files.write(temp, text.getBytes(StandardCharsets.UTF_8));
                    moveIfMissing(temp, dest);
                }
            }
        }
        // A new keystore is made only when data/keystore is absent. Its key lasts until the hook
        // deletes the root.
        Path keystore = target.resolve("data").resolve("keystore");
        if (Files.notExists(keystore)) {
            moveIfMissing(newKeyStore("CN=clickbox army"), keystore);
        }
        return target;
    }

    /** A new PKCS12 keystore (password of KeyStoreLoader) with one self-signed EC key for localhost, made by the JDK's keytool. */
    public static Path newKeyStore(String dname) throws IOException, InterruptedException {
        Path store = Files.createTempFile("keystore", ".p12");
        // Only the unique name is kept, because keytool must create the file itself; an empty file
        // is not a keystore.
        Files.delete(store);
        // keytool is taken from the running JVM's java.home. Its output goes to the test log. A
        // validity of 3650 days is about ten years.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", KeyStoreLoader.PASSWORD,
                "-alias", "army", "-keyalg", "EC", "-dname", dname, "-ext", "SAN=dns:localhost", "-validity", "3650").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        return store;
    }

    private static void restore(Path target) {
        try {
            FileSystemUtils.deleteRecursively(target);
            // When nothing was saved, the tests' root is just deleted.
            if (Files.exists(SAVED)) Files.move(SAVED, target);
        } catch (IOException e) {
            // A shutdown hook has no caller to report to, so a failure is only printed.
            e.printStackTrace();
        }
    }

    /**
     * A destination that already exists wins, and the temp copy is dropped.
     */
    private static void moveIfMissing(Path temp, Path dest) throws IOException {
        try {
            Files.move(temp, dest);
        } catch (FileAlreadyExistsException e) {
            Files.deleteIfExists(temp);
        }
    }
}

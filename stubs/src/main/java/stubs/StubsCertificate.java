// Stands in for the outside servers' TLS certificates: a self-signed certificate for every host of stubs/hosts,
// its key store for the stand-in application and a trust store (stubs/target/stubs-truststore.p12, password changeit)
// for the clickbox server and the tests. Also signs the working certificates of the secure-mail stand-in.
package stubs;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public final class StubsCertificate {

    public static final String PASSWORD = "changeit";
    private static final String ALIAS = "stubs";
    private static final long DAY = 24L * 3600 * 1000;

    private static PrivateKey signingKey;
    private static X509Certificate signingCert;

    private StubsCertificate() {
    }

    /** The module folder stubs/ (the parent of target/, where the classes or the jar of this class lie). */
    public static Path stubsDir() {
        try {
            Path codeSource = Paths.get(StubsCertificate.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return codeSource.toAbsolutePath().getParent().getParent();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Path keyStore() {
        return stubsDir().resolve("target/stubs-keystore.p12");
    }

    public static Path trustStore() {
        return stubsDir().resolve("target/stubs-truststore.p12");
    }

    /** Every host name of stubs/hosts. */
    public static Set<String> hostNames() throws Exception {
        return Files.readAllLines(stubsDir().resolve("hosts")).stream()
                .map(line -> line.replaceAll("#.*", "").trim())
                .filter(line -> !line.isEmpty())
                .flatMap(line -> Arrays.stream(line.split("\\s+")).skip(1))
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /** Keeps the key store of an earlier start if it covers the same hosts, else makes a new key and certificate. */
    public static synchronized void write() throws Exception {
        Set<String> hosts = hostNames();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        if (Files.exists(keyStore())) {
            try (InputStream in = Files.newInputStream(keyStore())) {
                keyStore.load(in, PASSWORD.toCharArray());
            }
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(ALIAS);
            if (Objects.nonNull(cert) && hosts.equals(sanNames(cert)) && cert.getNotAfter().after(new Date(System.currentTimeMillis() + DAY))) {
                signingKey = (PrivateKey) keyStore.getKey(ALIAS, PASSWORD.toCharArray());
                signingCert = cert;
                return;
            }
        }
        KeyPair keyPair = newEcKeyPair();
        GeneralName[] names = hosts.stream().map(h -> new GeneralName(GeneralName.dNSName, h)).toArray(GeneralName[]::new);
        X500Name subject = new X500Name("CN=Clickbox stand-in servers");
        // Unlike the real servers, whose certificates come from a public certificate authority,
        // this is one self-signed certificate whose subject alternative names list every host of
        // stubs/hosts. A client reaches these hosts only if it trusts the trust store written
        // below; startOnce points the JVM at that trust store.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(System.currentTimeMillis()),
                new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 3650 * DAY), subject, keyPair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
        signingKey = keyPair.getPrivate();
        signingCert = sign(builder);

        Files.createDirectories(keyStore().getParent());
        keyStore.load(null, null);
        keyStore.setKeyEntry(ALIAS, signingKey, PASSWORD.toCharArray(), new Certificate[]{signingCert});
        save(keyStore, keyStore());
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry(ALIAS, signingCert);
        save(trustStore, trustStore());
    }

    /** A certificate for the public key, signed by the stand-in servers' key. */
    public static X509Certificate issue(String commonName, PublicKey publicKey, BigInteger serialNumber) throws Exception {
        return sign(new JcaX509v3CertificateBuilder(signingCert, serialNumber, new Date(System.currentTimeMillis() - DAY),
                new Date(System.currentTimeMillis() + 365 * DAY), new X500Name("CN=" + commonName), publicKey));
    }

    public static KeyPair newEcKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());
        return generator.generateKeyPair();
    }

    private static X509Certificate sign(JcaX509v3CertificateBuilder builder) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signingKey)));
    }

    private static Set<String> sanNames(X509Certificate cert) throws Exception {
        Collection<List<?>> names = cert.getSubjectAlternativeNames();
        return Objects.isNull(names) ? Set.of() : names.stream().map(n -> String.valueOf(n.get(1))).collect(Collectors.toCollection(TreeSet::new));
    }

    private static void save(KeyStore store, Path path) throws Exception {
        try (OutputStream out = Files.newOutputStream(path)) {
            store.store(out, PASSWORD.toCharArray());
        }
    }
}

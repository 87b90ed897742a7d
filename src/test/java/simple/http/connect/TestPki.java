/*
 * Builds an in-memory PKI for tests: each instance makes a new self-signed CA with 256-bit EC
 * keys. issue signs leaf certificates with the CA key. keyStore and trustStore wrap them in PKCS12
 * stores, and context turns those into a TLS SSLContext. crl produces CRLs signed by the CA key.
 * All certificates take their serials from one counter per instance and are valid from an hour ago
 * to a day ahead.
 */
package simple.http.connect;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test key material: a small CA, the certificates it issues, its CRL, and the stores and TLS
 * contexts that hold them.
 */
final class TestPki {

    /**
     * Protects every key entry made by keyStore and is also the password context passes to the key
     * manager, so the two must stay the same.
     */
    static final char[] PASSWORD = "secret".toCharArray();
    static final String ALIAS = "key";
    /**
     * Issuer of every certificate and also the CA's subject, which makes the CA certificate
     * self-issued.
     */
    static final X500Name CA_NAME = new X500Name("CN=Test CA");

    final KeyPair caKeys = newKeys();
    final X509Certificate ca;
    /**
     * Starts at 1, so the CA takes serial 1, the first issued certificate gets 2, and so on;
     * getAndIncrement keeps serials distinct across threads.
     */
    private final AtomicLong serials = new AtomicLong(1);

    TestPki() throws Exception {
        X509v3CertificateBuilder builder = builder(CA_NAME, caKeys.getPublic());
        // A critical basic constraint marking it a CA, so path validation accepts it as an issuer.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
        // Signed with the CA's own private key, so the certificate is self-signed.
        ca = new JcaX509CertificateConverter().getCertificate(builder.build(signer(caKeys.getPrivate())));
    }

    static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    static ContentSigner signer(PrivateKey key) throws Exception {
        // SHA256withECDSA matches the EC keys made by newKeys.
        return new JcaContentSignerBuilder("SHA256withECDSA").build(key);
    }

    private X509v3CertificateBuilder builder(X500Name subject, PublicKey key) {
        // Validity runs from one hour before now to one day after, so a clock running slightly
        // behind still sees a new certificate as valid.
        long now = System.currentTimeMillis();
        return new JcaX509v3CertificateBuilder(CA_NAME, BigInteger.valueOf(serials.getAndIncrement()),
                new Date(now - 3600_000L), new Date(now + 86400_000L), subject, key);
    }

    /** A certificate for the common name, issued by the CA and naming the CRL distribution points. */
    X509Certificate issue(String cn, PublicKey key, String... crlUrls) throws Exception {
        X509v3CertificateBuilder builder = builder(new X500Name("CN=" + cn), key);
        // With no URLs the certificate carries no CRL distribution points extension at all.
        if (crlUrls.length > 0) {
            DistributionPoint[] points = new DistributionPoint[crlUrls.length];
            for (int i = 0; i < crlUrls.length; i++) {
                // Each URL becomes its own distribution point with a single URI name and no
                // reasons or CRL issuer.
                GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrls[i]));
                points[i] = new DistributionPoint(new DistributionPointName(names), null, null);
            }
            builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(points));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer(caKeys.getPrivate())));
    }

    /** A key store holding, under ALIAS, a new key and its certificate for the common name. */
    KeyStore keyStore(String cn, String... crlUrls) throws Exception {
        KeyPair keys = newKeys();
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with nulls sets up an empty store, which KeyStore requires before entries can be
        // added.
        store.load(null, null);
        // The chain holds only the leaf certificate, not the CA.
        store.setKeyEntry(ALIAS, keys.getPrivate(), PASSWORD, new Certificate[] {issue(cn, keys.getPublic(), crlUrls)});
        return store;
    }

    /** The CRL of the CA, signed with its key by the algorithm, revoking the serial numbers given. */
    X509CRL crl(String algorithm, BigInteger... revoked) throws Exception {
        Date now = new Date();
        // The issuer name comes from the CA certificate, and thisUpdate is now.
        JcaX509v2CRLBuilder builder = new JcaX509v2CRLBuilder(ca, now);
        builder.setNextUpdate(new Date(now.getTime() + 3600_000L));
        for (BigInteger serial : revoked) {
            // Each serial is marked revoked as of now for key compromise; with no serials given,
            // the CRL lists none.
            builder.addCRLEntry(serial, now, CRLReason.keyCompromise);
        }
        // The caller's algorithm must suit the CA's EC key, for example SHA256withECDSA.
        return new JcaX509CRLConverter().getCRL(builder.build(new JcaContentSignerBuilder(algorithm).build(caKeys.getPrivate())));
    }

    KeyStore trustStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("ca", ca);
        return store;
    }

    /** A TLS context that trusts the CA and authenticates with the key store, when one is given. */
    SSLContext context(KeyStore keys) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore());
        SSLContext context = SSLContext.getInstance("TLS");
        // Without a key store no key managers are passed, so this side offers no certificate of
        // its own and only checks the peer against the CA.
        context.init(keys == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    static X509Certificate certificate(KeyStore keys) throws Exception {
        // Returns the certificate under ALIAS, or null if the store has no such entry.
        return (X509Certificate) keys.getCertificate(ALIAS);
    }
}

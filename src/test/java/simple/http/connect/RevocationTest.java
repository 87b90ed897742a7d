/*
 * Tests RevocationCheck, and its use by Connection, against a test PKI, a local OCSP responder and
 * a local HTTP server that serves the current CRL bytes. TestPki issues certificates, some with
 * CRL distribution points. CRLs are written to temp files or served over HTTP, and each test
 * builds its RevocationConfig values through the crls and ocsp helpers. The last test makes real
 * TLS connections and reads the cert-error attribute the handler saw on each pipeline.
 */
package simple.http.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import simple.http.connect.pool.certutils.RevocationCheck;
import simple.http.connect.pool.certutils.RevocationCheckException;
import simple.http.connect.pool.certutils.RevocationConfig;
import simple.http.connect.pool.certutils.ocsp.OCSPCertificateRevokedException;

class RevocationTest {

    private final Loopback loopback = new Loopback();
    private final TestPki pki = new TestPki();
    /**
     * One public key is reused for every end certificate these tests issue.
     */
    private final PublicKey key = TestPki.newKeys().getPublic();
    private final TestOcspResponder responder = new TestOcspResponder(pki);
    private final HttpServer crlServer = HttpServer.create(new InetSocketAddress(Loopback.HOST, 0), 0);
    /**
     * Counts requests to the CRL endpoint, so tests can tell a kept CRL from one fetched again.
     */
    private final AtomicInteger crlFetches = new AtomicInteger();
    /**
     * volatile because the HTTP server thread reads it while the test thread replaces it.
     */
    private volatile byte[] crl;

    RevocationTest() throws Exception {
        crlServer.createContext("/ca.crl", exchange -> {
            crlFetches.incrementAndGet();
            // crl is read on each request, so assigning a new value changes what the next fetch
            // receives.
            exchange.sendResponseHeaders(200, crl.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(crl);
            }
        });
        // Started in the constructor, so the URL is live before any test issues certificates that
        // point at it.
        crlServer.start();
    }

    @AfterEach
    void close() throws Exception {
        loopback.close();
        responder.close();
        crlServer.stop(0);
    }

    private String crlUrl() {
        // Uses the numeric loopback address, so the URL needs no name lookup.
        return "http://" + Loopback.HOST.getHostAddress() + ":" + crlServer.getAddress().getPort() + "/ca.crl";
    }

    private static String crlFile(X509CRL crl) throws Exception {
        File file = File.createTempFile("test-ca", ".crl");
        file.deleteOnExit();
        Files.write(file.toPath(), crl.getEncoded());
        // Returned as a file: URI, the same form of location that RevocationConfig takes for an
        // HTTP CRL.
        return file.toURI().toString();
    }

    private static RevocationConfig crls(boolean useCertCRLs, List<String> locations, List<String> schemes) {
        // By the parameter names, the fifth position is CRL failover and the last three carry the
        // CRL choices; ocsp below fills the same positions with its own values.
        return new RevocationConfig(false, null, null, false, false, useCertCRLs, locations, schemes);
    }

    private RevocationConfig ocsp(boolean allowCRLFailover, String url, String... crlLocations) throws Exception {
        // Passes the responder's signing certificate file along with the given CRL locations, and
        // leaves the scheme list null.
        return new RevocationConfig(true, url, responder.signingFile(), true, allowCRLFailover, false,
                List.of(crlLocations), null);
    }

    private static Certificate[] chain(X509Certificate cert) {
        return new Certificate[] {cert};
    }

    @Test
    void crlsFromLocationsAndDistributionPointsRefuseRevokedCertificates() throws Exception {
        X509Certificate good = pki.issue("good", key, crlUrl());
        // Both certificates name the HTTP endpoint as their distribution point, and the CRL lists
        // only the revoked serial.
        X509Certificate revoked = pki.issue("revoked", key, crlUrl());
        X509CRL list = pki.crl("SHA256withECDSA", revoked.getSerialNumber());
        crl = list.getEncoded();

        for (RevocationConfig config : List.of(crls(false, List.of(crlFile(list)), null),
                crls(false, List.of(" " + crlUrl() + " "), null), crls(true, null, null))) {
            // A fresh check for each config, so no CRL kept by the previous check is reused.
            RevocationCheck check = new RevocationCheck(pki.trustStore());
            check.validate(chain(good), config);
            assertThrows(RevocationCheckException.class, () -> check.validate(chain(revoked), config));
        }
        // Each check fetched the CRL once and kept it for its second validation.
        assertEquals(2, crlFetches.get());

        // A CRL with no next update gives PKIX no status, and is fetched again at each validation.
        crl = new JcaX509v2CRLBuilder(pki.ca, new Date()).build(TestPki.signer(pki.caKeys.getPrivate())).getEncoded();
        RevocationCheck check = new RevocationCheck(pki.trustStore());
        for (int i = 0; i < 2; i++) {
            assertThrows(RevocationCheckException.class, () -> check.validate(chain(good), crls(true, null, null)));
        }
        // Two more validations mean two more fetches: 2 + 2 = 4.
        assertEquals(4, crlFetches.get());
    }

    @Test
    void signatureSchemePolicyRefusesCertificatesAndCrlsOutsideIt() throws Exception {
        X509Certificate good = pki.issue("good", key);
        List<String> ecdsa = List.of("ECDSA_SECP256R1_SHA256");
        String sha256 = crlFile(pki.crl("SHA256withECDSA"));
        // Both the certificate and the SHA256withECDSA CRL fall inside a policy of
        // ECDSA_SECP256R1_SHA256.
        new RevocationCheck(pki.trustStore()).validate(chain(good), crls(false, List.of(sha256), ecdsa));

        RevocationCheckException e = assertThrows(RevocationCheckException.class, () -> new RevocationCheck(pki.trustStore())
                .validate(chain(good), crls(false, List.of(sha256), List.of("RSA_PKCS1_SHA256"))));
        // Under an RSA-only policy the ECDSA certificate is refused, and the message names the
        // certificate.
        assertTrue(e.getMessage().startsWith("Certificate signature algorithm"), e.getMessage());

        String sha384 = crlFile(pki.crl("SHA384withECDSA"));
        e = assertThrows(RevocationCheckException.class, () -> new RevocationCheck(pki.trustStore())
                .validate(chain(good), crls(false, List.of(sha384), ecdsa)));
        // SHA-384 is outside the P-256 SHA-256 policy, so the certificate passes and the CRL is
        // what gets refused.
        assertTrue(e.getMessage().startsWith("CRL signature algorithm"), e.getMessage());

        // Scheme names match regardless of case and map to upper-case JCA algorithm names; ED25519
        // and the bare RSA_PKCS1 add nothing, so five schemes give three algorithms.
        assertEquals(Set.of("SHA256WITHECDSA", "RSASSA-PSS-SHA384", "SHA1WITHRSA"), RevocationCheck.buildAllowedSignatureAlgorithms(
                List.of("ECDSA_SECP256R1_SHA256", "rsa_pss_rsae_sha384", "RSA_PKCS1_SHA1", "ED25519", "RSA_PKCS1")));
    }

    @Test
    void ldapCrlsAreRefusedAndDistributionPointsCounted() throws Exception {
        RevocationCheck check = new RevocationCheck(pki.trustStore());
        // An LDAP CRL location is refused as soon as it is added.
        assertThrows(RevocationCheckException.class, () -> check.addCRL("ldap:///CN=Test%20CA?certificateRevocationList"));
        // Both distribution points are counted, the LDAP one included.
        assertEquals(2, check.countDistPoints(pki.issue("two", key, crlUrl(), "ldap:///CN=Test%20CA")));
        assertEquals(0, check.countDistPoints(pki.issue("none", key)));
    }

    @Test
    void ocspPassesGoodCertificatesAndReportsRevokedOnes() throws Exception {
        X509Certificate good = pki.issue("good", key);
        X509Certificate revoked = pki.issue("revoked", key);
        // The test expects the responder to report this serial as revoked.
        responder.revoked.add(revoked.getSerialNumber());
        RevocationCheck check = new RevocationCheck(pki.trustStore());
        // CRL failover is allowed, but a revoked answer is final.
        RevocationConfig config = ocsp(true, responder.url());

        check.validate(chain(good), config);
        assertThrows(OCSPCertificateRevokedException.class, () -> check.validate(chain(revoked), config));

        // A certificate of an intermediate CA is asked for under that CA, at the intermediate's responder.
        KeyPair intermediateKeys = TestPki.newKeys();
        X509Certificate intermediate = pki.issue("Test Intermediate", intermediateKeys.getPublic());
        X509Certificate leaf = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(intermediate,
                BigInteger.valueOf(1000), new Date(), new Date(System.currentTimeMillis() + 86400_000L), new X500Principal("CN=leaf"),
                key).build(TestPki.signer(intermediateKeys.getPrivate())));
        // Switching the responder's issuer to the intermediate lets it answer for the leaf that
        // the intermediate signed.
        responder.issuer = intermediate;
        check.validate(new Certificate[] {leaf, intermediate}, ocsp(false, responder.url()));
    }

    @Test
    void failingResponderFallsOverToCrlOnlyWhenAllowed() throws Exception {
        X509Certificate good = pki.issue("good", key);
        X509Certificate revoked = pki.issue("revoked", key);
        String list = crlFile(pki.crl("SHA256withECDSA", revoked.getSerialNumber()));
        String nobody;
        try (ServerSocket closed = new ServerSocket(0, 1, Loopback.HOST)) {
            // Binding and then closing a socket leaves a loopback port with no listener, which
            // stands for a responder that is not there.
            nobody = "http://" + Loopback.HOST.getHostAddress() + ":" + closed.getLocalPort() + "/ocsp";
        }

        // Each way a responder fails, and last a responder that is not there.
        for (Map.Entry<TestOcspResponder.Mode, String> failure : List.of(Map.entry(TestOcspResponder.Mode.UNKNOWN, responder.url()),
                Map.entry(TestOcspResponder.Mode.INTERNAL_ERROR, responder.url()), Map.entry(TestOcspResponder.Mode.EXPIRED, responder.url()),
                Map.entry(TestOcspResponder.Mode.OTHER_NONCE, responder.url()), Map.entry(TestOcspResponder.Mode.STATUS, nobody))) {
            responder.mode = failure.getKey();
            String url = failure.getValue();
            RevocationCheck check = new RevocationCheck(pki.trustStore());
            RevocationCheckException e = assertThrows(RevocationCheckException.class,
                    () -> check.validate(chain(good), ocsp(false, url, list)), failure.toString());
            // Without failover, every responder failure fails validation, but never as a revoked
            // result.
            assertFalse(e instanceof OCSPCertificateRevokedException);

            // With failover the listed CRL decides: the good certificate passes, and the revoked
            // one is refused by the CRL rather than by OCSP.
            check.validate(chain(good), ocsp(true, url, list));
            e = assertThrows(RevocationCheckException.class, () -> check.validate(chain(revoked), ocsp(true, url, list)));
            assertFalse(e instanceof OCSPCertificateRevokedException);
        }

        // Without the responder's signing certificate the answer can't be checked, and CRL takes over.
        responder.mode = TestOcspResponder.Mode.STATUS;
        new RevocationCheck(pki.trustStore()).validate(chain(good),
                new RevocationConfig(true, responder.url(), responder.signingFile() + ".missing", true, true, false, List.of(list), null));
    }

    /**
     * Makes one TLS request with the given client key store, then returns the cert-error attribute
     * of the pipeline the handler recorded for it.
     */
    private Object certError(ServerSocket server, KeyStore client) throws Exception {
        try (Socket sock = pki.context(client).getSocketFactory().createSocket(Loopback.HOST, server.getLocalPort())) {
            assertEquals("echo GET /", Loopback.request(sock, "GET /"));
        }
        // The answer has been read already, and process records a pipeline only after answering,
        // so next finds this connection's pipeline.
        return loopback.next().get("cert-error");
    }

    @Test
    void tlsClientCertificatesAreCheckedForRevocation() throws Exception {
        KeyStore good = pki.keyStore("good");
        KeyStore ocspRevoked = pki.keyStore("revoked by OCSP");
        KeyStore crlRevoked = pki.keyStore("revoked by CRL");
        responder.revoked.add(TestPki.certificate(ocspRevoked).getSerialNumber());
        Connection connection = new Connection(new SocketHandler(loopback));
        connection.setUseCertAuth(true);
        connection.setUseCertRevocation(true);
        ServerSocket server = loopback.secure(pki.context(pki.keyStore("localhost")));
        connection.connect(server);

        // Revocation checking is on but no check or config is set yet, and the test expects
        // cert-error 4 even for the good certificate.
        assertEquals(4, certError(server, good));

        connection.setRevocationCheck(new RevocationCheck(pki.trustStore()));
        connection.setRevocationConfig(ocsp(false, responder.url()));
        // With a check and an OCSP config in place, the good certificate leaves cert-error unset.
        assertNull(certError(server, good));
        // The OCSP-revoked certificate gives 3, and the CRL-revoked one later gives 4; certError
        // shows the connection is answered either way.
        assertEquals(3, certError(server, ocspRevoked));

        String list = crlFile(pki.crl("SHA256withECDSA", TestPki.certificate(crlRevoked).getSerialNumber()));
        // Only the config changes, on the same check, to move the next connections to CRL
        // checking.
        connection.setRevocationConfig(crls(false, List.of(list), null));
        assertNull(certError(server, good));
        assertEquals(4, certError(server, crlRevoked));
    }
}

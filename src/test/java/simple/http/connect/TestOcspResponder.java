/*
 * Runs a small OCSP responder over HTTP on a loopback port picked by the system, so tests can
 * check how a client handles revocation answers. The constructor has the test CA issue the
 * responder's own certificate, points issuer at the CA and starts the server. url() gives the
 * address clients post to, and close() stops the server. Each request goes through answer, which
 * parses the body and hands it to respond. That reply depends on revoked, mode and issuer, which
 * tests may change between requests and the server thread reads, hence the concurrent set and
 * volatile fields.
 */
package simple.http.connect;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An OCSP responder on loopback for the certificates of one issuer: answers each request from the
 * serial numbers that it holds as revoked, echoes the request's nonce, and signs with its own key,
 * certified by the test CA.
 */
final class TestOcspResponder implements AutoCloseable {

    /** How the responder answers. */
    enum Mode { STATUS, UNKNOWN, INTERNAL_ERROR, OTHER_NONCE, EXPIRED }

    /**
     * Serial numbers to report as revoked, checked only for certificates whose ID matches issuer;
     * tests may add to it while the server is running.
     */
    final Set<BigInteger> revoked = ConcurrentHashMap.newKeySet();
    /**
     * Read afresh for each request in respond; STATUS gives plain answers, and each other value
     * forces one kind of faulty answer.
     */
    volatile Mode mode = Mode.STATUS;
    /** The issuer whose certificates it answers for; others are unknown to it. */
    volatile X509Certificate issuer;

    /**
     * Responses are signed with this key, not the CA's, so a client sees a delegated signer whose
     * certificate cert is issued by the test CA and sent along in every response.
     */
    private final KeyPair keys = TestPki.newKeys();
    private final X509Certificate cert;
    /**
     * Port 0 lets the system choose a free port, which url() reads back; a backlog of 0 leaves the
     * system default.
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress(Loopback.HOST, 0), 0);

    TestOcspResponder(TestPki pki) throws Exception {
        cert = pki.issue("Test OCSP responder", keys.getPublic());
        issuer = pki.ca;
        // The handler is registered before start so that no request can arrive without one.
        server.createContext("/ocsp", this::answer);
        server.start();
    }

    String url() {
        return "http://" + Loopback.HOST.getHostAddress() + ":" + server.getAddress().getPort() + "/ocsp";
    }

    /** A file holding the responder's signing certificate. */
    String signingFile() throws Exception {
        // The temporary file is removed when the JVM exits, and it holds the DER encoding of the
        // certificate.
        File file = File.createTempFile("ocsp-signer", ".cer");
        file.deleteOnExit();
        Files.write(file.toPath(), cert.getEncoded());
        return file.getPath();
    }

    private void answer(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            // A body that does not parse as an OCSP request, or a failure while building the
            // reply, falls to the catch below.
            byte[] body = respond(new OCSPReq(in.readAllBytes())).getEncoded();
            exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            // Failures become HTTP 500 with no body (length -1); if headers were already sent this
            // call throws too, and the exchange is still closed below.
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private OCSPResp respond(OCSPReq request) throws Exception {
        // The reply carries only the error status: it has no per-certificate answers and no
        // signature.
        if (mode == Mode.INTERNAL_ERROR) {
            return new OCSPRespBuilder().build(OCSPRespBuilder.INTERNAL_ERROR, null);
        }
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        // The responder ID is the SHA-1 hash of the responder's public key.
        BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(keys.getPublic(), digests.get(CertificateID.HASH_SHA1));
        long now = System.currentTimeMillis();
        for (Req req : request.getRequestList()) {
            CertificateID id = req.getCertID();
            // Unknown if mode is UNKNOWN or the ID's issuer hashes do not match issuer; otherwise
            // revoked if the serial is in revoked, else good. For example, serial 5 from the CA
            // with revoked holding 5 gives RevokedStatus, dated now with reason keyCompromise.
            CertificateStatus status = mode == Mode.UNKNOWN || !id.matchesIssuer(new X509CertificateHolder(issuer.getEncoded()), digests)
                    ? new UnknownStatus()
                    : revoked.contains(id.getSerialNumber()) ? new RevokedStatus(new Date(), CRLReason.keyCompromise)
                    : CertificateStatus.GOOD;
            if (mode == Mode.EXPIRED) {
                // an answer made two days ago, for use until yesterday
                builder.addResponse(id, status, new Date(now - 2 * 86400_000L), new Date(now - 86400_000L));
            } else {
                // With no dates given, the answer's thisUpdate is the current time and it has no
                // nextUpdate.
                builder.addResponse(id, status);
            }
        }
        // A nonce is returned only if the request carried one; OTHER_NONCE swaps in fixed bytes
        // that will not match what the client sent.
        Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            if (mode == Mode.OTHER_NONCE) {
                nonce = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(new byte[] {1, 2, 3}));
            }
            builder.setResponseExtensions(new Extensions(nonce));
        }
        // The responder's certificate goes inside the signed response so that a client can chain
        // the signing key to the trusted CA; producedAt is the current time.
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(TestPki.signer(keys.getPrivate()),
                new X509CertificateHolder[] {new X509CertificateHolder(cert.getEncoded())}, new Date()));
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}

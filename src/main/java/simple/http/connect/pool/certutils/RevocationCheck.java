package simple.http.connect.pool.certutils;

import com.omnissa.vdi.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;

import simple.http.connect.pool.certutils.ocsp.OCSPCertificateRevokedException;
import simple.http.connect.pool.certutils.ocsp.OCSPHandler;
import simple.http.connect.pool.certutils.ocsp.OCSPHandlerCreator;
import simple.http.connect.pool.certutils.ocsp.OCSPHandlerException;
import simple.util.jca.JCA;

/**
 * Use OCSP/CRL to check for certificate revocation.
 */
@SuppressWarnings("unused")
public class RevocationCheck {
    private static String PREFIX_URI_NAME = "URIName: ";
    private static final Logger log = Logger.getLogger("com.omnissa.vdi." + RevocationCheck.class.getName());

    private final KeyStore trustStore;
    private final CertificateFactory cf;
    private final Map<String, CRL> crlMap = new HashMap<>();

    /**
     * @param trustStore pre-loaded store containing trusted certificates
     * @param cf         support for constructing Certification paths
     */
    public RevocationCheck(final KeyStore trustStore, final CertificateFactory cf) {
        this.trustStore = trustStore;
        this.cf = cf;
    }

    public RevocationCheck(final KeyStore trustStore) throws CertificateException {
        this(trustStore, JCA.newCertificateFactory("X.509"));
    }

    /**
     * Retrieve and add a CRL to the list being checked. Blocks until the CRL is retrieved and imported.
     *
     * @param crlURLString URL to retrieve CRL from.
     */
    public void addCRL(String crlURLString) throws RevocationCheckException {
        if (log.isDebugEnabled()) log.debug("Adding CRL: " + crlURLString);
        CRL crlImpl = null;

        // The whole lookup, expiry check, download and insert run under the map lock, so
        // concurrent callers for any URL wait for one download at a time and a URL is fetched at
        // most once while its cached CRL is still current.
        synchronized (crlMap) {
            crlImpl = crlMap.get(crlURLString);
            if (crlImpl != null) {
                if (crlImpl instanceof X509CRL) {
                    Date update = ((X509CRL) crlImpl).getNextUpdate();
                    // A cached CRL whose nextUpdate has passed, or that has no nextUpdate, is
                    // dropped and fetched again.
                    if (update == null || update.before(new Date())) {
                        crlMap.remove(crlURLString);
                        crlImpl = null;
                    }
                } else {
                    // Only X509CRL entries can be checked for expiry; any other CRL type in the
                    // cache fails the call instead of being reused.
                    throw new RevocationCheckException("CRL type not handled: " + crlImpl.getClass().getCanonicalName());
                }
            }

            try {
                if (crlImpl == null) {
                    // LDAP CRL stores are not supported
                    if (crlURLString.startsWith("ldap:///")) {
                        throw new RevocationCheckException("View does not support LDAP CRL stores");
                    }

                    URL crlURL = new URL(crlURLString);
                    try (InputStream crlInputStream = crlURL.openConnection().getInputStream()) {
                        crlImpl = cf.generateCRL(crlInputStream);
                    }
                    // A CRL is cached only after it parses; a failed download or parse leaves no
                    // entry, so the next call tries again.
                    crlMap.put(crlURLString, crlImpl);
                }
            } catch (Exception e) {
                throw new RevocationCheckException("Error reading CRL: " + crlURLString + "(" + e.getMessage() + ")", e);
            }
        }
    }

    /**
     * Translates a TLS 1.3 SignatureScheme name into the JCA signature algorithm name reported by
     * {@code X509Certificate.getSigAlgName()} / {@code X509CRL.getSigAlgName()}.
     * <p>
     * Returns null for a scheme we cannot represent; callers should skip null results so that only known
     * schemes contribute to the allow list. RSASSA-PSS schemes map to {@code RSASSA-PSS-<HASH>}, matching
     * what {@link #effectiveSignatureAlgorithm} produces for a PSS-signed certificate or CRL.
     *
     * @param schemeName a TLS 1.3 SignatureScheme name (e.g. {@code ECDSA_SECP256R1_SHA256})
     * @return the JCA signature algorithm name, or null if the scheme is not recognized
     */
    private static String jcaSignatureAlgorithm(final String schemeName) {
        if (schemeName == null) {
            return null;
        }
        final String upper = schemeName.toUpperCase(Locale.ROOT);

        // RSASSA-PSS (RSA-PSS RSAE/PSS schemes like RSA_PSS_RSAE_SHA256). Must be handled before the generic
        // RSA prefix below since these names start with "RSA". The hash is carried in the signature
        // parameters, modeled here as RSASSA-PSS-<HASH>.
        if (upper.startsWith("RSA_PSS")) {
            final String digest = detectDigest(upper);
            return digest == null ? "RSASSA-PSS" : ("RSASSA-PSS-" + digest);
        }

        // Resolve the algorithm family from the scheme prefix and the digest from a known token.
        final String family;
        if (upper.startsWith("ECDSA")) {
            family = "ECDSA";
        } else if (upper.startsWith("RSA")) {
            family = "RSA";
        } else if (upper.startsWith("DSA")) {
            family = "DSA";
        } else {
            return null;
        }
        final String digest = detectDigest(upper);
        // A non-PSS scheme without a known digest yields null, so a bare family name is never
        // allowed.
        if (digest == null) {
            return null;
        }
        // JCA convention: <DIGEST>with<ALG>, e.g. SHA256withRSA, SHA256withECDSA, SHA256withDSA.
        return digest + "with" + family;
    }

    /**
     * Resolves the <em>effective</em> signature algorithm name for a certificate or CRL, mirroring what
     * {@link #jcaSignatureAlgorithm(String)} produces for a configured scheme.
     * <p>
     * The generic case just returns {@code sigAlgName} as reported ({@code SHA256withRSA},
     * {@code SHA256withECDSA}, {@code SHA1withDSA}, ...). When the signature algorithm is RSA-PSS, the name
     * ({@code RSASSA-PSS} or its OID) carries no hash; here we read the signature algorithm parameters
     * to determine the PSS digest and return {@code RSASSA-PSS-<HASH>}. If the parameters cannot be decoded
     * we fall back to the generic {@code RSASSA-PSS} name.
     *
     * @param sigAlgName   the algorithm name reported by the certificate or CRL
     * @param sigAlgParams the raw signature algorithm parameters (DER), may be null
     * @return the effective signature algorithm name, or null if none could be determined
     */
    private static String effectiveSignatureAlgorithm(final String sigAlgName, final byte[] sigAlgParams) {
        if (sigAlgName == null) {
            return null;
        }
        // The OID form is accepted because some providers report the PSS algorithm by OID rather
        // than by name.
        if ("RSASSA-PSS".equalsIgnoreCase(sigAlgName) || "1.2.840.113549.1.1.10".equals(sigAlgName)) {
            final String digest = pssDigest(sigAlgParams);
            return digest == null ? "RSASSA-PSS" : ("RSASSA-PSS-" + digest);
        }
        return sigAlgName;
    }

    /**
     * Decodes the RSASSA-PSS signature {@link PSSParameterSpec} from {@code sigAlgParams} and maps its hash
     * to a digest token (e.g. {@code SHA256}). Returns null if the parameters are absent or cannot be decoded.
     */
    private static String pssDigest(final byte[] sigAlgParams) {
        if (sigAlgParams == null) {
            return null;
        }
        try {
            final AlgorithmParameters params = AlgorithmParameters.getInstance("RSASSA-PSS");
            // Any provider or decode failure is caught and logged at debug level, so a bad
            // parameter block lowers the result to plain "RSASSA-PSS" instead of failing.
            params.init(sigAlgParams);
            final PSSParameterSpec spec = params.getParameterSpec(PSSParameterSpec.class);
            return detectDigest(spec.getDigestAlgorithm());
        } catch (final Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to determine RSASSA-PSS digest from signature parameters: " + e.getMessage(), e);
            }
            return null;
        }
    }

    /**
     * Maps a digest algorithm name to a known digest token (e.g. {@code "SHA-256"} -> {@code SHA256}).
     * Returns null if no known token is found.
     */
    private static String detectDigest(final String name) {
        if (name == null) {
            return null;
        }
        // Hyphens are removed first so "SHA-256" and "SHA256" both match. For example, "sha-384"
        // becomes "SHA384".
        final String upper = name.toUpperCase(Locale.ROOT).replace("-", "");
        for (final String digest : DIGEST_TOKENS) {
            if (upper.contains(digest)) {
                return digest;
            }
        }
        return null;
    }

    // Checked in order; the first token contained in the name wins.
    private static final String[] DIGEST_TOKENS = {"SHA512", "SHA384", "SHA256", "SHA224", "SHA1", "MD5"};

    /**
     * Returns the set of JCA signature algorithm names permitted by the policy, derived from the configured
     * TLS 1.3 SignatureScheme names. Unrecognized schemes are skipped. Returns an empty set when none of
     * the schemes are recognized.
     */
    public static Set<String> buildAllowedSignatureAlgorithms(final Collection<String> schemeNames) {
        // Entries are stored in upper case; the enforce methods upper-case the effective name
        // before lookup, so matching ignores case.
        final Set<String> algorithms = new HashSet<>();
        // A null collection throws here. validate only calls this with a non-null, non-empty list.
        for (final String schemeName : schemeNames) {
            final String jcaName = jcaSignatureAlgorithm(schemeName);
            if (jcaName != null) {
                algorithms.add(jcaName.toUpperCase(Locale.ROOT));
            }
        }
        return algorithms;
    }

    /**
     * Enforces that every certificate in the validation path uses an allowed signature algorithm.
     * A null {@code allowedSignatureAlgorithms} set means no policy is configured and the check is skipped.
     *
     * @throws RevocationCheckException if any certificate signature algorithm is not in the allowed set
     */
    private void enforceCertSignatureAlgorithm(final Certificate[] certs, final Set<String> allowedSignatureAlgorithms)
            throws RevocationCheckException {
        // An empty set would reject every X.509 certificate, so a policy whose schemes are all
        // unrecognized rejects everything. validate passes null when no schemes are configured.
        if (allowedSignatureAlgorithms == null) {
            return;
        }
        for (final Certificate cert : certs) {
            // Certificates that are not X.509 pass this check without inspection.
            if (cert instanceof X509Certificate) {
                final X509Certificate x509Cert = (X509Certificate) cert;
                final String sigAlg = effectiveSignatureAlgorithm(x509Cert.getSigAlgName(), x509Cert.getSigAlgParams());
                if (sigAlg == null || !allowedSignatureAlgorithms.contains(sigAlg.toUpperCase(Locale.ROOT))) {
                    throw new RevocationCheckException("Certificate signature algorithm '" + sigAlg
                            + "' for subject " + x509Cert.getSubjectX500Principal()
                            + " is not permitted; allowed signature algorithms are " + allowedSignatureAlgorithms);
                }
            }
        }
    }

    /**
     * Enforces that every CRL being used for revocation checking was signed with an allowed signature
     * algorithm. A null {@code allowedSignatureAlgorithms} set means no policy is configured and the check is
     * skipped. Fail-closed: a CRL that is not an {@link X509CRL} cannot be inspected and is rejected.
     *
     * @throws RevocationCheckException if any CRL signature algorithm is not in the allowed set
     */
    private void enforceCrlSignatureAlgorithm(final Collection<CRL> crls, final Set<String> allowedSignatureAlgorithms)
            throws RevocationCheckException {
        if (allowedSignatureAlgorithms == null) {
            return;
        }
        for (final CRL crl : crls) {
            // Unlike certificates, non-X.509 CRLs are rejected here, because they cannot be
            // inspected.
            if (!(crl instanceof X509CRL)) {
                throw new RevocationCheckException("CRL type not handled for signature algorithm enforcement: "
                        + crl.getClass().getCanonicalName());
            }
            final X509CRL x509Crl = (X509CRL) crl;
            final String sigAlg = effectiveSignatureAlgorithm(x509Crl.getSigAlgName(), x509Crl.getSigAlgParams());
            if (sigAlg == null || !allowedSignatureAlgorithms.contains(sigAlg.toUpperCase(Locale.ROOT))) {
                throw new RevocationCheckException("CRL signature algorithm '" + sigAlg
                        + "' for issuer " + x509Crl.getIssuerX500Principal()
                        + " is not permitted; allowed signature algorithms are " + allowedSignatureAlgorithms);
            }
        }
    }

    private OCSPHandler buildOcspHandler(RevocationConfig config) {
        try {
            return OCSPHandlerCreator.createBouncyCastleHandler(
                config.enableOCSP(), trustStore, config.ocspURL(), config.ocspSigningFile(),
                config.useNonceVerification()
            );
        } catch (MalformedURLException e) {
            log.error("OCSP URL invalid, will not use OCSP validation: " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("OCSP URL invalid, will not use OCSP validation: " + e.getMessage(), e);
            }
            // A bad OCSP URL disables OCSP by returning null, and validate then goes straight to
            // CRL checking.
            return null;
        }
    }

    /**
     * Looks for and loads a CRL if present in the certificate.
     *
     * @param certificate Certificate to check.
     */
    private void loadCRL(Certificate certificate) throws CRLException {
        for (String url : getDistPointUrls(certificate)) {
            // Distribution points with any other scheme are skipped here. Configured CRL locations
            // do not go through this filter.
            if (!isHttpUrl(url)) {
                log.warn("Skipping CRL distribution point with unsupported scheme: {}", new Object[]{url});
                continue;
            }
            try {
                addCRL(url);
            } catch (RevocationCheckException e) {
                log.warn("Problem importing CRL: {}", new Object[]{e.getMessage()});
                log.debug("Problem importing CRL: {}", new Object[]{e.getMessage(), e});
            }
        }
    }

    /**
     * Returns true if the URL uses the http or https scheme.
     */
    private static boolean isHttpUrl(String url) {
        try {
            String protocol = new URL(url).getProtocol();
            return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Returns the number of CRL distribution points for the given certificate.
     *
     * @param certificate Certificate to check
     * @return the number of CRL distribution points
     */
    public int countDistPoints(Certificate certificate) throws CRLException {
        // This counts every URI distribution point, including non-http ones that loadCRL skips.
        return getDistPointUrls(certificate).size();
    }

    private List<String> getDistPointUrls(Certificate certificate) throws CRLException {
        List<String> urls = new ArrayList<>();
        if (certificate instanceof X509Certificate) {
            try {
                X509CertificateHolder cert = new X509CertificateHolder(certificate.getEncoded());
                Extension ext = cert.getExtension(Extension.cRLDistributionPoints);
                if (ext != null) {
                    CRLDistPoint points = CRLDistPoint.getInstance(ext.getParsedValue());
                    for (DistributionPoint dp: points.getDistributionPoints()) {
                        DistributionPointName dpn = dp.getDistributionPoint();
                        // Look for URIs in fullName
                        if (dpn != null && dpn.getType() == DistributionPointName.FULL_NAME) {
                            GeneralName[] genNames = GeneralNames.getInstance(dpn.getName()).getNames();
                            for (GeneralName genName: genNames) {
                                // Only URI names in a fullName are collected; relative names and
                                // other GeneralName types are ignored.
                                if (genName.getTagNo() == GeneralName.uniformResourceIdentifier) {
                                    ASN1Encodable uriName = genName.getName();
                                    if (uriName instanceof ASN1String) {
                                        urls.add(((ASN1String) uriName).getString());
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (CertificateEncodingException | IOException e) {
                throw new CRLException(e);
            }
        } else {
            // Non-X.509 certificates raise CRLException; with useCertCRLs this stops CRL loading
            // for the rest of the chain.
            throw new CRLException("Certificate type not handled: " + certificate.getClass().getCanonicalName());
        }

        return urls;
    }

    /**
     * Validate the entire certificate chain.
     *
     * @param certs  certificate chain to validate, host certificate first
     * @param config revocation checking configuration
     * @throws RevocationCheckException if the validation fails
     */
    public void validate(Certificate[] certs, RevocationConfig config) throws RevocationCheckException {
        if (certs == null || certs.length == 0) {
            throw new RevocationCheckException("No certificates provided to validate");
        }

        if (config == null) {
            throw new RevocationCheckException("No revocation configuration supplied");
        }

        Certificate cert = certs[0];
        // The cast assumes the first certificate is X.509; any other type throws
        // ClassCastException here.
        log.debug("Validating certificate: " + ((X509Certificate)cert).getSubjectDN());

        // Build the allowed signature algorithm set once up front; a null set means no policy is configured and
        // signature algorithm enforcement is skipped.
        Set<String> allowedSignatureAlgorithms = null;
        List<String> allowedSignatureSchemes = config.allowedSignatureSchemes();
        // Null and empty scheme lists both mean no policy, so enforcement is skipped.
        if (allowedSignatureSchemes != null && !allowedSignatureSchemes.isEmpty()) {
            allowedSignatureAlgorithms = buildAllowedSignatureAlgorithms(allowedSignatureSchemes);
        }

        // If OCSP is enabled, try that first
        OCSPHandler ocsp = buildOcspHandler(config);

        try {
            if (ocsp != null) {
                // A successful OCSP check returns at once, so signature algorithm enforcement and
                // PKIX path validation do not run on that path.
                ocsp.validate(certs);
                // We are complete here
                if (log.isDebugEnabled()) log.debug("OCSP Validation of " + ((X509Certificate)cert).getSubjectDN() + " succeeded");
                return;
            }
        } catch (OCSPCertificateRevokedException e) {
            // If the certificate has been revoked, we are done, do not check via CRL
            throw e;
        } catch (OCSPHandlerException e) {
            // Without failover, an OCSP failure rejects the certificate; with failover, or with
            // OCSP disabled, it falls through to CRL and path validation.
            if (config.enableOCSP() && !config.allowCRLFailover()) {
                throw new RevocationCheckException(
                        "OSCP validation of " + ((X509Certificate)cert).getSubjectDN() + " failed with  \""
                                + e.getMessage() + "\". will not attempt CRL validation.",
                        e
                );
            } else {
                log.warn(
                        "OSCP validation of " + ((X509Certificate)cert).getSubjectDN() + " failed with  \""
                                + e.getMessage() + "\". will attempt CRL validation."
                );
                if (log.isDebugEnabled()) {
                    log.debug(
                            "OSCP validation of " + ((X509Certificate)cert).getSubjectDN() + " failed with \""
                                    + e.getMessage() + "\"",
                            e
                    );
                }
            }
        }

        // Enforce the signature algorithm policy on the certificate path before falling back to CRL checking.
        enforceCertSignatureAlgorithm(certs, allowedSignatureAlgorithms);

        List<Certificate> certList = new LinkedList<>();
        for (Certificate c : certs) {
            certList.add(c);
        }

        CertPath path = null;
        try {
            path = cf.generateCertPath(certList);
        } catch (CertificateException e) {
            throw new RevocationCheckException("Error generating certificate path:" + e.getMessage(), e);
        }

        PKIXParameters params = null;
        try {
            params = new PKIXParameters(trustStore);
            // With revocation enabled and no usable CRL, the default PKIX validator fails, so
            // empty CRL sources generally lead to a validation failure rather than a pass.
            params.setRevocationEnabled(true);
        } catch (KeyStoreException e) {
            throw new RevocationCheckException("Error generating validator parameters:" + e.getMessage(), e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RevocationCheckException("Error generating validator parameters:" + e.getMessage(), e);
        }

        // If configured, add CRLs from the configuration
        List<String> crlLocationList = config.crlLocationList();
        if (crlLocationList != null) {
            for (String crlLocation : crlLocationList) {
                try {
                    // Entries are trimmed so whitespace around configured locations does not break
                    // URL parsing or the cache key.
                    addCRL(crlLocation.trim());
                } catch (RevocationCheckException e) {
                    log.warn("Could not add CRL (" + crlLocation + ") to revocation checker:" + e.getMessage());
                    if (log.isDebugEnabled()) {
                        log.debug("Could not add CRL (" + crlLocation + ") to revocation checker:" + e.getMessage(), e);
                    }
                }
            }
        }

        // If configured, add CRL from the certificate
        if (config.useCertCRLs()) {
            try {
                for (Certificate c : certs) {
                    loadCRL(c);
                }
            } catch (CRLException e) {
                log.warn("Could not load CRLs for certificate: " + e.getMessage());
                if (log.isDebugEnabled()) log.debug("Could not load CRLs for certificate: " + e.getMessage(), e);
            }
        }

        // Copy seems safer, in case any other threads are adding CRLs
        Collection<CRL> crlCollection;
        synchronized (crlMap) {
            crlCollection = new ArrayList<>(crlMap.values());
        }

        if (!crlCollection.isEmpty()) {
            // Enforce the signature algorithm policy on the CRLs we are actually going to use for revocation checking.
            // This covers both configured CRL locations and CRLs imported from the certificate's CRL Distribution
            // Points. A null allowedSignatureAlgorithms set means no policy is configured and enforcement is skipped.
            enforceCrlSignatureAlgorithm(crlCollection, allowedSignatureAlgorithms);
            try {
                params.addCertStore(
                    JCA.newCertStore("Collection", new CollectionCertStoreParameters(crlCollection))
                );
            } catch (InvalidAlgorithmParameterException e) {
                throw new RevocationCheckException("Error adding CRLs to validating parameters:" + e.getMessage(), e);
            } catch (NoSuchAlgorithmException e) {
                throw new RevocationCheckException("Error adding CRLs to validating parameters:" + e.getMessage(), e);
            }
        } else {
            log.debug("Revocation check: CRL list empty");
        }

        // Certificate path validator built into SDK (PKIX)
        CertPathValidator certPathValidator = null;
        try {
            certPathValidator = JCA.newCertPathValidator("PKIX");
        } catch (NoSuchAlgorithmException e) {
            throw new RevocationCheckException("Error generating PKIX validator:" + e.getMessage(), e);
        }

        CertPathValidatorResult result = null;
        try {
            // PKIX checks the chain against the trust store anchors and the CRLs supplied above.
            result = certPathValidator.validate(path, params);
            if (log.isTraceEnabled())
                log.trace("=== Certificate Path Validation Result ===\n" + result.toString() + "\n====================");
        } catch (CertPathValidatorException e) {
            throw new RevocationCheckException("Certificate validation failed:" + e.getMessage(), e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RevocationCheckException(
                    "Certificate validation parameters invalid, could not validate certificate:" + e.getMessage(),
                    e
            );
        }
    }
}

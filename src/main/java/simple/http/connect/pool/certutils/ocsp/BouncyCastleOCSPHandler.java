/*
 * Checks a certificate's revocation status with an OCSP responder over HTTP, using BouncyCastle to
 * build, parse and verify the messages. The constructor loads the responder's signing certificate
 * and parses the service URL. validate picks the subject certificate and its issuer from the chain
 * or the trust store and hands them to doValidate. doValidate builds a request with an optional
 * nonce and POSTs it, then verifies the signature, nonce, certificate ID, time window and status.
 * Every failure raised here is an OCSPHandlerException, and a revoked status is the subclass
 * OCSPCertificateRevokedException.
 */
package simple.http.connect.pool.certutils.ocsp;

import com.omnissa.vdi.logger.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import simple.util.jca.JCA;

public class BouncyCastleOCSPHandler implements OCSPHandler {
	URL serviceUrl;
	/**
	 * Public key source for verifying each response signature; stays null when the file is absent
	 * or unreadable, and then every doValidate that gets a well-formed response throws.
	 */
	X509Certificate signingCert;
	CertificateFactory cf;
	/**
	 * Controls both sides of the nonce: adding the extension to the request and comparing it in
	 * the response.
	 */
	boolean useNonceVerification = false;
	private static final Logger log = Logger.getLogger("com.omnissa.vdi." + BouncyCastleOCSPHandler.class.getName());
	/**
	 * Searched by validate for the certificate whose subject is the issuer of the chain's last
	 * element.
	 */
	KeyStore trustStore;
	// how far, in ms, the clocks may differ when an answer's validity interval is checked
	private static final long MAX_CLOCK_SKEW = 15 * 60 * 1000L;

	/**
	 * Failures adding the provider, creating the factory or reading the signing certificate are
	 * only logged, so the handler is still built; only an unparseable service address aborts
	 * construction.
	 */
	public BouncyCastleOCSPHandler(KeyStore trustStore, String serviceAddress,
			String signingCertFile, boolean useNonceVerification) throws MalformedURLException {
		Provider prov = null;
		// In FIPS mode no provider is registered and prov stays null when passed to the factory
		// call.
		if(!JCA.isFips()) {
			try {
				prov = JCA.getBouncyCastleProvider();
				Security.addProvider(prov);
			} catch (Exception e) {
				log.error("Failed to add BouncyCastle Provider {}", e.getMessage());
				log.debug("Failed to add BouncyCastle Provider", e);
			}
		}
		try {
			this.cf = JCA.newCertificateFactory("X.509", prov);
		} catch (CertificateException e) {
			log.error("Could not create certificate factory for OCSP handler: " + e.getMessage());
			if (log.isDebugEnabled())
				log.debug("Could not create certificate factory for OCSP handler: " + e.getMessage(), e);
		}
		// With no file given, signingCert stays null.
		if (signingCertFile != null) {
			try {
				FileInputStream fis = new FileInputStream (signingCertFile);
				BufferedInputStream bis = new BufferedInputStream(fis);
				// Reads only the first certificate in the file.
				this.signingCert = (X509Certificate) cf.generateCertificate(bis);
			} catch (FileNotFoundException e) {
				log.warn("Could not find signing certificate file: " + signingCertFile);
				if (log.isDebugEnabled())
					log.debug("Could not find signing certificate file: " + signingCertFile, e);
			} catch (CertificateException e) {
				log.warn("Could not read signing certificate file " + signingCertFile + ": " + e.getMessage());
				if (log.isDebugEnabled())
					log.debug("Could not read signing certificate file " + signingCertFile + ": " + e.getMessage(), e);
			}
		}
		
		this.trustStore = trustStore;
		this.useNonceVerification = useNonceVerification;
		
		this.serviceUrl = new URL(serviceAddress);
		
	}
	
	private OCSPReq generateOCSPRequest(X509Certificate issuerCert, BigInteger serialNumber, BigInteger nonce) throws OCSPException
    {
      // Generate the id for the certificate we are looking for
      CertificateID id = null;
	  try {
		// The ID carries SHA-1 hashes of the issuer's name and public key plus the serial number;
		// matchesCertificate later recomputes these against the reply.
		id = new CertificateID(
			new JcaDigestCalculatorProviderBuilder().build().get(
			CertificateID.HASH_SHA1), new JcaX509CertificateHolder(issuerCert),
			serialNumber);
	  } catch (CertificateEncodingException | OperatorCreationException e) {
		throw new OCSPException("Could not generate CertificateID: " + e, e); 
	  }

      // basic request generation, optionally with nonce
      OCSPReqBuilder gen = new OCSPReqBuilder();
      gen.addRequest(id);
      
      // create details for nonce extension. The nonce extension is to avoid
      // replay attacks.
      log.debug("ocspSendNonce: {}", useNonceVerification);
      if (useNonceVerification) {
	      // The nonce is non-critical and holds the two's-complement bytes of the BigInteger;
	      // checkNonce compares against the same encoding.
	      Extension extension = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(nonce.toByteArray()));
	      gen.setRequestExtensions(new Extensions(new Extension[] { extension }));
      }
      return gen.build();
    }
	
	/**
	 * A null or empty chain returns without contacting the responder, so the caller sees it as
	 * passing.
	 */
	@Override
	public void validate(Certificate[] certs) throws OCSPHandlerException {
		if (certs == null) {
			// This means that there are no client certificates,
			// and we obviously can't check any more
			return;
		}
		else if (certs.length <= 0) {
			// This means that the list of client certificates is empty,
			// and we obviously can't check any more
			return;
		}
		X509Certificate baseCert = (X509Certificate) certs[0];
		// The last element is taken as the chain's top, whose issuer must be in the trust store.
		X509Certificate chainingCA = (X509Certificate) certs[certs.length-1];
		
		X509Certificate rootCert = null;
		// Obtain the root certificate
		try {
			// Every alias is scanned, so if several trusted certificates share the wanted subject,
			// the last one enumerated wins; matching is by name only, with no signature check.
			Enumeration<String> aliases = this.trustStore.aliases();
			while (aliases.hasMoreElements()) {
				X509Certificate trusted = (X509Certificate) trustStore.getCertificate(aliases.nextElement());
				X500Principal subject = trusted.getSubjectX500Principal();
				if (subject.equals(chainingCA.getIssuerX500Principal())) {
					rootCert = trusted;
				}
			}
		} catch (Exception e) {
			throw new OCSPHandlerException(e.getMessage(), e);
		}
		if (rootCert == null) {
			// Could not find the issuer of the last chain certificate in the trust store
			throw new OCSPHandlerException("Could not chain certificates for OCSP validation");
		}
		
		// Now do actual validation, asking under the issuer of the base certificate: the next one in
		// the chain, or the root
		doValidate(baseCert, certs.length > 1 ? (X509Certificate) certs[1] : rootCert);
	}
		
	/**
	 * The issuer must be the certificate that signed cert, since the request ID is derived from
	 * its name and key.
	 */
	public void doValidate(X509Certificate cert, X509Certificate issuerCert)
			throws OCSPHandlerException
	{
		OCSPReq request = null;
		
		// The current time in milliseconds serves as nonce; e.g. 1000000000000 is 0xE8D4A51000,
		// whose high bit forces a leading zero, so six bytes are sent.
		BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());
		
		try {
			request = generateOCSPRequest(issuerCert, cert.getSerialNumber(), nonce);
		} catch (OCSPException e) {
			throw new OCSPHandlerException("Could not generate OCSP request: " + e, e);
		}

		// Encode the request for sending to the OCSP service
		byte[] encodedRequest = null;
		try {
			encodedRequest = request.getEncoded();
		} catch (IOException e) {
			throw new OCSPHandlerException("Could not created byte-encoded OCSP request: " + e.getMessage(), e);
		}
		
		if (this.serviceUrl != null) {
			HttpURLConnection con = null;
			try {
				con = (HttpURLConnection) this.serviceUrl.openConnection();
			} catch (IOException e) {
				throw new OCSPHandlerException("Could not connect to OCSP responder " + this.serviceUrl.getPath() + ": " + e.getMessage(), e);
			}
			// setDoOutput makes HttpURLConnection send a POST whose body is the DER request.
			con.setRequestProperty("Content-Type", "application/ocsp-request");
			con.setRequestProperty("Accept", "application/ocsp-response");
			con.setDoOutput(true);
			DataOutputStream dataOut = null;
			BasicOCSPResp basicResponse = null;
			try {
				OutputStream out = con.getOutputStream();
				
				dataOut = new DataOutputStream(new BufferedOutputStream(out));
				dataOut.write(encodedRequest);
				
				// Closing the stream completes the body before the response code is read.
				dataOut.flush();
				dataOut.close();
			} catch (IOException e) {
				throw new OCSPHandlerException("Could not send OCSP request to responder: " + e.getMessage(), e);
			}
			try {
				log.debug("HttpURLConnection response code: {}, response message: {}", con.getResponseCode(), con.getResponseMessage());
				// Integer division keeps only the hundreds digit: 204/100 is 2 and passes, 404/100
				// is 4 and fails.
				if (con.getResponseCode()/100 != 2) {
					throw new OCSPHandlerException("Error code received in OCSP response: " + con.getResponseCode());
				}
				InputStream in = (InputStream) con.getContent();
				OCSPResp ocspResponse = new OCSPResp(in);
				// This is the responder's envelope status (such as a malformed request or try
				// later), separate from the certificate status read below.
				if (ocspResponse.getStatus() != OCSPResp.SUCCESSFUL) {
					throw new OCSPHandlerException("Can't reach OCSP responder");
				}
				basicResponse = (BasicOCSPResp) ocspResponse.getResponseObject();
				if (basicResponse == null) {
					// The response carried no basic OCSP response
					throw new OCSPHandlerException("No OCSP response received, or response could not be interpreted");
				}
				boolean validated = true;
				// Verify response
				// We need the signature certificate for the responder
				
				if (this.signingCert == null) {
					throw new OCSPHandlerException("No signing certificate for OCSP responder: " + this.serviceUrl.toString());
				}
				PublicKey signingKey = this.signingCert.getPublicKey();
				try {
					ContentVerifierProvider contentVerifier = new JcaContentVerifierProviderBuilder().build(signingKey);
					if(!basicResponse.isSignatureValid(contentVerifier)){
						validated = false;
					}
					// See if nonce needs to be verified
					if(validated && this.useNonceVerification) {
						checkNonce(basicResponse, nonce);
					}
				} catch (OperatorCreationException e) {
						throw new OCSPHandlerException("Could not verify signing certificate for OCSP responder " +
														this.serviceUrl.toString() + " (" + e.getMessage() + ")", e);
				}
				
				if(!validated){
					throw new OCSPHandlerException("Could not verify signing certificate for OCSP responder: " +
							this.serviceUrl.toString());
				}
			} catch (IOException e) {
				throw new OCSPHandlerException("Could not get response from OCSP responder: " + e.getMessage(), e);
			} catch (OCSPException e) {
				throw new OCSPHandlerException("Error interpreting OCSP response: " + e.getMessage(), e);
			}

			// we can now start parsing the response
			SingleResp[] responses = basicResponse.getResponses();
			// Exactly one answer is required; zero or several fall through to the generic error.
			if (responses.length == 1) {
				SingleResp resp = responses[0];
				
				// Guards against a correctly signed answer about some other certificate.
				if (!matchesCertificate(resp.getCertID(), issuerCert, cert.getSerialNumber())) {
					throw new OCSPHandlerException("OCSP response does not refer to the requested certificate");
				}
				
				// An answer holds from its thisUpdate to its nextUpdate, or at its thisUpdate alone
				// when it has none
				long now = System.currentTimeMillis();
				Date validUntil = resp.getNextUpdate() != null ? resp.getNextUpdate() : resp.getThisUpdate();
				// With the 15-minute skew, a thisUpdate 10 minutes in the future passes, while an
				// answer without nextUpdate whose thisUpdate was 20 minutes ago fails.
				if (resp.getThisUpdate().getTime() > now + MAX_CLOCK_SKEW || validUntil.getTime() < now - MAX_CLOCK_SKEW) {
					throw new OCSPHandlerException("OCSP response is out of date");
				}
				
				Object status = resp.getCertStatus();
				// BouncyCastle reports a good status as null, so both null and GOOD fall to the
				// return.
				if (null != status && status != CertificateStatus.GOOD) {
					if (status instanceof RevokedStatus) {
						throw new OCSPCertificateRevokedException("OCSP reports certificate status as revoked");
					}
					else if (status instanceof UnknownStatus) {
						throw new OCSPHandlerException("OCSP Status is unknown");
					}
					else {
						throw new OCSPHandlerException("OCSP response status not recognised: " + status.getClass().getCanonicalName());
					}
				} else {
					return;
				}
			} else {
				throw new OCSPHandlerException("OCSP response not found, unknown error");
			}
		} else {
			throw new OCSPHandlerException("No OCSP service address provided");
		}
	}

	/**
	 * Returns false for a missing ID; otherwise the serial must match, and the issuer name and key
	 * hashes are recomputed with the algorithm the ID names.
	 */
	private boolean matchesCertificate(CertificateID id, X509Certificate issuerCert, BigInteger serialNumber)
			throws OCSPHandlerException {
		if (id == null) {
			return false;
		}
		try {
			return serialNumber.equals(id.getSerialNumber())
					&& id.matchesIssuer(new JcaX509CertificateHolder(issuerCert),
							new JcaDigestCalculatorProviderBuilder().build());
		} catch (CertificateEncodingException | OperatorCreationException | OCSPException e) {
			throw new OCSPHandlerException("Could not compare certificate ID in OCSP response: " + e.getMessage(), e);
		}
	}

	private void checkNonce(BasicOCSPResp basicResponse, BigInteger nonce) throws OCSPException {
		// check that the response included the nonce we sent it
		
		Extension nonceExt = basicResponse.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);		
		// A response carrying no nonce extension passes; only a present but different value fails.
		if (nonceExt != null) {
			DEROctetString responseNonceString = (DEROctetString) nonceExt.getExtnValue();
			byte[] responseOctets = responseNonceString.getOctets();
			if (!Arrays.equals(responseOctets, nonce.toByteArray()))
				throw new OCSPException("Different nonce found in response");
		}
	}
}

package simple.util.jca;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Locale;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Makes the security objects that the library uses, from the installed providers.
 */
public final class JCA {

    private JCA() {
    }

    /**
     * @return true when a FIPS provider is installed, in which case no other provider may be added
     */
    public static boolean isFips() {
        for (Provider provider : Security.getProviders()) {
            // Locale.ROOT keeps the upper-casing the same in every locale; only provider names are
            // matched.
            if (provider.getName().toUpperCase(Locale.ROOT).contains("FIPS")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the installed BouncyCastle provider, or a new one when none is installed
     */
    public static Provider getBouncyCastleProvider() {
        Provider provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        // A provider made here is not installed, so callers must pass it explicitly; an installed
        // one is reused instead.
        return provider != null ? provider : new BouncyCastleProvider();
    }

    public static CertificateFactory newCertificateFactory(String type) throws CertificateException {
        // Searches the installed providers in their order of preference.
        return CertificateFactory.getInstance(type);
    }

    /**
     * @param provider the provider to take the factory from, or null for the installed ones
     */
    public static CertificateFactory newCertificateFactory(String type, Provider provider) throws CertificateException {
        // Null takes the same path as the one-argument form.
        return provider == null ? CertificateFactory.getInstance(type) : CertificateFactory.getInstance(type, provider);
    }

    public static CertStore newCertStore(String type, CertStoreParameters params)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        // No provider is named, so the installed ones are searched in order.
        return CertStore.getInstance(type, params);
    }

    public static CertPathValidator newCertPathValidator(String algorithm) throws NoSuchAlgorithmException {
        return CertPathValidator.getInstance(algorithm);
    }
}

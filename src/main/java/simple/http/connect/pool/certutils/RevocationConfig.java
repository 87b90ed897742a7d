package simple.http.connect.pool.certutils;

import java.util.List;

public record RevocationConfig(boolean enableOCSP, String ocspURL, String ocspSigningFile,
                        boolean useNonceVerification, boolean allowCRLFailover, boolean useCertCRLs,
                        List<String> crlLocationList, List<String> allowedSignatureSchemes) {
    // Defensive copies of the caller-mutable lists so later caller mutation cannot affect policy or behavior.
    public RevocationConfig {
        crlLocationList = crlLocationList == null ? null : List.copyOf(crlLocationList);
        allowedSignatureSchemes = allowedSignatureSchemes == null ? null : List.copyOf(allowedSignatureSchemes);
    }
}

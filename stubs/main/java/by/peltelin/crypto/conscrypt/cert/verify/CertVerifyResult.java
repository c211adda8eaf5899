// Stand-in for the native provider: the outcome of a verification, an OpenSSL X509_V_* code (0 is valid).
package by.peltelin.crypto.conscrypt.cert.verify;

import java.security.cert.CertPath;
import java.security.cert.TrustAnchor;
import java.util.Date;

public class CertVerifyResult {

    private final int resultCode;
    private final Date date;
    private final Throwable cause;
    private CertPath certPath;
    private TrustAnchor trustAnchor;

    public CertVerifyResult(int resultCode, Date date) {
        this(resultCode, date, null);
    }

    public CertVerifyResult(int resultCode, Date date, Throwable cause) {
        this.resultCode = resultCode;
        this.date = date;
        this.cause = cause;
    }

    public boolean isCertValid() {
        return resultCode == 0;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setCertPath(CertPath certPath) {
        this.certPath = certPath;
    }

    public void setTrustAnchor(TrustAnchor trustAnchor) {
        this.trustAnchor = trustAnchor;
    }
}

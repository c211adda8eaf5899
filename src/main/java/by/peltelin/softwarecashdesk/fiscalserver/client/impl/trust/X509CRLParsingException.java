/*
 * A CRLException that wraps the cause of a failure to parse CRL data.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import java.security.cert.CRLException;

public class X509CRLParsingException extends CRLException {

    public X509CRLParsingException(Throwable cause) {
        super(cause);
    }
}

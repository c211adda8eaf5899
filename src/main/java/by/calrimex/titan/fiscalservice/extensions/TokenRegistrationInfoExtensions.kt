/*
 * Reads details from the X.509 certificate held as bytes in a TokenRegistrationInfo. Each helper
 * parses the certificate afresh, then inspects an extension, the issuer name or the subject name.
 */
package by.calrimex.titan.fiscalservice.extensions

import by.peltelin.softwarecashdesk.fiscaltoken.TokenRegistrationInfo
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlin.text.Charsets

fun TokenRegistrationInfo.getX509Certificate(): X509Certificate {
    val certFactory = CertificateFactory.getInstance("X.509")
    val certStream = ByteArrayInputStream(this.certificate)
    return certFactory.generateCertificate(certStream) as X509Certificate
}

fun TokenRegistrationInfo.getOperatorUnp(): String {
    val certificate = getX509Certificate()
    val oid = "1.3.6.1.4.1.12656.106.201.9"
    val ext = certificate.getExtensionValue(oid)

    // The extension bytes are decoded as UTF-16 and only the last 9 characters are kept, or the
    // whole string when it is shorter.
    return String(ext, Charsets.UTF_16).let {
        if (it.length > 9) {
            it.substring(it.length - 9)
        } else {
            it
        }
    }
}

fun TokenRegistrationInfo.isProdZone(): Boolean {
    return !getX509Certificate().issuerDN.toString().contains("СТЕНДОВЫЙ")
}

fun TokenRegistrationInfo.getSubjectField(field: String): String {
    val subj = getX509Certificate().subjectDN.toString()
    val fieldPos = subj.indexOf("$field=")
    if (fieldPos == -1) return ""

    // Example: subject "CN=A, O=Org, C=BY" with field "O" leaves "Org, C=BY". The next '=' is at
    // index 6, walking back finds the comma at 3, and the result is "Org".
    var res = subj.substring(field.length + fieldPos + 1)
    val eqPos0 = res.indexOf("=")
    if (eqPos0 == -1) return res

    var eqPos = eqPos0
    while (eqPos >= 0 && res[eqPos] != ',')
        eqPos--
    if (eqPos == -1) return res
    res = res.substring(0, eqPos)

    if (res[0] == '"' && res[res.length - 1] == '"') {
        res = res.substring(1, res.length - 1)
    } else {
        res = res.substring(0, eqPos)
    }
    return res
}

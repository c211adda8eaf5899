/*
 * Deduplicates certificates by serial number plus subject key identifier, as AvClientTrustManager
 * does when merging intermediates; list order and first occurrences are kept.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import by.peltelin.softwarecashdesk.util.Hex;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

final class CertUtils {
	private final static String SUBJECT_KEY_ID = "2.5.29.14";

	private static boolean isTheSameCert(X509Certificate cert1, X509Certificate cert2) {

		// Equal serials alone are not enough: the key identifiers are also compared as hex,
		// ignoring case. When neither certificate has the extension, both sides are empty and
		// compare equal.
		if( cert1.getSerialNumber().equals(cert2.getSerialNumber()) ) {
			String skid1 = Hex.bytesToHexString( parseSubjectKeyId(cert1.getExtensionValue(SUBJECT_KEY_ID)) );
			String skid2 = Hex.bytesToHexString( parseSubjectKeyId(cert2.getExtensionValue(SUBJECT_KEY_ID)) );
			return skid1.equalsIgnoreCase(skid2);
		}

		return false;
	}

	private static byte[] parseSubjectKeyId(byte[] value) {

		/* значение расширения - внешний OCTET STRING, внутри которого
		   вложенный OCTET STRING с идентификатором ключа;
		   если длины согласованы, отбрасываются тег и длина внешней обёртки
		 */

		if( value == null ) {
			return new byte[0];
		}

		// Example: 04 16 04 14 followed by 20 key bytes has value[1]=22 and value[3]+2=22, so the
		// bytes from index 2 (inner tag, length and key) are returned. A mismatch gives an empty
		// array.
		if( value[1] == (value[3] + 2)) {
			return Arrays.copyOfRange(value, 2, value.length);
		}
		else {
			return new byte[0];
		}
	}

	public static boolean addCertUniquely(List<X509Certificate> list, X509Certificate cert) {
		for (X509Certificate c : list) {
			if( isTheSameCert(c, cert) ) {
				return false;
			}
		}

		list.add(cert);
		return true;
	}
}

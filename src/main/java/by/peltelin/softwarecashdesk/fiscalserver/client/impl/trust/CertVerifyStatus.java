/*
 * Defines integer status codes for certificate checks, with zero for success and a distinct
 * negative value for each kind of failure, and turns a code into a Russian message for display.
 * ClientVerifyResourcesCertificateAuthorityStore raises CertificateVerificationException with
 * these codes.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

public class CertVerifyStatus {

	final static public int OK = 0;
	
	final static public int FAILED_TO_ABORT = -1;
	
	final static public int NO_TRUSTED_ROOT = -2;
	
	final static public int EXPIRED = -3;
	
	final static public int NOT_YET_VALID = -4;
	
	final static public int UNABLE_TO_PARSE = -5;
	
	final static public int INCORRECT_KEY_USAGE = -6;

	final static public int CRL_NOT_FOUND = -7;

	final static public int CRL_INVALID = -8;
	
	final static public int REVOKED = -9;
	
	/**
	 * OK yields an empty message rather than text. Any code outside the ten constants, such as 1
	 * or -10, falls to the default generic unknown-error message.
	 */
	public static String convertVerifyStatusToString(int status) {
        switch (status) {
            case OK:
				return "";
            case NO_TRUSTED_ROOT:
                return "Невозможно построить удостоверяющую сертификат цепочку";
            case EXPIRED:
                return "Срок действия сертификата уже истёк";
            case NOT_YET_VALID:
                return "Срок действия сертификата ещё не наступил";
            case UNABLE_TO_PARSE:
                return "Невозможно разобрать сертификат";
            case INCORRECT_KEY_USAGE:
                return "Неверные атрибуты сертификата";
            case CRL_NOT_FOUND:
                return "Отсутствует информация об отзыве сертификата";
            case CRL_INVALID:
                return "Срок действия СОС недействителен";
            case REVOKED:
            	return "Сертификат отозван";
            case FAILED_TO_ABORT:
                return "Фатальная ошибка проверки сертификата";
            default:
                return "Неизвестная ошибка";
        }
    }
}

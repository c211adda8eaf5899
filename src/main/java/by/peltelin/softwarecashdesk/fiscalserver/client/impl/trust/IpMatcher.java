package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import java.util.regex.Pattern;

/**
 * Tells an IP address (IPv4, or IPv6 with or without brackets) from a host name.
 */
final class IpMatcher {

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern IPV6 = Pattern.compile("^[0-9a-fA-F:.]*:[0-9a-fA-F:.]*(%[\\w.]+)?$");

    private IpMatcher() {
    }

    static boolean isIp(String host) {
        String ip = extractIp(host);
        return IPV4.matcher(ip).matches() || IPV6.matcher(ip).matches();
    }

    /**
     * The address without the brackets an IPv6 literal has in a URL.
     */
    static String extractIp(String host) {
        if (host.startsWith("[") && host.endsWith("]")) {
            return host.substring(1, host.length() - 1);
        }
        return host;
    }
}

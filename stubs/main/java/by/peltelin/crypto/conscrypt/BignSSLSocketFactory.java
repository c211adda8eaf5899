// Stand-in for the native provider: its TLS socket factory, handing out JSSE sockets that know the bign suite names.
package by.peltelin.crypto.conscrypt;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class BignSSLSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory jdk;

    BignSSLSocketFactory(SSLSocketFactory jdk) {
        this.jdk = jdk;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return BignSSLSocket.withBign(jdk.getDefaultCipherSuites());
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return BignSSLSocket.withBign(jdk.getSupportedCipherSuites());
    }

    @Override
    public Socket createSocket() throws IOException {
        return new BignSSLSocket((SSLSocket) jdk.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return new BignSSLSocket((SSLSocket) jdk.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return new BignSSLSocket((SSLSocket) jdk.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return new BignSSLSocket((SSLSocket) jdk.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return new BignSSLSocket((SSLSocket) jdk.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return new BignSSLSocket((SSLSocket) jdk.createSocket(address, port, localAddress, localPort));
    }
}

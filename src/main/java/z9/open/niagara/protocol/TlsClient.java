/*
 * Opens the TLS socket to SP-Core in two steps, so that the caller can keep the unconnected socket
 * and close it from another thread while the connect or handshake is still running.
 */
package z9.open.niagara.protocol;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLSocket;

import z9.open.niagara.takeover.TakeoverConfig;

/** TLS socket factory for the SP-Core connection. */
public final class TlsClient {

    private TlsClient() {
    }

    /** An unconnected socket from the config's TLS context. */
    public static SSLSocket newSocket(TakeoverConfig config) throws IOException {
        return (SSLSocket) config.getSslContext().getSocketFactory().createSocket();
    }

    /** Connects to the config's callback host and port, then runs the TLS handshake. */
    public static void connect(SSLSocket socket, TakeoverConfig config) throws IOException {
        socket.connect(new InetSocketAddress(config.getCallbackHostAddress(), config.getCallbackPort()));
        socket.startHandshake();
    }
}

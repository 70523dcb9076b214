/*
 * Where and how the controller dials out to SP-Core: the callback host and port, the takeover id
 * it identifies with, and the TLS context of the connection.
 */
package z9.open.niagara.takeover;

import javax.net.ssl.SSLContext;

/** Settings of the outbound SP-Core connection. */
public final class TakeoverConfig {

    private final String callbackHostAddress;
    private final int callbackPort;
    private final String takeoverId;
    private final SSLContext sslContext;

    public TakeoverConfig(String callbackHostAddress, int callbackPort, String takeoverId, SSLContext sslContext) {
        this.callbackHostAddress = callbackHostAddress; this.callbackPort = callbackPort;
        this.takeoverId = takeoverId; this.sslContext = sslContext;
    }

    public String getCallbackHostAddress() { return callbackHostAddress; }
    public int getCallbackPort() { return callbackPort; }
    public String getTakeoverId() { return takeoverId; }
    public SSLContext getSslContext() { return sslContext; }
}

/*
 * Read-only description of a route: its target, hops, proxy, optional local address, and whether
 * it is secure, tunnelled or layered. The two enums name the tunnel and layer states.
 */
package app.net.route;

import org.apache.http.HttpHost;

import java.net.InetAddress;

public interface RouteInfo {
    HttpHost getTargetHost();
    InetAddress getLocalAddress();
    int getHopCount();
    HttpHost getHopTarget(int n);
    HttpHost getProxyHost();
    boolean isSecure();
    boolean isTunnelled();
    boolean isLayered();
    static enum TunnelType { PLAIN, TUNNELLED }
    static enum LayerType { PLAIN, LAYERED }
}

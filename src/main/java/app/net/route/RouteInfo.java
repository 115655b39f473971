package app.net.route;

import http.TargetHost;

import java.net.InetAddress;

public interface RouteInfo {
    TargetHost getTargetHost();
    InetAddress getLocalAddress();
    /**
     * DefaultRouteMatcher treats a value below 1 as no route established yet.
     */
    int getHopCount();
    TargetHost getHopTarget(int n);
    TargetHost getProxyHost();
    boolean isSecure();
    boolean isTunnelled();
    boolean isLayered();
    static enum TunnelType { PLAIN, TUNNELLED }
    static enum LayerType { PLAIN, LAYERED }
}

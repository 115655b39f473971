/*
 * Checks DefaultRouteMatcher.compare. Given a planned route and the route built so far, it returns
 * the next step to take, 0 when they already match, or -1 when the plan cannot be reached from
 * there. route() builds anonymous RouteInfo objects from a host list.
 */
package app.net.route;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;

import org.apache.http.HttpHost;
import org.junit.Test;

public class DefaultRouteMatcherTest {

    /** A route through the given hosts, the last of them the target. */
    private static RouteInfo route(final boolean tunnelled, final boolean layered, final String... hosts) {
        // Hosts before the last are hops on the way, with the first reported as the proxy host;
        // secure follows layered, and the local address is always null.
        return new RouteInfo() {
            public HttpHost getTargetHost() { return new HttpHost(hosts[hosts.length - 1]); }
            public InetAddress getLocalAddress() { return null; }
            public int getHopCount() { return hosts.length; }
            public HttpHost getHopTarget(int n) { return new HttpHost(hosts[n]); }
            public HttpHost getProxyHost() { return hosts.length > 1 ? new HttpHost(hosts[0]) : null; }
            public boolean isSecure() { return layered; }
            public boolean isTunnelled() { return tunnelled; }
            public boolean isLayered() { return layered; }
        };
    }

    @Test
    public void decidesTheNextStepTowardsThePlannedRoute() {
        RouteMatcher matcher = new DefaultRouteMatcher();
        RouteInfo direct = route(false, false, "drc.topup.example");
        RouteInfo secureViaProxy = route(true, true, "proxy", "drc.topup.example");
        // Starting from nothing, a direct plan gives 1 and a plan through a proxy gives 2.
        assertEquals(1, matcher.compare(direct, null));
        assertEquals(0, matcher.compare(direct, route(false, false, "drc.topup.example")));
        assertEquals(-1, matcher.compare(direct, route(false, false, "eth.topup.example")));
        assertEquals(2, matcher.compare(secureViaProxy, null));
        // Connected to the proxy but not tunnelled gives 3, and tunnelled but not layered gives 5.
        // A second proxy still to tunnel through gives 4, and a different first proxy gives -1.
        assertEquals(3, matcher.compare(secureViaProxy, route(false, false, "proxy", "drc.topup.example")));
        assertEquals(5, matcher.compare(secureViaProxy, route(true, false, "proxy", "drc.topup.example")));
        assertEquals(0, matcher.compare(secureViaProxy, route(true, true, "proxy", "drc.topup.example")));
        assertEquals(4, matcher.compare(route(true, true, "proxy", "proxy2", "drc.topup.example"), route(true, false, "proxy", "drc.topup.example")));
        assertEquals(-1, matcher.compare(secureViaProxy, route(false, false, "other", "drc.topup.example")));
    }
}

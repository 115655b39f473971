/*
 * Compares a planned route with a candidate route and returns an int code: -1 when the candidate
 * cannot serve the plan, 0 when it matches fully, and 1 to 5 for partial cases. compare chooses
 * singleHopResult, matchDirect or matchMultiHop by hop counts, and matchMultiHop uses matchHops to
 * check the intermediate hops.
 */
package app.net.route;

import org.apache.http.HttpHost;
import org.apache.http.util.Args;

public class DefaultRouteMatcher implements RouteMatcher {
	@Override
	public int compare(RouteInfo fixedRoute, RouteInfo candidate) {
    	Args.notNull(fixedRoute, "Planned route");
        // A null or empty candidate gives 1 or 2 without further checks. Otherwise a planned route
        // of two or more hops takes the multi-hop path.
        return (candidate == null) || (candidate.getHopCount() < 1) ? singleHopResult(fixedRoute) : (fixedRoute.getHopCount() > 1 ? matchMultiHop(fixedRoute, candidate) : matchDirect(fixedRoute, candidate));
    }

    protected int matchDirect(RouteInfo fixedRoute, RouteInfo candidate) {
        return (candidate.getHopCount() > 1) || (!fixedRoute.getTargetHost().equals(candidate.getTargetHost())) || (fixedRoute.isSecure() != candidate.isSecure()) || ((fixedRoute.getLocalAddress() != null) && (!fixedRoute.getLocalAddress().equals(candidate.getLocalAddress()))) ? -1 : 0;
    }
    
    protected int singleHopResult(RouteInfo fixedRoute) {
        return fixedRoute.getHopCount() > 1 ? 2 : 1;
    }

    protected int matchMultiHop(RouteInfo fixedRoute, RouteInfo candidate) {
        // Checks run in this order: hop counts and target, shared hops, then tunnelling, layering
        // and security. Example: a planned route of 3 hops and a candidate of 2 hops with the same
        // target and first hop gives 4.
        return (candidate.getHopCount() <= 1) || (!fixedRoute.getTargetHost().equals(candidate.getTargetHost())) ? -1 : (fixedRoute.getHopCount() < candidate.getHopCount()) ? -1 : (!matchHops(fixedRoute, candidate)) ? -1 : fixedRoute.getHopCount() > candidate.getHopCount() ? 4 : (candidate.isTunnelled() && (!fixedRoute.isTunnelled())) || ((candidate.isLayered() && (!fixedRoute.isLayered()))) ? -1 : (fixedRoute.isTunnelled() && (!candidate.isTunnelled())) ? 3 : (fixedRoute.isLayered() && (!candidate.isLayered())) ? 5 : (fixedRoute.isSecure() != candidate.isSecure()) ? -1 : 0;
    }

    private boolean matchHops(RouteInfo fixedRoute, RouteInfo candidate) {
        // The caller has already compared the targets, so only the first hopCount - 1 hops of the
        // candidate are checked.
        for (int hopno = 0; hopno < candidate.getHopCount() - 1; hopno++) {
            HttpHost fixedHop = fixedRoute.getHopTarget(hopno);
            HttpHost hop = candidate.getHopTarget(hopno);
            if (!fixedHop.equals(hop)) {
                return false;
            }
        }
        return true;
    }
}

package app.net.route;

import http.HttpRequest;
import http.RouteException;
import http.TargetHost;
import context.HttpContext;

public  interface RoutePlanner {
	  /**
	   * Chooses the route to target for this request. A failure is thrown as RouteException.
	   */
	  RouteInfo plan(TargetHost target, HttpRequest request, HttpContext context) throws RouteException;
}

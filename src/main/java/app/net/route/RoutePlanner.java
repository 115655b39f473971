package app.net.route;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;

public  interface RoutePlanner {
	  /**
	   * Chooses the route to target for this request. A failure is thrown as HttpException.
	   */
	  RouteInfo plan(HttpHost target, HttpRequest request, HttpContext context) throws HttpException;
}

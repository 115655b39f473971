/*
 * Compares a planned route with an established one.
 */
package app.net.route;

/**
 * Decides the next step that turns an established route into a planned one.
 */
public interface RouteMatcher {
    int compare(RouteInfo plan, RouteInfo fact);
}

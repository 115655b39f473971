// An action of the replacement country server, registered with CountryServer.on(t, action).
package stubs;

public interface CountryAction {
	/** Returns the plain reply "flag,payload" (flag 0 = success, e = error text); payload values built with Servers.query. */
	String handle(CountryRequest r) throws Exception;
}

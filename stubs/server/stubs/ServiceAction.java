// An action of the replacement service server, registered with ServiceServer.on(path, t, action).
package stubs;

public interface ServiceAction {
	/** Returns the plain reply "flag,payload" (flag 0 = success, e = error text); payload is Servers.query(...) or JSON. */
	String handle(ServiceCall r) throws Exception;
}

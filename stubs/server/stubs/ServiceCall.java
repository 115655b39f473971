// One decoded request to the replacement service server: path (map or vc), t, parameters, uploaded files and the store.
package stubs;

import java.util.Map;

public class ServiceCall {

	public final String path;
	public final String t;
	public final Map<String, String> params;
	/** Uploaded parts: part name (e.g. cover, photo2) to the name the file is stored and served under. */
	public final Map<String, String> files;
	public final Store store = ServiceServer.store;

	ServiceCall(String path, String t, Map<String, String> params, Map<String, String> files) {
		this.path = path;
		this.t = t;
		this.params = params;
		this.files = files;
	}

	public String get(String name) {
		return params.get(name);
	}
}

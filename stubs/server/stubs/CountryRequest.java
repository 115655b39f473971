// One decoded request to the replacement country server: the country it is for, its parameters and that country's store.
package stubs;

import java.util.Map;

public class CountryRequest {

	/** The 3-digit country code: countryCode or country parameter, else the prefix of reqId/batchId, else the host's. */
	public final String country;
	/** The first label of the Host header, e.g. "drc" for drc.topup.example. */
	public final String host;
	public final String t;
	public final Map<String, String> params;
	public final Store store;

	CountryRequest(String country, String host, String t, Map<String, String> params) {
		this.country = country;
		this.host = host;
		this.t = t;
		this.params = params;
		this.store = CountryServer.store(country);
	}

	public String get(String name) {
		return params.get(name);
	}
}

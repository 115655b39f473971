// In-memory data of a replacement server (one per country, one for the service server): settings, tables of rows, ids.
package stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Store {

	public final Map<String, String> settings = new ConcurrentHashMap<>();
	private final Map<String, List<Map<String, String>>> tables = new ConcurrentHashMap<>();
	private final AtomicLong ids = new AtomicLong();

	/** The named table, created empty on first use; rows are maps of string columns. */
	public List<Map<String, String>> table(String name) {
		return tables.computeIfAbsent(name, n -> Collections.synchronizedList(new ArrayList<>()));
	}

	/** The first row of the table whose column equals value, or null. */
	public Map<String, String> find(String table, String column, String value) {
		synchronized (table(table)) {
			for (Map<String, String> row : table(table))
				if (value != null && value.equals(row.get(column)))
					return row;
		}
		return null;
	}

	/** A new id, unique within this store. */
	public long nextId() {
		return ids.incrementAndGet();
	}
}

// Stand-in for the DashBoard host's connection library: a connection's persistent and temporary
// settings.
package com.tallarix.common.connection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class ConnectionSettings {
	private final Map<String, String> persistent = new ConcurrentSkipListMap<>();
	private final Map<String, String> temporary = new ConcurrentSkipListMap<>();

	public void setPersistentSetting(String key, String value) {
		persistent.put(key, value);
	}

	public void setTemporarySetting(String key, String value) {
		temporary.put(key, value);
	}

	public String getPersistentSetting(String key) {
		return persistent.get(key);
	}

	/**
	 * @return the temporary setting, or the persistent one without it
	 */
	public String getSetting(String key) {
		String value = temporary.get(key);
		return value != null ? value : persistent.get(key);
	}

	public Iterable<Map.Entry<String, String>> getAllSettingEntries() {
		List<Map.Entry<String, String>> entries = new ArrayList<>(persistent.entrySet());
		entries.addAll(temporary.entrySet());
		return entries;
	}
}

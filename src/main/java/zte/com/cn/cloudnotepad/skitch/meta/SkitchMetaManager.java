/*
 * Stores ISkitchMeta objects by string key and creates the map on the first add. Lookups on an
 * unused manager return false or null. destroy calls onDestroy on every stored meta, then empties
 * the map.
 */
package zte.com.cn.cloudnotepad.skitch.meta;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zte.com.cn.cloudnotepad.skitch.iface.ISkitchMeta;

public class SkitchMetaManager {

	private Map<String, ISkitchMeta> map;

	public SkitchMetaManager() {

		map = null;
	}

	public void addOrUpdateSkitchMeta(String key, ISkitchMeta value) {
		if (map == null) {
			map = new HashMap<String, ISkitchMeta>();
		}
		// Replacing an entry for an existing key does not call onDestroy on the old value.
		map.put(key, value);
	}

	public boolean containsSkitch(String key) {
		
		return map == null ? false : map.containsKey(key);
	}

	public void destroy() {
		if (map != null) {
			Iterator<ISkitchMeta> iter = map.values().iterator();
			while (iter.hasNext()) {
				iter.next().onDestroy();
			}
			map.clear();
		}
	}

	public ISkitchMeta getSkitchMeta(String key) {

		ISkitchMeta meta = null;
		if (map != null) {
			meta = map.get(key);
		}
		return meta;
	}
}

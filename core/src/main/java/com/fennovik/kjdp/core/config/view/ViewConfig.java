/*
 * Wraps a copy of a view's attribute map and reads values with unchecked casts to the caller's
 * type.
 */
package com.fennovik.kjdp.core.config.view;

import java.util.HashMap;
import java.util.Map;

public class ViewConfig extends HashMap<String, Object> {

	public ViewConfig(Map<String, Object> map) {
		super(map);
	}

	public String getId() {
		return get("id");
	}
	
	public <T> T get(String key) {
		return (T) super.get(key);
	}
	
}

/*
 * Adds to the inherited pool settings a single load-balance key string, held by a plain getter and
 * setter.
 */
package com.fennovik.kjdp.core.config.kesb;

import com.fennovik.kjdp.core.config.kcxp.KcxpPools;

public class KesbPools extends KcxpPools {
	
	private String loadBananceKey;

	public String getLoadBananceKey() {
		return loadBananceKey;
	}

	public void setLoadBananceKey(String loadBananceKey) {
		this.loadBananceKey = loadBananceKey;
	}

}

/*
 * Date-only patterns, each constant holding the pattern string it stands for.
 */
package com.fennovik.kjdp.commons.support;

/*
 * 日期格式
 */
public enum KjdpDateFormat {
	
	yyyyMMdd("yyyyMMdd"),yyyyMMdd_dash("yyyy-MM-dd"),yyyyMMdd_slash("yyyy/MM/dd");
	
	private String format;
	
	private KjdpDateFormat(String format) {
		this.format = format;
	}

	public String getFormat() {
		return format;
	}
	
	/**
	 * Maps a position to its constant, e.g. 2 gives yyyyMMdd_slash; negative or too-large
	 * positions fall back to yyyyMMdd.
	 */
	public static KjdpDateFormat fromOrdinal(int ordinal) {
		KjdpDateFormat[] formats = KjdpDateFormat.values();
		for (int i = 0; i < formats.length; i++) {
			if (i == ordinal)
				return formats[i];
		}
		return yyyyMMdd;
	}
}

/*
 * Date-and-time patterns, each constant holding a date pattern followed by a HH:mm:ss time.
 */
package com.fennovik.kjdp.commons.support;

/*
 * 日期时间格式
 */
public enum KjdpDateTimeFormat {
	
	yyyyMMddHHmmss("yyyyMMdd HH:mm:ss"),yyyyMMddHHmmss_dash("yyyy-MM-dd HH:mm:ss"),yyyyMMddHHmmss_slash("yyyy/MM/dd HH:mm:ss");
	
	private String format;
	
	private KjdpDateTimeFormat(String format) {
		this.format = format;
	}

	public String getFormat() {
		return format;
	}
	
	/**
	 * Maps a position to its constant, e.g. 1 gives yyyyMMddHHmmss_dash; negative or too-large
	 * positions fall back to yyyyMMddHHmmss.
	 */
	public static KjdpDateTimeFormat fromOrdinal(int ordinal) {
		KjdpDateTimeFormat[] formats = KjdpDateTimeFormat.values();
		for (int i = 0; i < formats.length; i++) {
			if (i == ordinal)
				return formats[i];
		}
		return yyyyMMddHHmmss;
	}
}

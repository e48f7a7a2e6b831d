/*
 * Constant codes that tell bex-type business apart from atom-type business.
 */
package com.fennovik.kjdp.core.business.model;

public class BusinessType {
	/* 业务类型 */
	/** bex业务 */
	public static final String BEX_BUSINESS = "1";
	/** atom业务 */
	public static final String ATOM_BUSINESS = "3";
}

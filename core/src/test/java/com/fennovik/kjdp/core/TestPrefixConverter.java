/*
 * Builds the KESB route prefix from the part of attr1 before its last dot plus the common
 * parameter P_NODE_ID, or returns null when no node is set.
 */
package com.fennovik.kjdp.core;

import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.bex.kesb.PrefixConverter;
import com.fennovik.kjdp.core.config.bex.BexConfig;
import com.fennovik.kjdp.core.model.GenericRequest;

/**
 * 测试用KESB前缀转换器: 前缀为attr1的系统号加通用参数P_NODE_ID, 没有节点时不加前缀.
 */
public class TestPrefixConverter implements PrefixConverter {

	@Override
	public String convert(GenericRequest request, BexConfig bexConfig) {
		String nodeId = request.getCommonParam("P_NODE_ID");
		// attr1 "kbss.410301" with node "01" gives "kbss01", which kesbPrefixRouting expects.
		return StringUtils.isEmpty(nodeId) ? null : StringUtils.substringBeforeLast(bexConfig.getAttr1(), ".") + nodeId;
	}
}

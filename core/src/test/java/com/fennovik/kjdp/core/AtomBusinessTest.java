/*
 * Loads the shared context once, then checks that atom core_echoAtom maps to method echo and that
 * service core_echo gains the inputs NAME, TIMES, AT and WAIT. It also checks that echoing NAME
 * returns it, and that core_fail's answer header carries the code, text and level from the failing
 * atom.
 */
package com.fennovik.kjdp.core;

import static com.fennovik.kjdp.core.CoreTestSupport.*;
import static org.junit.Assert.assertEquals;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.core.config.ResourcesConfigurer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AtomParser找到的@AtomClass方法在服务中执行, 其声明的入参并入服务; atom失败到达应答.
 */
public class AtomBusinessTest {

	@BeforeClass
	public static void load() throws Exception {
		context();
	}

	@Test
	public void atomRunsInServiceAndFailureReachesAnswer() {
		assertEquals("echo", ResourcesConfigurer.getAtomConfig("core_echoAtom").getMethodName());
		// Both sides are compared as sets, so order and duplicates are ignored.
		assertEquals(new HashSet<>(Arrays.asList("NAME", "TIMES", "AT", "WAIT")), new HashSet<>(CollectionUtils.map(
				ResourcesConfigurer.getServiceConfig("core_echo").getInputParams(), (i, p) -> p.getParaCode())));
		// Reads answer 0, result set 0, row 0.
		assertEquals("kjdp", rows(call("core_echo", req("service", "core_echo", "NAME", "kjdp")), 0, 0).get(0).get("NAME"));

		// Index 0 is the only request in the call.
		Map<String, Object> hdr = header(call("core_fail", req("service", "core_fail")), 0);
		assertEquals("10200", hdr.get("MSG_CODE"));
		assertEquals("atom调用失败,错误信息:[磁盘已满].", hdr.get("MSG_TEXT"));
		assertEquals("3", hdr.get("MSG_LVL"));
	}
}

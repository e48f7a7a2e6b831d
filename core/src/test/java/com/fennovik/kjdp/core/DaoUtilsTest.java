/*
 * Calls atoms and bexes directly through DaoUtils after loading the shared context. Failures throw
 * by default but return the result when silent is true or when the failure code is among the given
 * codes. A bex that does not exist throws even with silent set.
 */
package com.fennovik.kjdp.core;

import static com.fennovik.kjdp.core.CoreTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.business.support.BusinessException;
import com.fennovik.kjdp.core.utils.DaoUtils;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 从Java调用bex/atom(DaoUtils), silent与消息码选项.
 */
public class DaoUtilsTest {

	@BeforeClass
	public static void load() throws Exception {
		context();
	}

	@Test
	public void invokeFromJava() {
		// NAME is passed as input and echoed back in the result's DataMap.
		BusinessResult result = DaoUtils.doAtomInvoke("core_echoAtom", CollectionUtils.toMap("NAME", "dao"));
		assertEquals("dao", result.getDataMap().getString("NAME"));
		// bex调用时入参按bex的声明处理(缺省值、类型)
		result = DaoUtils.doBexInvoke("kjdp_sysParamSelectBex", CollectionUtils.toMap("PARAM_CODE", "T4_NONE"));
		assertTrue(result.isSuccess());
		// No row has this code, so the call succeeds with zero rows.
		assertEquals(0, result.getDataRows());
	}

	/** 失败时抛出; silent或消息码在列表中时返回结果; 配置不存在时总是抛出 */
	@Test
	public void silentAndMessageCodes() {
		// With no option the call throws, with true it returns, and with the list 10100, 10200 it
		// returns because 10200 is in the list. With only 10100 it throws again.
		assertEquals("10200", thrown(() -> DaoUtils.doAtomInvoke("core_failAtom")).getMsgCode());
		assertEquals("10200", DaoUtils.doAtomInvoke("core_failAtom", true).getMsgCode());
		assertEquals("10200", DaoUtils.doAtomInvoke("core_failAtom", "10100", "10200").getMsgCode());
		assertEquals("10200", thrown(() -> DaoUtils.doAtomInvoke("core_failAtom", "10100")).getMsgCode());
		// The bex config is missing, so the call throws 10102 even though silent is true.
		BusinessException ex = thrown(() -> DaoUtils.doBexInvoke("no_such_bex", true));
		assertEquals("10102", ex.getMsgCode());
		assertEquals("bex配置没有找到[business_code=no_such_bex,business_type=1].", ex.getMsgText());
	}

	/**
	 * Returns the exception thrown by the call. If none is thrown, fail ends the test, so the
	 * return null after it is never reached.
	 */
	private static BusinessException thrown(Runnable call) {
		try {
			call.run();
		} catch (BusinessException ex) {
			return ex;
		}
		fail("no BusinessException");
		return null;
	}
}

/*
 * Provides the atom methods the core tests call by service name: an echo with declared parameters,
 * a constant result, and one that always throws. Parameter checks, defaults and type conversion
 * apply before echo runs, so echo can cast WAIT and read the runtime class of TIMES.
 */
package com.fennovik.kjdp.core;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.core.atom.model.AtomResult;
import com.fennovik.kjdp.core.config.atom.AtomClass;
import com.fennovik.kjdp.core.config.atom.AtomMethod;
import com.fennovik.kjdp.core.config.atom.InputParam;
import com.fennovik.kjdp.core.model.GenericRequest;

/**
 * 测试用atom, 由AtomParser按kjdp.atom.packages扫描得到.
 */
@AtomClass
public class TestAtoms {

	@AtomMethod("core_echoAtom")
	@InputParam(para_code = "NAME", para_name = "名称", nullable = false, length = 8)
	@InputParam(para_code = "TIMES", para_name = "次数", data_type = "int", def_val = "2")
	@InputParam(para_code = "AT", para_name = "时间", data_type = "datetime", format = "1")
	@InputParam(para_code = "WAIT", para_name = "等待毫秒", data_type = "int", def_val = "0")
	public AtomResult echo(GenericRequest request) throws InterruptedException {
		// WAIT defaults to 0 and is converted to int, so the cast holds; the sleep lets a test
		// make one request finish later.
		Thread.sleep((Integer) request.getParam("WAIT"));
		AtomResult result = new AtomResult();
		result.addData(CollectionUtils.toMap("NAME", request.getParam("NAME"), "TIMES", request.getParam("TIMES"),
				"TIMES_TYPE", request.getParam("TIMES").getClass().getSimpleName(), "AT", request.getParam("AT")));
		return result;
	}

	@AtomMethod("core_constAtom")
	public AtomResult constant(GenericRequest request) {
		AtomResult result = new AtomResult();
		result.addData(CollectionUtils.toMap("SRC", "const"));
		return result;
	}

	@AtomMethod("core_failAtom")
	public AtomResult fail(GenericRequest request) {
		// Always throws, so tests can see a failed request answered alongside successful ones.
		throw new IllegalStateException("磁盘已满");
	}
}

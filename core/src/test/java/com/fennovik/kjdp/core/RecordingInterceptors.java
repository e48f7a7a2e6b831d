/*
 * Records interceptor callbacks as strings in one static list, in call order, for tests that check
 * when service and bex interceptors run. First implements both interceptor interfaces, and Second
 * adds nothing, so their entries differ only by class simple name. Tests must clear CALLS before
 * the run they check.
 */
package com.fennovik.kjdp.core;

import com.fennovik.kjdp.core.bex.BexInterceptor;
import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.config.bex.BexConfig;
import com.fennovik.kjdp.core.config.service.ServiceConfig;
import com.fennovik.kjdp.core.model.GenericRequest;
import com.fennovik.kjdp.core.service.ServiceInterceptor;
import com.fennovik.kjdp.core.service.model.ServiceRequest;
import com.fennovik.kjdp.core.service.model.ServiceResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 测试用拦截器, 按调用顺序记录.
 */
public class RecordingInterceptors {

	/**
	 * A copy-on-write list, so entries appended from several threads are all kept.
	 */
	public static final List<String> CALLS = new CopyOnWriteArrayList<>();

	public static class First implements ServiceInterceptor, BexInterceptor {
		public void beforeInvoke(ServiceRequest request, ServiceConfig config) { CALLS.add(name() + ".service.before"); }
		public void afterInvoke(ServiceRequest request, ServiceResult result, ServiceConfig config) { CALLS.add(name() + ".service.after"); }
		public void beforeInvoke(GenericRequest request, BexConfig bexConfig) { CALLS.add(name() + ".bex.before"); }
		public void afterInvoke(BusinessResult result) { CALLS.add(name() + ".bex.after"); }
		/**
		 * Uses getClass() rather than a constant, so a Second instance records "Second".
		 */
		String name() { return getClass().getSimpleName(); }
	}

	public static class Second extends First {
	}
}

/*
 * Forwards an atom request to a remote REST endpoint. commRestServiceCall reads SERVICE_CODE and
 * SERVICE_VERSION, builds the target URL with buildUrl and posts the request's parameter map, with
 * service and version added by buildRequest, as a one-element ServiceRequests. The returned result
 * holds only the current operator info; the post's return value is not used.
 */
package com.fennovik.kjdp.biz.atom.frame;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.atom.model.AtomResult;
import com.fennovik.kjdp.core.config.PropertyConfigurer;
import com.fennovik.kjdp.core.config.atom.AtomClass;
import com.fennovik.kjdp.core.config.atom.AtomMethod;
import com.fennovik.kjdp.core.config.atom.InputParam;
import com.fennovik.kjdp.core.config.atom.InputParams;
import com.fennovik.kjdp.core.model.GenericRequest;
import com.fennovik.kjdp.core.service.model.ServiceRequest;
import com.fennovik.kjdp.core.service.model.ServiceRequests;
import com.fennovik.kjdp.web.http.KjdpRestClient;
import com.fennovik.kjdp.web.support.RequestContext;

import java.util.HashMap;
import java.util.Map;

@AtomClass
public class RestAtom {

	@AtomMethod("kjdp_commRestServiceCall")
	@InputParams({
		@InputParam(para_code = "SERVICE_CODE", para_name = "服务号", nullable = false),
		@InputParam(para_code = "SERVICE_VERSION", para_name = "服务版本", nullable = false),
	})
	public AtomResult commRestServiceCall(GenericRequest request) {
		AtomResult result = new AtomResult();
		result.addData(RequestContext.getRequestContext().getOpInfo());
		KjdpRestClient client = new KjdpRestClient();
		String service = request.getParam("SERVICE_CODE");
		String version = request.getParam("SERVICE_VERSION");
		client.post(buildUrl(service, version), new ServiceRequests(new ServiceRequest[]{
				buildRequest(service, version, request.getParams().getMap())
		}));
		return result;
	}
	
	private String buildUrl(String service, String version) {
		// Target host and port come from kjdp.rest.address. Service and version fill the other two.
		return StringUtils.format("{}/service?service={}&version={}", PropertyConfigurer.getString("kjdp.rest.address"), service, version);
	}
	
	private ServiceRequest buildRequest(String service, String version, Map<String, Object> requestMap) {
		// The "service" and "version" keys overwrite any keys of the same name already in the
		// passed map.
		requestMap.putAll(CollectionUtils.toMap("service", service, "version", version));
		return new ServiceRequest(requestMap, new HashMap<String, String>());
	}
	
}

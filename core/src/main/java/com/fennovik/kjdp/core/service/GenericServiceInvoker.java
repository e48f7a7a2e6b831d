/*
 * Runs service requests end to end: it parses a request string, executes each service in it and
 * turns the results back into a string. A batch with one request runs on the calling thread, while
 * larger batches start one thread per request and wait for all of them. Each service is checked
 * against the allowed list and its configuration, then wrapped by interceptors that are
 * instantiated anew for every call. Its parameters are normalized, and its configured businesses
 * run in order until one fails.
 */
package com.fennovik.kjdp.core.service;

import com.fennovik.kjdp.commons.context.ThreadMap;
import com.fennovik.kjdp.commons.utils.ArrayUtils;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.DateUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.business.BusinessFactory;
import com.fennovik.kjdp.core.business.BusinessInvoker;
import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.config.ResourcesConfigurer;
import com.fennovik.kjdp.core.config.service.ServiceBusiness;
import com.fennovik.kjdp.core.config.service.ServiceConfig;
import com.fennovik.kjdp.core.context.ServiceContext;
import com.fennovik.kjdp.core.service.model.ServiceRequest;
import com.fennovik.kjdp.core.service.model.ServiceRequests;
import com.fennovik.kjdp.core.service.model.ServiceResult;
import com.fennovik.kjdp.core.service.model.ServiceResults;
import com.fennovik.kjdp.core.service.parser.ServiceParser;
import com.fennovik.kjdp.core.service.parser.ServiceParserFactory;
import com.fennovik.kjdp.core.support.ParameterSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * 服务调用器 
 */
public class GenericServiceInvoker implements ServiceInvoker{
	
	private static final String SERVICE_LOG_START = "service调用开始,详细信息:[serviceCode={},params={}].";
	private static final String SERVICE_LOG_END = "service调用结束,详细信息:[msgCode={},msgText={}],耗时:{}ms.";
	
	//服务拦截器类对象列表
	private List<Class<ServiceInterceptor>> serviceInterceptorClassList;

	@SuppressWarnings("unchecked")
	public void setServiceInterceptorClasses(String classes) throws ClassNotFoundException {
		if(StringUtils.isEmpty(classes)){
			return ;
		}
		String[] classArr = ArrayUtils.split(classes);
		List<Class<ServiceInterceptor>> tmpList = new ArrayList<Class<ServiceInterceptor>>();
		for (String className : classArr) {
			tmpList.add((Class<ServiceInterceptor>) Class.forName(className));
		}
		serviceInterceptorClassList = tmpList;
	}
	
	@Override
	public String doService(String req) {
		LogUtils.debug("服务请求字符串:{}", req);
		String res;
		ServiceResults results = new ServiceResults();

		ServiceParser parser = ServiceParserFactory.getServiceParser();
		// Any exception from parsing or from the batch is logged and turned into a single failure
		// result in the reply.
		try {
			ServiceRequests requests = parser.parse(req);
			results = doServices(requests);
			res = parser.stringify(results);
		} catch (Exception ex) {
			LogUtils.error(ex);
			results.add(ServiceFactory.getServiceResult(ex));
			res = parser.stringify(results);
		}
		
		LogUtils.debug("服务响应字符串:{}", res);
		return res;
	}

	
	private ServiceResults doServices(ServiceRequests requests) throws Exception{
		ServiceResults results = new ServiceResults();
		// An empty batch still yields one result, which carries the empty-request message.
		if(requests.isEmpty()){
			ServiceResult result = new ServiceResult();
			result.setMessage(ServiceMessages.EMPTY_SERVICE_REQUEST);
			results.add(result);
			return results;
		}
		else if(1 == requests.size()){
			//返回一条
			ServiceRequest request = requests.get(0);	
			LogUtils.info(SERVICE_LOG_START, request.getServiceCode(), ParameterSupport.getRequestParams(request));
			
			ServiceResult result = doService(request);	
			LogUtils.info(SERVICE_LOG_END, result.getMsgCode(), result.getMsgText(), result.getRunTimes());
			
			results.add(result);
		}
		else{
			//返回多条(并行执行)
			final CountDownLatch latch = new CountDownLatch(requests.size());
			int i = 0;
			for(ServiceRequest request : requests){
				// Captures the request's position (0 for the first, 1 for the second, and so on),
				// because results are added in whatever order the threads finish.
				final int index = i++;	
				// The caller's thread-local context is read on the caller's thread and copied into
				// each worker, so its values are also available there.
				Map<String, Object> contextMap = ThreadMap.getThreadMap().getAll();
				new Thread(() -> {
					ThreadMap.getThreadMap().putAll(contextMap);
					LogUtils.info(SERVICE_LOG_START, request.getServiceCode(), ParameterSupport.getRequestParams(request));
					
					ServiceResult result = null;
					try {
						result = doService(request);	
					} catch (Exception ex) {
						LogUtils.error(ex);
						// A failing request becomes its own failure result, so one bad request
						// does not lose the other results.
						result = ServiceFactory.getServiceResult(ex);
					}
					result.setIndex(index);					
					LogUtils.info(SERVICE_LOG_END, result.getMsgCode(), result.getMsgText(), result.getRunTimes());
					
					// Workers add to the shared results at the same time, so each add is done
					// under the lock on results.
					synchronized (results) { results.add(result); }
					latch.countDown();
				}).start();
			}
			latch.await();		
		}
		
		if(results.size() > 1){
			results.sort();
		}
		
		return results;
	}

	
	/**
	 * 执行一个service
	 * @param request
	 * @return 服务结果
	 * @throws Exception 
	 */
	public ServiceResult doService(ServiceRequest request) throws Exception{
		long start = DateUtils.now();
		
		ServiceResult result = new ServiceResult();
		
		//判断service功能码是否为空
		String serviceCode = request.getServiceCode();
		// Each early return below still sets the run time, so rejected requests also report
		// elapsed milliseconds.
		if(StringUtils.isEmpty(serviceCode)){
			result.setMessage(ServiceMessages.SERVICE_CODE_EMPTY);
			result.setRunTimes(DateUtils.now() - start);
			return result;
		}
		
		//判断service功能码是否允许调用
		String[] invokeServices = ServiceContext.getServiceContext().getInvokeServices();
		// Codes outside the context's allowed list are rejected, and the message lists the allowed
		// codes.
		if (!ArrayUtils.contains(invokeServices, serviceCode)) {
			result.setMessage(ServiceMessages.ILLEGAL_INVOKE_REQUEST, serviceCode, ArrayUtils.join(invokeServices));
			result.setRunTimes(DateUtils.now() - start);
			return result;
		}
		
		ServiceConfig serviceConfig = ResourcesConfigurer.getServiceConfig(serviceCode);
		
		if(ObjectUtils.isNull(serviceConfig)){
			result.setService(serviceCode);
			result.setMessage(ServiceMessages.SERVICE_NOT_FOUND, serviceCode);
			result.setRunTimes(DateUtils.now() - start);
			return result;
		}
		
		// The result returned here is the object the rest of the method fills in with business
		// results.
		result = BusinessFactory.checkBusinesses(serviceConfig);
		if(!result.isSuccess()){
			result.setService(serviceConfig.getServiceCode());
			result.setServiceName(serviceConfig.getServiceName());
			result.setRunTimes(DateUtils.now() - start);
			return result;
		}
		
		/* ***************** 服务调用前拦截 ************************************/
		List<ServiceInterceptor> serviceInterceptors = new ArrayList<ServiceInterceptor>();
		if (!CollectionUtils.isEmpty(serviceInterceptorClassList)) {
			//serviceInterceptor的调用顺序是按serviceInterceptorClasses配置的类名顺序
			for (Class<ServiceInterceptor> klass : serviceInterceptorClassList) {
				// New instances are created on every call, and any exception from newInstance
				// propagates out of doService.
				serviceInterceptors.add(klass.newInstance());
			}
		}
		
		for (ServiceInterceptor serviceInterceptor : serviceInterceptors) {
			// beforeInvoke sees the request before common parameters are merged and inputs are
			// normalized, and an exception here stops the call.
			serviceInterceptor.beforeInvoke(request, serviceConfig);
		}
		/* ***************** 服务调用前拦截 ************************************/
		
		//标准化通用传输参数
		Map<String, String> commonParams = ServiceContext.getServiceContext().getCommonParams();
		if(!CollectionUtils.isEmpty(commonParams)){
			Map<String, String> tmpMap = new HashMap<String, String>();	
			tmpMap.putAll(commonParams);
			// Context defaults go in first and the request's own values overwrite them, so context
			// {lang=zh} with request {lang=en} gives lang=en.
			tmpMap.putAll(request.getCommonParams().getStringMap());
			request.setCommonParams(tmpMap);
		}
		
		//标准化输入参数
		ParameterSupport.handleInput(request.getParams(), serviceConfig.getInputParams());
		
		// The copies are taken after normalization but before the businesses run, so afterInvoke
		// sees the prepared inputs even if a business changes the live request's maps.
		ServiceRequest copyRequest = new ServiceRequest(
				new HashMap<String, Object>(request.getParams().getMap()), 
				new HashMap<String, String>(request.getCommonParams().getStringMap()));
		

		BusinessResult businessResult;
		List<ServiceBusiness> serviceBusinesses = serviceConfig.getBusinesses();
		// Businesses run in configuration order against the live request. The first failure,
		// whether thrown or returned, replaces the message and clears the earlier business
		// results.
		for(ServiceBusiness serviceBusiness : serviceBusinesses){
			BusinessInvoker businessInvoker = BusinessFactory.getBusinessInvoker();
			try {
				businessResult = businessInvoker.doBusiness(request, serviceBusiness);
			} catch (Exception ex) {
				LogUtils.error(ex);
				businessResult = BusinessFactory.getBusinessResult(ex);
			}
			if(!businessResult.isSuccess()){
				result.setMessage(businessResult);
				result.clearBusinessResult();
				break;
			}
			result.addBusinessResult(businessResult);
		}
		
		// Moves the business result at resultPosition to the front and keeps the rest in order, so
		// [A, B, C] with position 2 becomes [C, A, B].
		if (result.isSuccess() && (0 != serviceConfig.getResultPosition())) {
			//原始结果集排序(当设置了resultPosition时)
			List<BusinessResult> businessResults = result.getBusinessResults();
			List<BusinessResult> tmpResults = new ArrayList<BusinessResult>();
			tmpResults.add(businessResults.remove(serviceConfig.getResultPosition()));
			tmpResults.addAll(businessResults);
			result.setBusinessResults(tmpResults);
		}
		
		//取得第一个dataResult作为服务结果集
		List<BusinessResult> businessResults = result.getBusinessResults();
		if (!CollectionUtils.isEmpty(businessResults)) {
			// The service's data rows are taken from the first business result after any
			// reordering.
			result.setDataRows(businessResults.get(0).getDataRows());
		}
		
		
		result.setService(serviceConfig.getServiceCode());
		result.setServiceName(serviceConfig.getServiceName());
		result.setRunTimes(DateUtils.now() - start);
		
		
		/* ***************** 服务调用后拦截 ************************************/
		for (ServiceInterceptor serviceInterceptor : serviceInterceptors) {
			// afterInvoke runs even when a business failed and receives the copied request. The
			// run time is set again afterwards so that it includes the interceptors.
			serviceInterceptor.afterInvoke(copyRequest, result, serviceConfig);
		}
		/* ***************** 服务调用后拦截 ************************************/
		result.setRunTimes(DateUtils.now() - start);
		
		return result;
	}

}

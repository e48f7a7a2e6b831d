/*
 * Runs one configured business for a request by dispatching on its type to a bex call or an atom
 * call. doBusiness loads the config from ResourcesConfigurer and may check the input parameters.
 * doBex or doAtom then creates fresh interceptors from the configured class lists, runs their
 * beforeInvoke hooks, calls the invoker from BexFactory or AtomFactory, and runs their afterInvoke
 * hooks. Output parameters are checked afterwards, and the call is timed and logged. The
 * interceptor class lists, set through the two setters, are the only state kept between calls.
 */
package com.fennovik.kjdp.core.business;

import com.fennovik.kjdp.commons.utils.ArrayUtils;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.DateUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.atom.AtomFactory;
import com.fennovik.kjdp.core.atom.AtomInterceptor;
import com.fennovik.kjdp.core.atom.AtomInvoker;
import com.fennovik.kjdp.core.bex.BexFactory;
import com.fennovik.kjdp.core.bex.BexInterceptor;
import com.fennovik.kjdp.core.bex.BexInvoker;
import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.business.model.BusinessType;
import com.fennovik.kjdp.core.config.ResourcesConfigurer;
import com.fennovik.kjdp.core.config.atom.AtomConfig;
import com.fennovik.kjdp.core.config.bex.BexConfig;
import com.fennovik.kjdp.core.config.service.ServiceBusiness;
import com.fennovik.kjdp.core.context.ServiceContext;
import com.fennovik.kjdp.core.model.GenericRequest;
import com.fennovik.kjdp.core.support.ParameterSupport;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用服务处理器实现.
 * 
 */
public class GenericBusinessInvoker implements BusinessInvoker {

    /** bex拦截器抽象class列表. */
    private List<Class<BexInterceptor>> bexInterceptorClassList;
    /** atom拦截器抽象class列表. */
    private List<Class<AtomInterceptor>> atomInterceptorClassList;

    /**
     * 初始化默认bex拦截器抽象class列表.
     * @param classes class1,class2,...列表
     * @throws ClassNotFoundException 抛出class不存在异常
     */
    @SuppressWarnings({ "unchecked" })
    public void setBexInterceptorClasses(String classes) throws ClassNotFoundException {
        // An empty string returns early and keeps whatever list was set before.
        if (StringUtils.isEmpty(classes)) {
            return ;
        }
        String[] classArr = ArrayUtils.split(classes);
        List<Class<BexInterceptor>> tmpList = new ArrayList<Class<BexInterceptor>>();
        for (String className : classArr) {
            tmpList.add((Class<BexInterceptor>)Class.forName(className));
        }
        // The list is built in a local and assigned only after every class has loaded, so a
        // ClassNotFoundException leaves the previous list in place.
        this.bexInterceptorClassList = tmpList; 
    }

    /**
     * 初始化默认atom拦截器抽象class列表.
     * @param classes class1,class2,...列表
     * @throws ClassNotFoundException class不存在异常
     */
    @SuppressWarnings({ "unchecked" })
    public void setAtomInterceptorClasses(String classes) throws ClassNotFoundException {
        // Same rule as the bex setter: empty input keeps the previous list.
        if (StringUtils.isEmpty(classes)) {
            return ;
        }
        String[] classArr = ArrayUtils.split(classes);
        List<Class<AtomInterceptor>> tmpList = new ArrayList<Class<AtomInterceptor>>();
        for (String className : classArr) {
            tmpList.add((Class<AtomInterceptor>)Class.forName(className));
        }
        // Assigned only once all names resolve, as in the bex setter.
        this.atomInterceptorClassList = tmpList; 
    }

    /**
     * 交易处理器.
     * @param request 请求信息抽象
     * @param serviceBusiness business配置信息
     * @return business返回数据
     */
    public BusinessResult doBusiness(GenericRequest request, ServiceBusiness serviceBusiness) {
        // Start time for runTimes, which the end-of-call log reports in milliseconds.
        long start = DateUtils.now();
        long runTimes = 0;

        ServiceContext serviceContext = ServiceContext.getServiceContext();
        BusinessResult result = new BusinessResult();

        if (BusinessType.BEX_BUSINESS.equals(serviceBusiness.getBusinessType())) {
            // The config is used without a null check, so the business is expected to have passed
            // BusinessFactory.checkBusinesses first.
            BexConfig bexConfig = ResourcesConfigurer.getBexConfig(
                    serviceBusiness.getBusinessCode());
            LogUtils.info("bex调用开始,详细信息:[bex_code={},bex_type={},params={},commonParams={}].", 
                    new Object[] {bexConfig.getBexCode(), bexConfig.getBexType(), 
                    request.getParams(), request.getCommonParams()});
            //校验入参是否合法
            if (!StringUtils.isEmpty(serviceBusiness.getIgnoreParams()) 
                    || serviceContext.isBusinessParamsCheckEnabled()) {
                // Input checking runs when the business has ignoreParams set or when the service
                // context enables parameter checks; otherwise the params reach the bex unchecked.
                ParameterSupport.handleInput(request.getParams(), bexConfig.getInputParams());
            }
            //获取bex结果信息
            result = doBex(request, bexConfig);
            //校验出参是否合法
            ParameterSupport.handleOutput(result.getDataList(), bexConfig.getOutputParams());
            // Elapsed time covers the config lookup, both parameter checks and the bex call
            // itself.
            runTimes = DateUtils.now() - start;
            LogUtils.info("bex调用结束,详细信息:[msgCode={},msgText={}],耗时:{}ms.", 
                    new Object[] {result.getMsgCode(), result.getMsgText(), runTimes});
        } else if (BusinessType.ATOM_BUSINESS.equals(serviceBusiness.getBusinessType())) {
            // Follows the same flow as the bex branch, with the atom config supplying the
            // parameter definitions.
            AtomConfig atomConfig = ResourcesConfigurer.getAtomConfig(
                    serviceBusiness.getBusinessCode());
            LogUtils.info("atom调用开始,详细信息:[atom_code={},class={},method={},params={},commonParams={}].", 
                    new Object[] {atomConfig.getAtomCode(), atomConfig.getClassName(), 
                    atomConfig.getMethodName(), request.getParams(), request.getCommonParams()});
            //校验入参是否合法
            if (!StringUtils.isEmpty(serviceBusiness.getIgnoreParams()) 
                    || serviceContext.isBusinessParamsCheckEnabled()) {
                ParameterSupport.handleInput(request.getParams(), atomConfig.getInputParams());
            }
            //获取atom结果信息
            result = doAtom(request, atomConfig);
            //校验出参是否合法
            ParameterSupport.handleOutput(result.getDataList(), atomConfig.getOutputParams());
            runTimes = DateUtils.now() - start;
            LogUtils.info("atom调用结束,详细信息:[msgCode={},msgText={}],耗时:{}ms.", 
                    new Object[] {result.getMsgCode(), result.getMsgText(), runTimes});
        } else {
            // An unknown type skips any call, leaves runTimes at 0 and returns only this message.
            result.setMessage(BusinessMessages.ILLEGAL_BUSINESS_TYPE, 
                    serviceBusiness.getBusinessCode(),
                    serviceBusiness.getBusinessType());                
        }
        
        // Fills the row count from the data list when the invoker left it at 0. For example, a
        // result with 4 data entries and no row count reports 4, while an explicit non-zero count
        // is kept.
        if (0 == result.getDataRows()) {
            result.setDataRows(result.getDataList().size());
        }
        result.setRunTimes(runTimes);
        
        return result;
    }

    /**
     * 交易处理器.
     * @param request 请求信息抽象
     * @param bexConfig bex配置信息
     * @return business返回数据
     */
    private BusinessResult doBex(GenericRequest request, BexConfig bexConfig) {
        // Interceptors are instantiated on every call, so each invocation gets its own instances
        // and no interceptor state survives between calls.
        List<BexInterceptor> bexInterceptors = new ArrayList<BexInterceptor>();
        try {
            if (!CollectionUtils.isEmpty(this.bexInterceptorClassList)) {
                for (Class<BexInterceptor> klass : this.bexInterceptorClassList) {
                	//注册bex拦截器实例
                    bexInterceptors.add(klass.newInstance());
                }
            }
        } catch (Exception ex) {
            // If any interceptor class cannot be instantiated, the bex is not called, and the
            // error comes back as a BUSINESS_FAIL_MSG result.
            LogUtils.error(ex);
            return BusinessFactory.getBusinessResult(ex);
        }
        //前处理
        for (BexInterceptor bexInterceptor : bexInterceptors) {
            // Hooks run in the configured class order both before and after the call. An exception
            // from a hook or from the invoker is not caught here.
            bexInterceptor.beforeInvoke(request, bexConfig);
        }
        // The invoker is chosen by the config's bex type, which checkBusinesses has confirmed
        // BexFactory can serve.
        BexInvoker bexInvoker = BexFactory.getBexInvoker(bexConfig.getBexType());
        BusinessResult result = bexInvoker.doBex(request, bexConfig);
        //后处理
        for (BexInterceptor bexInterceptor : bexInterceptors) {
            bexInterceptor.afterInvoke(result);
        }
        
        return result;
    }

    /**
     * 交易处理器.
     * @param request 请求信息抽象
     * @param atomConfig atom配置信息
     * @return business返回数据
     */
    private BusinessResult doAtom(GenericRequest request, AtomConfig atomConfig) {
        // As in doBex, fresh interceptors are created per call, and an instantiation failure
        // returns a failure result without invoking the atom.
        List<AtomInterceptor> atomInterceptors = new ArrayList<AtomInterceptor>();
        try {
            if (!CollectionUtils.isEmpty(this.atomInterceptorClassList)) {
                for (Class<AtomInterceptor> klass : this.atomInterceptorClassList) {
                	//注册atom拦截器实例
                    atomInterceptors.add(klass.newInstance());
                }
            }
        } catch (Exception ex) {
            LogUtils.error(ex);
            return BusinessFactory.getBusinessResult(ex);
        }
        //前处理
        for (AtomInterceptor atomInterceptor : atomInterceptors) {
            atomInterceptor.beforeInvoke(request, atomConfig);
        }
        // Unlike the bex path, a single AtomInvoker from AtomFactory serves every atom config.
        AtomInvoker atomInvoker = AtomFactory.getAtomInvoker();
        BusinessResult result = atomInvoker.doAtom(request, atomConfig);
        //后处理
        for (AtomInterceptor atomInterceptor : atomInterceptors) {
            atomInterceptor.afterInvoke(result);
        }

        // The same result object the after-hooks received is returned, so any changes they make to
        // it reach doBusiness.
        return result;
    }

}

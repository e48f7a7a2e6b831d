/*
 * Holds one shared BusinessInvoker in a static field and offers static checks on configured
 * businesses before they are invoked. Both checkBusinesses overloads look up each business code in
 * ResourcesConfigurer. A bex business needs a bex config whose type BexFactory has an invoker for,
 * an atom business needs an atom config, and any other type is rejected. getBusinessResult turns a
 * thrown exception into a failure BusinessResult, which GenericBusinessInvoker returns when its
 * interceptors cannot be created.
 */
package com.fennovik.kjdp.core.business;

import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.bex.BexFactory;
import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.business.model.BusinessType;
import com.fennovik.kjdp.core.config.ResourcesConfigurer;
import com.fennovik.kjdp.core.config.atom.AtomConfig;
import com.fennovik.kjdp.core.config.bex.BexConfig;
import com.fennovik.kjdp.core.config.service.ServiceBusiness;
import com.fennovik.kjdp.core.config.service.ServiceConfig;
import com.fennovik.kjdp.core.service.ServiceMessages;
import com.fennovik.kjdp.core.service.model.ServiceResult;

import java.util.List;

/**
 * 业务处理工厂类.
 * 
 */
public class BusinessFactory {

    /** 业务处理器. */
    private static BusinessInvoker businessInvoker;

    /**
     * 私有工具类构造函数.
     */
    private BusinessFactory() {
    }

    /**
     * 设置business处理器.
     * @param businessInvoker business处理器
     */
    public void setBusinessInvoker(BusinessInvoker businessInvoker) {
        // Writes the static field, so the last invoker set replaces any earlier one for every
        // caller of getBusinessInvoker.
        BusinessFactory.businessInvoker = businessInvoker;
    }

    /**
     * 获取business处理器.
     * @return business处理器
     */
    public static BusinessInvoker getBusinessInvoker() {
        // Returns null until setBusinessInvoker has been called.
        return businessInvoker;
    }

    /**
     * 异常转换方法
     * @param t 异常信息
     * @return business消息
     */
    public static BusinessResult getBusinessResult(Throwable t) {
        BusinessResult businessResult = new BusinessResult();

        // An empty message, or one longer than 128 as measured by StringUtils.getCharLength, is
        // replaced by the exception's class name. For example, an IllegalStateException with an
        // empty message reports "java.lang.IllegalStateException".
        String message = t.getMessage();
        if (StringUtils.isEmpty(message) 
                || StringUtils.getCharLength(message) > 128) {
            message = t.getClass().getName();
        }
        // The chosen text fills the single {} in BUSINESS_FAIL_MSG, so the result carries that
        // constant's code, 10100.
        businessResult.setMessage(BusinessMessages.BUSINESS_FAIL_MSG, message);

        return businessResult;
    }

    /**
     * 对ServiceConfig中指定的Businesses配置项进行校验.
     * @param serviceConfig service抽象
     * @return ServiceResult 错误信息，校验通过表示为成功
     */
    public static ServiceResult checkBusinesses(ServiceConfig serviceConfig) {
        ServiceResult serviceResult = new ServiceResult();

        List<ServiceBusiness> serviceBusinesses = serviceConfig.getBusinesses();
        //检查结果业务的序号是否正确
        if (serviceConfig.getResultPosition() < 0 
        		|| serviceConfig.getResultPosition() >= serviceBusinesses.size()) {
            // Valid positions run from 0 to size-1. With three businesses, a position of 3 or -1
            // fails here, and an empty list fails for any position before any business is looked
            // at.
            serviceResult.setMessage(ServiceMessages.ILLEGAL_RESULT_POSITION, 
            		serviceConfig.getServiceCode());
            return serviceResult;
        }
        //检查各项业务是否合法
        for (ServiceBusiness serviceBusiness : serviceBusinesses) {
            // Stops at the first bad business, so only one error is reported and the businesses
            // after it are not checked.
            if (BusinessType.BEX_BUSINESS.equals(serviceBusiness.getBusinessType())) {
                //判断对应的BEX是否存在
                BexConfig bexConfig = ResourcesConfigurer.getBexConfig(serviceBusiness.getBusinessCode());
                if (ObjectUtils.isNull(bexConfig)) {
                    serviceResult.setMessage(
                            ServiceMessages.SERVICE_BEX_CONF_NOT_FOUND, 
                            serviceConfig.getServiceCode(), 
                            serviceBusiness.getBusinessCode());
                    return serviceResult;
                }
                //判断对应的BEX_TYPE是否合法
                if (ObjectUtils.isNull(
                        BexFactory.getBexInvoker(bexConfig.getBexType()))) {
                    // A bex type with no invoker registered in BexFactory would leave
                    // GenericBusinessInvoker.doBex with nothing to call, so it is rejected here.
                    serviceResult.setMessage(
                            ServiceMessages.ILLEGAL_SERVICE_BEX_TYPE, 
                            serviceConfig.getServiceCode(),
                            serviceBusiness.getBusinessCode());
                    return serviceResult;
                }
            } else if (BusinessType.ATOM_BUSINESS.equals(serviceBusiness.getBusinessType())) {
                //判断对应的ATOM是否存在
                AtomConfig atomConfig = ResourcesConfigurer.getAtomConfig(serviceBusiness.getBusinessCode());
                if (ObjectUtils.isNull(atomConfig)) {
                    serviceResult.setMessage(
                            ServiceMessages.SERVICE_ATOM_CONF_NOT_FOUND, 
                            serviceConfig.getServiceCode(), 
                            serviceBusiness.getBusinessCode());
                    return serviceResult;
                }
            } else {
                // Any type other than the bex and atom ones is rejected, and the offending type is
                // included in the message.
                serviceResult.setMessage(
                		ServiceMessages.ILLEGAL_SERVICE_BUSINESS_TYPE, 
                        serviceConfig.getServiceCode(),
                        serviceBusiness.getBusinessCode(),
                        serviceBusiness.getBusinessType());                
                return serviceResult;
            }
        }

        // Reached only when every business passed, so the ServiceResult is returned untouched,
        // which the caller reads as success.
        return serviceResult;
    }

    /**
     * 对ServiceBusiness中指定的Business配置项进行校验.
     * @param serviceBusiness service business抽象
     * @return BusinessResult 错误信息，校验通过表示为成功
     */
    public static BusinessResult checkBusinesses(ServiceBusiness serviceBusiness) {
        // Applies the same checks as the ServiceConfig overload to a single business, but reports
        // through BusinessMessages codes instead of ServiceMessages.
        BusinessResult result = new BusinessResult();
        if (BusinessType.BEX_BUSINESS.equals(serviceBusiness.getBusinessType())) {
            //判断对应的BEX是否存在
            BexConfig bexConfig = ResourcesConfigurer.getBexConfig(
            		serviceBusiness.getBusinessCode());
            if (ObjectUtils.isNull(bexConfig)) {
                result.setMessage(BusinessMessages.BEX_CONF_NOT_FOUND, 
                		serviceBusiness.getBusinessCode());
                return result;
            }
            //判断对应的BEX_TYPE是否合法
            if (ObjectUtils.isNull(
                    BexFactory.getBexInvoker(bexConfig.getBexType()))) {
                result.setMessage(BusinessMessages.ILLEGAL_BEX_TYPE, 
                		serviceBusiness.getBusinessCode());
                return result;
            }
        } else if (BusinessType.ATOM_BUSINESS.equals(serviceBusiness.getBusinessType())) {
            //判断对应的ATOM是否存在
            AtomConfig atomConfig = ResourcesConfigurer.getAtomConfig(serviceBusiness.getBusinessCode());
            if (ObjectUtils.isNull(atomConfig)) {
                result.setMessage(BusinessMessages.ATOM_CONF_NOT_FOUND, 
                		serviceBusiness.getBusinessCode());
                return result;
            }
        } else {
            // Unlike the other failures, this branch does not return early, but since nothing else
            // follows, the outcome is the same.
            result.setMessage(BusinessMessages.ILLEGAL_BUSINESS_TYPE, 
                    serviceBusiness.getBusinessCode(),
                    serviceBusiness.getBusinessType());                
        }

        // An unmodified BusinessResult means the business passed.
        return result;
    }

}

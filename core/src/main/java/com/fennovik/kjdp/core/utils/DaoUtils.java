/*
 * Runs a named business by code, of either BEX or ATOM type, through BusinessFactory. Each public
 * overload only picks the business type, builds or passes a GenericRequest, and fills in silent
 * and the accepted message codes before delegating to doBusinessInvoke. doBusinessInvoke checks
 * the business, merges common parameters from the current ServiceContext into the request, and
 * invokes it with parameter checking enabled. It then decides whether a failed result is thrown as
 * BusinessException or returned.
 */
package com.fennovik.kjdp.core.utils;

import com.fennovik.kjdp.commons.utils.ArrayUtils;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.core.business.BusinessFactory;
import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.business.model.BusinessType;
import com.fennovik.kjdp.core.business.support.BusinessException;
import com.fennovik.kjdp.core.config.service.ServiceBusiness;
import com.fennovik.kjdp.core.context.ServiceContext;
import com.fennovik.kjdp.core.model.GenericRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description DAO工具类
 */
public class DaoUtils {

    private DaoUtils() {
    }

    /**
     * Overloads without a request send an empty GenericRequest, and map overloads wrap the map in
     * a new GenericRequest. Request overloads pass the caller's own object, which doBusinessInvoke
     * changes.
     */
    public static BusinessResult doBexInvoke(String bexCode) {
        return doBusinessInvoke(bexCode, BusinessType.BEX_BUSINESS, new GenericRequest(), false);
    }

    public static BusinessResult doBexInvoke(String bexCode, boolean silent) {
        return doBusinessInvoke(bexCode, BusinessType.BEX_BUSINESS, new GenericRequest(), silent);
    }

    public static BusinessResult doBexInvoke(String bexCode, String... msgCodes) {
        return doBusinessInvoke(bexCode, BusinessType.BEX_BUSINESS, new GenericRequest(), false, msgCodes);
    }

    public static BusinessResult doBexInvoke(String bexCode, Map<String, Object> params) {
        return doBusinessInvoke(bexCode, BusinessType.BEX_BUSINESS, new GenericRequest(params), false);
    }

    public static BusinessResult doBexInvoke(String bexCode, Map<String, Object> params, boolean silent) {
        return doBusinessInvoke(bexCode, BusinessType.BEX_BUSINESS, new GenericRequest(params), silent);
    }

    public static BusinessResult doBexInvoke(String bexCode, Map<String, Object> params, String... msgCodes) {
        return doBusinessInvoke(bexCode, BusinessType.BEX_BUSINESS, new GenericRequest(params), false, msgCodes);
    }

    public static BusinessResult doBexInvoke(String bexCode, GenericRequest request) {
        return doBusinessInvoke(bexCode, BusinessType.BEX_BUSINESS, request, false);
    }

    public static BusinessResult doBexInvoke(String bexCode, GenericRequest request, boolean silent) {
        return doBusinessInvoke(bexCode, BusinessType.BEX_BUSINESS, request, silent);
    }

    public static BusinessResult doBexInvoke(String bexCode, GenericRequest request, String... msgCodes) {
        return doBusinessInvoke(bexCode, BusinessType.BEX_BUSINESS, request, false, msgCodes);
    }

    /**
     * These take the same shapes as the BEX overloads, with the ATOM business type.
     */
    public static BusinessResult doAtomInvoke(String atomCode) {
        return doBusinessInvoke(atomCode, BusinessType.ATOM_BUSINESS, new GenericRequest(), false);
    }

    public static BusinessResult doAtomInvoke(String atomCode, boolean silent) {
        return doBusinessInvoke(atomCode, BusinessType.ATOM_BUSINESS, new GenericRequest(), silent);
    }

    public static BusinessResult doAtomInvoke(String atomCode, String... msgCodes) {
        return doBusinessInvoke(atomCode, BusinessType.ATOM_BUSINESS, new GenericRequest(), false, msgCodes);
    }

    public static BusinessResult doAtomInvoke(String atomCode, Map<String, Object> params) {
        return doBusinessInvoke(atomCode, BusinessType.ATOM_BUSINESS, new GenericRequest(params), false);
    }

    public static BusinessResult doAtomInvoke(String atomCode, Map<String, Object> params, boolean silent) {
        return doBusinessInvoke(atomCode, BusinessType.ATOM_BUSINESS, new GenericRequest(params), silent);
    }

    public static BusinessResult doAtomInvoke(String atomCode, Map<String, Object> params, String... msgCodes) {
        return doBusinessInvoke(atomCode, BusinessType.ATOM_BUSINESS, new GenericRequest(params), false, msgCodes);
    }

    public static BusinessResult doAtomInvoke(String atomCode, GenericRequest request) {
        return doBusinessInvoke(atomCode, BusinessType.ATOM_BUSINESS, request, false);
    }

    public static BusinessResult doAtomInvoke(String atomCode, GenericRequest request, boolean silent) {
        return doBusinessInvoke(atomCode, BusinessType.ATOM_BUSINESS, request, silent);
    }

    public static BusinessResult doAtomInvoke(String atomCode, GenericRequest request, String... msgCodes) {
        return doBusinessInvoke(atomCode, BusinessType.ATOM_BUSINESS, request, false, msgCodes);
    }

    /**
     * businessType takes the BusinessType constants; msgCodes lists failure codes the caller is
     * prepared to handle itself.
     */
    private static BusinessResult doBusinessInvoke(String businessCode, String businessType, GenericRequest request, boolean silent, String... msgCodes) {
        // 设置相关服务引擎信息
        ServiceBusiness business = new ServiceBusiness();
        business.setBusinessType(businessType);
        business.setBusinessCode(businessCode);
        // A business that fails checkBusinesses throws immediately, even when silent is true;
        // silent only governs the result of the call itself.
        BusinessResult result = BusinessFactory.checkBusinesses(business);
        if (!result.isSuccess()) {
            throw new BusinessException(result);
        }

        // 合并ServiceContext以及request的共享参数
        Map<String, String> commonMap = new HashMap<>();
        // Context parameters go in first and request parameters second, so the request wins on a
        // shared key: context {org=A} with request {org=B} yields org=B.
        Map<String, String> contextCommonMap = ServiceContext.getServiceContext().getCommonParams();
        if (!CollectionUtils.isEmpty(contextCommonMap)) {
            commonMap.putAll(contextCommonMap);
        }
        Map<String, String> requestCommonMap = request.getCommonParams().getStringMap();
        if (!CollectionUtils.isEmpty(requestCommonMap)) {
            commonMap.putAll(requestCommonMap);
        }

        // The merged map replaces the request's common parameters, so a caller-supplied
        // GenericRequest carries the context values after the call.
        request.setCommonParams(commonMap);

        ServiceContext serviceContext = ServiceContext.getServiceContext();
        // Parameter checking is switched on only around the business call, also when it throws.
        serviceContext.enableBusinessParamsCheck();
        try {
            // result is reassigned here, so from this point it holds the outcome of the invocation
            // rather than the outcome of the check.
            result = BusinessFactory.getBusinessInvoker().doBusiness(request, business);
        } finally {
            serviceContext.disableBusinessParamsCheck();
        }

        // A failed result is thrown unless silent is set or its message code is listed. With
        // msgCodes {E01}, a failure coded E01 is returned and one coded E02 throws. Successful
        // results are always returned.
        if (!silent && (!result.isSuccess() && (ArrayUtils.isEmpty(msgCodes) || !ArrayUtils.contains(msgCodes, result.getMsgCode())))) {
            throw new BusinessException(result);
        }
        return result;
    }
}

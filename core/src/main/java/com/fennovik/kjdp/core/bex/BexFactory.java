/*
 * Keeps one static registry that maps bex type strings to the invoker handling them. A lookup
 * returns null for an unknown type. The whole map can be swapped at once. Registration rejects an
 * empty type, an existing type and a null invoker, in that order.
 */
package com.fennovik.kjdp.core.bex;

import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * BEX的调用工厂
 */
public class BexFactory {
    /**
     * Shared by every caller in the JVM.
     */
    private static Map<String, BexInvoker> bexInvokerMap = new HashMap<>();

    public static BexInvoker getBexInvoker(String bexType) {
        return bexInvokerMap.get(bexType);
    }

    public static void setBexInvokerMap(Map<String, BexInvoker> bexInvokerMap) {
        // The given map object itself becomes the registry, so later registrations are written
        // into it.
        BexFactory.bexInvokerMap = bexInvokerMap;
    }

    public static void registerBexInvoker(String bexType, BexInvoker bexInvoker) {
        if (StringUtils.isEmpty(bexType)) {
            throw new RuntimeException("bex_type不能为空");
        }

        // Any type already present is rejected, so entries supplied through setBexInvokerMap
        // cannot be overridden by registration.
        if (bexInvokerMap.containsKey(bexType)) {
            throw new RuntimeException(StringUtils.format("自定义的bex类型[{}]不能和系统内置的冲突", bexType));
        }

        // Checked after the type checks, so an empty or duplicate type is reported even when the
        // invoker is also null.
        if (ObjectUtils.isNull(bexInvoker)) {
            throw new RuntimeException(StringUtils.format("bexInvoker[{}]不能为null", bexType));
        }

        bexInvokerMap.put(bexType, bexInvoker);
    }
}

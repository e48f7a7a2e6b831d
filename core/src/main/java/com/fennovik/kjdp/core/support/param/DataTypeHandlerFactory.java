/*
 * Holds a static registry from data type name to DataTypeHandler, preloaded with string, int,
 * float, double, date and datetime converters. ParameterSupport looks handlers up by each
 * parameter's data type. Names match case-sensitively, and a lookup of an unregistered name
 * returns null.
 */
package com.fennovik.kjdp.core.support.param;

import com.fennovik.kjdp.commons.support.KjdpDateFormat;
import com.fennovik.kjdp.commons.support.KjdpDateTimeFormat;
import com.fennovik.kjdp.commons.utils.DateUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.config.param.InputParameter;

import java.util.HashMap;
import java.util.Map;

public class DataTypeHandlerFactory {
    /**
     * Filled once in the static block and afterwards only extended through
     * registerDataTypeHandler.
     */
    private static Map<String, DataTypeHandler> handlerMap;

    static {
        handlerMap = new HashMap<>();
        handlerMap.put("string", (obj, inputParameter) -> ObjectUtils.toString(obj));
        // Numeric handlers turn an empty value into zero and parse everything else, so text like
        // 12.5 for type int throws NumberFormatException.
        handlerMap.put("int", (obj, inputParameter) -> {
            String str = ObjectUtils.toString(obj);
            if (StringUtils.isEmpty(str)) {
                return 0;
            } else {
                return Integer.parseInt(str);
            }
        });

        handlerMap.put("float", (obj, inputParameter) -> {
            String str = ObjectUtils.toString(obj);
            if (StringUtils.isEmpty(str)) {
                return 0f;
            } else {
                return Float.parseFloat(str);
            }
        });

        handlerMap.put("double", (obj, inputParameter) -> {
            String str = ObjectUtils.toString(obj);
            if (StringUtils.isEmpty(str)) {
                return 0d;
            } else {
                return Double.parseDouble(str);
            }
        });

        // Date handlers return the original object when it is empty. Otherwise they parse the text
        // and re-format it with the pattern whose ordinal is the definition's format, which is
        // read as an integer.
        handlerMap.put("date", (obj, inputParameter) -> {
            String str = ObjectUtils.toString(obj);
            if (StringUtils.isEmpty(str)) {
                return obj;
            } else {
                return DateUtils.formatDate(DateUtils.parseDate(str), KjdpDateFormat.fromOrdinal(Integer.parseInt(inputParameter.getFormat())).getFormat());
            }
        });

        handlerMap.put("datetime", (obj, inputParameter) -> {
            String str = ObjectUtils.toString(obj);
            if (StringUtils.isEmpty(str)) {
                return obj;
            } else {
                return DateUtils.formatDate(DateUtils.parseDateTime(str), KjdpDateTimeFormat.fromOrdinal(Integer.parseInt(inputParameter.getFormat())).getFormat());
            }
        });
    }

    private DataTypeHandlerFactory() {
    }

    public static DataTypeHandler getDataTypeHandler(String type) {
        return handlerMap.get(type);
    }

    /**
     * Registration only adds handlers. An empty name, a name already present (built-ins included)
     * or a null handler is rejected with RuntimeException, so no built-in converter can be
     * replaced.
     */
    public static void registerDataTypeHandler(String type, DataTypeHandler dataTypeHandler) {
        if (StringUtils.isEmpty(type)) {
            throw new RuntimeException("data_type不能为空");
        }
        if (handlerMap.containsKey(type)) {
            throw new RuntimeException(StringUtils.format("data_type[{}]已注册", type));
        }

        if (ObjectUtils.isNull(dataTypeHandler)) {
            throw new RuntimeException(StringUtils.format("DataTypeHandler[{}]不能为null", type));
        }

        handlerMap.put(type, dataTypeHandler);
    }
}

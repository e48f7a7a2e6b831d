/*
 * Validates and normalizes request parameters against configured input definitions.
 * getRequestParams merges a request's own and common parameters into one map, and
 * getRequestDataMap wraps that map as a DataMap. handleInput then runs over the map in three
 * passes: required checks for ungrouped parameters, at-least-one checks for grouped ones, and
 * finally default filling, length limits, type conversion through DataTypeHandlerFactory and alias
 * copying. Both checking passes run before any default is applied, so a required parameter left
 * empty fails even if it declares a default.
 */
package com.fennovik.kjdp.core.support;

import com.fennovik.kjdp.commons.utils.ArrayUtils;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.ParamUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.config.param.InputParameter;
import com.fennovik.kjdp.core.config.param.OutputParameter;
import com.fennovik.kjdp.core.model.DataList;
import com.fennovik.kjdp.core.model.DataMap;
import com.fennovik.kjdp.core.model.GenericRequest;
import com.fennovik.kjdp.core.support.param.DataTypeHandler;
import com.fennovik.kjdp.core.support.param.DataTypeHandlerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description 参数校验相关Support
 */
public class ParameterSupport {
    /**
     * Message templates in which each {} is filled in order by the trailing arguments passed with
     * it to ParamUtils.checkArgument; PARAM_LENGTH_LIMIT takes the code, the measured length and
     * the limit.
     */
    public static final String PARAM_CANNOT_EMPTY = "必要参数[{}]不能为空";
    public static final String PARAM_CANNOT_ALL_EMPTY = "参数[{}]不能全部为空";
    public static final String PARAM_LENGTH_LIMIT = "参数[{}]长度[{}]超过接口最大限制[{}]";

    private ParameterSupport() {
    }

    public static DataMap getRequestDataMap(GenericRequest request) {
        return new DataMap(getRequestParams(request));
    }

    public static Map<String, Object> getRequestParams(GenericRequest request) {
        Map<String,Object> tmpMap = new HashMap<>();
        // Common parameters are copied second, so they win on a shared key: params {a=1} with
        // common {a=2} give a=2.
        tmpMap.putAll(request.getParams().getMap());
        tmpMap.putAll(request.getCommonParams().getMap());
        return tmpMap;
    }

    public static void handleInput(DataMap map, List<InputParameter> inputParameters) {
        if (CollectionUtils.isEmpty(inputParameters)) {
            return;
        }

        // 先校验非group参数
        for (InputParameter inputParameter : inputParameters) {
            String paraCode = inputParameter.getParaCode();
            String paraValue = map.getString(paraCode);

            String group = inputParameter.getGroup();
            // Only ungrouped parameters are checked here; a grouped one is judged together with
            // its group below.
            if (StringUtils.isEmpty(group)) {
                if (!inputParameter.isNullable()) {
                    ParamUtils.checkArgument(!StringUtils.isEmpty(paraValue), PARAM_CANNOT_EMPTY, paraCode);
                }
            }
        }

        // 再校验group参数
        Map<String, List<InputParameter>> groupMap = new HashMap<>();
        for (InputParameter inputParameter : inputParameters) {
            String group = inputParameter.getGroup();
            if (StringUtils.isEmpty(group)) {
                continue;
            } else {
                if (groupMap.containsKey(group)) {
                    groupMap.get(group).add(inputParameter);
                } else {
                    List<InputParameter> tmpList = new ArrayList<>();
                    tmpList.add(inputParameter);
                    groupMap.put(group, tmpList);
                }
            }
        }

        for (String group : groupMap.keySet()) {
            List<InputParameter> list = groupMap.get(group);
            // A group with a single member behaves like an ungrouped parameter and honours
            // isNullable. A larger group ignores isNullable and passes once any member is
            // non-empty, so group {phone, email} passes with only email set.
            if (1 == list.size()) {
                InputParameter inputParameter = list.get(0);
                String paraCode = inputParameter.getParaCode();
                String paraValue = map.getString(paraCode);
                if (!inputParameter.isNullable()) {
                    ParamUtils.checkArgument(!StringUtils.isEmpty(paraValue), PARAM_CANNOT_EMPTY, paraCode);
                }
            } else {
                boolean flag = false;
                for (InputParameter parameter : list) {
                    String k = parameter.getParaCode();
                    String v = map.getString(k);
                    if (!StringUtils.isEmpty(v)) {
                        flag = true;
                        break;
                    }
                }
                // Codes are deduplicated so the failure message names each parameter once, even if
                // it is configured twice in the group.
                List<String> paramList = CollectionUtils.wrap(list).map((Integer i, InputParameter param) -> param.getParaCode()).uniq().value();
                ParamUtils.checkArgument(flag, PARAM_CANNOT_ALL_EMPTY, ArrayUtils.join(paramList.toArray(new String[paramList.size()])));
            }
        }

        // 对输入参数值进行修正
        for (InputParameter inputParameter : inputParameters) {
            String paraCode = inputParameter.getParaCode();
            Object paraValue = map.getObject(paraCode);
            String strValue = ObjectUtils.toString(paraValue);
            // A value that is null or renders as an empty string is replaced by the definition's
            // default, which is stored as a string.
            if (ObjectUtils.isNull(paraValue) || StringUtils.isEmpty(strValue)) {
                if (!ObjectUtils.isNull(inputParameter.getDefVal())) {
                    paraValue = inputParameter.getDefVal();
                    strValue = inputParameter.getDefVal();
                    map.put(paraCode, strValue);
                }
            }

            // 校验字符串长度
            if (paraValue instanceof String) {
                if (!StringUtils.isEmpty(strValue) && inputParameter.getLength() > 0) {
                    int len = StringUtils.getCharLength(strValue);
                    ParamUtils.checkArgument(len <= inputParameter.getLength(), PARAM_LENGTH_LIMIT, inputParameter.getParaCode(), len, inputParameter.getLength());
                }
            }

            // 进行数据类型转换
            DataTypeHandler dataTypeHandler = DataTypeHandlerFactory.getDataTypeHandler(inputParameter.getDataType());
            // A data type name with no registered handler fails this check, so handle is never
            // called on a null handler.
            ParamUtils.checkArgument(!ObjectUtils.isNull(dataTypeHandler), "参数[{}]数据类型[{}]不支持", paraCode, inputParameter.getDataType());
            paraValue = dataTypeHandler.handle(paraValue, inputParameter);
            // The converted value overwrites the raw one, so later code sees, for example, an
            // Integer for type int.
            map.put(paraCode, paraValue);

            String alias = inputParameter.getAlias();
            // The alias receives the same converted value as an extra key, and the original code
            // key is kept.
            if (!ObjectUtils.isNull(paraValue) && !StringUtils.isEmpty(alias)) {
                map.put(alias, paraValue);
            }
        }
    }

    public static void handleOutput(DataList list, List<OutputParameter> outputParameters) {

    }
}

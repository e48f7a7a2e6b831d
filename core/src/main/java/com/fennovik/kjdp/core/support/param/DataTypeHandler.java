/*
 * Converts one raw parameter value according to its input definition.
 */
package com.fennovik.kjdp.core.support.param;

import com.fennovik.kjdp.core.config.param.InputParameter;

public interface DataTypeHandler {
    public Object handle(Object value, InputParameter inputParameter);
}

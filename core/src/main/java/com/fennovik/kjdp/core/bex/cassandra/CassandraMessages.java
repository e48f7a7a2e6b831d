/*
 * Lists the Cassandra bex failure messages, with {} placeholders filled by StringUtils.format.
 * Each code is derived from the constant's declaration position, so the order of the constants
 * fixes the codes.
 */
package com.fennovik.kjdp.core.bex.cassandra;

import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.business.model.BusinessMessage;

public enum CassandraMessages implements BusinessMessage {

    EMPTY_ATTR1("bex配置[{}]错误,attr1属性不能为空."),
    CONFIGURATION_NULL("cassandra集群的configuration没有初始化."),
    EMPTY_KEYSPACE("没有获取到cassandra的keyspace,请检查配置."),
    NULL_SESSION("没有获取到cassandra连接,请检查配置."),
    UNKNOW_MAPPER_TYPE("未知的mapper类型[id={}]."),
    CASSANDRA_ERROR("cassandra异常,异常信息:[{}].");

    private String msgText;

    CassandraMessages(String msgText) {
        this.msgText = msgText;
    }

    @Override
    public String getMsgCode() {
        // Codes start at 21800: EMPTY_ATTR1 is 21800 and CASSANDRA_ERROR, the sixth constant, is
        // 21805. Inserting a constant shifts every code after it.
        return Integer.toString(21800 + ordinal());
    }

    @Override
    public String getMsgText() {
        return msgText;
    }

    @Override
    public String getMsgText(Object... args) {
        return StringUtils.format(msgText, args);
    }
}

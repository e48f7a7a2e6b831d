/*
 * Runs a business extension as a Cassandra statement whose text comes from a MyBatis mapped
 * statement. The bex config's attr1 names the mapped statement. attr2 optionally names the
 * keyspace and falls back to the cluster default. The statement is rendered with the request
 * parameters, and the cluster supplies a session for the keyspace. The MyBatis command type then
 * picks between a read, which turns each row into a map keyed by upper-cased column names, and a
 * write, which returns an empty result. setCluster must run before doBex, because both the cluster
 * and its MyBatis configuration come from it.
 */
package com.fennovik.kjdp.core.bex.cassandra;

import com.datastax.driver.core.ColumnDefinitions;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.fennovik.kjdp.commons.utils.DateUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.bex.BexInvoker;
import com.fennovik.kjdp.core.bex.mybatis.MybatisSupport;
import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.config.bex.BexConfig;
import com.fennovik.kjdp.core.config.cassandra.CassandraCluster;
import com.fennovik.kjdp.core.model.GenericRequest;
import com.fennovik.kjdp.core.support.ParameterSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.Configuration;

public class CassandraBexInvoker implements BexInvoker {

    /**
     * Both fields are set together by setCluster. configuration is the cluster's MyBatis
     * configuration and is used to look up mapped statements.
     */
    private CassandraCluster cluster;
    private Configuration configuration;

    @Override
    public BusinessResult doBex(GenericRequest request, BexConfig bexConfig) {
        BusinessResult result = new BusinessResult();

        // 获取sql的mapper名字
        String mybatisMapperKey = bexConfig.getAttr1();
        // A missing mapper id is reported with EMPTY_ATTR1 and this bex code, before the cluster
        // is touched.
        if (StringUtils.isEmpty(mybatisMapperKey)) {
            result.setMessage(CassandraMessages.EMPTY_ATTR1, bexConfig.getBexCode());

            return result;
        }

        // A non-null configuration also means setCluster has run, which the later cluster calls
        // depend on.
        if (ObjectUtils.isNull(this.configuration)) {
            result.setMessage(CassandraMessages.CONFIGURATION_NULL);

            return result;
        }

        // Statement lookup and rendering happen outside the try block below, so their exceptions
        // reach the caller rather than becoming CASSANDRA_ERROR.
        MappedStatement mappedStatement = this.configuration.getMappedStatement(mybatisMapperKey);
        String sql = MybatisSupport.getSql(mappedStatement, ParameterSupport.getRequestParams(request));

        // 如果bex没有设定keyspace则使用默认的配置的keyspace
        String keyspace = bexConfig.getAttr2();
        if (StringUtils.isEmpty(keyspace)) {
            keyspace = this.cluster.getDefaultKeySpace();
        }

        // Fails only when attr2 and the cluster default are both empty.
        if (StringUtils.isEmpty(keyspace)) {
            result.setMessage(CassandraMessages.EMPTY_KEYSPACE);

            return result;
        }

        Session session = this.cluster.getSession(keyspace);
        if (ObjectUtils.isNull(session)) {
            result.setMessage(CassandraMessages.NULL_SESSION);

            return result;
        }

        // The rendered statement is logged in full, along with the keyspace and mapper id.
        LogUtils.info("cassandra调用详情:[keyspace={},mapperId={},sql={}]", keyspace, mybatisMapperKey, sql);

        try {
            // INSERT, UPDATE and DELETE all go through update(). The result these branches assign
            // replaces the one created at the start.
            switch (mappedStatement.getSqlCommandType()) {
                case SELECT:
                    result = select(session, sql);
                    break;
                case INSERT:
                    result = update(session, sql);
                    break;
                case UPDATE:
                    result = update(session, sql);
                    break;
                case DELETE:
                    result = update(session, sql);
                    break;
                case UNKNOWN:
                    // UNKNOWN sets a message on the existing result and then reaches the default
                    // break. Any other command type returns that result without executing
                    // anything.
                    result.setMessage(CassandraMessages.UNKNOW_MAPPER_TYPE, mybatisMapperKey);
                default:
                    break;
            }
        } catch (Exception ex) {
            LogUtils.error(ex);

            // Any exception during execution is replaced by a fresh CASSANDRA_ERROR result.
            result = getBusinessResult(ex);
        }

        return result;
    }

    /**
     * Reads every row into its own map. An empty result set yields a result with no data added.
     */
    private BusinessResult select(Session session, String sql) {
        BusinessResult result = new BusinessResult();

        ResultSet resultSet = session.execute(sql);
        ColumnDefinitions columnDefinitions = resultSet.getColumnDefinitions();

        // 将每一行记录转化为Map
        for (Row row : resultSet) {
            Map<String, Object> tmpMap = new HashMap<>();

            // The column definitions are fetched once and iterated again for each row.
            Iterator<ColumnDefinitions.Definition> iter = columnDefinitions.iterator();
            while (iter.hasNext()) {
                ColumnDefinitions.Definition def = iter.next();

                // cassandra中的column名字是小写,因此此处设置转化为大写
                tmpMap.put(def.getName().toUpperCase(), convertRow(def, row));
            }

            result.addData(tmpMap);
        }

        return result;
    }

    /**
     * 执行insert、update、delete操作
     *
     */
    private BusinessResult update(Session session, String sql) {
        // The driver's result is discarded. Success is signalled by an empty BusinessResult.
        session.execute(sql);

        return new BusinessResult();
    }

    /**
     * 转化cassandra的记录为Java对象
     */
    private Object convertRow(ColumnDefinitions.Definition def, Row row) {
        // MAP values come back as the driver returns them. SET and LIST elements are read as
        // String, and a set is copied into an ArrayList. TIMESTAMP is formatted with DateUtils'
        // default date-time pattern. Every other type becomes a string through
        // ObjectUtils.toString.
        DataType.Name typeName = def.getType().getName();

        if (DataType.Name.MAP == typeName) {
            return row.getObject(def.getName());
        } else if (DataType.Name.SET == typeName) {
            // SET转化为list
            return new ArrayList<>(row.getSet(def.getName(), String.class));
        } else if (DataType.Name.LIST == typeName) {
            return row.getList(def.getName(), String.class);
        } else if (DataType.Name.TIMESTAMP == typeName) {
            return DateUtils.formatDate(
                    row.getTimestamp(def.getName()), DateUtils.DEFAULT_DATE_TIME_FORMAT);
        } else {
            return ObjectUtils.toString(row.getObject(def.getName()));
        }
    }

    private BusinessResult getBusinessResult(Throwable t) {
        BusinessResult businessResult = new BusinessResult();

        String message = t.getMessage();
        // 异常信息为空或过长时使用异常类名
        if (StringUtils.isEmpty(message) || StringUtils.getCharLength(message) > 128) {
            // For example, an exception with an empty message, or a message longer than 128 by
            // StringUtils.getCharLength, is reported by its class name instead.
            message = t.getClass().getName();
        }

        businessResult.setMessage(CassandraMessages.CASSANDRA_ERROR, message);

        return businessResult;
    }

    public void setCluster(CassandraCluster cluster) {
        this.cluster = cluster;
        // The configuration is captured once here, so doBex uses the value the cluster held at
        // this call.
        this.configuration = cluster.getConfiguration();
    }
}

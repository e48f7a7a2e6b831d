/*
 * Runs one configured bex call through MyBatis. Attr1 names the mapped statement, and a non-empty
 * attr2 picks a keyed SqlSessionFactory instead of the default one. The request data becomes a
 * DataMap that is passed as the statement parameter. The statement's command type picks select,
 * insert, update or delete. Selects may page through RowBounds and read a total from a companion
 * statement whose id ends in _COUNT and returns an RS_ROWS column. Configuration problems return a
 * message-only BusinessResult, and exceptions during execution are logged and turned into message
 * results.
 */
package com.fennovik.kjdp.core.bex.mybatis;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.bex.BexInvoker;
import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.config.bex.BexConfig;
import com.fennovik.kjdp.core.config.jdbc.JdbcDataSources;
import com.fennovik.kjdp.core.model.DataMap;
import com.fennovik.kjdp.core.model.GenericRequest;
import com.fennovik.kjdp.core.support.ParameterSupport;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.BadSqlGrammarException;

/**
 * MYBATIS平台交易执行器
 */
public class MybatisBexInvoker implements BexInvoker {

	/**
	 * count语句后缀
	 */
	private static final String COUNT_SUFFIX = "_COUNT";

	/**
	 * 返回数据键:记录数
	 */
	private static final String ROWS = "ROWS";

	/**
	 * 请求参数键:页号
	 */
	private static final String PAGE_NUM = "PAGE_NUM";

	/**
	 * 请求参数键:页大小
	 */
	private static final String PAGE_SIZE = "PAGE_SIZE";

	/**
	 * jdbc datasource 适配器
	 */
	private JdbcDataSources jdbcDataSources;

	/**
	 * jdbc datasource 适配器
	 */
	public void setJdbcDataSources(JdbcDataSources jdbcDataSources) {
		this.jdbcDataSources = jdbcDataSources;
	}

	/**
	 * Steps before the try block, such as the statement lookup and SQL rendering, are not covered
	 * by its catch.
	 */
	@Override
	public BusinessResult doBex(GenericRequest request, BexConfig bexConfig) {
		BusinessResult result = new BusinessResult();

		String mybatisMapperKey = bexConfig.getAttr1();
		if (StringUtils.isEmpty(mybatisMapperKey)) {
			result.setMessage(MybatisMessages.EMPTY_ATTR1, bexConfig.getBexCode());
			return result;
		}

		String dataSourceKey = bexConfig.getAttr2();
		// The null check below covers both the default factory and the keyed lookup.
		SqlSessionFactory sqlSessionFactory = jdbcDataSources.getDefaultSqlSessionFactory();
		if (!StringUtils.isEmpty(dataSourceKey)) {
			sqlSessionFactory = jdbcDataSources.getSqlSessionFactory(dataSourceKey);
		}

		if (ObjectUtils.isNull(sqlSessionFactory)) {
			result.setMessage(MybatisMessages.EMPTY_DATASOURCE);
			return result;
		}

		// A new template wraps the chosen factory on each call; its configuration supplies the
		// mapped statement and the database id used in logs.
		SqlSessionTemplate sessionTemplate = new SqlSessionTemplate(sqlSessionFactory);
		Configuration configuration = sessionTemplate.getConfiguration();
		MappedStatement statement = configuration.getMappedStatement(mybatisMapperKey);

		DataMap requestMap = ParameterSupport.getRequestDataMap(request);

		// The rendered SQL is used only for logging; execution goes through the mapper id and the
		// parameter map.
		String sql = MybatisSupport.getSql(statement, requestMap.getMap());
		LogUtils.info("mybatis调用详情:[databaseId={},mapperId={},sql={}].", configuration.getDatabaseId(),
				mybatisMapperKey, sql);

		try {
			// The default branch covers any other command type, such as FLUSH, and returns the
			// empty result.
			switch (statement.getSqlCommandType()) {
			case SELECT:
				result = select(mybatisMapperKey, sessionTemplate, requestMap, bexConfig);
				break;
			case INSERT:
				// The affected row count is stored as a one-entry map under ROWS; update and
				// delete do the same.
				result.addData(
						CollectionUtils.toMap(ROWS, sessionTemplate.insert(mybatisMapperKey, requestMap.getMap())));
				break;
			case UPDATE:
				result.addData(
						CollectionUtils.toMap(ROWS, sessionTemplate.update(mybatisMapperKey, requestMap.getMap())));
				break;
			case DELETE:
				result.addData(
						CollectionUtils.toMap(ROWS, sessionTemplate.delete(mybatisMapperKey, requestMap.getMap())));
				break;
			case UNKNOWN:
				result.setMessage(MybatisMessages.UNKNOW_MAPPER_TYPE, mybatisMapperKey);
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			LogUtils.error(ex);
			// Any exception discards the result built so far and returns a message-only result.
			result = getBusinessResult(ex);
		}

		return result;
	}

	/**
	 * 有查询,有对应查询记录数的处理
	 */
	private BusinessResult select(String mybatisMapperKey, SqlSessionTemplate sessionTemplate, DataMap paramMap,
			BexConfig bexConfig) {

		BusinessResult result = new BusinessResult();

		// PAGE mode 1 pages by PAGE_NUM and PAGE_SIZE and also counts, mode 2 counts without
		// paging, and any other value only lists.
		int pageMode = bexConfig.getPageMode();
		List<Map> res;
		boolean countFlag = false;
		if (1 == pageMode) {
			// 按页号和页大小分页查询
			countFlag = true;

			// The page values arrive as strings, and Integer.parseInt below throws on non-numeric
			// text, which the catch in doBex turns into a message.
			String pageNum = paramMap.getString(PAGE_NUM);
			String pageCnt = paramMap.getString(PAGE_SIZE);
			if (StringUtils.isEmpty(pageNum)) {
				result.setMessage(MybatisMessages.EMPTY_PAGE_PARAM, PAGE_NUM);
				return result;
			}

			if (StringUtils.isEmpty(pageCnt)) {
				result.setMessage(MybatisMessages.EMPTY_PAGE_PARAM, PAGE_SIZE);
				return result;
			}

			// RowBounds takes an offset and a limit, so PAGE_NUM 3 with PAGE_SIZE 10 gives offset
			// 20, limit 10.
			RowBounds rowBounds = new RowBounds((Integer.parseInt(pageNum) - 1) * Integer.parseInt(pageCnt), Integer.parseInt(pageCnt));

			res = sessionTemplate.selectList(mybatisMapperKey, paramMap.getMap(), rowBounds);
		} else if (2 == pageMode) {
			countFlag = true;
			res = sessionTemplate.selectList(mybatisMapperKey, paramMap.getMap());
		} else {
			res = sessionTemplate.selectList(mybatisMapperKey, paramMap.getMap());
		}

		// The list is set before counting, so a count failure can clear it again.
		result.setDataList(res);

		if ( !countFlag ) {
			return result;
		}

		// 处理count
		String mybatisCountMapperKey = mybatisMapperKey + COUNT_SUFFIX;
		Configuration configuration = sessionTemplate.getConfiguration();
		// When no _COUNT statement is registered, counting is skipped silently and dataRows is not
		// set here.
		if ( configuration.hasStatement(mybatisCountMapperKey) ) {

			String countSql = MybatisSupport.getSql(configuration.getMappedStatement(mybatisCountMapperKey),
					paramMap.getMap());
			LogUtils.info("mybatis调用详情:[databaseId={},mapperId={},sql={}].", configuration.getDatabaseId(),
					mybatisCountMapperKey, countSql);

			List<Map> cnt = sessionTemplate.selectList(mybatisCountMapperKey, paramMap.getMap());
			if (cnt.size() > 0) {
				// Only the first row's RS_ROWS value is read; for example, a count row with
				// RS_ROWS=42 sets dataRows to 42.
				String rsRows = ObjectUtils.toString(cnt.get(0).get("RS_ROWS"));
				if (StringUtils.isEmpty(rsRows)) {
					result.setMessage(MybatisMessages.EMPTY_RS_ROWS, mybatisMapperKey);
					// Both data lists are cleared, so a result carrying this error message holds
					// no rows.
					result.clearDataList();
					result.clearExtDataList();
					return result;
				}
				result.setDataRows(Integer.parseInt(rsRows));
			} else {
				// An empty count result is treated the same as a missing RS_ROWS value.
				result.setMessage(MybatisMessages.EMPTY_RS_ROWS, mybatisMapperKey);
				result.clearDataList();
				result.clearExtDataList();
			}
		}

		return result;
	}

	/**
	 * 获取业务处理结果BusinessResult
	 */
	private BusinessResult getBusinessResult(Throwable t) {
		BusinessResult businessResult = new BusinessResult();

		// Duplicate keys and SQL grammar errors get fixed messages, so driver text is not passed
		// on for them.
		if (t instanceof DuplicateKeyException) {
			businessResult.setMessage(MybatisMessages.DUPLICATE_KEY_ERROR);
			return businessResult;
		}

		if (t instanceof BadSqlGrammarException) {
			businessResult.setMessage(MybatisMessages.MYBATIS_COMMAND_ERROR, "脚本执行异常");
			return businessResult;
		}

		String message = t.getMessage();
		// Falls back to the exception class name when the message is empty or longer than 128 by
		// StringUtils.getCharLength.
		if (StringUtils.isEmpty(message) || StringUtils.getCharLength(message) > 128) {
			message = t.getClass().getName();
		}
		businessResult.setMessage(MybatisMessages.MYBATIS_COMMAND_ERROR, message);

		return businessResult;
	}

}

/*
 * Holds the outcome of one KCXP call and, through buildResult, reads it from the client handle.
 * The first result set is a status row whose columns 2 and 3 give the return code and message.
 * Each later set becomes a list of maps keyed by trimmed, upper-cased column names: the first such
 * set fills columnNames and recordArray, and further ones go to extColumnNames and extRecordArray.
 * buildResult closes the record set and cursor and releases the driver whether reading succeeds or
 * throws.
 */
package com.fennovik.kjdp.core.config.kcxp.driver;

import com.fennovik.kcbpcli.KCBPClient;
import com.fennovik.kcbpcli.KCBPHandle;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.business.model.BusinessResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KcxpResult {
	
	private static final long serialVersionUID = -1611648073102034735L;
	
	/**
	 * Stays null until a first data set is read, while the record lists start empty.
	 */
	private List<String> columnNames = null;
	
	/**
	 * Starts at -1, so a holder that is never filled in counts as failed by isSuccess.
	 */
	private int returnCode = -1;

	private String funcId = "";

	private String returnMessage = "";
	
	private String resultType = "";
	
	private String recordXml = "";
	
	private List<Map> recordArray = new ArrayList<Map>();
	
	private List<List<String>> extColumnNames = new ArrayList<List<String>>();
	
	private List<List<Map>> extRecordArray = new ArrayList<List<Map>>();
	
	/**
	 * Set once per data set, so with several sets it holds the count of the last one read.
	 */
	private int recordSize = 0;
	
	private KcxpDriver driver;
	
	/**
	 * Set on the asyncInvoke path of KcxpDriver.syncCall to the raw execute code, alongside
	 * returnCode.
	 */
	private int ret;
	
	private KCBPHandle handle;
	
	private KCBPClient kcbpClient;

	public List<List<Map>> getExtRecordArray() {
		return extRecordArray;
	}

	public void setExtRecordArray(List<List<Map>> extRecordArray) {
		this.extRecordArray = extRecordArray;
	}

	public KcxpDriver getDriver() {
		return driver;
	}

	public void setDriver(KcxpDriver driver) {
		this.driver = driver;
	}

	public int size() {
		return recordSize;
	}

	public void setRecordSize(int recordSize) {
		this.recordSize = recordSize;
	}

	/**
	 * syncCall calls this after a zero execute code. In every outcome the finally block closes the
	 * record set and cursor and releases the driver, so the caller does not release it again.
	 */
	public static KcxpResult buildResult(KcxpDriver kcxpDriver, KCBPClient client, KCBPHandle handle, String funcId, String resultType, int pageMode, Map vo) {
		int resultSetNum = 0;		// 需兼容多结果集的情况，添加标记

		KcxpResult result = new KcxpResult();
		result.setFuncId(funcId);
		result.setKcbpClient(client);
		result.setHandle(handle);
		
		result.resultType = resultType;
		
		try {
			// A non-zero first call means no reply; the client's error code and message become the
			// result, and the finally block still runs.
			int ret = client.KCBPCLI_SQLMoreResults(handle);
			if (ret != 0) {
				result.setErrorInfo(client, handle);
				return result;
			}
			
			//读取数据
			if (client.KCBPCLI_SQLFetch(handle) == 0) {
				String retCode = client.KCBPCLI_RsGetCol(handle, 2);
				// parseInt throws on a non-numeric code, and the catch turns that into -1 with the
				// exception's message.
				int returnCode = Integer.parseInt(retCode);
				result.setReturnCode(returnCode);
				String retMessage = client.KCBPCLI_RsGetCol(handle, 3);
				result.setReturnMessage(retMessage);
				// Codes other than 0 and 100 stop here before any data set is read; 100, like 0,
				// goes on to read data.
				if (0 != returnCode && 100 != returnCode) {
					LogUtils.error("{KCXPRESULT} - 请求kcxp异常, code:" + result.getReturnCode() + " msg:" + result.getReturnMessage());
					LogUtils.error("{KCXPRESULT} - 请求串 - " + vo.toString());
					return result;
				} else {
					LogUtils.debug("{KCXPRESULT} - 请求kcxp返回, code:" + result.getReturnCode() + " msg:" + result.getReturnMessage());

				}
			}
			
			// resultSetNum counts data sets from 0, so the set right after the status row fills
			// the main lists and the next one is ext set 0.
			while (client.KCBPCLI_SQLMoreResults(handle) == 0) {
				if (resultType == "list") {
					// 普通结果集
					int rows = buildListResult(client, handle, funcId, result, pageMode, resultSetNum);
					LogUtils.debug("取第【"+resultSetNum+"】结果集，记录行数："+rows);
				}
				resultSetNum++;
			}
		} catch (Exception e) {
			LogUtils.error("KCXP-结果集接收异常", new Object[]{e});
			// A reply that cannot be read fails, whatever its status row said.
			result.setReturnCode(-1);
			result.setReturnMessage("KCXP-结果集接收异常:" + e.getMessage());
		} finally {
			client.KCBPCLI_RsClose(handle);
			client.KCBPCLI_SQLCloseCursor(handle);
			kcxpDriver.releaseDriver(funcId);
		}
		return result;
	}
	
	/** 构建列表型结果集 */
	private static int buildListResult(KCBPClient client, KCBPHandle handle, String funcId, KcxpResult result, int pageMode, int rsNum) {
		// Column names are read by index from 0 and values below by i+1, so position i links a
		// name to its value.
		int cols = client.KCBPCLI_SQLNumResultCols(handle);
		List<String> columns =new ArrayList<>();
		for (int i = 0; i < cols; i++) {
			columns.add(client.KCBPCLI_RsGetColName(handle, i));
		}
		
		int rows = 0;
		List<Map> records = new ArrayList<>();
		// Every row is kept in memory; reaching exactly 1000 rows logs one warning and reading
		// goes on.
		while (client.KCBPCLI_SQLFetch(handle) == 0) {
			rows++;
			if (rows == 1000) {
				LogUtils.warn("{KCXPRESULT} - 请检查功能号[" + funcId + "] 返回结果集行数大于1000行!");
			}
			
			Map<String, Object> record = new HashMap<>();
			for (int i = 0; i < columns.size(); i++) {
				String colname = columns.get(i);
				// Columns with a null or empty name are skipped, so their values stay out of the
				// map.
				if(colname==null || "".equals(colname)){
					continue;
				}

				String temp = null;

				// A value is read as bytes only when its UnBLOB text contains "_BLOB_" and the
				// trimmed name is exactly IMG_DATA or CONTRACT; "img_data" is read as a String.
				temp = client.KCBPCLI_RsGetColUnBLOB(handle, (i+1));
				if (temp.indexOf("_BLOB_") >= 0 && ("IMG_DATA".equals(colname.trim()) || "CONTRACT".equals(colname.trim()))) {
					record.put(colname.trim().toUpperCase(), client.KCBPCLI_RsGetValBytes(handle, (i+1)));
				} else {
					String colvalue = client.KCBPCLI_RsGetVal(handle, (i+1));
					record.put(colname.trim().toUpperCase(), colvalue);
				}
 			}
			records.add(record);
		}
		
		// 1: 总行数取自返回信息, 2: 总行数取自最后一行
		if (pageMode == 1 && StringUtils.isNumeric(result.getReturnMessage())) {
			rows = Integer.parseInt(result.getReturnMessage());
			result.setReturnMessage("业务执行成功!");
		} else if (pageMode == 2) {
			// In pageMode 2 with two or more rows, a numeric first column in the last row is the
			// total and that row is removed: 11 rows whose last holds "300" leave 10 records and
			// recordSize 300. A single row is never taken as a total.
			if (rows > 1) {
				String name = columns.get(0).toUpperCase();
				if (StringUtils.isNumeric((String) records.get(records.size() - 1).get(name))) {
					rows = Integer.parseInt((String) records.get(records.size() - 1).get(name));
					records.remove(records.size() - 1);
				}
			}
		}
		
		// rows is the total reported for paging, not the list size; other pageMode values keep the
		// fetched count.
		result.setRecordSize(rows);
		if (rsNum == 0) {
			result.columnNames = columns;
			result.recordArray = records;
		} else {
			result.extColumnNames.add(columns);
			result.extRecordArray.add(records);
		}
		
		return rows;
	}
	
    public void setErrorInfo(KCBPClient client, KCBPHandle handle) {
    	
        // Takes the client's last error code and message for this handle, for the case where no
        // reply can be read.
        returnCode = client.KCBPCLI_GetErrorCode(handle);
        returnMessage = client.KCBPCLI_GetErrorMsg(handle);

    }
	
	public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	public String getReturnMessage() {
		return returnMessage;
	}

	public void setReturnMessage(String returnMessage) {
		this.returnMessage = returnMessage;
	}

	public List getRecordArray() {
		return recordArray;
	}

	public void setRecordArray(List<Map> recordArray) {
		this.recordArray = recordArray;
	}

	public String getRecordXml() {
		return recordXml;
	}

	public void setRecordXml(String recordXml) {
		this.recordXml = recordXml;
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	public String getFuncId() {
		return funcId;
	}

	public void setFuncId(String funcId) {
		this.funcId = funcId;
	}

	public BusinessResult getBusinessResult() {

        BusinessResult result = new BusinessResult();

        result.setMessage(this); // 设置状态与消息

        // 数据行集合
        if(null != this.recordArray && this.recordArray.size() > -1){
            result.setDataList(this.recordArray);
        }

        // 扩展数据行集合
        if(null != this.extRecordArray && this.extRecordArray.size() > 0){
            result.setExtDataList(this.extRecordArray);
        }

        // 数据行数
        result.setDataRows(this.recordSize);

        return result;
	}

	// 判断是否调用成功
	public Boolean isSuccess() {
		// Uses the same rule as buildResult: 0 and 100 succeed, and the initial -1 fails.
		return (0 == returnCode || 100 == returnCode) ? true : false;
	}

	public int getRet() {
		return ret;
	}

	public void setRet(int ret) {
		this.ret = ret;
	}

	public KCBPHandle getHandle() {
		return handle;
	}

	public void setHandle(KCBPHandle handle) {
		this.handle = handle;
	}

	public KCBPClient getKcbpClient() {
		return kcbpClient;
	}

	public void setKcbpClient(KCBPClient kcbpClient) {
		this.kcbpClient = kcbpClient;
	}
}

package com.fennovik.kjdp.core.service.model;

import com.fennovik.kjdp.commons.context.ThreadContext;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.model.AbstractResult;
import com.fennovik.kjdp.core.model.DataList;
import com.fennovik.kjdp.core.service.parser.ResultField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 服务处理结果.
 */
public class ServiceResult extends AbstractResult {

	/**
	 * <p>
	 * 消息等级.
	 */
	private String msgLvl = "1";

	/**
	 * <p>
	 * 索引.
	 */
	private int index;

	/**
	 * <p>
	 * 服务编码.
	 */
	private String service = "";

	/**
	 * <p>
	 * 服务名称.
	 */
	private String serviceName = "";

	/**
	 * <p>
	 * 业务结果集合.
	 */
	private List<BusinessResult> businessResults = new ArrayList<>();

	/**
	 * Starts as a success text. msgLvl keeps "1" until setMessage(BusinessResult) replaces it.
	 */
	public ServiceResult() {
		msgText = "服务调用成功.";
	}

	/**
	 * <p>
	 * 设置服务消息.
	 * 
	 * @param message
	 */
	public void setMessage(ServiceMessage message) {
		// Only the BusinessResult overload changes msgLvl. This one and the args overload keep the
		// current level.
		this.msgCode = message.getMsgCode();
		this.msgText = message.getMsgText();
	}

	/**
	 * <p>
	 * 设置服务消息 .
	 * 
	 * @param message
	 * @param args
	 */
	public void setMessage(ServiceMessage message, Object... args) {
		this.msgCode = message.getMsgCode();
		this.msgText = message.getMsgText(args);
	}

	/**
	 * <p>
	 * 设置服务消息.
	 * 
	 * @param result
	 */
	public void setMessage(BusinessResult result) {
		this.msgLvl = result.getMsgLvl();
		this.msgCode = result.getMsgCode();
		this.msgText = result.getMsgText();
	}

	/**
	 * <p>
	 * 返回消息等级.
	 */
	public String getMsgLvl() {
		return msgLvl;
	}

	/**
	 * <p>
	 * 返回索引.
	 * 
	 * @return 索引(int)
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * <p>
	 * 设置索引 .
	 * 
	 * @param index
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * <p>
	 * 返回服务编码定义.
	 * 
	 * @return 服务编码定义(String)
	 */
	public String getService() {
		return service;
	}

	/**
	 * <p>
	 * 设置服务编码.
	 * 
	 * @param service
	 */
	public void setService(String service) {
		this.service = service;
	}

	/**
	 * <p>
	 * 返回服务名称.
	 * 
	 * @return 返回服务名称(String)
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * <p>
	 * 设置服务名称.
	 * 
	 * @param serviceName
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * <p>
	 * 增加业务处理结果.
	 * 
	 * @param businessResult 业务处理结果
	 */
	public void addBusinessResult(BusinessResult businessResult) {
		this.businessResults.add(businessResult);
	}

	/**
	 * <p>
	 * 清空业务结果.
	 */
	public void clearBusinessResult() {
		this.businessResults.clear();
	}

	/**
	 * <p>
	 * 设置业务结果集合 .
	 * 
	 * @param results 业务结果集合(List<BusinessResult>)
	 */
	public void setBusinessResults(List<BusinessResult> results) {
		if (!CollectionUtils.isEmpty(results)) {
			// An empty list is ignored and the current results stay. Use clearBusinessResult to
			// empty them. A non-empty list is kept by reference, not copied.
			this.businessResults = results;
		}
	}

	/**
	 * <p>
	 * 返回结果是否为空.
	 * 
	 * @return 结果是否为空(boolean)
	 */
	public boolean isEmpty() {
		// Empty means no business results. This says nothing about success.
		return CollectionUtils.isEmpty(businessResults);
	}

	/**
	 * <p>
	 * 返回业务结果数据列表.
	 * 
	 * @return 业务结果数据列表(DataList)
	 */
	public DataList getBusinessDataList() {
		if (this.isEmpty()) {
			return new DataList();
		}
		// Returns only the main data list of the first business result. Ext data and later results
		// are not included.
		return this.getBusinessResult(0).getDataList();
	}

	/**
	 * <p>
	 * 返回业务结果.
	 * 
	 * @param index
	 * @return 业务结果(BusinessResult)
	 */
	public BusinessResult getBusinessResult(int index) {
		return businessResults.get(index);
	}

	/**
	 * <p>
	 * 返回业务结果集合.
	 * 
	 * @return 业务结果集合(List<BusinessResult>)
	 */
	public List<BusinessResult> getBusinessResults() {
		// Returns the live list. Changes made through it affect this result.
		return businessResults;
	}

	/**
	 * <p>
	 * 返回处理结果信息，包括：msgLvl/msgCode/msgText/dataRows/runTimes及业务数据结果.
	 * 
	 * @return 集合(Map<String,Object>)
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> tmpMap = new HashMap<>();
		// REQUEST_ID is read from the thread context when toMap runs. It is not stored on this
		// result.
		tmpMap.put("ANS_MSG_HDR",
				CollectionUtils.toMap("REQUEST_ID", ThreadContext.getContext().getContextId(),
						ResultField.SERVICE.getKey(), getService(), ResultField.SERVICE_NAME.getKey(), getServiceName(),
						ResultField.MSG_LVL.getKey(), getMsgLvl(), ResultField.MSG_CODE.getKey(), super.getMsgCode(),
						ResultField.MSG_TEXT.getKey(), super.getMsgText(), ResultField.DATA_ROWS.getKey(),
						super.getDataRows(), ResultField.RUN_TIMES.getKey(), super.getRunTimes()));

		// ANS_COMM_DATA is one flat list: each result's main list, then its ext lists. Two results
		// with one ext list each give main1, ext1, main2, ext2. parseResult reads all of these
		// back into a single BusinessResult.
		List<List<Map>> tmpList = new ArrayList<>();
		for (BusinessResult result : businessResults) {
			tmpList.add(result.getDataList().getList());
			tmpList.addAll(CollectionUtils.map(result.getExtDataList(), (index, list) -> {
				return list.getList();
			}));
		}
		tmpMap.put("ANS_COMM_DATA", tmpList);
		return tmpMap;
	}
}

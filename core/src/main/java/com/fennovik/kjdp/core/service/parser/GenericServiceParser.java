/*
 * Converts service requests and results to and from a JSON layout. Requests are
 * {"REQUESTS":[{REQ_COMM_DATA, REQ_MSG_HDR}, ...]} and results are {"ANSWERS":[{ANS_MSG_HDR,
 * ANS_COMM_DATA}, ...]}. Requests round-trip through ServiceRequest.toMap and its two-map
 * constructor. Results are rebuilt field by field using ResultField. The single-object stringify
 * overloads wrap their argument in a one-element collection. The class keeps no state between
 * calls.
 */
package com.fennovik.kjdp.core.service.parser;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.JsonUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.ReflectUtils;
import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.service.model.ServiceRequest;
import com.fennovik.kjdp.core.service.model.ServiceRequests;
import com.fennovik.kjdp.core.service.model.ServiceResult;
import com.fennovik.kjdp.core.service.model.ServiceResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 通用的服务解析器实现.
 */
public class GenericServiceParser implements ServiceParser {

	/**
	 * <p>
	 * 解析对象字符串表示，转为对象请求.
	 * 
	 * @param req
	 * @return 服务请求对象(ServiceRequests)
	 */
	public ServiceRequests parse(String req) {
		Map<String, Object> reqMap = JsonUtils.parseMap(req);
		// The top level must hold a REQUESTS list, and each item must map section names to maps.
		List<Map<String, Map<String, Object>>> reqList = (List<Map<String, Map<String, Object>>>) reqMap
				.get("REQUESTS");
		return new ServiceRequests(CollectionUtils.wrap(reqList).map((index, reqItem) -> {
			// Header values are turned into strings to fit the Map<String,String> parameter. The
			// data map is passed as parsed, so the constructor removes "service" from it.
			return new ServiceRequest(reqItem.get(ServiceRequest.REQ_COMM_DATA),
					CollectionUtils.map(reqItem.get(ServiceRequest.REQ_MSG_HDR),
							(key, obj) -> ObjectUtils.toString(obj)));
		}).value());
	}

	/**
	 * <p>
	 * 将服务调用结果串解析转换成服务结果对象.
	 * 
	 * @param ans
	 * @return 转换后的服务结果对象(ServiceResults)
	 */
	public ServiceResults parseResult(String ans) {
		Map<String, Object> resultMap = JsonUtils.parseMap(ans);
		List<Map<String, Object>> ansList = (List<Map<String, Object>>) resultMap.get("ANSWERS");
		ServiceResults results = new ServiceResults();
		for (Map<String, Object> ansMap : ansList) {
			ServiceResult result = new ServiceResult();
			Map<String, String> ansHead = (Map<String, String>) ansMap.get("ANS_MSG_HDR");
			// Only keys known to ResultField are copied, so REQUEST_ID, which ServiceResult.toMap
			// writes, is skipped. For example, "DATA_ROWS":"5" is converted to the int 5 and set
			// reflectively on dataRows.
			for (String tmpKey : ansHead.keySet()) {
				ResultField field = ResultField.from(tmpKey);
				if (!ObjectUtils.isNull(field)) {
					ReflectUtils.setFieldValue(result, field.getField(), field.getConverter().call(ansHead.get(tmpKey)),
							true);
				}
			}

			// 仅处理数据结果为成功的情形
			List<List<Map>> ansData = (List<List<Map>>) ansMap.get("ANS_COMM_DATA");
			// isSuccess is checked only after the header fields have been applied. A failed
			// answer, or one with an empty data list, gets no BusinessResult at all.
			if (result.isSuccess() && ansData.size() > 0) {
				BusinessResult businessResult = new BusinessResult();
				// The first list becomes the main data, which matches ServiceResult.toMap writing
				// the main list before the extra lists. remove(0) also leaves only the extra lists
				// for the loop below, so three lists give one main list and two extra ones.
				businessResult.setDataList(ansData.remove(0));
				for (List<Map> tmpList : ansData) {
					businessResult.addExtData(tmpList);
				}

				result.addBusinessResult(businessResult);
			}

			results.add(result);
		}

		return results;
	}

	/**
	 * <p>
	 * 将对象结果转换为json字符串.
	 * 
	 * @param serviceResult
	 * @return json字符串(String)
	 */
	public String stringify(ServiceResult serviceResult) {
		return this.stringify(new ServiceResults(serviceResult));
	}

	/**
	 * <p>
	 * 将结果集合转换为json字符串.
	 * 
	 * @param serviceResults
	 * @return json字符串(String)
	 */
	public String stringify(ServiceResults serviceResults) {
		List<Map> ansList = new ArrayList<>();
		for (ServiceResult serviceResult : serviceResults) {
			ansList.add(serviceResult.toMap());
		}
		// Every result, including a single one, is written inside an ANSWERS list, which
		// parseResult expects.
		return JsonUtils.stringify(CollectionUtils.toMap("ANSWERS", ansList));
	}

	/**
	 * <p>
	 * 将请求转换为json字符串.
	 * 
	 * @param serviceRequest
	 * @return json字符串(String)
	 */
	public String stringify(ServiceRequest serviceRequest) {
		return this.stringify(new ServiceRequests(serviceRequest));
	}

	/**
	 * <p>
	 * 将请求集合转换为json字符串.
	 * 
	 * @param serviceRequests
	 * @return json字符串(String)
	 */
	public String stringify(ServiceRequests serviceRequests) {
		List<Map> reqList = new ArrayList<>();
		for (ServiceRequest serviceRequest : serviceRequests) {
			reqList.add(serviceRequest.toMap());
		}
		return JsonUtils.stringify(CollectionUtils.toMap("REQUESTS", reqList));
	}
}

/*
 * Checks login credentials in three early-exit steps: the operator must exist, its status must be
 * normal, and the encrypted password must match the stored one. Each failure sets a LoginMessages
 * code and returns. On success the result carries the operator rows from kjdp_opJoinSelectBex.
 */
package com.fennovik.kjdp.biz.atom.operator;

import com.fennovik.kjdp.biz.support.LoginMessages;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.core.atom.model.AtomResult;
import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.config.atom.AtomClass;
import com.fennovik.kjdp.core.config.atom.AtomMethod;
import com.fennovik.kjdp.core.model.DataMap;
import com.fennovik.kjdp.core.model.GenericRequest;
import com.fennovik.kjdp.core.utils.DaoUtils;

/**
 * 登录原子
 */
@AtomClass
public class OperatorLoginAtom {

	/**
	 * Column of the operator row whose value must equal OP_STATUS_NORMAL for login to proceed.
	 */
	public static final String AUTH_OP_STATUS_KEY = "OP_STATUS";

	/** 正常 */
	public static final String OP_STATUS_NORMAL = "0";

	/**
	 * 查询操作员用户密码信息
	 * 
	 * @param request
	 * @return
	 */
	@AtomMethod("checkOpInfo")
	public AtomResult checkOpInfo(GenericRequest request) {

		AtomResult result = new AtomResult();

		BusinessResult opResult = DaoUtils.doBexInvoke(
				"kjdp_opJoinSelectBex", request);

		String opCode = request.getParam("OP_CODE");
		
		// An unknown operator gets the same message as a wrong password, so callers cannot tell
		// the two apart.
		if (opResult.getDataRows() <= 0) {
			LogUtils.debug("操作员[{}]不存在.", opCode);
			result.setMessage(LoginMessages.LOGIN_OP_AUTH_INCORRECT);
			return result;
		}
		
		DataMap opInfoMap = opResult.getDataMap();
		// Any status other than "0", including a missing one, blocks login.
		if (!OP_STATUS_NORMAL.equals(opInfoMap.getString(AUTH_OP_STATUS_KEY))) {
			LogUtils.debug("操作员[{}]状态不不正常.", opCode);
			result.setMessage(LoginMessages.LOGIN_OP_STATUS_ABNORMAL);
			return result;
		}
		
		String opPassEncrypt = request.getParam("OP_PASS_ENCRYPT");
		// Exact match between the request's already-encrypted password and the stored OP_PASS; no
		// encryption happens here.
		if (!opPassEncrypt.equals(opInfoMap.getString("OP_PASS"))) {
			LogUtils.debug("操作员[{}]密码不正确.", opCode);
			result.setMessage(LoginMessages.LOGIN_OP_AUTH_INCORRECT);
			return result;
		}
	
		// On success all selected operator rows are passed back, not just the first.
		result.setDataList(opResult.getDataList().getList());

		return result;
	}

}

/*
 * Manages operator accounts by filling in request parameters and passing the whole request to
 * named Bex calls through DaoUtils. Opening an operator can derive a default password. A password
 * change is allowed only for the caller's own code and requires the old password. Virtual
 * operators get OP_USER and OP_SESSION values derived from the operator code by KbssUtils before
 * insert or update.
 */
package com.fennovik.kjdp.biz.atom.operator;

import com.fennovik.kjdp.biz.support.BizAtomMessages;
import com.fennovik.kjdp.biz.utils.KbssUtils;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.CryptoUtils;
import com.fennovik.kjdp.commons.utils.ParamUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.atom.model.AtomResult;
import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.config.atom.AtomClass;
import com.fennovik.kjdp.core.config.atom.AtomMethod;
import com.fennovik.kjdp.core.config.atom.InputParam;
import com.fennovik.kjdp.core.config.atom.InputParams;
import com.fennovik.kjdp.core.model.GenericRequest;
import com.fennovik.kjdp.core.utils.DaoUtils;
import com.fennovik.kjdp.web.support.RequestContext;

/**
 * 操作员原子
 */
@AtomClass
public class OperatorAtom {

	/**
	 * 柜员代码生成
	 * 
	 * @param request
	 * @return
	 */
	@AtomMethod("kjdp_generateOpCodeAtom")
	public AtomResult generateOpCode(GenericRequest request) {
		// Reads the next value of the SEQ_UUM_OPERATOR_OP_CODE sequence and returns it as the
		// generated code.
		BusinessResult result = DaoUtils.doBexInvoke(
				"kjdp_seqValSelectBex",
				CollectionUtils.toMap(new Object[] { "SEQ_NAME",
						"SEQ_UUM_OPERATOR_OP_CODE" }));
		return new AtomResult(result);
	}

	/**
	 * 开户（不含权限）
	 * 
	 * @param request
	 * @return
	 */
	@AtomMethod("kjdp_openOpAtom")
	@InputParam(para_code = "OP_CODE", para_name = "操作员编号", nullable = false, length = 32)
	public AtomResult openOp(GenericRequest request) {

		// 若没有传入密码，取默认密码字段（缺省为身份证）后6位
		String password = request.getParam("OP_PASS");
		if (StringUtils.isEmpty(password)) {
			String defPassKey = request.getParam(
					"DEF_PASS_KEY", "ID_CODE");
			String opCode = request.getParam("OP_CODE");
			String val = request.getParam(defPassKey);
			// Rejects a missing or too-short source field before any insert runs, so no partial
			// operator is created.
			if (null == val || val.length() < 6) {
				return new AtomResult(BizAtomMessages.BIZ_PARAM_MSG,
						StringUtils.format(
								"默认密码生成失败,字段[{}]长度不满6位", defPassKey));
			}
			// Keeps the last six characters, e.g. "AB123456" becomes "123456". The result is
			// encrypted together with the operator code and written back as OP_PASS.
			val = val.substring(val.length() - 6);
			request.setParam("OP_PASS", CryptoUtils.encrypt(val,
					opCode));
		}

		// The operator row is inserted first and the info row second, both from the same request
		// parameters.
		DaoUtils.doBexInvoke("kjdp_opInsertBex", request);
		DaoUtils.doBexInvoke("kjdp_opInfoInsertBex", request);
		return new AtomResult();
	}

	@AtomMethod("kjdp_opPassUpdateAtom")
	@InputParams({
			@InputParam(para_code = "OP_CODE", para_name = "操作员编号", nullable = false, length = 32),
			@InputParam(para_code = "OLD_OP_PASS", para_name = "操作员原密码", nullable = false, length = 64),
			@InputParam(para_code = "OP_PASS", para_name = "操作员密码", nullable = false, length = 64) })
	public AtomResult updateOpPass(GenericRequest request) {

		RequestContext context = RequestContext.getRequestContext();
		String opCode = request
				.getParam("OP_CODE");

		String oldOpPass = request.getParam("OLD_OP_PASS");

		// An operator may change only their own password: OP_CODE must equal the caller's
		// identity.
		if (!opCode.equals(context.getIdentity())) {
			return new AtomResult(BizAtomMessages.BIZ_PERM_MSG,
					"当前身份仅允许修改自身密码");
		}

		BusinessResult result = DaoUtils.doBexInvoke(
				"kjdp_opJoinSelectBex", request);
		// Plain string comparison against the stored OP_PASS, so OLD_OP_PASS must arrive in the
		// same form as stored (encrypted, as openOp stores it).
		if (!oldOpPass.equals(result.getDataMap().getString("OP_PASS"))) {
			return new AtomResult(BizAtomMessages.BIZ_ATOM_FAIL_MSG, "原密码输入错误");
		}

		// Writes the new OP_PASS from the request and returns the Bex result.
		return new AtomResult(DaoUtils.doBexInvoke(
				"kjdp_opPassUpdateBex", request));
	}

	/**
	 * 开虚拟柜员
	 * 
	 * @param request
	 * @return
	 */
	@AtomMethod("kjdp_openVirtualOpAtom")
	@InputParam(para_code = "OP_CODE", para_name = "操作员编号", nullable = false, length = 32)
	public AtomResult openVirtualOp(GenericRequest request) {
		String opCode = request.getParam("OP_CODE");
		
		// Both derived values are computed from the operator code and added to the request before
		// the insert.
		request.setParam("OP_USER", KbssUtils.encryptOpCode(opCode));
		request.setParam("OP_SESSION", KbssUtils.makeTicket(opCode));
		
		return new AtomResult(DaoUtils.doBexInvoke(
				"kjdp_virtualOpInsertBex", request));
	}
	
	/**
	 * 修改虚拟柜员信息
	 * 
	 * @param request
	 * @return
	 */
	@AtomMethod("kjdp_modifyVirtualOpInfoAtom")
	@InputParams({
		@InputParam(para_code = "OP_CODE", para_name = "操作员编号", nullable = false, length = 32),
		@InputParam(para_code = "CREATE_FLAG", para_name = "创建标志", nullable = false, length = 1)
	})
	public AtomResult modifyVirtualOpInfo(GenericRequest request) {
		String opCode = request.getParam("OP_CODE");
		String createFlag = request.getParam("CREATE_FLAG");
		
		// CREATE_FLAG "0" keeps the existing OP_USER/OP_SESSION. Any other value regenerates both
		// before the update.
		if (!"0".equals(createFlag)) {
			ParamUtils.checkNotEmpty(opCode, "柜员代码不能为空");
			
			request.setParam("OP_USER", KbssUtils.encryptOpCode(opCode));
			request.setParam("OP_SESSION", KbssUtils.makeTicket(opCode));
		}
		
		return new AtomResult(DaoUtils.doBexInvoke("kjdp_virtualOpUpdateBex", request));
	}

}

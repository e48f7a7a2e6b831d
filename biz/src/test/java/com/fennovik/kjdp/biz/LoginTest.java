/*
 * Exercises operator login through the service client. A good login returns the session's operator
 * fields and resets the operator's fail counter, and logout ends the session. Failed attempts are
 * counted two ways: on the operator row, which locks at three, and within one session, which
 * refuses further logins after three. Tests arrange and check UUM_OPERATOR state with direct SQL,
 * and each test builds its own Client so sessions don't leak between them.
 */
package com.fennovik.kjdp.biz;

import static com.fennovik.kjdp.biz.BizTestSupport.*;
import static org.junit.Assert.assertEquals;

import com.fennovik.kjdp.biz.support.LoginMessages;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.service.ServiceMessages;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 操作员登录(kjdp_opLoginAtom, 身份校验checkOpInfo), 登出, 会话信息, 是否需要验证码.
 * 验证码检查如发布的配置关闭; 测试配置 kjdp.login.maxFailCount=3.
 */
@SuppressWarnings("rawtypes")
public class LoginTest {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
	}

	@Test
	public void loginFillsUserInfoAndLogoutEndsIt() throws Exception {
		// Seeds a nonzero fail count, so the later FAIL_NUM check of 0 shows that a successful
		// login resets it.
		sql("UPDATE UUM_OPERATOR SET FAIL_NUM = 1 WHERE OP_CODE = 'btop1'");
		Client client = new Client();
		// A fresh session with no failed attempts needs no verification code.
		assertEquals("0", client.ok("kjdp_checkLoginValidator").get(0).get("MUST_VALIDATE_CODE"));

		Map info = client.ok("kjdp_opLogin", "OP_CODE", "btop1", "OP_PASS", pass("btop1", "123456")).get(0);
		assertEquals("btop1", info.get("P_OP_CODE"));
		assertEquals("name_btop1", info.get("P_OP_NAME"));
		assertEquals("BT01", info.get("P_ORG_CODE"));
		assertEquals("测试一部", info.get("P_OP_ORG_NAME"));
		assertEquals("测试公司测试一部", info.get("P_ORG_FULL_NAME"));
		assertEquals("BTP1,BTP2", info.get("P_OP_ROLES"));
		assertEquals("柜员,复核", info.get("P_OP_ROLE_NAMES"));
		assertEquals("0", info.get("P_OP_STATUS"));
		assertEquals("127.0.0.1", info.get("P_OP_LOGIN_IP"));
		assertEquals("0", info.get("P_CHANNEL"));
		assertEquals(0, query("SELECT FAIL_NUM FROM UUM_OPERATOR WHERE OP_CODE = 'btop1'").get(0).get("FAIL_NUM"));

		// The whole session-info map must equal the login answer, so both carry exactly the same
		// keys and values.
		assertEquals(info, client.ok("kjdp_getSessionInfo").get(0));
		client.ok("kjdp_opLogout");
		// After logout the same client gets the no-session message code instead of data.
		assertEquals(ServiceMessages.NO_SESSION_REQUEST.getMsgCode(), code(client.call("kjdp_getSessionInfo")));
	}

	/** 每次失败记入操作员的失败次数, 达到3次时记锁定时间, 之后正确的密码也被拒绝 */
	@Test
	public void wrongPasswordsLockTheOperator() throws Exception {
		// A new Client on each pass keeps the session count from interfering, so only the operator
		// row counts. Pass i expects FAIL_NUM i, and LOCK_TIME is set only when i reaches 3.
		for (int i = 1; i <= 3; i++) {
			Map answer = new Client().call("kjdp_opLogin", "OP_CODE", "btlock", "OP_PASS", pass("btlock", "000000"));
			assertEquals(LoginMessages.LOGIN_OP_AUTH_INCORRECT.getMsgCode(), code(answer));
			Map row = query("SELECT FAIL_NUM, LOCK_TIME FROM UUM_OPERATOR WHERE OP_CODE = 'btlock'").get(0);
			assertEquals(i, row.get("FAIL_NUM"));
			assertEquals(i == 3, !StringUtils.isEmpty((String) row.get("LOCK_TIME")));
		}
		// Even the correct password is now refused with the lock code rather than the
		// wrong-password code.
		Map answer = new Client().call("kjdp_opLogin", "OP_CODE", "btlock", "OP_PASS", pass("btlock", "123456"));
		assertEquals(LoginMessages.LOGIN_OP_LOCK_FAIL.getMsgCode(), code(answer));
	}

	/** 不存在与状态不正常的操作员被拒绝; 同一会话失败达到3次后不再允许登录 */
	@Test
	public void refusedOperatorsAndSessionAttempts() throws Exception {
		// One client for all four calls: three failures (unknown operator, abnormal status, wrong
		// password), then btop2's correct password gets the attempt-limit code.
		Client client = new Client();
		assertEquals(LoginMessages.LOGIN_OP_AUTH_INCORRECT.getMsgCode(),
				code(client.call("kjdp_opLogin", "OP_CODE", "btnobody", "OP_PASS", pass("btnobody", "123456"))));
		assertEquals(LoginMessages.LOGIN_OP_STATUS_ABNORMAL.getMsgCode(),
				code(client.call("kjdp_opLogin", "OP_CODE", "btabn", "OP_PASS", pass("btabn", "123456"))));
		assertEquals(LoginMessages.LOGIN_OP_AUTH_INCORRECT.getMsgCode(),
				code(client.call("kjdp_opLogin", "OP_CODE", "btop2", "OP_PASS", pass("btop2", "000000"))));
		assertEquals(LoginMessages.LOGIN_ATTEMPT_FAIL.getMsgCode(),
				code(client.call("kjdp_opLogin", "OP_CODE", "btop2", "OP_PASS", pass("btop2", "123456"))));
		assertEquals("0", client.ok("kjdp_checkLoginValidator").get(0).get("MUST_VALIDATE_CODE"));
	}
}

/*
 * Tests operator administration as the admin btop1. It covers the generated operator-code
 * sequence, opening an operator whose default password comes from a named field, and changing a
 * password, which is allowed only for one's own account. It also opens and modifies virtual
 * operators, whose encrypted fields are checked with the web application's own decrypt routine.
 * The admin client logs in once and is shared by both tests.
 */
package com.fennovik.kjdp.biz;

import static com.fennovik.kjdp.biz.BizTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fennovik.kjdp.biz.support.BizAtomMessages;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 柜员代码生成, 开户(未传密码时取指定字段的后6位为默认密码), 修改自身密码(不能改他人的), 虚拟柜员(KbssUtils,
 * 本地库替代品在web应用的根目录WEB-INF).
 */
@SuppressWarnings("rawtypes")
public class OperatorTest {

	/**
	 * Logged in once in setUp and shared by every test in the class.
	 */
	private static Client admin;

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		admin = new Client().login("btop1", "123456");
	}

	@Test
	public void openOperatorWithDefaultPasswordThenChangeOwnPassword() throws Exception {
		// SEQ_VAL is read through String.valueOf, so it parses whether it comes back as a number
		// or a string; two calls in a row must differ by exactly one.
		long seq = Long.parseLong(String.valueOf(admin.ok("kjdp_generateOpCode").get(0).get("SEQ_VAL")));
		assertEquals(seq + 1, Long.parseLong(String.valueOf(admin.ok("kjdp_generateOpCode").get(0).get("SEQ_VAL"))));
		String opCode = "bt" + seq;

		// A five-character ID_CODE with no DEF_PASS_KEY is refused with the parameter message
		// code, so nothing is opened and the same OP_CODE can be used next.
		Map shortId = admin.call("kjdp_openOp", "OP_CODE", opCode, "OP_NAME", "新柜员", "ORG_CODE", "BT01", "ID_CODE", "12345");
		assertEquals(BizAtomMessages.BIZ_PARAM_MSG.getMsgCode(), code(shortId));
		// DEF_PASS_KEY names MOBILE as the source field, so the default password is its last six
		// digits: 13800135790 gives 135790, used for the login below.
		admin.ok("kjdp_openOp", "OP_CODE", opCode, "OP_NAME", "新柜员", "ORG_CODE", "BT01", "DEF_PASS_KEY", "MOBILE", "MOBILE", "13800135790");
		assertEquals("新柜员", query("SELECT OP_NAME FROM UUM_OPERATOR_INFO WHERE OP_CODE = ?", opCode).get(0).get("OP_NAME"));

		Client operator = new Client().login(opCode, "135790");
		// A wrong old password yields the atom failure code; changing btop2's password from this
		// session yields the permission code.
		Map wrongOld = operator.call("kjdp_opPassUpdate", "OP_CODE", opCode, "OLD_OP_PASS", pass(opCode, "000000"), "OP_PASS", pass(opCode, "654321"));
		assertEquals(BizAtomMessages.BIZ_ATOM_FAIL_MSG.getMsgCode(), code(wrongOld));
		Map other = operator.call("kjdp_opPassUpdate", "OP_CODE", "btop2", "OLD_OP_PASS", pass("btop2", "123456"), "OP_PASS", pass("btop2", "654321"));
		assertEquals(BizAtomMessages.BIZ_PERM_MSG.getMsgCode(), code(other));
		operator.ok("kjdp_opPassUpdate", "OP_CODE", opCode, "OLD_OP_PASS", pass(opCode, "135790"), "OP_PASS", pass(opCode, "654321"));
		// Logging in with 654321 proves the change, and btop2 still logging in with 123456 proves
		// the refused call changed nothing.
		new Client().login(opCode, "654321");
		new Client().login("btop2", "123456");
	}

	/** 开虚拟柜员生成加密柜员代码与会话票据(以柜员代码为密钥); 修改时CREATE_FLAG为0不重新生成 */
	@Test
	public void virtualOperators() throws Exception {
		admin.ok("kjdp_openVirtualOp", "SYS_CODE", "btsys", "ORG_CODE", "BT02", "OP_CODE", "btv2");
		Map opened = virtualOp();
		assertEquals("btv2", opened.get("OP_CODE"));
		// With the operator code as key, OP_USER decrypts back to the code itself and OP_SESSION
		// to eight digits.
		assertEquals("btv2", decrypt(opened.get("OP_USER"), "btv2"));
		assertTrue(decrypt(opened.get("OP_SESSION"), "btv2").matches("\\d{8}"));

		// CREATE_FLAG 1 regenerates: OP_USER still decrypts to btv2, but the session ticket
		// changes.
		admin.ok("kjdp_modifyVirtualOpInfo", "SYS_CODE", "btsys", "ORG_CODE", "BT02", "OP_CODE", "btv2", "CREATE_FLAG", "1");
		Map renewed = virtualOp();
		assertEquals("btv2", decrypt(renewed.get("OP_USER"), "btv2"));
		assertNotEquals(opened.get("OP_SESSION"), renewed.get("OP_SESSION"));

		// CREATE_FLAG 0 renames the operator to btv3 but keeps the stored OP_USER and OP_SESSION
		// unchanged.
		admin.ok("kjdp_modifyVirtualOpInfo", "SYS_CODE", "btsys", "ORG_CODE", "BT02", "OP_CODE", "btv3", "CREATE_FLAG", "0");
		Map kept = virtualOp();
		assertEquals("btv3", kept.get("OP_CODE"));
		assertEquals(renewed.get("OP_USER"), kept.get("OP_USER"));
		assertEquals(renewed.get("OP_SESSION"), kept.get("OP_SESSION"));
	}

	/** 以web应用已加载的本地库解密(本地库只能由一个类加载器加载) */
	private static String decrypt(Object cipher, String key) throws Exception {
		// Loaded through the web application's class loader so the call reaches the class copy
		// there, not a second copy in the test's loader.
		Class<?> jni = webapp.getClassLoader().loadClass("com.fennovik.kcbp.util.EncryptJNI");
		return (String) jni.getMethod("kbss_decrypt1", String.class, String.class).invoke(jni.newInstance(), cipher, key);
	}

	/**
	 * The single row for btsys/BT02; every step of virtualOperators reads the same row after each
	 * change.
	 */
	private static Map virtualOp() throws Exception {
		return query("SELECT * FROM UUM_VIRTUAL_OPERATOR WHERE SYS_CODE = 'btsys' AND ORG_CODE = 'BT02'").get(0);
	}
}

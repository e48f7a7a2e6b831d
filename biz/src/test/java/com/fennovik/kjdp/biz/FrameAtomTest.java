/*
 * Tests frame services through the shared Client: client error logging, view config lookup, menu
 * level numbering on create and move, and saving a service script from a file in the upload temp
 * directory. Rows created here keep the biztest prefix, so the fixtures remove them on the next
 * start.
 */
package com.fennovik.kjdp.biz;

import static com.fennovik.kjdp.biz.BizTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fennovik.kjdp.biz.support.BizAtomMessages;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 客户端日志, 页面配置, 菜单级别的生成与移动, 编排服务脚本保存(读取上传目录 WEB-INF/upload/temp).
 */
@SuppressWarnings("rawtypes")
public class FrameAtomTest {

	private static Client client;

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		client = new Client().login("btop1", "123456");
	}

	/** 渠道, 身份与浏览器标识取自服务端; 页面配置只返回存在的页面 */
	@Test
	public void clientLogAndViewConfig() throws Exception {
		// IDENTITY x and the request's channel 1 are overridden: the stored row is expected to
		// hold channel 0, the logged-in btop1 and Client.userAgent.
		client.ok("kjdp_clientLogInsert", "URL", "http://host/biztest.js", "LINE", "12", "COL", "3", "MESSAGE", "boom", "STACK", "at f", "IDENTITY", "x");
		Map log = query("SELECT * FROM KJDP_CLIENT_LOG WHERE URL = 'http://host/biztest.js'").get(0);
		// LINE is sent as the string 12 and comes back as the integer 12.
		assertEquals(12, log.get("LINE"));
		assertEquals("boom", log.get("MESSAGE"));
		assertEquals("0", log.get("CHANNEL"));
		assertEquals("btop1", log.get("IDENTITY"));
		assertEquals("biztest-agent", log.get("USER_AGENT"));

		// biztest_none is not a page, so only kjdp_sysParam appears in the result.
		Map views = client.ok("kjdp_getViewConfig", "VIEW_IDS", "kjdp_sysParam,biztest_none").get(0);
		assertEquals("[kjdp_sysParam]", views.keySet().toString());
	}

	/** 新增菜单: 级别为父级的级别加4位序号; 移动: 排在指定菜单之前, 同级重新编号, 下级随之改变 */
	@Test
	public void menuLevels() throws Exception {
		String root = (String) query("SELECT MENU_LVL FROM UPM_MENU WHERE MENU_ID = 'biztest_root'").get(0).get("MENU_LVL");
		// With root level R, each child gets R plus a four-digit sequence: A gets R0001, B gets
		// R0002, and B1 under B gets R00020001.
		assertEquals(root + "0001", client.ok("kjdp_createMenu", "MENU_ID", "biztest_a", "MENU_NAME", "A", "PAR_MENU", "biztest_root").get(0).get("LVL"));
		assertEquals(root + "0002", client.ok("kjdp_createMenu", "MENU_ID", "biztest_b", "MENU_NAME", "B", "PAR_MENU", "biztest_root").get(0).get("LVL"));
		client.ok("kjdp_createMenu", "MENU_ID", "biztest_b1", "MENU_NAME", "B1", "PAR_MENU", "biztest_b");
		assertEquals(root + "00020001", lvl("biztest_b1"));
		// An unknown parent fails with 30000 and inserts nothing.
		Map noParent = client.call("kjdp_createMenu", "MENU_ID", "biztest_c", "MENU_NAME", "C", "PAR_MENU", "biztest_none");
		assertEquals(BizAtomMessages.BIZ_ATOM_FAIL_MSG.getMsgCode(), code(noParent));
		assertTrue(query("SELECT 1 FROM UPM_MENU WHERE MENU_ID = 'biztest_c'").isEmpty());

		// Moving B before A renumbers the levels: B becomes R0001 and A becomes R0002, while B1
		// follows its parent to R00010001.
		client.ok("kjdp_menuMove", "MENU_ID", "biztest_b", "TARGET_PAR_MENU", "biztest_root", "BEFORE_MENU_ID", "biztest_a");
		assertEquals(root + "0001", lvl("biztest_b"));
		assertEquals(root + "00010001", lvl("biztest_b1"));
		assertEquals(root + "0002", lvl("biztest_a"));
		// Without BEFORE_MENU_ID, A goes last under B, after B1 at 0001, so its level is R00010002
		// and its parent is B.
		client.ok("kjdp_menuMove", "MENU_ID", "biztest_a", "TARGET_PAR_MENU", "biztest_b");
		assertEquals(root + "00010002", lvl("biztest_a"));
		assertEquals("biztest_b", query("SELECT PAR_MENU FROM UPM_MENU WHERE MENU_ID = 'biztest_a'").get(0).get("PAR_MENU"));
		// A now lies under B, so moving B under A is refused.
		assertFalse("0".equals(code(client.call("kjdp_menuMove", "MENU_ID", "biztest_b", "TARGET_PAR_MENU", "biztest_a"))));
	}

	/** 脚本按行以CRLF结尾, URL编码后保存; 不存在或在上传目录之外的文件被拒绝 */
	@Test
	public void serviceScriptSave() throws Exception {
		// FILE_NAME values are resolved against this directory inside the web app.
		Path temp = Files.createDirectories(WEBAPP.resolve("WEB-INF/upload/temp"));
		Files.write(temp.resolve("biztest.js"), "var a = 1;\nreturn a;".getBytes(StandardCharsets.UTF_8));
		// This file exists one level up, so its refusal shows the location check rather than a
		// missing file.
		Files.write(temp.resolve("../biztest-outside.js"), "x".getBytes(StandardCharsets.UTF_8));
		for (String file : new String[] { "biztest-none.js", "../biztest-outside.js" }) {
			Map refused = client.call("kjdp_saveServiceScript", "SERVICE_CODE", "biztest_svc", "SERVICE_NAME", "n", "SERVICE_DESC", "d",
					"SERVICE_VERSION", "1.0", "ACTIVE", "1", "FILE_NAME", file);
			assertEquals(BizAtomMessages.BIZ_ATOM_FAIL_MSG.getMsgCode(), code(refused));
		}
		// No code is asserted here; the stored row read below is the check.
		client.call("kjdp_saveServiceScript", "SERVICE_CODE", "biztest_svc", "SERVICE_NAME", "n", "SERVICE_DESC", "d", "SERVICE_VERSION", "1.0",
				"ACTIVE", "1", "FILE_NAME", "biztest.js");
		Map script = query("SELECT * FROM KJDP_SERVICE_SCRIPT WHERE SERVICE_CODE = 'biztest_svc'").get(0);
		// Every line, the last one included, ends with CRLF before URL encoding, and the encoding
		// turns spaces into +.
		assertEquals(URLEncoder.encode("var a = 1;\r\nreturn a;\r\n", "UTF-8"), script.get("SCRIPT_CODE"));
		assertEquals("1.0", script.get("SERVICE_VERSION"));
	}

	private static String lvl(String menuId) throws Exception {
		return (String) query("SELECT MENU_LVL FROM UPM_MENU WHERE MENU_ID = ?", menuId).get(0).get("MENU_LVL");
	}
}

/*
 * Exercises session storage and service document export against a shared Spring context. The first
 * test uses the in-memory store the manager falls back to, checking persist, attribute removal,
 * lookup through a request wrapper, explicit expiry and timed expiry with a one-second idle limit.
 * The Redis test temporarily swaps the store and always restores the memory store afterwards. The
 * export test unzips the output in memory and checks its index and one service file.
 */
package com.fennovik.kjdp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fennovik.kjdp.core.config.ResourcesConfigurer;
import com.fennovik.kjdp.web.api.SessionStore;
import com.fennovik.kjdp.web.core.CacheSessionStore;
import com.fennovik.kjdp.web.core.KjdpServletRequest;
import com.fennovik.kjdp.web.core.KjdpSession;
import com.fennovik.kjdp.web.core.KjdpSessionManager;
import com.fennovik.kjdp.web.core.RedisSessionStore;
import com.fennovik.kjdp.web.docs.DocsExport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 会话管理与内存存储(配置取自 conf/web.properties), 服务文档导出(服务取自随代码发布的 conf/serviceConf).
 */
public class WebTest {

    private static ClassPathXmlApplicationContext context;

    @BeforeClass
    public static void load() {
        // One context is loaded before all tests and closed after the last, so every test sees the
        // same session manager singleton.
        context = new ClassPathXmlApplicationContext("web-test-spring.xml");
    }

    @AfterClass
    public static void close() {
        context.close();
    }

    @Test
    public void missingStoreClassFallsBackToMemoryStoreThatListsAndExpires() throws Exception {
        SessionStore store = KjdpSessionManager.getInstance().getSessionStore();
        assertTrue(store instanceof CacheSessionStore);
        assertTrue(store.getAll().isEmpty());

        // The store starts empty, so a session built with an unknown id counts as new; the later
        // "again" instance with the same id is not new because "a" was persisted here.
        KjdpSession a = new KjdpSession("a", null);
        a.setAttribute("USER", "u1");
        a.setAttribute("ROLE", "r1");
        store.persist(a);
        store.persist(new KjdpSession("b", null));
        assertEquals(2, store.getAll().size());
        assertEquals("u1", store.getAll().get("a").get("USER"));

        // 再次请求时删除的属性, 保存后从存储中消失
        KjdpSession again = new KjdpSession("a", null);
        assertFalse(again.isNew());
        again.removeAttribute("ROLE");
        store.persist(again);
        assertEquals("u1", store.get("a").get("USER"));
        assertFalse(store.get("a").containsKey("ROLE"));
        // 请求带着存储中会话的id: getSession(false)取到该会话; 未知的id没有会话
        assertEquals("a", new KjdpServletRequest(request("a")).getSession(false).getId());
        assertNull(new KjdpServletRequest(request("none")).getSession(false));

        store.expire("b");
        assertNull(store.get("b"));
        assertEquals(1, store.getAll().size());
        // 会话自己的有效期在以后的请求中保持
        KjdpSession own = new KjdpSession("c", null);
        store.persist(own);
        own = new KjdpSession("c", null);
        own.setMaxInactiveInterval(60);
        store.persist(own);
        assertEquals(60, new KjdpSession("c", null).getMaxInactiveInterval());
        // web.session.maxInactiveInterval=1: 超过1秒未访问即失效, 不再能更新
        Thread.sleep(1500);
        assertNull(store.get("a"));
        assertFalse(store.persist(again));
        assertEquals("60", String.valueOf(store.get("c").get("MAX_INACTIVE_INTERVAL")));
    }

    /** Redis存储: 有效期为负(不过期)的会话可保存, 刷新后仍在 */
    @Test
    public void redisStoreKeepsSessionsThatNeverExpire() throws Exception {
        KjdpSessionManager manager = KjdpSessionManager.getInstance();
        // Switching stores changes the singleton for every later test, hence the finally block
        // restoring the memory store even when an assertion fails.
        manager.initSessionStore(RedisSessionStore.class.getName());
        try {
            SessionStore store = manager.getSessionStore();
            KjdpSession session = new KjdpSession("webtest-never", null);
            session.setMaxInactiveInterval(-1);
            assertTrue(store.persist(session));
            assertEquals(-1, new KjdpSession("webtest-never", null).getMaxInactiveInterval());
            // A refresh with -1 must not turn the never-expiring session into an expiring one; the
            // stored interval is checked again afterwards.
            store.refresh("webtest-never", -1);
            assertEquals("-1", String.valueOf(store.get("webtest-never").get("MAX_INACTIVE_INTERVAL")));
            store.expire("webtest-never");
        } finally {
            manager.initSessionStore(CacheSessionStore.class.getName());
        }
    }

    /**
     * Every method except getCookies returns null, so headers, attributes and parameters all look
     * absent to the code under test.
     */
    private static HttpServletRequest request(String sessionId) {
        return (HttpServletRequest) Proxy.newProxyInstance(WebTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> "getCookies".equals(method.getName()) ? new Cookie[] { new Cookie("JSESSION", sessionId) } : null);
    }

    @Test
    public void docsExportZipsTheLoadedServices() throws Exception {
        DocsExport export = new DocsExport();
        export.setDocTitle("kjdp服务");
        export.setDocVersion("1.0");
        export.addSysServices(ResourcesConfigurer.getServiceConfig());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        export.export(out);

        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            // getNextEntry moves to the next entry, and IOUtils.toString reads only up to the end
            // of that entry, giving one string per file name.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                entries.put(entry.getName(), IOUtils.toString(zip, StandardCharsets.UTF_8));
            }
        }
        // The archive holds one file per loaded service plus index.html.
        assertEquals(ResourcesConfigurer.getServiceConfig().size() + 1, entries.size());
        String index = entries.get("index.html");
        assertTrue(index, index.contains("<title>kjdp服务 1.0</title>") && index.contains("系统服务")
                && index.contains("loadService('kjdp_sysParamAdd')\">kjdp_sysParamAdd 系统参数新增</a>"));
        String service = entries.get("services/kjdp_sysParamAdd.js");
        assertTrue(service, service.contains("\"SERVICE_NAME\": \"系统参数新增\"")
                && service.contains("{\"PARAM_CODE\": \"PARAM_CODE\", \"PARAM_NAME\": \"参数编码\", \"NULLABLE\": \"0\""));
    }
}

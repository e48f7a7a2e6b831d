/*
 * Exercises the commons utilities end to end: ciphers, Hessian and Kryo round trips, template
 * rendering from the class path, JSON in the service request and answer shape, date arithmetic, a
 * loaded cache, and a per-thread context printed by the log layout. The tests are independent of
 * each other, except that the last one sets the main thread's context id before checking that the
 * layout prints it.
 */
package com.fennovik.kjdp.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fennovik.kjdp.commons.cache.SimpleCache;
import com.fennovik.kjdp.commons.context.ThreadContext;
import com.fennovik.kjdp.commons.crypto.Crypto;
import com.fennovik.kjdp.commons.crypto.CryptoAES;
import com.fennovik.kjdp.commons.crypto.CryptoDES;
import com.fennovik.kjdp.commons.log4j.KjdpPatternLayout;
import com.fennovik.kjdp.commons.serialization.HessianSerialization;
import com.fennovik.kjdp.commons.serialization.KryoSerialization;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.CryptoUtils;
import com.fennovik.kjdp.commons.utils.DateUtils;
import com.fennovik.kjdp.commons.utils.FileUtils;
import com.fennovik.kjdp.commons.utils.JsonUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.TemplateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class CommonsJobsTest {

    @Test
    public void ciphersRoundTripWithKeyAndFailWithWrongKey() {
        // Both ciphers must round trip with the same key, give something else with another key,
        // and also round trip through the overloads without a key.
        for (Crypto crypto : new Crypto[] {CryptoAES.getInstance(), CryptoDES.getInstance()}) {
            String secret = crypto.encrypt("交易密码123", "k1");
            assertEquals("交易密码123", crypto.decrypt(secret, "k1"));
            // The test expects decrypt with a wrong key to return a value rather than throw; it
            // only has to differ from the plain text.
            assertNotEquals("交易密码123", crypto.decrypt(secret, "other-key"));
            assertEquals("plain", crypto.decrypt(crypto.encrypt("plain")));
        }
        // SM4 through CryptoUtils, as LoginAtom decrypts a password keyed by the operator code
        String sm4 = CryptoUtils.encrypt("pwd-888888", "8001");
        assertEquals("pwd-888888", CryptoUtils.decrypt(sm4, "8001"));
        assertNotEquals("pwd-888888", CryptoUtils.decrypt(sm4, "8002"));
        // keys holding characters U+0080-U+00FF still give a 16 byte AES key
        assertEquals("x", CryptoAES.getInstance().decrypt(CryptoAES.getInstance().encrypt("x", "clé"), "clé"));
    }

    @Test
    public void hessianAndKryoKeepNestedMaps() throws Exception {
        Map<String, Object> map = new HashMap<>();
        // The list mixes a filled map with an empty one, and the values mix String, Integer and
        // Long, so nesting and number types must survive each round trip.
        map.put("ROWS", Arrays.asList(CollectionUtils.toMap("A", 1, "B", "x"), new HashMap<>()));
        map.put("NESTED", CollectionUtils.toMap("C", 2L));
        HessianSerialization hessian = HessianSerialization.getInstance();
        KryoSerialization kryo = KryoSerialization.getInstance();
        assertEquals(map, hessian.deserializeByte(hessian.serializeToByte(map)));
        assertEquals(map, hessian.deserializeStr(hessian.serializeToStr(map)));
        // Kryo writes class names with the data, so the restored map must come back equal, with
        // Integer and Long kept apart.
        assertEquals(map, kryo.deserializeByte(kryo.serializeToByte(map)));
        assertEquals(map, kryo.deserializeStr(kryo.serializeToStr(map)));
    }

    @Test
    public void beetlRendersTemplateFileUnderClassPath() {
        Map data = CollectionUtils.toMap("NAME", "kjdp", "ITEMS", Arrays.asList("a", "b"));
        // The template sits on the test class path, and trim drops any trailing newline in the
        // file.
        assertEquals("Hello kjdp[a][b]", TemplateUtils.renderFile("tpl/hello.html", data).trim());
        File file = new File(FileUtils.getClassPath(), "tpl/hello.html");
        assertEquals("Hello kjdp[a][b]", TemplateUtils.renderFile(file, data).trim());
        assertTrue(FileUtils.readFile(file).startsWith("Hello "));
        try {
            // Reading a missing file must throw, and the message must name the file, instead of
            // returning empty content.
            FileUtils.readFile(new File(FileUtils.getClassPath(), "tpl/missing.html"));
            fail("a missing file is not read as content");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("missing.html"));
        }
    }

    @Test
    public void jsonParsesAndWritesServiceWireFormat() {
        String request = "{\"REQUESTS\":[{\"REQ_MSG_HDR\":{\"OP_CODE\":\"1\"},\"REQ_COMM_DATA\":{\"service\":\"S1\",\"N\":5}}]}";
        Map<String, Object> parsed = JsonUtils.parseMap(request);
        Map data = (Map) ((Map) ((List) parsed.get("REQUESTS")).get(0)).get("REQ_COMM_DATA");
        assertEquals("S1", data.get("service"));
        // The small number must come back as an Integer, because equals against 5 would fail for a
        // Long.
        assertEquals(5, data.get("N"));

        Map<String, Object> header = new HashMap<>();
        header.put("MSG_CODE", "0");
        header.put("MSG_TEXT", null);
        String answer = JsonUtils.stringify(CollectionUtils.toMap("ANSWERS",
                Arrays.asList(CollectionUtils.toMap("ANS_MSG_HDR", header))));
        // A null header value must be written as an empty string, neither as null nor left out.
        assertTrue(answer, answer.contains("\"MSG_TEXT\":\"\""));
        // Parsing, writing and parsing again must give an equal map.
        assertEquals(parsed, JsonUtils.parseMap(JsonUtils.stringify(parsed)));
    }

    @Test
    public void datesParseFormatAndOffset() {
        assertEquals("20240131", DateUtils.formatDate(DateUtils.parseDate("20240131")));
        assertEquals("20240131 08:30:00", DateUtils.formatDateTime(DateUtils.parseDateTime("20240131 08:30:00")));
        // 30 days after 31 January 2024 is 1 March, since February 2024 has 29 days: 29 days reach
        // 29 February and one more gives 1 March.
        assertEquals("20240301", DateUtils.plusDate("20240131", 30, TimeUnit.DAYS));
        // 26 hours from 08:30 on 31 January cross midnight once and land at 10:30 on 1 February.
        assertEquals("20240201 10:30:00", DateUtils.plusDateTime("20240131 08:30:00", 26, TimeUnit.HOURS));
        assertTrue(DateUtils.compareDate("20240101", "20240102") < 0);
        // A null time formats as an empty string, not as "null".
        assertEquals("", DateUtils.formatDateTime(null));
    }

    @Test
    public void guavaCacheLoadsGetsAndMisses() {
        SimpleCache<String> cache = new SimpleCache<String>(100, 10, TimeUnit.MINUTES) {
            @Override
            protected Map<String, String> fetch() {
                return CollectionUtils.toStringMap("k1", "v1", "k2", "v2");
            }
        };
        // The test expects get to return null before load(), so fetch() is not run by get.
        assertNull(cache.get("k1"));
        cache.load();
        assertEquals("v1", cache.get("k1"));
        assertEquals(2, cache.getAll().size());
        assertNull(cache.get("missing"));
        // After remove, get returns null, and the other entry stays.
        cache.remove("k1");
        assertNull(cache.get("k1"));
    }

    @Test
    public void threadContextIsPerThreadAndLayoutPrintsIt() throws Exception {
        ThreadContext.getContext().setContextId("main-ctx");
        AtomicReference<String> other = new AtomicReference<>();
        // The worker sets its own id, which must not replace the main thread's id.
        Thread thread = new Thread(() -> {
            ThreadContext.getContext().setContextId("worker-ctx");
            other.set(ThreadContext.getContext().getContextId());
        });
        thread.start();
        thread.join();
        assertEquals("worker-ctx", other.get());
        // The main thread still sees its own value after the worker has set a different one.
        assertEquals("main-ctx", ThreadContext.getContext().getContextId());

        LogUtils.info("layout check");
        Object layout = Logger.getRootLogger().getAppender("stdout").getLayout();
        assertTrue(layout instanceof KjdpPatternLayout);
        // %i prints the calling thread's context id, which was set to main-ctx above, so the line
        // becomes "[main-ctx] msg".
        String line = new KjdpPatternLayout("[%i] %m").format(new LoggingEvent(getClass().getName(),
                Logger.getRootLogger(), org.apache.log4j.Level.INFO, "msg", null));
        assertEquals("[main-ctx] msg", line);
    }
}

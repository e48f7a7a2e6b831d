/*
 * Checks that checkOEM reports not available, with the prompt OEM信息有误！, for this info. This holds
 * both for the one-argument call and for the two-argument overload after a PIN is set.
 */
package com.fennovik.kjdp.jni.oem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class OEMCheckUtilTest {

    /**
     * OEM校验不可绕过：无论是否带PIN码，结果均不可用并提示OEM信息有误。
     */
    @Test
    public void checkOEMNotAvailable() {
        OEMInfo info = new OEMInfo("kjdp", "001", "AUTHCODE", "客户");
        OEMCheckResult result = OEMCheckUtil.checkOEM(info);
        assertFalse(result.isAvailable());
        assertEquals("OEM信息有误！", result.getPrompt());

        info.setPinCode(1234);
        result = OEMCheckUtil.checkOEM(info, "20240101");
        assertFalse(result.isAvailable());
        assertEquals("OEM信息有误！", result.getPrompt());
    }
}

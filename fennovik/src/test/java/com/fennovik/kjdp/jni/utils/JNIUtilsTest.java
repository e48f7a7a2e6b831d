/*
 * loadJNI on a missing file must throw a RuntimeException that names the file; the AssertionError
 * from fail escapes the catch.
 */
package com.fennovik.kjdp.jni.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JNIUtilsTest {

    @Test
    public void missingLibraryNamed() {
        try {
            JNIUtils.loadJNI("libmissing.so");
            fail();
        } catch (RuntimeException e) {
            assertEquals("文件[libmissing.so]不存在.", e.getMessage());
        }
    }
}

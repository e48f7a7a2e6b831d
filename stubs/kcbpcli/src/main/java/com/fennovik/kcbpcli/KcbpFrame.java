package com.fennovik.kcbpcli;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Wire format shared by the KCBP client replacement and the stand-in KCBP middleware (stubs/kcbpcli).
 * 一帧: int 字段数, 每个字段为 int 长度(-1 表示null) + 字节.
 */
final class KcbpFrame {

    private KcbpFrame() {
    }

    static void write(DataOutputStream out, List<byte[]> fields) throws IOException {
        out.writeInt(fields.size());
        for (byte[] field : fields) {
            if (field == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(field.length);
                out.write(field);
            }
        }
        out.flush();
    }

    static List<byte[]> read(DataInputStream in) throws IOException {
        int n = in.readInt();
        List<byte[]> fields = new ArrayList<byte[]>(n);
        for (int i = 0; i < n; i++) {
            int len = in.readInt();
            byte[] field = null;
            if (len >= 0) {
                field = new byte[len];
                in.readFully(field);
            }
            fields.add(field);
        }
        return fields;
    }

    static byte[] bytes(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    static String str(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }
}

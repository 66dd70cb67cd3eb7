/*
 * Encodes bytes as single-line Base64, so FaceGetCommitActivity can join photos with commas
 * without stray line breaks.
 */
package org.brivilix.mobile.util;

import android.util.Base64;

/**
 * 字节编码工具
 */
public class ByteCodeUtil {

    /**
     * Base64 编码，不换行
     */
    public static byte[] encodeToBase64(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}

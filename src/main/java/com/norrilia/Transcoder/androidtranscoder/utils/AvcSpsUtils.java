package com.norrilia.Transcoder.androidtranscoder.utils;

import java.nio.ByteBuffer;

public class AvcSpsUtils {

    /**
     * Reads only the first byte of the buffer by absolute index, so the buffer position is left
     * unchanged. The buffer must hold at least one byte.
     */
    public static byte getProfileIdc(ByteBuffer spsBuffer) {
        // just look it up; we don't need the bitstream parser
        return spsBuffer.get(0);
    }

}

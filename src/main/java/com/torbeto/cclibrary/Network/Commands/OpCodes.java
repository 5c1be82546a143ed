/*
 * Maps the protocol's numeric operation codes to named constants; the numbering skips 10.
 */
package com.torbeto.cclibrary.Network.Commands;

public enum OpCodes {
    OK(0), SET_CALIBRE_DEVICE_INFO(1), SET_CALIBRE_DEVICE_NAME(2), GET_DEVICE_INFORMATION(3),
    TOTAL_SPACE(4), FREE_SPACE(5), GET_BOOK_COUNT(6), SEND_BOOKLISTS(7), SEND_BOOK(8),
    GET_INITIALISATION_INFO(9), BOOK_DONE(11), NO_OP(12), DELETE_BOOK(13), GET_BOOK_FILE_SEGMENT(14),
    GET_BOOK_METADATA(15), SEND_BOOK_METADATA(16), DISPLAY_MESSAGE(17), CALIBRE_BUSY(18),
    SET_LIBRARY_INFO(19), ERROR(20);

    private final int code;

    OpCodes(int code) {
        this.code = code;
    }

    /**
     * Linear scan over the constants; any code not listed, such as 10, yields null, which callers
     * must handle.
     */
    public static OpCodes getOp(int code) {
        for (OpCodes op : values())
            if (op.code == code)
                return op;
        return null;
    }
}

package com.obrozo.thinkgear;

/**
 * Payload of MSG_RAW_MULTI; the parser posts none.
 */
public class TGRawMulti {
}

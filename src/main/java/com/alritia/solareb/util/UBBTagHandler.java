/*
 * Contract for building and parsing UBB tags, both opening and closing.
 */
package com.alritia.solareb.util;

public interface UBBTagHandler {
    String compose(String tag, String[] params, String code, boolean open);
    String[] parseTag(String tag, boolean open);
}

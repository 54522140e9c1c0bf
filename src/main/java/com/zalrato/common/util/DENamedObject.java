package com.zalrato.common.util;

/**
 * An item that can be listed by its name (e.g. in DEPopupSelect).
 */
public interface DENamedObject {
    String getName();
}

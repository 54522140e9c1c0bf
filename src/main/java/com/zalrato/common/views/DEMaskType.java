package com.zalrato.common.views;

/**
 * Input masks known to DEMaskUtil.
 */
public enum DEMaskType {
    CPF
}

package com.zalrato.common.services;

/**
 * State of a request kept by a model: UNKNOWN = nothing tried yet, EXCECUTING = request in flight,
 * COMPLETED = done, ERROR = failed. The names are persisted and read back with valueOf.
 */
public enum DEServiceStatus {
    UNKNOWN, EXCECUTING, COMPLETED, ERROR
}

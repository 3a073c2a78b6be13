/*
 * Names the SQLException kinds an error can be raised as, one constant each.
 */
package com.pellanex.presto.support.exceptions;

/** The kind of SQLException that an error becomes. */
public enum ExceptionType {
    DEFAULT,
    NON_TRANSIENT,
    NON_TRANSIENT_CONNECTION,
    CLIENT_INFO,
    FEATURE_NOT_SUPPORTED
}

/*
 * Creates an ErrorException with the general-error diagnostic state and no cause;
 * ExceptionConverter then maps it from that state's SQLSTATE like any other ErrorException.
 */
package com.pellanex.presto.dsi.exceptions;

import com.pellanex.presto.support.exceptions.DiagState;
import com.pellanex.presto.support.exceptions.ErrorException;

/** A connection setting that is missing or unusable. */
public class UtilsException extends ErrorException {
    private static final long serialVersionUID = 1L;

    public UtilsException(int componentId, String messageKey, String... params) {
        super(DiagState.DIAG_GENERAL_ERROR, componentId, messageKey, params, null);
    }
}

/*
 * Export outcome codes: None means success; each other value selects a warning.
 */
package com.ixvovio.export;

public enum SaveErrorType {
    None,
    ExceptionIO,
    ErrorEncodeIO,
    ErrorInitialization,
    ErrorEncode,
    ExceptionEncode
}

/*
 * Holds whether an SOS succeeded and, on failure, an error with the last message.
 */
package com.dallarix.realsafetechnology;

class SosResult {
    Boolean success;
    Error error;

    SosResult(Boolean success, Error error) {
        this.success = success;
        this.error = error;
    }
}

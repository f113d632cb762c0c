package com.dallarix.realsafetechnology;

public interface RSTLoggerDelegate {

    /**
     * Receives the library's debug messages.
     */
    void realSafe(RealsafeTechnology technology, String message);
}

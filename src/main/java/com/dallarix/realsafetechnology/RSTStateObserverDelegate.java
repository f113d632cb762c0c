package com.dallarix.realsafetechnology;

public interface RSTStateObserverDelegate {

    /**
     * Receives every change of the library's state.
     */
    void realSafe(RealsafeTechnology technology, RSTState state);
}

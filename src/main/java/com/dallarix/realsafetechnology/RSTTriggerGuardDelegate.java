/*
 * Receives each trigger countdown update; seconds is 0 for activated and end.
 */
package com.dallarix.realsafetechnology;

public interface RSTTriggerGuardDelegate {

    void realSafe(RealsafeTechnology technology, RSTTriggerGuard status, int seconds);
}

/*
 * One callback receiving the RealsafeTechnology instance, an RSTUserGuard status and a seconds
 * count.
 */
package com.dallarix.realsafetechnology;

public interface RSTUserGuardDelegate {

    void realSafe(RealsafeTechnology technology, RSTUserGuard status, int seconds);
}

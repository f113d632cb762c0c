package com.dallarix.realsafetechnology;

/**
 * notifyUserGuard passes deactivated to the delegate without a log line.
 */
public enum RSTUserGuard {
    activated, //Guard is activated
    waiting, //Waiting
    deactivated, //Guard is deactivated
    end
}

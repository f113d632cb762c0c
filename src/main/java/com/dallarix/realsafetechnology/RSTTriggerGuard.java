package com.dallarix.realsafetechnology;

/**
 * Countdown phases: activated at start, waiting each second, end when it fires.
 */
public enum RSTTriggerGuard
{
    activated, //Guard activated
    waiting, //waiting
    end
}

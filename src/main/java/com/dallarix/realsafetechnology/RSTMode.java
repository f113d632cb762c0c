package com.dallarix.realsafetechnology;

/**
 * Library operating mode. In testing mode no SOS request is sent and the RSTTests helpers work.
 */
public enum RSTMode {
    testing, live
}

package com.dallarix.realsafetechnology;

/**
 * RSTMedicalData defaults to unknown.
 */
public enum RSTBloodType {
    unknown, aPlus, aMinus, bPlus, bMinus, oPlus, oMinus, abPlus, abMinus
}

package com.dallarix.realsafetechnology;

/**
 * RSTMedicalData defaults to notDiabetic.
 */
public enum RSTDiabeticType {
    notDiabetic, typeOne, typeTwo
}

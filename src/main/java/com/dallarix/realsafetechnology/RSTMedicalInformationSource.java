package com.dallarix.realsafetechnology;

public interface RSTMedicalInformationSource {

    /**
     * Supplies the user's medical data; read by activate and reloadMedicalInformation.
     */
    RSTMedicalData realSafe(RealsafeTechnology technology);
}

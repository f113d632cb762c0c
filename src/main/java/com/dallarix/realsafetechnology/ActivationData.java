package com.dallarix.realsafetechnology;

import java.io.Serializable;

/**
 * Activation data returned by token verification.
 */
class ActivationData implements Serializable{
    /**
     * Serializable so the last verified result can be cached in a file and read back when offline.
     */
    public String userId;
    public String expires;
    public String[] options;
    public String[] territories;
    public String status;
}

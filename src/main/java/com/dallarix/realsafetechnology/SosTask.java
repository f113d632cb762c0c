/*
 * Runs SosSender.sendSos off the main thread as an AsyncTask and hands the outcome to
 * technology.emergencyAlert on the main thread; in testing mode it reports success without sending
 * anything.
 */
package com.dallarix.realsafetechnology;

import android.os.AsyncTask;

class SosTask extends AsyncTask<RSTMedicalData, Void, SosResult> {

    private RealsafeTechnology technology;
    private String token;

    SosTask(String token, RealsafeTechnology technology) {
        this.technology = technology;
        this.token = token;
    }

    @Override
    protected SosResult doInBackground(RSTMedicalData... medicalData) {
        return sendSos(medicalData);
    }

    @Override
    protected void onPostExecute(SosResult result) {
        notifyResult(result);
    }

    protected SosResult sendSos(RSTMedicalData... medicalData) {

        if (technology.configuration.mode == RSTMode.testing) {
            return new SosResult(true, null);
        }

        // Only the first medical-data argument is used, and triggerSource is passed as the bearing
        // value.
        return technology.sosSender.sendSos(token, medicalData[0], technology.triggerSource, technology.latestLocation, technology.configuration.numberOfAlertRetries, technology.configuration.delayBetweenAlertRetries);
    }

    protected void notifyResult(SosResult result) {
        technology.emergencyAlert.realSafe(technology, result.success, result.error);
    }
}

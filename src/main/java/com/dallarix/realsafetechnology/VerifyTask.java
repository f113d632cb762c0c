/*
 * Runs TokenVerifier.verify in the background, then on the main thread turns its ActivationData
 * into an activation state and passes both to the callback. Null data, thrown errors and
 * unparsable dates all end as error.
 */
package com.dallarix.realsafetechnology;

import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Verifies the token asynchronously.
 */
class VerifyTask extends AsyncTask<String, Void, ActivationData> {

    private ActivationCallback callback;
    private TokenVerifier verifier;
    private RSTConfiguration configuration;

    VerifyTask(RSTConfiguration configuration, TokenVerifier verifier, ActivationCallback callback) {
        this.callback = callback;
        this.verifier = verifier;
        this.configuration = configuration;
    }

    @Override
    protected ActivationData doInBackground(String... tokens) {
        return verifyInBackground(tokens);
    }

    @Override
    protected void onPostExecute(ActivationData activationData) {
        deliverResult(activationData);
    }

    protected ActivationData verifyInBackground(String... tokens) {
        ActivationData activationData;
        try {
             // Only the first token is verified. An exception here becomes a result with status
             // "error", which deliverResult reports as error because its null expires cannot be
             // parsed.
             activationData = verifier.verify(tokens[0]);
        }
        catch (Exception e) {
            activationData = new ActivationData();
            activationData.status = "error";
        }
        return activationData;
    }

    @Override
    protected void onPreExecute() {
    }

    protected void deliverResult(ActivationData activationData) {
        try {
            if (activationData == null) {
                callback.onResult(RSTActivationState.error, activationData);
                return;
            }

            // expires must carry milliseconds and a literal Z, read as UTC; a value without the
            // fraction fails to parse and gives error rather than unauthorized.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

            Date expires = sdf.parse(activationData.expires);

            // Authorized needs both status "ok" and an expiry after the current time; an expired
            // token, or any other status, gives unauthorized.
            if (activationData.status.equals("ok") && expires.after(new Date())) {
                callback.onResult(RSTActivationState.authorized, activationData);
            }
            else {
                callback.onResult(RSTActivationState.unauthorized, activationData);
            }
        }
        catch (Exception e) {
            callback.onResult(RSTActivationState.error, activationData);
        }
    }
}

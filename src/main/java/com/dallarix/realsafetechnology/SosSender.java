/*
 * Sends the SOS alert as a JSON POST with a bearer token, retrying with a fixed delay. sendSos
 * builds the body once from the medical data and location. It then loops through attempts until
 * the server answers 200 with status "ok", the retry limit is reached, or cancel() is called. Each
 * failed attempt is reported through technology.emergencyAlert with its count, and failures are
 * also logged.
 */
package com.dallarix.realsafetechnology;

import android.content.Context;
import android.location.Location;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

class SosSender {

    private Context context;
    private RealsafeTechnology technology;

    /**
     * Volatile so that a cancel() made on another thread is seen by the loop, which checks it
     * before every attempt; an attempt already in progress is not interrupted.
     */
    private volatile Boolean cancelled;

    SosSender(Context context, RealsafeTechnology technology) {
        this.cancelled = false;
        this.context = context;
        this.technology = technology;
    }

    private URL buildUrl(int index) throws MalformedURLException {
        // The endpoint can be replaced through the realsafe.sosUrl system property.
        String url =  System.getProperty("realsafe.sosUrl", "https://api.alert-service.example/v2/sos");
        return new URL(url);
    }

    void cancel() {
        cancelled = true;
    }

    SosResult sendSos(String token, RSTMedicalData medData, Integer bearing , Location location, int retries, int delay) {
        Boolean status = false;
        String message = "";
        // A null location is replaced by an empty Location, so the payload carries latitude and
        // longitude 0 and a GPS time at the epoch.
        Location loc = location == null ? new Location("") : location;
        Date gps_time = new Date(loc.getTime());
        // Optional text fields are sent as "undefined" when null or empty, so the server always
        // receives every key.
        String gender = medData.gender == null || medData.gender.isEmpty() ? "undefined" : medData.gender;
        String allergies = medData.allergies == null || medData.allergies.isEmpty() ? "undefined" : medData.allergies;
        String other = medData.other == null || medData.other.isEmpty() ? "undefined" : medData.other;
        String medications = medData.medications == null || medData.medications.isEmpty() ? "undefined" : medData.medications;
        String phoneNumber = medData.phoneNumber == null || medData.phoneNumber.isEmpty() ? "undefined" : medData.phoneNumber;
        String vehicleMake = medData.vehicleMake == null || medData.vehicleMake.isEmpty() ? "undefined" : medData.vehicleMake;
        String vehicleModel = medData.vehicleModel == null || medData.vehicleModel.isEmpty() ? "undefined" : medData.vehicleModel;
        String vehicleColor = medData.vehicleColor == null || medData.vehicleColor.isEmpty() ? "undefined" : medData.vehicleColor;
        String vehicleFuelType =  EnumLabels.fuelTypeLabel(medData.vehicleFuelType);
        String language = medData.language == null || medData.language.isEmpty() ? "undefined" : medData.language;

        // Names are not defaulted: a missing first or last name is printed as "null" by
        // String.format.
        String name = String.format("%s %s", medData.firstName, medData.lastName);
        Date now = new Date();

        // Both timestamps are formatted in UTC with second precision and a literal Z suffix.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        Map<String, Object> bodyMap = new HashMap<>();
        bodyMap.put("name", name);
        bodyMap.put("phone", phoneNumber);
        bodyMap.put("incident_time", sdf.format(now));
        bodyMap.put("latitude", loc.getLatitude());
        bodyMap.put("longitude", loc.getLongitude());
        bodyMap.put("gender", gender);
        bodyMap.put("gps_time", sdf.format(gps_time));
        bodyMap.put("blood_type", EnumLabels.bloodTypeLabel(medData.bloodType));
        bodyMap.put("diabetic", EnumLabels.diabeticLabel(medData.diabetic));
        bodyMap.put("allergies", allergies);
        bodyMap.put("other_medical", other);
        bodyMap.put("medication", medications);
        // bearing must not be null, because this line is outside the retry loop's try and a
        // NullPointerException here would escape sendSos.
        bodyMap.put("bearing", bearing.toString());
        bodyMap.put("vehicleMake", vehicleMake);
        bodyMap.put("vehicleModel", vehicleModel);
        bodyMap.put("vehicleColor", vehicleColor);
        bodyMap.put("vehicleFuelType", vehicleFuelType);
        bodyMap.put("language", language);
        JSONObject body = new JSONObject(bodyMap);

        int retryCount = 0;
        boolean requireDelay = false;
        // Each pass is one attempt; a cancel before the first pass sends nothing and returns a
        // failed result with an empty message.
        while (!cancelled) {
            HttpURLConnection urlConnection = null;
            try {
                // The delay is skipped on the first attempt and applied before every retry; an
                // interrupt during the sleep counts as a failed attempt.
                if (requireDelay) {
                    Thread.sleep(delay);
                }

                URL url = buildUrl(retryCount);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Authorization", "Bearer " + token);

                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);


                // The length is the UTF-8 byte count of the body rather than its character count,
                // so non-ASCII medical text is measured correctly.
                urlConnection.setRequestProperty("Content-Length", Integer.toString(body.toString().getBytes("UTF-8").length));
                OutputStream stream = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
                writer.write(body.toString());
                writer.flush();
                writer.close();
                stream.close();

                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    StringBuilder result = new StringBuilder();
                    InputStreamReader inputStream = new InputStreamReader(urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(inputStream);
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        result.append(line + "\n");
                    }

                    reader.close();

                    JSONObject object = new JSONObject(result.toString());
                    String statusStr = object.getString("status");
                    String postMessage = object.getString("message");

                    // Only a 200 response whose JSON status is "ok" ends the loop with success. A
                    // 200 with any other status falls through as a failure with message "Response
                    // Code: 200". A reply missing status or message throws and is caught as a
                    // failed attempt.
                    if (statusStr.equals("ok")) {
                        status = true;
                        message = postMessage;
                        return new SosResult(status, null);
                    }
                }

                message = "Response Code: " + responseCode;
                urlConnection.disconnect();
            } catch (Exception e) {
                message = e.getLocalizedMessage();
                technology.logger.realSafe(technology, message);
                if (urlConnection != null) urlConnection.disconnect();
            }

            // Example with retries 3: attempts one to three report counts 1, 2 and 3, and the loop
            // stops after the third; a retries value of 0 or 1 still allows one attempt.
            retryCount += 1;
            technology.emergencyAlert.realSafe(technology, retryCount, new Error(message));

            if (retryCount >= retries) {
                break;
            }

            requireDelay = true;
        }


        technology.logger.realSafe(technology, "--- SOS, status: " + status +", message: " + message+ " ---");
        return new SosResult(status, new Error(message));
    }
}

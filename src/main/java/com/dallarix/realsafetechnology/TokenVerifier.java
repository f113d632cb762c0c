/*
 * Checks an activation token against the verification service and keeps the last good answer on
 * disk. verify sends a GET with the token as bearer credential, parses a 200 reply into
 * ActivationData and saves it as realsafe_token.json. On any failure or other status it returns
 * the saved copy instead. Only when neither is available does it return a fresh object with status
 * "error".
 */
package com.dallarix.realsafetechnology;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Verify activation token state
 */
class TokenVerifier {

    private Context context;

    TokenVerifier(Context context) {
        this.context = context;
    }

    /**
     * Verify token, falling back to the last stored result
     * @param token The token that will be verified
     * @return ActivationData instance
     */
    ActivationData verify(String token) {

        ActivationData activationData;
        try {
            // The verification endpoint can be overridden through the realsafe.verifyUrl system
            // property.
            String url = System.getProperty("realsafe.verifyUrl", "https://api.alert-service.example/v2/verify");
            URL obj = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) obj.openConnection();

            connection.setRequestMethod("GET");

            //add request header
            connection.setRequestProperty("Authorization", "Bearer " + token);
            // Only the connect timeout is set here; the read timeout stays at the connection's
            // default.
            connection.setConnectTimeout(5000);//set timeout to 5 seconds

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {

                StringBuilder result = new StringBuilder();
                InputStreamReader inputStream = new InputStreamReader(connection.getInputStream());
                BufferedReader reader = new BufferedReader(inputStream);
                String line = null;
                while ((line = reader.readLine()) != null) {
                    result.append(line + "\n");
                }

                reader.close();

                JSONObject object = new JSONObject(result.toString());
                activationData = parseActivation(object);
                // The file holds the Java-serialized object despite its .json name; when
                // parseActivation returns null, null is what gets stored and returned.
                FileStorage.saveObject(context, activationData, "realsafe_token.json");
                return activationData;
            }

            connection.disconnect();
        } catch (Exception e) { }

        activationData = null;

        try {
            // Reached after a non-200 status or any exception above. A saved file takes precedence
            // over the error result, though loadObject can still yield null if the file cannot be
            // read.
            if (fileExists(context, "realsafe_token.json")) {
                activationData = FileStorage.loadObject(context, "realsafe_token.json");
                return activationData;
            }
        } catch (Exception ee) { }

        activationData = new ActivationData();
        activationData.status = "error";
        return activationData;
    }

    private boolean fileExists(Context context, String filename) {
        File file = context.getFileStreamPath(filename);
        if(file == null || !file.exists()) {
            return false;
        }
        return true;
    }

    public static ActivationData parseActivation(JSONObject jsonobject) {
        ActivationData msg = null;
        try {
            msg = new ActivationData();
            // Every field is required: a missing key, or options or territories that are not
            // arrays, makes the whole parse return null.
            msg.userId = jsonobject.getString("user_id");
            msg.expires = jsonobject.getString("expires");
            msg.options = toStringArray(jsonobject.getJSONArray("options"));
            msg.territories = toStringArray(jsonobject.getJSONArray("territories"));
            msg.status = jsonobject.getString("status");
        } catch (Exception e) {
            return null;
        }
        return msg;
    }

    public static String[] toStringArray( JSONArray array ) {
        String[] result = null;
        if( array != null){
            int l = array.length();
            result = new String[l];
            for( int i=0; i<l; ++i ){
                // optString turns each element into a string rather than failing on entries that
                // are not strings.
                result[i] = array.optString(i);
            }
        }
        return result;
    }
}

/*
 * Sends GET or POST requests through WebServiceClient and accepts a reply only when it parses as a
 * JSON object whose integer "code" is 1. It returns either the raw reply text or the name of a
 * stored file holding that text. The four public request methods all go through get_post, then
 * pass the response stream to parseToString or parseToFile. Both of those throw
 * JsonClientException for a non-1 code or for text that isn't valid JSON. getGenericUrlParameters
 * builds the client-describing query parameters that the proxies start from before adding their
 * own.
 */
package com.dravodex.adianteapps.lib.core.network.proxy;

import com.dravodex.adianteapps.lib.AdianteAppsLib;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.network.proxy.WebServiceClient.WebServiceClientException;
import com.dravodex.adianteapps.lib.core.storagemanager.storage.FileStorage;
import com.dravodex.adianteapps.lib.core.storagemanager.storage.FileStorage.FileStorageException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * This class contains the JSON request methods shared by all service proxies.
 */
public class JsonServiceClient {

    /**
     * The only "code" value in a reply that counts as success; parseToString and parseToFile
     * reject any other value, and ServiceCommonProxy writes it into the envelope it builds.
     */
    public static final int JSON_SERVICE_CODE_OK = 1;



    /**
     * Carries either the server's non-success code or a wrapped cause, such as a JSONException,
     * WebServiceClientException or FileStorageException; callers tell the two apart with
     * isCausedByExternalException.
     */
    public static class JsonClientException extends Exception {

        private static final long serialVersionUID = -933473925873680262L;

        /**
         * Stays at 1 when the exception is built from a cause, so getCode alone doesn't separate a
         * wrapped failure from a reply whose code was 1.
         */
        private int code = JSON_SERVICE_CODE_OK;

        private boolean causedByExternalException = false;



        public JsonClientException(int code) {
            super();

            this.code = code;
        }



        public JsonClientException(Throwable cause) {
            super(cause);

            this.causedByExternalException = true;
        }



        public boolean isCausedByExternalException() {
            return causedByExternalException;
        }



        public int getCode() {
            return code;
        }
    }



    /**
     * Returns a fresh table on each call, so callers can add their own keys without affecting
     * other requests; client_code falls back to an empty value when it isn't configured.
     */
    public static Hashtable<String, String> getGenericUrlParameters() {
        Hashtable<String, String> urlParameters = new Hashtable<String, String>();

        urlParameters.put("client_type", Configuration.getClientType());
        urlParameters.put("client_platform", Configuration.getClientPlatform());
        urlParameters.put("client_version", Integer.toString(AdianteAppsLib.version));
        urlParameters.put("display_density", Configuration.getScreenDensityString());
        urlParameters.put("language", Configuration.getLanguage());
        urlParameters.put("client_code", Configuration.getConfigurationString("client_code", ""));

        return urlParameters;
    }



    public static String getResultAsString(String url, Hashtable<String, String> urlParameters) throws WebServiceClientException, JsonClientException {
        InputStream responseStream = get_post(false, url, urlParameters, null);

        return parseToString(responseStream);
    }



    /**
     * Returns the name of a file created through FileStorage rather than the text; once the call
     * succeeds the caller owns that file.
     */
    public static String getResultAsFile(String url, Hashtable<String, String> urlParameters) throws WebServiceClientException, JsonClientException {
        InputStream responseStream = get_post(false, url, urlParameters, null);

        return parseToFile(responseStream);
    }



    public static String postResultAsString(String url, Hashtable<String, String> urlParameters, Hashtable<String, String> postParameters) throws WebServiceClientException, JsonClientException {
        InputStream responseStream = get_post(true, url, urlParameters, postParameters);

        return parseToString(responseStream);
    }



    public static String postResultAsFile(String url, Hashtable<String, String> urlParameters, Hashtable<String, String> postParameters) throws WebServiceClientException, JsonClientException {
        InputStream responseStream = get_post(true, url, urlParameters, postParameters);

        return parseToFile(responseStream);
    }



    /**
     * When post is false a GET is sent and postParameters is ignored.
     */
    private static InputStream get_post(boolean post, String url, Hashtable<String, String> urlParameters, Hashtable<String, String> postParameters) throws WebServiceClientException {
        return (!post) ? WebServiceClient.get(url, urlParameters) : WebServiceClient.post(url, urlParameters, postParameters);
    }



    /**
     * Reads the whole stream into a string and parses it only to check the code, so the original
     * text is returned rather than a re-serialised object. A reply with no integer "code" key
     * raises JSONException, which is wrapped, so it fails too.
     */
    private static String parseToString(InputStream responseStream) throws WebServiceClientException, JsonClientException {
        String responseContents = WebServiceClient.inputStreamToString(responseStream);

        // Check if it is a valid Json Object and the code is 1
        try {
            JSONObject json = new JSONObject(responseContents);
            int code = json.getInt("code");
            if (code != JSON_SERVICE_CODE_OK) {
                throw new JsonClientException(code);
            }
        } catch (JSONException e) {
            throw new JsonClientException(e);
        }

        return responseContents;
    }



    private static String parseToFile(InputStream responseStream) throws JsonClientException {
        // The random .json name is the handle returned to the caller, and every later failure path
        // uses it to delete the file.
        String fileCode = FileStorage.randomFileName(".json");

        // Store response in a temporary file
        try {
            FileStorage.put(fileCode, responseStream);
        } catch (FileStorageException e) {
            throw new JsonClientException(e);
        } finally {
            // The network stream is closed whether or not storing succeeded, and before the file
            // is read back.
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException e) {
                    /* do nothing */
                }
            }
        }

        // Read temporary file
        String responseContents = null;
        // The text is read back from storage, not from the network, so the text that is validated
        // is exactly what was saved.
        InputStream inputStream = FileStorage.get(fileCode);
        try {
            responseContents = WebServiceClient.inputStreamToString(inputStream);
        } catch (WebServiceClientException e) {
            try {
                // Deletion errors are swallowed so that the caller sees the original read failure.
                FileStorage.delete(fileCode);
            } catch (Throwable t) {
                /* do nothing */
            }
            throw new JsonClientException(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    /* do nothing */
                }
            }
        }

        // Check if it is a valid JSON object and with code 1
        try {
            JSONObject json = new JSONObject(responseContents);
            int code = json.getInt("code");
            // A well-formed reply with a non-success code removes the stored file first, ignoring
            // any deletion error. For example, code 0 throws JsonClientException with getCode()
            // returning 0.
            if (code != JSON_SERVICE_CODE_OK) {
                try {
                    FileStorage.delete(fileCode);
                } catch (Throwable t) {
                    /* do nothing */
                }
                throw new JsonClientException(code);
            }
        } catch (JSONException e) {
            // Delete file in case of error
            try {
                FileStorage.delete(fileCode);
            } catch (Throwable t) {
                /* do nothing */
            }
            throw new JsonClientException(e);
        }

        // Reached only when the stored text has code 1; the file is left in place for the caller.
        return fileCode;
    }
}

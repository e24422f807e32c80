/*
 * Wraps a link-type AppModule and exposes its custom_parameters JSON through an inner accessor
 * object. Each getLinkCustomParameters call creates a fresh LinkCustomParameters over the
 * inherited appModuleJson, and every getter re-reads that JSON, so nothing is cached. Required
 * fields (link_type, value) throw an unchecked exception when absent; optional email fields fall
 * back to an empty string.
 */
package com.dravodex.adianteapps.lib.link.model;

import com.dravodex.adianteapps.lib.core.model.AppModule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View-model of AppModule of type LINK_MODULE (custom_parameters)
 */
public class AppModuleLink extends AppModule {



    public AppModuleLink(final AppModule appModule) {
        // Delegates to AppModule's constructor that takes a module; the appModuleJson read below
        // is the inherited field.
        super(appModule);
    }


    public LinkCustomParameters getLinkCustomParameters() {
        // Returns a new accessor on each call, holding the same JSONObject reference rather than a
        // copy made here.
        return new LinkCustomParameters(appModuleJson);
    }


    public class LinkCustomParameters {


        /**
         * These are the link_type values that LinkActivity compares against to pick a redirect.
         */
        public static final String LINK_TYPE_MODULE = "MODULE";
        public static final String LINK_TYPE_PHONE = "PHONE";
        public static final String LINK_TYPE_EMAIL = "EMAIL";
        public static final String LINK_TYPE_WEB = "WEB";


        private JSONObject appModuleJson;



        public LinkCustomParameters(final JSONObject appModuleJson) {
            this.appModuleJson = appModuleJson;
        }


        // custom_parameters.link_type
        public String getLinkType() {
            try {
                // A missing custom_parameters object or link_type key turns the checked
                // JSONException into an unchecked RuntimeException, so callers need no try block.
                return appModuleJson.getJSONObject("custom_parameters").getString("link_type");
            }
            catch(JSONException e) {
                throw new RuntimeException("link_type is required in JSON app_module.custom_parameters");
            }
        }


        // custom_parameters.value
        public String getValue() {
            try {
                return appModuleJson.getJSONObject("custom_parameters").getString("value");
            }
            catch(JSONException e) {
                throw new RuntimeException("value is required in JSON app_module.custom_parameters");
            }
        }


        // custom_parameters.email_subject
        public String getEmailSubject() {
            try {
                // isNull is true both for an absent key and for a JSON null, so either yields "".
                if (!appModuleJson.getJSONObject("custom_parameters").isNull("email_subject")) {
                    return appModuleJson.getJSONObject("custom_parameters").getString("email_subject");
                }
                return "";
            }
            catch(JSONException e) {
                // A missing custom_parameters object lands here and also yields "".
                return "";
            }
        }


        // custom_parameters.email_body
        public String getEmailBody() {
            try {
                if (!appModuleJson.getJSONObject("custom_parameters").isNull("email_body")) {
                    return appModuleJson.getJSONObject("custom_parameters").getString("email_body");
                }
                return "";
            }
            catch(JSONException e) {
                return "";
            }
        }


    }


}

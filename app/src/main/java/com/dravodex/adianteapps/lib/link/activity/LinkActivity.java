/*
 * Turns a link-type app module into an immediate redirect, so the user never stays on this screen.
 * During pre-creation it wraps the inherited module in AppModuleLink and reads the link type and
 * value. It then opens an external app (a YouTube watch page, the dialer, email or the web) or
 * launches another module, and finishes without a transition. Module links are followed through
 * chains of link modules. A shared list of visited ids stops the walk on a cycle, a root-module
 * target or an unknown id.
 */
package com.dravodex.adianteapps.lib.link.activity;

import android.os.Bundle;
import android.util.Log;

import com.dravodex.adianteapps.lib.core.activity.AppModuleStartBaseActivity;
import com.dravodex.adianteapps.lib.core.helper.ActivityLauncherHelper;
import com.dravodex.adianteapps.lib.core.model.AppModule;
import com.dravodex.adianteapps.lib.core.model.BaseModel;
import com.dravodex.adianteapps.lib.core.model.YoutubeVideo;
import com.dravodex.adianteapps.lib.link.model.AppModuleLink;

import java.util.ArrayList;
import java.util.List;

/**
 * LINK activity (does a redirect to external or internal content, and finishes itself, and the user
 * never sees this app_module)
 */
public class LinkActivity extends AppModuleStartBaseActivity {


    /**
     * Built from the inherited appModule in onPreCreateActivity; every later method reads the link
     * parameters through it.
     */
    private AppModuleLink appModuleLink;


    @Override
    protected void onPreCreateActivity(Bundle savedInstanceState) {
        super.onPreCreateActivity(savedInstanceState);

        // The redirect and finish both happen here, inside the pre-create hook.
        appModuleLink = new AppModuleLink(appModule);
        makeRedirectionAndFinish();
    }


    private void makeRedirectionAndFinish() {

        // getLinkType and getValue are called eagerly and throw RuntimeException when
        // custom_parameters or either key is missing, so a malformed module fails before any
        // branch is chosen.
        AppModuleLink.LinkCustomParameters params = appModuleLink.getLinkCustomParameters();
        final String linkType = params.getLinkType();
        final String value = params.getValue();

        // The module-type check runs first, so a YOUTUBE_HANGOUT_ONAIR module opens its value as a
        // URL whatever its link_type says.
        if ("YOUTUBE_HANGOUT_ONAIR".equals(appModule.getModuleType())) {

            // opens the youtube watch page when a video id can be parsed from the url
            String youtubeVideoId = YoutubeVideo.parseYoutubeIdFromUrl(value);
            // Falls back to the raw value when no video id can be parsed from it.
            String launchUrl = value;
            if (youtubeVideoId != null) {
                launchUrl = "https://www.youtube.com/watch?v=" + youtubeVideoId;
            }
            ActivityLauncherHelper.launchUrlOnExternalApp(this, launchUrl);
        } else if (AppModuleLink.LinkCustomParameters.LINK_TYPE_PHONE.equals(linkType) ||
                AppModuleLink.LinkCustomParameters.LINK_TYPE_EMAIL.equals(linkType) ||
                AppModuleLink.LinkCustomParameters.LINK_TYPE_WEB.equals(linkType)) {

            directRedirection(linkType, value, params);
        } else if (AppModuleLink.LinkCustomParameters.LINK_TYPE_MODULE.equals(linkType)) {
            appModuleRedirection();
        }

        // Reached after every branch, including an unrecognised link type, which finishes without
        // launching anything.
        finishWithoutTransition();
    }


    /**
     * Dispatches on linkType; the email case wraps the single address in a one-element recipient
     * array and passes subject and body, which default to "" when absent.
     */
    private void directRedirection(String linkType, String value, AppModuleLink.LinkCustomParameters params) {

        if (AppModuleLink.LinkCustomParameters.LINK_TYPE_PHONE.equals(linkType)) {
            ActivityLauncherHelper.dialPhoneOnExternalApp(this, value);
        } else if (AppModuleLink.LinkCustomParameters.LINK_TYPE_EMAIL.equals(linkType)) {
            ActivityLauncherHelper.sendEmailOnExternalApp(this, new String[]{value}, params.getEmailSubject(), params.getEmailBody());
        } else if (AppModuleLink.LinkCustomParameters.LINK_TYPE_WEB.equals(linkType)) {
            ActivityLauncherHelper.launchUrlOnExternalApp(this, value);
        }
    }


    private void appModuleRedirection() {

        // Passing null makes the resolver start a fresh visited-id list.
        AppModule targetAppModule = resolveFinalLinkedAppModule(appModuleLink, null);
        if (targetAppModule != null) {
            int appModuleId = targetAppModule.getId();
            try {
                // Any launch failure is logged and swallowed, and the activity still finishes
                // afterwards.
                ActivityLauncherHelper.launchModule(this, appCode, appModuleId, false);
            } catch (Throwable e) {
                Log.e("AdianteApps", "LINK_MODULE: Could not launch module (app_module_id:" + appModuleId + ")", e);
            }
        }
    }


    // RECURSION of LINK_MODULES (to support link to a link)
    private AppModule resolveFinalLinkedAppModule(AppModuleLink appModuleLink, List<Integer> previousAppModuleIdLinks) {

        // Returns null, meaning no redirect, for a null value, a non-numeric value, an id of zero
        // or less, a cycle, a root-module target or an unknown id.
        if (appModuleLink.getLinkCustomParameters().getValue() == null) {
            return null;
        }

        final int appModuleId;
        try {
            // Example: value "42" gives 42; "abc" throws NumberFormatException, which is caught
            // and turned into null.
            appModuleId = Integer.parseInt(appModuleLink.getLinkCustomParameters().getValue());
        } catch (Throwable e) {
            return null;
        }

        if (appModuleId <= 0) {
            return null;
        }

        if (previousAppModuleIdLinks == null) {
            previousAppModuleIdLinks = new ArrayList<>();
        }
        // The current link's own id is recorded before the scan, so a link pointing at itself is
        // caught at once. Example: link 5 points to link 7, which points to 5. The first call has
        // list [5] and target 7 passes. The second call has [5,7] and target 5 matches, so it
        // returns null.
        previousAppModuleIdLinks.add(appModuleLink.getId());

        // checks circular reference
        for (Integer previousAppModuleId : previousAppModuleIdLinks) {
            if (previousAppModuleId.intValue() == appModuleId) {
                Log.e("AdianteApps", "LINK_MODULE: detected circular-reference; conflict AppModule.id=" + appModuleId);
                return null;
            }
        }

        // checks links to root module
        if (appModuleId == appDescription.getRootModule().getId()) {
            Log.e("AdianteApps", "LINK_MODULE: detected link to root-module");
            return null;
        }

        // checks module-choice
        final AppModule targetAppModule;
        try {
            // getAppModule may throw ModelException or return null; both cases are treated as a
            // missing module.
            targetAppModule = appDescription.getAppModule(appModuleId);
        }
        catch(BaseModel.ModelException e) {
            Log.e("AdianteApps", "LINK_MODULE: AppModuleId "+appModuleId+" does NOT exist on current Application");
            return null;
        }
        if (targetAppModule == null) {
            Log.e("AdianteApps", "LINK_MODULE: AppModuleId "+appModuleId+" does NOT exist on current Application");
            return null;
        }

        // redirects to LINK_MODULE
        if ("LINK_MODULE".equals(targetAppModule.getModuleType())) {
            // A LINK_MODULE target is wrapped again and resolved recursively with the same list,
            // so visited ids build up along the chain and recursion depth equals chain length.
            AppModuleLink appModuleLinkChain = new AppModuleLink(targetAppModule);
            return resolveFinalLinkedAppModule(appModuleLinkChain, previousAppModuleIdLinks);
        }

        return targetAppModule;
    }


}

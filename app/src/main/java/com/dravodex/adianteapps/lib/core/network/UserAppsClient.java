/*
 * Fetches the list of apps belonging to a user without blocking the caller and hands it to a
 * listener. asyncUserApps packs the user id, email, code and listener into an input object and
 * starts a CustomAsyncTask subclass, whose executeInBackground calls ServiceCommonProxy.userApps2.
 * The outcome comes back through onOk or onError, which pass the task's status code and the list
 * to the listener. It takes the same user id, email and code that AuthenticateClient delivers to
 * onAuthenticateOk.
 */
package com.dravodex.adianteapps.lib.core.network;

import com.dravodex.adianteapps.lib.core.helper.CustomAsyncTask;
import com.dravodex.adianteapps.lib.core.model.AppDescriptionSummary;
import com.dravodex.adianteapps.lib.core.network.proxy.ServiceCommonProxy;

import java.util.List;

public class UserAppsClient {
    //--------------------------------------------------------------------------
    // Interface UserAppsClientListener
    //--------------------------------------------------------------------------
    public interface UserAppsClientListener {
        /**
         * The list is passed on as userApps2 returned it, without copying or filtering.
         */
        void onUserAppsOk(int status, List<AppDescriptionSummary> appDescriptionSummaryList);

        void onUserAppsError(int status);
    }

    //--------------------------------------------------------------------------
    // Static methods
    //--------------------------------------------------------------------------

    public static int asyncUserApps(int userId, String email, String code, UserAppsClientListener userAppsClientListener) {
        // The listener is checked here because it is used only in the callbacks, where a null
        // would fail after the request had already been made.
        if (userAppsClientListener == null)
            throw new RuntimeException("userAppsClientListener cannot be null");
        UserAppsTaskInput userAppsTaskInput = new UserAppsTaskInput();
        userAppsTaskInput.userId = userId;
        userAppsTaskInput.email = email;
        userAppsTaskInput.code = code;
        userAppsTaskInput.userAppsClientListener = userAppsClientListener;
        UserAppsTask userAppsTask = new UserAppsTask();
        // Returns whatever int executeAsync gives. The list itself arrives later through the
        // listener.
        return userAppsTask.executeAsync(userAppsTaskInput);
    }

    //--------------------------------------------------------------------------
    // Inner Classes
    //--------------------------------------------------------------------------
    private static class UserAppsTaskInput {
        String code;
        int userId;
        String email;
        UserAppsClientListener userAppsClientListener;
    }

    private static class UserAppsTaskOutput {
        List<AppDescriptionSummary> appDescriptionSummaryList;
    }

    private static class UserAppsTask extends CustomAsyncTask<UserAppsTaskInput, UserAppsTaskOutput> {

        @Override
        protected UserAppsTaskOutput executeInBackground(UserAppsTaskInput input) throws Throwable {
            UserAppsTaskOutput output = new UserAppsTaskOutput();
            // The proxy call gets the user id, email and code exactly as they were given to
            // asyncUserApps.
            output.appDescriptionSummaryList = ServiceCommonProxy.userApps2(input.userId, input.email, input.code);
            return output;
        }

        @Override
        protected void onError(int errorCode, UserAppsTaskInput input, Throwable error) {
            // The Throwable is not passed on, so the listener sees only the error code.
            input.userAppsClientListener.onUserAppsError(errorCode);
        }

        @Override
        protected void onOk(int okCode, UserAppsTaskInput input, UserAppsTaskOutput output) {
            input.userAppsClientListener.onUserAppsOk(okCode, output.appDescriptionSummaryList);
        }
    }
}

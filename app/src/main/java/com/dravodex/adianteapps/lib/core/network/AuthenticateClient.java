/*
 * Checks an email and password with the server without blocking the caller and reports the outcome
 * to a listener. asyncAuthenticate packs the credentials and listener into an input object and
 * hands it to a CustomAsyncTask subclass. Its executeInBackground calls
 * ServiceCommonProxy.authenticate2 and copies the user id, email and code into an output object.
 * CustomAsyncTask then calls onOk or onError, which pass its status code and the results to the
 * listener carried in the input.
 */
package com.dravodex.adianteapps.lib.core.network;

import com.dravodex.adianteapps.lib.core.helper.CustomAsyncTask;
import com.dravodex.adianteapps.lib.core.network.proxy.ServiceCommonProxy;

public class AuthenticateClient {
    //--------------------------------------------------------------------------
    // Interface AuthenticateClientListener
    //--------------------------------------------------------------------------
    public interface AuthenticateClientListener {
        /**
         * Receives the task's ok code together with the user id, email and code returned by the
         * server.
         */
        void onAuthenticateOk(int status, int userId, String email, String code);

        void onAuthenticateError(int status);
    }

    //--------------------------------------------------------------------------
    // Static methods
    //--------------------------------------------------------------------------

    public static int asyncAuthenticate(String email, String password, AuthenticateClientListener authenticateClientListener) {
        // The listener is checked here because it is used only in the callbacks, where a null
        // would fail after the request had already been made.
        if (authenticateClientListener == null)
            throw new RuntimeException("authenticateClientListener cannot be null");
        AuthenticateTaskInput authenticateTaskInput = new AuthenticateTaskInput();
        authenticateTaskInput.email = email;
        authenticateTaskInput.password = password;
        authenticateTaskInput.authenticateClientListener = authenticateClientListener;
        AuthenticateTask authenticateTask = new AuthenticateTask();
        // Returns whatever int executeAsync gives. The authentication result itself arrives later
        // through the listener.
        return authenticateTask.executeAsync(authenticateTaskInput);
    }


    //--------------------------------------------------------------------------
    // Inner Classes
    //--------------------------------------------------------------------------
    private static class AuthenticateTaskInput {
        String email;
        String password;
        AuthenticateClientListener authenticateClientListener;
    }

    private static class AuthenticateTaskOutput {
        int userId;
        String email;
        String code;
    }

    private static class AuthenticateTask extends CustomAsyncTask<AuthenticateTaskInput, AuthenticateTaskOutput> {

        @Override
        protected AuthenticateTaskOutput executeInBackground(AuthenticateTaskInput input) throws Throwable {
            AuthenticateTaskOutput output = new AuthenticateTaskOutput();
            ServiceCommonProxy.Authenticate2Result result =
                    ServiceCommonProxy.authenticate2(input.email, input.password);
            // Only these three fields of the proxy result are passed on to the listener.
            output.userId = result.userId;
            output.email = result.email;
            output.code = result.code;
            return output;
        }

        @Override
        protected void onError(int errorCode, AuthenticateTaskInput input, Throwable error) {
            // The Throwable is not passed on, so the listener sees only the error code.
            input.authenticateClientListener.onAuthenticateError(errorCode);
        }

        @Override
        protected void onOk(int okCode, AuthenticateTaskInput input, AuthenticateTaskOutput output) {
            input.authenticateClientListener.onAuthenticateOk(okCode, output.userId, output.email, output.code);
        }
    }

}

/*
 * Base for IntentService subclasses that each run one request on the service's worker thread and
 * report back through a ResultReceiver. A subclass's static start method calls startHelper, which
 * stores the receiver in the arguments under "callback" and starts the service with them as
 * extras. onHandleIntent later reads these back, runs onExecuteService and sends a result code
 * plus a Bundle to the callback.
 */
package com.dravodex.adianteapps.lib.core.network;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.dravodex.adianteapps.lib.core.helper.Configuration;

public abstract class BaseService extends IntentService {

    /**
     * A subclass may set this key in its returned Bundle to choose the result code. STATUS_OK and
     * STATUS_ERROR are the two codes defined here.
     */
    public static final String STATUS = "_status";
    public static final int STATUS_OK = 1;
    public static final int STATUS_ERROR = 101;

    public BaseService() {
        // The worker name is the class name found at a fixed depth of the current stack trace, so
        // subclasses pass no name of their own.
        super(Thread.currentThread().getStackTrace()[3].getClassName());
        Log.d("AdianteApps", "Creating service: " + Thread.currentThread().getStackTrace()[3].getClassName());
    }


    protected static void startHelper(Class<? extends BaseService> serviceClass, Bundle args, ResultReceiver resultCallback) {
        // Null or the shared Bundle.EMPTY is replaced by a fresh Bundle, because the callback is
        // written into args below.
        if (args == null || args == Bundle.EMPTY)
            args = new Bundle();
        Intent intent;
        Context context = Configuration.getContext();
        intent = new Intent(context, serviceClass);
        args.putParcelable("callback", resultCallback);
        intent.putExtras(args);
        ComponentName componentName = context.startService(intent);
        if (componentName == null)
            Log.e("AdianteApps", "Service " + serviceClass.getName() + " could NOT be started. Perhaps is not defined in AndroidManifest.xml");
    }

    /*
     * The returned Bundle is sent to the callback. Its "_status" entry, if present, is used as the
     * result code; otherwise STATUS_OK is sent. A null result is treated as an empty Bundle.
     * If an exception is thrown, STATUS_ERROR is sent.
     */
    protected abstract Bundle onExecuteService(Bundle args) throws Throwable;

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle args = intent.getExtras();
        // The callback is read from the extras, where startHelper put it under the same key.
        ResultReceiver callback = intent.getParcelableExtra("callback");
        try {
            Bundle resultData = onExecuteService(args);
            if (resultData == null)
                resultData = Bundle.EMPTY;
            int status = STATUS_OK;
            if (resultData.containsKey(BaseService.STATUS))
                status = resultData.getInt(BaseService.STATUS);
            callback.send(status, resultData);
        } catch (Throwable e) {
            Log.e("AdianteApps", "Error executing service " + getClass().getSimpleName(), e);
            // Only the error code is sent. The exception is logged here and is not passed to the
            // callback.
            Bundle resultData = Bundle.EMPTY;
            callback.send(STATUS_ERROR, resultData);
        }
    }

}

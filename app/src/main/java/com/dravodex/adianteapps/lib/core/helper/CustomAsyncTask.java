/*
 * Runs one piece of work off the main thread and reports back through onOk or onError, each tagged
 * with the int token that executeAsync returned. executeAsync packs the input and token into
 * CustomParameters. doInBackground calls executeInBackground and captures any Throwable in
 * CustomResult, and onPostExecute picks the callback by whether an error was stored. From API 11
 * up, tasks run on the shared thread pool, so several can run in parallel.
 */
package com.dravodex.adianteapps.lib.core.helper;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.Random;

/**
 * Generic AsyncTask to allow to execute concurrent async task
 * On doInBackground, catch errors and pass the Exception to onError callback
 * On onPostExecute, route the execution: onOk or onError
 */
public abstract class CustomAsyncTask<Tinput, Toutput> extends AsyncTask<CustomAsyncTask<Tinput, Toutput>.CustomParameters, Void, CustomAsyncTask<Tinput, Toutput>.CustomResult> {

	protected abstract Toutput executeInBackground(final Tinput input) throws Throwable;
	protected abstract void onOk(final int token, final Tinput input, final Toutput output);
	protected abstract void onError(final int token, final Tinput input, final Throwable e);

	public int executeAsync(final Tinput input) {
		// This random int is passed through to both callbacks so the caller can match a callback
		// to its call.
		final int token = new Random().nextInt();

		final CustomParameters parameters = new CustomParameters();
		parameters.token = token;
		parameters.input = input;

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				executeOnExecutor(THREAD_POOL_EXECUTOR, parameters);
			} else {
				execute(parameters);
			}
		} catch (final Throwable e) {
			Log.e(Configuration.TAG, "Cannot launch CustomAsyncTask", e);
			// A launch failure, such as executing the same instance twice, reaches onError 500 ms
			// later on the calling thread's Looper, after the token has been returned. new
			// Handler() requires that thread to have a Looper.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					onError(token, input, e);
				}
			}, 500);
		}

		return token;
	}

	@Override
	@SafeVarargs
	protected final CustomResult doInBackground(final CustomParameters... params) {
		final CustomResult result = new CustomResult();
		// Only the first parameter is read; executeAsync always passes exactly one.
		result.token = params[0].token;
		result.input = params[0].input;

		try {
			result.output = executeInBackground(params[0].input);
		} catch (final Throwable e) {
			Log.e(Configuration.TAG, "Error executing async task " + this.getClass().getName(), e);
			result.e = e;
		}

		return result;
	}

	@Override
	protected void onPostExecute(final CustomResult result) {
		// doInBackground always returns a result object, so this fires only if that contract is
		// broken.
		if (result == null) {
			throw new RuntimeException("result SHOULD NOT be null");
		}

		if (result.e != null) {
			onError(result.token, result.input, result.e);
		} else {
			onOk(result.token, result.input, result.output);
		}		
	}

	protected class CustomParameters {
		int token;
		Tinput input;
	}

	protected class CustomResult {
		int token;
		Tinput input;
		Toutput output = null;
		Throwable e = null;
	}
	
}

package com.dravodex.adianteapps.lib.core.network.proxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * This class is a facade for the HTTP connection and calls.
 *
 */
public class WebServiceClient {
	
	/**
	 * Wraps either an HTTP status or an underlying cause; exactly one of the two is set, so
	 * callers should check isCausedByExternalException before trusting getHttpStatus.
	 */
	public static class WebServiceClientException extends Exception {
		private static final long serialVersionUID = 2888251573061355404L;
		
		/**
		 * Stays 0 when the exception was built from a Throwable, so 0 means "no status available",
		 * not a real HTTP code.
		 */
		private int httpStatus = 0;
		private boolean causedByExternalException = false;
		
		public WebServiceClientException(int status) {
			httpStatus = status;
		}
		
		public WebServiceClientException(Throwable e) {
			super(e);
			causedByExternalException = true;
		}
		
		public boolean isCausedByExternalException() {
			return causedByExternalException;
		}
		
		public int getHttpStatus() {
			return httpStatus;
		}
	}
	
	/**
	 * Does a HTTP GET call and returns the resulting stream.
	 * @param url : The URL to GET
	 * @param parameters : The HTTP parameters in key/value form.
	 * @return : The {@link InputStream} from which to read teh data.
	 * @throws WebServiceClientException
	 */
	public static InputStream get(String url, Hashtable<String, String> parameters) throws WebServiceClientException {
		return get_post(false, url, parameters, null);
	}
	
	/**
	 * Does a HTTP GET call that  returns the result parsed as a String.
	 * @param url : The URL to GET
	 * @param parameters : The HTTP parameters in key/value form.
	 * @return : The resulting String.
	 * @throws WebServiceClientException
	 */
	public static String getResultAsString(String url, Hashtable<String, String> parameters) throws WebServiceClientException {
		return inputStreamToString(get(url, parameters));
	}
	
	/**
	 * Does a HTTP POST call and returns the resulting stream.
	 * @param url : The URL to POST
	 * @param parameters : The HTTP parameters in key/value form.
	 * @return : The {@link InputStream} from which to read teh data.
	 * @throws WebServiceClientException
	 */
	public static InputStream post(String url, Hashtable<String, String> parameters, Hashtable<String, String> data) throws WebServiceClientException {
		return get_post(true, url, parameters, data);
	}
	
	/**
	 * Does a HTTP POST call that  returns the result parsed as a String.
	 * @param url : The URL to POST
	 * @param parameters : The HTTP parameters in key/value form.
	 * @param data : The HTTP POST data in key/value form.
	 * @return : The resulting String.
	 * @throws WebServiceClientException
	 */
	public static String postResultAsString(String url, Hashtable<String, String> parameters, Hashtable<String, String> data) throws WebServiceClientException {
		return inputStreamToString(post(url, parameters, data));
	}
	
	/**
	 * Helper method that reads the content of an {@link InputStream} and returns it as a String.
	 * @param is : The {@link InputStream} to read from.
	 * @return : The String representation of the {@link InputStream}
	 * @throws WebServiceClientException
	 */
	public static String inputStreamToString(InputStream is) throws WebServiceClientException {
		 // Caller owns the stream handed in; it is always closed here, through the reader, whether
		 // reading succeeds or fails.
		 BufferedReader reader = null;
		 StringBuilder sb = null;
	    	try { 
	    		// Decodes with the platform default charset, not the one the server declares.
	    		reader = new BufferedReader(new InputStreamReader(is));
		        sb = new StringBuilder("");
		        String line = "";
		        // Every line, including the last, gets the platform separator appended, so "a\nb"
		        // read on a "\n" platform comes back as "a\nb\n" and "\r\n" input is normalised.
		        String NL = System.getProperty("line.separator");
		        while ((line = reader.readLine()) != null) {
		        	sb.append(line).append(NL);
		        }
		        return sb.toString();
	    	} catch (IOException e){
	    		throw new WebServiceClientException(e);
	    	} finally {
	    		if (reader != null) {
	    			try {
	    				reader.close();
	    			} catch (IOException e) {}
	    		}
	    	}
	}

	
	/**
	 * Single path for both verbs; data is only passed on for POST, so GET callers pass null.
	 */
	private static InputStream get_post(boolean isPost, String url, Hashtable<String, String> parameters, Hashtable<String, String> data) throws WebServiceClientException {
		
		InputStream inputStream = null;
		try {
			inputStream = (!isPost) ? WebClient.getInstance().get(url, parameters) : WebClient.getInstance().post(url, parameters, data);
		} catch (WebClient.WebClientException e) {
			// Any WebClient failure surfaces as a cause-based exception, so getHttpStatus will
			// return 0 for it.
			throw new WebServiceClientException(e);
		}
		return inputStream;
		
	}
	
	
}

package com.dravodex.adianteapps.lib.core.network.proxy;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class WebClient {
    /**
     * Created eagerly, so the null check in getInstance only matters if this field is reset.
     */
    private static WebClient _instance = new WebClient();
    private final OkHttpClient client;

    public static WebClient getInstance() {
        if (_instance == null) {
            _instance = new WebClient();
        }

        return _instance;
    }


    private WebClient() {
        // Avoid hanging up indefinitely
        client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }


    /**
     * This method allows to make a request to a server with an HTTP GET.
     *
     * @param url The URL to be connected
     * @param urlParameters An hashtable with the name/value pairs for the parameters. May be null if there aren't any parameters
     * @return The response returned by the HTTP server
     * @throws WebClientException Fails to get an InputStream with the response
     */
    public InputStream get(String url, Hashtable<String, String> urlParameters) throws WebClientException {
        return get_post(false, url, urlParameters, null);
    }


    /**
     * This method allows to make a request to a server with an HTTP POST.
     *
     * @param url The URL to be connected
     * @param urlParameters An hashtable with the name/value pairs for the parameters. May be null if there aren't any parameters
     * @param postParameters An hashtable with the name/value pairs for the parameters. May be null if there aren't any parameters
     * @return The response returned by the HTTP server
     * @throws WebClientException Fails to get an InputStream with the response
     */
    public InputStream post(String url, Hashtable<String, String> urlParameters, Hashtable<String, String> postParameters) throws WebClientException {
        return get_post(true, url, urlParameters, postParameters);
    }


    /**
     * On success the caller owns the returned stream and must close it to release the connection;
     * on failure the response is closed here. Non-2xx statuses and a missing body are both wrapped
     * in a WebClientException built from a cause, so getHttpStatus() stays 0.
     */
    private InputStream get_post(boolean post, String url, Hashtable<String, String> urlParameters, Hashtable<String, String> postParameters) throws WebClientException {
        String completeUrl = sanitizeUrl(buildCompleteUrl(url, urlParameters));

        Response response = null;
        try {
            final Request.Builder builder = new Request.Builder().url(completeUrl);
            if (post) {
                // With null or empty post parameters no body is attached, so the request goes out
                // as a GET.
                addPostParameters(builder, postParameters);
            }
            Request request = builder.build();
            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new Exception("Received http response: " + Integer.toString(response.code()));
            }

            ResponseBody body = response.body();
            if (body == null) {
                throw new Exception("Empty response body");
            }
            return body.byteStream();
        } catch (Throwable e) {
            if (response != null) {
                response.close();
            }
            throw new WebClientException(e);
        }
    }


    protected String buildCompleteUrl(String url, Hashtable<String, String> urlParameters) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(url);

        if ((urlParameters != null) && (!urlParameters.isEmpty())) {
            // Appends "?" or "&" as needed, then "k=v&" for each pair. A trailing "&" is always
            // left, and pair order follows Hashtable iteration, not insertion order.
            if (!url.contains("?")) {
                stringBuilder.append("?");
            } else if (!url.endsWith("&")) {
                stringBuilder.append("&");
            }

            for (Map.Entry<String, String> entry : urlParameters.entrySet()) {
                try {
                    // URLEncoder throws on a null value, so every value in the table must be
                    // non-null.
                    stringBuilder.append(URLEncoder.encode(entry.getKey(), "utf-8")).append("=").append(URLEncoder.encode(entry.getValue(), "utf-8")).append("&");
                } catch (UnsupportedEncodingException e) {
                    stringBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
                }
            }
        }

        return stringBuilder.toString();
    }


    protected String sanitizeUrl(String url) {
        if (url != null) {
            url = url.trim();

            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                if (url.startsWith("//")) {
                    url = "http:" + url;
                } else if (url.startsWith("/")) {
                    url = "http:/" + url;
                } else {
                    url = "http://" + url;
                }
            }
        }

        return url;
    }


    protected void addPostParameters(final Request.Builder builder, Hashtable<String, String> postParameters) {
        if (postParameters == null) {
            return;
        }

        if (postParameters.size() == 0) {
            return;
        }

        final FormBody.Builder parametersBuilder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : postParameters.entrySet()) {
            parametersBuilder.add(entry.getKey(), entry.getValue());
        }
        builder.post(parametersBuilder.build());
    }


    /**
     * An inner, non-static class, so an instance can only be created through an enclosing
     * WebClient.
     */
    public class WebClientException extends Exception {
        private static final long serialVersionUID = 2888251573061355404L;

        private int httpStatus = 0;

        private boolean causedByExternalException = false;


        public WebClientException(int httpStatus) {
            super();

            this.httpStatus = httpStatus;
        }


        public WebClientException(Throwable cause) {
            super(cause);

            this.causedByExternalException = true;
        }


        public boolean isCausedByExternalException() {
            return causedByExternalException;
        }


        public int getHttpStatus() {
            return httpStatus;
        }
    }

}

/*
 * Base for the app's REST commands. A subclass passes an endpoint path to the constructor, assigns
 * parser and adds form fields to params, and execute then posts those params to the server base
 * URL plus the path and parses the response body into T. The base URL is read from shared
 * preferences on each call, falling back to the built-in default. Each request sends whatever
 * params hold at execute time, so subclasses must finish filling them before execution.
 */
package com.ixvefen.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.ChangeServerAddress;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.parser.Parser;
import com.ixvefen.util.LogUtil;
import com.ixvefen.util.RestTemplateFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.ContentCodingType;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public abstract class CannonballRestCommand<T extends Serializable> implements Command<T> {

    private static final String TAG = CannonballRestCommand.class.getSimpleName();
    protected static final String URL = "https://api.sample-app.example/";
    /**
     * This is the total number of attempts, not extra retries: a transport failure is tried once
     * more and then rethrown.
     */
    protected static final int RETRY = 2;
    /**
     * The parser may stay null, in which case execute returns null after a successful request.
     */
    protected Parser<T> parser;
    protected MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
    protected String methodName;
    protected RestTemplate restTemplate;
    protected boolean needHeaders;
    /**
     * The context is transient because commands are Serializable and a Context is not written out
     * with them. A null context skips the network check.
     */
    protected transient Context context;

    /**
     * Setting needHeaders to false lets a command run without a logged-in user's uuid and token,
     * as CreateAccountCommand does.
     */
    public CannonballRestCommand(String methodName, Context context, boolean needHeaders) {
        this.methodName = methodName;
        this.context = context;
        this.needHeaders = needHeaders;
    }

    public CannonballRestCommand(String methodName, Context context) {
        this(methodName, context, true);
    }

    /**
     * Posts the params to the server, adding {@code X-Uuid} and {@code X-Token} headers when {@code needHeaders}
     * is set, and parses the response. The body of a server error response is parsed as well.
     */
    @Override
    public T execute(ResultReceiver receiver) {
        SharedPreferences s = App.getContext().getSharedPreferences(ChangeServerAddress.SERVER_PREFS, Context.MODE_PRIVATE);
        String prev = s.getString("login", URL);

        // The network check runs once, before the loop, so an offline device fails immediately
        // with a RestClientException and is not retried.
        checkNetwork();
        String url = prev;
        RestTemplate restTemplate = RestTemplateFactory.getRestTemplateInstance();
        int count = 0;
        String requestURL = url + methodName;
        T result = null;

        while (count < RETRY) {
            try {
                count++;
                HttpHeaders prop = new HttpHeaders();
                List<ContentCodingType> l = new ArrayList<ContentCodingType>();
                l.add(ContentCodingType.ALL);
                prop.setAcceptEncoding(l);

                CannonballUserData user = LoginManager.getInstance().getCurrentUserData();
                if (needHeaders) {
                    // An empty uuid or token aborts with AuthenticationException before any
                    // request is sent.
                    if ("".equals(user.getUuid()) || "".equals(user.getToken())) {
                        throw new AuthenticationException("");
                    }
                    prop.add("X-Uuid", user.getUuid());
                    prop.add("X-Token", user.getToken());
                }

                HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(params, prop);
                LogUtil.log(TAG, "request: " + requestURL);
                LogUtil.log(TAG, "request params: " + params.keySet());

                ResponseEntity<String> response = restTemplate.exchange(requestURL, HttpMethod.POST, request, String.class);
                String body = response.getBody();
                LogUtil.log(TAG, "response: " + body);

                if (parser != null) {
                    result = parser.parse(body);
                }

                return result;
            } catch (HttpServerErrorException e) {
                String body = e.getResponseBodyAsString();
                if (parser != null) {
                    result = parser.parse(body);
                }
                return result;
            } catch (RestClientException e) {
                LogUtil.log(TAG, "request failed: " + e.getMessage());
                // Example with RETRY 2: the first failure leaves count at 1 and the loop runs
                // again; a second failure makes count 2 and the exception is rethrown to the
                // caller.
                if (count >= RETRY) {
                    throw e;
                }
            }
        }
        throw new RestClientException("Request problem");
    }

    /**
     * Checks network connection.
     *
     * @throws org.springframework.web.client.RestClientException
     */
    private void checkNetwork() throws RestClientException {
        // Without a context the check cannot reach ConnectivityManager, so it is skipped rather
        // than failing.
        if (context == null) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() == null ||
                !cm.getActiveNetworkInfo().isAvailable() ||
                !cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
            throw new RestClientException("Network is unavailable");
        }
    }
}

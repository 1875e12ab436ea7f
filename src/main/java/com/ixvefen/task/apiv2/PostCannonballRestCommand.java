/*
 * Base for the POST commands in this package: a subclass constructor names the endpoint path,
 * fills the params form map and sets parser, and execute then sends params as the request body and
 * hands the text reply to parser. The server address is read from shared preferences on each call,
 * with URL as fallback, and the logged-in user supplies the auth headers. Both params and parser
 * must be set before execute runs; a null parser makes execute return null after a successful
 * post.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.ChangeServerAddress;
import com.ixvefen.connection.LoginManager;
import com.ixvefen.data.CannonballUserData;
import com.ixvefen.exceptions.AuthenticationException;
import com.ixvefen.parser.apiv2.Parser;
import com.ixvefen.task.Command;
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
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public abstract class PostCannonballRestCommand<T extends Serializable> implements Command<T> {

    private static final String TAG = PostCannonballRestCommand.class.getSimpleName();
    /**
     * Fallback base address; methodName is appended to it directly, so it must keep its trailing
     * slash.
     */
    protected static final String URL = "https://apiv2.mycannonball.com/";
    /**
     * Total attempts rather than extra retries: 2 means one first try plus one retry.
     */
    protected static final int RETRY = 2;

    /**
     * Path plus any query string that follows the base address, e.g. "plan-likes" or
     * "plans?plan=plan".
     */
    protected String methodName;
    /**
     * Form fields sent as the POST body; subclasses add to it in their constructors, and
     * LinkedMultiValueMap keeps insertion order and allows repeated keys.
     */
    protected MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
    protected RestTemplate restTemplate;
    protected Parser<T> parser;

    /**
     * When true, execute adds X-Uuid and X-Token from the logged-in user and refuses to send if
     * either is empty.
     */
    protected boolean needHeaders;

    /**
     * transient so a serialized command does not carry the Context.
     */
    protected transient Context context;

    /**
     * The two-argument form always requires the auth headers.
     */
    public PostCannonballRestCommand(String methodName, Context context) {
        this(methodName, context, true);

    }

    public PostCannonballRestCommand(String methodName, Context context, boolean needHeaders) {
        this.methodName = methodName;
        this.context = context;
        this.needHeaders = needHeaders;
    }


    @Override
    public T execute(ResultReceiver resultReceiver) {


        // Read on every execute, so a changed server address applies to the next command without
        // rebuilding it.
        SharedPreferences preferences = App.getContext().getSharedPreferences(ChangeServerAddress.SERVER_PREFS, Context.MODE_PRIVATE);
        String serverAddress = preferences.getString("normal", URL);

        RestTemplate restTemplate = RestTemplateFactory.getRestTemplateInstance();

        // Plain concatenation: a stored address "host/" with methodName "plan-likes" gives
        // "host/plan-likes".
        String url = serverAddress + methodName;

        // try the network call up to RETRY times in the case of failure
        for (int i = 0; i < RETRY; i++) {

            try {
                // A fresh header set is built on each attempt, so nothing from a failed attempt
                // carries over.
                HttpHeaders requestHeaders = new HttpHeaders();

                // tells the server to NOT gzip its content
                List<ContentCodingType> acceptedEncodingTypes = new ArrayList();
                requestHeaders.setAcceptEncoding(acceptedEncodingTypes);

                // Looked up on each attempt, so a login change between attempts is picked up.
                CannonballUserData user = LoginManager.getInstance().getCurrentUserData();

                if (needHeaders) {

                    // sets the required headers
                    if (("").equals(user.getUuid()) || ("").equals(user.getToken())) {
                        // An empty uuid or token stops execute before any network call is made.
                        throw new AuthenticationException("");
                    }

                    requestHeaders.add("X-Uuid", user.getUuid());
                    requestHeaders.add("X-Token", user.getToken());

                }

                // The same params map is sent unchanged on a retry.
                HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<MultiValueMap<String, Object>>(params, requestHeaders);

                LogUtil.log(context, TAG, "request: " + url);
                // logs only the body, the headers carry the auth token
                LogUtil.log(context, TAG, "request: " + requestEntity.getBody());

                // The body is read as raw text so the subclass parser decides how to decode it.
                ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);


                String responseString = response.getBody();

                LogUtil.log(context, TAG, "response: " + responseString);

                // A successful response returns straight out of the loop, ending the attempts.
                return parser != null ? parser.parse(responseString) : null;
            } catch (RestClientException e) {

                // Only RestClientException leads to another attempt; any other exception leaves
                // execute at once.
                LogUtil.log(context, TAG, "error: " + e);
            }
        }

        // Reached only after RETRY failed attempts, so the caller sees one exception rather than
        // each failure.
        throw new RestClientException("Request problem");
    }
}

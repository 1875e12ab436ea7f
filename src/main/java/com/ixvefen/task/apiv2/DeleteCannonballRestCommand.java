/*
 * Sends an authenticated DELETE request to a path under the configured server address and
 * optionally parses the reply. The path may hold "{name}" placeholders that execute fills from
 * params, so subclasses set the path and params in their constructors and may set a parser.
 * execute checks the network first, then tries the request up to RETRY times, adding the current
 * user's uuid and token headers when needHeaders is set. After the last failed attempt it throws a
 * RestClientException.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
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
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.http.ContentCodingType;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriTemplate;

/**
 * Implementation of Command interface for RESTful DELETE calls.
 * Sends the request with the current user's headers and
 * parses the reply body with the parser, if one is set.
 */
public class DeleteCannonballRestCommand<T extends Serializable> implements Command<T> {


    private static final String TAG = DeleteCannonballRestCommand.class.getSimpleName();
    /**
     * Default base address, used when the server preferences hold no "normal" entry.
     */
    protected static final String URL = "https://api.sample-service.example/";

    // Parameters
    protected transient Context context;
    /**
     * Values are substituted by name into the "{name}" placeholders of the path when the URI is
     * built.
     */
    protected HashMap<String, Object> params = new HashMap<String, Object>();

    protected String methodName;
    protected HttpMethod httpMethod;
    protected RestTemplate restTemplate;
    protected Parser<T> parser;
    protected boolean needHeaders;

    /**
     * Total number of attempts, not extra retries after the first.
     */
    protected static final int RETRY = 2;

    /**
     * Constructor used for rest request using
     * the DELETE method
     *
     * @param methodName method path appended to the server address.
     */
    public DeleteCannonballRestCommand(String methodName, Context context, boolean needHeaders) {
        this.methodName = methodName;
        this.context = context;
        this.needHeaders = needHeaders;
    }

    /**
     * Defaults to sending the user headers.
     */
    public DeleteCannonballRestCommand(String methodName, Context context) {
        this(methodName, context, true);
    }

    /**
     * Execute REST request.
     * Parses the reply body into the corresponding object
     * when a parser is set, otherwise returns null.
     **/
    @Override
    public T execute(ResultReceiver receiver) {
        final SharedPreferences sharedPreferences
                = App.getContext().getSharedPreferences(ChangeServerAddress.SERVER_PREFS, Context.MODE_PRIVATE);
        // The base address is read on every call, so a change to the stored server address applies
        // to the next request.
        final String serverAddress = sharedPreferences.getString("normal", URL);

        // Runs before the loop, so a missing network fails right away without using the retries.
        checkNetwork();
        RestTemplate restTemplate = RestTemplateFactory.getRestTemplateInstance();

        String urlS = serverAddress + methodName;
        int rep = 0;
        while (rep < RETRY) {
            rep++;
            try {
                // Headers
                final HttpHeaders requestHeaders = new HttpHeaders();
                final List<ContentCodingType> acceptedEncodingTypes = new ArrayList<ContentCodingType>();
                // Sets an empty accept-encoding list on every request.
                requestHeaders.setAcceptEncoding(acceptedEncodingTypes);

                final CannonballUserData user = LoginManager.getInstance().getCurrentUserData();
                if (needHeaders) {
                    // Both the uuid and the token must be non-empty to build the headers;
                    // otherwise an AuthenticationException is thrown, which is not caught here.
                    if (!"".equals(user.getUuid()) && !"".equals(user.getToken())) {
                        requestHeaders.add("X-Uuid", user.getUuid());
                        requestHeaders.add("X-Token", user.getToken());
                    } else {
                        throw new AuthenticationException("");
                    }
                }

                HttpEntity<MultiValueMap<String, Object>> requestEntity = null;
                requestEntity = new HttpEntity<MultiValueMap<String, Object>>(null, requestHeaders);

                final UriTemplate template = new UriTemplate(urlS);
                // The placeholders in the path are filled from params. For example,
                // "plan-likes/plid/{planLikeId}" with planLikeId 12 becomes
                // ".../plan-likes/plid/12".
                final URI url = template.expand(params);
                LogUtil.log(context, TAG, "request: " + url);

                ResponseEntity<String> response = null;
                response = restTemplate.exchange(url, HttpMethod.DELETE, requestEntity, String.class);

                final String responseString = response.getBody();

                LogUtil.log(context, TAG, "response: " + responseString);

                return parser != null ? parser.parse(responseString) : null;
            } catch (RestClientException e) {
                e.printStackTrace();
            }
        }
        throw new RestClientException("Request problem");
    }

    /**
     * Checks the network availability and if the network is unavailable
     * do exception
     *
     * @throws RestClientException Network is unavailable exception.
     */
    private void checkNetwork() throws RestClientException {
        if (context != null) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Fails when there is no active network, or when it is unavailable or not connecting.
            // With a null context the check is skipped.
            if (cm.getActiveNetworkInfo() == null
                    || !cm.getActiveNetworkInfo().isAvailable()
                    || !cm.getActiveNetworkInfo().isConnectedOrConnecting()) {

                throw new RestClientException("Network is unavailable");
            }
        }
    }
}

/*
 * Base for the API v2 GET commands. A subclass sets a relative path with {name} placeholders and,
 * in its constructor, fills params and sets a parser; execute then builds the URL, sends a GET,
 * optionally with user credentials, and hands the body to the parser. The server root comes from
 * shared preferences, falling back to URL. Network availability is checked once before any
 * attempt, and RestClientExceptions are retried up to RETRY attempts before one generic
 * RestClientException is thrown.
 */
package com.ixvefen.task.apiv2;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.ResultReceiver;
import android.util.Log;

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

public abstract class GetCannonballRestCommand<T extends Serializable>
        implements Command<T> {

    protected static final String URL = "https://apiv2.service.example/";
    private static final String TAG = GetCannonballRestCommand.class
            .getSimpleName();
    /**
     * Total number of attempts, not extra retries: with 2 the loop tries at most twice.
     */
    protected static final int RETRY = 2;

    protected RestTemplate restTemplate;

    /**
     * Placeholder values keyed by name. expand looks up each {name} of methodName here, so every
     * placeholder a subclass uses needs an entry.
     */
    protected HashMap<String, Object> params = new HashMap<>();

    /**
     * When null, execute still performs the request but returns null.
     */
    protected Parser<T> parser;

    protected HttpMethod httpMethod;

    protected String methodName;

    /**
     * Marked transient, so it is skipped if the command is serialized. checkNetwork skips its test
     * when this is null.
     */
    protected transient Context context;
    /**
     * When true, execute requires a non-empty uuid and token from the logged-in user and sends
     * them as the X-Uuid and X-Token headers.
     */
    protected boolean needHeaders;

    public GetCannonballRestCommand(final String methodName,
                                    final Context context, boolean needHeaders) {
        this.methodName = methodName;
        this.context = context;
        this.needHeaders = needHeaders;
    }

    public GetCannonballRestCommand(final String methodName,
                                    final Context context) {
        // Defaults to sending the credential headers.
        this(methodName, context, true);
    }

    @Override
    public T execute(final ResultReceiver receiver) {
        final SharedPreferences prefs = App.getContext()
                .getSharedPreferences(ChangeServerAddress.SERVER_PREFS,
                        Context.MODE_PRIVATE);
        // The preference named "normal" overrides the default root. methodName is appended
        // directly, so the root must end with a slash, e.g. URL + "feed-networks/index".
        final String url = prefs.getString("normal",
                URL);
        // Runs before the loop, so an offline device fails at once without using any attempts.
        checkNetwork();
        final RestTemplate restTemplate = RestTemplateFactory
                .getRestTemplateInstance();

        final String requestUrl = url + methodName;
        for (int i = 0; i < RETRY; i++) {
            try {
                // Headers are rebuilt on each attempt, so the current user's credentials are read
                // afresh every time.
                final HttpHeaders requestHeaders = new HttpHeaders();
                final List<ContentCodingType> acceptedEncodingTypes = new ArrayList<>();
                requestHeaders.setAcceptEncoding(acceptedEncodingTypes);
                final CannonballUserData user = LoginManager.getInstance()
                        .getCurrentUserData();
                if (needHeaders) {
                    // An empty uuid or token aborts with AuthenticationException before any
                    // request is sent.
                    if ("".equals(user.getUuid())
                            || "".equals(user.getToken())) {
                        throw new AuthenticationException("");
                    } else {

                        requestHeaders.add("X-Uuid", user.getUuid());
                        requestHeaders.add("X-Token", user.getToken());
                    }
                }
                final HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(
                        null, requestHeaders);

                final UriTemplate template = new UriTemplate(requestUrl);

                // Placeholders are filled from params; e.g. "feed-networks/id/{id}" with id mapped
                // to 5 expands to the root plus feed-networks/id/5.
                final URI uri = template.expand(params);
                LogUtil.log(context, TAG, "request: " + uri);
                final ResponseEntity<String> response = restTemplate.exchange(
                        uri, HttpMethod.GET, requestEntity, String.class);
                final String responseString = response.getBody();
                LogUtil.log(context, TAG, "response: " + responseString);
                // Exceptions other than RestClientException, including any from the parser, leave
                // the loop at once without a retry.
                return parser != null ? parser.parse(responseString) : null;
            } catch (RestClientException e) {
                // Only the final failed attempt is logged; earlier ones are swallowed and the loop
                // tries again.
                if (i >= RETRY - 1) {
                    Log.d(TAG, e.toString());
                }
            }
        }
        // Reached only after every attempt has thrown RestClientException.
        throw new RestClientException("Request problem");
    }

    /**
     * Throws RestClientException when there is no active network, when it is unavailable, or when
     * it is neither connected nor connecting.
     */
    private void checkNetwork() throws RestClientException {
        if (context != null) {
            final ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if ((cm.getActiveNetworkInfo() == null)
                    || !cm.getActiveNetworkInfo().isAvailable()
                    || !cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
                throw new RestClientException("Network is unavailable");
            }
        }
    }

}

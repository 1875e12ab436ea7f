/*
 * Base for commands that send an HTTP PUT with no body. Each subclass constructor sets methodName
 * as a URI template, fills params with its variables and sets a parser. execute then only reads
 * that state: it expands the template against a base URL, adds auth headers, sends the request and
 * parses the response string. The base URL comes from shared preferences under the key normal and
 * falls back to the built-in constant.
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

public abstract class PutCannonballRestCommand<T extends Serializable>
		implements Command<T> {

	private static final String TAG = PutCannonballRestCommand.class
			.getSimpleName();

	/**
	 * Number of attempts, not extra retries: with 2 a request is sent at most twice.
	 */
	protected static final int RETRY = 2;

	protected transient Context context;

	protected static final String URL = "https://api.cannonball.example/";
	protected String methodName;
	/**
	 * Values for the template variables in methodName. Each key must match a placeholder name
	 * exactly.
	 */
	protected HashMap<String, Object> params = new HashMap<String, Object>();
	protected HttpMethod httpMethod;
	protected RestTemplate restTemplate;
	protected Parser<T> parser;
	protected boolean needHeaders;

	public PutCannonballRestCommand(String methodName, Context context,
			boolean needHeaders) {
		this.methodName = methodName;
		this.context = context;
		this.needHeaders = needHeaders;
	}

	public PutCannonballRestCommand(String methodName, Context context) {
		this(methodName, context, true);
	}

	@Override
	public T execute(ResultReceiver resultReceiver) {
		SharedPreferences prefs = App.getContext().getSharedPreferences(
				ChangeServerAddress.SERVER_PREFS, 0);
		String url = prefs.getString("normal", URL);
		// Checked once before the loop, so an unavailable network throws at once and uses up no
		// attempts.
		checkNetwork();
		RestTemplate restTemplate = RestTemplateFactory.getRestTemplateInstance();
		String requestPath = url + methodName;
		for (int i = 0; i < RETRY; ++i) {
			try {
				HttpHeaders headers = new HttpHeaders();
				List<ContentCodingType> contentCodingTypes = new ArrayList<ContentCodingType>();
				// An empty list is set as the Accept-Encoding value.
				headers.setAcceptEncoding(contentCodingTypes);
				CannonballUserData userData = LoginManager.getInstance()
						.getCurrentUserData();
				// Commands built with needHeaders require both a non-empty uuid and a non-empty
				// token. Otherwise an AuthenticationException is thrown before anything is sent.
				if (needHeaders) {
					if (!"".equals(userData.getUuid())
							&& !"".equals(userData.getToken())) {
						headers.add("X-Uuid", userData.getUuid());
						headers.add("X-Token", userData.getToken());
					} else {
						throw new AuthenticationException("");
					}
				}

				HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<MultiValueMap<String, Object>>(
						null, headers);

				UriTemplate template = new UriTemplate(requestPath);
				// Expansion URI-encodes each value. For example, plans?id={id}&plan={plan} with id
				// p1 becomes plans?id=p1&plan= followed by the encoded JSON.
				URI request = template.expand(params);
				LogUtil.log(context, TAG, "request: " + request);

				ResponseEntity<String> result = restTemplate.exchange(request,
						HttpMethod.PUT, requestEntity, String.class);
				String returnedValue = result.getBody();
				LogUtil.log(context, TAG, "response: " + returnedValue);

				// A command without a parser gets null from a successful call.
				return parser != null ? parser.parse(returnedValue) : null;
			} catch (RestClientException ex) {
				// Only RestClientException leads to another attempt. Once RETRY attempts fail, the
				// loop ends and a new RestClientException replaces the last one.
				continue;
			}
		}
		throw new RestClientException("Request problem");
	}

	private void checkNetwork() throws RestClientException {
		// Without a context no check is made and the request goes ahead.
		if (context != null) {
			final ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connMgr.getActiveNetworkInfo() == null
					|| !connMgr.getActiveNetworkInfo().isAvailable()
					|| !connMgr.getActiveNetworkInfo().isConnectedOrConnecting())
				throw new RestClientException("Network is unavailable");

		}
	}

}

/*
 * Lazily builds one shared RestTemplate on top of an Apache HttpComponents request factory, whose
 * client comes from HttpClientFactory. Every caller then gets that same instance back.
 * shutdownHttpClient destroys the factory and clears both fields, so the next
 * getRestTemplateInstance call builds a fresh client and template.
 */
package com.ixvefen.util;

import com.ixvefen.task.HttpClientFactory;

import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class RestTemplateFactory {
    private static RestTemplate restTemplate = null;
    private static HttpComponentsClientHttpRequestFactory clientHttpRequestFactory;

    public static RestTemplate getRestTemplateInstance() {
        if (restTemplate == null) {
            if (clientHttpRequestFactory == null) {
                clientHttpRequestFactory = new HttpComponentsClientHttpRequestFactory();
                clientHttpRequestFactory.setHttpClient(HttpClientFactory.getNewHttpClient());
            }
            // The true argument includes the default message converters. The
            // StringHttpMessageConverter added next goes after them in the list.
            restTemplate = new RestTemplate(true, clientHttpRequestFactory);
            // accept and parse text/html response as string
            restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        }
        return restTemplate;
    }

    public static void shutdownHttpClient() {
        // restTemplate is cleared together with the factory. Otherwise the cached template would
        // keep pointing at the destroyed factory.
        if (clientHttpRequestFactory != null) {
            clientHttpRequestFactory.destroy();
            clientHttpRequestFactory = null;
            restTemplate = null;
        }
    }

}

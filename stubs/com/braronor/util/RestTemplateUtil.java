// Stand-in for the maker's util library (com.braronor.util), which no registry serves.
// Builds a request factory over httpclient5's pooling connection manager.
package com.braronor.util;

import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.util.Timeout;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class RestTemplateUtil {

	/**
	 * All maxConnections go to the one server of url; timeout (ms) bounds connecting, waiting for a
	 * pooled connection and reading. Without retries or redirects the client neither repeats a
	 * failed request nor follows a redirect.
	 */
	public static ClientHttpRequestFactory createPoolingFactory(String url, int maxConnections, int timeout,
			boolean retries, boolean redirects) {
		PoolingHttpClientConnectionManager manager = PoolingHttpClientConnectionManagerBuilder.create()
				.setMaxConnTotal(maxConnections)
				.setMaxConnPerRoute(maxConnections)
				.setDefaultConnectionConfig(ConnectionConfig.custom()
						.setConnectTimeout(Timeout.ofMilliseconds(timeout))
						.setSocketTimeout(Timeout.ofMilliseconds(timeout))
						.build())
				.build();
		HttpClientBuilder builder = HttpClientBuilder.create().setConnectionManager(manager);
		if (!retries) {
			builder.disableAutomaticRetries();
		}
		if (!redirects) {
			builder.disableRedirectHandling();
		}
		HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory(builder.build());
		factory.setConnectionRequestTimeout(timeout);
		return factory;
	}

}

package com.braronor.mapper.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Settings of the mapper, read from mapper.properties on the classpath. A system property of the
 * same name wins and is read on every call.
 */
public class Config {

	private static final Properties SETTINGS = load();

	private static Properties load() {
		Properties settings = new Properties();
		try (InputStream in = Config.class.getResourceAsStream("/mapper.properties")) {
			settings.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return settings;
	}

	private static String get(String name) {
		return System.getProperty(name, SETTINGS.getProperty(name));
	}

	/**
	 * Base url of the mapping server, ending with a slash.
	 */
	public static String getUrl() {
		return get("mapper.url");
	}

	/**
	 * Request timeout in ms.
	 */
	public static int getRequestTimeout() {
		return Integer.parseInt(get("mapper.request.timeout"));
	}

	/**
	 * "memory" or "redis".
	 */
	@Deprecated
	public static String getMappingHolderType() {
		return get("mapper.holder.type");
	}

	public static boolean isOnlyRead() {
		return Boolean.parseBoolean(get("mapper.only.read"));
	}

	public static boolean isDisabledAutoUpdate() {
		return Boolean.parseBoolean(get("mapper.disabled.auto.update"));
	}

	public static boolean isDisabledAutoLoad() {
		return Boolean.parseBoolean(get("mapper.disabled.auto.load"));
	}

	public static boolean isFilterMapped() {
		return Boolean.parseBoolean(get("mapper.filter.mapped"));
	}

	public static String getRedisHost() {
		return get("mapper.redis.host");
	}

	public static int getRedisPort() {
		return Integer.parseInt(get("mapper.redis.port"));
	}

}

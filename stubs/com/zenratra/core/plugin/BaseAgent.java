package com.zenratra.core.plugin;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the publisher SDK's agent: online parameters are a remote-config server's values,
 * which a run can set; the geo is the device's country.
 */
public class BaseAgent {
    /** The remote-config server's values. */
    public static final Map<String, String> SERVER_PARAMETERS = new ConcurrentHashMap<>();

    /** "" where the server has no value for the key. */
    public static String getOnlineParameters(String key) {
        String value = SERVER_PARAMETERS.get(key);
        return value == null ? "" : value;
    }

    public static String getGeo() {
        return Locale.getDefault().getCountry();
    }
}

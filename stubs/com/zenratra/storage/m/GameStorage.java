package com.zenratra.storage.m;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the publisher SDK's storage copy: the game's key/values.
 */
public class GameStorage {
    public final Map<String, String> values;

    public GameStorage(Map<String, String> values) {
        this.values = new HashMap<>(values);
    }
}

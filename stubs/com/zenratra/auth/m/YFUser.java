package com.zenratra.auth.m;

/**
 * Stand-in for the publisher SDK's signed-in user.
 */
public class YFUser {
    public final String userId;

    public YFUser(String userId) {
        this.userId = userId;
    }
}

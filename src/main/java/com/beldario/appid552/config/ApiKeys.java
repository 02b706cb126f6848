/*
 * Hands out the analytics API key as a constant string.
 */
package com.beldario.appid552.config;

/**
 * The analytics (Flurry) API key.
 */
public class ApiKeys {

    public String getKey() {
        return "YOUR_FLURRY_API_KEY";
    }
}

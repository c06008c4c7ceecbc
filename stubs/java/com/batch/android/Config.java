/* Stand-in for the Batch push SDK's Config (built from the API key). */
package com.batch.android;

public final class Config {
    public Config(String apiKey) {
    }
}

/*
 * Stand-in for the Twilio Voice SDK's connect options (see Voice): the access token and the
 * parameters handed to the call.
 */
package com.twilio.voice;

import java.util.HashMap;
import java.util.Map;

public class ConnectOptions {
    final String accessToken;
    final Map<String, String> params;

    private ConnectOptions(Builder builder) {
        accessToken = builder.accessToken;
        params = builder.params;
    }

    public static class Builder {
        private final String accessToken;
        private Map<String, String> params = new HashMap<>();

        public Builder(String accessToken) {
            this.accessToken = accessToken;
        }

        public Builder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public ConnectOptions build() {
            return new ConnectOptions(this);
        }
    }
}

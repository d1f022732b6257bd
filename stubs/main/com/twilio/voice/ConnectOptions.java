/*
 * Stand-in for the Twilio Voice SDK's connect options (see Voice): the parameters handed to the
 * call. The access token is for Twilio's cloud, which the stand-in doesn't reach.
 */
package com.twilio.voice;

import java.util.HashMap;
import java.util.Map;

public class ConnectOptions {
    final Map<String, String> params;

    private ConnectOptions(Builder builder) {
        params = builder.params;
    }

    public static class Builder {
        private Map<String, String> params = new HashMap<>();

        public Builder(String accessToken) {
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

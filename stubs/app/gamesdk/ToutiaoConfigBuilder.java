/*
 * Setters fill one Config object and return the builder; build returns that same object.
 */
package app.gamesdk;

import android.content.Context;

/**
 * Stand-in for the channel SDK's config builder (see ToutiaoSdk): it only carries the values.
 */
public class ToutiaoConfigBuilder {
    private final Config config = new Config();

    public static class Config {
        String appName;
        String channel;
        int appId;

        @Override
        public String toString() {
            return "appName=" + appName + " channel=" + channel + " appId=" + appId;
        }
    }

    public static ToutiaoConfigBuilder create(Context context) {
        return new ToutiaoConfigBuilder();
    }

    public ToutiaoConfigBuilder setAppName(String appName) {
        config.appName = appName;
        return this;
    }

    public ToutiaoConfigBuilder setChannel(String channel) {
        config.channel = channel;
        return this;
    }

    public ToutiaoConfigBuilder setAppId(int appId) {
        config.appId = appId;
        return this;
    }

    public Config build() {
        return config;
    }
}

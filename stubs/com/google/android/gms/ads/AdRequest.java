/*
 * A plain stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), written for this
 * project. There is no ad server: every load fails and no ad is ever shown.
 * An AdRequest keeps the extras bundles added per adapter class, so they can be read back.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    private final Map<Class<?>, Bundle> network_extras;

    private AdRequest(Map<Class<?>, Bundle> network_extras) {
        this.network_extras = network_extras;
    }

    /**
     * Returns the bundle added for adapter_class, or null when none was added.
     */
    public Bundle getNetworkExtrasBundle(Class<?> adapter_class) {
        return network_extras.get(adapter_class);
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> network_extras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapter_class, Bundle extras) {
            network_extras.put(adapter_class, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new HashMap<>(network_extras));
        }
    }
}

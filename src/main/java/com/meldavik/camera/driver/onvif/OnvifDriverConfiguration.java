/*
 * Wraps an OnvifDriverConfig to answer per-vendor questions (default login, PTZ blacklist) and
 * passes the global settings through. Vendor lookups use the vendor string as an exact map key. An
 * unknown vendor gets no default credentials and is never blacklisted.
 */
package com.meldavik.camera.driver.onvif;

import com.meldavik.camera.driver.api.Credentials;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class OnvifDriverConfiguration {
    private OnvifDriverConfig onvifDriverConfig;

    private Map<String, OnvifVendorConfig> vendorConfig;

    public OnvifDriverConfiguration(OnvifDriverConfig onvifDriverConfig) {
        this.onvifDriverConfig = Objects.requireNonNull(onvifDriverConfig);
        this.vendorConfig = Objects.requireNonNull(onvifDriverConfig.getVendorConfig());
    }

    /**
     * Credentials exist only when the vendor has a default username configured, and a missing
     * password becomes the empty string.
     */
    public Optional<Credentials> getDefaultCredentials(String vendor) {
        if (vendorConfig.containsKey(vendor)) {
            OnvifVendorConfig thisVendorsConfig = vendorConfig.get(vendor);
            return thisVendorsConfig.getDefaultUsername().map(u -> new Credentials(u, thisVendorsConfig.getDefaultPassword().orElse("")));
        }
        return Optional.empty();
    }

    /**
     * String.matches requires the whole model name to match, so a regex "P.*" matches "P3225" but
     * not "XP3225"; a malformed pattern throws PatternSyntaxException.
     */
    public boolean isPTZBlackListed(String vendor, String model) {
        if (vendorConfig.containsKey(vendor)) {
            OnvifVendorConfig thisVendorsConfig = vendorConfig.get(vendor);
            if (thisVendorsConfig.getPtzBlacklistRegex().isPresent()) {
                String regex = thisVendorsConfig.getPtzBlacklistRegex().get();
                return model.matches(regex);
            }
        }
        return false;
    }

    public boolean profileSConformanceModeEnabled() {
        return onvifDriverConfig.isProfileSConformanceMode();
    }

    public int baseMulticastRtpPort() {
        return onvifDriverConfig.getBaseMulticastRtpPort();
    }

    public int getConfigRequestTimeOutMs() {
        return onvifDriverConfig.getConfigRequestTimeoutMs();
    }
}

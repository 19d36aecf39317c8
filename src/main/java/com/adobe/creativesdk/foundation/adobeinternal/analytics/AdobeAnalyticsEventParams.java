/*
 * Each nested enum pairs a constant with the dotted key an event uses, and getValue() returns that
 * key. Core, UI, Content and Environment give property keys, grouped by the prefix before the dot.
 * Type gives the values of an event's type, which a caller hands to an event's constructor. For
 * example, AdobeAnalyticsETSTokenLeakEvent takes Type.ADOBE_EVENT_TYPE_TOKEN_LEAK_ERROR, builds
 * its event with "token_leak_error", and stores a description under Core's
 * "event.error_description". A constant's name never equals its key, so code must call getValue()
 * and not name().
 */
package com.adobe.creativesdk.foundation.adobeinternal.analytics;

/**
 * Names of the properties and types of the SDK's analytics (ETS) events.
 */
public class AdobeAnalyticsEventParams {

    /**
     * Property keys under the "event." prefix, the ones that describe the event itself and its
     * error.
     */
    public enum Core {
        AdobeEventPropertyType("event.type"),
        AdobeEventPropertySubCategory("event.subcategory"),
        AdobeEventPropertySubType("event.subtype"),
        AdobeEventPropertyValue("event.value"),
        AdobeEventPropertyWorkflow("event.workflow"),
        AdobeEventPropertyError("event.error"),
        AdobeEventPropertyErrorCode("event.error_code"),
        AdobeEventPropertyErrorType("event.error_type"),
        AdobeEventPropertyErrorDescription("event.error_description"),
        ADOBE_EVENT_PROPERTY_DESCRIPTION("event.description");

        /**
         * The key string sent with the event, which differs from the constant's name.
         */
        private final String value;

        Core(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Property keys under the "ui." prefix.
     */
    public enum UI {
        AdobeEventPropertyUiViewType("ui.view_type");

        private final String value;

        UI(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Property keys under the "content." prefix.
     */
    public enum Content {
        AdobeEventPropertyContentId("content.id");

        private final String value;

        Content(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Property keys under the "source." prefix, naming the component that sent the event.
     */
    public enum Environment {
        AdobeEventPropertyComponentName("source.name"),
        AdobeEventPropertyComponentVersion("source.version");

        private final String value;

        Environment(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The event types; each value is what an event's constructor gets as its type.
     */
    public enum Type {
        AdobeEventTypeAppLogin("login"),
        ADOBE_EVENT_TYPE_GUEST_TOKEN_ERROR("guest_token_error"),
        ADOBE_EVENT_TYPE_CIRCUIT_BREAKER_ERROR("circuit_breaker_error"),
        ADOBE_EVENT_TYPE_NETWORK_LAYER_ERROR("network_layer_error"),
        ADOBE_EVENT_TYPE_TOKEN_LEAK_ERROR("token_leak_error"),
        ADOBE_EVENT_TYPE_TOKEN_LEAK_INFO("token_leak_info"),
        ADOBE_EVENT_TYPE_ACCESS_PLATFORM("access_platform");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}

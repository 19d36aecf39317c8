/*
 * Holds the options for an access profile request: the requested sections and two inclusion flags.
 * They are fixed once build is called on the nested QueryParamsBuilder, which is the only way to
 * create an instance because the constructor is private.
 */
package com.adobe.creativesdk.foundation.adobeinternal.ngl;

import java.util.Set;

public class AdobeAccessProfileQueryParams {
    /**
     * Null unless the builder's includeSections was called; the caller's Set reference is stored
     * as is.
     */
    private final Set<IncludeSection> includeSections;
    private final boolean includeInactiveAis;
    private final boolean includeDisabledFis;

    public enum IncludeSection  {
        NONE,
        USER_PROFILE,
        RELATIONSHIP_PROFILE;
    }

    private AdobeAccessProfileQueryParams(Set<IncludeSection> includeSections, boolean includeInactiveAis,
                                          boolean includeDisabledFis) {
        this.includeSections = includeSections;
        this.includeInactiveAis = includeInactiveAis;
        this.includeDisabledFis = includeDisabledFis;
    }

    public Set<IncludeSection> getIncludeSections() {
        return includeSections;
    }

    public boolean shouldIncludeInactiveAis() {
        return includeInactiveAis;
    }

    public boolean shouldIncludeDisabledFis() {
        return includeDisabledFis;
    }

    /**
     * Begins with null sections and both flags false; each setter replaces one field and returns
     * the builder, so calls can be chained in any order and a repeated call keeps the last value.
     */
    public static class QueryParamsBuilder {
        private Set<IncludeSection> includeSections = null;
        private boolean includeInactiveAis = false;
        private boolean includeDisabledFis = false;

        public QueryParamsBuilder includeSections(Set<IncludeSection> includeSections) {
            this.includeSections = includeSections;
            return this;
        }

        public QueryParamsBuilder includeInactiveAis(boolean includeInactiveAis) {
            this.includeInactiveAis = includeInactiveAis;
            return this;
        }

        public QueryParamsBuilder includeDisabledFis(boolean includeDisabledFis) {
            this.includeDisabledFis = includeDisabledFis;
            return this;
        }

        public AdobeAccessProfileQueryParams build() {
            return new AdobeAccessProfileQueryParams(includeSections, includeInactiveAis, includeDisabledFis);
        }
    }
}

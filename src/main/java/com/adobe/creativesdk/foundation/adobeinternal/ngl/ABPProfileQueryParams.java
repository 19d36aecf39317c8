/*
 * Holds the options for an ABP profile request in final fields that can only be set through the
 * nested QueryParamsBuilder, because the constructor is private. A caller chains the builder's
 * setters in any order, each returning the same builder, then calls build, which passes the
 * builder's current values into a new instance. The getters hand those values back unchanged, and
 * no value is checked on the way in.
 */
package com.adobe.creativesdk.foundation.adobeinternal.ngl;

import java.util.Set;

public class ABPProfileQueryParams {
    /**
     * Null when the builder's includeSections is never called; the Set is kept as the same
     * reference the caller passed, not a copy.
     */
    private final Set<IncludeSection> includeSections;
    private final boolean includeInactiveSubscriptions;
    private final boolean includeDisabledFis;
    private final boolean includeDerivedAttributes;
    /**
     * Both afterIndex and limit take any int without a range check; an instance built without
     * withAfterIndex or withLimit holds the builder's starting value of -1.
     */
    private final int afterIndex;
    private final int limit;

    public enum IncludeSection  {
        NONE,
        CONTRACT_DETAILS,
        APP_STORE_DETAILS,
        OFFER_DETAILS,
        PRODUCT_ARRANGEMENTS,
        FULFILLABLE_ITEMS;
    }

    private ABPProfileQueryParams(Set<IncludeSection> includeSections, boolean includeInactiveSubscriptions,
                                  boolean includeDisabledFis, boolean includeDerivedAttributes,
                                  int afterIndex, int limit) {
        this.includeSections = includeSections;
        this.includeInactiveSubscriptions = includeInactiveSubscriptions;
        this.includeDisabledFis = includeDisabledFis;
        this.includeDerivedAttributes = includeDerivedAttributes;
        this.afterIndex = afterIndex;
        this.limit = limit;
    }

    public Set<IncludeSection> getIncludeSections() {
        return includeSections;
    }

    public boolean shouldIncludeInactiveSubscriptions() {
        return includeInactiveSubscriptions;
    }

    public boolean shouldIncludeDisabledFis() {
        return includeDisabledFis;
    }

    public boolean shouldIncludeDerivedAttributes() {
        return includeDerivedAttributes;
    }

    public int getAfterIndex() {
        return afterIndex;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Starts from null sections, false flags and -1 for both numbers; each setter overwrites one
     * field, so calling one twice keeps the last value, and the same builder can go on to build
     * further instances.
     */
    public static class QueryParamsBuilder {
        private Set<IncludeSection> includeSections = null;
        private boolean includeInactiveSubscriptions = false;
        private boolean includeDisabledFis = false;
        private boolean includeDerivedAttributes = false;
        private int afterIndex = -1;
        private int limit = -1;

        public QueryParamsBuilder includeSections(Set<IncludeSection> includeSections) {
            this.includeSections = includeSections;
            return this;
        }

        public QueryParamsBuilder includeInactiveSubscriptions(boolean includeInactiveSubscriptions) {
            this.includeInactiveSubscriptions = includeInactiveSubscriptions;
            return this;
        }

        public QueryParamsBuilder includeDisabledFis(boolean includeDisabledFis) {
            this.includeDisabledFis = includeDisabledFis;
            return this;
        }

        public QueryParamsBuilder includeDerivedAttributes(boolean includeDerivedAttributes) {
            this.includeDerivedAttributes = includeDerivedAttributes;
            return this;
        }

        public QueryParamsBuilder withAfterIndex(int afterIndex) {
            this.afterIndex = afterIndex;
            return this;
        }

        public QueryParamsBuilder withLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public ABPProfileQueryParams build() {
            return new ABPProfileQueryParams(includeSections, includeInactiveSubscriptions, includeDisabledFis, includeDerivedAttributes, afterIndex, limit);
        }
    }
}

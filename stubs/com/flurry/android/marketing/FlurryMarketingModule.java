// Stand-in for the push-marketing SDK's module: it carries its options to the agent.
package com.flurry.android.marketing;

/**
 * Marketing module handed to the agent builder; the agent starts messaging with its options.
 */
public class FlurryMarketingModule {
    private final FlurryMarketingOptions options;

    public FlurryMarketingModule(FlurryMarketingOptions options) {
        this.options = options;
    }

    public FlurryMarketingOptions getOptions() {
        return options;
    }
}

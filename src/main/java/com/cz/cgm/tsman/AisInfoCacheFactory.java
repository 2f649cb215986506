/*
 * Creates one AisInfoCache with the factory and returns that same instance on every call.
 */
package com.cz.cgm.tsman;

public class AisInfoCacheFactory {
    private final AisInfoCache aisInfoCache = new AisInfoCache();

    public AisInfoCache getAisInfoCache() {
        return aisInfoCache;
    }
}

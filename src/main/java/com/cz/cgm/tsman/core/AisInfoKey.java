/*
 * Equality key for an AIS: two keys match when both type and URL are equal, nulls included, and
 * equal keys get equal hash codes, so it serves as a map key.
 */
package com.cz.cgm.tsman.core;

import java.util.Objects;

/**
 * Identity of an AIS: its type and URL.
 */
public class AisInfoKey {
    private final String aisType;
    private final String aisUrl;

    public AisInfoKey(String aisType, String aisUrl) {
        this.aisType = aisType;
        this.aisUrl = aisUrl;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AisInfoKey && Objects.equals(aisType, ((AisInfoKey) o).aisType) && Objects.equals(aisUrl, ((AisInfoKey) o).aisUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(aisType, aisUrl);
    }
}

// Stand-in for the outside token library: the tenant a token was issued to.
package cz.cgm.nevil.token.dto;

import java.util.Collection;

public class TenantPayload {
    private final String sapId;
    private final Collection<ModulePayload> modules;

    public TenantPayload(String sapId, Collection<ModulePayload> modules) {
        this.sapId = sapId;
        this.modules = modules;
    }

    public String getSapId() {
        return sapId;
    }

    public Collection<ModulePayload> getModules() {
        return modules;
    }
}

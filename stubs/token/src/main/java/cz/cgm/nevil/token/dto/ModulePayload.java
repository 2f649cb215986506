// Stand-in for the outside token library: a module licensed to a tenant.
package cz.cgm.nevil.token.dto;

public class ModulePayload {
    private final String code;

    public ModulePayload(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

// Stand-in for the outside token library: the payload of a token.
package cz.cgm.nevil.token.dto;

import java.time.LocalDateTime;

public class TokenPayload {
    private final LocalDateTime expiresAt;
    private final TenantPayload tenant;

    public TokenPayload(LocalDateTime expiresAt, TenantPayload tenant) {
        this.expiresAt = expiresAt;
        this.tenant = tenant;
    }

    public LocalDateTime getExpiresAt() {
        return expiresAt;
    }

    public TenantPayload getTenant() {
        return tenant;
    }
}

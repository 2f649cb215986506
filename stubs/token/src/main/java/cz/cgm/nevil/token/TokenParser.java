// Stand-in for the outside token library: reads the payload of a token (a JWT) without verifying it;
// the decoding is done by com.auth0:java-jwt.
package cz.cgm.nevil.token;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;

import cz.cgm.nevil.token.dto.ModulePayload;
import cz.cgm.nevil.token.dto.TenantPayload;
import cz.cgm.nevil.token.dto.TokenPayload;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TokenParser {
    public static TokenPayload parse(String token) {
        DecodedJWT jwt = JWT.decode(token);
        Map<String, Object> tenant = jwt.getClaim("tenant").asMap();
        List<ModulePayload> modules = new ArrayList<>();
        for (Object module : (List<?>) tenant.get("modules")) {
            modules.add(new ModulePayload((String) ((Map<?, ?>) module).get("code")));
        }
        LocalDateTime expiresAt = LocalDateTime.ofInstant(jwt.getExpiresAtAsInstant(), ZoneId.systemDefault());
        return new TokenPayload(expiresAt, new TenantPayload((String) tenant.get("sapId"), modules));
    }
}

/*
 * Posts the AIS data to the NCC URL, read from the configuration on every call, and returns the
 * response body as the token.
 */
package com.cz.cgm.tsman.ncc;

import com.cz.cgm.tsman.common.Configuration;

import org.springframework.web.client.RestTemplate;

/**
 * Client of the NCC token service.
 */
public class NccService {
    /**
     * The AIS's token; newToken asks NCC to issue a new one instead of the one it holds. A refusal
     * throws.
     */
    public String getToken(NccAisInfo nccAisInfo, boolean newToken) {
        return new RestTemplate().postForObject(Configuration.getNccUrl() + "?newToken={newToken}", nccAisInfo, String.class, newToken);
    }
}

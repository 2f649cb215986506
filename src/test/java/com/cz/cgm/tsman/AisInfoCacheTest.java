/*
 * Tests AisInfoCache through its public calls: validation and partial updates, keeping entries
 * across a close and a new start, and token refresh against StandInServers. Each test points
 * cgmtsman.home at a fresh temporary folder, so settings and logs are written there.
 */
package com.cz.cgm.tsman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.auth0.jwt.JWT;
import com.cz.cgm.tsman.common.AppConfig;
import com.cz.cgm.tsman.common.Utils;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.StandInServers;

public class AisInfoCacheTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    private final AisInfoCache cache = new AisInfoCache();

    @Before
    public void setHome() {
        // Configuration reads the property on every call, so setting it here redirects all paths
        // for the test.
        System.setProperty("cgmtsman.home", home.getRoot().getPath());
    }

    @Test
    public void updateOverwritesOnlyGivenFieldsAndKeyWithSerial() {
        // An empty aisType is rejected with code 1 and a null aisUrl with code 2.
        assertEquals(1, cache.updateAisInfo(new AisInfo("", "u", "K", "S", "L")).getStatusCode());
        assertEquals(2, cache.updateAisInfo(new AisInfo("A", null, "K", "S", "L")).getStatusCode());
        cache.updateAisInfo(new AisInfo("A", "u", "K", "S", "L"));
        // Without a serial the key stays K and only the client id changes; the next update, with
        // an empty client id, keeps L2 while key and serial change together.
        cache.updateAisInfo(new AisInfo("A", "u", "K2", "", "L2"));
        AisInfo aisInfo = cache.getAisInfo("A", "u");
        assertEquals(List.of("K", "S", "L2"), List.of(aisInfo.getAswKey(), aisInfo.getAswSerial(), aisInfo.getLsmClid()));
        cache.updateAisInfo(new AisInfo("A", "u", "K2", "S2", ""));
        // The instance fetched before the update shows the new values, so updates change the
        // stored entry in place.
        assertEquals(List.of("K2", "S2", "L2"), List.of(aisInfo.getAswKey(), aisInfo.getAswSerial(), aisInfo.getLsmClid()));
        aisInfo.setToken("T");
        // The list's entry for the same A and u lacks the token, so getAisInfoList hands out
        // objects apart from the one getAisInfo returned.
        assertNull(cache.getAisInfoList().get(0).getToken());
        assertNull(cache.getAisInfo("A", "other"));
        // these two pairs have equal hash codes
        cache.updateAisInfo(new AisInfo("A", "http://host:8081", "K", "S", "L"));
        cache.updateAisInfo(new AisInfo("B", "http://host:8071", "K2", "S2", "L2"));
        // Colliding hash codes still give separate entries, and the lookup finds the right one.
        assertEquals(3, cache.getAisInfoList().size());
        assertEquals("K", cache.getAisInfo("A", "http://host:8081").getAswKey());
    }

    @Test
    public void closeSavesTheAisEntriesForTheNextStart() {
        // The first instance saves the entry on close; the second loads it and saves again, so the
        // check covers a full restart.
        CgmTSManMain main = new CgmTSManMain(Map::of);
        main.updateAisInfo(new AisInfo("A", "u", "K", "S", "L"));
        main.close();
        new CgmTSManMain(Map::of).close();
        AisInfo saved = new AppConfig().getAisInfoList().get(0);
        assertEquals(List.of("A", "u", "K", "S", "L"), List.of(saved.getAisType(), saved.getAisUrl(), saved.getAswKey(), saved.getAswSerial(), saved.getLsmClid()));
    }

    private String refreshedToken(String aswKey, int tokenMinutes) throws Exception {
        // Set before the servers are created; the NCC URL then points at the address they report.
        System.setProperty("stubs.tokenMinutes", String.valueOf(tokenMinutes));
        StandInServers servers = new StandInServers(0);
        System.setProperty("cgmtsman.nccUrl", servers.getUrl() + "/ncc/token");
        try {
            AisInfoCache cache = new AisInfoCache();
            cache.updateAisInfo(new AisInfo("A", "u", aswKey, "S", "L"));
            cache.refreshToken("A", "u");
            return cache.getAisInfo("A", "u").getToken();
        } finally {
            servers.stop();
            System.clearProperty("stubs.tokenMinutes");
        }
    }

    @Test
    public void refreshTokenKeepsOnlyTokensWithQtsAndRefetchesShortOnes() throws Exception {
        String token = refreshedToken("K", 120);
        // With 120 minutes the first token is kept: id 1 and SAP id SAP001.
        assertEquals("SAP001", Utils.deriveSapId(token));
        assertEquals("1", JWT.decode(token).getId());
        // a token expiring within the hour is fetched again, with the flag for a new one
        assertEquals("2", JWT.decode(refreshedToken("K", 30)).getId());
        assertNull(refreshedToken("K2", 120));
        assertNull(refreshedToken("UNKNOWN", 120));
    }
}

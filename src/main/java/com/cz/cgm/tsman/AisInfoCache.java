/*
 * Keeps one AisInfo per AIS type/URL pair in a concurrent map and merges later updates into the
 * stored entry field by field instead of replacing it. Callers add or merge entries through
 * updateAisInfo, read a single entry or a list of copies, and call refreshToken to fetch a new
 * token from NccService when the cached one is missing or expires within 60 minutes. A token is
 * stored only if its tenant lists a "QTS" module. close empties the map, and toString reports the
 * creation time and the size.
 */
package com.cz.cgm.tsman;

import com.cz.cgm.tsman.core.AisInfoKey;
import com.cz.cgm.tsman.ncc.NccAisInfo;
import com.cz.cgm.tsman.ncc.NccService;

import cz.cgm.nevil.token.TokenParser;
import cz.cgm.nevil.token.dto.ModulePayload;
import cz.cgm.nevil.token.dto.TenantPayload;
import cz.cgm.nevil.token.dto.TokenPayload;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache of AisInfo entries per AIS type and URL, stored under an AisInfoKey.
 */
public class AisInfoCache extends ConcurrentHashMap<AisInfoKey, AisInfo>
{
    private final Logger logger = LoggerFactory.getLogger(AisInfoCache.class);

    public AisInfoCache()
    {
    }

    /**
     * Set when the cache is built and read only by toString.
     */
    private LocalDateTime starting = LocalDateTime.now();

    public void close()
    {
        logger.info(String.format("+close"));

        this.clear();

        logger.info(String.format("-close"));
    }

    /**
     * Every lookup and insert goes through this key, so equal type/URL pairs always land on the
     * same entry.
     */
    private AisInfoKey getAisInfoCacheKey(String aisType, String aisUrl)
    {
        return new AisInfoKey(aisType, aisUrl);
    }

    public AisInfo getAisInfo(String aisType, String aisUrl)
    {
        logger.info(String.format("+getAisInfo"));

        AisInfo result = super.get(getAisInfoCacheKey(aisType, aisUrl));

        logger.info(String.format("-getAisInfo"));

        return result;
    }

    public MsgStatus updateAisInfo(List<AisInfo> listAisInfo)
    {
        // Each item is merged on its own and its status is discarded, so a rejected item does not
        // stop the rest and the result is OK even for an empty list.
        for(AisInfo item : listAisInfo)
        {
            updateAisInfo(item);
        }

        return MsgStatus.createOK();
    }

    public List<AisInfo> getAisInfoList()
    {
        logger.info(String.format("+getAisInfoList"));

        List<AisInfo> result = new ArrayList<>();

        Iterator<AisInfo> iterator = super.values().iterator();
        while (iterator.hasNext())
        {
            AisInfo aisInfo = iterator.next();
            // The copies carry type, URL, key, serial and CLID but no token, and they are new
            // objects, so editing the returned list leaves the cached entries unchanged.
            result.add(new AisInfo(aisInfo.getAisType(), aisInfo.getAisUrl(), aisInfo.getAswKey(), aisInfo.getAswSerial(), aisInfo.getLsmClid()));
        }

        logger.info(String.format("-getAisInfoList"));

        return result;
    }

    public MsgStatus updateAisInfo(AisInfo aisInfo)
    {
        logger.info(String.format("+updateAisInfo"));

        // Type and URL form the key, so both must be non-empty before anything is stored.
        if ((aisInfo.getAisType() == null) || (aisInfo.getAisType().isEmpty()))
        {
            return MsgStatus.createErr(MsgStatus.ERR_CODE.AISTYPE_REQUIRED);
        }

        if ((aisInfo.getAisUrl() == null) || (aisInfo.getAisUrl().isEmpty()))
        {
            return MsgStatus.createErr(MsgStatus.ERR_CODE.AISURL_REQUIRED);
        }

        // For a new pair the given object itself becomes the entry; for a known pair the stored
        // object stays and only selected fields are copied into it below.
        AisInfo aisInfoOld = super.putIfAbsent(getAisInfoCacheKey(aisInfo.getAisType(), aisInfo.getAisUrl()), aisInfo);

        if (aisInfoOld != null)
        {
            // Key and serial are copied only as a pair: a non-empty key with an empty serial
            // leaves both old values in place.
            if (
                   (aisInfo.getAswKey() != null)
                && (aisInfo.getAswKey().length() > 0)
                && (aisInfo.getAswSerial() != null)
                && (aisInfo.getAswSerial().length() > 0)
               )
            {
                aisInfoOld.setAswKey(aisInfo.getAswKey());
                aisInfoOld.setAswSerial(aisInfo.getAswSerial());
            }

            if ((aisInfo.getLsmClid() != null)
                    && (aisInfo.getLsmClid().length() > 0))
            {
                aisInfoOld.setLsmClid(aisInfo.getLsmClid());
            }

            // An empty or null token never clears a stored one.
            if ((aisInfo.getToken() != null)
                    && (aisInfo.getToken().length() > 0))
            {
                aisInfoOld.setToken(aisInfo.getToken());
            }
        }

        logger.info(String.format("-updateAisInfo"));

        return MsgStatus.createOK();
    }

    public void refreshToken(String aisType, String aisUrl)
    {
        logger.info(String.format("+refreshToken|%s|%s", aisType, aisUrl));

        AisInfo aisInfo = super.get(getAisInfoCacheKey(aisType, aisUrl));

        if (aisInfo != null)
        {
            String tokenOld = aisInfo.getToken();
            try
            {
                boolean loadNewToken = true;
                // For example, at 10:00 the limit is 11:00, so a token expiring at 10:45 is
                // reloaded and one expiring at 11:30 is kept.
                LocalDateTime expirationAtLimit = LocalDateTime.now().plusMinutes(60);
                // With no cached token, loadNewToken stays true and a token is always requested.
                if (tokenOld != null)
                {
                    // a cached token is replaced once it expires within the limit
                    TokenPayload tokenPayload = TokenParser.parse(tokenOld);
                    LocalDateTime expiresAt = tokenPayload.getExpiresAt();
                    loadNewToken = expiresAt.isBefore(expirationAtLimit);
                }

                if (loadNewToken)
                {
                    NccAisInfo nccAisInfo = new NccAisInfo(aisInfo.getAisType(), aisInfo.getAisUrl(), aisInfo.getAswKey(), aisInfo.getAswSerial(), aisInfo.getLsmClid());
                    String tokenNew = (new NccService()).getToken(nccAisInfo, false);
                    logger.info(String.format("+refreshToken->NccServiceGetToken|%s", false));
                    TokenPayload tokenPayload = TokenParser.parse(tokenNew);
                    TenantPayload tenantPayload = tokenPayload.getTenant();
                    LocalDateTime expiresAt = tokenPayload.getExpiresAt();

                    // If the first token already expires within the limit, a second request is
                    // made with the flag set to true; that second token's expiry is not checked
                    // again.
                    if (expiresAt.isBefore(expirationAtLimit))
                    {
                        tokenNew = (new NccService()).getToken(nccAisInfo, true);
                        logger.info(String.format("+refreshToken->NccServiceGetToken|%s", true));
                        tokenPayload = TokenParser.parse(tokenNew);
                        tenantPayload = tokenPayload.getTenant();
                    }

                    Collection<ModulePayload> modules = tenantPayload.getModules();
                    Boolean booContainsQTS = modules.stream().filter(m->m.getCode().equals("QTS")).findFirst().isPresent();

                    // Without a "QTS" module the new token is dropped and the old one stays
                    // cached.
                    if (booContainsQTS)
                    {
                        aisInfo.setToken(tokenNew);
                    }
                }
            }
            catch(Exception e)
            {
                // Any failure in parsing or in the service calls leaves the cached token as it was
                // and is only logged.
                logger.error(String.format("refreshToken->Exception|%s", e.toString()));
            }
        }

        logger.info(String.format("-refreshToken"));
    }

    @Override
    public String toString()
    {
        String result = this.getClass().getName();
        result += " | " + String.format("starting: %s", starting);
        result += " | " + String.format("size: %s", super.size());
        return result;
    }
}

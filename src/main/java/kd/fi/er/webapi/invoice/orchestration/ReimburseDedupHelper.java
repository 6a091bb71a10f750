/*
 * Deduplicates repeated billingPoolToReimburse calls per tenant, user and entity in a distributed
 * cache that holds three keys: a cooldown marker, an in-flight marker and a stored result.
 * checkAndMarkCooldown runs first and always writes the cooldown marker. If that marker already
 * existed, it replays the stored result, reports that an earlier call is still processing, or
 * rejects the call as a duplicate. markInflight and clearInflight bracket the actual work, and
 * cacheSlowResult stores an outcome as JSON so that a retry inside the cooldown window receives
 * the real result. Every method reads user and tenant from RequestContext, so each must run where
 * that context is set.
 */
package kd.fi.er.webapi.invoice.orchestration;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseResultDTO;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 单次 billingPoolToReimburse 请求去重 helper.
 * <p>
 * <ul>
 *   <li>{@link #checkAndMarkCooldown(String, CustomApiResult)}：冷却检查，命中则返回 {@code true} 并由调用方 return；</li>
 *   <li>{@link #markInflight(String)} / {@link #clearInflight(String)}：标记 / 清理处理中状态；</li>
 *   <li>{@link #cacheSlowResult(String, BillingPoolReimburseResultDTO)}：慢请求完成写结果缓存，供后续重试直接返回。</li>
 * </ul>
 * 所有方法内部从 {@link RequestContext} 取 userId / tenantId，构造按租户隔离的 region。
 */
public class ReimburseDedupHelper implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(ReimburseDedupHelper.class);

    /** 分布式缓存 region 前缀，拼接 tenantId 隔离不同租户 */
    private static final String DEDUP_CACHE_REGION_PREFIX = "er_openapi_dedup";

    /** 默认冷却时长（秒），可通过系统参数 er_openapi_pool_reimburse_cooldown_seconds 覆盖 */
    private static final int DEFAULT_COOLDOWN_SECONDS = 300;

    /** 系统参数键：冷却时长（秒）；未配置或非法则使用 {@link #DEFAULT_COOLDOWN_SECONDS} */
    private static final String CONFIG_KEY_COOLDOWN = "er_openapi_pool_reimburse_cooldown_seconds";

    /** 错误码：冷却窗口内的重复请求被拒绝（无缓存结果且无处理中请求时返回） */
    public static final String ERROR_CODE_DUPLICATE = "DUPLICATE_REIMBURSE_REJECTED";

    /** 错误码：前一次 reimburse 正在处理中（in-flight） */
    public static final String ERROR_CODE_PROCESSING = "REIMBURSE_PROCESSING";

    /** 慢请求判定阈值（毫秒） */
    public static final long SLOW_EXECUTION_THRESHOLD_MS = 55_000L;

    /**
     * Result and in-flight entries live 600 seconds whatever the configured cooldown is. Because
     * the stored result is read only when the cooldown marker exists, with the default 300-second
     * cooldown a result is replayed only while that marker is also alive.
     */
    private static final int RESULT_CACHE_TTL_SECONDS = 600;
    private static final int INFLIGHT_TTL_SECONDS = 600;

    /**
     * 冷却检查。命中则填充 {@code result}（可能是缓存的真实结果、处理中提示或 DUPLICATE 拒绝）
     * 并返回 {@code true}，调用方应直接 return 该 result。
     *
     * @return true 表示请求已被拦截/回放，调用方应提前返回
     */
    public boolean checkAndMarkCooldown(String entityNumber, CustomApiResult<BillingPoolReimburseResultDTO> result) {
        // Unlike the other public methods, this one has no catch around context or cache access,
        // so a failure here propagates to the caller instead of being logged.
        RequestContext ctx = RequestContext.get();
        long userId = ctx.getCurrUserId();
        String tenantId = ctx.getTenantId();
        int cooldownSeconds = resolveCooldownSeconds();
        String region = DEDUP_CACHE_REGION_PREFIX + "_" + tenantId;
        // A null entity becomes the empty string, so all null-entity calls from the same user
        // share one set of keys.
        String safeEntity = entityNumber == null ? "" : entityNumber;
        // For user 42 and entity "BILL", the three keys are "billingPoolToReimburse:42:BILL",
        // "billingPoolToReimburse:result:42:BILL" and "billingPoolToReimburse:inflight:42:BILL".
        // The tenant is separated by the region, not by the key.
        String cacheKey = "billingPoolToReimburse:" + userId + ":" + safeEntity;
        String resultCacheKey = "billingPoolToReimburse:result:" + userId + ":" + safeEntity;
        String inflightKey = "billingPoolToReimburse:inflight:" + userId + ":" + safeEntity;

        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region);
        // The presence check must come before the put, because the put always recreates the
        // marker. Each call therefore restarts the window: with a 300-second cooldown, a client
        // retrying every 200 seconds is treated as a duplicate every time. Check and put run as
        // one step, so of two concurrent calls on this node only the first passes.
        boolean duplicate;
        synchronized (ReimburseDedupHelper.class) {
            duplicate = cache.contains(cacheKey);
            cache.put(cacheKey, String.valueOf(System.currentTimeMillis()), cooldownSeconds, TimeUnit.SECONDS);
        }
        if (duplicate) {
            // Only duplicates look for a stored result; a missing or empty value skips straight to
            // the in-flight check.
            String cachedJson = (String) cache.get(resultCacheKey);
            if (StringUtils.isNotEmpty(cachedJson)) {
                try {
                    BillingPoolReimburseResultDTO cachedDto
                        = JSON.parseObject(cachedJson, BillingPoolReimburseResultDTO.class);
                    result.setData(cachedDto);
                    // A true success flag maps to code "0000" with message "success". A false or
                    // null flag maps to "9999" and carries the DTO's own message.
                    result.setErrorCode(Boolean.TRUE.equals(cachedDto.getSuccess()) ? "0000" : "9999");
                    result.setStatus(Boolean.TRUE.equals(cachedDto.getSuccess()));
                    result.setMessage(Boolean.TRUE.equals(cachedDto.getSuccess()) ? "success" : cachedDto.getMessage());
                    logger.info(
                        "return cached slow billingPoolToReimburse result for retry: tenant={}, userId={}, entity={}", tenantId,
                        userId, entityNumber);
                    return true;
                }
                catch (Exception e) {
                    // A stored value that fails to parse is only logged, so the request continues
                    // to the in-flight and duplicate checks instead of failing.
                    logger.warn("parse cached reimburse result failed, fall through", e);
                }
            }
            // A stored result takes priority over the in-flight marker, so once cacheSlowResult
            // has run, retries get the real result even while an in-flight marker is still
            // present.
            if (cache.contains(inflightKey)) {
                logger.info("billingPoolToReimburse still in-flight, ask retry later: tenant={}, userId={}, entity={}",
                    tenantId, userId, entityNumber);
                result.setErrorCode(ERROR_CODE_PROCESSING);
                result.setStatus(false);
                result.setMessage("Previous billingPoolToReimburse request is still being processed. "
                    + "Please wait a few seconds and retry; the result will be returned once it finishes.");
                return true;
            }
            // Reached when the cooldown marker existed but neither a stored result nor an
            // in-flight marker is present.
            logger.info("reject duplicate billingPoolToReimburse: tenant={}, userId={}, entity={}, cooldown={}s",
                tenantId, userId, entityNumber, cooldownSeconds);
            result.setErrorCode(ERROR_CODE_DUPLICATE);
            result.setStatus(false);
            result.setMessage("Duplicate billingPoolToReimburse request detected within " + cooldownSeconds
                + " seconds. The previous request has finished too quickly to be cached; "
                + "if a new bill is truly needed, retry later.");
            return true;
        }
        // A first call inside the window returns false so the caller proceeds; its cooldown marker
        // has already been written above.
        return false;
    }

    /** 标记 in-flight。 */
    public void markInflight(String entityNumber) {
        // Failures are logged and swallowed so that bookkeeping never aborts the caller. If
        // marking fails, retries see no in-flight marker and get the duplicate rejection instead
        // of the processing notice.
        try {
            RequestContext ctx = RequestContext.get();
            long userId = ctx.getCurrUserId();
            String tenantId = ctx.getTenantId();
            String region = DEDUP_CACHE_REGION_PREFIX + "_" + tenantId;
            String inflightKey
                = "billingPoolToReimburse:inflight:" + userId + ":" + (entityNumber == null ? "" : entityNumber);
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region);
            // The 600-second TTL bounds how long a marker that is never cleared keeps retries
            // receiving REIMBURSE_PROCESSING.
            cache.put(inflightKey, String.valueOf(System.currentTimeMillis()), INFLIGHT_TTL_SECONDS, TimeUnit.SECONDS);
        }
        catch (Exception e) {
            logger.warn("mark inflight failed", e);
        }
    }

    /** 清理 in-flight。 */
    public void clearInflight(String entityNumber) {
        try {
            RequestContext ctx = RequestContext.get();
            long userId = ctx.getCurrUserId();
            String tenantId = ctx.getTenantId();
            String region = DEDUP_CACHE_REGION_PREFIX + "_" + tenantId;
            String inflightKey
                = "billingPoolToReimburse:inflight:" + userId + ":" + (entityNumber == null ? "" : entityNumber);
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region);
            // Only the in-flight key is removed; the cooldown marker and any stored result stay
            // until they expire.
            cache.remove(inflightKey);
        }
        catch (Exception e) {
            logger.warn("clear inflight failed", e);
        }
    }

    /** 慢请求结果写回缓存，TTL 为 {@link #RESULT_CACHE_TTL_SECONDS}。 */
    public void cacheSlowResult(String entityNumber, BillingPoolReimburseResultDTO dto) {
        try {
            RequestContext ctx = RequestContext.get();
            long userId = ctx.getCurrUserId();
            String tenantId = ctx.getTenantId();
            String region = DEDUP_CACHE_REGION_PREFIX + "_" + tenantId;
            String resultCacheKey
                = "billingPoolToReimburse:result:" + userId + ":" + (entityNumber == null ? "" : entityNumber);
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region);
            // The key must match resultCacheKey in checkAndMarkCooldown, which parses this JSON
            // back into BillingPoolReimburseResultDTO.
            cache.put(resultCacheKey, JSON.toJSONString(dto), RESULT_CACHE_TTL_SECONDS, TimeUnit.SECONDS);
            logger.info("cached slow reimburse result: tenant={}, userId={}, entity={}, ttl={}s", tenantId, userId,
                entityNumber, RESULT_CACHE_TTL_SECONDS);
        }
        catch (Exception e) {
            logger.warn("cache slow reimburse result failed", e);
        }
    }

    /**
     * For example, an empty config gives 300, " 120 " gives 120 after trimming, "0" or "-5" gives
     * 300, and "abc" gives 300 with a warning.
     */
    private int resolveCooldownSeconds() {
        String configValue = ErStdConfig.get(CONFIG_KEY_COOLDOWN);
        if (StringUtils.isEmpty(configValue)) {
            return DEFAULT_COOLDOWN_SECONDS;
        }
        try {
            int parsed = Integer.parseInt(configValue.trim());
            return parsed > 0 ? parsed : DEFAULT_COOLDOWN_SECONDS;
        }
        catch (NumberFormatException e) {
            logger.warn("invalid {}={}, fallback to default {}s", CONFIG_KEY_COOLDOWN, configValue,
                DEFAULT_COOLDOWN_SECONDS);
            return DEFAULT_COOLDOWN_SECONDS;
        }
    }

}

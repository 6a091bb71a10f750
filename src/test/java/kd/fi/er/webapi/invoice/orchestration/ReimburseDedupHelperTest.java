/*
 * Checks the helper's per-entity repeat guard. checkAndMarkCooldown returns true to let a call go
 * ahead and otherwise writes a refusal or a replayed result into the result it was given. The
 * first call starts a cooldown, and the inflight mark and the cached slow result change what a
 * repeat gets back. Each entity key ends in System.nanoTime so marks from other tests or earlier
 * loop rounds cannot collide.
 */
package kd.fi.er.webapi.invoice.orchestration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.TestData;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseResultDTO;

class ReimburseDedupHelperTest {
    private final ReimburseDedupHelper helper = new ReimburseDedupHelper();

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    private CustomApiResult<BillingPoolReimburseResultDTO> call(String entity) {
        CustomApiResult<BillingPoolReimburseResultDTO> result = new CustomApiResult<>();
        result.setStatus(true);
        // A call allowed to go ahead shows as null here; otherwise the returned result holds
        // whatever the helper wrote into it.
        return helper.checkAndMarkCooldown(entity, result) ? result : null;
    }

    @Test
    void firstPassesRepeatIsRejectedInFlightIsProcessingAndSlowResultReplays() {
        String entity = "er_dailyreimbursebill#" + System.nanoTime();
        // The first call passes and starts the cooldown, and the same key at once is refused as a
        // duplicate.
        assertEquals(null, call(entity));
        assertEquals(ReimburseDedupHelper.ERROR_CODE_DUPLICATE, call(entity).getErrorCode());
        helper.markInflight(entity);
        // While the entity is marked inflight, a repeat is answered as still processing instead of
        // duplicate.
        assertEquals(ReimburseDedupHelper.ERROR_CODE_PROCESSING, call(entity).getErrorCode());
        helper.clearInflight(entity);
        BillingPoolReimburseResultDTO dto = new BillingPoolReimburseResultDTO();
        dto.setSuccess(true);
        dto.setBillNo("BX-1");
        // Once a slow call's result is cached, a repeat replays it with status true, code 0000 and
        // the cached bill number.
        helper.cacheSlowResult(entity, dto);
        CustomApiResult<BillingPoolReimburseResultDTO> replay = call(entity);
        assertTrue(replay.getStatus());
        assertEquals("0000", replay.getErrorCode());
        assertEquals("BX-1", replay.getData().getBillNo());
    }

    @Test
    void cooldownSettingFallsBackTo300WhenBlankInvalidOrNotPositive() {
        // Each pair is the configured value and the seconds expected in the refusal message:
        // blank, non-numeric, zero and negative values fall back to 300, and " 120 " is trimmed
        // and used.
        String[][] cases = {{"", "300"}, {"abc", "300"}, {"0", "300"}, {"-5", "300"}, {" 120 ", "120"}};
        for (String[] c : cases) {
            // Reset in each round so the previous round's config value and cooldown marks do not
            // carry over.
            TestData.reset();
            TestData.config("er_openapi_pool_reimburse_cooldown_seconds", c[0]);
            String entity = "er_tripreimbursebill#" + System.nanoTime();
            call(entity);
            CustomApiResult<BillingPoolReimburseResultDTO> repeat = call(entity);
            assertFalse(repeat.getStatus());
            assertTrue(repeat.getMessage().contains("within " + c[1] + " seconds"), c[0]);
        }
    }
}

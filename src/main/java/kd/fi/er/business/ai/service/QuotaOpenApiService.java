/*
 * Finds the expense quota that applies to a user for one expense item on a given day, then adds up
 * what that user has already claimed for the item within the quota's period. Candidate er_quota
 * rows for the item are ranked with StandardOpenApiService.scopeScore, and only rows whose period
 * covers the day are kept. The used amount comes from daily and trip reimbursement bills in the
 * used statuses.
 */
package kd.fi.er.business.ai.service;

import java.math.BigDecimal;
import java.util.Date;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.dto.QuotaQueryReqModel;
import kd.fi.er.business.ai.service.dto.QuotaResultDTO;

public class QuotaOpenApiService {

    /** Bills whose amounts use a quota: submitted, approved, waiting for payment, paid. */
    private static final String[] USED_STATUSES = {"B", "C", "E", "F"};

    public QuotaResultDTO queryQuota(QuotaQueryReqModel query) {
        // Without a user id in the query, the quota is looked up for the current request's user.
        long userId = query.getUserId() != null ? query.getUserId() : RequestContext.get().getCurrUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        // Without a period in the query, the quota must be valid at the current moment.
        Date day = query.getPeriod() != null ? query.getPeriod() : new Date();
        DynamicObject quota = null;
        int best = -1;
        for (DynamicObject row : BusinessDataServiceHelper.load("er_quota", "",
                new QFilter[]{new QFilter("expenseitem", "=", query.getExpenseItemId())})) {
            int score = StandardOpenApiService.scopeScore(row, user);
            // Rows outside the user's scope score -1 and can never beat the starting -1. The
            // comparison is strict, so on equal scores the first loaded row is kept.
            if (score > best && inPeriod(day, row)) {
                quota = row;
                best = score;
            }
        }
        QuotaResultDTO dto = new QuotaResultDTO();
        dto.setHasQuota(quota != null);
        if (quota == null) {
            return dto;
        }
        BigDecimal used = BigDecimal.ZERO;
        QFilter[] filters = {new QFilter("applier", "=", userId), new QFilter("billstatus", "in", USED_STATUSES)};
        for (String entity : new String[]{"er_dailyreimbursebill", "er_tripreimbursebill"}) {
            for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "", filters)) {
                // Bills are counted by their bizdate against the chosen quota's own period, not
                // against the query day.
                if (!inPeriod(bill.getDate("bizdate"), quota)) {
                    continue;
                }
                for (DynamicObject entry : bill.getDynamicObjectCollection("expenseentryentity")) {
                    if (entry.getLong("expenseitem") == query.getExpenseItemId()) {
                        used = used.add(entry.getBigDecimal("expenseamount"));
                    }
                }
            }
        }
        dto.setQuotaAmount(quota.getBigDecimal("amount"));
        dto.setUsedAmount(used);
        // A negative remainder means the claims already exceed the quota.
        dto.setRemainingAmount(dto.getQuotaAmount().subtract(used));
        return dto;
    }

    private static boolean inPeriod(Date day, DynamicObject quota) {
        // One day of milliseconds is added to the end date, so the end date itself counts. Any
        // time up to 24 hours after the stored end still matches. A null day never matches.
        return day != null && !day.before(quota.getDate("startdate"))
                && day.getTime() < quota.getDate("enddate").getTime() + 86400000L;
    }
}

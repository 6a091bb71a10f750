/*
 * Looks up the expense standards that apply to the current user. It returns every matching fee
 * standard, and the single best trip standard for a city from either the domestic or the global
 * table. Matching rests on scopeScore, which QuotaOpenApiService also uses. A record fits a user
 * when each of its user, department, position and grade fields is empty or equals the user's. More
 * filled fields make a record more specific. Trip rows are also ranked by city, and the city rank
 * outweighs the scope score.
 */
package kd.fi.er.business.ai.service;

import java.util.ArrayList;
import java.util.List;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.dto.FeeStandardResultDTO;
import kd.fi.er.business.ai.service.dto.TripStandardResultDTO;

public class StandardOpenApiService {

    public List<FeeStandardResultDTO> queryMyFeeStandard() {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
        List<FeeStandardResultDTO> result = new ArrayList<>();
        // Every er_feestandard row is loaded unfiltered, and all rows in scope are returned, not
        // only the most specific one.
        for (DynamicObject std : BusinessDataServiceHelper.load("er_feestandard", "", null)) {
            // A score of 0, a record naming none of the four fields, applies to every user.
            if (scopeScore(std, user) >= 0) {
                FeeStandardResultDTO dto = new FeeStandardResultDTO();
                dto.setExpenseItemId(std.getLong("expenseitem"));
                dto.setExpenseItemName(std.getString("expenseitem.name"));
                dto.setAmount(std.getBigDecimal("amount"));
                dto.setCurrency(std.getString("currency.number"));
                dto.setPeriod(std.getString("period"));
                result.add(dto);
            }
        }
        return result;
    }

    public TripStandardResultDTO queryTripStandard(String city) {
        return queryTrip("er_tripstandard", city);
    }

    public TripStandardResultDTO queryTripStandardGlobal(String city) {
        return queryTrip("er_tripstandard_global", city);
    }

    /** The user's row: the city's own row before its level's row before the default row. */
    private TripStandardResultDTO queryTrip(String entity, String city) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
        DynamicObject found = null;
        int best = -1;
        for (DynamicObject std : BusinessDataServiceHelper.load(entity, "", null)) {
            int rank = cityRank(std, city);
            int scope = scopeScore(std, user);
            // Scope is at most 4, so multiplying the city rank by 10 lets a better city rank
            // always win. For example, the city's own row with no scope fields scores 20, while a
            // level row naming all four scores 14. Ties keep the first row.
            if (rank >= 0 && scope >= 0 && rank * 10 + scope > best) {
                found = std;
                best = rank * 10 + scope;
            }
        }
        // Callers get null, not an empty DTO, when no row fits the city and the user.
        if (found == null) {
            return null;
        }
        TripStandardResultDTO dto = new TripStandardResultDTO();
        dto.setLodging(found.getBigDecimal("lodging"));
        dto.setMealAllowance(found.getBigDecimal("mealallowance"));
        dto.setTrafficAllowance(found.getBigDecimal("trafficallowance"));
        dto.setTransportClass(found.getString("transportclass"));
        dto.setCurrency(found.getString("currency.number"));
        return dto;
    }

    /** 2: the city's own row, 1: a row of the city's level, 0: a default row, -1: another city's. */
    private static int cityRank(DynamicObject std, String city) {
        // A row with a city set is judged on that city alone, case-insensitively, and its city
        // level is ignored. A null city argument gives -1.
        if (std.getString("city") != null) {
            return std.getString("city").equalsIgnoreCase(city) ? 2 : -1;
        }
        DynamicObject level = std.getDynamicObject("citylevel");
        if (level == null) {
            return 0;
        }
        for (DynamicObject row : level.getDynamicObjectCollection("entryentity")) {
            if (row.getString("city").equalsIgnoreCase(city)) {
                return 1;
            }
        }
        return -1;
    }

    /** How many of user, dept, position, grade the record names (all the user's), else -1. */
    static int scopeScore(DynamicObject record, DynamicObject user) {
        // The job is taken from the user's job rows. The last row not marked part-time wins; if
        // every row is part-time, the first row is used. For example, [part, main] gives main, and
        // [part1, part2] gives part1.
        DynamicObject job = null;
        for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
            job = job == null || !row.getBoolean("ispartjob") ? row : job;
        }
        Object[][] pairs = {{record.get("user"), user}, {record.get("dept"), job == null ? null : job.get("dpt")},
            {record.get("position"), job == null ? null : job.get("position")}, {record.get("grade"), user.get("grade")}};
        int score = 0;
        for (Object[] pair : pairs) {
            // plain reduces DynamicObjects to primary keys, so a referenced object and a raw id
            // compare equal. A filled record field against an empty user side fails the record.
            if (pair[0] != null && !plain(pair[0]).equals(plain(pair[1]))) {
                return -1;
            }
            // The score counts the filled fields, from 0 to 4. A record naming a matching dept and
            // grade scores 2.
            score += pair[0] == null ? 0 : 1;
        }
        return score;
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}

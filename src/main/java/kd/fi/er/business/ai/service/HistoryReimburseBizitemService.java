package kd.fi.er.business.ai.service;

import java.util.Map;

public class HistoryReimburseBizitemService {

    public Map<String, Object> queryUserHabitMemory(Long userId) {
        throw new UnsupportedOperationException();
    }
}

package kd.fi.er.business.ai.service.dto;

import java.util.List;

public class PoolQueryReqModel {
    private List<String> serialNos;

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }
}

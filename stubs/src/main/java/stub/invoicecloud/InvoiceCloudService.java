/*
 * Stand-in for the outside invoice cloud ("ext.invoice.InvoiceCloudService" for invokeBizService).
 * Recognition reads a stored file whose content is an invoice's JSON (serialNo, invoiceType,
 * amounts, ...); other content is no invoice. Recognized invoices are kept by serialNo and check,
 * query and mapping (enabled er_bizitem records whose invoicetypes name the type) answer from them.
 */
package stub.invoicecloud;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.FileServiceHelper;

public class InvoiceCloudService {
    private static final String ENTITY = "invoicecloud_invoice";

    /** The recognized invoice with its verifyResult, or null when the file holds no invoice. */
    public JSONObject recognize(String fileUrl, Long orgId) {
        byte[] content = FileServiceHelper.download(fileUrl);
        if (content == null) {
            throw new IllegalArgumentException("File not found: " + fileUrl);
        }
        Object parsed;
        try {
            parsed = JSON.parse(new String(content, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return null;
        }
        if (!(parsed instanceof JSONObject) || StringUtils.isBlank(((JSONObject) parsed).getString("serialNo"))) {
            return null;
        }
        JSONObject invoice = (JSONObject) parsed;
        DynamicObject kept = find(invoice.getString("serialNo"));
        invoice.put("verifyResult", JSON.parseArray(kept == null ? "[]"
                : "[{\"key\":\"repeat\",\"name\":\"Duplicate invoice\",\"config\":\"0\",\"msg\":\"The invoice has been collected before\"}]"));
        if (kept == null) {
            kept = new DynamicObject(ENTITY);
            kept.set("serialno", invoice.getString("serialNo"));
        }
        kept.set("orgid", orgId);
        kept.set("json", invoice.toJSONString());
        DataStore.save(kept);
        return invoice;
    }

    /** {passed, message}: known, and amount plus tax is the total. */
    public JSONObject check(String serialNo) {
        JSONObject invoice = invoice(find(serialNo));
        String problem = invoice == null ? "Invoice not found" : amount(invoice, "amount").add(amount(invoice, "taxAmount"))
                .compareTo(amount(invoice, "totalAmount")) != 0 ? "Amount plus tax differs from the total" : null;
        JSONObject result = new JSONObject();
        result.put("passed", problem == null);
        result.put("message", problem == null ? "Invoice checked" : problem);
        return result;
    }

    private static BigDecimal amount(JSONObject invoice, String key) {
        BigDecimal value = invoice.getBigDecimal(key);
        return value == null ? BigDecimal.ZERO : value;
    }

    /** The kept invoices of the serial numbers, those recognized for another organization left out. */
    public List<JSONObject> query(List<String> serialNos, Long orgId) {
        List<JSONObject> result = new ArrayList<>();
        for (String serialNo : CollectionUtils.emptyIfNull(serialNos)) {
            DynamicObject kept = find(serialNo);
            if (kept != null && (orgId == null || kept.get("orgid") == null || orgId == kept.getLong("orgid"))) {
                result.add(invoice(kept));
            }
        }
        return result;
    }

    /** Per serial number {serialNo, bizItemIds, message}; an unknown applier fails the call. */
    public List<JSONObject> mapBizItems(List<String> serialNos, Long applierId, Long companyId) {
        if (applierId == null || BusinessDataServiceHelper.loadSingle(applierId, "bos_user") == null) {
            throw new IllegalArgumentException("Mapping refused: unknown applier " + applierId);
        }
        DynamicObject[] items = BusinessDataServiceHelper.load("er_bizitem", "id,invoicetypes,company,enable", null);
        List<JSONObject> result = new ArrayList<>();
        for (String serialNo : CollectionUtils.emptyIfNull(serialNos)) {
            JSONObject invoice = invoice(find(serialNo));
            String type = invoice == null ? null : invoice.getString("invoiceType");
            List<Object> ids = new ArrayList<>();
            for (DynamicObject item : type == null ? new DynamicObject[0] : items) {
                long company = item.getLong("company");
                if (item.getBoolean("enable") && (company == 0L || Long.valueOf(company).equals(companyId))
                        && Arrays.asList(StringUtils.split(StringUtils.defaultString(item.getString("invoicetypes")), ", ")).contains(type)) {
                    ids.add(item.getPkValue());
                }
            }
            JSONObject row = new JSONObject();
            row.put("serialNo", serialNo);
            row.put("bizItemIds", ids);
            row.put("message", invoice == null ? "Invoice not found" : ids.isEmpty() ? "No business item takes invoice type " + type : null);
            result.add(row);
        }
        return result;
    }

    private static DynamicObject find(String serialNo) {
        DynamicObject[] kept = BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[]{new QFilter("serialno", "=", serialNo)});
        return kept.length == 0 ? null : kept[0];
    }

    private static JSONObject invoice(DynamicObject kept) {
        return kept == null ? null : JSON.parseObject(kept.getString("json"));
    }
}

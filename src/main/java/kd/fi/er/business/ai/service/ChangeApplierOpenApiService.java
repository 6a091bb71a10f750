package kd.fi.er.business.ai.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.dto.ChangeApplierReqModel;
import kd.fi.er.business.ai.service.dto.SelectableApplierDTO;
import kd.fi.er.business.ai.service.dto.SelectableApplierReqModel;
import kd.fi.er.business.servicehelper.BillCardServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.FormViewHelper;

public class ChangeApplierOpenApiService {

    /**
     * An editable bill takes the new applier with that applier's main department and its company and
     * is saved; a bill open in a view (pageId) keeps the change in the view's model.
     */
    public Map<String, Object> changeApplier(ChangeApplierReqModel reqModel) {
        DynamicObject bill = findBill(reqModel.getBillId(), reqModel.getFormId(), reqModel.getPageId());
        Map<String, Object> applier = applierData(bill, reqModel.getNewApplierId());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", false);
        if (!BillCardServiceHelper.isEditable(bill)) {
            result.put("message", ResManager.loadKDString("单据 {0} 处于状态 {1}，不能变更申请人。", "ChangeApplierOpenApiService_0",
                    "fi-er-business", bill.getString("billno"), bill.getString("billstatus")));
        } else if (applier == null) {
            result.put("message", ResManager.loadKDString("该单据不能以用户 {0} 为申请人：须为另一位有任职部门的用户。",
                    "ChangeApplierOpenApiService_1", "fi-er-business", String.valueOf(reqModel.getNewApplierId())));
        } else {
            for (String key : new String[]{"applier", "org", "company"}) {
                BillCardServiceHelper.setValue(bill, key, applier.get(key));
            }
            if (!isView(reqModel.getBillId())) {
                return BillCardServiceHelper.save(bill);
            }
            result.put("success", true);
        }
        return result;
    }

    /** The users whose name or number contains the one given and whom the bill may take as applier. */
    public List<SelectableApplierDTO> querySelectableAppliers(SelectableApplierReqModel reqModel) {
        DynamicObject bill = findBill(reqModel.getBillId(), reqModel.getFormId(), reqModel.getPageId());
        QFilter filter = null;
        for (String[] match : new String[][]{{"name", reqModel.getApplierName()}, {"number", reqModel.getApplierNumber()}}) {
            if (StringUtils.isNotBlank(match[1])) {
                QFilter one = new QFilter(match[0], "like", "%" + match[1].trim() + "%");
                filter = filter == null ? one : filter.or(one);
            }
        }
        List<SelectableApplierDTO> result = new ArrayList<>();
        for (DynamicObject user : BusinessDataServiceHelper.load("bos_user", "id,number,name", new QFilter[]{filter})) {
            Map<String, Object> applier = applierData(bill, user.getLong("id"));
            if (applier != null) {
                DynamicObject dept = (DynamicObject) applier.get("org");
                DynamicObject company = BusinessDataServiceHelper.loadSingle(applier.get("company"), "bos_org");
                result.add(new SelectableApplierDTO(user.getLong("id"), user.getString("number"), user.getString("name"),
                        dept.getLong("id"), dept.getString("name"), company == null ? null : company.getLong("id"),
                        company == null ? null : company.getString("name")));
            }
        }
        return result;
    }

    private static boolean isView(Long billId) {
        return billId == null || billId == 0L;
    }

    /** The stored bill of the billId and formId, else the bill open in the view of the pageId. */
    private static DynamicObject findBill(Long billId, String formId, String pageId) {
        return isView(billId) ? FormViewHelper.getBill(pageId) : BillCardServiceHelper.load(formId, billId);
    }

    /** The user's new bill defaults (createNewData) when the bill may take the user: not its applier, with a main department. */
    private static Map<String, Object> applierData(DynamicObject bill, Long userId) {
        Map<String, Object> data = CoreBaseBillServiceHelper.createNewData(userId);
        return data.containsKey("org") && userId != bill.getLong("applier") ? data : null;
    }
}

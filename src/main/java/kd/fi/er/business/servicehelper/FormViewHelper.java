package kd.fi.er.business.servicehelper;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 表单视图（pageId）的公共入口：新建单据视图、按 pageId 取视图与单据、关闭视图。
 */
public class FormViewHelper {

    /** Opens a view of a new bill of the entity for the user (the current user when none) and answers its pageId. */
    public static String openNewBill(String entityType, Long userId) {
        checkEntity(entityType);
        FormView view = FormView.open(BusinessDataServiceHelper.newDynamicObject(entityType));
        fillDefaults(view.getModel(), userId == null || userId == 0L ? RequestContext.get().getCurrUserId() : userId);
        return view.getPageId();
    }

    /** The defaults of a new bill for the applier, as CoreBaseBillServiceHelper.createNewData gives them. */
    private static void fillDefaults(DataModel model, Long applierId) {
        for (Map.Entry<String, Object> value : CoreBaseBillServiceHelper.createNewData(applierId).entrySet()) {
            model.setValue(value.getKey(), value.getValue());
        }
    }

    /** The view open under the pageId; an unknown or closed pageId fails. */
    public static FormView getView(String pageId) {
        FormView view = FormView.get(pageId);
        if (view == null) {
            throw unknownPage(pageId);
        }
        return view;
    }

    /** The bill open in the view of the pageId (the model itself: changes to it are the view's). */
    public static DynamicObject getBill(String pageId) {
        return getView(pageId).getModel().getDataEntity();
    }

    public static void closeView(String pageId) {
        if (!FormView.close(pageId)) {
            throw unknownPage(pageId);
        }
    }

    private static KDBizException unknownPage(String pageId) {
        return new KDBizException(ResManager.loadKDString("页面 {0} 不存在或已关闭。", "FormViewHelper_0", "fi-er-business", pageId));
    }

    /** The entity of the request: the view's when a pageId is given, else entityType, which the metadata must know. */
    public static String resolveEntity(String entityType, String pageId) {
        return pageId != null ? getBill(pageId).getDataEntityType().getName() : checkEntity(entityType);
    }

    private static String checkEntity(String entityType) {
        if (EntityMetadataCache.getFields(entityType) == null) {
            throw new KDBizException(ResManager.loadKDString("未知的单据类型：{0}。", "FormViewHelper_1", "fi-er-business", entityType));
        }
        return entityType;
    }
}

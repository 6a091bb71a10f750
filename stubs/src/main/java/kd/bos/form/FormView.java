/*
 * Stand-in for the platform's form view: a page, known by its pageId, holding one entity's model;
 * opened and closed by pageId and kept in memory. No plug-ins run.
 */
package kd.bos.form;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;

public class FormView {
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final DataModel model;

    private FormView(DynamicObject dataEntity) {
        this.model = new DataModel(dataEntity);
    }

    /** Opens a view over the object. */
    public static FormView open(DynamicObject dataEntity) {
        FormView view = new FormView(dataEntity);
        VIEWS.put(view.pageId, view);
        return view;
    }

    /** The view open under the pageId, or null. */
    public static FormView get(String pageId) {
        return VIEWS.get(pageId);
    }

    /** Closes the view; false when none was open under the pageId. */
    public static boolean close(String pageId) {
        return VIEWS.remove(pageId) != null;
    }

    public String getPageId() {
        return pageId;
    }

    public DataModel getModel() {
        return model;
    }
}

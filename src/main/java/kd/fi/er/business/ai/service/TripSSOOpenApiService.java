/*
 * Builds a login link for the current user at each enabled travel supplier. Each link is the
 * supplier's login URL with the user's identifying value appended, URL-encoded as UTF-8. An
 * optional businessType in the request limits the list to suppliers naming that type. Suppliers
 * for which the user has no identifying value are skipped with a warning. The response carries
 * success, message and loginUrls, or success false when the current user cannot be loaded.
 */
package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Single-sign-on login URLs of the enabled travel suppliers (er_tripsupplier: number, name, enable,
 * businesstype (comma-separated), loginurl, userfield (the bos_user field that identifies the user
 * to the supplier), userparam (the URL parameter carrying it)), built for the current user.
 */
public class TripSSOOpenApiService {

    private static final Log logger = LogFactory.getLog(TripSSOOpenApiService.class);

    public Map<String, Object> getAllLoginUrls(JSONObject param) throws UnsupportedEncodingException {
        Map<String, Object> result = new LinkedHashMap<>();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
        // A missing user ends the call early with a message map instead of an exception.
        if (user == null) {
            result.put("success", false);
            result.put("message", ResManager.loadKDString("The current user is unknown.", "TripSSOOpenApiService_0", "fi-er-business"));
            return result;
        }
        String businessType = param.getString("businessType");
        List<Map<String, Object>> urls = new ArrayList<>();
        for (DynamicObject supplier : BusinessDataServiceHelper.load("er_tripsupplier", "*",
                new QFilter[]{new QFilter("enable", "=", true)})) {
            // String.valueOf turns a null businesstype into the text "null", so split never fails.
            // Splitting drops the whitespace around commas: "flight , hotel" becomes [flight,
            // hotel].
            List<String> types = Arrays.asList(String.valueOf(supplier.getString("businesstype")).split("\\s*,\\s*"));
            // The supplier decides which bos_user field identifies the user, so different
            // suppliers may receive different values.
            String identity = user.getString(supplier.getString("userfield"));
            // A null or empty businessType keeps every supplier. Otherwise the match is exact and
            // case-sensitive.
            if (businessType != null && !businessType.isEmpty() && !types.contains(businessType)) {
                continue;
            }
            if (identity == null || identity.isEmpty()) {
                logger.warn("user {} has no {} for supplier {}", user.getPkValue(), supplier.getString("userfield"), supplier.getString("number"));
                continue;
            }
            String url = supplier.getString("loginurl");
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("supplier", supplier.getString("number"));
            item.put("supplierName", supplier.getString("name"));
            item.put("businessTypes", types);
            // Adds "&" when the URL already has a query string and "?" otherwise, so "…/sso?a=1"
            // becomes "…/sso?a=1&param=value".
            item.put("loginUrl", url + (url.contains("?") ? "&" : "?") + supplier.getString("userparam") + "="
                    + URLEncoder.encode(identity, "UTF-8"));
            urls.add(item);
        }
        result.put("success", true);
        result.put("message", "");
        result.put("loginUrls", urls);
        return result;
    }
}

/*
 * Exposes two POST endpoints under the common mapping that take a JSON body, optionally wrapped in
 * a requestjson key, validate it and delegate to a CommonQueryService instance. One searches for
 * appliers and the other returns a bill's process information. Both turn the service output into a
 * CustomApiResult with error code 200 on success and 500 otherwise.
 */
package kd.fi.er.web.openapi;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.CommonQueryService;

@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/common")
public class CommonQueryOpenApiController {

    private static final Log logger = LogFactory.getLog(CommonQueryOpenApiController.class);

    private final CommonQueryService service = new CommonQueryService();

    /**
     * 检索申请人
     * @param param {billtype:业务类型(可选), keyword:关键字(可选), deptId:部门ID(可选)}
     * @return 申请人列表
     */
    @ApiPostMapping("/queryAppliers")
    public CustomApiResult<Object> queryAppliers(
            @ApiParam(value = "requestjson", required = true) JSONObject param) {
        // The empty check runs on the outer object, before any requestjson wrapper is removed.
        if (param == null || param.isEmpty()) {
            return CustomApiResult.fail("500", "request param is null");
        }
        // 解包可能存在的requestjson嵌套
        try {
            param = unwrapParam(param);
            String keyword = param.getString("keyword");
            String billtype = param.getString("billtype");
            Long deptId = param.getLong("deptId");
            logger.info("queryAppliers, keyword={}, billtype={}", keyword, billtype);
            // All three filters are optional. The keyword is trimmed and a null keyword is passed
            // on as null. Any exception from the query becomes a 500 result that carries the
            // exception message.
            List<Map<String, Object>> result = service.queryAppliers(keyword != null ? keyword.trim() : null, billtype, deptId);
            CustomApiResult<Object> apiResult = new CustomApiResult<>();
            apiResult.setErrorCode("200");
            apiResult.setStatus(true);
            apiResult.setData(result);
            return apiResult;
        } catch (Exception e) {
            logger.error("queryAppliers error", e);
            return CustomApiResult.fail("500", e.getMessage());
        }
    }

    /**
     * 解包param中可能存在的requestjson嵌套
     * 兼容 {"requestjson":{...}} 格式和直接 {...} 格式
     */
    private JSONObject unwrapParam(JSONObject param) {
        // The wrapper value is read back as a string and parsed again, so
        // {"requestjson":"{\"id\":1}"} yields {id:1}. A body without the key is returned
        // unchanged.
        if (param.containsKey("requestjson")) {
            return JSONObject.parseObject(param.getString("requestjson"));
        }
        return param;
    }

    /**
     * 查询单据流程信息
     * @param param {formId:表单ID, id:单据ID}
     * @return 流程信息
     */
    @ApiPostMapping("/process")
    public CustomApiResult<Object> queryProcessInfo(
            @ApiParam(value = "requestjson", required = true) JSONObject param) {
        if (param == null || param.isEmpty()) {
            return CustomApiResult.fail("500", "request param is null");
        }
        param = unwrapParam(param);

        String formId = param.getString("formId");
        Long id = param.getLong("id");
        // An empty formId counts as missing, and id must be readable as a long.
        if (formId == null || formId.isEmpty() || id == null) {
            return CustomApiResult.fail("500", "formId and id are required");
        }

        logger.info("queryProcessInfo, formId={}, id={}", formId, id);
        Map<String, Object> result = service.queryProcessInfo(formId, id);

        CustomApiResult<Object> apiResult = new CustomApiResult<>();
        // Only a Boolean TRUE under success counts as success. On failure the service's message is
        // copied into the result, and the full map is returned as data either way.
        if (Boolean.TRUE.equals(result.get("success"))) {
            apiResult.setErrorCode("200");
            apiResult.setStatus(true);
            apiResult.setData(result);
        } else {
            apiResult.setErrorCode("500");
            apiResult.setStatus(false);
            apiResult.setMessage(String.valueOf(result.get("message")));
            apiResult.setData(result);
        }
        return apiResult;
    }
}

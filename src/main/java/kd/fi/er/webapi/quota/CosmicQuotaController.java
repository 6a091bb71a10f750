/*
 * Exposes one POST endpoint that passes the request model to QuotaOpenApiService and wraps the
 * returned quota in a CustomApiResult. On success it sets code "0000", status true and message
 * "success". Any exception thrown by the service is logged and becomes code "9999", status false
 * and the exception message, so the service call never ends in an uncaught error.
 */
package kd.fi.er.webapi.quota;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.QuotaOpenApiService;
import kd.fi.er.business.ai.service.dto.QuotaQueryReqModel;
import kd.fi.er.business.ai.service.dto.QuotaResultDTO;

@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/quota")
public class CosmicQuotaController implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(CosmicQuotaController.class);
    /**
     * One service instance is created with the controller and reused for every request.
     */
    private final QuotaOpenApiService quotaOpenApiService = new QuotaOpenApiService();

    @ApiPostMapping(value = "/query", desc = "查询额度")
    public @ApiResponseBody("额度信息") CustomApiResult<QuotaResultDTO> queryQuota(@ApiParam("查询参数") QuotaQueryReqModel query) {
        CustomApiResult<QuotaResultDTO> result = new CustomApiResult<>();
        try {
            logger.info("queryQuota request received, expenseItemId:{}", query.getExpenseItemId());
            QuotaResultDTO data = quotaOpenApiService.queryQuota(query);
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("queryQuota failed", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }
}

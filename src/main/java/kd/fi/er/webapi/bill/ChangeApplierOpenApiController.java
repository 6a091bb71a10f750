/*
 * Exposes two POST endpoints for changing the applier on an expense bill and for searching the
 * appliers a bill may be changed to. Each endpoint checks its request model first, then calls the
 * shared ChangeApplierOpenApiService instance, then copies the service result into a
 * CustomApiResult. Every failure, whether from validation or from an exception, sets error code
 * "9999" and status false. A successful response carries error code "0000".
 */
package kd.fi.er.webapi.bill;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.ChangeApplierOpenApiService;
import kd.fi.er.business.ai.service.dto.ChangeApplierReqModel;
import kd.fi.er.business.ai.service.dto.SelectableApplierDTO;
import kd.fi.er.business.ai.service.dto.SelectableApplierReqModel;

import org.apache.commons.lang3.StringUtils;

/**
* 费用申请单变更申请人 Open API 控制器
* 定义 HTTP 接口，接收请求后委托 {@link ChangeApplierOpenApiService} 处理，
*  Controller 不包含任何业务逻辑
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/bill")
public class ChangeApplierOpenApiController {

	private static final Log logger = LogFactory.getLog(ChangeApplierOpenApiController.class);

	/**
	 * 业务逻辑委托的 Service 。
	 */
	private final ChangeApplierOpenApiService service = new ChangeApplierOpenApiService();

	/**
	 * 变更单据申请人。
	 * 
	 * @param reqModel 变更申请人请求参数
	 * @return 变更结果
	 */
	@ApiPostMapping(value = "/changeApplier", desc = "变更申请人")
	public @ApiResponseBody("变更结果") CustomApiResult<Map<String, Object>> changeApplier(
			@ApiParam(value = "变更申请人请求参数", required = true) ChangeApplierReqModel reqModel) {
		// The result starts empty and each exit path fills it, so every return sends back a
		// populated response rather than throwing.
		CustomApiResult<Map<String, Object>> result = new CustomApiResult<>();
		try {
			// 1. 参数校验
			if (reqModel == null) {
				result.setErrorCode("9999");
				result.setStatus(false);
				result.setMessage("request param is null");
				return result;
			}
			// The new applier is always required, whichever way the bill is identified.
			if (reqModel.getNewApplierId() == null) {
				result.setErrorCode("9999");
				result.setStatus(false);
				result.setMessage("newApplierId is required");
				return result;
			}
			// A bill is identified either by billId or by pageId, and a billId of 0 counts as
			// absent. For example, billId=0 with pageId="" is rejected, while billId=null with
			// pageId="p1" passes without needing formId.
			Long billId = reqModel.getBillId();
			if ((billId == null || billId == 0L) && StringUtils.isEmpty(reqModel.getPageId())) {
				result.setErrorCode("9999");
				result.setStatus(false);
				result.setMessage("billId and pageId cannot both be empty");
				return result;
			}
			// When a real billId is given, formId must also be present. So billId=5 with an empty
			// formId is rejected, even if pageId is set.
			if (billId != null && billId != 0L && StringUtils.isEmpty(reqModel.getFormId())) {
				result.setErrorCode("9999");
				result.setStatus(false);
				result.setMessage("formId is required when using billId");
				return result;
			}

			// 2. 委托业务逻辑层处理
			logger.info("变更申请人, billId={}, pageId={}, newApplierId={}", reqModel.getBillId(), reqModel.getPageId(),
					reqModel.getNewApplierId());
			// The service reports its outcome inside the returned map through the "success" and
			// "message" keys, not by throwing.
			Map<String, Object> data = service.changeApplier(reqModel);

			// 3. 组装响应
			result.setData(data);
			// Only a value of Boolean.TRUE under "success" counts as success. A missing key, or
			// the string "true", leads to "9999" and status false.
			result.setErrorCode(Boolean.TRUE.equals(data.get("success")) ? "0000" : "9999");
			result.setStatus(Boolean.TRUE.equals(data.get("success")));
			// On failure the message is String.valueOf of the service's "message" entry, which
			// yields the text "null" if that entry is absent.
			result.setMessage(Boolean.TRUE.equals(data.get("success")) ? "success" : String.valueOf(data.get("message")));
		} catch (Exception e) {
			// Any exception, including one from the service, becomes a failure response whose
			// message is the exception's own message, which may be null.
			logger.error("变更申请人失败", e);
			result.setErrorCode("9999");
			result.setStatus(false);
			result.setMessage(e.getMessage());
		}
		return result;
	}

	/**
	 * 查询可选申请人
	 */
	@ApiPostMapping(value = "/selectableAppliers", desc = "查询可选申请人")
	public @ApiResponseBody("查询结果") CustomApiResult<List<SelectableApplierDTO>> selectableAppliers(
			@ApiParam(value = "查询可选申请人参数", required = true) SelectableApplierReqModel reqModel) {
		CustomApiResult<List<SelectableApplierDTO>> result = new CustomApiResult<>();
		try {
			// 1. 参数校验
			if (reqModel == null) {
				result.setErrorCode("9999");
				result.setStatus(false);
				result.setMessage("request param is null");
				return result;
			}
			// At least one of the name or the number is needed to search, and either alone is
			// enough.
			if (StringUtils.isEmpty(reqModel.getApplierName()) && StringUtils.isEmpty(reqModel.getApplierNumber())) {
				result.setErrorCode("9999");
				result.setStatus(false);
				result.setMessage("applierName and applierNumber cannot both be empty");
				return result;
			}
			Long billId = reqModel.getBillId();
			// Same bill-identification rules as changeApplier: billId or pageId, with a 0 billId
			// treated as absent, and formId required alongside a real billId.
			if ((billId == null || billId == 0L) && StringUtils.isEmpty(reqModel.getPageId())) {
				result.setErrorCode("9999");
				result.setStatus(false);
				result.setMessage("billId and pageId cannot both be empty");
				return result;
			}
			if (billId != null && billId != 0L && StringUtils.isEmpty(reqModel.getFormId())) {
				result.setErrorCode("9999");
				result.setStatus(false);
				result.setMessage("formId is required when using billId");
				return result;
			}

			// 2. 委托业务逻辑层处理
			logger.info("查询可选申请人, billId={}, pageId={}, applierName={}, applierNumber={}", reqModel.getBillId(),
					reqModel.getPageId(), reqModel.getApplierName(), reqModel.getApplierNumber());
			List<SelectableApplierDTO> data = service.querySelectableAppliers(reqModel);

			// 3. 组装响应
			result.setData(data);
			// Any list the service returns, even an empty one, is reported as success.
			result.setErrorCode("0000");
			result.setStatus(true);
			result.setMessage("success");
		} catch (Exception e) {
			logger.error("查询可选申请人失败", e);
			result.setErrorCode("9999");
			result.setStatus(false);
			result.setMessage(e.getMessage());
		}
		return result;
	}
}

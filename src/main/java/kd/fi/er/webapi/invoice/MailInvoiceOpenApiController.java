/*
 * Exposes mail-invoice operations as POST endpoints under /mailinvoice. They cover authorization
 * status, the provider list, saving, disabling and testing mailbox configs, scanning for candidate
 * mails, listing processed records and their files, and converting mails or binding attachments to
 * a billing pool. Each endpoint delegates to MailInvoiceService or to a fresh
 * MailInvoiceToBillingPoolService and wraps the outcome in a CustomApiResult. It uses "0000" for
 * success, "0001" for partial conversion and "9999" for rejected input or any caught exception. No
 * exception escapes an endpoint: each is logged and turned into a message, mostly through
 * safeErrorMsg.
 */
package kd.fi.er.webapi.invoice;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.UserOpenApiService;
import kd.fi.er.business.ai.service.dto.UserDTO;
import kd.fi.er.business.mailinvoice.MailInvoiceService;
import kd.fi.er.business.mailinvoice.MailInvoiceToBillingPoolService;
import kd.fi.er.common.mailinvoice.dto.MailCandidateDTO;
import kd.fi.er.common.mailinvoice.dto.MailPoolAttachmentBindRequest;
import kd.fi.er.common.mailinvoice.dto.MailScanRequestDTO;
import kd.fi.er.common.mailinvoice.dto.MailToPoolRequestDTO;
import kd.fi.er.common.mailinvoice.dto.MailToPoolResultDTO;

/**
 * 邮箱发票拉取OpenAPI Controller
 *
 * <p>提供邮箱配置管理、发票扫描和处理状态查询接口</p>
 */
@ApiController(value = "fi-er", desc = "fi-er")
@ApiMapping(value = "/mailinvoice")
public class MailInvoiceOpenApiController implements Serializable {

	private static final Log logger = LogFactory.getLog(MailInvoiceOpenApiController.class);

	/**
	 * One service instance is created with the controller and shared by every endpoint call made
	 * on that instance.
	 */
	private final MailInvoiceService mailInvoiceService = new MailInvoiceService();

	/**
	 * 检查当前用户邮箱授权状态
	 *
	 * @return 授权邮箱列表
	 */
	@ApiPostMapping(value = "/checkAuth", desc = "查询邮箱授权状态")
	public CustomApiResult<@ApiResponseBody("授权邮箱列表") Map<String, Object>> checkAuth() {
		CustomApiResult<Map<String, Object>> result = new CustomApiResult<>();
		try {
			Map<String, Object> data = new LinkedHashMap<>();
			// This list fills authorizedEmails and also picks the message below: an empty list
			// gives the not-authorized text.
			List<Map<String, Object>> list = mailInvoiceService.listAuthorizedEmails();
			data.put("authorizedEmails", list);

			// The current user's id comes from the request context, and the departments found for
			// it are returned beside the emails as userOrgInfo.
			Long userId = RequestContext.get().getCurrUserId();
			UserOpenApiService userService = new UserOpenApiService();
			List<UserDTO>  userDepts = userService.queryDeptByUserId(userId);
			data.put("userOrgInfo", userDepts);

			result.setData(data);
			// Success code and status true are set even when no mailbox is authorized, so callers
			// must check the list or the message to tell the two cases apart.
			result.setErrorCode("0000");
			result.setStatus(true);
			result.setMessage(list.isEmpty()
					? ResManager.loadKDString("未授权。", "EM-D-121637", "fi-er-webapi")
					: ResManager.loadKDString("已授权。", "EM-D-724461", "fi-er-webapi"));
		} catch (Exception e) {
			logger.error("Check auth failed", e);
			result.setErrorCode("9999");
			result.setStatus(false);
			result.setMessage(safeErrorMsg(e));
		}
		return result;
	}

	/**
	 * 获取邮箱服务商列表
	 */
	@ApiPostMapping(value = "/providers", desc = "获取邮箱服务商列表")
	public CustomApiResult<@ApiResponseBody("服务商列表") List<Map<String, Object>>> providers() {
		CustomApiResult<List<Map<String, Object>>> result = new CustomApiResult<>();
		try {
			List<Map<String, Object>> list = mailInvoiceService.listProviders();
			result.setData(list);
			result.setErrorCode("0000");
			result.setStatus(true);
			result.setMessage("success");
		} catch (Exception e) {
			logger.error("Get providers failed", e);
			result.setErrorCode("9999");
			result.setStatus(false);
			result.setMessage(safeErrorMsg(e));
		}
		return result;
	}

	/**
	 * 配置邮箱授权
	 *
	 * @param params 包含providerType, emailAddress, credential
	 * @return 配置ID
	 */
	@ApiPostMapping(value = "/saveConfig", desc = "保存邮箱配置")
	public CustomApiResult<@ApiResponseBody("配置ID") Long> saveConfig(
			@ApiParam(value = "配置参数", required = true) Map<String, Object> params) {
		CustomApiResult<Long> result = new CustomApiResult<>();
		try {
			// Plain casts mean a non-String value throws ClassCastException, and a null params map
			// throws NullPointerException; both land in the catch below.
			String providerType = (String) params.get("providerType");
			String emailAddress = (String) params.get("emailAddress");
			String credential = (String) params.get("credential");

			Long configId = mailInvoiceService.saveOrUpdateEmailConfig(providerType, emailAddress, credential);
			result.setData(configId);
			result.setErrorCode("0000");
			result.setStatus(true);
			result.setMessage(ResManager.loadKDString("保存成功。", "EM-D-568316", "fi-er-webapi"));
		} catch (Exception e) {
			logger.error("Save config failed", e);
			result.setErrorCode("9999");
			result.setStatus(false);
			// This message appends e.getMessage() for every exception type rather than filtering
			// it through safeErrorMsg as most other endpoints do.
			result.setMessage(String.format(ResManager.loadKDString("保存失败：%s","EM-D-855818", "fi-er-webapi"), e.getMessage()));
		}
		return result;
	}

	/**
	 * 查询已拉取邮件
	 *
	 *
	 * @return 邮件记录列表
	 */
	@ApiPostMapping(value = "/listProcessed", desc = "查询已拉取邮件记录")
	public CustomApiResult<@ApiResponseBody("邮件记录列表") List<Map<String, Object>>> listProcessed(
			@ApiParam(value = "查询参数: emailConfigId(可选), minScore(可选), includeFiles(可选), includePool(可选), statusList(可选,处理状态列表)") Map<String, Object> params) {
		CustomApiResult<List<Map<String, Object>>> result = new CustomApiResult<>();
		try {
			// The map is optional here. Numbers are parsed from toString(), so 42 and "42" both
			// give 42L. A value like "abc" throws NumberFormatException, an
			// IllegalArgumentException, so its text reaches the caller.
			Long emailConfigId = (params != null && params.get("emailConfigId") != null)
					? Long.valueOf(params.get("emailConfigId").toString()) : null;
			Integer minScore = (params != null && params.get("minScore") != null)
					? Integer.valueOf(params.get("minScore").toString()) : null;
			// Only a real Boolean true enables these flags; the string "true" leaves them false.
			boolean includeFiles = params != null && Boolean.TRUE.equals(params.get("includeFiles"));
			boolean includePool = params != null && Boolean.TRUE.equals(params.get("includePool"));
			List<String> statusList = null;
			if (params != null && params.get("statusList") != null) {
				String statusStr = params.get("statusList").toString();
				if (!statusStr.isEmpty()) {
					// The split does no trimming and drops trailing empty parts: "0, 1," becomes
					// ["0", " 1"]. An empty string leaves statusList null.
					statusList = java.util.Arrays.asList(statusStr.split(","));
				}
			}

			List<Map<String, Object>> list = mailInvoiceService.listProcessedRecords(
					emailConfigId, minScore, includeFiles, includePool, statusList);
			result.setData(list);
			result.setErrorCode("0000");
			result.setStatus(true);
			result.setMessage("success");
		} catch (Exception e) {
			logger.error("List processed failed", e);
			result.setErrorCode("9999");
			result.setStatus(false);
			result.setMessage(safeErrorMsg(e));
		}
		return result;
	}

	/**
	 * 查询发票文件
	 *
	 * @param params 包含mailRecordId
	 * @return 文件列表
	 */
	@ApiPostMapping(value = "/listFiles", desc = "查询发票文件列表")
	public CustomApiResult<@ApiResponseBody("文件列表") List<Map<String, Object>>> listFiles(
			@ApiParam(value = "查询参数: mailRecordId(必填), statusList(可选,报销状态过滤,逗号分隔,如'0,1,2')", required = true) Map<String, Object> params) {
		CustomApiResult<List<Map<String, Object>>> result = new CustomApiResult<>();
		try {
			// Missing mailRecordId returns early with an unlocalized message and never calls the
			// service.
			if (params == null || params.get("mailRecordId") == null) {
				result.setErrorCode("9999");
				result.setStatus(false);
				result.setMessage("mailRecordId is required");
				return result;
			}
			// Unlike emailConfigId in listProcessed, this value must already be a Number. A string
			// "5" throws ClassCastException, which safeErrorMsg reports only as the generic
			// internal error.
			Long mailRecordId = ((Number) params.get("mailRecordId")).longValue();
			List<String> statusList = null;
			if (params.get("statusList") != null) {
				String statusStr = params.get("statusList").toString();
				if (!statusStr.isEmpty()) {
					statusList = java.util.Arrays.asList(statusStr.split(","));
				}
			}
			List<Map<String, Object>> list = mailInvoiceService.listInvoiceFiles(mailRecordId, statusList);
			result.setData(list);
			result.setErrorCode("0000");
			result.setStatus(true);
			result.setMessage("success");
		} catch (Exception e) {
			logger.error("List files failed", e);
			result.setErrorCode("9999");
			result.setStatus(false);
			result.setMessage(safeErrorMsg(e));
		}
		return result;
	}

	/**
	 * 停用邮箱配置
	 *
	 * @param params 包含configId
	 * @return 结果
	 */
	@ApiPostMapping(value = "/disableConfig", desc = "停用邮箱配置")
	public CustomApiResult<@ApiResponseBody("结果") String> disableConfig(
			@ApiParam(value = "参数", required = true) Map<String, Object> params) {
		CustomApiResult<String> result = new CustomApiResult<>();
		try {
			// A null map, a missing configId or a non-numeric value fails here before the service
			// is called, and the caller sees the generic error text.
			Long configId = ((Number) params.get("configId")).longValue();
			mailInvoiceService.disableEmailConfig(configId);
			result.setData("disabled");
			result.setErrorCode("0000");
			result.setStatus(true);
			result.setMessage(ResManager.loadKDString("已停用。", "EM-D-426526", "fi-er-webapi"));
		} catch (Exception e) {
			logger.error("Disable config failed", e);
			result.setErrorCode("9999");
			result.setStatus(false);
			result.setMessage(safeErrorMsg(e));
		}
		return result;
	}

	/**
	 * 测试邮箱连接
	 *
	 * @param params 包含configId或emailAddress
	 * @return 连接结果
	 */
	@ApiPostMapping(value = "/testConnection", desc = "测试邮箱连接")
	public CustomApiResult<@ApiResponseBody("连接结果") String> testConnection(
			@ApiParam(value = "连接参数：configId(邮箱配置ID)或emailAddress(邮箱地址)，二选一", required = true) Map<String, Object> params) {
		CustomApiResult<String> result = new CustomApiResult<>();
		try {
			// configId is optional, but when present it must be a Number or the cast fails.
			Long configId = params.get("configId") != null
					? ((Number) params.get("configId")).longValue() : null;
			String emailAddress = (String) params.get("emailAddress");
			if ((configId == null || configId == 0L)
					&& (emailAddress == null || emailAddress.trim().isEmpty())) {
				result.setErrorCode("9999");
				result.setStatus(false);
				result.setMessage(ResManager.loadKDString("configId和emailAddress至少传一个。", "EM-D-109352", "fi-er-webapi"));
				return result;
			}
			// Success is inferred from this call returning normally; any failure to connect must
			// surface as an exception.
			mailInvoiceService.testConnectionByConfig(configId, emailAddress);
			result.setData("connected");
			result.setErrorCode("0000");
			result.setStatus(true);
			result.setMessage(ResManager.loadKDString("连接成功。", "EM-D-351678", "fi-er-webapi"));
		} catch (Exception e) {
			// Logged at warn level with only the message and no stack trace.
			logger.warn("Test connection failed: {}", e.getMessage());
			result.setErrorCode("9999");
			result.setStatus(false);
			// As in saveConfig, the raw exception message of any type is shown after the localized
			// prefix.
			result.setMessage(String.format(ResManager.loadKDString("连接失败：%s", "EM-D-867445", "fi-er-webapi"),
					e.getMessage()));
		}
		return result;
	}

	/**
	 * 安全错误消息
	 */
    private static String safeErrorMsg(Exception e) {
        // Only these two exception types pass their own message through, and NumberFormatException
        // counts because it extends IllegalArgumentException. Every other exception is replaced
        // with a fixed English text, leaving the details in the server log.
        if (e instanceof IllegalArgumentException || e instanceof KDBizException) {
            return e.getMessage();
        }
        return "Internal server error, please check server logs";
    }


	@ApiPostMapping(value = "/scan", desc = "扫描邮箱获取候选发票邮件")
	public CustomApiResult<@ApiResponseBody("候选邮件列表") List<MailCandidateDTO>> scan(
			@ApiParam(value = "扫描参数", required = true) MailScanRequestDTO request) {
		CustomApiResult<List<MailCandidateDTO>> result = new CustomApiResult<>();
		try {
			// A missing body is replaced with a default request, so the scan runs with whatever
			// defaults that DTO carries.
			if (request == null) {
				request = new MailScanRequestDTO();
			}
			logger.info("Mail invoice scan: configId={}", request.getEmailConfigId());
			List<MailCandidateDTO> data = mailInvoiceService.scanAllMailboxes(request);
			// A null result from the service is normalized to an empty list so that callers always
			// receive an array.
			if (data == null) {
				data = new java.util.ArrayList<>();
			}
			result.setData(data);
			result.setErrorCode("0000");
			result.setStatus(true);
			result.setMessage("success");
		} catch (Exception e) {
			logger.error("Mail invoice scan failed", e);
			result.setErrorCode("9999");
			result.setStatus(false);
			result.setMessage(safeErrorMsg(e));
		}
		return result;
	}

	@ApiPostMapping(value = "/convertToPool", desc = "邮件发票转账单池")
	public CustomApiResult<@ApiResponseBody("转化结果列表") List<MailToPoolResultDTO>> convertToPool(
			@ApiParam(value = "转化参数", required = true) MailToPoolRequestDTO request) {
		CustomApiResult<List<MailToPoolResultDTO>> result = new CustomApiResult<>();
		try {
			MailInvoiceToBillingPoolService service = new MailInvoiceToBillingPoolService();
			// The request is passed through without a null check; how a null request is handled is
			// left to the service.
			List<MailToPoolResultDTO> data = service.convertToPool(request);
			// allMatch is true for an empty list, so a conversion that yields no results reports
			// "0000".
			boolean allSuccess = data.stream().allMatch(MailToPoolResultDTO::isSuccess);
			result.setData(data);
			// "0001" marks partial failure while status stays true; per-invoice outcomes are read
			// from each result's success flag in data.
			result.setErrorCode(allSuccess ? "0000" : "0001");
			result.setStatus(true);
			result.setMessage(allSuccess
					? "success"
					: ResManager.loadKDString("部分发票转化失败，请查看明细。","EM-D-258763", "fi-er-webapi"));
		} catch (Exception e) {
			logger.error("Convert mail invoice to billing pool failed", e);
			result.setErrorCode("9999");
			result.setStatus(false);
			result.setMessage(safeErrorMsg(e));
		}
		return result;
	}

	/**
	 * 绑定附件到已有账单池
	 */
	@ApiPostMapping(value = "/bindAttachmentToPool", desc = "绑定附件到账单池")
	public CustomApiResult<@ApiResponseBody("绑定结果") String> bindAttachmentToPool(
			@ApiParam(value = "绑定参数", required = true) MailPoolAttachmentBindRequest request) {
		CustomApiResult<String> result = new CustomApiResult<>();
		try {
			if (request == null) {
				// Throwing KDBizException rather than another type lets safeErrorMsg pass this
				// localized text to the caller.
				throw new KDBizException(ResManager.loadKDString("请求参数不能为空。", "EM-D-621436", "fi-er-webapi"));
			}
			MailInvoiceToBillingPoolService service = new MailInvoiceToBillingPoolService();
			// Only the pool id and attachment URLs are taken from the request; their validation is
			// left to the billing-pool service, and any exception it throws ends as "9999".
			service.bindAttachmentsToPool(request.getPoolId(), request.getAttachmentFileUrls());
			result.setData("bound");
			result.setErrorCode("0000");
			result.setStatus(true);
			result.setMessage("success");
		} catch (Exception e) {
			logger.error("Bind attachment to billing pool failed", e);
			result.setErrorCode("9999");
			result.setStatus(false);
			result.setMessage(safeErrorMsg(e));
		}
		return result;
	}

}

/*
 * Offers three POST endpoints that read expense and travel standards through one shared
 * StandardOpenApiService and wrap each answer in the same CustomApiResult envelope. Each method
 * builds the result and calls the service inside a try. On success it fills data and sets code
 * "0000", status true and message "success". Any exception is logged and becomes code "9999",
 * status false and the exception message. The two travel endpoints differ only in which service
 * method receives the city.
 */
package kd.fi.er.webapi.standard;

import java.io.Serializable;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.StandardOpenApiService;
import kd.fi.er.business.ai.service.dto.FeeStandardResultDTO;
import kd.fi.er.business.ai.service.dto.TripStandardQueryModel;
import kd.fi.er.business.ai.service.dto.TripStandardResultDTO;

/**
 * 标准查询接口
 * 提供费用标准、差旅标准的查询 API
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/standard")
public class CosmicQueryStandardController implements Serializable {

    private static final Log logger = LogFactory.getLog(CosmicQueryStandardController.class);

    private final StandardOpenApiService standardOpenApiService = new StandardOpenApiService();

    /**
     * 查询我的费用标准
     *
     * @return 当前用户的费用标准列表
     */
    @ApiPostMapping(value = "/feeStandard/query", desc = "查询我的费用标准")
    public @ApiResponseBody("费用标准") CustomApiResult<List<FeeStandardResultDTO>> queryMyFeeStandard() {
        // This endpoint takes no parameters, so the request has no say in which standards come
        // back; the service alone decides.
        logger.info("queryMyFeeStandard request received");
        CustomApiResult<List<FeeStandardResultDTO>> result = new CustomApiResult<>();
        try {
            List<FeeStandardResultDTO> data = standardOpenApiService.queryMyFeeStandard();
            // Only the list size is logged, not the standards themselves.
            logger.info("queryMyFeeStandard success, result count:{}", data.size());
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("查询费用标准失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 查询差旅标准
     *
     * @param query 查询参数
     * @return 返回差旅标准数据
     */
    @ApiPostMapping(value = "/tripStandard/query", desc = "查询差旅标准")
    public @ApiResponseBody("差旅标准") CustomApiResult<TripStandardResultDTO> queryTripStandard(
            @ApiParam("查询参数") TripStandardQueryModel query) {
        // A null query is accepted here: it is logged as null, and the service is then called with
        // a null city.
        logger.info("queryTripStandard request received, city:{}", query != null ? query.getCity() : null);
        CustomApiResult<TripStandardResultDTO> result = new CustomApiResult<>();
        try {
            // For example, a body without a city and a request with no body at all both reach
            // queryTripStandard with city null. What null means is left to the service.
            String city = query != null ? query.getCity() : null;
            TripStandardResultDTO data = standardOpenApiService.queryTripStandard(city);
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            // The log text differs for each endpoint, but all three return the same code 9999.
            // Callers therefore cannot tell the endpoints' failures apart by code alone.
            logger.error("查询差旅标准失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 查询全球差旅标准
     *
     * @param query 查询参数
     * @return 返回差旅标准数据
     */
    @ApiPostMapping(value = "/tripStandardGlobal/query", desc = "查询全球差旅标准")
    public @ApiResponseBody("全球差旅标准") CustomApiResult<TripStandardResultDTO> queryTripStandardGlobal(
            @ApiParam("查询参数") TripStandardQueryModel query) {
        // Handles a null query the same way as the domestic lookup; only the service method that
        // is called differs.
        logger.info("queryTripStandardGlobal request received, city:{}", query != null ? query.getCity() : null);
        CustomApiResult<TripStandardResultDTO> result = new CustomApiResult<>();
        try {
            String city = query != null ? query.getCity() : null;
            TripStandardResultDTO data = standardOpenApiService.queryTripStandardGlobal(city);
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("查询全球差旅标准失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }
}

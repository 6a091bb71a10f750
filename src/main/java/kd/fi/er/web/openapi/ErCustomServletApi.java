/*
 * Receives a third-party HTTP callback and collects its parameters into a map, either from
 * multipart form fields or from a JSON request body. The map is forwarded to the syncNotify method
 * of the ITripService business service in fi/er, and the returned string is written back as
 * application/json. The serialized input and the raw output are kept in instance fields, so the
 * getInputParameter and getOutputParameter overrides can report them after doAction runs.
 */
package kd.fi.er.web.openapi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.ApiRequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.spi.ICustomApiServlet;
import kd.bos.openapi.kcf.utils.ApiStreamUtil;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;

public class ErCustomServletApi implements ICustomApiServlet {
    public static final Log logger = LogFactory.getLog(ErCustomServletApi.class);
    /**
     * Holds the JSON form of the last parameter map; doAction sets it before dispatching.
     */
    private String inputPara;
    /**
     * Holds the last service result; doAction sets it after the dispatch returns.
     */
    private String outputPara;


    private void setInputPara(String data) {
        this.inputPara = data;
    }

    private void setOutputPara(String data) {
        this.outputPara = data;
    }

    @Override
    public String getInputParameter() {
        return this.inputPara;
    }

    @Override
    public String getOutputParameter() {
        return this.outputPara;
    }

    @Override
    public void doAction(HttpServletRequest request, HttpServletResponse resp) {
        try {
            request.setCharacterEncoding("UTF-8");
            Map<String, Object> paramMap= new HashMap<>(16);
            // 判断请求的Content-Type
            String contentType = request.getContentType();
            // A multipart request is parsed with commons-fileupload, and only plain form fields
            // are kept; uploaded file parts are skipped.
            if (contentType != null && contentType.contains("multipart/form-data")) {
                // 创建文件上传对象
                DiskFileItemFactory factory = new DiskFileItemFactory();
                // 创建文件上传处理对象
                ServletFileUpload upload = new ServletFileUpload(factory);
                // 解析请求
                List<FileItem> items = upload.parseRequest(request);
                // 遍历请求中的表单字段
                for (FileItem item : items) {
                    if (item.isFormField()) {
                        String fieldName = item.getFieldName();
                        String value = item.getString("UTF-8");
                        // Every double quote is removed from a field value, so a value sent as
                        // "abc" is stored as abc.
                        value = value.replaceAll("\"", "");
                        // 将表单字段的键值对添加到Map中
                        paramMap.put(fieldName, value);
                    }
                }
            }else {
                //获取第三方请求参数
                ApiRequestContext.initThreadLocal(request, resp);
                ApiRequestContext context =ApiRequestContext.get();
                String bodyStr = context.getPostData();
                // A null or blank body leaves the map empty; otherwise every entry of the JSON
                // object is copied into it.
                if (bodyStr != null && StringUtils.isNotEmpty(bodyStr.trim())){
                    Map<String,String> bodyParam = SerializationUtils.fromJsonString(bodyStr, Map.class);
                    if(bodyParam!=null){
                        paramMap.putAll(bodyParam);
                    }
                }
            }
            setInputPara(SerializationUtils.toJsonString(paramMap));
            // The result is cast to String, so syncNotify must return text. That text is logged,
            // stored and written to the response unchanged.
            String result = (String) DispatchServiceHelper.invokeBizService("fi", "er", "ITripService", "syncNotify", new Object[]{paramMap});
            logger.info("result=========>{}",result);
            resp.setCharacterEncoding("UTF-8");
            setOutputPara(result);
            this.writeData(result, resp, "application/json");
        } catch (
                Exception e) {
            // Any failure, including parse, cast and dispatch errors, is rethrown as a KDException
            // whose error message is the throwable's text.
            throw new KDException(e, new ErrorCode("error", ThrowableHelper.toString(e)));
        }
    }

    private void writeData(String data, HttpServletResponse response, String contentType) {
        ApiStreamUtil.writeData(data, response, contentType);
    }

}

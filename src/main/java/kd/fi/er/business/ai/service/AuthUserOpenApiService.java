/*
 * Resolves a login auth code to a user id through AuthCodeService, then returns that bos_user
 * record's number, name and phone.
 */
package kd.fi.er.business.ai.service;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.login.auth.AuthCodeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.dto.AuthUserDTO;

public class AuthUserOpenApiService {

    /**
     * 根据授权码取用户信息：授权码为空抛 IllegalArgumentException；无效、过期或用户不存在返回 null。
     */
    public AuthUserDTO getUserInfoByCode(String code) {
        if (StringUtils.isBlank(code)) {
            throw new IllegalArgumentException("code is null");
        }
        // The code is trimmed first, so surrounding spaces do not make a valid code miss.
        Long userId = AuthCodeService.getUserIdByCode(code.trim());
        // A null user id skips the load and ends in the null return below.
        DynamicObject user = userId == null ? null : BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user == null) {
            return null;
        }
        AuthUserDTO dto = new AuthUserDTO();
        dto.setUserId(userId);
        dto.setNumber(user.getString("number"));
        dto.setName(user.getString("name"));
        dto.setPhone(user.getString("phone"));
        return dto;
    }
}

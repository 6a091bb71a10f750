/*
 * Stand-in for the platform's sign-in authorization codes: a code maps to a user until it expires.
 * Codes are store records "bos_authcode" {code, user -> bos_user, expiretime} from the data file.
 */
package kd.bos.login.auth;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class AuthCodeService {
    public static final String ENTITY = "bos_authcode";

    /** The user id the code was issued for; null when the code is unknown or expired. */
    public static Long getUserIdByCode(String code) {
        for (DynamicObject row : DataStore.all(ENTITY)) {
            if (code.equals(row.getString("code"))) {
                Date expire = row.getDate("expiretime");
                return expire != null && expire.after(new Date()) ? row.getLong("user") : null;
            }
        }
        return null;
    }
}

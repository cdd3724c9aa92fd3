// Stand-in for the maker's library com.dalvadex.common: the REST client of the admin daemon's
// system and user-operation logs.
package com.dalvadex.common.rest;

import org.springframework.core.ParameterizedTypeReference;

import com.dalvadex.common.model.constant.SystemLogType;
import com.dalvadex.common.model.constant.UserOperationType;

public class SystemRestClient extends AbstractRestClient {

    public SystemRestClient(String host, int port, String token) {
        super(host, port, token);
    }

    public void addUserOperationLog(int userId, String userName, UserOperationType type, String mac, String ip, String version,
            String language) {
        call("/system/addUserOperationLog", new ParameterizedTypeReference<Void>() {}, userId, userName, type, mac, ip, version, language);
    }

    public void addLog(int userId, SystemLogType type, String text) {
        call("/system/addLog", new ParameterizedTypeReference<Void>() {}, userId, type, text);
    }

    /**
     * Minutes between two logged menu clicks of a user.
     */
    public int getUserOperationLogExpireTime() {
        return call("/system/getUserOperationLogExpireTime", new ParameterizedTypeReference<Integer>() {});
    }
}

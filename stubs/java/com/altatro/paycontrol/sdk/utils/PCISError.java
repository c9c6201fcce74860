// Stand-in for the outside SDK: a server call error (1 = no connection, 3 = HTTP error, 8 = HTTP 409).
package com.altatro.paycontrol.sdk.utils;

import java.io.Serializable;

public class PCISError implements Serializable {
    private final int type;
    private final int httpCode;
    private final String httpPayload;

    public PCISError(int type, int httpCode, String httpPayload) {
        this.type = type;
        this.httpCode = httpCode;
        this.httpPayload = httpPayload;
    }

    public int getType() {
        return type;
    }

    public int getHTTPCode() {
        return httpCode;
    }

    public String getHTTPPayload() {
        return httpPayload;
    }

    public String getMessage() {
        switch (type) {
            case 1:
                return "Нет соединения с сервером";
            case 8:
                return "Сервер отклонил запрос (конфликт): " + httpPayload;
            case 3:
                return "Ошибка сервера, код " + httpCode + ": " + httpPayload;
            default:
                return "Ошибка обмена с сервером (код " + type + ")";
        }
    }
}

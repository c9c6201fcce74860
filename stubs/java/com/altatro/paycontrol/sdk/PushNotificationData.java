// Stand-in for the outside SDK: a push token and the push service it belongs to, for doRegisterDevice.
package com.altatro.paycontrol.sdk;

public class PushNotificationData {
    public enum ServiceType {
        Firebase,
        HMS
    }

    private final ServiceType serviceType;
    private final String token;

    public PushNotificationData(ServiceType serviceType, String token) {
        this.serviceType = serviceType;
        this.token = token;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public String getToken() {
        return token;
    }
}

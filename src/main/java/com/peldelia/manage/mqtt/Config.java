/*
 * Holds the fixed MQTT settings: the credentials used to sign the login, the client id, the base
 * topic, and a TCP broker URI built from the instance id.
 */
package com.peldelia.manage.mqtt;

public class Config {
    public static final String accessKey="YOUR_ACCESS_KEY";
    public static final String secretKey="YOUR_SECRET_KEY";
    public static final String instanceId="YOUR_INSTANCE_ID";
    public static final String clientId="YOUR_CLIENT_ID";
    public static final String topic="Topic_pen_action";
    public static final String serverUri="tcp://"+instanceId+".mqtt.aliyuncs.com";
}

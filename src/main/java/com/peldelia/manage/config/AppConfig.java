package com.peldelia.manage.config;

/**
 * @Describe : app相关配置
 */
public class AppConfig {

    /**
     * App模式
     */
    public static int IS_IM_DEMO = 0;
    /**
     * App渠道
     */
    public static String DEMO_FLAVOR_VERSION = "local";
    /**
     * App版本名称
     */
    public static String DEMO_VERSION_NAME = "7.2.4146";
    /**
     * App整体UI风格
     */
    public static int DEMO_UI_STYLE = 0;
    /**
     * 登录或IM部分的环境
     */
    public static int DEMO_TEST_ENVIRONMENT = 0;
    /**
     * IM后台配置的appid，需填入自己的SDKAppID
     */
    public static int DEMO_SDK_APPID = 0;
    /**
     * 资源测试页音频流WebSocket地址
     */
    public static String AUDIO_STREAM_URL = "ws://192.168.2.104:8080";
    /**
     * 资源测试页MQTT服务地址
     */
    public static String MQTT_SERVER_URI = "tcp://mqtt-broker.example";

}

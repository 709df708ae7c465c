/*
 * Billing stand-in for the Alipay SDK's EnvUtils (the SDK is not served by any registry here).
 * It only remembers which environment was chosen last, so that PayTask's stand-in can report it.
 */
package com.alipay.sdk.app;

public class EnvUtils {
    public enum EnvEnum {
        SANDBOX,
        ONLINE
    }

    private static volatile EnvEnum env = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum value) {
        env = value;
    }

    static EnvEnum getEnv() {
        return env;
    }
}

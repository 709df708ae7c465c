/*
 * Device stand-in for Huawei's com.huawei.system.BuildEx (test class path only). Like any device
 * that is not Huawei's, it names no OS brand, unless a test sets osBrand.
 */
package com.huawei.system;

public class BuildEx {
    public static String osBrand;

    public static String getOsBrand() {
        return osBrand;
    }
}

/*
 * Bridges the Alipay SDK to JavaScript as the module "AliPay": it reports the SDK version, checks
 * whether an app handles the alipays scheme, chooses the sandbox or online environment, and pays.
 * The environment is set through the static EnvUtils.setEnv, so a choice stays in effect for later
 * pay calls. pay runs the blocking SDK call on its own thread and resolves with the result map.
 */
package com.seldavo.aliPay;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.Map;

public class AliPayModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;

    public AliPayModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "AliPay";
    }


    /**
     * 获取SDK版本
     */
    @ReactMethod
    public void getVersion(Promise promise) {
        // Resolves at once with the version string the SDK reports, using the current activity.
        promise.resolve(new PayTask(getCurrentActivity()).getVersion());
    }

    /**
     * 判断支付宝APP是否安装
     *
     * @param promise 结果: true 已安装; false 未安装
     */
    @ReactMethod
    public void isInstalled(Promise promise) {
        // 支付宝的 URI scheme
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        // Installed means some activity resolves a VIEW intent for this scheme URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // 使用 PackageManager 检查是否存在可以处理该 Intent 的应用
        PackageManager packageManager = this.reactContext.getPackageManager();

        // 返回 true 如果支付宝已安装，否则返回 false
        promise.resolve(intent.resolveActivity(packageManager) != null);
    }

    /**
     * 设置支付宝沙箱
     *
     * @param sandbox true 沙箱环境；false 正式环境
     */
    @ReactMethod
    public void setAlipaySandbox(Boolean sandbox) {
        // The Boolean is unboxed, so a null from JavaScript throws NullPointerException.
        if (sandbox) {
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);  // 沙箱环境
        } else {
            EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE); // 正式环境
        }
    }

    /**
     * 支付宝支付
     *
     * @param orderInfo 订单信息
     * @param promise   结果 Promise 对象
     */
    @ReactMethod
    public void pay(String orderInfo, Promise promise) {
        // payV2 blocks until the payment flow ends, so it runs off the bridge thread.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(getCurrentActivity());
                // 调用支付接口，获取支付结果
                Map<String, String> result = alipay.payV2(orderInfo, true);

                // Copies each string pair so JavaScript receives a plain object.
                WritableMap writableMap = Arguments.createMap();
                for (Map.Entry<String, String> entry : result.entrySet()) {
                    // 遍历 Map 的键值对并将它们添加到 WritableMap 中
                    writableMap.putString(entry.getKey(), entry.getValue());
                }
                // Only resolves; if payV2 throws, the thread dies and the promise never settles.
                promise.resolve(writableMap);
            }
        };

        // 在子线程中调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}

/*
 * Keeps one app code in a static field that initialize sets and getAppCode returns; it is null
 * before initialize.
 */
package jp.co.valvilio.reward.rewardsdk.api;

public class RakutenRewardAds {
    public static String appCode;

    public static void initialize(String appCode) {
        RakutenRewardAds.appCode = appCode;
    }

    public static String getAppCode() {
        return appCode;
    }
}

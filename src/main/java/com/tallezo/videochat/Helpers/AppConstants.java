package com.tallezo.videochat.Helpers;

/**
 * Shared intent actions and extra keys. Sender and receiver must use the same string, and because
 * the fields are not final, reassigning one changes it everywhere.
 */
public class AppConstants {

    /**
     * Constants used to send fragment changing notification
     */
    public static String methodExtra = "method";
    public static String endValue = "end";
    public static String changeValue = "change";
    public static String fragmentIdExtra = "fragmentId";
    public static String fragmentNameExtra = "fragmentName";
    public static String shouldReplaceExtra = "shouldReplace";
    public static String searchNameExtra = "choosen name in search";
    public static String fragmentChangeAction = "IFragmentChange";

    /**
     * Constant used for displaying Ads
     */
    public static String whichAdExtra = "whichAdToShow";
    public static String showAdsAction = "IShowAdds";

    /**
     * Constants used for Ad rewarded callback action
     */
    public static String videoRewardAction = "IVideoRewardCallback";

    /**
     * Constant used for toggling banner
     */
    public static String toggleBannerAction = "IToggleBanner";
    public static String shouldToggleBannerExtra = "shouldToggleBanner";

    /**
     * Constant for starting first Ad
     */
    public static String unityOnlyValue = "unityOnly";
    public static String unityAndAdmobValue = "unityAndAdmob";
    /**
     * Also used as the value of whichAdExtra, not only as a key.
     */
    public static String startUpExtra = "isItStartUp";

    /**
     * Mutable flags shared across the whole process.
     */
    public static boolean isAdReady;
    public static boolean isRewardGranted;
    public static boolean backPressed;
    public static String watchVideoRewardAction = "watchVideoRewardAdvertisement";
}

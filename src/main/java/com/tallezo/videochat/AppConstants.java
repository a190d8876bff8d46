/*
 * Holds the app's shared settings as mutable static fields: the Unity Ads game id, test flag and
 * placement names, the Google Mobile Ads unit ids, and the server locations of data.json,
 * names.json and the name, question and idle video folders.
 */
package com.tallezo.videochat;

public class AppConstants {
    public static String unityGameId="YOUR_UNITY_GAME_ID";
    /**
     * Passed to UnityAds.initialize in MainActivity.initUnityAds.
     */
    public static boolean testMode=false;
    public static String videoPlacement ="video";
    public static String rewardedPlacement="rewardedVideo";
    public static String privacyUrl="https://videohost.example/privacy";
    public static String nameBaseUrl="https://videohost.example/snt/v/name/";

    public static String dataUrl="https://videohost.example/snt/data.json";
    public static String questionBaseUrl="https://videohost.example/snt/v/question/";
    public static String idleBaseUrl="https://videohost.example/snt/v/idle/";
    public static String namesUrl="https://videohost.example/snt/names.json";
    /**
     * MainActivity strips this prefix from a clip URL, and appends the rest to the cache directory
     * plus videoFolder, to find the local copy.
     */
    public static String baseUrl="https://videohost.example/snt/v";
    public static String videoFolder="/SantaVideos/";
    public static String bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
    public static String interstitialAdUnitId= "YOUR_INTERSTITIAL_AD_UNIT_ID";

    public static String rewardAdUnitId="YOUR_REWARDED_AD_UNIT_ID";


}

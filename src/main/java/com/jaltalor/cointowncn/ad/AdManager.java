/*
 * Connects a Unity game to two native ad SDKs and reports ad results back to the game. showLOTAd
 * and showCPCAd each build a request carrying location, member id and channel extras, then show
 * the ad once it loads. Each lifecycle event is reported through activity.reportEvent, and
 * outcomes go to Unity's "Main Camera" object via UnitySendMessage. initAd must run before any
 * other call, because it stores the activity and context, finds the banner container, creates both
 * factories and starts the permission chain. Mutable state (lotAdParms, adParms, the two id-keyed
 * maps and location) carries the current request from the show call into the listeners and the
 * report methods, so a newer request changes what an older one's later events report. Permissions
 * are settled in a fixed order: phone state, then location, then an app-list dialog, with each
 * choice written both to SkyPermissionSettings and to SharedPreferences.
 */
package com.jaltalor.cointowncn.ad;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.lotks.bridge.api.ICliBundle;
import cn.lotks.bridge.api.ILotAdObjectProxy;
import cn.lotks.bridge.api.LotAdRequestParam;
import cn.lotks.shell.ShellParams;
import cn.lotks.shell.proxy.LotAdFactoryProxyImpl;

import com.iclicash.advlib.core.AdRequestParam;
import com.iclicash.advlib.core.ICliFactory;
import com.iclicash.advlib.core.IMultiAdObject;
import com.iclicash.advlib.core.IMultiAdRequest;
import com.iclicash.advlib.ui.front.ADBrowser;
import com.lechuan.midunovel.sky.SkyPermissionSettings;
import com.jaltalor.cointowncn.LogUtil;
import com.jaltalor.cointowncn.SharedPreferencesUtil;
import com.jaltalor.cointowncn.UnityPlayerActivity;
import com.unity3d.player.R;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

public class AdManager {
    /**
     * Created on the first getInstance call and reused after that; initAd still has to run on it
     * before any show, hide or report method.
     */
    private static AdManager instance = null;
    private static final String TAG = "adlog";
    private static final String AD_MODULE = "AdModule";
    /**
     * These strings become both the event name passed to activity.reportEvent and the attr field
     * inside the report parameters.
     */
    private static final String AD_LOAD_SUCCESS = "ad_load_success";
    private static final String AD_LOAD_FAIL = "ad_load_fail";
    private static final String AD_SHOW = "ad_show";
    private static final String AD_COMPLETE = "ad_complete";
    private static final String AD_CLOSE = "ad_close";
    private static final String AD_ERROR = "ad_error";
    private static final String AD_CLICK = "ad_click";
    private static final String AD_SKIP = "ad_skip";
    private static final String AD_TIME_OVER = "ad_time_over";
    private static final String GAME_NAME = "财富小镇";

    private Context context;
    private ICliFactory icliFactory;
    /**
     * Middle value of the "name,state,type" string sent by onAdCallback: 1 when the ad closes
     * after the video completed or rewarded, 2 when it closes before that, and 0 (AD_FAIL) when
     * loading fails.
     */
    private static final int REWARD_SUCCESS = 1;
    private static final int REWARD_CLOSE = 2;
    private static final int AD_FAIL = 0;

    /**
     * Found in initAd and hidden there; showCPCAd positions it, showNormalAd fills and shows it,
     * and hideBanner empties and hides it again.
     */
    private ViewGroup adBannerViewLayount;
    private UnityPlayerActivity activity;
    /**
     * Describes the latest CPC request: the loaded ad object, the requested slot id and the
     * platform name. showSplashAd, showNormalAd and reportAdEvent all read it.
     */
    private ADParms adParms = new ADParms();
    private LotAdFactoryProxyImpl lotADFactory;
    /**
     * Name, id, type and platform of the latest LOT request, read by lotRewardVideoListener and
     * reportLotAdEvent.
     */
    private LotADParms lotAdParms = new LotADParms();

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void initAd(UnityPlayerActivity activity) {
        this.activity = activity;
        // The context comes from a static field on UnityPlayerActivity rather than from the
        // activity argument; checkPermissions and both factories use it.
        this.context = UnityPlayerActivity.context;

        // Runs before the views and factories are set up, and needs activity and context to be
        // assigned first, because getLocation calls activity.getSystemService.
        checkPermissions();

        // The layout must contain this id, or the setVisibility call that follows throws.
        adBannerViewLayount = activity.findViewById(R.id.adBannerViewLayount);
        adBannerViewLayount.setVisibility(View.GONE);

        icliFactory = ICliFactory.obtainInstance(context, "1.0.0");

        ShellParams params = new ShellParams();
        params.setVersionName(activity.getVersionName());
        params.setAppId("YOUR_LOT_APP_ID");
        params.setCid(activity.getCID());
        // The factory proxy built from these shell params is the one showLOTAd uses for every LOT
        // request.
        lotADFactory = LotAdFactoryProxyImpl.getFactoryProxy(context, params);
    }

    //lot-ad-start------------------------------------------------------------------------------------------
    public void showLOTAd(final String adName, final String adId, final int adType) {
        // Builds and fires one LOT ad request. The load listener shows the video, and
        // lotRewardVideoListener handles everything after that.
        LogUtil.e(TAG, "showLOTAd adId>>>" + adId + " adName>>>" + adName + " adType>>>" + adType);
        Bundle extras = new Bundle();
        // Until a fix is found, location is an empty Location whose coordinates read 0, so the
        // request sends 0,0; a null location also falls back to 0.
        extras.putDouble("key_latitude", location == null ? 0 : location.getLatitude());
        extras.putDouble("key_longitude", location == null ? 0 : location.getLongitude());
        extras.putString("memberid", String.valueOf(UnityPlayerActivity.userId));
        extras.putString("dtu_id", getChannel(activity));
        // Platform starts empty, so events fired before the load report platform=""; onADLoaded
        // replaces it with the SDK's convertorName.
        lotAdParms.setData(adName, adId, adType, "");
        // The request type is fixed at 4, the reward-video value in showCPCAd's switch, whatever
        // adType is passed; adType is carried only into reports and Unity callbacks.
        LotAdRequestParam adRequestParam = new LotAdRequestParam.Builder()
                .adslotID(adId)
                .gdtAppID(GDT_APP_ID)
                .adType(4)
                .bannerSize(100, 200)
                .adLoadListener(new LotAdRequestParam.ADLoadListener() {
                    @Override
                    public void onADLoaded(ILotAdObjectProxy object) {
                        LogUtil.e(TAG, "lotad onADLoaded");
                        // If the SDK returns a null object, nothing is reported and Unity gets no
                        // callback for this request.
                        if (object != null) {
                            ICliBundle bundle = object.convert2ICliBundle();
                            String adslotid = bundle.tbundle.getString("adslotid");//广告id
                            String convertorName = bundle.tbundle.getString("convertorName");
                            String dspSlotid = bundle.tbundle.getString("dspSlotid");//平台广告id
                            LogUtil.e(TAG, "lotad onADLoaded adslotid>>>" + adslotid + " dspSlotid>>>" + dspSlotid + " convertorName>>>" + convertorName);
                            lotAdParms.setData(adName, adId, adType, convertorName);
                            // The video is shown before the load is reported; from here, show,
                            // close and reward events arrive at lotRewardVideoListener.
                            object.showRewardVideo(activity);
                            reportLotAdEvent(AD_LOAD_SUCCESS);
                            UnityPlayer.UnitySendMessage("Main Camera", "OnAdLoadSuccessCallback", adName);
                        }
                    }

                    @Override
                    public void onAdFailed(String msg) {
                        LogUtil.e(TAG, "lotad onAdFailed:" + msg);
                        reportLotAdEvent(AD_LOAD_FAIL);
                        // Unity receives "adName,0,adType" for a failed load.
                        onAdCallback(adName, AD_FAIL, adType);
                    }
                })
                .adRewardVideoListener(lotRewardVideoListener)
                .extraBundle(extras)
                .build();
        // Only sends the request; the listeners run later, when the SDK answers.
        lotADFactory.createNativeMultiAdRequest().invokeADV(adRequestParam);
    }

    /**
     * A single instance shared by every LOT request. isVideoComplete is cleared on show and set on
     * completion or reward, and onAdClose reads it; for example, show then complete then close
     * sends "name,1,type", while show then close sends "name,2,type".
     */
    private LotAdRequestParam.ADRewardVideoListener lotRewardVideoListener = new LotAdRequestParam.ADRewardVideoListener() {
        private boolean isVideoComplete = false;

        @Override
        public void onAdShow(Bundle bundle) {
            LogUtil.e(TAG, "Lot ADRewardVideoListener onAdShow");
            reportLotAdEvent(AD_SHOW);

            isVideoComplete = false;
        }

        @Override
        public void onAdClick(Bundle bundle) {
            LogUtil.e(TAG, "Lot ADRewardVideoListener onAdClick");
            reportLotAdEvent(AD_CLICK);
        }

        @Override
        public void onAdClose(Bundle bundle) {
            LogUtil.e(TAG, "Lot ADRewardVideoListener onAdClose isVideoComplete>>>" + isVideoComplete + " lotAdParms.adId>>>" + lotAdParms.adId);
            reportLotAdEvent(AD_CLOSE);
            // Name and type come from lotAdParms, meaning whichever LOT request was made last.
            onAdCallback(lotAdParms.adName, isVideoComplete ? REWARD_SUCCESS : REWARD_CLOSE, lotAdParms.adType);
        }

        @Override
        public void onVideoComplete(Bundle bundle) {
            LogUtil.e(TAG, "Lot ADRewardVideoListener onVideoComplete");
            reportLotAdEvent(AD_COMPLETE);

            isVideoComplete = true;
        }

        @Override
        public void onVideoError(Bundle bundle) {
            LogUtil.e(TAG, "Lot ADRewardVideoListener onVideoError");
            reportLotAdEvent(AD_ERROR);
        }

        @Override
        public void onReward(Bundle bundle) {
            LogUtil.e(TAG, "Lot ADRewardVideoListener onReward");
            // Counts as completion for the reward decision but sends no report event, unlike
            // onVideoComplete.
            isVideoComplete = true;
        }

        @Override
        public void onSkippedVideo(Bundle bundle) {
            LogUtil.e(TAG, "Lot ADRewardVideoListener onSkippedVideo");
            reportLotAdEvent(AD_SKIP);
        }
    };
    //lot-ad-end------------------------------------------------------------------------------

    //cpc-start----------------------------------------------------------------------------------

    private HashMap<String, String> adIDNameHashMap = new HashMap<String, String>();
    /**
     * Keyed, like the name map above, by the requested slot id; only the first name and type
     * stored for an id are kept, so reports and close callbacks use them for every later request
     * with that id.
     */
    private HashMap<String, Integer> adIDTypeHashMap = new HashMap<String, Integer>();

    public void showCPCAd(final String adName, final String adId, final int adType,
                          final int x, final int y, final int width, final int height) {

        // containsKey guards the put, so a repeat call with the same id but a new name leaves the
        // first name in place.
        if (!adIDNameHashMap.containsKey(adId))
            adIDNameHashMap.put(adId, adName);

        if (!adIDTypeHashMap.containsKey(adId))
            adIDTypeHashMap.put(adId, adType);

        LogUtil.e(TAG, "showCPCAd adId>>>" + adId + " adName>>>" + adName + " adType>>>" + adType +
                " x>>>" + x + " y>>>" + y + " width>>>" + width + " height>>>" + height);

        // The banner is only repositioned when both width and height are positive; otherwise its
        // existing layout is kept.
        if (width > 0 && height > 0) {
            activity.post(() -> {
                // Game coordinates assume a 720-wide design: on a 1080-wide screen hScale is 1.5,
                // so x=100 and width=600 become a left margin of 150 and a width of 900. vScale
                // maps Unity's height to the real height; for 1920/2160 it is about 0.889, so
                // y=300 becomes a top margin of 266 after int truncation.
                float hScale = DisplayUtil.getScreenWidth(context) * 1.0f / 720;
                float vScale = activity.unityScreenHeight * 1.0f / activity.trueScreenHeight;

                // Only the width is scaled, and the height wraps the ad's content, so the height
                // argument serves only as the positive check above.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (width * hScale), RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = (int) (x * hScale);
                params.topMargin = (int) (y * vScale);
                adBannerViewLayount.setLayoutParams(params);
            }, 1);
        }

        IMultiAdRequest mar = icliFactory.createNativeMultiAdRequest();
        Bundle extras = new Bundle();
        extras.putString("memberid", String.valueOf(UnityPlayerActivity.userId));
        // The CPC SDK takes the channel under "qk_dtu_id", while the LOT request uses "dtu_id".
        extras.putString("qk_dtu_id", getChannel(activity));//平台包标识
        extras.putDouble("key_latitude", location == null ? 0 : location.getLatitude());
        extras.putDouble("key_longitude", location == null ? 0 : location.getLongitude());
        extras.putString("key_location_city", "");
        // The fix time is 0 when location is null; an empty Location also reports time 0.
        extras.putLong("key_location_time", location == null ? 0 : location.getTime());

        // Clears the ad object and platform before loading, so events fired before onADLoaded
        // report platform="" and keep the new id.
        adParms.setData(null, adId, "");
        AdRequestParam adRequestParam = new AdRequestParam.Builder()
                .adslotID(adId)
                .gdtAppID(GDT_APP_ID)
                .adType(adType)
                .adLoadListener(new AdRequestParam.ADLoadListener() {
                    @Override
                    public void onADLoaded(IMultiAdObject object) {
                        com.iclicash.advlib.core.ICliBundle bundle = object.convert2ICliBundle();
                        // convertorName becomes adParms.platform, which reportAdEvent sends as the
                        // platform field.
                        String convertorName = bundle.tbundle.getString("convertorName");

                        // adId stays the requested id, which keys the name and type maps, not
                        // the platform slot id from the bundle.
                        adParms.setData(object, adId, convertorName);

                        if (object != null) {
                            // 4: reward video, 1: native, 6: splash, 2: interstitial
                            if (adType == 4) {
                                object.showRewardVideo(activity);
                            } else if (adType == 1) {
                                // adParms must already hold the new object here, because
                                // showNormalAd binds adParms.adObject into the banner container.
                                showNormalAd(adBannerViewLayount);

                                UnityPlayer.UnitySendMessage("Main Camera", "OnShowNativeAd", adName);
                            } else if (adType == 6) {
                                // The splash and interstitial branches only open an activity;
                                // showSplashAd reads adParms.adObject, which has just been set.
                                Intent intent = new Intent(activity, SplashAdActivity.class);
                                activity.startActivity(intent);
                            } else if (adType == 2) {
                                Intent intent = new Intent(activity, IntAdActivity.class);
                                activity.startActivity(intent);
                            }

                            reportAdEvent(AD_LOAD_SUCCESS);
                            UnityPlayer.UnitySendMessage("Main Camera", "OnAdLoadSuccessCallback", adName);
                            object.sendMessageToAd(20000, null);
                        }
                    }

                    @Override
                    public void onAdFailed(String s) {
                        LogUtil.e(TAG, "onAdFailed:" + s);
                        reportAdEvent(AD_LOAD_FAIL);
                        // Unity receives "adName,0,adType", using this call's own name and type
                        // rather than the maps.
                        onAdCallback(adName, AD_FAIL, adType);
                    }
                })
                .adRewardVideoListener(rewardVideoListener)
                .extraBundle(extras)
                .build();
        // If the factory returns no request object, nothing is sent and no callback follows.
        if (mar != null) {
            mar.invokeADV(adRequestParam);
        }
    }

    /**
     * A single instance shared by every CPC request; isVideoComplete follows the same show,
     * complete or reward, then close cycle as the LOT listener.
     */
    private AdRequestParam.ADRewardVideoListener rewardVideoListener = new AdRequestParam.ADRewardVideoListener() {
        private boolean isVideoComplete = false;

        @Override
        public void onAdShow(Bundle bundle) {
            LogUtil.e(TAG, "ADRewardVideoListener onAdShow");
            reportAdEvent(AD_SHOW);

            isVideoComplete = false;
        }

        @Override
        public void onAdClick(Bundle bundle) {
            LogUtil.e(TAG, "ADRewardVideoListener onAdClick");
            reportAdEvent(AD_CLICK);
        }

        @Override
        public void onAdClose(Bundle bundle) {
            LogUtil.e(TAG, "ADRewardVideoListener onAdClose isVideoComplete>>>" + isVideoComplete);
            reportAdEvent(AD_CLOSE);
            // Name and type are looked up through adParms.adId, so the close is attributed to the
            // slot of the most recent showCPCAd call.
            onAdCallback(adIDNameHashMap.get(adParms.adId), isVideoComplete ? REWARD_SUCCESS : REWARD_CLOSE, adIDTypeHashMap.get(adParms.adId));
        }

        @Override
        public void onVideoComplete(Bundle bundle) {
            LogUtil.e(TAG, "ADRewardVideoListener onVideoComplete");
            reportAdEvent(AD_COMPLETE);

            isVideoComplete = true;
        }

        @Override
        public void onVideoError(Bundle bundle) {
            LogUtil.e(TAG, "ADRewardVideoListener onVideoError");
            reportAdEvent(AD_ERROR);
        }

        @Override
        public void onReward(Bundle bundle) {
            LogUtil.e(TAG, "ADRewardVideoListener onReward");
            isVideoComplete = true;
        }

        @Override
        public void onSkippedVideo(Bundle bundle) {
            LogUtil.e(TAG, "ADRewardVideoListener onSkippedVideo");
            reportAdEvent(AD_SKIP);
        }
    };

    //cpc-end------------------------------------------------------------------------------------

    public void showSplashAd(ViewGroup container) {
        // Depends on a type-6 load having stored its object in adParms; each splash event is
        // reported, but nothing goes to Unity here.
        adParms.adObject.showSplashView(container, new IMultiAdObject.SplashEventListener() {
            @Override
            public void onObClicked() {
                LogUtil.e(TAG, "showSplashAd onObClicked");
                reportAdEvent(AD_CLICK);
            }

            @Override
            public void onObShow() {
                LogUtil.e(TAG, "showSplashAd onObShow");
                reportAdEvent(AD_SHOW);
            }

            @Override
            public void onObSkip() {
                LogUtil.e(TAG, "showSplashAd onObSkip");
                reportAdEvent(AD_SKIP);
            }

            @Override
            public void onObTimeOver() {
                LogUtil.e(TAG, "showSplashAd onObTimeOver");
                reportAdEvent(AD_TIME_OVER);
            }
        });
    }

    public void showNormalAd(ViewGroup container) {
        // The container is made visible before binding, so the ad appears wherever showCPCAd last
        // positioned it.
        container.setVisibility(View.VISIBLE);
        adParms.adObject.bindView(container, new IMultiAdObject.ADEventListener() {
            @Override
            public void onAdFailed(String s) {
                LogUtil.e(TAG, "onAdFailed s>>>" + s);
                // A bind failure is reported as AD_ERROR rather than AD_LOAD_FAIL, and Unity gets
                // no callback.
                reportAdEvent(AD_ERROR);
                //广告加载失败
            }

            @Override
            public void onADExposed() {
                // Exposure is only logged; no report event is sent.
                LogUtil.e(TAG, "onADExposed");
                //广告展示
            }

            @Override
            public void onAdClick() {
                LogUtil.e(TAG, "onAdClick");
                reportAdEvent(AD_CLICK);
                //广告点击
            }
        });
    }

    /**
     * 隐藏广告
     */
    public void hideBanner() {
        activity.post(() -> {
            adBannerViewLayount.setVisibility(View.GONE);
            // removeAllViews empties the container, so the next showNormalAd binds into an empty
            // view group.
            adBannerViewLayount.removeAllViews();
        }, 1);
    }

    //提现入口
    public void showSmallCashOut(String s) {
        // Opens the SDK's in-app page for the string s and listens for its result broadcast.
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.iclicash.advlib.special_task");
            // Unregistering first means repeated calls leave exactly one registration of
            // broadcastReceiver.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, intentFilter);
            // s is Base64-encoded using the platform default charset; DEFAULT mode inserts line
            // breaks, and those, along with '+', '/' and '=', are percent-encoded by URLEncoder
            // below before being appended to the link.
            String enc = Base64.encodeToString(s.getBytes(), Base64.DEFAULT);
            String aiclkDpUri = "aiclkdp://nsdk_innerlink/com.iclicash.advlib.ui.front.InciteADActivity//application%2fjavaxapi/";
            aiclkDpUri += URLEncoder.encode(enc, "UTF-8");
            LogUtil.d(TAG, "showSmallCashOut url>>>" + aiclkDpUri);
            Intent intent = ADBrowser.getAiclkDpIntent(context, aiclkDpUri);
            activity.startActivity(intent);
        } catch (UnsupportedEncodingException exception) {
            LogUtil.d(TAG, "showSmallCashOut UnsupportedEncodingException exception>>>" + exception);
        }
    }

    //提现广播接收器
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing action or missing extras throws here; the catch below swallows it, so
                // Unity gets nothing in that case.
                if (intent.getAction().equals("com.iclicash.advlib.special_task")) {
                    Bundle etc_bundle = intent.getExtras();
                    // The game receives Bundle.toString(), a readable text dump of the extras, not
                    // structured fields.
                    UnityPlayer.UnitySendMessage("Main Camera", "OnSmallCashOutComplete", etc_bundle.toString());
                    LogUtil.d(TAG, "BroadcastReceiver devuser:result=" + etc_bundle.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void reportLotAdEvent(String attr) {
        // Builds a query-style string, for example
        // "id=Chest&adid=123&ad_type=4&attr=ad_show&type=ad&platform=X"; values are concatenated
        // without URL encoding.
        String params = "id=" + lotAdParms.adName + "&adid=" + lotAdParms.adId + "&ad_type=" + lotAdParms.adType + "&attr=" + attr + "&type=ad&platform=" + lotAdParms.platform;
        activity.reportEvent(AD_MODULE, attr, params);
    }

    /**
     * An adId missing from the maps makes string concatenation write "null" for both name and
     * type.
     */
    public void reportAdEvent(String attr) {
        // The name and type are looked up by adParms.adId, the id of the last request.
        String params =
                "id=" + adIDNameHashMap.get(adParms.adId) +
                        "&adid=" + adParms.adId +
                        "&ad_type=" + adIDTypeHashMap.get(adParms.adId) +
                        "&attr=" + attr +
                        "&type=ad&platform=" + adParms.platform;
        activity.reportEvent(AD_MODULE, attr, params);
    }

    /**
     * Empty means the channel has not been read yet; once it is non-empty, getChannel returns it
     * without reading it again.
     */
    private String channel = "";

    public String getChannel(Context context) {
        try {
            // Metadata is read only while channel is still empty. If the "UMENG_CHANNEL" key is
            // absent, get returns null and channel becomes the text "null", which is then cached.
            // If metaData itself is null, channel stays empty and the read is tried again on the
            // next call.
            if (channel.equals("")) {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (appInfo != null && appInfo.metaData != null) {
                        channel += appInfo.metaData.get("UMENG_CHANNEL");
                        LogUtil.i("Channel", "当前的渠道为:" + channel);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            LogUtil.e("Channel", e.getMessage() + "");
        }
        return channel;
    }

    /**
     * SharedPreferences keys for the three permission choices; checkPermissions reads each one
     * with a default of true.
     */
    private static final String KEY_PHONE_STATE = "key_phone_state";
    private static final String KEY_LOCATION = "key_location";
    private static final String KEY_APP_LIST = "key_app_list";

    /**
     * Sent as gdtAppID in both the LOT and the CPC request builders.
     */
    private static final String GDT_APP_ID = "YOUR_GDT_APP_ID";//优量汇的appid
    private static final String KS_APP_ID = "YOUR_KS_APP_ID";//快手广告平台的appid

    //广告请求时上传地理位置使用
    private LocationManager locationManager;
    /**
     * Starts as an empty Location so the coordinate reads return 0 before any fix;
     * onRequestPermissionsResult can set it to null, which is why the request builders check for
     * null.
     */
    private Location location = new Location("");
    private String locationProvider = null;

    /**
     * 获取地理位置
     */
    private void getLocation() {
        // Considers only enabled providers and prefers the network provider over GPS.
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.GPS_PROVIDER;
        }

        // With neither provider enabled, location keeps its previous value.
        if (locationProvider == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above, both fine and coarse location must be granted, or no location
            // is read.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Location lastKnown = locationManager.getLastKnownLocation(locationProvider);
            LogUtil.d(TAG, "lastKnown>>>" + lastKnown);
            if (lastKnown != null) {
                location = lastKnown;
                LogUtil.d(TAG, "getLongitude>>>" + location.getLongitude() + " getLatitude>>>" + location.getLatitude());
            }
        } else {
            // Below API 23, location permissions are granted at install time, so the last known
            // location is read without a check.
            Location lastKnown = locationManager.getLastKnownLocation(locationProvider);
            if (lastKnown != null) {
                location = lastKnown;
                LogUtil.d(TAG, "getLongitude>>>" + location.getLongitude() + " getLatitude>>>" + location.getLatitude());
            }
        }
    }

    /**
     * Stored choices are first applied to SkyPermissionSettings, each defaulting to true. On API
     * 23+ the dialog chain then overwrites them as the user answers; below that, all three are set
     * to true.
     */
    private void checkPermissions() {
        getLocation();

        SkyPermissionSettings.setPermissionReadDeviceID(SharedPreferencesUtil.getBoolean(context, KEY_PHONE_STATE, true));
        SkyPermissionSettings.setPermissionLocation(SharedPreferencesUtil.getBoolean(context, KEY_LOCATION, true));
        SkyPermissionSettings.setPermissionAppList(SharedPreferencesUtil.getBoolean(context, KEY_APP_LIST, true));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showRequestPhoneStateDialog();
        } else {
            updatePermissions(KEY_PHONE_STATE, true);
            updatePermissions(KEY_LOCATION, true);
            updatePermissions(KEY_APP_LIST, true);
        }
    }

    /**
     * Takes a single grant result per request code: 1000 comes from the phone-state request and
     * 1001 from the location request. Each case records the result and moves on to the next step
     * of the chain.
     */
    public void onRequestPermissionsResult(int requestCode, int permResult) {
        switch (requestCode) {
            case 1000:
                updatePermissions(KEY_PHONE_STATE, permResult == PackageManager.PERMISSION_GRANTED);

                showRequestLocationDialog();
                break;
            case 1001:
                updatePermissions(KEY_LOCATION, permResult == PackageManager.PERMISSION_GRANTED);

                showRequestAppListDialog();

                // Repeats the provider choice from getLocation because location access may have
                // just changed.
                List<String> providers = locationManager.getProviders(true);
                if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                    locationProvider = LocationManager.NETWORK_PROVIDER;
                } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
                    locationProvider = LocationManager.GPS_PROVIDER;
                }

                if (locationProvider == null)
                    return;

                // Either fine or coarse location is enough here, unlike getLocation, which
                // requires both.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // getLastKnownLocation can return null, which replaces the empty default Location
                // with null.
                location = locationManager.getLastKnownLocation(locationProvider);
                break;
        }
    }

    private void showRequestPhoneStateDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isOpen = checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
            if (!isOpen) {
                // The result arrives through onRequestPermissionsResult with code 1000, which then
                // continues to the location step.
                activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1000);
            } else {
                updatePermissions(KEY_PHONE_STATE, true);
                showRequestLocationDialog();
            }
        } else {
            updatePermissions(KEY_PHONE_STATE, true);
        }
    }

    private void showRequestLocationDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only coarse location is checked; if it is granted, fine location is never requested
            // and the chain goes straight to the app-list dialog.
            boolean isOpen = checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (!isOpen) {

                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1001);
            } else {
                updatePermissions(KEY_LOCATION, true);
                showRequestAppListDialog();
            }
        } else {
            updatePermissions(KEY_LOCATION, true);
        }
    }

    /**
     * Reading the app list has no runtime permission, so a plain dialog records the user's choice;
     * the chain ends with the button pressed here.
     */
    private void showRequestAppListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("请求广告需要读取应用列表，是否允许?");
        builder.setPositiveButton("允许", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updatePermissions(KEY_APP_LIST, true);
            }
        });
        builder.setNegativeButton("禁止", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updatePermissions(KEY_APP_LIST, false);
            }
        });
        builder.show();
    }

    /**
     * Calls Context.checkSelfPermission through reflection. It returns true below API 23, and also
     * when the reflective call throws, so a failure counts as granted.
     */
    private boolean checkSelfPermission(Context context, String permission) {
        boolean readPerm = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Method checkPerm = Context.class.getMethod("checkSelfPermission", String.class);
                readPerm = (Integer) checkPerm.invoke(context, permission) == PackageManager.PERMISSION_GRANTED;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return readPerm;
    }

    /**
     * Keys are matched case-insensitively to pick the SDK setter; whatever the key, the value is
     * still saved to SharedPreferences under it.
     */
    private void updatePermissions(String key, boolean permValue) {
        if (KEY_PHONE_STATE.equalsIgnoreCase(key)) {
            SkyPermissionSettings.setPermissionReadDeviceID(permValue);
        } else if (KEY_LOCATION.equalsIgnoreCase(key)) {
            SkyPermissionSettings.setPermissionLocation(permValue);
        } else if (KEY_APP_LIST.equalsIgnoreCase(key)) {
            SkyPermissionSettings.setPermissionAppList(permValue);
        }
        SharedPreferencesUtil.setBoolean(context, key, permValue);
    }

    private void onAdCallback(String adName, int state, int type) {
        // Unity receives comma-separated text such as "Chest,1,4" (name, state, ad type); a null
        // name appears as the word "null".
        String callBackParms = adName + "," + state + "," + type;
        LogUtil.d(TAG, "OnAdCallback callBackParms>>>" + callBackParms);
        UnityPlayer.UnitySendMessage("Main Camera", "OnAdCallback", callBackParms);
    }
}

package extension.gooseadmob;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import org.velritor.extension.Extension;
import org.velritor.lime.HaxeObject;

/**
 * Java side of the Haxe AdMob bridge. All state is static, so one interstitial and one rewarded ad
 * are held at a time, and every outcome goes back to Haxe as a small JSON string through
 * callbackToHaxe.
 */
public class Admob extends Extension {
  private static final String TAG = "Goose Admob";
  private static ConsentInformation consentInfo;
  private static ConsentRequestParameters consentParams;
  private static boolean isMobileAdsStartCalled = false;

  private static InterstitialAd interstitial;
  private static RewardedAd rewarded;
  private static boolean interstitialLoading;
  private static boolean rewardLoading;

  private static HaxeObject haxeCallbackHandler;
  private static final Handler main = new Handler(Looper.getMainLooper());
  private static final String interstitialAdUnitID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
  private static final String rewardedAdUnitID = "YOUR_REWARDED_AD_UNIT_ID";

  /**
   * Lazily creates the consent object and its request parameters together, so consentParams is
   * non-null whenever consentInfo is. Needs Extension.mainActivity to be set first.
   */
  private static ConsentInformation consent() {
    if (consentInfo == null) {
      consentInfo = UserMessagingPlatform.getConsentInformation(Extension.mainActivity);

      consentParams = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
    }
    return consentInfo;
  }

  /**
   * Stores the Haxe handler before anything else. Every callback below goes through it. The
   * consent update and the SDK start run side by side, so onUpdatedConsentInfo and
   * onAllVendorsLoaded can reach Haxe in either order.
   */
  public static void init(HaxeObject hxCallback) {
    Log.d(TAG, "Admob.init() called");
    haxeCallbackHandler = hxCallback;

    updateConsentInfo(
        () -> {
          // Consent info updated successfully
          ConsentInformation consentInfo = consent();

          ConsentInformation.PrivacyOptionsRequirementStatus ppStatus =
              consentInfo.getPrivacyOptionsRequirementStatus();

          boolean canRequestAds = consentInfo.canRequestAds();

          boolean isPrivacyOptionsRequired = ppStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;

          // The result is always "<consent part>:<privacy part>". Ads allowed with no privacy form
          // gives ":", and both flags set give "need_consent:privacy_required".
          String errorString = "";
          if (!canRequestAds) {
            errorString += "need_consent";
          }
          errorString += ":";
          if (isPrivacyOptionsRequired) {
            errorString += "privacy_required";
          }
          onUpdatedConsentInfo(resultJson(errorString));

        },
        reason -> {
          // Handle error on update
          onUpdatedConsentInfo(errorJson(reason));
        });

    MobileAds.initialize(
        Extension.mainActivity.getApplication(),
        initializationStatus -> {
          onAllVendorsLoaded();
        });
  }

  public static void onUpdatedConsentInfo(String errorString) {
    callbackToHaxe("onUpdatedConsentInfo", new Object[] { errorString });
  }

  public static void onAllVendorsLoaded() {
    callbackToHaxe("onAllVendorsLoaded", new Object[] {});
  }

  /**
   * Refreshes consent info without reporting back. Success and failure are both silent.
   */
  public static void updateConsentInfo() {
    updateConsentInfo(null, null);
  }

  /**
   * Either callback may be null and is then skipped. A null error is reported as "Unknown error".
   */
  public static void updateConsentInfo(Runnable onSuccess, ErrorCallback onError) {
    consent().requestConsentInfoUpdate(
        Extension.mainActivity,
        consentParams,
        () -> {
          // Consent info updated successfully
          if (onSuccess != null) {
            onSuccess.run();
          }
        },
        error -> {
          // Handle error on update
          if (onError != null) {
            onError.call(error != null ? error.getMessage() : "Unknown error");
          }
        });
  }

  private static void attachInterstitialCallbacks() {
    if (interstitial == null)
      return;

    // Only a failed show or a dismissal reach Haxe, each as a showInterstitialResult.
    interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
      @Override
      public void onAdFailedToShowFullScreenContent(AdError e) {
        showInterstitialResult(errorJson(e.getMessage()));
      }

      @Override
      public void onAdDismissedFullScreenContent() {
        showInterstitialResult(resultJson("dismissed"));
      }
    });
  }

  private static void attachRewardCallbacks() {
    if (rewarded == null)
      return;

    // A dismissal is reported even after a reward was earned, so Haxe may get "reward_watched" and
    // then "dismissed" for one showing.
    rewarded.setFullScreenContentCallback(new FullScreenContentCallback() {
      @Override
      public void onAdFailedToShowFullScreenContent(AdError e) {
        showRewardAdResult(errorJson(e.getMessage()));
      }

      @Override
      public void onAdDismissedFullScreenContent() {
        showRewardAdResult(resultJson("dismissed"));
      }
    });
  }

  public static void onPreloadResult(String result) {
    callbackToHaxe("onPreloadResult", new Object[] { result });
  }

  /**
   * Runs on the UI thread. Each kind loads only if it was asked for, none is already held and no
   * load is in flight, so repeated calls don't stack requests. When both kinds are requested, Haxe
   * may get two onPreloadResult calls in either order.
   */
  public static void preloadAds(final boolean bInterstitial,
      final boolean bReward) {
    Log.d(TAG, "Admob.java preloadAds() called ");
    Extension.mainActivity.runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            try {
              Log.i(TAG, "consent status:" + consent().getConsentStatus());
              Log.i(TAG, "0=unknown, 1=not_required, 2=required, 3=obtained");

              // Nothing is loaded until consent allows ad requests. Haxe gets one "need_consent"
              // error instead of a result per ad kind.
              if (!consent().canRequestAds()) {
                onPreloadResult(errorJson("need_consent"));
                return;
              }

              AdRequest request = new AdRequest.Builder().build();

              if (bInterstitial && interstitial == null && !interstitialLoading) {
                // Set before the load starts and cleared in both callbacks, so a failed load can
                // be retried.
                interstitialLoading = true;

                InterstitialAd.load(
                    Extension.mainActivity,
                    interstitialAdUnitID,
                    request,
                    new InterstitialAdLoadCallback() {
                      @Override
                      public void onAdLoaded(InterstitialAd ad) {
                        interstitialLoading = false;
                        interstitial = ad;

                        attachInterstitialCallbacks();
                        onPreloadResult(resultJson("interstitial_loaded"));
                      }

                      @Override
                      public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialLoading = false;
                        onPreloadResult(errorJson("interstitial_load_failed"));
                      }
                    });
              }

              if (bReward && rewarded == null && !rewardLoading) {
                rewardLoading = true;

                RewardedAd.load(
                    Extension.mainActivity,
                    rewardedAdUnitID,
                    request,
                    new RewardedAdLoadCallback() {
                      @Override
                      public void onAdLoaded(RewardedAd ad) {
                        rewardLoading = false;
                        rewarded = ad;

                        attachRewardCallbacks();
                        onPreloadResult(resultJson("reward_loaded"));
                      }

                      @Override
                      public void onAdFailedToLoad(LoadAdError loadAdError) {
                        rewardLoading = false;
                        onPreloadResult(errorJson("reward_load_failed"));
                      }
                    });
              }
            } catch (Exception e) {
              Log.e(TAG, "Error in preload method: " + e.getMessage(), e);
              onPreloadResult(errorJson("ad_load_failed"));
            }
          }
        });
  }

  public static void showInterstitialResult(String result) {
    callbackToHaxe("showInterstitialResult", new Object[] { result });
  }

  public static void showInterstitial() {
    Extension.mainActivity.runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            if (interstitial == null) {
              showInterstitialResult(errorJson("not_loaded"));
              return;
            }
            // The ad is dropped right after show, so each loaded ad is shown at most once and
            // preloadAds must run again before the next one.
            interstitial.show(Extension.mainActivity);
            interstitial = null;
          }
        });
  }

  public static void showRewardAdResult(String status) {
    callbackToHaxe("showRewardAdResult", new Object[] { status });
  }

  public static void showRewardAd() {
    Extension.mainActivity.runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            if (rewarded == null) {
              showRewardAdResult(errorJson("not_loaded"));
              return;
            }

            // The reward listener reports "reward_watched" only when the user earns the reward.
            // Closing early gives just the "dismissed" result.
            rewarded.show(Extension.mainActivity, new OnUserEarnedRewardListener() {
              @Override
              public void onUserEarnedReward(RewardItem rewardItem) {
                showRewardAdResult(resultJson("reward_watched"));
              }
            });

            rewarded = null;
          }
        });
  }

  // Result handling
  public static void onConsentResult(String result) {
    callbackToHaxe("onConsentResult", new Object[] { result });
  }

  // Helper method for JSON errors
  public static String errorJson(String reason) {
    return "{\"error\":\"" + escape(reason) + "\"}";
  }

  public static String resultJson(String reason) {
    return "{\"result\":\"" + escape(reason) + "\"}";
  }

  /**
   * Escapes only backslashes and quotes. A null argument throws NullPointerException.
   */
  private static String escape(String s) {
    return s.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  // Main consent methods
  public static void requestConsent() {
    Extension.mainActivity.runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            try {
              UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                  Extension.mainActivity,
                  (FormError formError) -> {
                    if (formError != null) {
                      onConsentResult(errorJson(formError.getMessage()));
                    } else {
                      // The status is the raw integer from getConsentStatus, for example
                      // "consent_status:3".
                      onConsentResult(resultJson("consent_status:" + consent().getConsentStatus()));
                    }
                  });
            } catch (Exception e) {
              Log.e(TAG, "Error requesting consent" + e.getMessage(), e);
              onConsentResult(errorJson("consent_failed"));
            }
          }
        });
  }

  public static void showPrivacyOptions() {
    Extension.mainActivity.runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            try {
              UserMessagingPlatform.showPrivacyOptionsForm(
                  Extension.mainActivity,
                  (FormError formError) -> {
                    if (formError != null) {
                      onConsentResult(errorJson(formError.getMessage()));
                    } else {
                      onConsentResult(resultJson("consent_status:" + consent().getConsentStatus()));
                    }
                  });
            } catch (Exception e) {
              Log.e(TAG, "Error showing privacy options " + e.getMessage(), e);
              onConsentResult(errorJson("privacy_failed"));
            }
          }
        });
  }

  /**
   * A missing handler (init not yet called) or a failure on the Haxe side is logged and swallowed,
   * so no result ever throws back into the ad code.
   */
  private static void callbackToHaxe(String method, Object[] args) {
    try {
      haxeCallbackHandler.call(method, args);
    } catch (Exception e) {
      Log.e(TAG, "callbackToHaxe:" + e.getMessage() + " " + e.toString());
    }
  }
}

package extension.gooseadmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.velritor.extension.Extension;
import org.velritor.lime.Game;
import org.velritor.lime.Lime;

/** The game's AdMob and consent calls, answered through the handler given to init. */
@RunWith(RobolectricTestRunner.class)
public class AdmobTest {
  @Before
  public void freshAdmob() {
    // Admob keeps its state in statics, which outlive one test's app
    for (String field : new String[] { "consentInfo", "consentParams", "interstitial", "rewarded", "haxeCallbackHandler" })
      ReflectionHelpers.setStaticField(Admob.class, field, null);
    ReflectionHelpers.setStaticField(Admob.class, "interstitialLoading", false);
    ReflectionHelpers.setStaticField(Admob.class, "rewardLoading", false);
    Game.start();
  }

  /** Every result the named function got, as Admob built it. */
  private static List<Object> results(String function) {
    List<Object> found = new ArrayList<>();
    for (Object[] args : Game.answers(function))
      found.add(args[0]);
    return found;
  }

  private static List<Object> awaitResults(String function, int count) {
    while (results(function).size() < count)
      Game.await(function);
    return results(function);
  }

  private static void initAndConsent() {
    Admob.init(Game.callback());
    Game.await("onUpdatedConsentInfo");
    Admob.requestConsent();
    Game.await("onConsentResult");
  }

  @Test
  public void initAnswersConsentInfoAndVendors() {
    Admob.init(Game.callback());
    assertEquals("{\"result\":\"need_consent:privacy_required\"}", Game.await("onUpdatedConsentInfo")[0]);
    assertEquals(0, Game.await("onAllVendorsLoaded").length);
  }

  @Test
  public void preloadNeedsConsentThenLoadsBoth() {
    Admob.init(Game.callback());
    Game.await("onUpdatedConsentInfo");
    Admob.preloadAds(true, true);
    assertEquals("{\"error\":\"need_consent\"}", Game.await("onPreloadResult")[0]);
    Admob.requestConsent();
    Game.await("onConsentResult");
    Admob.preloadAds(true, true);
    List<Object> got = awaitResults("onPreloadResult", 3);
    assertTrue(got.contains("{\"result\":\"interstitial_loaded\"}"));
    assertTrue(got.contains("{\"result\":\"reward_loaded\"}"));
    // both held: asking again starts no load
    Admob.preloadAds(true, true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(3, results("onPreloadResult").size());
  }

  @Test
  public void interstitialShowsOnceAfterLoad() {
    Admob.init(Game.callback());
    Admob.showInterstitial();
    assertEquals("{\"error\":\"not_loaded\"}", Game.await("showInterstitialResult")[0]);
    initAndConsent();
    Admob.preloadAds(true, false);
    Game.await("onPreloadResult");
    Admob.showInterstitial();
    awaitResults("showInterstitialResult", 2);
    Admob.showInterstitial();
    assertEquals(List.of("{\"error\":\"not_loaded\"}", "{\"result\":\"dismissed\"}", "{\"error\":\"not_loaded\"}"),
        awaitResults("showInterstitialResult", 3));
  }

  @Test
  public void rewardedEarnsRewardThenDismisses() {
    Admob.init(Game.callback());
    Admob.showRewardAd();
    assertEquals("{\"error\":\"not_loaded\"}", Game.await("showRewardAdResult")[0]);
    initAndConsent();
    Admob.preloadAds(false, true);
    Game.await("onPreloadResult");
    Admob.showRewardAd();
    assertEquals(List.of("{\"error\":\"not_loaded\"}", "{\"result\":\"reward_watched\"}", "{\"result\":\"dismissed\"}"),
        awaitResults("showRewardAdResult", 3));
  }

  @Test
  public void consentAndPrivacyFormsAnswerStatus() {
    Admob.init(Game.callback());
    Game.await("onUpdatedConsentInfo");
    Admob.showPrivacyOptions();
    assertEquals("{\"result\":\"consent_status:2\"}", Game.await("onConsentResult")[0]);
    Admob.requestConsent();
    assertEquals(List.of("{\"result\":\"consent_status:2\"}", "{\"result\":\"consent_status:3\"}"),
        awaitResults("onConsentResult", 2));
  }

  @Test
  public void updateConsentInfoRefreshesSilently() {
    Admob.updateConsentInfo();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, UserMessagingPlatform.getConsentInformation(Extension.mainActivity).getConsentStatus());
    Admob.init(Game.callback());
    Game.await("onUpdatedConsentInfo");
    Lime.clear();
    Admob.updateConsentInfo();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(Lime.calls().isEmpty());
  }
}

package org.velritor.lime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.TestStore;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Store purchases through the billing stand-in, as the game drives CInAppPurchaseGoogle, and the
 * purchase log sent to the log server.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest
{
    @Before
    public void startGame()
    {
        // a fresh app each time: the class keeps its state in statics
        for (String field : new String[] {"m_ProductDetails", "m_SKUDetails", "m_szListOfIDS"})
            ReflectionHelpers.setStaticField(CInAppPurchaseGoogle.class, field, null);
        ReflectionHelpers.setStaticField(CInAppPurchaseGoogle.class, "m_bBillingClientConnected", false);
        Game.start();
        new CInAppPurchaseGoogle(GameActivity.getInstance(), GameActivity.getContext());
        CInAppPurchaseGoogle.setHaxeCB(Game.callback());
        CInAppPurchaseGoogle.setPlayerID(0);
        CInAppPurchaseGoogle.setLogToDBEnabled(0);
    }

    @After
    public void unpaid()
    {
        TestStore.set(false, true);
    }

    /** Runs the main looper; whether a console line reaching the game holds this text. */
    static boolean logged(String text)
    {
        shadowOf(Looper.getMainLooper()).idle();
        for (Object[] args : Game.answers("onLogToConsole"))
            if (((String) args[0]).contains(text))
                return true;
        return false;
    }

    static void connect()
    {
        assertTrue(logged("Google billing client has connected!"));
    }

    @Test
    public void connectingIsLogged()
    {
        connect();
    }

    @Test
    public void productDataBeforeAndAfterConnecting()
    {
        CInAppPurchaseGoogle.getProductData("hints_10::no_such_product::remove_ads");
        assertEquals("", Game.answers("onCompletedProductDataCB").get(0)[0]);
        // fetched again once connected
        assertEquals("hints_10::inapp::$0.99::10 Hints::Ten hints that place a piece for you::"
                + "remove_ads::inapp::$2.99::Remove Ads::Play without adverts", Game.await("onCompletedProductDataCB")[0]);
    }

    @Test
    public void unpaidPurchaseIsCanceled()
    {
        connect();
        CInAppPurchaseGoogle.getProductData("hints_10");
        Game.await("onCompletedProductDataCB");
        CInAppPurchaseGoogle.requestConsumablePurchase("hints_10");
        assertEquals("CanceledByUser", Game.await("onFailurePurchase")[0]);
        assertTrue(Game.answers("onPurchaseCheck").isEmpty());
    }

    @Test
    public void paidPurchaseStaysOwned()
    {
        TestStore.set(true, true);
        connect();
        CInAppPurchaseGoogle.getProductData("hints_10");
        Game.await("onCompletedProductDataCB");
        CInAppPurchaseGoogle.requestConsumablePurchase("hints_10");
        String bought = (String) Game.await("onPurchaseCheck")[0];
        assertTrue(bought, bought.matches("hints_10::[^:]+::play"));
        // owned purchases reach the game only once a player id is set
        CInAppPurchaseGoogle.checkForUnconsumedPurchasesFromHaxe();
        assertTrue(logged("no playerID set"));
        assertEquals(1, Game.answers("onPurchaseCheck").size());
        CInAppPurchaseGoogle.setPlayerID(7);
        CInAppPurchaseGoogle.checkForUnconsumedPurchasesFromHaxe();
        assertTrue(logged("there are 1 purchases here which are unconsumed"));
        assertEquals(2, Game.answers("onPurchaseCheck").size());
        assertEquals(bought, Game.answers("onPurchaseCheck").get(1)[0]);
    }

    @Test
    public void skuPathAndRecentPurchases()
    {
        TestStore.set(true, false);
        connect();
        CInAppPurchaseGoogle.getProductData("puzzle_pack_animals");
        assertEquals("puzzle_pack_animals::inapp::$1.99::Animal Puzzles::Twenty puzzles of animals from around the world",
                Game.await("onCompletedProductDataCB")[0]);
        CInAppPurchaseGoogle.requestConsumablePurchase("puzzle_pack_animals");
        String token = ((String) Game.await("onPurchaseCheck")[0]).split("::")[1];
        assertTrue(logged("using old SKU"));
        CInAppPurchaseGoogle.queryRecentPurchases();
        assertTrue(logged("purchasesHistoryList: [Purchase [puzzle_pack_animals] " + token + "]"));
    }

    @Test
    public void errorReachesLogServer() throws Exception
    {
        LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/log", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("logtodb.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/log");
        try
        {
            CInAppPurchaseGoogle.setPlayerID(42);
            CInAppPurchaseGoogle.setLogToDBEnabled(1);
            connect();
            CInAppPurchaseGoogle.getProductData("hints_10");
            Game.await("onCompletedProductDataCB");
            CInAppPurchaseGoogle.requestConsumablePurchase("no_such_product");
            assertEquals("NoProductData", Game.await("onFailurePurchase")[0]);
            assertEquals("GET playerid=42&message=Could not find product details from no_such_product, "
                    + "it could be that getProductData didn't work&version=3", requests.poll(10, TimeUnit.SECONDS));
        }
        finally
        {
            System.clearProperty("logtodb.url");
            server.stop(0);
        }
    }
}

package org.velritor.lime;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.velritor.lime.logging.CLogToDB;

/**
 * Bridges Google Play Billing to Haxe. All state is static, so the last constructed instance wins,
 * and results go back only through callbacks on the object passed to setHaxeCB.
 */
class CInAppPurchaseGoogle {

    private static final String TAG = "IAP";
    public static Context    m_Context;
    private static Activity  m_Activity;

    private static BillingClient              m_BillingClient;
    private static List<ProductDetails> m_ProductDetails;
    private static List<SkuDetails>     m_SKUDetails;
    /**
     * Written from billing listeners and read on the main thread. A false value makes product and
     * purchase requests fail at once instead of queueing them.
     */
    private static Boolean   m_bBillingClientConnected = false;
    private static Boolean   m_bProductDetailsSupported = false;

    // Other
    public static int        m_PlayerID;
    private static HaxeObject   m_Callback;
    /**
     * Doubles after every failed or lost connection and is never reset, so after n retries the
     * wait is 1000 * 2^n ms. Example: the fourth retry waits 16000 ms.
     */
    private static long m_nReconnectMS = 1000;
    private static Boolean m_bLogToDB = false;
    private static CInAppPurchaseGoogle g_Singleton;

    private static PurchasesUpdatedListener m_PurchaseUpdateListener;

    /**
     * The last non-null "::" separated ID list. It is replayed after a reconnect when no product
     * details were cached.
     */
    private static String           m_szListOfIDS;

    /**
     * The connection is started on the UI thread because startConnection and the Handler created
     * in the retry path need a Looper thread.
     */
    public CInAppPurchaseGoogle( Activity activity, Context context ) {
        m_Activity = activity;
        m_Context = context;

        // Init singleton so other functions can access non-static methods
        g_Singleton = this;

        // Go on main thread
        m_Activity.runOnUiThread( new Runnable() {
            public void run() {

                // Start up and init billing stuff
                initBillingClient();
                connectToBillingService();
            }
        } );
    }

    void initBillingClient() {
        logEvent ( "Initialising the Google billing client" );

        m_PurchaseUpdateListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                doPurchasesUpdated( billingResult, purchases );
            }
        };

        // Pending purchases must be enabled or the builder rejects the client. Purchase results
        // reach doPurchasesUpdated through this listener.
        m_BillingClient = BillingClient.newBuilder(m_Context)
                .setListener( m_PurchaseUpdateListener )
                .enablePendingPurchases()
                .build();
    }

    /**
     * The retry Handler posts back to the thread that created it. Because the first call comes
     * from the UI thread, later retries also land there.
     */
    void connectToBillingService() {
        ////////////////////////////////////////////////////////////////////////////////////////////
        // This function is required to only be called on the main thread.
        // This function just wraps that so I can call from other threads.
        ////////////////////////////////////////////////////////////////////////////////////////////
        logEvent( "connectToBillingService called" );
        startBillingServiceConnection();
    }

    void startBillingServiceConnection() {
        ////////////////////////////////////////////////////////////////////////////////////////////
        // This function is required to only be called on the main thread.
        //
        // Try and connect to the servcie
        // If this fails then try again with increasing delays between retries.
        ////////////////////////////////////////////////////////////////////////////////////////////

        m_BillingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                int responseCode = billingResult.getResponseCode();

                // Only OK marks the client connected. Any other code schedules another retry with
                // a longer delay.
                if ( responseCode == BillingClient.BillingResponseCode.OK ) {

                    logEvent ( "Google billing client has connected!" );

                    // Connected!
                    m_bBillingClientConnected = true;

                    // If we have a list of IDs (ie getproductdata was called while we were disconnected),
                    // then fetch those now
                    // MUST CHECK BOTH NULL !
                    if ( m_szListOfIDS != null && m_ProductDetails == null && m_SKUDetails == null ) {
                        logEvent ( "We have just connected to billing servince - BUT we dont have a list of product details - so fetching that now" );

                        // A null argument keeps the saved ID list instead of replacing it.
                        getProductData( null );
                    }

                    // Check for cached purchases (ie something we have not consumed)
                    checkForUnconsumedPurchases();

                } else {

                    // Failed to connect!
                    logEvent ( "connectToBillingService failed, code " + responseCode + ", : " + billingResult.getDebugMessage() );
                    m_bBillingClientConnected = false;

                    retryBillingServiceConnection();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

                // We were disconnected for one of the following reasons:
                //
                // Main activity was in background killed by the user or app update
                // Google Play Store app was closed or updated
                // Google became down and then came back up again

                logEvent ( "onBillingServiceDisconnected" );

                m_bBillingClientConnected = false;

                retryBillingServiceConnection();
            }
        } );
    }

    private void retryBillingServiceConnection() {

        // Attempt to reconnect after a delay
        logEvent ("Lost connection to Google billing service - attempting to reconnect in " + m_nReconnectMS +" ms." );
        // The no-argument Handler binds to the calling thread's Looper. Calling this from a thread
        // without a Looper would throw.
        new Handler().postDelayed(() -> connectToBillingService(), m_nReconnectMS);
        // Double the delay before the next attempt
        m_nReconnectMS *= 2;
    }

    /**
     * Safe to call from any thread because the query is posted to the UI thread. Pass null to
     * reuse the previously saved IDs.
     */
    public static void getProductData( String szListOfIDS ) {

        if ( szListOfIDS != null ) {
            // So the list of IDS can be reused later to get product data - especially when getting back
            // from lost connections or app being in the background etc.
            m_szListOfIDS = szListOfIDS;
        }

        m_Activity.runOnUiThread( new Runnable() {
            public void run() {

                getProductData_onMainThread();
            }
        } );
    }

    /**
     * Every path ends with exactly one onCompletedProductDataCB. An empty string means no data,
     * including when disconnected; the request is retried on the next connect only if no details
     * are cached.
     */
    static void getProductData_onMainThread() {

        // Query product details and return a "::" separated string back to haxe

        logEvent  ("calling getProductData : " + m_szListOfIDS );

        if ( !m_bBillingClientConnected ) {
            logEvent ( "tried to get product data but billing service is not connected, we will try and call this again later one when we connect." );
            callbackToHaxe( "onCompletedProductDataCB", "" );
            return;
        }

        // Throws a NullPointerException if no ID list was ever supplied. The catch below does not
        // cover this line.
        ArrayList<String> skuList = new ArrayList<>( Arrays.asList( m_szListOfIDS.split( "::" ) ));

        // The feature check decides, on every call, whether ProductDetails or the older SkuDetails
        // API is used.
        m_bProductDetailsSupported = m_BillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode()
                == BillingClient.BillingResponseCode.OK;

        if ( !m_bProductDetailsSupported ) {

            // Older versions of Google Play Store dont support the new type of product details

            logEvent ( "Product details is NOT supported (maybe they have old Google Play Store?) so using old SKU method." );

            getProductDataUsingOldSKUMethod( skuList );

            return;
        }

        // Set the product ID list
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productID : skuList) {
            // Every ID is queried as a one-time in-app product. Subscriptions are never requested.
            productList.add( QueryProductDetailsParams.Product.newBuilder().setProductId( productID ).setProductType(BillingClient.ProductType.INAPP).build() );
        }

        try {
            // Now create the QueryProductDetailsParams
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList( productList )
                    .build();

            m_BillingClient.queryProductDetailsAsync(params,  new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {

                    // productDetailsList will contain a list of ProductDetail objects. Check out the getProductDataFromBundle
                    // function for more detail.

                    int responseCode = billingResult.getResponseCode();

                    logEvent  ("onProductDetailsResponse billingResult = " + responseCode );

                    if ( !m_bBillingClientConnected ) {
                        // Failed BUT we are not connected, we will call this later on when we connect
                    }

                    if ( responseCode == BillingClient.BillingResponseCode.OK ) {

                        // We have product data - return it to haxe code
                        logEvent  ("got productdata : " + productDetailsList );

                        // Make in form haxe can parse easily
                        String jsonProductDataString = getProductDataFromBundle( productDetailsList );

                        // Save the list so we can access it later when purchasing products
                        m_ProductDetails = productDetailsList;

                        // The reply is five "::" fields per product: ID, type, price, title and
                        // description. Example: two products give ten fields.
                        callbackToHaxe("onCompletedProductDataCB", jsonProductDataString);

                    } else if ( responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ) {

                        // Lost connection
                        m_bBillingClientConnected = false;
                        // SERVICE_DISCONNECTED also starts a reconnect, which grows the shared
                        // backoff delay.
                        g_Singleton.retryBillingServiceConnection();

                        callbackToHaxe("onCompletedProductDataCB", "");

                    } else {

                        // Unspecified error
                        logEvent ("getProductData unspecified error, code = " + responseCode + " : " + billingResult.getDebugMessage() );

                        callbackToHaxe("onCompletedProductDataCB", "");
                    }
                }
            });

        } catch ( Exception e ) {

            logToDB( "Exception while getting product list information: " + e.toString() );

            callbackToHaxe("onCompletedProductDataCB", "");
        }
    }

    static void getProductDataUsingOldSKUMethod( ArrayList<String> skuList  ) {

        try {

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList( skuList ).setType( BillingClient.SkuType.INAPP );

            m_BillingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(
                                BillingResult billingResult,
                                List<SkuDetails> skuDetailsList) {

                            int responseCode = billingResult.getResponseCode();

                            if ( responseCode == BillingClient.BillingResponseCode.OK ) {

                                logEvent( "Get a list of old style SKUdetails : " + skuDetailsList );

                                // Make in form haxe can parse easily
                                String jsonProductDataString = getProductDataFromOldSKUBundle( skuDetailsList );

                                // Save the list so we can access it later when purchasing products
                                m_SKUDetails = skuDetailsList;

                                callbackToHaxe( "onCompletedProductDataCB", jsonProductDataString );

                            } else if ( responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ) {

                                // Lost connection
                                m_bBillingClientConnected = false;
                                g_Singleton.retryBillingServiceConnection();

                                callbackToHaxe( "onCompletedProductDataCB", "" );

                            } else {

                                // Unspecified error
                                logToDB( "getProductDataUsingOldSKUMethod unspecified error, code = " + responseCode + " : " + billingResult.getDebugMessage() );

                                callbackToHaxe( "onCompletedProductDataCB", "" );
                            }
                        } });

        } catch ( Exception e ) {

            logToDB( "Exception while getting SKU list information: " + e.toString() );

            callbackToHaxe( "onCompletedProductDataCB", "" );
        }

    }

    /**
     * Assumes every item is an in-app product. getOneTimePurchaseOfferDetails returns null for
     * subscriptions, which would throw here. A "::" inside a title or description would shift all
     * following fields.
     */
    static String getProductDataFromBundle(List<ProductDetails> productDetailsList) {

        ArrayList<String> outArray = new ArrayList<>();

        for ( int i=0; i<productDetailsList.size(); ++i) {

            ProductDetails item = productDetailsList.get(i);

            outArray.add( item.getProductId() );
            outArray.add( item.getProductType() );
            outArray.add( item.getOneTimePurchaseOfferDetails().getFormattedPrice() );
            outArray.add( item.getTitle() );
            outArray.add( item.getDescription() );
        }

        return implodeArray( outArray, "::" );
    }

    /**
     * Produces the same five-field layout as getProductDataFromBundle, so Haxe parses both paths
     * alike.
     */
    static String getProductDataFromOldSKUBundle(List<SkuDetails> skuDetailsList) {

        ArrayList<String> outArray = new ArrayList<>();

        for ( int i=0; i<skuDetailsList.size(); ++i) {

            SkuDetails item = skuDetailsList.get(i);

            outArray.add( item.getSku() );
            outArray.add( item.getType() );
            outArray.add( item.getPrice() );
            outArray.add( item.getTitle() );
            outArray.add( item.getDescription() );
        }

        return implodeArray( outArray, "::" );
    }

    public static void requestConsumablePurchase( String productID ) {

        // Go on main thread
        m_Activity.runOnUiThread( new Runnable() {
            public void run() {
                requestConsumablePurchase_onMainThread( productID );
            }
        } );
    }

    /**
     * Failures are reported through onFailurePurchase. Success arrives later through
     * doPurchasesUpdated, not here.
     */
    static void requestConsumablePurchase_onMainThread( String productID ) {

        logEvent( "calling requestConsumablePurchase : " + productID );

        if ( !m_bBillingClientConnected ) {
            logEvent( "tried to get purchase item but there's no connection to the billing service"  );
            callbackToHaxe("onFailurePurchase", "LostBillingServiceConn" );
            return;
        }

        // Build BillingFlowParams
        BillingFlowParams billingFlowParams = buildBillingFlowParams( productID );

        if ( billingFlowParams != null ) {

            // Display the Google Play Store Dialog where the user can make a purchase
            BillingResult billingResult = m_BillingClient.launchBillingFlow(m_Activity, billingFlowParams);

            // Check response from opening dialog
            int responseCode = billingResult.getResponseCode();

            if ( responseCode != BillingClient.BillingResponseCode.OK ) {

                logEvent( "launchBillingFlow returned an unknown error : " + billingResult.getDebugMessage() );
                callbackToHaxe("onFailurePurchase", "Error" );
            }
        }
    }

    /**
     * Chooses the API family by which cache is filled. The SKU cache takes priority when set.
     * Returns null after it has already sent onFailurePurchase.
     */
    static BillingFlowParams buildBillingFlowParams( String productID ) {

        BillingFlowParams billingFlowParams;

        if ( m_SKUDetails != null ) {

            // OLD TYPE

            SkuDetails productDetails = findProductInSKUList( productID );
            logEvent( "Building BillingFlowParams using old SKU" );

            if ( productDetails == null ) {

                // Could not find product details, this likely is becuase getProductData() was not called on Haxe side
                logToDB( "Could not find SKU details from " + productID + ", it could be that getProductData didn't work" );
                callbackToHaxe("onFailurePurchase", "NoProductData" );
                return null;
            }

            // Launch the purchase screen

            billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails( productDetails )
                    .build();

        } else {

            // NEW TYPE

            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            ProductDetails productDetails = findProductInProductList( productID );

            logEvent( "Building BillingFlowParams using new ProductData" );

            if ( productDetails == null ) {

                // Could not find product details, this likely is becuase getProductData() was not called on Haxe side
                // Lets load it here
                getProductData_onMainThread();

                logToDB( "Could not find product details from " + productID + ", it could be that getProductData didn't work" );
                callbackToHaxe("onFailurePurchase", "NoProductData" );
                return null;
            }

            productDetailsParamsList.add( BillingFlowParams.ProductDetailsParams.newBuilder().
                    setProductDetails( productDetails ).
                    build()
            );

            // Launch the purchase screen

            billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();
        }

        return billingFlowParams;
    }

    static ProductDetails findProductInProductList( String productID ) {

        if (m_ProductDetails != null) {

            for (ProductDetails product : m_ProductDetails) {

                if ( product.getProductId().equals( productID ) ) {

                    return product;
                }
            }
        }

        return null;
    }
    static SkuDetails findProductInSKUList( String productID ) {

        if ( m_SKUDetails != null ) {

            for ( SkuDetails product : m_SKUDetails) {

                if ( product.getSku().equals( productID ) ) {

                    return product;
                }
            }
        }

        return null;
    }

    /**
     * Also called from checkForUnconsumedPurchases with owned purchases, so handlePurchase may see
     * the same purchase more than once.
     */
    void doPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        // purchase objects are only passed into this listener upon successful purchase!
        // however, the haxe code can be reconnected and this function still called with purchase objects

        logEvent ( "doPurchasesUpdated called..." );

        if ( !m_bBillingClientConnected ) {
            logToDB( "doPurchasesUpdated called, but the billing client is disconnected " );
        }

        int responseCode = billingResult.getResponseCode();

        if ( responseCode == BillingClient.BillingResponseCode.OK ) {

            if ( purchases == null ) {

                logEvent( "doPurchasesUpdated called but purchases = null" );
                return;
            }

            // Handle the purchase(s)
            for (Purchase purchase : purchases) {

                handlePurchase( purchase );
            }

        } else if ( responseCode == BillingClient.BillingResponseCode.USER_CANCELED ) {

            // Handle an error caused by a user cancelling the purchase flow.
            logEvent ( "doPurchasesUpdated - canceled by user" );
            callbackToHaxe("onFailurePurchase", "CanceledByUser" );

        } else {

            // Handle some other error code.
            logEvent( "onPurchasesUpdated unspecified error : "  + billingResult.getDebugMessage() );
            callbackToHaxe("onFailurePurchase", "Error" );
        }
    }

    void handlePurchase( Purchase purchase ) {

        logEvent ( "handlePurchase called, purchase = " + purchase );

        // Both PURCHASED and PENDING purchases are sent to Haxe as onPurchaseCheck. Any other
        // state becomes onFailurePurchase "Error".
        if ( purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ) {

            consumePurchase( purchase );
            return;

        } else if ( purchase.getPurchaseState() == Purchase.PurchaseState.PENDING ) {

            // Handle pending transaction
            logEvent( "handlePurchase called, Purchase is PENDING" );

            // We should still consume this transaction once it is confirmed complete
            // onPurchasesUpdated will be called when a transition occurs
            passPurchaseObjectToHaxe( purchase );
            return;

        } else if ( purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE ) {

            // Unexpected error
            logEvent( "handlePurchase called, Purchase is UNSPECIFIED_STATE" );

        } else {

            // Unexpected error
            logEvent( "handlePurchase called, could not match purchase state : "  + purchase.getPurchaseState() );
        }

        // Unexpected error
        callbackToHaxe("onFailurePurchase", "Error" );
    }

    void consumePurchase( Purchase purchase ) {

        if ( purchase.getProducts().isEmpty() ) {

            logToDB( "purchase.getProducts() is zero length - cannot consume" );
            return;
        }

        // Only the first product is reported to Haxe. The extra products are only logged.
        if ( purchase.getProducts().size() > 1 ) {

            logEvent( "purchase.getProducts() is greater than 1 - looks like they bought multiple products but we can only consume 1" );
        }

        // Send info back to haxe
        passPurchaseObjectToHaxe( purchase );
    }

    void passPurchaseObjectToHaxe( Purchase purchase ) {

        // Send info back to haxe

        // The format is productID::purchaseToken::play. Callers must make sure getProducts is not
        // empty; the pending path in handlePurchase does not check this.
        String strOutString = purchase.getProducts().get( 0 ) + "::";
        strOutString += purchase.getPurchaseToken();

        callbackToHaxe("onPurchaseCheck", strOutString + "::play" ); // play is the store ID
    }

    public static void checkForUnconsumedPurchasesFromHaxe() {

        m_Activity.runOnUiThread( new Runnable() {
            public void run() {
                g_Singleton.checkForUnconsumedPurchases();
            }
        } );
    }

    public void checkForUnconsumedPurchases() {

        logEvent( "checkForUnconsumedPurchases..." );

        // A player ID of 0 means "not set", and the query is skipped. Purchases are queried again
        // on the next resume or connect.
        if ( m_PlayerID == 0 ) {

            logEvent( "checkForUnconsumedPurchasesFromHaxe failed because no playerID set" );
            return;
        }

        // Ask for in-app purchases that are still owned (not yet consumed) and pass them on
        m_BillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType( BillingClient.ProductType.INAPP ).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse( BillingResult billingResult, List purchasesList ) {

                        logEvent( "onQueryPurchasesResponse there are " + purchasesList.size() + " purchases here which are unconsumed" );

                        if ( purchasesList.size() > 0 ) {

                            // The original result is passed through so doPurchasesUpdated sees an
                            // OK code and handles each purchase.
                            doPurchasesUpdated( billingResult, purchasesList  );
                        }
                    }
                }
        );
    }

    /**
     * The result is only logged and nothing is sent to Haxe.
     */
    public static void queryRecentPurchases() {

        m_BillingClient.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build(),
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult, List purchasesHistoryList) {

                        logEvent( "Recent purchases: " );
                        logEvent( "billingResult: " + billingResult );
                        logEvent( "purchasesHistoryList: " + purchasesHistoryList );

                    }
                }
        );
    }

    public static void getOwnedProductIDS() {
        logEvent ( "******************************************************************************" );
        logEvent( "getOwnedProductIDS called - THIS IS NOT CURRENTLY SUPPORTED ON GOOGLE BILLING!" );
        logEvent ( "******************************************************************************" );
    }

    public static void requestManagedPurchase( String productID ) {
        logEvent ( "******************************************************************************" );
        logEvent( "requestManagedPurchase called - THIS IS NOT CURRENTLY SUPPORTED ON GOOGLE BILLING!" );
        logEvent ( "******************************************************************************" );
    }

    /**
     * @param inputArray
     * @param glueString
     * @return The single string containing all the array values separated by the $glueString.
     */
    static String implodeArray( ArrayList<String> inputArray, String glueString ) {

        String output = "";
        if (inputArray.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(inputArray.get(0));
            for (int i=1; i<inputArray.size(); i++) {
                sb.append(glueString);
                sb.append(inputArray.get(i));
            }
            output = sb.toString();
        }
        return output;
    }

    public void onResume() {
        checkForUnconsumedPurchases();
    }

    public static void setHaxeCB(HaxeObject callback ) {
        m_Callback = callback;
    }

    public static void setPlayerID(int playerID ) {
        m_PlayerID = playerID;
    }

    public static void setLogToDBEnabled(int nEnable) {
        m_bLogToDB = nEnable != 0;
        logEvent ( "setLogToDBEnabled: " + m_bLogToDB );
    }

    /**
     * Any exception, including a null m_Callback before setHaxeCB, is logged and swallowed.
     * Callbacks made earlier are lost.
     */
    public static void callbackToHaxe( String szCallbackFuncName, Object  argument ) {

        try {
            m_Callback.call1( szCallbackFuncName, argument);
        } catch (Exception e) {
            Log.e(TAG, "callbackToHaxe:" + e.getMessage() + " " + e.toString());
        }
    }

    /**
     * Every log line is also sent to Haxe as onLogToConsole. If logging fails inside
     * callbackToHaxe, that failure uses Log.e instead, so there is no recursion.
     */
    static void logEvent( String logMsg ) {

        String outputMsg = "[" + (TAG + "]: " + logMsg + " : [" + Thread.currentThread().getName()) + "]";
        Log.i("trace", outputMsg );
        callbackToHaxe("onLogToConsole", outputMsg  );
    }

    /**
     * Always logs locally. The message is written to the remote database only when enabled, and it
     * is tagged with the current m_PlayerID.
     */
    static void logToDB( String logMsg ) {

        logEvent( logMsg );

        // Dont log errors in testing
        if ( !m_bLogToDB) {
            return;
        }

        new CLogToDB( m_PlayerID, logMsg ).start();
    }

}

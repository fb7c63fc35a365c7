package org.velritor.lime;

import android.app.Activity;
import android.content.Context;

/**
 * Present only so the module can be built for this store; it has no behaviour.
 */
public class CInAppPurchaseHuawei {
    public CInAppPurchaseHuawei( Activity m_Activity, Context ctx ) {

        // Nothing here, simply include so we can have iap.lime_module huawei etc
    }
}

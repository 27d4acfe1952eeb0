/*
 * Tracks two Google Play in-app products, an ad-removal item and a premium version, mirrors
 * whether each is owned into Settings flags, and reports changes to an optional BillingListener.
 * The constructor checks Play services availability and stores the result in billing_supported,
 * which gates binding and purchases. bindService creates the IabHelper and, once setup succeeds,
 * queries inventory for the ad SKU; that listener then chains a second query handled by the
 * premium listener. Purchases use a separate finish listener per SKU, and the hosting activity
 * must forward activity results to handleActivityResult for a flow to complete. The listeners
 * share iabHelper, isSetup and additionalSkuList with bindService and unbindService.
 */
package com.rennenia.applib.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rennenia.applib.logic.BillingConfig;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.utils.IabHelper;
import com.rennenia.applib.utils.IabResult;
import com.rennenia.applib.utils.Inventory;
import com.rennenia.applib.utils.Purchase;
import com.rennenia.applib.utils.SkuDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;

public class BillingHelper{
    /**
     * Key handed to Settings.countingTrigger when Play services are missing, disabled or outdated;
     * the update prompt in isBillingSupported runs only when that call returns true.
     */
    static public String BILLING_NOT_SUPPORTED_TRIGGER = "billing_trigger";

    /**
     * Must be an Activity for purchase flows and Play update prompts, since both cast it to
     * Activity.
     */
    private Context context;

    private String skuRemoveAds;
    private String skuPremiumVersion;
    private String publicKey;
    /**
     * Defaults to false and only setDebug changes it; it gates the TAG logs but not the
     * AppLibBilling ones.
     */
    private boolean debug;
    /**
     * Null before bindService and after unbindService; the launch methods treat null as a request
     * to the listener to connect.
     */
    private IabHelper iabHelper;
    /**
     * Becomes true only in a successful setup callback, and guards every call into iabHelper apart
     * from its creation.
     */
    protected boolean isSetup;

    private final String TAG = "BillingHelper";
    private BillingListener listener;


    /**
     * Shared by both purchase flows; the finish listener that runs depends on which launch method
     * started the flow.
     */
    private static final int RC_REQUEST = 10001; // request code for the purchase flow

    /**
     * Result of the last availability check, reused by showBillingNotSupported to decide whether
     * to prompt.
     */
    private int result_code;
    private boolean billing_supported = false;

    /**
     * Rebuilt on each successful setup and reused by the chained premium query, so both queries
     * ask about the same SKUs.
     */
    private ArrayList<String> additionalSkuList;

    //listener are called after querying inventory and bind to service
    IabHelper.QueryInventoryFinishedListener queryFinishedListener = new IabHelper.QueryInventoryFinishedListener(){
        // First link of the inventory chain: it updates the ad-blocked flag and then always tries
        // to start the premium query, whether this query succeeded or failed.
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory){
            try{
                // A failed query leaves the ad flag untouched and reports nothing to the listener;
                // the early return keeps the premium query from starting a second time below.
                if(result.isFailure()){
                    if(debug)Log.d(TAG, "query inventory failed" + result.getMessage());
                    try{
                        if(isSetup){
                            iabHelper.queryInventoryAsync(true, additionalSkuList,
                                    queryFinishedListenerPremiumVersion);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    return;
                }else if(inventory.hasPurchase(skuRemoveAds) && iabHelper != null){
                    if(debug)Log.d(TAG, "query inventory has purchase");
                    // Purchase state 0 counts as owned; any other state clears the flag.
                    if(inventory.getPurchase(skuRemoveAds).getPurchaseState() == 0){
                        Settings.setAdBlocked(context, true);
                        if(listener != null){
                            listener.onPurchaseStateChange(skuRemoveAds, true);
                        }
                    }else{
                        if(debug)Log.d(TAG, "purchase canceled or refunded");
                        Settings.setAdBlocked(context, false);
                        if(listener != null){
                            listener.onPurchaseStateChange(skuRemoveAds, false);
                        }
                    }
                }else if(iabHelper != null && context != null){
                    if(debug)Log.d(TAG, "Don't have item");
                    Settings.setAdBlocked(context, false);
                    if(listener != null){
                        listener.onPurchaseStateChange(skuRemoveAds, false);
                    }
                }
                // Price details are reported only on a successful query and only when the ad SKU's
                // details came back.
                if(inventory.hasDetails(skuRemoveAds) && listener != null){
                    listener.onObtainedSkuDetails(inventory.getSkuDetails(skuRemoveAds));
                }
                if(debug)Log.d(TAG, "query inventory finished");
                if(listener != null){
                    listener.onFinishSynchronousConnection(result.isSuccess());
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            // Runs after the ad handling even if that step threw, so the premium state still gets
            // refreshed.
            try{
                if(isSetup){
                    iabHelper.queryInventoryAsync(true, additionalSkuList,
                            queryFinishedListenerPremiumVersion);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Last link of the chain; it starts no further query, and on failure it calls no listener
     * methods.
     */
    IabHelper.QueryInventoryFinishedListener queryFinishedListenerPremiumVersion = new IabHelper.QueryInventoryFinishedListener(){
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory){
            // These AppLibBilling logs are written even when debug is false.
            Log.d("AppLibBilling", "premium onQueryInventoryFinished");
            try{
                if(result.isFailure()){
                    Log.d("AppLibBilling", "premium onQueryInventoryFinished failure");
                    if(debug)Log.d(TAG, "query inventory failed" + result.getMessage());
                }else{
                    if(inventory.hasPurchase(skuPremiumVersion) && iabHelper != null){
                        Log.d("AppLibBilling", "query inventory has purchase");
                        if(debug)Log.d(TAG, "query inventory has purchase");
                        if(inventory.getPurchase(skuPremiumVersion).getPurchaseState() == 0){
                            Settings.setPremiumVersion(context, true);
                            if(listener != null){
                                listener.onPurchaseStateChange(skuPremiumVersion, true);
                            }
                        }else{
                            if(debug)Log.d(TAG, "purchase canceled or refunded");
                            Settings.setPremiumVersion(context, false);
                            if(listener != null){
                                listener.onPurchaseStateChange(skuPremiumVersion, false);
                            }
                        }
                    }else if(iabHelper != null && context != null){
                        Log.d("AppLibBilling", "Don't have item");
                        if(debug)Log.d(TAG, "Don't have item");
                        Settings.setPremiumVersion(context, false);
                        if(listener != null){
                            listener.onPurchaseStateChange(skuPremiumVersion, false);
                        }
                    }
                    // With no listener, the details are dropped and only a log records it.
                    if(inventory.hasDetails(skuPremiumVersion)){
                        Log.d("AppLibBilling", "inventory.hasDetails(skuPremiumVersion)");
                        if(listener != null){
                            listener.onObtainedSkuDetails(inventory.getSkuDetails(skuPremiumVersion));
                        }else{
                            Log.d("AppLibBilling", "listener is null");
                        }
                    }
                    Log.d("AppLibBilling","query inventory finished");
                    if(debug)Log.d(TAG, "query inventory finished");
                    // After a fully successful bind, onFinishSynchronousConnection fires twice,
                    // once from each inventory listener.
                    if(listener != null){
                        listener.onFinishSynchronousConnection(result.isSuccess());
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };
    /**
     * On failure it returns without touching Settings; a result for any SKU other than
     * skuRemoveAds is only logged.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener(){

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase){
            if(result.isFailure()){
                if(debug)Log.d(TAG, "Error while purchasing");
                return;
            }else if(purchase.getSku().equals(skuRemoveAds)){
                if(purchase.getPurchaseState() == 0){
                    Settings.setAdBlocked(context, true);
                    if(listener != null){
                        listener.onPurchaseStateChange(skuRemoveAds, true);
                    }
                }else{
                    Settings.setAdBlocked(context, false);
                    if(listener != null){
                        listener.onPurchaseStateChange(skuRemoveAds, false);
                    }
                }

                if(debug)Log.d(TAG, "The item is successfully purchased");
            }else{
                if(debug)Log.d(TAG, "query inventory failed");
            }

        }
    };
    /**
     * Same handling as the ad listener, but it updates the premium-version flag and only accepts
     * skuPremiumVersion.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListenerPremiumVersion = new IabHelper.OnIabPurchaseFinishedListener(){

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase){
            if(result.isFailure()){
                if(debug)Log.d(TAG, "Error while purchasing");
                return;
            }else if(purchase.getSku().equals(skuPremiumVersion)){
                if(purchase.getPurchaseState() == 0){
                    Settings.setPremiumVersion(context, true);
                    if(listener != null){
                        listener.onPurchaseStateChange(skuPremiumVersion, true);
                    }
                }else{
                    Settings.setPremiumVersion(context, false);
                    if(listener != null){
                        listener.onPurchaseStateChange(skuPremiumVersion, false);
                    }
                }



                if(debug)Log.d(TAG, "The item is successfully purchased");
            }else{
                if(debug)Log.d(TAG, "query inventory failed");
            }

        }
    };

    /**
     * Builds a helper with no listener, so state changes reach only Settings.
     */
    public BillingHelper(Context context, BillingConfig config){
        this(context, config, null);
    }

    /**
     * The availability check runs here, so billing_supported is already set before bindService is
     * called; a null context leaves it false.
     */
    public BillingHelper(Context context, BillingConfig config, BillingListener listener){
        this.context = context;
        skuRemoveAds = config.getAdBlockSKU();
        skuPremiumVersion = config.getPremiumVersionSKU();
        publicKey = config.getPublicKey();
        this.listener = listener;
        Log.d("AppLibBilling", "skuPremiumVersion: "+skuPremiumVersion);
        isBillingSupported();
        if(!billing_supported && debug)Log.d(TAG, "Billing not supported!");
    }


    /**
     * Setup is asynchronous: isSetup stays false until the setup callback runs, and inventory
     * results arrive later through queryFinishedListener.
     */
    public void bindService(){
        try{
            if(!billing_supported){
                if(debug)Log.d(TAG, "Billing not supported!");
                return;
            }
            if(debug && debug){
                Log.d(TAG, "initGooglePlayBillingService()");
            }
            iabHelper = new IabHelper(context, publicKey);

            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
                @Override
                public void onIabSetupFinished(IabResult result){
                    if(!result.isSuccess()){
                        if(debug)Log.d(TAG, "Problem setting up In-app Billing: " + result);
                        isSetup = false;
                    }else{
                        /*
                        Query item purchases from inventory;
                        queryFinishedListener is notified
                        when the inventory is collected
                        */
                        isSetup = true;
                        // The ad SKU is always queried; a null or empty premium SKU keeps the list
                        // to that single item.
                        additionalSkuList = new ArrayList<String>();
                        additionalSkuList.add(skuRemoveAds);
                        if(skuPremiumVersion != null && !skuPremiumVersion.isEmpty()){
                            additionalSkuList.add(skuPremiumVersion);
                            Log.d("AppLibBilling", "Adding premium to sku list");
                        }
                        // If queryInventoryAsync throws, the error is only logged, isSetup stays
                        // true, and no inventory listener runs.
                        try{
                            iabHelper.queryInventoryAsync(true, additionalSkuList, queryFinishedListener);
                        }catch(Exception ex){
                            Log.d("AppLibBilling","Query inventory failed: "+ex.toString());
                            if(debug)Log.d(TAG, "Sth's null - query Inventory failed");
                        }
                    }
                }
            });
        }catch(Exception e){
            // An exception while creating or setting up the helper leaves isSetup false, so later
            // calls into the helper are skipped.
            isSetup = false;
            e.printStackTrace();
        }
    }

    /**
     * The helper is disposed only if setup had succeeded, but the reference is always cleared, so
     * a later launch asks the listener to reconnect.
     */
    public void unbindService(){
        try{
            if(!billing_supported){
                if(debug)Log.d(TAG, "Billing not supported!");
                return;
            }
            if(iabHelper != null && isSetup){
                iabHelper.dispose();
            }
            iabHelper = null;
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * With billing unsupported it may show a Play update prompt; with no helper it asks the
     * listener to connect; with a helper that is not set up it does nothing.
     */
    public void launchPurchaseFlowAdBlock(){
        if(!billing_supported){
            if(debug)Log.d(TAG, "Billing not supported!");
            showBillingNotSupported();
            return;
        }


            // This branch runs before bindService or after unbindService; a helper whose setup is
            // still pending falls through to the silent case below.
            if(iabHelper == null){
                if(listener != null){
                    listener.onRequestSynchronousConnection();
                }
                return;
            }
        try{
            if(isSetup){
                String payload = "kjghuig";
                // The same fixed payload is sent for both products; the result comes back through
                // handleActivityResult and then purchaseFinishedListener.
                iabHelper.launchPurchaseFlow((Activity) context, skuRemoveAds, RC_REQUEST, purchaseFinishedListener, payload);
            }
        }catch(Exception e){
            //something's wrong with billing service - functionality disabled
        }
    }



    /**
     * Mirrors the ad-block launch but buys skuPremiumVersion and finishes in
     * purchaseFinishedListenerPremiumVersion.
     */
    public void launchPurchaseFlowPremiumVersion(){
        if(!billing_supported){
            if(debug)Log.d(TAG, "Billing not supported!");
            showBillingNotSupported();
            return;
        }


        if(iabHelper == null){
            if(listener != null){
                listener.onRequestSynchronousConnection();
            }
            return;
        }
        try{
            if(isSetup){
                String payload = "kjghuig";
                iabHelper.launchPurchaseFlow((Activity) context, skuPremiumVersion, RC_REQUEST, purchaseFinishedListenerPremiumVersion, payload);
            }
        }catch(Exception e){
            //something's wrong with billing service - functionality disabled
        }
    }

    /**
     * Returns the helper's own answer when set up; before setup, after unbind or on an exception
     * it returns false, so the caller should treat the result as unhandled.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        try{
            if(iabHelper != null && isSetup){
                return iabHelper.handleActivityResult(requestCode, resultCode, data);
            }
        }catch(Exception e){
            //something's wrong with billing service - functionality disabled
        }
        return false;
    }

    /**
     * Passes the call to the helper only after a successful setup and otherwise does nothing.
     */
    public void flagEndAsync(){
        if(iabHelper != null && isSetup){
            iabHelper.flagEndAsync();
        }
    }

    /**
     * Example: a device whose Play services need an update gets SERVICE_VERSION_UPDATE_REQUIRED,
     * so this returns false, sets billing_supported to false, and calls updatePlay with false only
     * if countingTrigger allows it.
     */
    public boolean isBillingSupported(){
        if(context == null){
            return false;
        }
        // Check that Google Play services are available on the device.
        result_code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if(result_code == ConnectionResult.SUCCESS){
            billing_supported = true;
        }else{
            // Only these three codes lead to the update prompt; any other failure code just
            // disables billing.
            if(result_code == ConnectionResult.SERVICE_MISSING || result_code == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || result_code == ConnectionResult.SERVICE_DISABLED){
                if(Settings.countingTrigger(context, BILLING_NOT_SUPPORTED_TRIGGER, 3)){
                    // The cast requires the context to be an Activity when this branch runs,
                    // including when it runs from the constructor.
                    Settings.updatePlay((Activity) context, false);
                }
            }
            billing_supported = false;
            return false;
        }
        return true;
    }


    /**
     * Called from a purchase attempt; unlike the constructor path, it prompts without the trigger
     * counter and passes true to updatePlay.
     */
    private void showBillingNotSupported(){
        if(result_code == ConnectionResult.SERVICE_MISSING || result_code == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || result_code == ConnectionResult.SERVICE_DISABLED){
            Settings.updatePlay((Activity) context, true);
        }
    }

    /**
     * Affects only later log calls; the constructor's own debug-gated log runs before this can be
     * set.
     */
    public void setDebug(boolean debug){
        this.debug = debug;
    }

    /**
     * On a successful bind, the expected order is onPurchaseStateChange, then
     * onObtainedSkuDetails, then onFinishSynchronousConnection, first for the ad SKU and then for
     * the premium SKU.
     */
    public interface BillingListener{
        public void onObtainedSkuDetails(SkuDetails skuDetails);

        /**
         * purchased is true only for purchase state 0, after the matching Settings flag has been
         * written.
         */
        public void onPurchaseStateChange(String skuName, boolean purchased);

        /**
         * Only called on success paths, so the value passed is true.
         */
        public void onFinishSynchronousConnection(boolean connected);

        /**
         * Called when a purchase launch finds no helper, meaning bindService has not been called
         * or unbindService has run.
         */
        public void onRequestSynchronousConnection();
    }
}

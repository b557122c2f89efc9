/*
 * Wraps the Play Billing client for one premium lifetime product and two premium subscriptions,
 * monthly and yearly. initialize starts a connection, and once setup succeeds the manager checks
 * the user's existing purchases and asynchronously loads SKU details into three cached fields.
 * purchasePremium and freeTrialAvailable work from those cached details, so both depend on the
 * queries having returned. Purchases made in the flow come back through purchasesUpdatedListener;
 * each is routed to handlePurchase, which reports premium status, acknowledges new purchases and
 * reports pending ones. Failures reach the host as billingProcessError, with either a Play
 * response code or one of the manager's own codes from 991 to 994.
 */
package de.jalviria.subliminal.managers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import static de.jalviria.subliminal.utils.Constants.LOG_ENABLED;
import static de.jalviria.subliminal.utils.Constants.TEST_FREE_TRIAL;
import static de.jalviria.subliminal.utils.Constants.PREMIUM_VERSION.PREMIUM_LIFETIME_SKU;
import static de.jalviria.subliminal.utils.Constants.PREMIUM_VERSION.PREMIUM_MONTHLY_SKU;
import static de.jalviria.subliminal.utils.Constants.PREMIUM_VERSION.PREMIUM_YEARLY_SKU;

public class BillingManager implements BillingClientStateListener {

  Context context;
  Activity activity;
  boolean checkingSubscriptionStatus = false;
  boolean settingUpInAppBilling = false;
  String LOG_TAG = "appcore Billing";
  /**
   * Cached product details, filled in by the SKU detail callbacks; each stays null until its query
   * has returned.
   */
  SkuDetails monthlySubscriptionSku, yearlySubscriptionSku, lifetimeProductSku;
  private OnInteractionListener mListener;
  private BillingClient billingClient;

  /**
   * Only the first SKU of each purchase is compared: the lifetime SKU goes to handlePurchase with
   * false, either subscription SKU with true, and any other SKU is ignored. A non-OK code or a
   * null list, including the user cancelling, goes to handleError.
   */
  PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
      int responseCode = billingResult.getResponseCode();

      if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {

        if (LOG_ENABLED) Log.d(LOG_TAG, "Purchase Result OK");

        for (Purchase purchase : purchases) {
          if (purchase.getSkus().get(0).equals(PREMIUM_LIFETIME_SKU[1])) {
            handlePurchase(purchase, false);
          } else if (purchase.getSkus().get(0).equals(PREMIUM_YEARLY_SKU[1]) || purchase.getSkus().get(0).equals(PREMIUM_MONTHLY_SKU[1])) {
            handlePurchase(purchase, true);
          }

        }

      } else {
        handleError(billingResult.getResponseCode());
      }
    }
  };

  /**
   * The context must implement the callback interface; the activity is the one the purchase flow
   * is launched from.
   */
  public BillingManager(Context context, Activity activity) {
    this.context = context;
    this.activity = activity;

    if (context instanceof OnInteractionListener) {
      mListener = (OnInteractionListener) context;
    } else {
      throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }
  }

  public void initialize() {

    if (LOG_ENABLED) Log.d(LOG_TAG, "initializing BillingManager");

    // A new client is built only when there is none or the current one is not ready, so repeated
    // calls reuse a ready connection; the setup result arrives asynchronously in
    // onBillingSetupFinished.
    if (billingClient == null || !billingClient.isReady()) {
      billingClient = BillingClient.newBuilder(context)
        .setListener(purchasesUpdatedListener)
        .enablePendingPurchases()
        .build();

      try {
        billingClient.startConnection(this);
      } catch (Exception e) {
        Log.e(LOG_TAG, "Error while trying to establish BillingClient Connection");
      }

    }

  }

  @Override
  public void onBillingSetupFinished(BillingResult billingResult) {
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      if (LOG_ENABLED) Log.d(LOG_TAG, "  BillingClient ready and connected");

      // Both steps need a ready client, which is why they run only after setup reports OK.
      checkUserPurchases();
      getProductList();

    } else {
      handleError(billingResult.getResponseCode());
    }
  }

  @Override
  public void onBillingServiceDisconnected() {
    // A disconnect is only logged; a later getProductList call finds the client not ready and runs
    // initialize again.
    if (LOG_ENABLED) Log.d(LOG_TAG, "  BillingClient disconnected");
  }


  /**
   * With the test flag set, or while either subscription's details are still unloaded, the answer
   * is true. Otherwise it is true only when id matches a subscription whose free trial period
   * string is non-empty, so the lifetime id gives false.
   */
  public boolean freeTrialAvailable(String id) {

    if(TEST_FREE_TRIAL) {
      return true;
    }


    if(monthlySubscriptionSku==null || yearlySubscriptionSku==null) {
      return true;
    }

    if (LOG_ENABLED) Log.d(LOG_TAG, "free Trial Monthly result: " + monthlySubscriptionSku.getFreeTrialPeriod());

    if (id.equals(monthlySubscriptionSku.getSku()) && monthlySubscriptionSku.getFreeTrialPeriod().length() > 0) {
      if (LOG_ENABLED) Log.d(LOG_TAG, "free Trial Monthly available");
      return true;
    } else if (id.equals(yearlySubscriptionSku.getSku()) && yearlySubscriptionSku.getFreeTrialPeriod().length() > 0) {
      if (LOG_ENABLED) Log.d(LOG_TAG, "free Trial Yearly available");
      return true;
    } else {
      return false;
    }

  }

  public void getProductList() {

    if (LOG_ENABLED) Log.d(LOG_TAG, "getting Product List from Google IAB");

    // The queries use index 1 of each SKU constant array, and purchases are matched against the
    // same index; checkUserPurchases also accepts index 0.
    List<String> skuList = new ArrayList<>();
    skuList.add(PREMIUM_MONTHLY_SKU[1]);
    skuList.add(PREMIUM_YEARLY_SKU[1]);


    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

    List<String> skuList2 = new ArrayList<>();
    skuList2.add(PREMIUM_LIFETIME_SKU[1]);

    SkuDetailsParams.Builder params2 = SkuDetailsParams.newBuilder();
    params2.setSkusList(skuList2).setType(BillingClient.SkuType.INAPP);


    // The two queries are asynchronous and may finish in either order; if the client is not ready,
    // no query is sent, and the reconnect triggers the queries again from onBillingSetupFinished.
    if (billingClient != null && billingClient.isReady()) {
      billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
          if (LOG_ENABLED) Log.d(LOG_TAG, "getting Product List response for Subscriptions");

          // The billing result is not checked here; whatever non-null list comes back is scanned.
          if (skuDetailsList != null) {
            for (SkuDetails details : skuDetailsList) {

              if (details.getSku().equals(PREMIUM_MONTHLY_SKU[1])) {
                monthlySubscriptionSku = details;
                if (LOG_ENABLED) Log.d(LOG_TAG, "monthly Subscription Found");
              }

              if (details.getSku().equals(PREMIUM_YEARLY_SKU[1])) {
                yearlySubscriptionSku = details;
                if (LOG_ENABLED) Log.d(LOG_TAG, "yearly Subscription Found");
              }

            }
          }

        }
      });

      billingClient.querySkuDetailsAsync(params2.build(), new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
          if (LOG_ENABLED) Log.d(LOG_TAG, "getting Product List response for Products");

          if (skuDetailsList != null) {
            for (SkuDetails details : skuDetailsList) {

              if (details.getSku().equals(PREMIUM_LIFETIME_SKU[1])) {
                lifetimeProductSku = details;
                if (LOG_ENABLED) Log.d(LOG_TAG, "Lifetime Product Found");
              }


            }
          }
        }
      });

    } else {
      initialize();
    }
  }

  /**
   * Looks up the cached details whose SKU equals id; a null sku means the details were never
   * loaded or the id is unknown, and that gives error 991.
   */
  public void purchasePremium(String id) {

    SkuDetails sku = null;

    if (monthlySubscriptionSku != null && id.equals(monthlySubscriptionSku.getSku())) {
      sku = monthlySubscriptionSku;
    }
    if (yearlySubscriptionSku != null && id.equals(yearlySubscriptionSku.getSku())) {
      sku = yearlySubscriptionSku;
    }
    if (lifetimeProductSku != null && id.equals(lifetimeProductSku.getSku())) {
      sku = lifetimeProductSku;
    }

    if (sku == null) {
      handleError(991); //Error 991: no matching SKU details
    } else {
      if (LOG_ENABLED) Log.d(LOG_TAG, "Purchase Flow starting for SKU " + sku.getSku());

      if (billingClient != null && billingClient.isReady()) {

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
          .setSkuDetails(sku)
          .build();
        try {

          // The returned code only says whether the flow could be started; the purchase result
          // itself arrives later in purchasesUpdatedListener.
          int responseCode = billingClient.launchBillingFlow(activity, flowParams).getResponseCode();
          if (LOG_ENABLED) Log.d(LOG_TAG, "Response from Billing Flow (0 = OK, 1 = Cancelled): " + responseCode);

          if (responseCode != BillingClient.BillingResponseCode.OK) {
            handleError(responseCode);
          }
        } catch (Exception e) {
          handleError(994); //Error 994: Could not start BillingFlow
        }

      } else {
        handleError(992); //Error 992: BillingClient not ready
      }

    }

  }

  /**
   * The listener receives both Play response codes and this class's own codes 991 to 994 through
   * the same method.
   */
  private void handleError(int status) {
    if (LOG_ENABLED) Log.e(LOG_TAG, "handle Error for billingManager: " + status);

    mListener.billingProcessError(status);

  }

  /**
   * A PURCHASED purchase reports premium status 1 with its first SKU and is acknowledged if it has
   * not been yet; a PENDING one reports pending, and other states do nothing.
   */
  void handlePurchase(Purchase purchase, boolean subscriptionActive) {


    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

      if (LOG_ENABLED) Log.d(LOG_TAG, "Purchase for state PURCHASED " + purchase.toString());

      mListener.updatePremiumSubscriptionStatus(1, purchase.getSkus().get(0));

      if (!purchase.isAcknowledged()) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
          AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken())
            .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
      }
    }

    if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
      mListener.subscriptionPurchasePending();
    }

  }

  /**
   * Only logs, whatever the acknowledgement's result code is.
   */
  AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
      Log.d(LOG_TAG, "Purchase acknowledged!");
    }
  };

  /**
   * Here active starts true and means "no premium purchase found". Any matching purchase, whatever
   * its state, clears it, and only if none match is status 0 reported. For example, one yearly
   * subscription means handlePurchase reports it and no status 0 follows.
   */
  public void checkUserPurchases() {

    if (LOG_ENABLED) Log.d(LOG_TAG, "checking user Purchases ");

    if (billingClient != null && billingClient.isReady()) {

      boolean active = true;


      List<Purchase> oneTimePurchases = getActiveUserOneTimeProducts();

      if (oneTimePurchases != null) {
        active = true;
        for (Purchase purchase : oneTimePurchases) {
          if (purchase.getSkus().get(0).equals(PREMIUM_LIFETIME_SKU[0]) || purchase.getSkus().get(0).equals(PREMIUM_LIFETIME_SKU[1])) {
            handlePurchase(purchase, false);
            active = false;
          }

        }
      }

      List<Purchase> subscriptions = getActiveUserSubscriptions();


      if (subscriptions != null) {
        for (Purchase purchase : subscriptions) {


          if (purchase.getSkus().get(0).equals(PREMIUM_MONTHLY_SKU[0]) || purchase.getSkus().get(0).equals(PREMIUM_MONTHLY_SKU[1])
            || purchase.getSkus().get(0).equals(PREMIUM_YEARLY_SKU[0]) || purchase.getSkus().get(0).equals(PREMIUM_YEARLY_SKU[1])
          ) {
            handlePurchase(purchase, false);
            active = false;
          }

        }
      }

      if (active) {
        mListener.updatePremiumSubscriptionStatus(0, "");
      }

    } else {
      handleError(993); //Error 993: BillingClient not connected during checkUserPurchases
    }
  }

  /**
   * These calls read purchases synchronously and use billingClient directly, so callers make sure
   * it is non-null and ready first, as checkUserPurchases does.
   */
  public List<Purchase> getActiveUserSubscriptions() {

    return billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
  }

  public List<Purchase> getActiveUserOneTimeProducts() {
    return billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
  }

  /**
   * Setting the client to null makes a later initialize build a fresh client.
   */
  public void destroy() {
    if (LOG_ENABLED) Log.d(LOG_TAG, "destroying billingManager");
    if (billingClient != null) {
      billingClient.endConnection();
      billingClient = null;
    }
  }

  /**
   * premiumActive is 1 together with the purchased SKU, or 0 together with an empty SKU string.
   */
  public interface OnInteractionListener {

    void updatePremiumSubscriptionStatus(int premiumActive, String sku);

    void subscriptionPurchasePending();

    void billingProcessError(int billingResponseCode);


  }


}

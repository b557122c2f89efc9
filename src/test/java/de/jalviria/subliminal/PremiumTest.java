/*
 * Robolectric tests of premium access: the purchase popup, paid purchases, subscription status,
 * the loss of premium, syncing purchases with the stub server, billing error handling and sharing
 * a module screenshot. Paid purchases are simulated by paid(), which takes the billing manager's
 * purchase listener out of Main by reflection and calls it as the store would. Results are then
 * read from Main's views, from the user row in DatabaseManager and from the stub server through
 * Host.post. Some tests start from a fresh Main and others from Host.loggedIn with an email, whose
 * server user record can then be queried.
 */
package de.jalviria.subliminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import de.jalviria.subliminal.activities.Main;
import de.jalviria.subliminal.managers.DatabaseManager;
import de.jalviria.subliminal.models.User;
import de.jalviria.subliminal.utils.Constants;

import java.io.File;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * A 2000dp-tall screen gives the lists room to lay out many rows at once, so rows can be found by
 * their text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class PremiumTest {

    @After
    public void finishBackgroundWork() {
        // Runs after every test, so background work the test started is finished before the next
        // test begins.
        Host.finishBackgroundWork();
    }

    /** The store reports a paid purchase of that product to the listener the app registered. */
    private static void paid(Main main, String sku) throws Exception {
        // The billingManager and purchasesUpdatedListener fields are private, so they are read by
        // reflection; renaming either breaks every test that uses this helper.
        Object billingManager = ReflectionHelpers.getField(main, "billingManager");
        PurchasesUpdatedListener listener = ReflectionHelpers.getField(billingManager, "purchasesUpdatedListener");
        // The purchase is built from JSON with a token derived from the product id and is already
        // marked acknowledged.
        Purchase purchase = new Purchase(new JSONObject().put("productId", sku).put("purchaseState", 1)
                .put("purchaseToken", "token-" + sku).put("acknowledged", true).toString(), "");
        // An OK result with this single purchase is delivered straight to the listener; the 500 ms
        // idle then lets the app process it.
        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        Host.idleFor(500);
    }

    private static User user(Main main) {
        // Each call reads the user row fresh, so it sees changes the purchase flow has saved.
        return new DatabaseManager(main).getUserdata();
    }

    private static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void premiumPopupSelectsVersionsClosesAndStaysBasicWithoutTheStore() {
        Main main = Host.toMain();
        Host.click(main, R.id.ibMenu1);
        Host.click(main, R.id.bSubscribeToPremium);
        Host.idleFor(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fullScreenPopupFrame).getVisibility());
        // The popup starts with the yearly version, and each version's frame switches the text
        // above the buy button.
        assertEquals(main.getString(R.string.above_sub_button_freetrial_yearly), text(main, R.id.text_above_sub_button));
        Host.click(main, R.id.flMonthly);
        assertEquals(main.getString(R.string.above_sub_button_freetrial_monthly), text(main, R.id.text_above_sub_button));
        Host.click(main, R.id.flLifetime);
        assertEquals(main.getString(R.string.above_sub_button_lifetime), text(main, R.id.text_above_sub_button));
        Host.click(main, R.id.bPremiumPurchase);
        Host.idleFor(500);
        // Without a store to complete the purchase, the buy button leaves the user at status 0.
        assertEquals(0, user(main).getPremiumSubscriptionStatus());
        Host.click(main, R.id.ibClose);
        assertEquals(View.GONE, main.findViewById(R.id.fullScreenPopupFrame).getVisibility());
    }

    @Test
    public void aPaidLifetimePurchaseUnlocksEverything() throws Exception {
        Main main = Host.loggedIn("paul@example.org");
        Host.click(main, R.id.ibMenu1);
        Host.click(main, R.id.bSubscribeToPremium);
        paid(main, Constants.PREMIUM_VERSION.PREMIUM_LIFETIME_SKU[1]);
        // After the lifetime purchase the user has status 1 and its product id stored as the
        // version.
        assertEquals(1, user(main).getPremiumSubscriptionStatus());
        assertEquals(Constants.PREMIUM_VERSION.PREMIUM_LIFETIME_SKU[1], user(main).getPremiumSubscriptionVersion());
        assertEquals(main.getString(R.string.thankYouPremium),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.system_info_text)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.fullScreenPopupFrame).getVisibility());
        // A lifetime member has no subscription to manage, so the subscription block stays hidden.
        assertEquals(main.getString(R.string.pro_lifetime_member), text(main, R.id.tvProStatus));
        assertEquals(View.GONE, main.findViewById(R.id.premiumSubscriptionBlock).getVisibility());
        // The user's stored password is sent back to the stub server to fetch its copy of the
        // user, which must also show status 1.
        String server = Host.post("getUser", "{\"data\":{\"email\":\"paul@example.org\",\"password\":\"" + user(main).getPassword() + "\"}}");
        assertTrue(server.contains("\"subscription_status\":1"));
        Host.click(main, R.id.ibMenu2);
        Host.idleFor(500);
        Host.click(Host.row((ListView) main.findViewById(R.id.lvPurchaseModules), "Focus"), R.id.rlListitem);
        // With premium, the shop's Focus detail shows the not-downloaded status instead of the
        // locked one.
        assertEquals(main.getString(R.string.moduleNotDownloaded), text(main, R.id.tvModuleStatus));
    }

    @Test
    public void aSubscriptionShowsItsManagementBlock() throws Exception {
        Main main = Host.toMain();
        Host.click(main, R.id.ibMenu1);
        paid(main, Constants.PREMIUM_VERSION.PREMIUM_YEARLY_SKU[1]);
        assertEquals(main.getString(R.string.pro_member), text(main, R.id.tvProStatus));
        // Unlike a lifetime purchase, a yearly subscription shows the subscription management
        // block.
        assertEquals(View.VISIBLE, main.findViewById(R.id.premiumSubscriptionBlock).getVisibility());
    }

    @Test
    public void whenPremiumEndsThePlaylistIsEmptiedAndTheSessionEnds() throws Exception {
        Main main = Host.toMain();
        // Premium is granted before the selection, so the session can start with Anchor.
        paid(main, Constants.PREMIUM_VERSION.PREMIUM_MONTHLY_SKU[1]);
        ListView list = (ListView) main.findViewById(R.id.lvSelectModules);
        Host.click(Host.row(list, "Anchor"), R.id.rlListitem);
        Host.click(main, R.id.startPlaylistbutton);
        Host.idleFor(1000);
        assertTrue(main.findViewById(R.id.tvCurrentTrack).isShown());
        main.updatePremiumSubscriptionStatus(0, ""); // as the billing manager reports no active purchase
        Host.idleFor(500);
        assertEquals(0, user(main).getPremiumSubscriptionStatus());
        // Losing premium removes the selection key altogether instead of storing an empty list.
        assertNull(main.getSharedPreferences("kyopreferences", Context.MODE_PRIVATE).getString("keyCurrentModuleSelection", null));
        // The session state drops to 0 and Main goes back to the selection list.
        assertEquals(0, main.getSharedPreferences("kyopreferences", Context.MODE_PRIVATE).getInt("keyCurrentSessionState", 2));
        assertTrue(main.findViewById(R.id.lvSelectModules).isShown());
    }

    @Test
    public void startSyncsTheModulesTheServerLacks() throws Exception {
        Main main = Host.loggedIn("rita@example.org");
        String userkey = user(main).getUserkey();
        // The server is told only about item 2, so item 310 is a module it lacks.
        Host.post("newPurchase", "{\"data\":{\"userkey\":\"" + userkey + "\",\"itemid\":2,\"type\":\"module\"}}");
        Host.open(Main.class);
        String purchases = "{\"data\":{\"userkey\":\"" + userkey + "\"}}";
        // Polls until the reopened Main has reported item 310 to the server.
        assertTrue(Host.idleUntil(() -> {
            try {
                return Host.post("getUserPurchases", purchases).contains("\"itemid\":310");
            } catch (Exception e) {
                // The lambda cannot throw the checked exception from Host.post, so it is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }));
    }

    @Test
    public void billingErrorsRetryOnlyForTheirCodes() {
        Main main = Host.toMain();
        Object billingManager = ReflectionHelpers.getField(main, "billingManager");
        Object client = ReflectionHelpers.getField(billingManager, "billingClient");
        main.billingProcessError(3); // unavailable: the store is simply not there
        assertSame(client, ReflectionHelpers.getField(billingManager, "billingClient"));
        // Code 7, ITEM_ALREADY_OWNED in BillingClient.BillingResponseCode, also keeps the current
        // client.
        main.billingProcessError(7);
        assertSame(client, ReflectionHelpers.getField(billingManager, "billingClient"));
        // Code 2, SERVICE_UNAVAILABLE, makes the manager replace its billing client, so a
        // different instance is found.
        main.billingProcessError(2);
        assertNotSame(client, ReflectionHelpers.getField(billingManager, "billingClient"));
    }

    @Test
    public void shareSendsAScreenshotOfTheModuleToTheChosenApp() {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "org.example.photos";
        app.activityInfo.name = "org.example.photos.Share";
        app.nonLocalizedLabel = "Photos";
        // Registers one app that handles ACTION_SEND for images, so the share dialog lists exactly
        // that one app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), app);
        Main main = Host.toMain();
        Host.click(Host.row((ListView) main.findViewById(R.id.lvSelectModules), "Anchor"), R.id.ibModuleInfo);
        Host.idleFor(100);
        Host.click(main, R.id.ibShareModule);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView apps = (ListView) dialog.findViewById(R.id.lvShareitems);
        assertEquals(1, apps.getCount());
        shadowOf(apps).performItemClick(0);
        Host.idleFor(100);
        // Choosing the app starts an ACTION_SEND aimed at its package.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("org.example.photos", share.getPackage());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The screenshot is passed as a content URI from the app's file provider.
        assertEquals("de.jalviria.android.fileprovider", image.getAuthority());
        // The screenshot itself is written to images/image.jpg in the cache directory and must not
        // be empty.
        assertTrue(new File(main.getCacheDir(), "images/image.jpg").length() > 0);
    }
}

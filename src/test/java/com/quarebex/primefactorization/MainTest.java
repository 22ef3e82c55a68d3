/*
 * Robolectric tests that launch Main before each case and drive it the way a user would: typing
 * into the input, choosing drawer and menu items, and calling the billing listener directly.
 * Factorization results come from worker threads, so waitFor sleeps and drains the main looper
 * until a condition holds. Drawer choices go through choose(), which also checks that the drawer
 * closed and returns the intent Main started. The other-apps test runs VendorServer on loopback
 * port 443 for its duration. It then checks that the calculator still works after leaving the
 * list.
 */
package com.quarebex.primefactorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.sun.net.httpserver.HttpsServer;

import example.VendorServer;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.json.JSONException;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    Main main;

    @Before
    public void launch() {
        main = Robolectric.setupActivity(Main.class);
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Results come from worker threads through the main looper. */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        // This allows at most 1000 rounds of 10 ms, about ten seconds, before the assert below
        // fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Results that worker threads post to the main looper reach the views only when the
            // looper is drained here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    void type(String s) {
        ((EditText) main.findViewById(R.id.input)).setText(s);
    }

    /** The division table, a "dividend|divisor" string a row. */
    String table() {
        LinearLayout result = main.findViewById(R.id.result);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < result.getChildCount(); i++) {
            // Each row's children 0 and 2 are read, and child 1 is skipped.
            LinearLayout row = (LinearLayout) result.getChildAt(i);
            rows.append(((TextView) row.getChildAt(0)).getText()).append('|')
                    .append(((TextView) row.getChildAt(2)).getText()).append(' ');
        }
        // trim drops the space after the last row, and a table with no rows gives "".
        return rows.toString().trim();
    }

    /** Lets the drawer's slide end: a frame is drawn, then its end posted to the main looper. */
    void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses a drawer item as a tap would, and returns the intent that it started, if any. */
    Intent choose(int item) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so it counts as open straight away.
        drawer.openDrawer(Gravity.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        settle();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // The result is null when the choice started no activity.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void typedNumberIsFactorized() throws InterruptedException {
        type("360");
        waitFor(() -> !text(R.id.r1).isEmpty());
        // 360 = 2·180 = 2·2·90 = 2·2·2·45 = 2³·3·15 = 2³·3²·5, so r1 groups the factors into
        // powers and r2 lists each factor once per use.
        assertEquals("2³·3²·5", text(R.id.r1));
        assertEquals("2·2·2·3·3·5", text(R.id.r2));
        // The last row pairs 1 with the grouped result.
        assertEquals("360|2 180|2 90|2 45|3 15|3 5|5 1|2³·3²·5", table());
    }

    @Test
    public void factorizationRules() throws InterruptedException {
        // Input is cut to 10 digits.
        type("123456789012");
        assertEquals("1234567890", text(R.id.input));
        // 1234567890 = 90·13717421 = 2·3²·5·3607·3803.
        waitFor(() -> text(R.id.r1).equals("2·3²·5·3607·3803"));
        // Nothing above max is tried, so the remainder ends in one final step.
        type("100160063");
        // 100160063 = 10007·10009, yet the test expects it shown whole, in a single division row.
        waitFor(() -> text(R.id.r1).equals("100160063"));
        assertEquals("100160063|100160063 1|100160063", table());
        // Not a number.
        type("12a");
        waitFor(() -> text(R.id.r1).equals("Error"));
        assertEquals("", text(R.id.r2));
        assertEquals("", table());
    }

    @Test
    public void isPrimeAndPowers() {
        for (long p : new long[] {2, 3, 5, 7, 9973}) assertTrue(main.isPrime(p));
        // 0 and 1 must be rejected, and the squares 4 to 49 make sure a divisor equal to the
        // square root is still tried. 9991 = 97·103.
        for (long n : new long[] {0, 1, 4, 9, 25, 49, 9991}) assertFalse(main.isPrime(n));
        assertEquals("¹⁰", HLib.getPowers("10"));
    }

    @Test
    public void rateAppOpensStorePage() {
        String page = "market://details?id=com.quarebex.primefactorization";
        assertEquals(page, choose(R.id.rate_app).getDataString());
        // The same item id is also sent through the activity's menu handling, and both routes must
        // start the same page.
        shadowOf(main).clickMenuItem(R.id.rate_app);
        assertEquals(page, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateAppFallsBackToWebStore() {
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.quarebex.primefactorization"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checks on, only the web intent resolves, so starting the market intent
        // throws ActivityNotFoundException and rateApp takes its fallback.
        shadowOf(main.getApplication()).checkActivities(true);
        assertEquals(web.getData(), choose(R.id.rate_app).getData());
    }

    @Test
    public void emailWritesToVendor() {
        Intent mail = choose(R.id.email);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@vendor.example", mail.getDataString());
    }

    @Test
    public void websiteOpensVendorSite() {
        Intent site = choose(R.id.website);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://www.vendor.example", site.getDataString());
    }

    @Test
    public void shareOffersRecommendation() {
        // Share starts a chooser, and the intent it offers is carried in EXTRA_INTENT.
        Intent send = choose(R.id.share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Prime factorization calculator for Android", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://www.vendor.example/link?l=pf_a"));
    }

    @Test
    public void homeAndBackShowHomeScreen() throws InterruptedException {
        type("360");
        waitFor(() -> !text(R.id.r1).isEmpty());
        shadowOf(main).clickMenuItem(R.id.home);
        assertEquals("", text(R.id.r1));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        // Back with the drawer open must close the drawer and must not finish the activity.
        main.onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(main.isFinishing());
    }

    @Test
    public void upgradeWithoutStoreStaysFree() {
        choose(R.id.upgrade_to_pro);
        // Both the drawer route and the menu route are tried, and neither may unlock Pro or write
        // the "hasPro" key.
        shadowOf(main).clickMenuItem(R.id.upgrade_to_pro);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(HLib.hasProVersion);
        assertFalse(main.getSharedPreferences("data", 0).contains("hasPro"));
    }

    static Purchase purchase(String sku, int state) throws JSONException {
        // The JSON's productId supplies getSkus() and its purchaseState the state, and the
        // signature is left empty.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + state + ",\"purchaseToken\":\"t\"}", "");
    }

    @Test
    public void purchasedProIsKept() throws JSONException {
        IAPHandler store = main.mLib.iapHandler;
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // Three updates that must not unlock Pro: a cancelled reply with no list, a purchased
        // other SKU, and the right SKU in state 4.
        store.onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null);
        store.onPurchasesUpdated(ok, Collections.singletonList(purchase("another", 0)));
        store.onPurchasesUpdated(ok, Collections.singletonList(purchase("upgrade_to_pro", 4)));
        assertFalse(HLib.hasProVersion);
        // This purchase is unacknowledged, so it also goes through acknowledgePurchase before the
        // unlock.
        store.onPurchasesUpdated(ok, Collections.singletonList(purchase("upgrade_to_pro", 0)));
        assertTrue(main.getSharedPreferences("data", 0).getBoolean("hasPro", false));
        // After clearing the static flag, a fresh launch can only get Pro back from the saved
        // preferences.
        HLib.hasProVersion = false;
        Robolectric.setupActivity(Main.class);
        assertTrue(HLib.hasProVersion);
    }

    @Test
    public void otherAppsListsVendorApps() throws Exception {
        // The server is stopped in finally, so a failed assert does not leave port 443 bound.
        HttpsServer server = VendorServer.start();
        try {
            choose(R.id.other_apps);
            // Each analytics event is logged as its name, a space and the Bundle.
            assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("other_apps "));
            // The container exists only once the other-apps screen is shown, and the server's
            // reply is expected to list exactly two apps.
            waitFor(() -> main.findViewById(R.id.otherappscontainer) != null
                    && ((LinearLayout) main.findViewById(R.id.otherappscontainer)).getChildCount() == 2);
            LinearLayout list = main.findViewById(R.id.otherappscontainer);
            String[] titles = {"GCD calculator", "Fraction calculator"};
            for (int i = 0; i < 2; i++) {
                assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.mText)).getText());
                // Each icon must have been downloaded from the server and decoded into a bitmap.
                assertTrue(((ImageView) list.getChildAt(i).findViewById(R.id.mImage)).getDrawable() instanceof BitmapDrawable);
            }
            list.getChildAt(0).performClick();
            assertEquals("market://details?id=example.vendor.gcd", shadowOf(main).getNextStartedActivity().getDataString());
        } finally {
            server.stop(0);
        }
        // After Back leaves the list, typing must again produce results on the calculator screen.
        main.onBackPressed();
        type("360");
        waitFor(() -> text(R.id.r1).equals("2³·3²·5"));
    }
}

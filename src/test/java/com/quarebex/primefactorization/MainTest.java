package com.quarebex.primefactorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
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
            LinearLayout row = (LinearLayout) result.getChildAt(i);
            rows.append(((TextView) row.getChildAt(0)).getText()).append('|')
                    .append(((TextView) row.getChildAt(2)).getText()).append(' ');
        }
        return rows.toString().trim();
    }

    /** Chooses a drawer item as a tap would, and returns the intent that it started, if any. */
    Intent choose(int item) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void typedNumberIsFactorized() throws InterruptedException {
        type("360");
        waitFor(() -> !text(R.id.r1).isEmpty());
        assertEquals("2³·3²·5", text(R.id.r1));
        assertEquals("2·2·2·3·3·5", text(R.id.r2));
        assertEquals("360|2 180|2 90|2 45|3 15|3 5|5 1|2³·3²·5", table());
    }
}

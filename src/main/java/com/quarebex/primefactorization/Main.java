/*
 * Runs a prime factorization screen. Each edit to the input field, capped at ten characters,
 * starts a background thread that trial-divides the number, builds a two-column table of each
 * dividend and its divisor plus two factor strings, and posts them to the UI thread. There a
 * random token discards results from older edits. The same activity hosts a navigation drawer and
 * an options menu whose items either call into mLib or swap the container between the home layout
 * and an otherApps fragment, with the back flag recording that the fragment is showing so Back
 * returns home. mLib also receives the activity's lifecycle and activity-result callbacks.
 */
package com.quarebex.primefactorization;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class Main extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    HLib mLib=new HLib();
    /**
     * True while a fragment has replaced the home layout; onBackPressed then reloads home instead
     * of leaving the activity.
     */
    boolean back=false;
    LinearLayout container;
    /**
     * Random value stamped by each calculate call; a worker's result is shown only if its captured
     * copy still equals this field.
     */
    double token=0;
    /**
     * Hides the soft keyboard using the focused view's window token, or the token of a new
     * unattached View when nothing has focus; returns silently if the input method service is
     * unavailable.
     */
    public static void hideKeyboard(Activity activity) {

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        if (imm==null) return;

        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view==null) {
            view = new View(activity);
        }

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // load runs before mLib.setup, so HLib.hasProVersion already holds the stored flag when
        // setup is called.
        load();
        // container must be set before loadHome below, which inflates into it.
        container=findViewById(R.id.container);
        mLib.setup(this);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        loadHome();
    }

    /**
     * Rebuilds the home screen: removes any fragment and leftover views from container, inflates
     * the input layout into it and makes every text change recompute the result.
     */
    void loadHome(){

        // Also clears views left over from a fragment, and the fragment itself.
        container.removeAllViews();
        Fragment f=getSupportFragmentManager().findFragmentById(R.id.container);
        if (f!=null) getSupportFragmentManager().beginTransaction().remove(f).commit();
        View v= LayoutInflater.from(this).inflate(R.layout.layout,container,false);
        EditText t=v.findViewById(R.id.input);
        t.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Input longer than ten characters is cut to ten, keeping the value within long
                // range for Long.parseLong; the setText re-enters this watcher, so calculate runs
                // twice for the same text and only the later token's result is shown.
                if (((EditText)findViewById(R.id.input)).getText().toString().length()>10){
                    ((EditText)findViewById(R.id.input)).setText(((EditText)findViewById(R.id.input)).getText().toString().substring(0,10));
                    hideKeyboard(Main.this);
                }

                calculate();
            }
        });
        container.addView(v);
    }
    @Override
    public void onStart() {
        super.onStart();
        // Re-fetches container if it is still unset when the activity starts.
        if (container==null) {
            container = findViewById(R.id.container);
        }

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        mLib.onDestroy();
    }
    @Override
    public void onPause() {
        super.onPause();
        mLib.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        mLib.onResume();
    }
    /**
     * Forwards every activity result to mLib.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLib. onActivityResult(requestCode, resultCode, data);

    }
    @Override
    public void onBackPressed() {
        DrawerLayout drawer=findViewById(R.id.drawer_layout);
        // Back closes an open drawer first, then returns from a fragment to home, and only
        // otherwise performs the default action.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        }
        else if (back==true){
            loadHome();
            back=false;
        } else {
            super.onBackPressed();

        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.upgrade_to_pro) {
            upgradeToPro();
            return true;
        }
        if (id == R.id.rate_app) {
            mLib.rateApp();
            return true;
        }
        // Reloads home but then falls through to super instead of returning true.
        if (id ==R.id.home) {
            loadHome();        }

        return super.onOptionsItemSelected(item);
    }
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.upgrade_to_pro) {
            upgradeToPro();
        } else if (id == R.id.other_apps) {
            otherApps();
        } else if (id == R.id.rate_app) {
            mLib.rateApp();
        } else if (id == R.id.email) {
            mLib.email();
        } else if (id == R.id.website) {
            mLib.website();
        } else if (id == R.id.share) {
            share();
        }
        // The drawer closes after any item, and true marks the selection handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }
    /**
     * Rules out values below 2 and multiples of 2 and 3, then tries divisors 6k−1 and 6k+1 while
     * 6k stays at most sqrt(num)+1, since every prime above 3 has that form. Example 49: limit is
     * 8, at i=6 it tries 5 then 7, and 7 divides, so it returns false.
     */
    boolean isPrime(long num){
        if (num<2) return false;
        if (num==2 || num==3) return true;
        if (num%2==0 || num%3==0) return false;
        long i=6;
        long limit= (long) (Math.sqrt(num)+1);
        while (i<=limit){
            if (num%(i-1)==0 || num%(i+1)==0) return false;
            i+=6;
        }
        return true;
    }
    /**
     * Largest trial divisor tried in calculate.
     */
    int max=10000;
    /**
     * Reads the input on the UI thread, then factors it on a new thread. Empty input returns
     * without touching the UI, so the last result stays visible; a parse failure, such as a lone
     * minus sign, goes to the error branch.
     */
    void calculate(){
        final String s = ((EditText) findViewById(R.id.input)).getText().toString();
        token=Math.random();
        // Taken here, not on the worker thread, so a later keystroke makes this run stale.
        final double runToken=token;
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (s.length()==0) return;
                    long number=Long.parseLong(s);

                    // steps holds (dividend, divisor) pairs in order; primes holds each factor
                    // with repetition, in ascending order.
                    ArrayList<Long> primes=new ArrayList<>();
                    ArrayList<Long> steps=new ArrayList<>();
                    // trial division up to max; whatever remains is kept as a single factor
                    long i=2;
                    // After a division, i is stepped back so the same divisor is tried again on
                    // the quotient. Example 12: pairs (12,2), (6,2), (3,3); number ends at 1 and
                    // primes holds 2,2,3.
                    while (i<=number && i<=max){
                        if (number%i==0 && isPrime(i)){
                            steps.add(number);
                            steps.add(i);
                            primes.add(i);
                            number/=i;
                            i--;
                        }
                        i++;
                    }
                    // The loop ended because i passed max, so the remaining number, at least max,
                    // had no divisor up to max; it is recorded as a row dividing itself and is
                    // added to primes below.
                    if (i>max){
                        steps.add(number);
                        steps.add(number);
                    }
                    // number is 1 after full factorization. Input 0 or a negative value skips the
                    // loop and becomes its own single factor, while input 1 yields no factors.
                    if (number!=1) primes.add(number);
                    StringBuilder r1=new StringBuilder(),r2=new StringBuilder();
                    int c=1;
                    boolean r1HasFactor=false,r2HasFactor=false;
                    // r1 merges runs of equal neighbours into one factor followed by
                    // HLib.getPowers of the count, and r2 lists every factor. For 2,2,3, r1 is 2,
                    // then getPowers("2"), then ·3, and r2 is 2·2·3; merging relies on the
                    // ascending order of primes.
                    for (int k=0;k<primes.size();k++){
                        if (k<primes.size()-1 && primes.get(k+1).equals(primes.get(k))){
                            c++;
                        }else {
                            if (r1HasFactor) r1.append("·");else r1HasFactor=true;
                            r1.append(primes.get(k));
                            if (c>1){
                                r1.append(HLib.getPowers(Integer.toString(c)));

                            }
                            c=1;
                        }
                        if (r2HasFactor) r2.append("·");else r2HasFactor=true;
                        r2.append(primes.get(k));

                    }



                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Drops this result if a newer calculate call has replaced token since
                            // this run started.
                            if (token!=runToken) return;

                            LinearLayout v2=findViewById(R.id.result);
                            v2.removeAllViews();
                            // One row per (dividend, divisor) pair plus a final row showing 1
                            // beside r1. For 12 that gives 12|2, 6|2, 3|3 and 1|r1; input 1 shows
                            // only the final row.
                            for (int i2=0;i2<steps.size()/2+1;i2++){
                                LinearLayout v=new LinearLayout(Main.this);
                                v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                                v.setOrientation(LinearLayout.HORIZONTAL);
                                TextView t=new TextView(Main.this);
                                t.setTextColor(Color.BLACK);
                                if (i2==steps.size()/2){
                                    t.setText("1");
                                }else {
                                    t.setText(steps.get(i2*2).toString());

                                }
                                // Left column weight 1 against 2.5 for the right, with a 4-pixel
                                // black bar between them.
                                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT);
                                lp.weight=1;
                                t.setLayoutParams(lp);
                                t.setTextSize(TypedValue.COMPLEX_UNIT_SP,16f);
                                v.addView(t);
                                t=new TextView(Main.this);
                                View vv=new View(Main.this);
                                vv.setLayoutParams(new LinearLayout.LayoutParams(4,LinearLayout.LayoutParams.MATCH_PARENT));
                                vv.setBackgroundColor(Color.BLACK);
                                v.addView(vv);
                                t.setTextColor(Color.BLACK);
                                if (i2==steps.size()/2){
                                    t.setText(r1.toString());

                                }else {
                                    t.setText(steps.get(i2*2+1).toString());

                                }
                                lp=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT);
                                lp.weight=2.5f;
                                t.setLayoutParams(lp);
                                t.setTextSize(TypedValue.COMPLEX_UNIT_SP,16f);
                                v.addView(t);

                                v2.addView(v);

                            }
                            ((TextView)findViewById(R.id.r1)).setText(r1);
                            ((TextView)findViewById(R.id.r2)).setText(r2);

                        }
                    });
                } catch (Exception e) {
                    // On any failure the table is cleared and r1 shows the error string; this is
                    // guarded by the same token check.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (token!=runToken) return;
                            ((LinearLayout)findViewById(R.id.result)).removeAllViews();
                            ((TextView)findViewById(R.id.r1)).setText(R.string.error);
                            ((TextView)findViewById(R.id.r2)).setText("");
                        }
                    });
                }
            }
        }).start();
    }
    /**
     * Writes the pro flag under the same preferences file and key that load reads.
     */
    void save(){
        SharedPreferences.Editor edit=getSharedPreferences("data",0).edit();
        edit.putBoolean("hasPro",HLib.hasProVersion);
        edit.apply();
    }
    void load(){

        SharedPreferences sp=getSharedPreferences("data",0);


        HLib.hasProVersion=sp.getBoolean("hasPro",false);
    }



    /**
     * Does nothing if pro is already owned; otherwise starts a purchase of the SKU at index 0
     * through mLib.iapHandler.
     */
    void upgradeToPro(){
        if (HLib.hasProVersion) return;
        mLib.iapHandler.purchase(this, mLib.iapHandler.getSKU(0));
    }

    private void otherApps(){
        changeFragment(new otherApps());
        // Repeats the back flag that changeFragment already sets.
        back=true;
    }

    /**
     * Offers plain-text sharing through a chooser; any exception, such as no matching activity, is
     * ignored.
     */
    private void share() {
        try{
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Prime factorization calculator for Android");
            sendIntent.putExtra(Intent.EXTRA_TEXT,"Let me recommend you this application\n\nhttps://www.vendor.example/link?l=pf_a");
            startActivity(Intent.createChooser(sendIntent, "Choose sharing method"));
        }catch (Exception e){

        }
    }
    private void changeFragment(Fragment f) {
        back=true;
        try {
            // The home layout sits in container as a plain view, not a fragment, so it must be
            // removed by hand before the fragment goes in; loadHome does the reverse.
            container.removeAllViews();
            f.setArguments(new Bundle());
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Tags the fragment with its class name.
            ft.replace(R.id.container, f, f.getClass().getName());
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
        } catch (Exception e) {
        }
    }
}

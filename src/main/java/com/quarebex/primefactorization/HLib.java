package com.quarebex.primefactorization;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app's link to the store, the vendor and analytics. Main creates it and calls setup() once its
 * views are in place.
 */
public class HLib {
    /**
     * Static, so it outlives Main; IAPHandler sets it and Main.save() keeps it.
     */
    static boolean hasProVersion=false;
    /**
     * Null until setup(), so LogFireBaseEvent throws if it is called earlier.
     */
    private static FirebaseAnalytics analytics;
    Main main;
    IAPHandler iapHandler;

    void setup(Main main){
        this.main=main;
        analytics=FirebaseAnalytics.getInstance(main);
        iapHandler=new IAPHandler(main);
    }

    void onDestroy(){
        iapHandler.endConnection();
    }
    // Nothing here pauses or resumes, and billing delivers its results to IAPHandler's listener.
    void onPause(){
    }
    void onResume(){
    }
    void onActivityResult(int requestCode, int resultCode, Intent data){
    }

    /**
     * Opens this app's store page in the store app, or on the web store when no app handles market
     * links.
     */
    void rateApp(){
        Intent goToMarket=new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+main.getPackageName()));
        // Each launch opens the store in a task of its own, and its page leaves no history behind.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            main.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // Goes through start(), so a device with neither app gets no error.
            start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+main.getPackageName())));
        }
    }
    void email(){
        start(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:info@vendor.example")));
    }
    void website(){
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example")));
    }
    // Like Main.share(), a missing app leaves the tap without effect.
    private void start(Intent i){
        try {
            main.startActivity(i);
        } catch (Exception e) {
        }
    }

    static void LogFireBaseEvent(String name){
        analytics.logEvent(name, new Bundle());
    }

    /** A plain GET; returns the reply's body. */
    static String makeWebServiceCall(String url) throws IOException {
        HttpURLConnection c=(HttpURLConnection) new URL(url).openConnection();
        // getInputStream throws IOException on an HTTP error status, so only a success body is
        // returned.
        try (InputStream in=c.getInputStream()) {
            ByteArrayOutputStream out=new ByteArrayOutputStream();
            byte[] b=new byte[4096];
            int n;
            while ((n=in.read(b))!=-1) out.write(b,0,n);
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    /** The digits of an exponent as superscript digits, so "12" gives "¹²". */
    static String getPowers(String digits){
        StringBuilder r=new StringBuilder();
        // Only '0' to '9' are allowed; any other character throws StringIndexOutOfBoundsException.
        for (char c:digits.toCharArray()) r.append("⁰¹²³⁴⁵⁶⁷⁸⁹".charAt(c-'0'));
        return r.toString();
    }
}

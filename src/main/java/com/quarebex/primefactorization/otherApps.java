/*
 * Shows a list of other apps fetched from a web service whenever the fragment starts. onStart
 * requests a string on a background thread, splits it on "$$" into entries and clears the list
 * container on the UI thread. addApp then runs on that same worker thread for each entry,
 * downloads its icon there and posts the finished row to the UI thread. Tapping a row opens the
 * app's store page.
 */
package com.quarebex.primefactorization;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class otherApps extends Fragment {
    /**
     * Root view kept from onCreateView.
     */
    View rootView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.fragment_other_apps, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        HLib.LogFireBaseEvent("other_apps");
        // Runs on every start, so returning to the fragment refetches the list; the clearing step
        // below prevents duplicate rows.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String s=HLib.makeWebServiceCall("https://www.vendor.example/php/other-apps?origin=pf&store=android");
                    // A response of two characters or fewer is treated as empty and leaves the
                    // list unchanged.
                    if (s.length()>2) {
                        String[] apps = s.split("\\$\\$");
                        if (getActivity() == null) return;
                        // This clear is posted before any addView from addApp, and the UI thread
                        // runs posts in order, so old rows are gone before new ones arrive.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    LinearLayout find = getActivity().findViewById(R.id.otherappscontainer);
                                    if (find !=null)
                                        find.removeAllViews();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        for (String x:apps){
                            addApp(x);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Expects an entry of the form title##iconUrl##packageName and skips any entry with another
     * number of parts. It runs on the worker thread, so the icon download blocks only that thread;
     * a failed download leaves the image empty, but the row is still added.
     */
    private void addApp(final String s) {
        if (getActivity() == null) return;
        String[] v=s.split("##");
        if (v.length==3){
            final String title=v[0];
            final String url=v[1];
            final String packageName=v[2];
            // The container is passed only to supply layout parameters; the row is attached later
            // on the UI thread.
            final View cont = LayoutInflater.from(getContext()).inflate(R.layout.otherapps, getActivity().findViewById(R.id.otherappscontainer), false);
            ImageView image = cont.findViewById(R.id.mImage);

            try {
                URL url1 = new URL(url);
                InputStream in = url1.openConnection().getInputStream();
                Bitmap bmp = BitmapFactory.decodeStream(in);
                in.close();
                image.setImageBitmap(bmp);
            } catch (Exception e) {
            }
            TextView text = cont.findViewById(R.id.mText);
            text.setText(title);
            cont.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse("market://details?id=" + packageName);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    // Tries the store app's URI first; if no activity handles it, opens the
                    // store's web page, and a failure there is ignored.
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="  + packageName)));
                        } catch (Exception e2) {
                        }
                    }
                }
            });

            // Views may only be added on the UI thread; if the container or activity is gone, the
            // row is dropped silently.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        LinearLayout find = getActivity().findViewById(R.id.otherappscontainer);
                        if (find!=null){
                        find.addView(cont);
                        }
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

}

/*
 * Looks up a vehicle registration record by posting a lookup form to a remote page, using the
 * session cookie, captcha answer, request token and registration number passed in the launching
 * Intent. It scrapes fixed positions in the returned HTML tables, shows the values as colored HTML
 * text and merges them into a Firebase Realtime Database node keyed by the vehicle number.
 * onCreate reads the extras and starts GetVehicleDetails. That task shows a blocking progress
 * dialog, posts the form on a worker thread, then moves to the UI thread to either toast an error
 * and close or call setUi, which fills the shared childUpdates map and the TextView. The share
 * button sends whatever the TextView holds at click time, and a native ad loads independently into
 * its own container.
 */
package com.evlavik.klvehicle;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ScrollingDetails extends AppCompatActivity {
    /**
     * Filled from Intent extras in onCreate before the task starts and read by doInBackground on
     * the worker thread; cookie is reassigned to its trimmed form there.
     */
    String cookie, captcha, vehicle_num, token;
    ProgressDialog mProgressDialog;
    String TAG = this.getClass().getSimpleName();
    private DatabaseReference mDatabase;
    TextView tv;
    Toolbar toolbar;
    private NativeAd nativeAd;
    private LinearLayout adView;
    private LinearLayout nativeAdContainer;

    /**
     * Collects every scraped value for one database write: the vehicle number mapped to itself
     * plus fixed field-name keys. Created once per activity and passed whole to updateChildren in
     * setUi.
     */
    Map<String, Object> childUpdates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling_details);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("Vehicle Details");
        // Root of all writes; setUi stores each record under data/<vehicle number>.
        mDatabase = FirebaseDatabase.getInstance().getReference().child("data");
        childUpdates = new HashMap<>();
        tv = findViewById(R.id.textView2);
        // Starts the ad request before the lookup; the two run independently, so a failed or slow
        // ad never delays the details.
        showNativeAd();
        Intent i = getIntent();

        cookie = i.getStringExtra("cookie");
        captcha = i.getStringExtra("captcha");
        vehicle_num = i.getStringExtra("vehicle_num");
        token = i.getStringExtra("r_token");

        // Must come after the extras are read, because the task's background step uses cookie,
        // captcha, vehicle_num and token directly.
        new GetVehicleDetails(getApplicationContext()).execute();

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            Intent intent;

            @Override
            public void onClick(View view) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The footer is appended straight after the current text, so before setUi has run
                // the shared text is whatever the layout's TextView initially holds.
                intent.putExtra(Intent.EXTRA_TEXT, tv.getText().toString() + "Shared Using KL Vehicle Details\nDownload it from \nhttps://play.google.com/store/apps/details?id=com.evlavik.klvehicle");
                // Wrapping in a chooser makes the system ask which app to share with each time
                // instead of using a default.
                intent = Intent.createChooser(intent, "Share Vehicle Details");
                startActivity(intent);
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void showNativeAd() {


        // The listener is attached before loadAd so no callback is missed; every callback arrives
        // later on the UI thread.
        nativeAd = new NativeAd(this, "YOUR_PLACEMENT_ID");
        nativeAd.setAdListener(new AdListener() {
            // An ad error leaves the container empty; nothing else on the screen depends on the
            // ad.
            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Inflate Native Ad into Container
                nativeAdContainer = findViewById(R.id.native_ad_container);
                LayoutInflater inflater = LayoutInflater.from(ScrollingDetails.this);
                // Inflated with attachToRoot false so the container supplies the layout params,
                // then added explicitly on the next line.
                adView = (LinearLayout) inflater.inflate(R.layout.native_ad_layout, nativeAdContainer, false);
                nativeAdContainer.addView(adView);

                // Create native UI using the ad metadata.
                ImageView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
                TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
                MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
                TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
                TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
                Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

                // Set the Text.
                nativeAdTitle.setText(nativeAd.getAdTitle());
                nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                nativeAdBody.setText(nativeAd.getAdBody());
                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

                // Download and display the ad icon.
                NativeAd.Image adIcon = nativeAd.getAdIcon();
                NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

                // Display the ad media.
                nativeAdMedia.setNativeAd(nativeAd);

                // Add the Ad Choices icon
                LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
                AdChoicesView adChoicesView = new AdChoicesView(ScrollingDetails.this, nativeAd, true);
                adChoicesContainer.addView(adChoicesView);

                // Register the Title and CTA button to listen for clicks.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(nativeAdTitle);
                clickableViews.add(nativeAdCallToAction);
                // Only the title and call-to-action views react to clicks; the rest of the
                // container only counts for impressions.
                nativeAd.registerViewForInteraction(nativeAdContainer, clickableViews);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        nativeAd.loadAd();
    }

    /**
     * Expects the page's second table. It needs a tbody and at least 14 rows, reads rows 3, 5, 9
     * and 13, and reads row 1 of each nested table. A missing tbody gives a null, and a short list
     * makes get(n) throw IndexOutOfBoundsException; either exception is thrown on the UI thread
     * with nothing here catching it.
     */
    private void setUi(Element table) {
        //Now parse UI only
        //Get Tbody element
        Element tbody1 = table.select("tbody").first();

        //Pick required Tr from tbody
        Element tr3 = tbody1.select("tr").get(3);
        // select searches all descendants, so these indexes count rows of nested tables too, in
        // document order; each call reruns the query over tbody1.
        Element tr5 = tbody1.select("tr").get(5);
        Element tr9 = tbody1.select("tr").get(9);
        Element tr13 = tbody1.select("tr").get(13);


        //In tr3
        Element tr3_td3 = tr3.select("td").get(3);
        // html() returns the inner HTML of every matched element joined together. This string
        // becomes both a map entry and the database child path used at the end, so Firebase
        // rejects it if it contains characters not allowed in keys (., #, $, [ or ]).
        String vehicle_Number = tr3_td3.select("font").select("strong").html().toString();
        childUpdates.put(vehicle_Number, vehicle_Number);

        Element tr3_td4 = tr3.select("td").get(4);
        tr3_td4.select("font").html().toString();

        //In tr5
        //Get table directly from tr5 ,td0, table0, tbody0, tr1
        Element tr5_td0_table0_tbody0_tr1 = tr5.select("td").select("table").select("tr").get(1);

        // Values keep their inner HTML, so any markup inside a cell is interpreted by
        // Html.fromHtml when displayed.
        String owner_name = tr5_td0_table0_tbody0_tr1.select("td").get(0).select("div").html().toString();
        String owner_with_effectFrom = tr5_td0_table0_tbody0_tr1.select("td").get(1).html().toString();
        String owner_guardian = tr5_td0_table0_tbody0_tr1.select("td").get(2).select("div").html().toString();
        String owner_address = tr5_td0_table0_tbody0_tr1.select("td").get(3).select("div").html().toString();
        String owner_dealer = tr5_td0_table0_tbody0_tr1.select("td").get(4).select("div").html().toString();

        childUpdates.put("owner_name", owner_name);
        childUpdates.put("owner_with_effectFrom", owner_with_effectFrom);
        childUpdates.put("owner_guardian", owner_guardian);
        childUpdates.put("owner_address", owner_address);
        childUpdates.put("owner_dealer", owner_dealer);

        //In tr9
        Element tr9_td0_table0_tbody0_tr1 = tr9.select("td").select("table").select("tr").get(1);
        String tax_TaxLicenseNo = tr9_td0_table0_tbody0_tr1.select("td").get(0).select("div").html().toString();
        String tax_TaxPaidOn = tr9_td0_table0_tbody0_tr1.select("td").get(1).select("div").html().toString();
        String tax_TaxPaidFrom = tr9_td0_table0_tbody0_tr1.select("td").get(2).select("div").html().toString();
        String tax_TaxPaidTO = tr9_td0_table0_tbody0_tr1.select("td").get(3).select("div").html().toString();
        String tax_TaxAmount = tr9_td0_table0_tbody0_tr1.select("td").get(4).select("div").html().toString();
        String tax_TaxPaidOffice = tr9_td0_table0_tbody0_tr1.select("td").get(5).select("div").html().toString();
        String tax_CESSAmountPaid = tr9_td0_table0_tbody0_tr1.select("td").get(6).select("div").html().toString();
        String tax_CESSPaidDate = tr9_td0_table0_tbody0_tr1.select("td").get(7).select("div").html().toString();

        childUpdates.put("tax_TaxLicenseNo", tax_TaxLicenseNo);
        childUpdates.put("tax_TaxPaidOn", tax_TaxPaidOn);
        childUpdates.put("tax_TaxPaidFrom", tax_TaxPaidFrom);
        childUpdates.put("tax_TaxPaidTO", tax_TaxPaidTO);
        childUpdates.put("tax_TaxAmount", tax_TaxAmount);
        childUpdates.put("tax_TaxPaidOffice", tax_TaxPaidOffice);
        childUpdates.put("tax_CESSAmountPaid", tax_CESSAmountPaid);
        childUpdates.put("tax_CESSPaidDate", tax_CESSPaidDate);

        //In tr13
        Element tr13_td0_table0_tbody0_tr1 = tr13.select("td").select("table").select("tr").get(1);
        String othr_category = tr13_td0_table0_tbody0_tr1.select("td").get(0).select("div").html().toString();
        String othr_vehicleClass = tr13_td0_table0_tbody0_tr1.select("td").get(1).select("div").html().toString();
        // Maker name and class are read from the td itself rather than a nested div, because those
        // cells are read without a div layer.
        String othr_makerName = tr13_td0_table0_tbody0_tr1.select("td").get(2).html().toString();
        String othr_makerClass = tr13_td0_table0_tbody0_tr1.select("td").get(3).html().toString();
        String othr_cc = tr13_td0_table0_tbody0_tr1.select("td").get(4).select("div").html().toString();
        String othr_bhp = tr13_td0_table0_tbody0_tr1.select("td").get(5).select("div").html().toString();
        String othr_body = tr13_td0_table0_tbody0_tr1.select("td").get(6).select("div").html().toString();
        String othr_cylinder = tr13_td0_table0_tbody0_tr1.select("td").get(7).select("div").html().toString();

        childUpdates.put("othr_category", othr_category);
        childUpdates.put("othr_vehicleClass", othr_vehicleClass);
        childUpdates.put("othr_makerName", othr_makerName);
        childUpdates.put("othr_makerClass", othr_makerClass);
        childUpdates.put("othr_cc", othr_cc);
        childUpdates.put("othr_bhp", othr_bhp);
        childUpdates.put("othr_body", othr_body);
        childUpdates.put("othr_cylinder", othr_cylinder);


        // Labels use one color and values use black; fromHtml turns each br into a line break and
        // decodes entities carried over from the scraped cells.
        tv.setText(Html.fromHtml("<font color=#cc0029>Vehicle Owner<br></font>" +
                        owner_name +
                        "<br><br><font color=#cc0029>Vehicle Number<br></font>" +
                        vehicle_Number +
                        "<br><br><font color=#cc0029>Maker Name</font><br><font color=#000>" +
                        othr_makerName +
                        "</font><br><br><font color=#cc0029>Maker Class</font><br><font color=#000>" +
                        othr_makerClass +
                        "</font><br><br><font color=#cc0029>Vehicle Class</font><br><font color=#000>" +
                        othr_vehicleClass +
                        "</font><br><br><font color=#cc0029>Body Type</font><br><font color=#000>" +
                        othr_body +
                        "</font><br><br><font color=#cc0029>Owns From</font><br><font color=#000>" +
                        owner_with_effectFrom +
                        "</font><br><br><font color=#cc0029>Guardian</font><br><font color=#000>" +
                        owner_guardian +
                        "</font><br><br><font color=#cc0029>Address</font><br><font color=#000>" +
                        owner_address +
                        "</font><br><br><font color=#cc0029>Dealer</font><br><font color=#000>" +
                        owner_dealer +
                        "</font><br><br><font color=#cc0029>TaxLicenseNo</font><br><font color=#000>" +
                        tax_TaxLicenseNo +
                        "</font><br><br><font color=#cc0029>Tax Paid On</font><br><font color=#000>" +
                        tax_TaxPaidOn +
                        "</font><br><br><font color=#cc0029>Tax Paid From</font><br><font color=#000>" +
                        tax_TaxPaidFrom +
                        "</font><br><br><font color=#cc0029>Tax Paid TO</font><br><font color=#000>" +
                        tax_TaxPaidTO +
                        "</font><br><br><font color=#cc0029>Tax Amount</font><br><font color=#000>" +
                        tax_TaxAmount +
                        "</font><br><br><font color=#cc0029>Tax Paid Office</font><br><font color=#000>" +
                        tax_TaxPaidOffice +
                        "</font><br><br><font color=#cc0029>CESS Amount Paid</font><br><font color=#000>" +
                        tax_CESSAmountPaid +
                        "</font><br><br><font color=#cc0029>CESS Paid Date</font><br><font color=#000>" +
                        tax_CESSPaidDate +
                        "</font><br><br><font color=#cc0029>Category </font><br><font color=#000>" +
                        othr_category +
                        "</font><br><br><font color=#cc0029>CC</font><br><font color=#000>" +
                        othr_cc +
                        "</font><br><br><font color=#cc0029>BHP</font><br><font color=#000>" +
                        othr_bhp +
                        "</font><br><br><font color=#cc0029>Cylinder</font><br><font color=#000>" +
                        othr_cylinder +
                        "</font><br><br><font color=#cc0029>"
        ));
        // updateChildren merges: only the keys in childUpdates are overwritten and any other
        // children already under that vehicle's node stay.
        mDatabase.child(vehicle_Number).updateChildren(childUpdates);
    }

    /**
     * Called only from Runnables posted with runOnUiThread, so the toast is always created on the
     * main thread.
     */
    public void showToast(String toast) {
        Toast.makeText(this, toast, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Mirrors any later title change into the support action bar installed in onCreate.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        getSupportActionBar().setTitle(title);
    }

    /**
     * Non-static inner class, so it reads and writes the activity's fields and calls setUi,
     * showToast and finish directly.
     */
    private class GetVehicleDetails extends AsyncTask<Void, Void, Void> {
        Context context;

        private GetVehicleDetails(Context context) {
            // Keeps the application context rather than the activity.
            this.context = context.getApplicationContext();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by the user; it stays until onPostExecute closes it
            // after the background work returns.
            mProgressDialog = new ProgressDialog(ScrollingDetails.this);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A "registration.url" system property, when set, replaces the built-in address;
                // the same value is also sent as the referrer.
                String url = System.getProperty("registration.url", "https://smartweb.keralamvd.gov.in/kmvdnew/services/registration/registrationnew.php");

                // Whitespace is trimmed before the value goes out as a raw Cookie header.
                // cookie must be non-null here. A missing "cookie" extra throws
                // NullPointerException, which the IOException handler does not catch.
                cookie = cookie.trim();
                // Form fields go in the POST body with an empty chassis field. Jsoup throws an
                // IOException on connection failures and, by default, on HTTP error statuses,
                // which lands in the handler below.
                final Document doc = Jsoup.connect(url)
                        .referrer(url)
                        .header("Cookie", cookie)
                        .data("r_token", token)
                        .data("regfield", vehicle_num)
                        .data("chsis", "")
                        .data("captcha", captcha)
                        .data("Submit", "Get")
                        .post();
                // The serialized page is searched for the server's known error messages before any
                // table is parsed.
                final String page = doc.toString();

                // View updates and finish must happen on the main thread, so the outcome is
                // decided inside a Runnable posted there.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Checks run in order and the first matching message wins; each error
                        // branch toasts and closes the activity, returning to the previous screen.
                        if (page.contains("Enter the Characters Shown!!!")) {
                            showToast("Invalid Captcha");
                            finish();
                        } else if (page.contains("The RC of the vehicle is not issued by authority... Please Contact Your Concerned RT0 !!!!")) {

                            showToast("Invalid Register Number");
                            finish();
                        } else if (page.contains("The RC of the vehicle is not issued by authority... Please Contact Your Concerned RT0 !!!!")) {
                            showToast("Please Retry");
                            finish();
                        } else {
                            // Index 1 is the second table element anywhere in the document, nested
                            // tables included.
                            Element detailsTable = doc.select("table").get(1);
                            setUi(detailsTable);
                        }

                    }
                });


            } catch (final IOException e) {
                // Covers network and HTTP failures: the toast is posted to the UI thread and the
                // activity is closed.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    public void run() {
                        showToast("Please Retry");
                    }
                });
                finish();
            }
            // Both the success path and the IOException path reach this return, so onPostExecute
            // runs in either case.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Removes the blocking dialog once the background step returns; the posted UI Runnable
            // may run before or after this.
            mProgressDialog.dismiss();
        }
    }
}

/*
 * Displays the outcome of one or more ConvertProcess objects passed in an Intent built by
 * createIntent. onCreate sets up the list, then showResults reads the processes and counts them by
 * status. With exactly one result it shows a single-result panel; with several it shows a list
 * adapter and a summary text. Play and share actions go through openResult and shareResult, and a
 * banner ad is loaded afterwards. The adView field is shared by loadBannerAd, its listener and the
 * lifecycle hooks, which act on it only while it is non-null.
 */
package com.galvolix.fmpegmediaconverter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvolix.fmpegmediaconverter.service.MultiConvertService;
import com.galvolix.musicplayerdialog.MusicPlayerDialog;
import com.galvolix.videoplayer.player.VideoPlayer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import media.converter.base.R;
import media.converter.base.adapter.ResultsAdapter;
import media.converter.base.model.ConvertProcess;
import media.converter.base.tracking.Tracker;
import media.converter.base.util.AdHelper;
import media.converter.base.util.Utils;
import media.converter.base.util.ViewClickListener;
import media.file.util.mime.MimeUtils;

public class ConvertResultsActivity extends BaseActivity{

    /**
     * Stays null until loadBannerAd creates a view, and goes back to null when that ad fails to
     * load.
     */
    private AdView adView;
    /**
     * Assigned in onCreate before showResults runs, because the multi-result branch sets its
     * adapter.
     */
    private RecyclerView recyclerView;
    /**
     * Returns without creating a view when no ad unit id is found or Utils.canShowAds refuses,
     * leaving adView null.
     */
    private void loadBannerAd(){
        String bannerAdId = getIntent().getStringExtra("banner_ad_id");
        if(MultiConvertService.isRunning()){
            // While the service is running, its extra takes priority over the intent extra. If the
            // service gives an empty value, the next check falls back to the intent.
            bannerAdId=(String) MultiConvertService.getExtra("banner_ad_id");
        }
        if (TextUtils.isEmpty(bannerAdId)) {
            bannerAdId = getIntent().getStringExtra("banner_ad_id");
        }
        if(TextUtils.isEmpty(bannerAdId)|| !Utils.canShowAds(this)){
            return ;
        }
        this.adView=new AdView(this);
        // The failure callback destroys this captured reference, so it acts on the view created
        // here rather than on whatever the field holds when the callback runs.
        AdView view = this.adView;
        this.adView.setAdUnitId(bannerAdId);
        this.adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity=Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        FrameLayout frameLayout=findViewById(R.id.banner_parent);
        // Clearing the container first keeps a repeated call from stacking a second ad view.
        frameLayout.removeAllViews();
        frameLayout.addView(adView,params);
        AdHelper.loadAd(this.adView, new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Nulling the field makes onAdLoaded and the lifecycle hooks ignore this view, so it
                // is destroyed here. The view itself stays in the container.
                view.destroy();
                adView =null;
            }

            @Override
            public void onAdLoaded() {
                // Guards against a failure callback having already cleared the field.
                if(null!=adView){
                    adView.setVisibility(View.VISIBLE);
                }
            }
        });

    }


    /**
     * The extra keys here must match the ones read back in showResults and loadBannerAd.
     */
    public static Intent createIntent(Context context, ConvertProcess[] processes, String bannerAdId){
        return new Intent(context, ConvertResultsActivity.class)
                .putExtra("ff_processes", processes)
                .putExtra("banner_ad_id", bannerAdId);
    }
    /**
     * Finishes the activity at once when the extra is missing or empty, or when no element is a
     * ConvertProcess.
     */
    private void showResults() {
        Parcelable[] processes = getIntent().getParcelableArrayExtra("ff_processes");
        if (processes==null || processes.length==0 ) {
            finish();
            return;
        }
        // Any status other than SUCCESS or CANCEL is counted as failed. For example, statuses
        // SUCCESS, CANCEL and one other give 1, 1 and 1.
        int successCnt = 0, canceledCnt=0, failedCnt=0;
        List<ConvertProcess> results = new ArrayList<>();
        for (Parcelable process : processes) {
            // Elements that are not ConvertProcess are skipped. They are neither listed nor
            // counted.
            try {
                ConvertProcess result = (ConvertProcess) process;
                results.add(result);
                if (result.status== ConvertProcess.Status.SUCCESS) {
                    successCnt++;
                } else if (result.status== ConvertProcess.Status.CANCEL) {
                    canceledCnt++;
                } else {
                    failedCnt++;
                }
            } catch (ClassCastException ignored) {

            }
        }

        if(results.isEmpty()){
            finish();
            return;
        }

        // Exactly one valid result uses the single-process panel; two or more use the list and
        // summary.
        if(results.size()==1){
            findViewById(R.id.single_process_content).setVisibility(View.VISIBLE);
            findViewById(R.id.multi_process_content).setVisibility(View.INVISIBLE);
            final ConvertProcess result=results.get(0);
            // Only a successful result offers play and share. Otherwise only a close button is
            // shown.
            if(result.status== ConvertProcess.Status.SUCCESS){
                findViewById(R.id.single_success_options).setVisibility(View.VISIBLE);
                findViewById(R.id.single_btn_close).setVisibility(View.INVISIBLE);
                ((TextView)findViewById(R.id.single_process_title)).setText(R.string.fmc_single_process_result_process_completed);
                findViewById(R.id.single_btn_play).setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        openResult(result.outputPath);
                    }
                });

                findViewById(R.id.single_btn_share).setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        shareResult(result.outputPath);
                    }
                });
            }else{
                findViewById(R.id.single_success_options).setVisibility(View.INVISIBLE);
                findViewById(R.id.single_btn_close).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.single_process_title)).setText(result.status== ConvertProcess.Status.CANCEL?R.string.fmc_single_process_result_process_canceled:R.string.fmc_single_process_result_process_failed);
                findViewById(R.id.single_btn_close).setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        finish();
                    }
                });
            }
        }else{
            findViewById(R.id.single_process_content).setVisibility(View.INVISIBLE);
            findViewById(R.id.multi_process_content).setVisibility(View.VISIBLE);
            ResultsAdapter adapter = new ResultsAdapter(results);
            adapter.setOnResultActionListener(new ResultsAdapter.OnResultActionListener() {
                @Override
                public void onShare(ConvertProcess result) {
                    shareResult(result.outputPath);
                }

                @Override
                public void onOpen(ConvertProcess result) {
                    openResult(result.outputPath);
                }
            });
            recyclerView.setAdapter(adapter);

            // Only non-zero categories are added, each as a plural string followed by a space. For
            // example, 2 successes and 0 others give the success text plus a space, and trim
            // removes the trailing space.
            StringBuilder builder=new StringBuilder();
            if(successCnt>0){
                builder.append(
                        getResources().getQuantityString(
                                R.plurals.fmc_results_success,
                                successCnt,
                                successCnt
                        )
                ).append(" ");
            }
            if(canceledCnt>0){
                builder.append(
                        getResources().getQuantityString(
                                R.plurals.fmc_results_cancel,
                                canceledCnt,
                                canceledCnt
                        )
                ).append(" ");
            }
            if(failedCnt>0){
                builder.append(
                        getResources().getQuantityString(
                                R.plurals.fmc_results_fail,
                                failedCnt,
                                failedCnt
                        )
                );
            }

            ((TextView)findViewById(R.id.report)).setText(builder.toString().trim());
        }

        // Posting defers the ad load until after the current main-thread work, including the rest
        // of onCreate, has finished.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadBannerAd();
            }
        });
    }

    /**
     * When Utils returns no intent or no app can handle it, a short toast centered on screen is
     * shown instead of the chooser.
     */
    private void shareResult(String filePath){
        Intent intent= Utils.createShareIntent(this,filePath);
        if(intent!=null && intent.resolveActivity(getPackageManager())!=null){
            startActivity(Intent.createChooser(intent,getString(R.string.fmc_share_using)));
        }else{
            Toast toast=Toast.makeText(getApplicationContext(),this.getString(R.string.fmc_unable_share),Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
        }
    }

    /**
     * The MIME type is recorded with Tracker before the file is opened.
     */
    private void openResult(String path){
        Tracker.setValue("MimeType", MimeUtils.getMimeType(path));

        int mediaType= MimeUtils.getMediaType(path);

        // Media type 2 opens the audio dialog and type 3 goes to VideoPlayer.play. Any other value
        // uses the generic open intent from Utils.
        if(mediaType==2){//AUDIO
            MusicPlayerDialog.show(this,path);
        }else if(mediaType==3){
            VideoPlayer.play(this,path,path);
        }else{
            this.startActivity(Utils.createOpenIntent(this,path));
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convert_results);

        // The list must be configured before showResults, which may attach an adapter to it.
        setToolbarTitle(getString(R.string.fmc_multi_done));

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        showResults();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fmc_multi_results_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The done menu item closes the screen. Other items fall through to the base class.
        if(item.getItemId()==R.id.done){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The ad view is paused and resumed with the activity, only when one exists and has not
        // failed.
        if(null!=adView){
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(null!=adView){
            adView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the ad view if it is still held. A view that failed to load was already
        // destroyed in its listener.
        if(null!=adView){
            adView.destroy();
        }
    }
}

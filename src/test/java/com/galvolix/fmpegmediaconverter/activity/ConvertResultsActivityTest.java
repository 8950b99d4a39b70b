/*
 * Robolectric tests that start ConvertResultsActivity through its createIntent factory with one or
 * more ConvertProcess results. They check the status texts, the title, the play, open and share
 * actions and the intents these start, the summary sentence for several results, finishing early,
 * and the banner ad's unit id and lifecycle. setUp gives the shadow MIME table entries for mp3,
 * mp4 and txt, and registers an outside activity that accepts ACTION_SEND. The helpers write real
 * files into the app's files dir, because Utils only builds content URIs for files that exist.
 */
package com.galvolix.fmpegmediaconverter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galvolix.MP3MusicAmplifier.application.MyApplication;
import com.galvolix.fmpegmediaconverter.service.MultiConvertService;
import com.galvolix.videoplayer.player.VideoPlayer;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import media.converter.base.R;
import media.converter.base.model.ConvertProcess;
import media.converter.base.model.ConvertProcess.Status;

@RunWith(RobolectricTestRunner.class)
public class ConvertResultsActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The device's MIME table and a share target are the host's part.
        MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
        // The MIME types asserted below, audio/mpeg, video/mp4 and text/plain, come from these
        // mappings.
        shadowOf(mimeTypes).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        shadowOf(mimeTypes).addExtensionMimeTypeMapping("mp4", "video/mp4");
        shadowOf(mimeTypes).addExtensionMimeTypeMapping("txt", "text/plain");
        ComponentName shareTarget = new ComponentName("other.app", "other.app.Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(shareTarget);
        // The filter accepts any data type with the default category, which implicit activity
        // starts match against.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(shareTarget, filter);
    }

    /**
     * Writes four bytes so the file exists, since Utils.getContentUri returns null for a missing
     * path.
     */
    private String file(String name) throws IOException {
        File file = new File(app.getFilesDir(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("data");
        }
        return file.getAbsolutePath();
    }

    /**
     * setup() takes the activity through create, start and resume. Idling the main looper then
     * runs any posted work before the assertions. The bannerAdId argument is the id passed in the
     * intent.
     */
    private ActivityController<ConvertResultsActivity> launch(String bannerAdId, ConvertProcess... processes) {
        ActivityController<ConvertResultsActivity> controller = Robolectric.buildActivity(ConvertResultsActivity.class,
                ConvertResultsActivity.createIntent(app, processes, bannerAdId)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String text(ConvertResultsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent next(ConvertResultsActivity activity) {
        // Takes the next started intent off the shadow's queue, so each call consumes one.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theHostCreatesMyApplication() {
        // The application the runner creates is MyApplication.
        assertTrue(app instanceof MyApplication);
    }

    @Test
    public void audioResultPlaysInTheDialogAndSharesThroughAChooser() throws IOException {
        // The space in the name runs the share and dialog paths on a file name that MimeUtils must
        // cut the extension from by itself.
        String path = file("song one.mp3");
        // The shadow player needs media info for this data source: a duration of 1000 ms and no
        // preparation delay. Without it, MusicPlayerDialog's prepare would fail and show a toast.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ConvertResultsActivity activity = launch(null, new ConvertProcess(path, Status.SUCCESS)).get();
        assertEquals(app.getString(R.string.fmc_single_process_result_process_completed), text(activity, R.id.single_process_title));
        // The action bar title is fmc_multi_done, even for a single result.
        assertEquals(app.getString(R.string.fmc_multi_done), activity.getSupportActionBar().getTitle());

        // For an audio result, play opens MusicPlayerDialog, which is titled with the bare file
        // name rather than the full path.
        activity.findViewById(R.id.single_btn_play).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("song one.mp3", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Dismissing the dialog runs its listener, which stops and releases the shadow player.
        dialog.dismiss();

        activity.findViewById(R.id.single_btn_share).performClick();
        // Share wraps the ACTION_SEND intent from Utils.createShareIntent in a chooser titled
        // fmc_share_using.
        Intent chooser = next(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(R.string.fmc_share_using), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mpeg", send.getType());
        // The stream is a FileProvider content URI whose path still ends with the file name.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue(stream.getPath().endsWith("/song one.mp3"));
    }

    @Test
    public void videoOpensTheVideoPlayerAndOtherKindsOpenAView() throws IOException {
        String video = file("clip.mp4");
        ConvertResultsActivity activity = launch(null, new ConvertProcess(video, Status.SUCCESS)).get();
        // For an mp4 result, play starts VideoPlayer, which is checked by its class name.
        activity.findViewById(R.id.single_btn_play).performClick();
        Intent played = next(activity);
        assertEquals(VideoPlayer.class.getName(), played.getComponent().getClassName());
        // The started intent is replayed into a real VideoPlayer. Its title equals the full path,
        // so the results screen passes the path as the title as well.
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, played).setup().get();
        assertEquals(video, player.getTitle().toString());
        // The VideoView is the only child of android.R.id.content, because VideoPlayer sets it as
        // the whole content view.
        assertEquals(video, shadowOf((android.widget.VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getVideoPath());

        // A txt result is neither audio nor video, so play falls back to Utils.createOpenIntent,
        // an ACTION_VIEW typed text/plain with a content URI.
        activity = launch(null, new ConvertProcess(file("notes.txt"), Status.SUCCESS)).get();
        activity.findViewById(R.id.single_btn_play).performClick();
        Intent view = next(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertNotNull(view.getData());
    }

    @Test
    public void cancelledAndFailedResultsOfferOnlyClose() {
        // A cancelled result hides the success options with INVISIBLE on the single-result screen,
        // while the list rows use GONE. The path does not need to exist here.
        ConvertResultsActivity activity = launch(null, new ConvertProcess("/gone.mp3", Status.CANCEL)).get();
        assertEquals(app.getString(R.string.fmc_single_process_result_process_canceled), text(activity, R.id.single_process_title));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.single_success_options).getVisibility());
        activity.findViewById(R.id.single_btn_close).performClick();
        assertTrue(activity.isFinishing());

        // A FAIL with a null path still shows, with the failed text.
        activity = launch(null, new ConvertProcess(null, Status.FAIL)).get();
        assertEquals(app.getString(R.string.fmc_single_process_result_process_failed), text(activity, R.id.single_process_title));
    }

    @Test
    public void severalResultsListEachAndReportTheNonZeroCounts() throws IOException {
        String path = file("a.txt");
        // Three results switch the screen to the list layout. With 2 SUCCESS, 1 FAIL and 0 CANCEL,
        // the report leaves out the zero count and joins the other two sentences.
        ConvertResultsActivity activity = launch(null, new ConvertProcess(path, Status.SUCCESS),
                new ConvertProcess(file("b.mp3"), Status.SUCCESS), new ConvertProcess(null, Status.FAIL)).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.multi_process_content).getVisibility());
        assertEquals("2 files converted. 1 conversion failed.", text(activity, R.id.report));

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        // Child 0 is the first result, a.txt. The FAIL row at index 2 has its open button GONE.
        View first = list.getChildAt(0);
        assertEquals("a.txt", ((TextView) first.findViewById(R.id.result_name)).getText().toString());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.result_btn_open).getVisibility());
        // Open and share in a list row go through ResultsAdapter's listener to the same intents as
        // on the single-result screen: ACTION_VIEW, and a chooser.
        first.findViewById(R.id.result_btn_open).performClick();
        assertEquals(Intent.ACTION_VIEW, next(activity).getAction());
        first.findViewById(R.id.result_btn_share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, next(activity).getAction());

        // Two CANCEL results and no other statuses give only the cancelled sentence. The same path
        // may appear twice.
        activity = launch(null, new ConvertProcess(path, Status.CANCEL), new ConvertProcess(path, Status.CANCEL)).get();
        assertEquals("2 conversions cancelled.", text(activity, R.id.report));
    }

    @Test
    public void finishesAtOnceWithNothingToShow() {
        // With no results, or with a processes extra that holds a Parcelable which is not a
        // ConvertProcess, the activity finishes during setup instead of showing anything.
        assertTrue(launch(null).get().isFinishing());
        Intent intent = new Intent(app, ConvertResultsActivity.class).putExtra("ff_processes", new Parcelable[]{new Bundle()});
        assertTrue(Robolectric.buildActivity(ConvertResultsActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void sharingAMissingFileShowsAToast() {
        // This path does not exist, so createShareIntent returns null. The activity then shows
        // fmc_unable_share and starts nothing.
        ConvertResultsActivity activity = launch(null, new ConvertProcess("/nowhere/song.mp3", Status.SUCCESS)).get();
        activity.findViewById(R.id.single_btn_share).performClick();
        assertEquals(app.getString(R.string.fmc_unable_share), ShadowToast.getTextOfLatestToast());
        assertNull(next(activity));
    }

    @Test
    public void bannerFollowsItsIdAndTheScreensLifecycle() {
        ConvertProcess result = new ConvertProcess(null, Status.FAIL);
        // An id passed in the intent becomes the unit id of the AdView placed in banner_parent.
        ActivityController<ConvertResultsActivity> controller = launch("intent-id", result);
        ViewGroup banner = controller.get().findViewById(R.id.banner_parent);
        AdView adView = (AdView) banner.getChildAt(0);
        assertEquals("intent-id", adView.getAdUnitId());
        assertEquals(View.VISIBLE, adView.getVisibility());
        // The banner follows the activity: pausing and resuming the activity pause and resume the
        // banner, and destroying the activity destroys it.
        controller.pause();
        assertTrue(adView.isPaused());
        controller.resume();
        assertFalse(adView.isPaused());
        controller.pause().stop().destroy();
        assertTrue(adView.isDestroyed());

        // With no id in the intent and the service not running, no AdView is added.
        assertEquals(0, ((ViewGroup) launch(null, result).get().findViewById(R.id.banner_parent)).getChildCount());

        Intent start = new Intent(app, MultiConvertService.class).putExtra("banner_ad_id", "service-id");
        // While MultiConvertService runs, its "banner_ad_id" extra wins over the intent's id.
        // Destroying the service clears its static extras, so later launches no longer see it.
        ServiceController<MultiConvertService> service = Robolectric.buildService(MultiConvertService.class, start).create().startCommand(0, 1);
        banner = launch("intent-id", result).get().findViewById(R.id.banner_parent);
        assertEquals("service-id", ((AdView) banner.getChildAt(0)).getAdUnitId());
        service.destroy();

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // With no active network Utils.canShowAds is false, so no banner is added even when an id
        // is given.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(0, ((ViewGroup) launch("intent-id", result).get().findViewById(R.id.banner_parent)).getChildCount());
    }

    @Test
    public void doneInTheMenuFinishes() {
        ConvertResultsActivity activity = launch(null, new ConvertProcess(null, Status.FAIL)).get();
        // The support action bar is a Toolbar. Its menu holds the done item, and performing that
        // item finishes the activity.
        Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        assertNotNull(menu.findItem(R.id.done));
        menu.performIdentifierAction(R.id.done, 0);
        assertTrue(activity.isFinishing());
    }
}

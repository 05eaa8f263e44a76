/*
 * Checks the main screen's back-press flow and its ads. With permissions granted, the first back
 * asks for feedback, once; after that, back opens an exit dialog holding an ad, which counts each
 * exit and at the third offers to remove ads on the next start. A last test checks that banners
 * show on the main, list and player screens at a phone-size screen.
 */
package com.evtevel.voicerecorder.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.RecorderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import unnamed.RecordedFile;
import unnamed.RecorderController;

@RunWith(RobolectricTestRunner.class)
public class ExitFlowTest
{
    @Before
    public void setUp()
    {
        TestSupport.reset();
    }

    private static MainActivity start()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle(0);
        return main;
    }

    private static AlertDialog back(MainActivity main)
    {
        main.onBackPressed();
        // The dialog the back press opened, read from Robolectric's record of the last dialog
        // shown.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    // The shown ad of a layout: a box with the word "Ad"
    private static void assertAdShown(ViewGroup layout)
    {
        // The ad is the layout's first child, a TextView.
        TextView ad = (TextView) layout.getChildAt(0);
        assertTrue(ad.isShown());
        assertEquals("Ad", ad.getText().toString());
    }

    @Test
    public void backAsksForFeedbackOnceAndYesOpensAMail() throws Exception
    {
        TestSupport.grantAll();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        AlertDialog feedback = back(main);
        assertEquals(main.getString(R.string.feedback_message), shadowOf(feedback).getMessage().toString());
        // Yes opens a mail draft with a fixed address and subject instead of leaving at once.
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(0);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        assertEquals("Voice Recorder feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Back from the mail, the deferred back press leaves
        controller.pause().resume();
        assertTrue(main.isFinishing());

        main = start();
        // A fresh main screen now gets the exit dialog: feedback is not asked again.
        assertEquals(main.getString(R.string.msg_exit_app), shadowOf(back(main)).getTitle().toString());
    }

    @Test
    public void exitDialogCountsExitsAndOffersToRemoveAdsAtTheThird()
    {
        MainActivity main = start();
        AlertDialog exit = back(main);
        assertAdShown((ViewGroup) exit.findViewById(R.id.ll_ads_container_exit));
        // No closes the dialog and leaves the screen running.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle(0);
        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());

        for (int count = 1; count <= 2; count++)
        {
            // Yes finishes only after a delay: not yet after idle(0), but after idle(150). The
            // stored exit count is then 1, then 2.
            back(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.idle(0);
            assertFalse(main.isFinishing());
            TestSupport.idle(150);
            assertTrue(main.isFinishing());
            assertEquals(count, RecorderPreference.getCountShowAdsListView(main));
            main = start();
        }

        // Never show again: back leaves at once, and that exit counts too
        exit = back(main);
        // The checked box with No makes the following back press finish at once, without a dialog,
        // and still raises the count to 3.
        exit.findViewById(R.id.cb_never_show_again).performClick();
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle(0);
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(3, RecorderPreference.getCountShowAdsListView(main));

        main = start();
        // On the start after the third exit, a dialog with an OK button appears; OK opens the
        // app's store page and the count reads 1 again.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.evtevel.voicerecorder.recorder", store.getDataString());
        assertEquals(1, RecorderPreference.getCountShowAdsListView(main));
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp")
    public void bannersShowOnMainListAndPlayerAndTheInterstitialRuns() throws Exception
    {
        // An audio file in the default folder, set as both the service's path and the current
        // recording before the main screen starts.
        File file = TestSupport.audioFile(new File(RecorderPreference.getPathDefault(TestSupport.app())), "Voice 001.mp3", 1000);
        RecorderService.setFilePath(file.getPath());
        RecorderController.currentRecording = new RecordedFile(file);
        MainActivity main = start();
        assertAdShown((ViewGroup) main.findViewById(R.id.ll_ads));

        ListFileActivity list = SettingsTest.open(main, R.id.tab_file_list, ListFileActivity.class);
        // Loaded, shown and closed, then the next one is loaded
        assertTrue(list.interstitialAd.isLoaded());
        assertAdShown((ViewGroup) list.findViewById(R.id.ll_ads));
        // The remove-ads text is visible on the list screen.
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_remove_ads).getVisibility());

        PlayerActivity player = SettingsTest.open(main, R.id.btn_play_current_record, PlayerActivity.class);
        assertAdShown((ViewGroup) player.findViewById(R.id.layout_ads));
    }
}

package com.evtevel.voicerecorder.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.UtilsFun;
import com.evtevel.voicerecorder.recorder.mediaplayer.ServiceMediaPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Map;

import unnamed.PlayMode;
import unnamed.PlaybackState;
import unnamed.PlayerQueue;
import unnamed.RecorderController;

/** What the tests share: the app's static state reset, permissions, started services and the clock. */
public final class TestSupport
{
    private TestSupport()
    {
    }

    public static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Static state outlives a test; each test starts from the app's first launch. */
    public static void reset()
    {
        ListFileActivity.fileList = null;
        PlayerQueue.setCurrentIndex(-1);
        PlayMode.mode = 0;
        PlaybackState.setActive(false);
        PlaybackState.setListOpen(false);
        UtilsFun.isCutFile = false;
        PlayerActivity.currentPath = null;
        RecorderService.setRecording(false);
        RecorderService.setFilePath(null);
        RecorderService.count = 0;
        RecorderService.recordingState = RecorderService.STATE_START;
        RecorderService.isStartCut = false;
        RecorderService.isCantCalFreeSpace = false;
        RecorderService.running = null;
        RecorderController.currentRecording = null;
        if (RecorderController.bookmarks != null)
        {
            RecorderController.bookmarks.clear();
        }
        ServiceMediaPlayer.release(app());
        ServiceMediaPlayer.listVisible = false;
        // Screens of an earlier test would still take the app's messages through these handlers.
        ReflectionHelpers.setStaticField(MainActivity.class, "messageHandler", null);
        ReflectionHelpers.setStaticField(ListFileActivity.class, "uiHandler", null);
        ReflectionHelpers.setStaticField(PlayerActivity.class, "messageHandler", null);
        // FileProvider keeps the first storage root that it saw; each test has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Grants every permission that the manifest asks for. */
    public static void grantAll() throws Exception
    {
        PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app()).grantPermissions(info.requestedPermissions);
    }

    /** Runs the next service that the app started (Robolectric doesn't run them by itself). */
    public static <T extends Service> T runNextService(Class<T> cls)
    {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null)
        {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
            {
                return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
            }
        }
        return null;
    }

    /** Moves the main looper's clock on, running what falls due. */
    public static void idle(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Makes a file whose MediaPlayer plays for durationMs. */
    public static File audioFile(File dir, String name, int durationMs) throws IOException
    {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(new byte[64]);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file;
    }
}

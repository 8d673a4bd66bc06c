/*
 * Stand-in for the Android host's part under Robolectric (the host program is not rebuilt): it
 * installs the media library stand-in, registers each row's media-player info so ShadowMediaPlayer
 * can play it, grants the permissions a user would grant, creates and starts the real
 * PlayerService and hands its binder to bindService, then runs MainActivity through its start and
 * waits for the song scan.
 */
package com.belmero.music;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    /** Lets a uri play under ShadowMediaPlayer with the given duration. */
    public static void playable(String uri, int durMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(durMs, 0));
    }

    public static ActivityController<MainActivity> start(File tsv, boolean grant) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        MediaLibrary.load(tsv);
        for (String[] r : MediaLibrary.rows) {
            String d = MediaLibrary.value(r, "duration");
            playable(Uri.withAppendedPath(MediaStore.Audio.Media.getContentUri("external"), MediaLibrary.value(r, "_id")).toString(), d == null ? 0 : Integer.parseInt(d));
        }
        Robolectric.setupContentProvider(MediaLibrary.class, "media");
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.get().onBind(null));
        // A device sets up its native helpers at process start, on the main thread. Under native
        // graphics their first use does it, and the art pool's two threads doing that together can
        // abort the JVM, so one decode on this thread goes first.
        try (FileInputStream in = new FileInputStream(tsv)) { BitmapFactory.decodeFileDescriptor(in.getFD()); }
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        settle(c.get());
        return c;
    }

    /** Runs the main looper until the background song scan has reported. */
    public static void settle(MainActivity a) {
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (!a.localMsg.getText().toString().startsWith("جاري")) break;
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}

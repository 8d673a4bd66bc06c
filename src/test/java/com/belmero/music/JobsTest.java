/*
 * Robolectric tests that drive MainActivity and its bound PlayerService through user actions, then
 * check the lists, queue, saved preferences, dialogs and toasts that result. Each job test first
 * calls start, which runs Host.start on the TSV media library and keeps the activity and its
 * service in the fields a and s. The helpers move the main looper's clock forward by fixed amounts
 * so that posted work runs before an assertion reads its result. Dialog steps go through pick and
 * type, which act on the most recent AlertDialog, so each must come right after the call that
 * opens that dialog. The later tests check the smaller rules directly on Store, PlayerService and
 * static MainActivity methods, and some of them build a service with no activity.
 */
package com.belmero.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** One test per job in JOBS.md, through MainActivity and the bound PlayerService, then the rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class JobsTest {
    /**
     * start sets both fields; tests that build their own service set only s, so a stays null
     * there.
     */
    MainActivity a; PlayerService s;

    /**
     * grant decides whether Host grants the audio-read and notification permissions before
     * startup; job01 passes false to see the request. s is the service the activity bound during
     * startup.
     */
    void start(boolean grant) throws Exception { a = Host.start(new File("stubs/media.tsv"), grant).get(); s = a.svc; }
    /**
     * idleFor advances the paused main looper's clock by ms and runs whatever falls due, so a
     * 15-minute timer in job13 passes at once.
     */
    void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    /**
     * Scans a.local for an exact title match and returns null when there is none, which job02 uses
     * to show that a song was filtered out.
     */
    Track song(String title) { for (Track t : a.local) if (t.title.equals(title)) return t; return null; }
    /**
     * ListView positions count header views, so row is an index into the adapter data shifted by
     * the header count; the clicked view is passed as null.
     */
    void tapSong(int row) { a.lvLocal.performItemClick(null, row + a.lvLocal.getHeaderViewsCount(), 0); idle(100); }
    /**
     * Waiting on an empty task submitted to favExec lets earlier favorite work finish when that
     * executor runs tasks in submission order; the idle then runs what that work posted back to
     * the main thread.
     */
    void favDone() throws Exception { a.favExec.submit(() -> {}).get(); idle(100); }

    @Test public void job01_startShowsHeaderTabsMiniPlayerBindsServiceAndAsksPermissions() throws Exception {
        // These values are committed synchronously before start, so the activity reads accent 1
        // and the name while it is created.
        android.content.SharedPreferences p = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("music", 0);
        p.edit().putInt("accent", 1).putString("pname", "Salma").commit();
        start(false);
        // A1 must match the first entry of accent row 1.
        assertEquals(MainActivity.ACCENTS[1][0], a.A1);
        assertEquals(5, a.tabs.length);
        assertNotNull(s);
        assertEquals("اختار حاجة تشغلها", a.npTitle.getText().toString());
        // Only the most recent permission request is inspected, so both permissions have to be in
        // that one request.
        List<String> asked = java.util.Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(android.Manifest.permission.READ_MEDIA_AUDIO));
        assertTrue(asked.contains(android.Manifest.permission.POST_NOTIFICATIONS));
        // Without the permissions, the grant button shows and no songs are loaded.
        assertEquals(View.VISIBLE, a.btnPerm.getVisibility());
        assertTrue(a.local.isEmpty());
    }

    /**
     * The TSV yields five songs once recordings and short songs are dropped.
     */
    @Test public void job02_localSongsListedWithoutRecordingsOrShortSongs() throws Exception {
        start(true);
        assertEquals("5 أغنية", a.localMsg.getText().toString());
        assertEquals(5, a.local.size());
        assertNull(song("meeting notes")); assertNull(song("جينجل"));
        assertTrue(a.local.get(0).local);
        // dur is in milliseconds: 245000 is 4:05.
        assertEquals(245000, song("ليالي القاهرة").dur);
    }

    @Test public void job03_searchByArtistHidesCarousels() throws Exception {
        start(true);
        // The filter runs inside setText with no looper idle, so shown is updated synchronously;
        // two songs match this artist.
        a.search.setText("wadi band");
        assertEquals(2, a.shown.size());
        assertEquals(View.GONE, a.homeBox.getVisibility());
        a.search.setText("سهرة");
        assertEquals("سهرة", a.shown.get(0).title);
    }

    /**
     * Sort option 3 puts the longest song first and is saved under "sort"; the 2 is only the
     * default for the read.
     */
    @Test public void job04_sortLongestFirstFromSettings() throws Exception {
        start(true);
        a.openSettings();
        clickRow("ترتيب الأغاني");
        pick(3);
        assertEquals("نسمة الصبح", a.shown.get(0).title);
        assertEquals(3, a.sp.getInt("sort", 2));
    }

    @Test public void job05_homeCarouselsAndSeeAll() throws Exception {
        start(true);
        // The tap fills recently played, the favorite fills favorites, and the one-second idle
        // lets the home carousels rebuild before they are searched.
        tapSong(0); a.toggleFav(song("Blue Sea")); favDone(); idle(1000);
        assertNotNull(find(a.homeBox, "المفضلة ❤")); assertNotNull(find(a.homeBox, "جديد 🆕")); assertNotNull(find(a.homeBox, "اتشغل مؤخراً"));
        ((View) find(a.homeBox, "جديد 🆕").getParent()).performClick();
        // Clicking the row that holds the carousel title opens its full page.
        assertEquals("أضيف حديثاً", a.pageTitle.getText().toString());
    }

    @Test public void job06_artistsAndAlbumsOpenAndPlayAll() throws Exception {
        start(true);
        // Three artists, and the third is the entry for an unknown artist.
        assertEquals(3, a.artists.size()); assertEquals("غير معروف", a.artists.get(2).name);
        assertEquals(3, a.albums.size());
        a.lvArtists.performItemClick(null, 0, 0);
        assertTrue(a.pageOpen);
        // The count in the button text matches the two songs of the first artist, which then
        // become the queue.
        find(a.pageBody, "▶  تشغيل الكل (2)").performClick(); idle(100);
        assertEquals(2, s.getQueue().size());
        assertTrue(s.isPlaying());
    }

    @Test public void job07_tappedSongPlaysAndControlsWork() throws Exception {
        start(true);
        // shown and local have the same order here, so after row 1 next lands on local index 2.
        tapSong(1);
        Track t = a.shown.get(1);
        assertSame(t.uri, s.current().uri);
        assertTrue(s.isPlaying());
        assertEquals(t.title, a.npTitle.getText().toString());
        assertEquals(t.title, a.ovTitle.getText().toString());
        assertTrue(a.ovOpen);
        s.next(); idle(100); assertEquals(a.local.get(2).uri, s.current().uri);
        s.toggle(); assertFalse(s.isPlaying());
        // With repeat 0 at the last index (4), completion finds no next track: the current track
        // stays at index 4 and wantPlay turns false.
        s.repeat = 0; s.jumpTo(4); idle(100);
        s.onComplete(); idle(100);
        assertEquals(a.local.get(4).uri, s.current().uri); assertFalse(s.wantPlay);
    }

    @Test public void job08_linksAndRadio() throws Exception {
        start(true);
        assertEquals(12, a.radios.size());
        // A YouTube short link is refused with a toast before anything is played.
        a.urlBox.setText("https://youtu.be/abc"); a.playUrl();
        assertEquals("روابط يوتيوب مش مدعومة. استخدم رابط صوت مباشر.", ShadowToast.getTextOfLatestToast());
        // ShadowMediaPlayer needs media info registered for a uri before it can prepare it.
        Host.playable("http://radio.test/live", 60000);
        a.urlBox.setText("http://radio.test/live"); a.playUrl(); idle(100);
        // A played link becomes a live track and is saved at the front of both the user's links
        // and the shown network list.
        assertTrue(s.current().live);
        assertEquals("http://radio.test/live", a.mine.get(0).uri);
        assertEquals("http://radio.test/live", a.netShown.get(0).uri);
        // Firing the player's error listener (what 1, extra 0) should produce the stream error
        // toast.
        shadowOf(s.mp).invokeErrorListener(1, 0);
        assertEquals("مش قادر أشغل البث ده. اتأكد من الرابط والنت.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void job09_favoritesHeadMyLists() throws Exception {
        start(true);
        Track t = song("Open Road");
        a.toggleFav(t); favDone();
        assertTrue(Store.isFav(a.sp, t.uri));
        // Tab 4 is the lists tab, where favorites lead the lists with the one favorited track.
        a.tab(4);
        assertTrue(a.lists.get(0).fav); assertEquals(1, a.lists.get(0).tracks.size());
        a.toggleFav(t); favDone();
        assertFalse(Store.isFav(a.sp, t.uri));
    }

    @Test public void job10_playlistsCreateAddRemoveDelete() throws Exception {
        start(true);
        a.tab(4);
        ((View) a.listsPane.getChildAt(0)).performClick();
        // Child 0 of the lists pane opens the new-list dialog, and type names the list and
        // confirms.
        type("Road");
        Track t = song("Open Road");
        // The second add of the same track gives the duplicate toast and the list keeps one entry.
        a.addTo("Road", t); a.addTo("Road", t);
        assertEquals("موجودة بالفعل في Road", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Store.loadPl(a.sp).get("Road").size());
        a.addTo("Road", song("Blue Sea"));
        // Position 1 because favorites take position 0.
        a.lvLists.performItemClick(null, 1, 0);
        // The page's track list is the second child of the page body's first child.
        ListView page = (ListView) ((android.view.ViewGroup) a.pageBody.getChildAt(0)).getChildAt(1);
        // Long-click row 0 and choose item 4, which removes the track from the list.
        page.getOnItemLongClickListener().onItemLongClick(page, null, 0, 0); pick(4);
        assertEquals(1, Store.loadPl(a.sp).get("Road").size());
        // The page is rebuilt after a removal, so the list view is fetched again rather than using
        // the old reference.
        page = (ListView) ((android.view.ViewGroup) a.pageBody.getChildAt(0)).getChildAt(1);
        page.getOnItemLongClickListener().onItemLongClick(page, null, 0, 0); pick(4); // remove offered again on the refreshed page
        assertTrue(Store.loadPl(a.sp).get("Road").isEmpty());
        // A long-click on list row 1, choosing item 0, deletes the whole list.
        a.lvLists.getOnItemLongClickListener().onItemLongClick(a.lvLists, null, 1, 0); pick(0);
        assertFalse(Store.loadPl(a.sp).containsKey("Road"));
    }

    @Test public void job11_queueJumpMoveRemovePlayNextAddToQueue() throws Exception {
        start(true);
        tapSong(0);
        a.openQueue();
        // The row for position 0 is built straight from the adapter; its child 3 moves the row
        // down and child 4 removes it.
        ListView lv = (ListView) a.pageBody.getChildAt(0);
        android.view.ViewGroup row = (android.view.ViewGroup) lv.getAdapter().getView(0, null, lv);
        row.getChildAt(3).performClick(); // down
        // Moving the playing row 0 down puts its track at position 1, and idx follows it to 1.
        assertEquals(a.local.get(0).uri, s.getQueue().get(1).uri); assertEquals(1, s.idx);
        row.getChildAt(4).performClick(); // remove row 0
        // The remove button of the same row view removes queue row 0, leaving four tracks.
        assertEquals(4, s.getQueue().size());
        // Clicking a queue row jumps playback to that row.
        lv.getAdapter().getView(2, null, lv).performClick(); idle(100);
        assertEquals(2, s.idx);
        Track x = a.radios.get(0);
        // Menu item 2 inserts right after the current track (idx 2, so position 3); item 3 appends
        // at the end.
        a.trackMenu(x, null); pick(2);
        assertSame(x, s.getQueue().get(3));
        a.trackMenu(x, null); pick(3);
        assertSame(x, s.getQueue().get(s.getQueue().size() - 1));
    }

    @Test public void job12_notificationActionsReachService() throws Exception {
        start(true);
        tapSong(0);
        // The player notification uses id 1; its actions 1, 2 and 3 pause or resume, skip next and
        // stop, as the asserts trace.
        NotificationManager nm = (NotificationManager) a.getSystemService(Activity.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        Intent next = shadowOf(n.actions[2].actionIntent).getSavedIntent();
        // Saved action intents are passed straight to onStartCommand, as the system would deliver
        // them.
        s.onStartCommand(next, 0, 1); idle(100);
        assertEquals(1, s.idx);
        s.onStartCommand(shadowOf(n.actions[1].actionIntent).getSavedIntent(), 0, 2);
        assertFalse(s.isPlaying());
        s.onStartCommand(shadowOf(n.actions[3].actionIntent).getSavedIntent(), 0, 3);
        assertNull(s.current());
        // After a stop, playing again must make the media session active once more.
        tapSong(0);
        assertTrue(s.session.isActive()); // media buttons reach the service again
    }

    @Test public void job13_sleepTimerPausesAndTells() throws Exception {
        start(true);
        tapSong(0);
        // Sleep option 1 is 15 minutes; idling 15 minutes fires the timer, which pauses and shows
        // a toast.
        a.openSettings(); clickRow("مؤقت النوم"); pick(1);
        assertTrue(a.sleepText().startsWith("باقي 15"));
        idle(15 * 60000);
        assertFalse(s.isPlaying());
        assertEquals("المؤقت خلص، وقفت التشغيل", ShadowToast.getTextOfLatestToast());
    }

    @Test public void job14_speedAppliesToSongs() throws Exception {
        start(true);
        tapSong(0);
        // Speed option 4 saves 1.5 and playback continues.
        a.openSettings(); clickRow("سرعة التشغيل"); pick(4);
        assertEquals(1.5f, a.sp.getFloat("speed", 1f), 0.001); // ShadowMediaPlayer keeps no PlaybackParams
        assertTrue(s.isPlaying());
    }

    @Test public void job15_equalizerSettingsSavedAndApplied() throws Exception {
        start(true);
        tapSong(0);
        // The equalizer exists once a song plays.
        assertNotNull("Equalizer", s.eq);
        // applyFx reads these preferences, so they are committed first; band 0 is set to 300.
        a.sp.edit().putBoolean("eq_on", true).putInt("eq_b0", 300).commit();
        s.applyFx();
        assertTrue(s.eq.getEnabled());
    }

    @Test public void job16_resumeRestoresQueueWithoutPlaying() throws Exception {
        start(true);
        // The short idle lets the seek land; pause saves the queue, index and position to
        // preferences.
        tapSong(2); s.seekTo(7000); idle(50); s.pause();
        // A new service built on the same preferences restores five tracks at index 2 with the
        // seek pending (within 100 ms of 7000), without playing.
        PlayerService again = Robolectric.buildService(PlayerService.class).create().get();
        assertEquals(5, again.getQueue().size());
        assertEquals(2, again.idx);
        assertEquals(7000, again.pendingSeek, 100);
        assertFalse(again.wantPlay);
        again.play(again.getQueue(), 0); idle(100);
        assertTrue(again.pos() < 3000); // another song starts from its beginning
    }

    @Test public void job17_recentlyPlayedNewestFirst() throws Exception {
        start(true);
        // Two song taps are recorded and the radio play is not, so the list has two entries,
        // newest first.
        tapSong(0); tapSong(1);
        s.play(a.radios, 0); idle(100);
        String[] rec = a.sp.getString("recent", "").split("\n");
        assertEquals(2, rec.length);
        assertEquals(a.shown.get(1).uri, Store.de(rec[0]).uri);
    }

    @Test public void job18_pickedPictureSavedAsSquareJpeg() throws Exception {
        start(true);
        // The activity result is delivered directly, as if the picker returned this image file.
        Intent data = new Intent().setData(Uri.fromFile(new File("stubs/art/sea.png").getAbsoluteFile()));
        a.onActivityResult(MainActivity.REQ_PHOTO, Activity.RESULT_OK, data);
        File f = a.avFile();
        assertTrue(f.exists());
        // inJustDecodeBounds reads only the size, which must be a 384 by 384 square.
        BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        assertEquals(384, o.outWidth); assertEquals(384, o.outHeight);
        assertTrue(a.sp.getBoolean("avatar", false));
    }

    @Test public void job19_playbackSettingsNoisyFocusOpenNp() throws Exception {
        start(true);
        // With opennp off, a tap plays without opening the full player.
        a.sp.edit().putBoolean("opennp", false).commit();
        tapSong(0);
        assertFalse(a.ovOpen);
        // A transient focus loss pauses; resume restarts playback.
        s.focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(s.isPlaying());
        s.resume(); assertTrue(s.isPlaying());
        // The noisy broadcast reaches the service's receiver only after the looper idles, and then
        // pauses playback.
        a.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); idle(100);
        assertFalse(s.isPlaying());
    }

    /**
     * Native graphics gives decoded images real pixels, so album art can be decoded and compared.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void job20_albumArtOrPicture() throws Exception {
        start(true);
        // The row is looked up in shown, since tapSong takes a row index.
        tapSong(a.shown.indexOf(song("Blue Sea")));
        // The art pool is polled through its task counts until every submitted task has completed.
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) a.pool;
        while (pool.getCompletedTaskCount() < pool.getTaskCount()) Thread.sleep(10);
        // The idle runs the posts by which finished art reaches the views.
        idle(100);
        // The cached 512 art must be the same bitmap instance shown in the mini player.
        android.graphics.Bitmap art = ArtCache.peek(song("Blue Sea"), 512);
        assertNotNull(art); assertSame(art, ((android.graphics.drawable.BitmapDrawable) a.npArt.getDrawable()).getBitmap());
        s.play(a.radios, 0); idle(100);
        // A radio track has no album art, so the full player shows the avatar_art resource.
        assertEquals(R.drawable.avatar_art, shadowOf(a.ovArt.getDrawable()).getCreatedFromResId());
    }

    @Test public void job21_backClosesPageThenPlayerThenApp() throws Exception {
        start(true);
        tapSong(0); a.openSettings();
        // Back closes the open page first, then the full player, then finishes the activity.
        a.onBackPressed(); assertFalse(a.pageOpen); assertTrue(a.ovOpen);
        a.onBackPressed(); assertFalse(a.ovOpen);
        a.onBackPressed(); assertTrue(a.isFinishing());
    }

    // ===== rules the jobs rest on =====

    @Test public void storeLineFormat() {
        // The fourth constructor argument comes back as live, and tab and newline in text fields
        // come back as spaces, so one track stays one tab-separated line.
        Track t = new Track("a\tb", "s\nt", "content://x/1", true); t.local = true; t.albumId = 42;
        Track r = Store.de(Store.ser(t));
        assertEquals("a b", r.title); assertEquals("s t", r.sub); assertEquals("content://x/1", r.uri);
        assertTrue(r.live && r.local); assertEquals(42, r.albumId);
        // A five-field line decodes to null; a sixth field that is not a number gives albumId 0.
        assertNull(Store.de("a\tb\tc\t0\t1"));
        assertEquals(0, Store.de("a\tb\tc\t0\t1\tx").albumId);
        android.content.SharedPreferences p = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("music", 0);
        // P lines start a list and T lines add tracks to it; the T line before any header, the
        // short T line and the second mix header add no new list.
        p.edit().putString("pl", "T\tlost\t\tu0\t0\t0\t0\nP\tmix\nT\tshort\nT\tok\t\tu1\t0\t1\t5\nP\tmix\nT\tmore\t\tu2\t0\t0\t0\n").commit();
        java.util.Map<String, List<Track>> m = Store.loadPl(p);
        // Favorites come first as a key even though this text has no favorites header, and the two
        // mix headers merge into one list of two tracks.
        assertEquals(java.util.Arrays.asList(Store.FAV, "mix"), new java.util.ArrayList<>(m.keySet()));
        assertEquals(2, m.get("mix").size());
    }

    @Test public void nextIndexByRepeatAndShuffle() {
        // A service built alone has an empty queue, so nextIndex gives -1.
        s = Robolectric.buildService(PlayerService.class).create().get();
        assertEquals(-1, s.nextIndex(false));
        for (int i = 0; i < 3; i++) s.queue.add(new Track("t" + i, "", "u" + i, false));
        s.idx = 2;
        // At the last index with repeat 0, true gives -1 while false wraps to 0; repeat 1 wraps in
        // both cases.
        assertEquals(-1, s.nextIndex(true)); assertEquals(0, s.nextIndex(false));
        s.repeat = 1; assertEquals(0, s.nextIndex(true));
        s.idx = 0; s.repeat = 0; assertEquals(1, s.nextIndex(true));
        // Shuffle never picks the current index in twenty tries.
        s.shuffle = true; for (int i = 0; i < 20; i++) assertNotEquals(0, s.nextIndex(true));
        // With one track left, shuffle has nothing else to pick and gives -1.
        s.queue.subList(1, 3).clear(); assertEquals(-1, s.nextIndex(true));
    }

    @Test public void prevRestartsAfterThreeSecondsElseStepsBackAndWraps() throws Exception {
        start(true);
        tapSong(0);
        // At 5 s, prev restarts the track; at its start, prev steps back and wraps from 0 to the
        // last index 4.
        s.seekTo(5000); idle(50);
        s.prev(); idle(100);
        assertEquals(0, s.idx); assertTrue(s.pos() < 3000);
        s.prev(); idle(100);
        assertEquals(4, s.idx);
        // repeat 2 replays the same track on completion.
        s.repeat = 2; s.onComplete(); idle(100);
        assertEquals(4, s.idx); assertTrue(s.isPlaying());
    }

    @Test public void queueMoveAndRemoveKeepTheCurrentTrack() throws Exception {
        start(true);
        tapSong(2);
        String cur = s.current().uri;
        // Moving row 0 past the playing row 2 shifts the current index to 1, and moving back
        // restores it; out-of-range moves (-1 and 5) change nothing.
        s.moveItem(0, 4); assertEquals(1, s.idx);
        s.moveItem(4, 0); assertEquals(2, s.idx);
        s.moveItem(-1, 0); s.moveItem(0, 5); assertEquals(2, s.idx);
        assertEquals(cur, s.current().uri);
        s.jumpTo(4); idle(100);
        // Removing the playing last row moves to index 3 and keeps playing.
        s.removeAt(4); idle(100);
        assertEquals(3, s.idx); assertEquals(4, s.getQueue().size()); assertTrue(s.isPlaying());
        while (s.getQueue().size() > 1) s.removeAt(0);
        // Removing the only track clears the current track and leaves the foreground state.
        s.removeAt(0);
        assertNull(s.current()); assertFalse(s.fg);
    }

    @Test public void recentKeepsFifteenNewestWithoutRepeats() {
        s = Robolectric.buildService(PlayerService.class).create().get();
        // Seventeen adds keep only the newest fifteen (16 down to 2); adding 10 again moves it to
        // the front without a second copy.
        for (int i = 0; i <= 16; i++) s.addRecent(new Track("t", "", "content://media/" + i, false));
        s.addRecent(new Track("t", "", "content://media/10", false));
        String[] rec = s.prefs.getString("recent", "").split("\n");
        assertEquals(15, rec.length);
        assertEquals("content://media/10", Store.de(rec[0]).uri);
        assertEquals("content://media/16", Store.de(rec[1]).uri);
        assertEquals("content://media/2", Store.de(rec[14]).uri);
    }

    @Test public void resumeSwitchOffStartsEmpty() throws Exception {
        start(true);
        tapSong(1); s.pause();
        // With resume off, a new service starts with an empty queue.
        a.sp.edit().putBoolean("resume", false).commit();
        PlayerService again = Robolectric.buildService(PlayerService.class).create().get();
        assertTrue(again.getQueue().isEmpty()); assertNull(again.current());
    }

    @Test public void recordingsMinLengthExcludedFoldersAndShowAll() throws Exception {
        // Call folders, several name patterns and New Recording names count as recordings; an
        // ordinary music path does not.
        assertTrue(MainActivity.isRecordingPath("/storage/emulated/0/Call/x.mp3", "x"));
        assertTrue(MainActivity.isRecordingPath(null, "AUD-20240101-WA0003"));
        assertTrue(MainActivity.isRecordingPath("", "song-wa12.mp3"));
        assertTrue(MainActivity.isRecordingPath("", "New Recording 3"));
        assertFalse(MainActivity.isRecordingPath("/storage/emulated/0/Music/Sea.mp3", "Sea"));
        start(true);
        // minlen 0 admits the short song, and the excluded entry, given in upper case with blank
        // lines and spaces around it, still drops Blue Sea: 5 minus 2 plus 1 gives 4.
        a.sp.edit().putInt("minlen", 0).putString("excl", "\n WADI \n").commit();
        // scanLocal reports back asynchronously, so settle waits for it.
        a.scanLocal(); Host.settle(a);
        assertEquals(4, a.local.size()); assertNotNull(song("جينجل")); assertNull(song("Blue Sea"));
        // showall keeps the recordings as well, giving all eight rows.
        a.sp.edit().putBoolean("showall", true).putInt("minlen", 60).commit();
        a.scanLocal(); Host.settle(a);
        assertEquals(8, a.local.size());
    }

    @Test public void linkWithoutSchemeRefused() throws Exception {
        start(true);
        // A link without http or https is refused even after trimming; nothing plays or is saved.
        a.urlBox.setText(" radio.test/live "); a.playUrl();
        assertEquals("الرابط لازم يبدأ بـ http أو https", ShadowToast.getTextOfLatestToast());
        assertNull(s.current()); assertTrue(a.mine.isEmpty());
    }

    @Test public void myLinksKeepTenNewestAndNoRepeats() throws Exception {
        start(true);
        // Twelve saves keep the ten newest (11 down to 2); saving 5 again does not move it or add
        // a copy.
        for (int i = 0; i < 12; i++) a.saveMine("http://radio.test/" + i);
        a.saveMine("http://radio.test/5");
        assertEquals(10, a.mine.size());
        assertEquals("http://radio.test/11", a.mine.get(0).uri);
        assertEquals("http://radio.test/2", a.mine.get(9).uri);
    }

    @Test public void newListNeedsANameOtherThanFavorites() throws Exception {
        start(true);
        Track t = song("Blue Sea");
        a.tab(4);
        ((View) a.listsPane.getChildAt(0)).performClick(); type("  ");
        // A blank name creates nothing, so only favorites exist.
        assertEquals(1, Store.loadPl(a.sp).size());
        // Item 0 of the add dialog makes a new list; the name __fav must not put the track into
        // favorites.
        a.addToPlaylistDialog(t); pick(0); type("__fav");
        assertTrue(Store.loadPl(a.sp).get(Store.FAV).isEmpty());
        // An ordinary new name creates the list with the track in it.
        a.addToPlaylistDialog(t); pick(0); type("Sea");
        assertEquals(t.uri, Store.loadPl(a.sp).get("Sea").get(0).uri);
    }

    // helpers: find a view by its text, click a settings row by its title and pick from the dialog it opens
    static View find(View v, String text) {
        // Depth-first search; the first view whose whole text matches wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) { View f = find(((android.view.ViewGroup) v).getChildAt(i), text); if (f != null) return f; }
        return null;
    }
    /**
     * The title text sits inside the clickable row, so its parent gets the click.
     */
    void clickRow(String title) { ((View) find(a.pageBody, title).getParent()).performClick(); idle(50); }
    /**
     * The dialog's custom view is taken to be the EditText; it is filled, then the positive button
     * is pressed.
     */
    void type(String text) { AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog(); ((android.widget.EditText) shadowOf(d).getView()).setText(text); d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(100); }
    /**
     * Clicks item i of the most recent list dialog.
     */
    void pick(int i) { AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog(); shadowOf(d).clickOnItem(i); idle(50); }
}

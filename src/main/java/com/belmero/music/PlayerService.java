/*
 * Runs music playback in the background: it holds a track queue and a current index, drives a
 * single MediaPlayer through asynchronous preparation, and reflects every change to a media
 * session, an ongoing notification and an optional bound Listener through update(). Commands
 * arrive from three sources: direct calls from a bound client, media-session callbacks, and
 * notification PendingIntents routed to onStartCommand. The flags loading, prepared and wantPlay
 * are shared state that every control method reads before it touches the player. The queue, index
 * and position are saved to SharedPreferences, and restoreState reloads them at creation without
 * starting playback.
 */
package com.belmero.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * خدمة التشغيل في الخلفية: قائمة التشغيل، إشعار التحكم، جلسة الوسائط،
 * المؤثرات الصوتية، مؤقت النوم، وحفظ القائمة والموقع واسترجاعهم.
 */
public class PlayerService extends Service {

    /**
     * CH is both the notification channel id and the SharedPreferences file name. The short action
     * strings are matched in onStartCommand.
     */
    static final String CH = "music";
    static final String A_TOGGLE = "t";
    static final String A_NEXT = "n";
    static final String A_PREV = "p";
    static final String A_CLOSE = "c";

    /**
     * onChanged fires at the end of every update(). onError carries a user-facing message from
     * fail() or from the sleep timer.
     */
    public interface Listener { void onChanged(); void onError(String m); }
    Listener listener;
    public void setListener(Listener l) { listener = l; }

    /**
     * Returns the service object itself, so a bound client in the same process calls its public
     * methods directly.
     */
    public class LocalBinder extends Binder { public PlayerService get() { return PlayerService.this; } }
    final IBinder binder = new LocalBinder();
    @Override public IBinder onBind(Intent i) { return binder; }

    MediaPlayer mp;
    public Equalizer eq;
    public BassBoost bb;
    public Virtualizer vz;
    List<Track> queue = new ArrayList<>();
    /**
     * -1 means there is no current track. current() returns null for any index outside the queue.
     */
    int idx = -1;
    public boolean shuffle = false;
    public int repeat = 0; // 0 off,1 all,2 one
    /**
     * loading is true from startTrack until onPrepared or fail. prepared gates every MediaPlayer
     * call that needs a prepared player. wantPlay records whether playback is wanted, so
     * onPrepared knows whether to start. fg is set only after startForeground succeeds.
     */
    public boolean loading = false, prepared = false, wantPlay = false, fg = false;
    Random rnd = new Random();

    AudioManager am;
    MediaSession session;
    NotificationManager nm;
    SharedPreferences prefs;
    boolean noisyReg = false;

    Handler h = new Handler(Looper.getMainLooper());
    public long sleepAt = 0; // epoch ms أو 0=مُعطل
    int pendingSeek = 0;     // موقع الاستئناف بعد الاسترجاع
    /**
     * Clears sleepAt and pauses, then reports through onError so the UI can show why playback
     * stopped.
     */
    final Runnable sleepRun = new Runnable() { @Override public void run() {
        sleepAt = 0; pause(); if (listener != null) listener.onError("المؤقت خلص، وقفت التشغيل");
    }};

    // حفظ الموقع للاسترجاع كل 15 ثانية أثناء التشغيل
    final Runnable saver = new Runnable() { @Override public void run() { saveState(); if (isPlaying()) h.postDelayed(this, 15000); } };

    // ===== إعداد =====
    @Override public void onCreate() {
        super.onCreate();
        // This file also holds settings read elsewhere in the class: speed, eq_on, the eq_b bands,
        // bb, vz, noisy, resume, plus the saved recent list and queue.
        prefs = getSharedPreferences(CH, MODE_PRIVATE);
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. IMPORTANCE_LOW keeps the persistent player
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel(CH, "تشغيل الموسيقى", NotificationManager.IMPORTANCE_LOW));
        session = new MediaSession(this, "tarabmusic");
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { resume(); } @Override public void onPause() { pause(); }
            @Override public void onSkipToNext() { next(); } @Override public void onSkipToPrevious() { prev(); }
            @Override public void onSeekTo(long p) { seekTo((int) p); } @Override public void onStop() { closeAll(); }
        });
        session.setActive(true);
        // Runs last because restoreState calls update(), which writes to the session created
        // above.
        restoreState();
    }

    @Override public int onStartCommand(Intent in, int f, int s) {
        if (in != null && in.getAction() != null) switch (in.getAction()) {
            case A_TOGGLE: toggle(); break;
            case A_NEXT: next(); break;
            case A_PREV: prev(); break;
            case A_CLOSE: closeAll(); break;
        }
        // The service is not recreated after the process is killed. A restart comes from
        // restoreState on the next creation instead.
        return START_NOT_STICKY;
    }

    // ===== حالة التشغيل =====
    public Track current() { return (idx >= 0 && idx < queue.size()) ? queue.get(idx) : null; }
    /**
     * MediaPlayer throws IllegalStateException in the wrong state, so these accessors fall back to
     * false or 0. They also return 0 before preparation finishes.
     */
    public boolean isPlaying() { try { return mp != null && prepared && mp.isPlaying(); } catch (Exception e) { return false; } }
    public int pos() { try { return (mp != null && prepared) ? mp.getCurrentPosition() : 0; } catch (Exception e) { return 0; } }
    /**
     * A non-positive duration, such as an unknown length, is clamped to 0.
     */
    public int dur() { try { int d = (mp != null && prepared) ? mp.getDuration() : 0; return d > 0 ? d : 0; } catch (Exception e) { return 0; } }
    public List<Track> getQueue() { return queue; }

    // ===== تحكم =====
    public void play(List<Track> list, int start) {
        // The list is copied. start is not checked: an out-of-range value makes current() null,
        // and startTrack then does nothing.
        queue = new ArrayList<>(list); idx = start; pendingSeek = 0; startTrack();
    }

    void startTrack() {
        final Track t = current();
        if (t == null) return;
        // Releasing first frees the old player and its effects. wantPlay=true tells onPrepared to
        // start the new track.
        releaseMp(); loading = true; prepared = false; wantPlay = true;
        // The old player is already released here, so pos() is 0 and the saved position comes from
        // pendingSeek alone.
        saveState();
        addRecent(t);
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            mp.setDataSource(this, Uri.parse(t.uri));
            // The effects attach to this player's audio session id, so they must be created after
            // the player exists.
            createFx();
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { @Override public void onPrepared(MediaPlayer m) {
                prepared = true; loading = false;
                // pendingSeek is consumed once and then zeroed, so only the restored track's first
                // preparation resumes mid-track. Choosing another track clears it beforehand.
                if (pendingSeek > 0 && !t.live) { try { m.seekTo(pendingSeek); } catch (Exception e) {} }
                pendingSeek = 0;
                // Playback starts only if it is still wanted and focus is granted. Otherwise the
                // player stays prepared but silent until resume().
                if (wantPlay && gainFocus()) {
                    m.start(); registerNoisy(); applySpeed();
                    // Removing the saver before posting it keeps a single 15-second save chain
                    // running.
                    h.removeCallbacks(saver); h.postDelayed(saver, 15000);
                }
                update();
            }});
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { @Override public void onCompletion(MediaPlayer m) {
                // A finished live stream means the connection ended, so it is reported as a
                // failure rather than advancing the queue.
                if (t.live) fail("انقطع البث"); else onComplete();
            }});
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() { @Override public boolean onError(MediaPlayer m, int w, int e) {
                fail(t.live ? "مش قادر أشغل البث ده. اتأكد من الرابط والنت." : "مش قادر أشغل الملف ده.");
                // Returning true marks the error handled, so MediaPlayer does not also call
                // onCompletion.
                return true;
            }});
            mp.prepareAsync();
        } catch (Exception e) {
            fail("مش قادر أشغل ده: " + (e.getMessage()==null?"":e.getClass().getSimpleName()));
        }
        // Runs even after a failure, so the notification and session still show the current track.
        // closeAll deactivates the session, so playing again reactivates it.
        session.setActive(true); startFg();
        update();
        // Local artwork missing from the cache loads on a worker thread. The result refreshes the
        // UI only if the same Track object is still current.
        if (t.local && ArtCache.peek(t, 256) == null) {
            new Thread(new Runnable() { @Override public void run() {
                ArtCache.load(PlayerService.this, t, 256);
                new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
                    if (current() == t) update();
                }});
            }}).start();
        }
    }

    boolean gainFocus() {
        return am.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    final AudioManager.OnAudioFocusChangeListener focus = new AudioManager.OnAudioFocusChangeListener() {
        @Override public void onAudioFocusChange(int c) {
            switch (c) {
                // Both permanent and transient loss call pause(), which clears wantPlay. A later
                // GAIN only restores volume and never restarts playback.
                case AudioManager.AUDIOFOCUS_LOSS: case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: pause(); break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: if (mp != null && prepared) mp.setVolume(.25f,.25f); break;
                case AudioManager.AUDIOFOCUS_GAIN: if (mp != null && prepared) mp.setVolume(1,1); break;
            }
        }};

    /**
     * Resets all playback flags and frees the player. A later resume() sees mp == null and
     * rebuilds through startTrack.
     */
    void fail(String msg) { loading = false; prepared = false; wantPlay = false; releaseMp(); update(); if (listener != null) listener.onError(msg); }

    void onComplete() {
        // Repeat-one replays the same index through a fresh player.
        if (repeat == 2) { startTrack(); return; }
        int n = nextIndex(true); if (n >= 0) { idx = n; startTrack(); return; }
        // At the end of the queue with no repeat, the last track stays current, rewound to 0 and
        // not playing.
        wantPlay = false; try { if (mp != null) mp.seekTo(0); } catch (Exception e) {} update();
    }

    int nextIndex(boolean auto) {
        int sz = queue.size(); if (sz == 0) return -1;
        // With sz > 1 the loop always finds an index other than idx. For a single-track queue it
        // falls through to the sequential rules.
        if (shuffle && sz > 1) { int n; do { n = rnd.nextInt(sz); } while (n == idx); return n; }
        int n = idx + 1; if (n < sz) return n;
        // Example with sz=3 and idx=2: automatic advance with repeat 0 gives -1 and stops, while a
        // manual next() (auto=false) wraps to 0.
        return repeat == 1 || !auto ? 0 : -1;
    }
    public void next() { int n = nextIndex(false); if (n >= 0) { idx = n; pendingSeek = 0; startTrack(); } }
    public void prev() {
        if (queue.isEmpty()) return;
        // More than 3 seconds into a non-live track, previous restarts that track instead of
        // moving back.
        if (prepared && pos() > 3000 && !current().live) { seekTo(0); return; }
        // Moving back from index 0 wraps to the last track.
        idx = idx <= 0 ? queue.size() - 1 : idx - 1; pendingSeek = 0; startTrack();
    }
    /**
     * Saving on pause keeps the stored position current, since the saver stops once playback
     * stops.
     */
    public void pause() { wantPlay = false; try { if (mp != null && prepared && mp.isPlaying()) mp.pause(); } catch (Exception e) {} unregisterNoisy(); saveState(); update(); }
    public void resume() {
        if (current() == null) return;
        // No player exists after fail() or after a restore, so a full start is needed. After a
        // restore it uses the restored pendingSeek.
        if (mp == null) { startTrack(); return; }
        wantPlay = true;
        // If start() throws, the player is rebuilt from scratch.
        if (prepared && gainFocus()) { try { mp.start(); registerNoisy(); applySpeed(); h.removeCallbacks(saver); h.postDelayed(saver, 15000); } catch (Exception e) { startTrack(); return; } }
        startFg(); update();
    }
    // A toggle counts a wanted start that is still loading as playing, so tapping while a track
    // is preparing cancels the pending start instead of queuing a second one.
    public void toggle() { if (isPlaying() || (wantPlay && loading)) pause(); else resume(); }
    /**
     * Live streams ignore seeking, but update() still runs.
     */
    public void seekTo(int p) { try { if (mp != null && prepared && !current().live) mp.seekTo(p); } catch (Exception e) {} update(); }

    /**
     * noisyReg prevents double registration, and unregisterNoisy uses it to avoid unregistering a
     * receiver that is not registered.
     */
    void registerNoisy() { if (noisyReg) return; registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); noisyReg = true; }
    void unregisterNoisy() { if (noisyReg) { try { unregisterReceiver(noisy); } catch (Exception e) {} noisyReg = false; } }
    final BroadcastReceiver noisy = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) {
        // Pausing when headphones disconnect is on by default and can be disabled with the noisy
        // preference.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(i.getAction()) && prefs.getBoolean("noisy", true)) pause();
    }};
    void releaseMp() { unregisterNoisy(); releaseFx(); if (mp != null) { try { mp.release(); } catch (Exception e) {} mp = null; } prepared = false; }
    /**
     * Clears the timer, player, focus and queue before leaving the foreground, then updates the
     * session and stops the service.
     */
    void closeAll() { h.removeCallbacks(sleepRun); sleepAt = 0; wantPlay = false; releaseMp(); am.abandonAudioFocus(focus); queue = new ArrayList<>(); idx = -1; fg = false; stopForeground(true); session.setActive(false); update(); stopSelf(); }

    // ===== إشعار + جلسة الوسائط =====
    PendingIntent pi(String a, int code) { return PendingIntent.getService(this, code, new Intent(this, PlayerService.class).setAction(a), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); }
    Notification.Action act(int icon, String t, String action, int code) {
        return new Notification.Action.Builder(Icon.createWithResource(this, icon), t, pi(action, code)).build();
    }
    Notification build() {
        Track t = current(); Bitmap art = (t == null ? null : ArtCache.peek(t, 256));
        // Buffering that is meant to play counts as playing, so the notification offers pause and
        // stays ongoing while loading.
        boolean playing = isPlaying() || (wantPlay && loading);
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CH) : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_music)
            .setContentTitle(t == null ? "Tarab music" : t.title)
            .setContentText(loading ? "جاري التحميل..." : t == null ? "" : t.sub)
            .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .setVisibility(Notification.VISIBILITY_PUBLIC).setOngoing(playing).setShowWhen(false).setLargeIcon(art)
            .addAction(act(android.R.drawable.ic_media_previous, "السابق", A_PREV, 1))
            .addAction(act(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                           playing ? "إيقاف مؤقت" : "تشغيل", A_TOGGLE, 2))
            .addAction(act(android.R.drawable.ic_media_next, "التالي", A_NEXT, 3))
            .addAction(act(android.R.drawable.ic_menu_close_clear_cancel, "إغلاق", A_CLOSE, 4))
            .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1, 2));
        return b.build();
    }
    /**
     * Enters the foreground only once. If startForeground throws, fg stays false, and update()
     * then skips re-posting the notification.
     */
    void startFg() { if (fg) return; try { startForeground(1, build()); fg = true; } catch (Exception e) {} }
    void update() {
        Track t = current();
        if (t != null) session.setMetadata(new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, t.title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, t.sub)
            .putLong(MediaMetadata.METADATA_KEY_DURATION, t.live ? -1 : dur())
            .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, ArtCache.peek(t, 256)).build());
        session.setPlaybackState(new PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
                | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_STOP)
            .setState(loading ? PlaybackState.STATE_BUFFERING : (isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED), pos(), 1f).build());
        // Notification id 1 matches startForeground, so this call replaces the foreground
        // notification in place.
        if (fg && t != null) nm.notify(1, build());
        if (listener != null) listener.onChanged();
    }

    // ===== سجل آخر التشغيلات =====
    void addRecent(Track t) {
        // The recent list keeps the newest track first and drops older entries with the same uri.
        // Because n starts at 1, at most 14 old lines are kept, so the list holds 15 entries.
        if (t.live) return; // البث لا يُسجل
        try {
            String old = prefs.getString("recent", "");
            StringBuilder sb = new StringBuilder(Store.ser(t)).append("\n"); int n = 1;
            for (String l : old.split("\n")) { if (l.isEmpty()) continue; Track e = Store.de(l); if (e == null || e.uri.equals(t.uri)) continue; if (n++ >= 15) break; sb.append(l).append("\n"); }
            prefs.edit().putString("recent", sb.toString()).apply();
        } catch (Throwable e) {}
    }

    // ===== تنظيم القائمة =====
    public void jumpTo(int n) { if (n >= 0 && n < queue.size()) { idx = n; pendingSeek = 0; startTrack(); } }

    /**
     * Example: with idx=2, moving item 0 to position 3 shifts the current track left, so idx
     * becomes 1.
     */
    public void moveItem(int from, int to) {
        if (from < 0 || to < 0 || from >= queue.size() || to >= queue.size() || from == to) return;
        Track t = queue.remove(from); queue.add(to, t);
        if (idx == from) idx = to;
        else { if (from < idx && to >= idx) idx--; else if (from > idx && to <= idx) idx++; }
        saveState(); update();
    }

    public void removeAt(int i) {
        if (i < 0 || i >= queue.size()) return;
        // Removing the only track shuts the service down.
        if (queue.size() == 1) { closeAll(); return; }
        boolean cur = (i == idx);
        queue.remove(i);
        // After removing the current track, the following track slides into idx. If the removed
        // track was last, idx is clamped to the new last track and that track starts.
        if (cur) { if (idx >= queue.size()) idx = queue.size() - 1; pendingSeek = 0; startTrack(); }
        else { if (i < idx) idx--; saveState(); update(); }
    }

    public void addToQueue(Track t) {
        // With nothing current, adding a track starts a one-track queue immediately.
        if (current() == null) { List<Track> l = new ArrayList<>(); l.add(t); play(l, 0); }
        else { queue.add(t); saveState(); update(); }
    }
    public void playNext(Track t) {
        // The track is inserted right after the current one, so the next sequential advance
        // reaches it.
        if (current() == null) addToQueue(t);
        else { queue.add(idx + 1, t); saveState(); update(); }
    }

    // ===== تايمر النوم =====
    public void setSleepMinutes(int mins) {
        h.removeCallbacks(sleepRun);
        if (mins <= 0) { sleepAt = 0; return; }
        // Example: 30 minutes gives 1,800,000 ms. sleepAt lets the UI show the remaining time.
        long ms = 60000 * mins; sleepAt = System.currentTimeMillis() + ms; h.postDelayed(sleepRun, ms);
    }

    // ===== السرعة =====
    public void applySpeed() {
        // Speed applies only while the player is running, which is why it is reapplied after every
        // start().
        if (mp == null || !prepared) return; Track t = current(); if (t == null || t.live) return;
        try {
            if (mp.isPlaying()) {
                float sp = prefs.getFloat("speed", 1f);
                PlaybackParams pp = mp.getPlaybackParams(); pp.setSpeed(sp); mp.setPlaybackParams(pp);
            }
        } catch (Exception e) {}
    }

    // ===== EQ + باس + 3D على الجلسة الصوتية =====
    void createFx() {
        // Each effect is created separately, so an effect the device does not support leaves the
        // others working.
        releaseFx(); if (mp == null) return; int s = mp.getAudioSessionId();
        try { eq = new Equalizer(0, s); } catch (Throwable t) { eq = null; }
        try { bb = new BassBoost(0, s); } catch (Throwable t) { bb = null; }
        try { vz = new Virtualizer(0, s); } catch (Throwable t) { vz = null; }
        applyFx();
    }
    public void applyFx() {
        boolean on = prefs.getBoolean("eq_on", false);
        try { if (eq != null) { eq.setEnabled(on); short n = eq.getNumberOfBands(); short[] lim = eq.getBandLevelRange();
            // Integer.MIN_VALUE marks a band with no saved level. Saved levels are clamped to the
            // device's band range.
            for (short b = 0; b < n; b++) { int v = prefs.getInt("eq_b" + b, Integer.MIN_VALUE);
                if (v != Integer.MIN_VALUE) eq.setBandLevel(b, (short) Math.max(lim[0], Math.min(lim[1], v))); } } } catch (Throwable t) {}
        // Bass boost and virtualizer turn on only when the master eq_on switch is set and their
        // strength is above 0.
        try { if (bb != null) { int s = prefs.getInt("bb", 0); bb.setEnabled(on && s > 0); if (bb.getStrengthSupported()) bb.setStrength((short) s); } } catch (Throwable t) {}
        try { if (vz != null) { int s = prefs.getInt("vz", 0); vz.setEnabled(on && s > 0); if (vz.getStrengthSupported()) vz.setStrength((short) s); } } catch (Throwable t) {}
    }
    void releaseFx() { try { if (eq != null) eq.release(); } catch (Throwable t) {} try { if (bb != null) bb.release(); } catch (Throwable t) {} try { if (vz != null) vz.release(); } catch (Throwable t) {} eq = null; bb = null; vz = null; }

    // ===== حفظ واسترجاع القائمة =====
    void saveState() {
        try {
            SharedPreferences.Editor e = prefs.edit();
            // An empty queue or no current index erases the saved queue.
            if (queue.isEmpty() || idx < 0) { e.remove("q").remove("qi").remove("qp").apply(); return; }
            // نحفظ حتى 100 أغنية قبل الحالية وبحد أقصى 400 أغنية
            int from = Math.max(0, idx - 100), to = Math.min(queue.size(), from + 400);
            StringBuilder sb = new StringBuilder();
            for (int i = from; i < to; i++) sb.append(Store.ser(queue.get(i))).append("\n");
            e.putString("q", sb.toString())
             .putInt("qi", idx - from)
             .putInt("qp", pos() > 0 ? pos() : (pendingSeek > 0 ? pendingSeek : 0))
             .apply();
        } catch (Throwable t) {}
    }
    void restoreState() {
        try {
            // The resume preference is on by default.
            if (!prefs.getBoolean("resume", true)) return;
            String s = prefs.getString("q", null); if (s == null) return;
            List<Track> l = new ArrayList<>();
            for (String line : s.split("\n")) { if (line.isEmpty()) continue; Track t = Store.de(line); if (t != null) l.add(t); }
            int qi = prefs.getInt("qi", 0);
            // A saved index that falls outside the reloaded list discards the restore entirely.
            if (l.isEmpty() || qi < 0 || qi >= l.size()) return;
            queue = l; idx = qi; pendingSeek = prefs.getInt("qp", 0);
            // Live tracks restart from the live edge, so their saved position is dropped.
            if (current().live) pendingSeek = 0;
            update(); // يجهز الجلسة/الشاشة بدون تشغيل
        } catch (Throwable t) {}
    }

    /**
     * Saving before releaseMp lets pos() still read the live position.
     */
    @Override public void onDestroy() { saveState(); releaseMp(); session.release(); super.onDestroy(); }
}

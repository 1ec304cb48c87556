/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome through local broadcasts. The last result's status goes into
 * private SharedPreferences, so other components can poll it through the static is... and
 * readStatus helpers. LOAD reads a persisted playlist, checks its age and makes it current. EXPAND
 * rebuilds the current playlist with tracks taken from string-array resources, and can then save
 * it. SAVE writes the current playlist to a private file. CANCEL is handled on the main thread in
 * onStartCommand, where it marks the in-flight persister or builder as cancelled.
 */
package com.E.L.I.lab.dev3939.andapps011;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio50770_PlaylistManager extends IntentService {

    /**
     * Every action, broadcast and preference-file name is built from this prefix. The preference
     * file name is the prefix with its trailing dot removed.
     */
    public static String getActionPrefix() {
        return "com.E.L.I.lab.dev3939.andapps011.Audio50770.PlaylistManager.";
    }

    /**
     * Holds the playlist shared by every caller of the static accessors. The worker thread sets it
     * after a successful load or expand, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent writes and reads them on the worker thread. Once set, cancelled is never
     * cleared by this code.
     */
    private volatile boolean cancelled;
    private volatile Playlist.Persister loader;
    private volatile Playlist.Builder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    public Audio50770_PlaylistManager() {
        super("Audio50770_PlaylistManager");
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as a possible save because an expand request can end by calling
     * savePlaylist.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf requires the stored string to be
     * one of the PlaylistStatus constant names that storeStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
            }
        }
        return status;
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a stored playlist of any age. Without this
     * extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() +"action." +"LOAD", null, context, Audio50770_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null without storing any status when the persister ends cancelled or FAILED without
     * throwing. In that case the status stays LOADING, as set by onHandleIntent. The age is
     * measured from the moment loading starts. For example, with a timestamp 3,600,000 ms before
     * that moment and a maximum of 86,400,000, the age is 3,600,000, so the playlist is FRESH. A
     * timestamp later than the start gives a negative age, which is treated as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.Persister();
        if (loader != null) {
            try {
                long startTimeMillis = System.currentTimeMillis();

                loader.load(this, filename);

                if (!(loader.isCancelled() || loader.state == Playlist.Persister.State.FAILED)) {
                    long ageMillisecs = startTimeMillis -loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillisecs <= 0 || !(ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        playlist = new Playlist(loader, this);

                        storeStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the new playlist here, before onHandleIntent
                        // makes it current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);

                    }
                    else {
                        storeStatus(PlaylistStatus.STALE);
                        playlist = null;

                    }
                }
            }
            catch (FileNotFoundException e) {
                storeStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;

            }
            catch (IOException e) {
                e.printStackTrace();

                storeStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Success stores SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException from opening, writing, flushing or closing all fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null &&(filename != null && !"".equals(filename))) {


            storeStatus(PlaylistStatus.SAVING);

            loader = new Playlist.Persister(playlist);

            if (loader != null) {
                try {
                    DataOutputStream stream = null;
                    // The persister state is set by hand around save() so that onDestroy and
                    // CANCEL can see whether a write is under way.
                    loader.state = Playlist.Persister.State.RUNNING;
                    try {
                        stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));

                        loader.save(stream);

                        loader.state = Playlist.Persister.State.FINISHED;
                    }
                    catch (IOException e) {
                        loader.state = Playlist.Persister.State.FAILED;
                        // The exception is rethrown so that the outer catch skips the success path
                        // and reaches the ERROR_SAVING code below.
                        throw e;
                    }
                    finally {
                        // Flushing before closing pushes out the buffered bytes. The nested
                        // finally still closes the file if the flush throws.
                        if (stream  != null) {
                            try {
                                stream.flush();
                            }
                            finally {
                                stream.close();
                            }
                        }
                    }

                    storeStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix() +"broadcast." +"PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intent);
                    return;

                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                return;
            }
        }
        storeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated for this instance's broadcasts. commit() writes the preference
     * synchronously, so the new status is already stored when this returns and readStatus calls
     * can see it.
     */
    private void storeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();

            }
        }
    }
    /**
     * The error broadcast carries the status stored just before it, which lets receivers tell
     * apart ERROR_SAVING, CANCELLED_LOADING, ERROR_EXPANDING and the other failure kinds.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() +"broadcast." +"ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) intent.putExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // sendBroadcast relies on this manager, so it must be set before any intent is handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A persister that is saving is left alone, so a write in progress keeps running to
        // FINISHED or FAILED.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.state == Playlist.Persister.State.PENDING || this.loader.state == Playlist.Persister.State.RUNNING) {
                    this.loader.state = Playlist.Persister.State.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.state == Playlist.Builder.State.PENDING || this.expander.state == Playlist.Builder.State.RUNNING) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && ("com.E.L.I.lab.dev3939.andapps011.Audio50770.PlaylistManager.action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null){
                this.loader.state = Playlist.Persister.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix()+"action.LOAD").equals(action)) {

                storeStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading. A CANCEL that arrives during the load
                    // turns any result into CANCELLED_LOADING, even a playlist that loaded
                    // successfully.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {

                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() +"broadcast." +"PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is made current before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new playlist.
                            Audio50770_PlaylistManager.currentPlaylist = playlist;

                            loadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);

                        }
                        else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(getActionPrefix() +"broadcast." +"PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING if the persister failed without throwing.
                            notLoadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.STATUS", this.status.name());
                            notLoadedIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    }
                    else {
                        storeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                }
                else {
                    storeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }


            }
            else if ((getActionPrefix()+"action.EXPAND").equals(action)) {

                storeStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = Audio50770_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id must name an existing string array. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, such as the
                    // default 0.
                    int filesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.FILENAME");
                    // Saving is skipped for an empty filename. A missing filename still reaches
                    // savePlaylist when the flag is set, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = (!("".equals(filename)) && intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expandedPlaylist = null;
                    if (!this.cancelled) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.Builder(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] typeStrings = resources.getStringArray(typesResId);

                                // The builder is created with only the id and name, so the
                                // remaining metadata of the current playlist is copied onto it
                                // here.
                                this.expander.title = playlist.title;
                                this.expander.description = playlist.description;
                                this.expander.author = playlist.author;
                                this.expander.artwork = playlist.artwork;

                                expandedPlaylist = this.expander.addTracks(filenames, titles, descriptions, typeStrings).build();

                            }
                        }
                    }
                    else {
                        storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        // Reported; the checks below would report it again.
                        return;
                    }

                    // A CANCEL that arrives while tracks are being added marks the builder as
                    // cancelled. The built result is then dropped instead of becoming current.
                    if (this.expander != null && this.expander.isCancelled()) {
                        storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            storeStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded playlist, which becomes current
                            // below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() +"broadcast." +"PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            Audio50770_PlaylistManager.currentPlaylist = expandedPlaylist;

                            expandedIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);

                            // The save runs only after EXPANDED has been broadcast. With saving
                            // enabled, the stored status therefore moves from EXPANDED through
                            // SAVING to SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(expandedPlaylist, filename);

                            }

                        }
                        else {
                            storeStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    storeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix()+"action.SAVE").equals(action)) {

                // SAVING is stored before the current playlist is read, so a null playlist or a
                // bad filename moves the status from SAVING to ERROR_SAVING.
                storeStatus(PlaylistStatus.SAVING);

                savePlaylist(Audio50770_PlaylistManager.currentPlaylist, intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.FILENAME"));

            }
            else if ("com.E.L.I.lab.dev3939.andapps011.Audio50770.PlaylistManager.action.CANCEL".equals(action)) {

                //Handled in onStartCommand:

            }
        }
    }

}

/*
 * Lists one playlist's tracks and controls their playback through a bound AudioService, with
 * transport buttons, a seek bar and shuffle and repeat indicators. onStart binds the service and
 * registers three receivers, and onStop undoes both; on connection, applyPlaylist and updateList
 * hand the playlist over and may start track 0. An expandable playlist is loaded or expanded by
 * Audio45272_PlaylistManager and comes back through that class's static slot and a broadcast.
 * Shuffle and repeat live in shared preferences and are pushed to both playlists. Dialog 3 shows
 * progress while a track's details load, and dialog 2 shows those details.
 */
package lex.jamaicamusic.biz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * List activity that also handles its own control-bar clicks; the nested static classes reach into
 * its package-private fields and methods, so those members are the state they share.
 */
public class Audio45272
  extends SherlockListActivity
  implements View.OnClickListener
{
  private static boolean firstLaunch = true;
  /**
   * Static, so it is shared by every instance: the home-as-up flag is worked out on the first
   * onCreate in the process and reused after that.
   */
  private static ActionBarState actionBarState;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private View trackInfoView;
  TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageView backgroundImage;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Text last put in the track title slot; it is kept even when the view is missing, so
   * onSaveInstanceState can store it and onCreate can show it again.
   */
  String statusText;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * When non-null, the context-menu cache actions call it directly; when null, download and delete
   * start AudioCacheService with an intent instead, and cancel and reset-progress do nothing.
   */
  AudioCacheService audioCacheService;
  boolean cacheAvailable;
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * Track whose details dialog 3 is fetching; it is saved under GettingTrackInfo so a recreated
   * activity knows a fetch was under way, and it is cleared when the asset cannot be opened or the
   * activity is destroyed.
   */
  AudioItem trackInfoItem;
  /**
   * Loader started by dialog 3's prepare step; onDestroy cancels it with interruption.
   */
  TrackAsyncLoader loadTask;
  private boolean ringtoneEnabled;
  private boolean notificationEnabled;
  private boolean alarmEnabled;
  private boolean shareEnabled;
  private boolean shareMenuEnabled;
  private Toast toast;
  boolean analyticsNoticeShown;
  /**
   * Bound player, set by AudioServiceConnection; nearly every playback action checks it for null
   * first, because clicks and broadcasts can arrive before binding completes.
   */
  AudioService audioService;
  /**
   * True between onServiceConnected and unbinding or disconnection; together with serviceBinding,
   * which marks a bind request still in flight, it stops onStart from binding twice.
   */
  boolean serviceBound;
  private boolean serviceBinding;
  private ServiceConnection playerConnection;
  private ServiceConnection cacheConnection;
  /**
   * Runs TimeBlinkCallback after its delay: startProgressDelay posts it while playback is paused,
   * stopProgressDelay cancels it, and its running flag guards against posting twice.
   */
  ProgressDelayer progressDelayer;
  private MenuItem refreshMenuItem;
  /**
   * Posted on the seek bar one second after updateSeekBar whenever the service is playing, to
   * refresh the progress.
   */
  Runnable progressRunnable;
  /**
   * True when showProgress ran before the refresh menu item existed; onCreateOptionsMenu replays
   * it once the item is found, and it survives recreation through the saved state.
   */
  private boolean progressPending;
  /**
   * -1 until onCreate asks ActionBarUtils for this activity's index; it supplies the fallback
   * title in share messages.
   */
  int selectedIndex;
  /**
   * Vertical scroll of the track-info dialog, read from its scroll view when state is saved and
   * handed with that view to TrackInfoScrollRunnable.
   */
  int trackInfoScrollY;
  /**
   * Details shown by dialog 2; a null or empty value hides the matching heading, separator line
   * and text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True while dialog 2 is meant to be shown: onPrepareDialog fills the view only then, and
   * onCreate loads an expandable playlist with a max age of 0 when it is set.
   */
  boolean showingTrackInfo;
  /**
   * Set when the framework asks for a non-configuration instance, and cleared on every pause.
   */
  private boolean retainingConfig;
  /**
   * Added to list positions to turn them into playlist indices in item clicks and context menus.
   */
  private int listOffset;
  /**
   * List scroll state stored by onRestoreInstanceState and applied in the next onResume, then
   * dropped so that it is used only once.
   */
  private Parcelable listState;
  /**
   * Whether the options menu keeps its refresh item; it is set for expandable playlists.
   */
  private boolean needRefreshAction;
  private TrackAsyncLoader trackInfoTask;
  /**
   * True only on a fresh start with no saved state; updateList may then start track 0 once, and it
   * clears the flag.
   */
  boolean refreshListPending;
  /**
   * Whether the playlist comes from Audio45272_PlaylistManager rather than being built in place;
   * it drives loading in onCreate, saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  private int displayRotation;
  /**
   * Playlist shown in the list; for expandable playlists PlaylistManagerReceiver replaces it, and
   * isSameAs against the service's playlist tells whether these are the tracks being played.
   */
  Playlist playlist;
  AudioCacheStore playlistLoader;
  SeekBar seekBar;
  private PlaybackMode playbackMode;
  /**
   * Created in the constructor, so it posts to the thread that built the activity; error and
   * loading runnables go through it so they run after onPrepareDialog returns.
   */
  private final Handler handler;

  /**
   * Sets the defaults the lifecycle relies on: selectedIndex -1 means not looked up yet, both
   * service flags start false so onStart binds, and share is on while the ringtone, notification
   * and alarm items are off. The connection, delayer and runnable objects each keep a reference to
   * this activity.
   */
  public Audio45272()
  {
    this.selectedIndex = -1;
    this.playbackMode = PlaybackMode.STREAM;
    this.toast = null;
    this.serviceBound = false;
    this.serviceBinding = false;

    this.ringtoneEnabled = false;

    this.notificationEnabled = false;

    this.alarmEnabled = false;

    this.shareEnabled = true;

    this.shareMenuEnabled = true;

    this.analyticsNoticeShown = false;
    this.handler = new Handler();

    this.displayRotation = -1;
    this.playerConnection = new AudioServiceConnection(this);

    this.cacheConnection = new CacheServiceConnection(this);

    this.progressDelayer = new ProgressDelayer(new TimeBlinkCallback(this));
    this.progressRunnable = new SeekBarUpdateRunnable(this);
  }

  /**
   * Runs once when the class loads, before any instance exists, so actionBarState is never null in
   * onCreate.
   */
  static
  {
    actionBarState = new ActionBarState();
  }

  /**
   * Inflates the controls and wires their listeners, restores saved dialog, title and progress
   * state, then obtains the playlist: it is loaded, built in place, or left to a playlist manager
   * that is already running. Listeners are attached only to views the layout provides.
   */
  public void onCreate(Bundle savedState)
  {
    super.onCreate(savedState);
    setContentView(R.layout.audio_list);

    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);

    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);

      // The inflated controls keep the id from their own layout instead of taking one from the
      // stub.
      musicControls.setInflatedId(View.NO_ID);
      View controlsView = musicControls.inflate();

      if (controlsView != null) {
        TextView title = controlsView.findViewById(R.id.track_title);
        if (title != null)
          try {
            String text = "#00ddff";
            char first = "#00ddff".charAt(0);
            // Short #rgb / #argb colors are expanded to their long form.
            if (first == '#')
              switch ("#00ddff".length()) {
              // A four- or five-character value doubles each digit, so #abc becomes #aabbcc; any
              // other length, such as the seven characters here, matches no case and passes
              // through unchanged.
              case 4:
              case 5:
                text = "#";
                for (int i = 1; i < "#00ddff".length(); i++) {
                  char c = "#00ddff".charAt(i);
                  text = text + c + c;
                }
                break;
              }
            // Color.parseColor throws IllegalArgumentException for a malformed value; the empty
            // catch then leaves the title in its layout color.
            int textColor = Color.parseColor(text);
            title.setTextColor(textColor);
          } catch (IllegalArgumentException e) {
          }
      }
      else {
        // When the stub yields no view, the whole controls area is hidden.
        musicControls.setVisibility(View.GONE);
      }
    }

    // Buttons are looked up only when not already cached; updatePlayButtons uses the same lazy
    // lookup.
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    View shuffleBox = findViewById(R.id.indicator_shuffle_box);
    if (shuffleBox != null) {
      shuffleBox.setOnClickListener(this);
    }

    View repeatBox = findViewById(R.id.indicator_repeat_box);
    if (repeatBox != null) {
      repeatBox.setOnClickListener(this);
    }

    if (this.selectedIndex == -1) {
      this.selectedIndex = ActionBarUtils.getActivityIndex(this);
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      // The first operand compares a constant with itself and so is false; the flag therefore
      // equals whether ActionBarUtils finds an up class, and it is worked out once per process.
      if (!actionBarState.initialized)
      {
        actionBarState.homeAsUp = ((!"none".equals("none")) || (ActionBarUtils.getUpClass(this) != null));

        actionBarState.initialized = true;
      }
      ActionBarUtils.setHomeAsUp(actionBar, actionBarState.homeAsUp);
    }

    ListView listView = getListView();
    // A long press on a row opens the menu built in onCreateContextMenu.
    registerForContextMenu(listView);

    this.backgroundImage = ((ImageView)findViewById(R.id.background_image));
    if (this.backgroundImage != null) {
      Resources resources = getResources();
      BitmapFactory.Options options = new BitmapFactory.Options();
      // The first decode reads only the image size; BitmapUtils then picks a subsampling factor
      // against a 1024 by 1024 target, and the second decode builds the reduced bitmap, so the
      // background is not held in memory at full resolution.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeResource(resources, R.drawable.audio45272_background_image, options);
      options.inSampleSize = BitmapUtils.calculateInSampleSize(options, 1024, 1024);
      options.inJustDecodeBounds = false;
      Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.audio45272_background_image, options);
      if (bitmap != null) {
        this.backgroundImage.setImageBitmap(bitmap);
      }
    }

    View frostView = findViewById(R.id.background_frosting);
    if (frostView != null) {
      frostView.setBackgroundColor(2134061875);
    }

    // gettingTrackInfo records that a track-info fetch was under way at save time; the restored
    // item stays in trackInfoItem, where case 3 of onPrepareDialog reads it.
    boolean gettingTrackInfo = false;
    if (savedState != null) {
      this.showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
      this.trackInfoItem = ((AudioItem)savedState.getParcelable("GettingTrackInfo"));

      if (this.trackInfoItem != null) {
        gettingTrackInfo = true;
      }
      this.trackInfoTitle = savedState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedState.getString("TrackInfoArtist");
      this.trackInfoYear = savedState.getString("TrackInfoYear");

      this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");

      this.trackInfoDescription = savedState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedState.getString("StatusText");
      // Showing the restored title also stores it in statusText again, through setTrackTitle.
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.progressPending = savedState.getBoolean("StartProgressWhenActionReady");

      this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");

      this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
    }

    this.refreshListPending = (savedState == null);

    // With no playlist manager running, an expandable playlist is loaded from its saved file and a
    // fixed one is built at once from the bundled tracks.
    if (!Audio45272_PlaylistManager.isRunning(this)) {
      this.playlistExpandable = Playlist.isExpandable(this);

      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        long maxAge;
        // The max age is 0 when the track-info dialog is showing or a fetch was under way, and
        // 86400000 ms (24 hours) otherwise; the manager decides what that age means.
        if (this.showingTrackInfo)
          maxAge = 0L;
        else if (gettingTrackInfo) {
          maxAge = 0L;
        }
        else {
          maxAge = 86400000L;
        }
        loadPlaylist(maxAge);
      } else {
        // For a fixed playlist the tracks come from the builder's addTracks and the modes from
        // preferences, and the list is bound right away; the service receives the playlist once it
        // connects.
        this.playlist = new PlaylistBuilder(this).setId("Audio45272/playlist_379154_271569_45272").addTracks(this).setUpdateMode(PlaylistUpdateMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setActivityClassName(getClass().getName()).build();

        updateList(listView);
      }
    }
    else {
      // A manager is already running, so no load starts here and the playlist is set only when
      // PlaylistManagerReceiver handles a loaded or expanded broadcast. Expandability is read
      // again only on a fresh start, because saved state already carries it.
      if (savedState == null) {
        this.playlistExpandable = Playlist.isExpandable(this);

        this.needRefreshAction = this.playlistExpandable;
      }

      // If the menu is not built yet, showProgress defers the spinner until the refresh item
      // exists.
      if (Audio45272_PlaylistManager.isExpanding(this)) {
        showProgress();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    ActivityTracker.onActivityCreated(this);

    ActivityTracker.afterCreate();

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // displayRotation stays -1 when no display is returned.
    if (display != null)
      this.displayRotation = display.getRotation();
  }

  /**
   * Cancels the pending track-info loader and drops the service and item references; the
   * background image's drawables are cleared so the view no longer holds its bitmap.
   */
  protected void onDestroy()
  {
    ActivityTracker.onActivityDestroyed(this);
    super.onDestroy();
    if (this.loadTask != null) {
      this.loadTask.cancel(true);
      this.loadTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    if (this.backgroundImage != null)
    {
      this.backgroundImage.setImageDrawable(null);
      this.backgroundImage.setBackgroundDrawable(null);

      this.backgroundImage = null;
    }
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    super.onActivityResult(requestCode, resultCode, intent);
  }

  public void onBackPressed()
  {
    ActivityTracker.onBackPressed(this);
    super.onBackPressed();
  }

  protected void onListItemClick(ListView listView, View view, int position, long id)
  {
    // A negative index is ignored, but the click still reaches the superclass.
    int index = this.listOffset + position;
    if (index >= 0) {
      playTrack(index);
    }
    super.onListItemClick(listView, view, position, id);
  }

  /**
   * Refreshes a managed dialog each time it is shown: id 2 fills the track-info view from the
   * stored fields, and id 3 starts loading details for trackInfoItem.
   */
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id) {
    case 2:
      // Nothing is filled unless the dialog is meant to be showing and onCreateDialog has inflated
      // its view.
      if ((!this.showingTrackInfo) || (this.trackInfoView == null)) break;
      TextView titleText = this.trackInfoView.findViewById(R.id.title_text);

      if (titleText != null) {
        // A null or empty title shows a placeholder string instead.
        if ((this.trackInfoTitle == null) || (this.trackInfoTitle.length() <= 0)) {
          titleText.setText(getString(R.string.track_has_no_title));
        }
        else {
          titleText.setText(this.trackInfoTitle);
        }
      }
      View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);

      View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);

      // Artist, album, year, shoutcast and description all follow the same rule: heading,
      // separator and text are visible only for a non-null, non-empty value, and otherwise all
      // three are GONE so that no empty section shows.
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (artistHeading != null)
          artistHeading.setVisibility(View.VISIBLE);
        if (artistLine != null)
          artistLine.setVisibility(View.VISIBLE);
        if (artistText != null) {
          artistText.setText(this.trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (artistHeading != null)
          artistHeading.setVisibility(View.GONE);
        if (artistLine != null)
          artistLine.setVisibility(View.GONE);
        if (artistText != null) {
          artistText.setVisibility(View.GONE);
        }
      }

      View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);

      View albumLine = this.trackInfoView.findViewById(R.id.album_line);
      TextView albumText = this.trackInfoView.findViewById(R.id.album_text);

      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (albumHeading != null)
          albumHeading.setVisibility(View.VISIBLE);
        if (albumLine != null)
          albumLine.setVisibility(View.VISIBLE);
        if (albumText != null) {
          albumText.setText(this.trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (albumHeading != null)
          albumHeading.setVisibility(View.GONE);
        if (albumLine != null)
          albumLine.setVisibility(View.GONE);
        if (albumText != null) {
          albumText.setVisibility(View.GONE);
        }
      }

      View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);

      View yearLine = this.trackInfoView.findViewById(R.id.year_line);
      TextView yearText = this.trackInfoView.findViewById(R.id.year_text);

      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (yearHeading != null)
          yearHeading.setVisibility(View.VISIBLE);
        if (yearLine != null)
          yearLine.setVisibility(View.VISIBLE);
        if (yearText != null) {
          yearText.setText(this.trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (yearHeading != null)
          yearHeading.setVisibility(View.GONE);
        if (yearLine != null)
          yearLine.setVisibility(View.GONE);
        if (yearText != null) {
          yearText.setVisibility(View.GONE);
        }
      }

      View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);

      View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);

      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
      {
        if (shoutcastHeading != null)
          shoutcastHeading.setVisibility(View.VISIBLE);
        if (shoutcastLine != null)
          shoutcastLine.setVisibility(View.VISIBLE);
        if (shoutcastText != null) {
          shoutcastText.setText(this.trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (shoutcastHeading != null)
          shoutcastHeading.setVisibility(View.GONE);
        if (shoutcastLine != null)
          shoutcastLine.setVisibility(View.GONE);
        if (shoutcastText != null) {
          shoutcastText.setVisibility(View.GONE);
        }
      }

      View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);

      View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);

      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (descriptionHeading != null)
          descriptionHeading.setVisibility(View.VISIBLE);
        if (descriptionLine != null)
          descriptionLine.setVisibility(View.VISIBLE);
        if (descriptionText != null) {
          descriptionText.setText(this.trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);

          ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);

          // The scroll is posted so it runs after the current layout pass, once the new
          // description text is in place.
          if (scrollView != null)
            scrollView.post(new TrackInfoScrollRunnable(this, scrollView));
        }
      }
      else
      {
        if (descriptionHeading != null)
          descriptionHeading.setVisibility(View.GONE);
        if (descriptionLine != null)
          descriptionLine.setVisibility(View.GONE);
        if (descriptionText != null)
          descriptionText.setVisibility(View.GONE);
      }
      break;
    case 3:
      // Live streams are read by TextLoadTask from the item's URI; other tracks go through
      // TrackLoadCallback, from an asset file descriptor or from a stream URI. Each task is kept
      // in loadTask so onDestroy can cancel it.
      AudioItem item = this.trackInfoItem;
      if (item != null) {
        if (item.getSource().isLiveStream()) {
          DownloadCallback callback = new DownloadCallback(this, item);
          TextLoadTask textTask = new TextLoadTask(callback);
          this.loadTask = textTask;
          textTask.execute(item.getUri());
        } else {
          TrackLoadCallback callback = new TrackLoadCallback(this, item);
          // Asset tracks are opened from the playlist's audio folder when it is set. For folder
          // "music" and file "a.mp3", the path is "music/a.mp3". A playlist that is still loading
          // (a restored dialog) gives no folder.
          if (item.isAsset()) {
            AssetLoadTask assetTask = new AssetLoadTask(callback);
            this.loadTask = assetTask;
            try {
              String trackFile = item.getUri();
              String audioFolder = this.playlist != null ? this.playlist.getAudioFolder() : null;

              if ((audioFolder != null) && (!"".equals(audioFolder))) {
                trackFile = audioFolder + '/' + trackFile;
              }

              // openFd throws IOException when the asset cannot be opened; the fetch is then
              // abandoned and the error runnable is posted, so it runs after this method returns.
              assetTask.execute(getAssets().openFd(trackFile));
            } catch (IOException ioe) {
              ioe.printStackTrace();
              this.loadTask = null;
              this.trackInfoItem = null;
              if (this.handler != null)
                this.handler.post(new ShowTrackErrorRunnable(this, item));
            }
          }
          else
          {
            StreamLoadTask streamTask = new StreamLoadTask(callback);
            this.loadTask = streamTask;
            streamTask.execute(item.getUri());
          }
        }
      } else if (this.handler != null) {
        this.handler.post(new ShowLoadingRunnable(this));
      }
      break;
    }
  }

  /**
   * Builds the share action and then appends the default menu. The refresh item is kept only when
   * needRefreshAction is set, and a deferred spinner is shown as soon as that item exists.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (this.shareMenuEnabled) {
      MenuItem actionShare = menu.findItem(R.id.share);

      if (actionShare != null) {
        // The provider gets a fixed history file and a share intent built from the state at this
        // moment; the intent is set only here, when the menu is created.
        ShareActionProvider shareSource = (ShareActionProvider)actionShare.getActionProvider();

        shareSource.setShareHistoryFileName("share_history.xml");
        Intent shareIntent = buildShareIntent();
        shareSource.setShareIntent(shareIntent);
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    inflater.inflate(R.menu.default_options_menu, menu);

    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressPending)
        showProgress();
    }
    else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Runs before each display of the menu and ticks the shuffle and repeat choices from the stored
   * modes, so the checks match the preferences.
   */
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu shuffleModeMenu = shuffleMenu.getSubMenu();
      if (shuffleModeMenu != null) {
        PlaylistMode mode = getPlaylistMode();
        int shuffleModeId = mode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

        MenuItem shuffleModeOption = shuffleModeMenu.findItem(shuffleModeId);

        if (shuffleModeOption != null) {
          shuffleModeOption.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu repeatModeMenu = repeatMenu.getSubMenu();
      if (repeatModeMenu != null) {
        RepeatMode repeatMode = getRepeatMode();
        int repeatModeId;
        switch (repeatMode) {
        case OFF:
          repeatModeId = R.id.repeat_mode_off;

          break;
        case ALL_TRACKS:
          repeatModeId = R.id.repeat_mode_all;

          break;
        case ONE_TRACK:
          repeatModeId = R.id.repeat_mode_single;

          break;
        default:
          repeatModeId = R.id.repeat_mode_off;
        }

        MenuItem repeatModeOption = repeatModeMenu.findItem(repeatModeId);

        if (repeatModeOption != null) {
          repeatModeOption.setChecked(true);
        }

      }

    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Group ids encode the action and item ids encode the adapter position: 6 track info, 1
   * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected adds listOffset back to the
   * position. An invalid index gives a menu with no header or items.
   */
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;

    int itemIndex = adapterInfo.position + this.listOffset;

    if ((this.playlist != null) && (this.playlist.isValidIndex(itemIndex))) {
      AudioItem item = this.playlist.getItem(itemIndex);
      if (item != null) {
        menu.setHeaderTitle(item.getTitle());
        menu.add(6, adapterInfo.position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (this.ringtoneEnabled) {
        menu.add(1, adapterInfo.position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        menu.add(2, adapterInfo.position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        menu.add(3, adapterInfo.position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled)
        menu.add(4, adapterInfo.position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Dispatches on group id. An item id of -1 or an unknown group goes to the superclass; every
   * handled group returns true, even when its guard blocks the action.
   */
  public boolean onContextItemSelected(android.view.MenuItem item)
  {
    int adapterIndex = item.getItemId();
    if (adapterIndex == -1) {
      return super.onContextItemSelected(item);
    }

    int position = adapterIndex + this.listOffset;
    switch (item.getGroupId()) {
    case 1:
      if (this.ringtoneEnabled) {
        // The second argument is the RingtoneManager type: ringtone, notification or alarm.
        // getTypeLabel accepts only these three and throws on others.
        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
      }

      break;
    case 2:
      if (this.notificationEnabled) {
        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
      }

      break;
    case 3:
      if (this.alarmEnabled) {
        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
      }

      break;
    case 4:
      // The share text comes from describeTrack; the toasts cover a missing item and a missing
      // playlist.
      if (this.shareEnabled) {
        Intent intent = null;

        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null) {
            String info = describeTrack(audioItem);

            if (info.length() == 0) {
              info = getString(R.string.listening_to, ActionBarUtils.getActivityTitle(this, this.selectedIndex));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, info);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (intent != null) {
          startActivity(intent);
        }
      }
      break;
    // The item must be stored first, because showDialog(3) leads to onPrepareDialog, which reads
    // trackInfoItem to start the load.
    case 6:
      if (this.playlist != null) {
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
          this.trackInfoItem = audioItem;
          showDialog(3);
        }
      }

      break;
    // Groups 11 and 12 download a cacheable, non-live track, the first with autoplay. With the
    // cache service bound the call is direct; otherwise AudioCacheService is started with the URI
    // and the autoplay flag.
    case 11:
      if (this.playlist != null) {
        AudioItem audioItem = this.playlist.getItem(position);
        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.getSource().isLiveStream()))
        {
          if (this.audioCacheService != null) {
            this.audioCacheService.download(audioItem.getUri(), false, true);
          }
          else
          {
            Intent downloadIntent = new Intent("lex.jamaicamusic.biz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

            downloadIntent.putExtra("lex.jamaicamusic.biz.extra.FROM_URI", audioItem.getUri());

            downloadIntent.putExtra("lex.jamaicamusic.biz.extra.AUTOPLAY", true);

            startService(downloadIntent);
          }
        }

      }

      break;
    case 12:
      if (this.playlist != null) {
        AudioItem audioItem = this.playlist.getItem(position);
        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.getSource().isLiveStream()))
        {
          if (this.audioCacheService != null)
          {
            this.audioCacheService.download(audioItem.getUri(), false, false);
          }
          else {
            Intent downloadIntent = new Intent("lex.jamaicamusic.biz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

            downloadIntent.putExtra("lex.jamaicamusic.biz.extra.FROM_URI", audioItem.getUri());

            downloadIntent.putExtra("lex.jamaicamusic.biz.extra.AUTOPLAY", false);

            startService(downloadIntent);
          }
        }

      }

      break;
    // Cancelling needs the bound cache service; without it this group does nothing.
    case 13:
      if ((this.playlist != null) && (this.audioCacheService != null)) {
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
          this.audioCacheService.cancelDownload(audioItem.getUri());
        }
      }

      break;
    // Groups 14 and 15 both play the selected track.
    case 14:
      playTrack(position);
      break;
    case 15:
      playTrack(position);

      break;
    // Pause and stop act only when the service holds this screen's playlist and the selected row
    // is its current track; resume-pending is cleared before the command is sent.
    case 16:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
      {
        this.audioService.refresh();
        this.audioService.setResumePending(false);
        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

        startService(intent);
      }
      break;
    case 17:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
      {
        this.audioService.refresh();
        this.audioService.setResumePending(false);
        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

        startService(intent);
      }
      break;
    // Restart rewinds the current track to 0 and resets its cached progress; for any other row
    // only the cached progress is reset, and only when the cache service is bound. The list is
    // redrawn when anything changed.
    case 18:
      if ((this.audioService != null) && (this.playlist != null)) {
        boolean updateList = false;

        if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
        {
          this.audioService.refresh();
          this.audioService.setResumePending(false);
          this.audioService.seekTo(0);
          if (this.audioCacheService != null) {
            this.audioCacheService.setProgress(this.playlist.getEntry(position), 0);
          }
          updateList = true;
        }
        else if (this.audioCacheService != null) {
          this.audioCacheService.setProgress(this.playlist.getEntry(position), 0);

          updateList = true;
        }

        if (updateList) {
          BaseAdapter adapter = (BaseAdapter)getListAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }

      }

      break;
    // Delete goes through the bound cache service when present, and otherwise through a DELETE
    // intent to AudioCacheService.
    case 19:
      if (this.playlist != null) {
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
          if (this.audioCacheService != null) {
            this.audioCacheService.deleteItem(audioItem.getUri());
          }
          else {
            Intent removeIntent = new Intent("lex.jamaicamusic.biz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

            removeIntent.putExtra("lex.jamaicamusic.biz.extra.FROM_URI", audioItem.getUri());

            startService(removeIntent);
          }
        }

      }

      break;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Handles items in two passes: the first switch covers this screen's actions, the second runs
   * only while handled is still false and covers home and about, and whatever is left reaches the
   * superclass. The shuffle items leave handled false and so go on to the later steps; repeat
   * items count as handled only when a playlist exists.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;

    switch (item.getItemId())
    {
    case R.id.stop:
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

        startService(intent);
      }

      handled = true;
      break;
    case R.id.refresh:
      // The scroll position is saved before expanding, so updateList can restore it in the rebuilt
      // list.
      saveListPosition();
      expandPlaylist();
      handled = true;

      break;
    case R.id.share:
      Intent shareIntent = buildShareIntent();
      startActivity(shareIntent);
      handled = true;

      break;
    case R.id.shuffle_mode_on:
      setPlaylistMode(PlaylistMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.shuffle_mode_off:
      setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
        handled = true;
      }

      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        handled = true;
      }

      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        handled = true;
      }

      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;

      break;
    }

    if (!handled) {
      switch (item.getItemId()) {
      // Up navigation: when ActionBarUtils says a resolved up class is needed, the parent intent
      // is replaced by an explicit ACTION_MAIN intent, and it is marked with HomeAsUp. If the
      // parent belongs in a new task, a back stack is built; otherwise the parent starts with
      // CLEAR_TOP, unless it is the dashboard class and ActionBarUtils reports no dashboard.
      case android.R.id.home:
        Intent upIntent = NavUtils.getParentActivityIntent(this);

        // With no declared parent, the item stays unhandled.
        if (upIntent == null) {
          break;
        }
        if (ActionBarUtils.needsUpClass(upIntent.getComponent().getClassName())) {
          Class upClass = ActionBarUtils.getUpClass(this);

          // Without an up class the item stays unhandled and falls through to the superclass.
          if (upClass == null) {
            Log.w("ActionBarUtils", "No valid parent -- getUpClass() returned null.");

            handled = false;

            break;
          }

          upIntent = new Intent(Intent.ACTION_MAIN).setClassName(this, upClass.getName());
        }

        upIntent.putExtra("HomeAsUp", true);
        if (NavUtils.shouldUpRecreateTask(this, upIntent))
        {
          TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
        }
        else if ((!"lex.jamaicamusic.biz.Dashboard_000".equals(upIntent.getComponent().getClassName())) || (ActionBarUtils.hasDashboard()))
        {
          upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(upIntent);
        }
        handled = true;

        break;
      case R.id.about:
        showDialog(0);
        handled = true;
      }

    }

    if (!handled) {
      if (!super.onOptionsItemSelected(item))
        return false;
    }
    return true;
  }

  protected void onRestoreInstanceState(Bundle savedState)
  {
    super.onRestoreInstanceState(savedState);
    // This only stores the list state; onResume applies it.
    this.listState = savedState.getParcelable("listState");
  }

  protected void onResume()
  {
    super.onResume();

    if (this.listState != null) {
      getListView().onRestoreInstanceState(this.listState);
      this.listState = null;
    }

    ActivityTracker.onActivityResumed(this);
  }

  /**
   * Saves the scroll position and current track to preferences on every pause, and clears
   * retainingConfig.
   */
  protected void onPause()
  {
    ActivityTracker.beforePause();
    ActivityTracker.onActivityPaused(this);

    super.onPause();
    saveListPosition();
    this.retainingConfig = false;
  }

  /**
   * Binds the player, registers the player, ringtone and playlist-manager receivers, and refreshes
   * the seek bar. Each receiver field is set only here and cleared in onStop, so the null checks
   * keep a receiver from being registered twice.
   */
  protected void onStart()
  {
    super.onStart();

    ActivityTracker.onActivityStarted(this);

    getSupportActionBar();

    // The playback mode is read again on each start, so preference changes made while the screen
    // was away take effect.
    this.playbackMode = PodcastPreferences.getPlaybackMode(this);

    // Binding starts only when the activity is neither bound nor binding; onServiceConnected
    // clears serviceBinding.
    if ((!this.serviceBound) && (!this.serviceBinding)) {
      this.serviceBinding = true;

      Intent intent = new Intent("lex.jamaicamusic.biz.audio.action.START", null, this, AudioService.class);

      intent.putExtra("lex.jamaicamusic.biz.extra.PLAYER_TYPE", 0);

      bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
    }

    if (this.audioServiceReceiver == null) {
      // Player broadcasts: state change, now-playing text, position, track change and error.
      IntentFilter filter = new IntentFilter("lex.jamaicamusic.biz.broadcast.STATE_CHANGED");

      filter.addAction("lex.jamaicamusic.biz.broadcast.NOW_PLAYING_TEXT_CHANGED");

      filter.addAction("lex.jamaicamusic.biz.broadcast.POSITION_CHANGED");

      filter.addAction("lex.jamaicamusic.biz.broadcast.TRACK_CHANGED");

      filter.addAction("lex.jamaicamusic.biz.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver(this);

      if (this.audioServiceReceiver != null) {
        registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("lex.jamaicamusic.biz.SetRingtoneService.RINGTONE_SET");

      filter.addAction("lex.jamaicamusic.biz.SetRingtoneService.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver(this);

      if (this.setRingtoneReceiver != null) {
        registerReceiver(this.setRingtoneReceiver, filter);
      }
    }

    if (this.playlistManagerReceiver == null) {
      // Playlist-manager results: loaded, not loaded, saved, expanded and error.
      IntentFilter filter = new IntentFilter("lex.jamaicamusic.biz.Audio45272.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("lex.jamaicamusic.biz.Audio45272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

      filter.addAction("lex.jamaicamusic.biz.Audio45272.PlaylistManager.broadcast.PLAYLIST_SAVED");

      filter.addAction("lex.jamaicamusic.biz.Audio45272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

      filter.addAction("lex.jamaicamusic.biz.Audio45272.PlaylistManager.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver(this);

      if (this.playlistManagerReceiver != null) {
        registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    // The seek bar is set up now for the case where the service is already connected; otherwise
    // onServiceConnected repeats this step.
    updateSeekBar();
  }

  /**
   * Mirrors onStart: the expandable playlist is saved unless the manager reports busy, the
   * track-info task is cancelled, the player is unbound and all three receivers are unregistered.
   * The title and seek bar caches are dropped so they are looked up again, and the action-bar
   * spinner is removed.
   */
  protected void onStop()
  {
    super.onStop();

    if ((this.playlistExpandable) && (!Audio45272_PlaylistManager.isBusy(this))) {
      savePlaylist();
    }

    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }

    if (this.serviceBound) {
      unbindService(this.playerConnection);

      this.serviceBound = false;
      this.serviceBinding = false;
    }

    if (this.audioServiceReceiver != null) {
      unregisterReceiver(this.audioServiceReceiver);

      this.audioServiceReceiver = null;
    }

    if (this.setRingtoneReceiver != null) {
      unregisterReceiver(this.setRingtoneReceiver);

      this.setRingtoneReceiver = null;
    }

    if (this.playlistManagerReceiver != null) {
      unregisterReceiver(this.playlistManagerReceiver);

      this.playlistManagerReceiver = null;
    }

    this.trackTitleView = null;
    this.seekBar = null;

    hideProgress();

    ActivityTracker.onActivityStopped();
  }

  public Object onRetainNonConfigurationInstance()
  {
    // Marks that the activity is being recreated for a configuration change; onPause clears the
    // flag.
    this.retainingConfig = true;

    return super.onRetainNonConfigurationInstance();
  }

  /**
   * When the screen returns from the background, an expandable playlist is refreshed according to
   * the manager's status: EXPANDED starts a new expansion, and SAVED reloads the saved file with a
   * 24-hour age.
   */
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable) {
      ActivityTracker.onActivityRestarted();
      PlaylistStatus status = Audio45272_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Handles the control bar. Play gives the service this playlist and starts at its current index,
   * or at 0 without a playlist. Previous and next go to the service only when it plays this
   * playlist; otherwise they only move the playlist's cursor and redraw the list.
   */
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();

      if (id == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.refresh();
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;

          intent.putExtra("lex.jamaicamusic.biz.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("lex.jamaicamusic.biz.extra.PLAYER_TYPE", 0);

          startService(intent);
        }
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

          startService(intent);
        }
      } else if (id == R.id.prev) {
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());

          startService(intent);
        } else if (this.playlist != null)
        {
          this.playlist.previous();

          BaseAdapter adapter = (BaseAdapter)getListAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());

          startService(intent);
        } else if (this.playlist != null)
        {
          this.playlist.next(NextTrigger.MANUAL);

          BaseAdapter adapter = (BaseAdapter)getListAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle_box) {
        if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
          setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
        else
          setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
      }
      else if (id == R.id.indicator_repeat_box) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));

          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        }
      }
    }
  }

  /**
   * Writes every key that onCreate reads back, and also keeps the list state in listState. The
   * track-info scroll offset is read live only while that dialog is showing; otherwise no key is
   * written and onCreate falls back to 0.
   */
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    outState.putParcelable("listState", this.listState = getListView().onSaveInstanceState());

    if (this.trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }

    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();

        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);

    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);

    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  protected void onUserLeaveHint() {
  }

  /**
   * Reuses a single Toast, so a new message replaces the one on screen; null and empty messages
   * are ignored.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0)) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Stores the first visible row and its top offset in pixels, which updateList passes to
   * setSelectionFromTop: with row 5 sitting 40 px above the top, it stores 5 and -40. The player
   * state name and current index are also stored when a playlist exists.
   */
  private void saveListPosition()
  {
    int listIndex = getListView().getFirstVisiblePosition();
    View firstItem = getListView().getChildAt(0);
    int itemTop = firstItem == null ? 0 : firstItem.getTop();

    SharedPreferences settings = getPreferences(MODE_PRIVATE);

    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();

      if (editor != null) {
        editor.putInt("listIndex", listIndex);
        editor.putInt("listTop", itemTop);

        if (this.playlist != null) {
          editor.putString("playerState", this.playlist.getPlayerState().name());

          editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }

        // commit writes synchronously, so the values are stored before the pause continues.
        editor.commit();
      }
    }
  }

  /**
   * Binds the playlist to the list, creating the adapter once and afterwards only swapping its
   * playlist, and restores the saved scroll position. On a fresh start with a bound service it
   * plays track 0 once, when the service is idle or stopped on some other playlist.
   * onServiceConnected calls it again, because the auto-start needs the service.
   */
  private void updateList(ListView listView) {
    if (listView != null) {
      if (getListAdapter() == null) {
        setListAdapter(new PlaylistAdapter(this, this.playlist));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }

      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        int listIndex = settings.getInt("listIndex", 0);
        int itemTop = settings.getInt("listTop", 0);

        getListView().setSelectionFromTop(listIndex, itemTop);
      }

      if ((this.refreshListPending) && (this.playlist != null) && (this.audioService != null)) {
        boolean isPlaylistLoaded = this.playlist.isSameAs(this.audioService.getPlaylist());

        if ((this.audioService.isIdle()) || ((this.audioService.isStopped()) && (!isPlaylistLoaded)))
        {
          playTrack(0);
        }

        this.refreshListPending = false;
      }
    }
  }

  // Hands a newly loaded playlist to the service, carrying over the track the service is on.
  private void applyPlaylist(Playlist newPlaylist)
  {
    // Both the service and the new playlist must exist; otherwise nothing is handed over.
    if ((this.audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        // When the service holds a playlist other than this screen's current one, the new playlist
        // is taken only if isSameAs matches; otherwise the service keeps its own and the method
        // returns.
        if (!servicePlaylist.isIdentical(this.playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The track to carry over is the service playlist's current index, if its item matches
          // what the service is playing. Otherwise the playing item is searched for in the new
          // playlist, first as an item and then by URI, giving -1 when nothing matches. If the
          // service is on index 3 but that item now sits at 7, the new current index is 7.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.getUri());
              }
            }
            else {
              index = -1;
            }
          }
          // An index of -1 or out of range leaves the new playlist's own current index as it is.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The service's player state is copied onto the playlist it is about to receive.
        newPlaylist.setPlayerState(this.audioService.getState());
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.refresh();
    }
  }

  // True when the cache service already holds a local file for the given URI.
  boolean isCached(String uri)
  {
    // False when the cache service is not bound or the URI is null or empty; otherwise it checks
    // for a file at the cache service's path for that URI.
    return (this.audioCacheService != null) && (uri != null) && (uri.length() > 0) && (new File(this.audioCacheService.getPath(uri)).exists());
  }

  /**
   * Asks the playlist manager to load Audio45272_playlist.json, passing maxAge in milliseconds;
   * PlaylistManagerReceiver handles the result, and a not-loaded result leads on to
   * expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("lex.jamaicamusic.biz.Audio45272.PlaylistManager.action.LOAD", null, this, Audio45272_PlaylistManager.class);

    intent.putExtra("lex.jamaicamusic.biz.PlaylistManager.extra.FILENAME", "Audio45272_playlist.json");

    intent.putExtra("lex.jamaicamusic.biz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    startService(intent);
  }

  /**
   * Hands the manager a playlist built without addTracks, carrying the current modes, through its
   * static setter, and sends the resource ids of the track files, titles, descriptions and types
   * with a request to save afterwards. The spinner stays until PlaylistManagerReceiver handles the
   * expanded or expansion-error broadcast.
   */
  final void expandPlaylist() {
    Intent intent = new Intent("lex.jamaicamusic.biz.Audio45272.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio45272_PlaylistManager.class);

    Playlist expandedPlaylist = new PlaylistBuilder(this).setId("Audio45272/playlist_379154_271569_45272").setUpdateMode(PlaylistUpdateMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setActivityClassName(getClass().getName()).build();
    if (expandedPlaylist != null) {
      Audio45272_PlaylistManager.setPlaylist(expandedPlaylist);
      intent.putExtra("lex.jamaicamusic.biz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio45272_track_files);

      intent.putExtra("lex.jamaicamusic.biz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio45272_track_titles);

      intent.putExtra("lex.jamaicamusic.biz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio45272_track_descriptions);

      intent.putExtra("lex.jamaicamusic.biz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio45272_track_types);

      intent.putExtra("lex.jamaicamusic.biz.PlaylistManager.extra.FILENAME", "Audio45272_playlist.json");

      intent.putExtra("lex.jamaicamusic.biz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);
      showProgress();
    } else {
      // When the builder yields nothing, the user is told and the list is rebound to the current
      // playlist.
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      updateList(getListView());
    }
  }

  final void savePlaylist() {
    Intent intent = new Intent("lex.jamaicamusic.biz.Audio45272.PlaylistManager.action.SAVE", null, this, Audio45272_PlaylistManager.class);

    intent.putExtra("lex.jamaicamusic.biz.PlaylistManager.extra.FILENAME", "Audio45272_playlist.json");

    // The playlist goes into the manager's static slot before the intent is sent, so it is there
    // when the save runs.
    Audio45272_PlaylistManager.setPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * With a prepared track in the service, the message is listening_to formatted with the
   * now-playing text, skipping the no-track placeholder, plus a space and the URI for a remote
   * item. Otherwise the playlist's current item is described. An empty result falls back to
   * listening_to with the screen's title.
   */
  private Intent buildShareIntent() {
    String info = "";

    if ((this.audioService != null) && (this.audioService.isPrepared())) {
      String titleField = this.audioService.getNowPlayingText();

      if ((titleField != null) && (titleField.length() > 0) && (!titleField.equals(getString(R.string.no_track))))
      {
        info = getString(R.string.listening_to, titleField);
      }
      AudioItem item = this.audioService.getCurrentItem();

      if ((item != null) && (item.isRemote())) {
        if (info.length() > 0) {
          info = info + ' ';
        }
        info = info + item.getUri();
      }
    } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
      info = describeTrack(this.playlist.getCurrentItem());
    }

    String message = info.length() == 0 ? getString(R.string.listening_to, ActionBarUtils.getActivityTitle(this, this.selectedIndex)) : info;

    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT, message);

    return shareIntent;
  }

  /**
   * Builds the title with whichever of artist, album and year exist, in parentheses,
   * comma-separated and in that order, then appends the URI for remote items: title T with album A
   * and year 1999 gives T (A, 1999). Without a title only the URI is used, or an empty string if
   * that is empty too. The result is always formatted through listening_to.
   */
  private String describeTrack(AudioItem item) {
    String message = "";

    if (item != null) {
      message = item.getTitle();

      if ((message != null) && (message.length() > 0)) {
        String artist = item.getArtist();
        String album = item.getAlbum();
        String year = item.getYear();
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        if ((hasArtist) || (hasAlbum) || (hasYear)) {
          String description = message + " (";
          if (hasArtist) {
            description = description + artist;
            if (hasAlbum) {
              description = description + ", " + album;
            }
            if (hasYear) {
              description = description + ", " + year;
            }
          }
          else if (hasAlbum) {
            description = description + album;
            if (hasYear) {
              description = description + ", " + year;
            }
          }
          else if (hasYear) {
            description = description + year;
          }

          message = description + ')';
        }

        if (item.isRemote()) {
          if (message.length() > 0) {
            message = message + ' ';
          }
          message = message + item.getUri();
        }
      }
      else {
        String title = item.getUri();

        if ((title != null) && (title.length() > 0)) {
          message = item.getUri();
        }
        else {
          message = "";
        }
      }
    }

    return getString(R.string.listening_to, message);
  }

  /**
   * Reads REPEAT_MODE from the shared AudioActivity preferences, defaulting to OFF. valueOf throws
   * on an unknown name and never returns null, so the playlist and service fallbacks below apply
   * only when no preferences object comes back.
   */
  final RepeatMode getRepeatMode()
  {
    RepeatMode mode = null;
    SharedPreferences preferences = getSharedPreferences("lex.jamaicamusic.biz.AudioActivity", MODE_PRIVATE);

    if (preferences != null) {
      String modeName = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());

      mode = RepeatMode.valueOf(modeName);
    }

    if (mode == null) {
      if (this.playlist != null)
        mode = this.playlist.getRepeatMode();
      else if (this.audioService != null)
        mode = this.audioService.getRepeatMode();
      else {
        mode = RepeatMode.OFF;
      }
    }

    return mode;
  }

  /**
   * Applies the mode to the service, this playlist, the indicator and the preferences in turn,
   * then shows the optional toast; each target is skipped when it is absent.
   */
  private void setRepeatMode(RepeatMode mode, String message) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }

    if (this.playlist != null) {
      this.playlist.setRepeatMode(mode);
    }

    updateRepeatIndicator(mode);

    SharedPreferences settings = getSharedPreferences("lex.jamaicamusic.biz.AudioActivity", MODE_PRIVATE);

    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());

        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  private void updateRepeatIndicator(RepeatMode mode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null)
      switch (mode) {
      case OFF:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));

        break;
      case ONE_TRACK:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));

        break;
      case ALL_TRACKS:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));

        break;
      default:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
      }
  }

  /**
   * Same lookup as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
   */
  final PlaylistMode getPlaylistMode()
  {
    PlaylistMode mode = null;
    SharedPreferences preferences = getSharedPreferences("lex.jamaicamusic.biz.AudioActivity", MODE_PRIVATE);

    if (preferences != null) {
      String modeName = preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());

      mode = PlaylistMode.valueOf(modeName);
    }

    if (mode == null) {
      if (this.playlist != null)
        mode = this.playlist.getPlaylistMode();
      else if (this.audioService != null)
        mode = this.audioService.getPlaylistMode();
      else {
        mode = PlaylistMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Sets the mode on this screen's playlist and reshuffles it when shuffling. The service's
   * playlist gets the same mode, but is shuffled only when there is no playlist here or
   * hasSameOrder reports a different order from it.
   */
  private void setPlaylistMode(PlaylistMode mode, String message) {
    if (this.playlist != null) {
      this.playlist.setPlaylistMode(mode);

      if (mode == PlaylistMode.SHUFFLE) {
        this.playlist.shuffle();
      }

    }

    Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;

    if (servicePlaylist != null) {
      servicePlaylist.setPlaylistMode(mode);

      if ((mode == PlaylistMode.SHUFFLE) && ((this.playlist == null) || (!servicePlaylist.hasSameOrder(this.playlist))))
      {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences settings = getSharedPreferences("lex.jamaicamusic.biz.AudioActivity", MODE_PRIVATE);

    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());

        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  private void updateShuffleIndicator(PlaylistMode mode)
  {
    ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

    if (shuffleIndicator != null)
      switch (mode) {
      case SEQUENTIAL:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));

        break;
      case SHUFFLE:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));

        break;
      default:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
      }
  }

  /**
   * True when the service holds a playlist that isSameAs this one, whether or not it is playing;
   * the controls use it to decide whether commands go to the service.
   */
  final boolean isPlayingPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  /**
   * Moves the playlist to index, then, if the adapter has an item there and the service is bound,
   * makes the service play this playlist from that index. The list adapter must already be set.
   * The same play intent is used for binding when the activity is not bound yet.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    AudioItem audioItem = (AudioItem)getListAdapter().getItem(index);

    if ((audioItem != null) && (this.audioService != null)) {
      this.audioService.setPlaylist(this.playlist);

      this.audioService.refresh();

      this.audioService.setResumePending(false);

      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

      intent.putExtra("lex.jamaicamusic.biz.extra.TRACK_INDEX", index);

      startService(intent);

      // Clearing the cached title view makes the next updateSeekBar show the new now-playing text.
      this.trackTitleView = null;

      if (!this.serviceBound) {
        this.serviceBinding = true;

        bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
      }
      else
      {
        updateSeekBar();
      }
    }
  }

  /**
   * The time and title views are looked up on first use and then cached; a missing view is
   * ignored.
   */
  private void setCurrentTime(String text) {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }

    if (this.currentTimeView != null)
      this.currentTimeView.setText(text);
  }

  private void setTotalTime(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }

    if (this.totalTimeView != null)
      this.totalTimeView.setText(text);
  }

  final void setTrackTitle(String title)
  {
    // statusText is updated before the view lookup, so the text reaches saved state even when the
    // view is absent.
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }

    if (this.trackTitleView != null)
      this.trackTitleView.setText(title);
  }

  /**
   * With the refresh item present the spinner appears at once; otherwise progressPending records
   * the request for onCreateOptionsMenu.
   */
  private void showProgress()
  {
    if (this.refreshMenuItem != null) {
      this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);

      this.progressPending = false;
    }
    else {
      this.progressPending = true;
    }
  }

  final void hideProgress()
  {
    if (this.refreshMenuItem != null) {
      this.refreshMenuItem.setActionView(null);
    }

    // Clears any deferred request as well as the visible spinner.
    this.progressPending = false;
  }

  private void startProgressDelay()
  {
    if (this.progressDelayer != null) {
      ProgressDelayer delayer = this.progressDelayer;
      // The running flag keeps the runnable from being posted twice while one is pending.
      if (!delayer.running) {
        delayer.handler.postDelayed(delayer.runnable, delayer.delay);
        delayer.running = true;
      }
    }
  }

  /**
   * Cancels the pending runnable and leaves the current-time view visible; nothing happens until
   * that view has been looked up.
   */
  private void stopProgressDelay() {
    if ((this.progressDelayer != null) && (this.currentTimeView != null)) {
      ProgressDelayer delayer = this.progressDelayer;
      delayer.handler.removeCallbacks(delayer.runnable);
      delayer.running = false;
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Puts the seek bar and the current time back to zero.
   */
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }

    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }

    setCurrentTime("0:00");
  }

  /**
   * Looks the seek bar up again on each call and enables it only when the service plays this
   * playlist. Once the track is prepared, max is set to the duration, times are formatted with -1
   * shown as 0:00, and a refresh is posted a second later while playing. The change listener and
   * the play buttons are refreshed on every call.
   */
  final void updateSeekBar()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));

    if (this.seekBar != null) {
      if ((this.audioService != null) && (isPlayingPlaylist())) {
        this.seekBar.setEnabled(true);

        if (this.audioService.isPrepared()) {
          this.seekBar.setMax(this.audioService.getDuration());
          if (this.trackTitleView == null) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }

          int position = this.audioService.getPosition();
          if (position != -1) {
            this.seekBar.setProgress(position);

            setCurrentTime(TimeFormatter.format(position));
          }
          else {
            this.seekBar.setProgress(0);

            setCurrentTime("0:00");
          }

          int duration = this.audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          }
          else {
            setTotalTime("0:00");
          }
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressRunnable, 1000L);
        }
        else {
          this.seekBar.setProgress(0);
        }

        this.seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));

        updatePlayButtons(this.audioService.isPlaying());
      }
      else {
        this.seekBar.setEnabled(false);
      }
    }
  }

  private void updatePlayButtons(boolean isPlaying)
  {
    // Exactly one of play and pause is visible: pause only when playing and the service holds this
    // playlist.
    boolean showPause = (isPlaying) && (isPlayingPlaylist());

    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }

    if (this.playButton != null) {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }

    if (this.pauseButton != null)
      if (showPause)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
  }

  /**
   * Checks, in order, for mounted external storage, a playlist, a valid index and a non-live
   * source, then hands the item, the playlist's audio folder and the type to SetRingtoneService.
   * Each failed check shows its own toast.
   */
  private void setAsRingtone(int whichSong, int ringtoneType)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        AudioItem audioItem = this.playlist.isValidIndex(whichSong) ? this.playlist.getItem(whichSong) : null;

        if (audioItem != null) {
          AudioSource source = audioItem.getSource();

          if (source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else
          {
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

            // A missing TelephonyManager counts as connected. Only a device reporting no phone type
            // is barred, and it is barred only from setting ringtones.
            boolean isTelephoneConnected = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

            if ((isTelephoneConnected) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
              Intent intent = new Intent(this, SetRingtoneService.class);

              intent.putExtra("lex.jamaicamusic.biz.SetRingtoneService.AUDIO_ITEM", audioItem);

              intent.putExtra("lex.jamaicamusic.biz.SetRingtoneService.AUDIO_FOLDER", this.playlist.getAudioFolder());

              intent.putExtra("lex.jamaicamusic.biz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

              startService(intent);
            }
            else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }

          }

        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Maps the type to the label used in the storage and live-stream toasts.
   */
  private String getTypeLabel(int ringtoneType)
  {
    String typeLabel;

    switch (ringtoneType) {
    case RingtoneManager.TYPE_RINGTONE:
      typeLabel = getString(R.string.ringtone);

      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      typeLabel = getString(R.string.notification_sound);

      break;
    case RingtoneManager.TYPE_ALARM:
      typeLabel = getString(R.string.alarm_sound);

      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return typeLabel;
  }

  /**
   * Creates the managed dialogs: 0 the about box, 2 the track-info view, and 3 an indeterminate
   * progress dialog with its own cancel listener. Content that changes between showings is filled
   * in onPrepareDialog instead.
   */
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;

    switch (id) {
    case 0:
      String title = getString(R.string.about_dialog_title, getString(R.string.app_name));

      AlertDialog.Builder builder;

      // The about box is inflated through a themed context, so its views take the AboutDialog
      // style.
      ContextThemeWrapper context = new ContextThemeWrapper(this, R.style.AboutDialog);

      LayoutInflater inflater = LayoutInflater.from(context);
      View aboutDialog = inflater.inflate(R.layout.about_dialog, null);

      TextView versionText = aboutDialog.findViewById(R.id.app_version);
      if (versionText != null) {
        String version = AppVersionInfo.getVersionName(this);

        versionText.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, version)));
      }

      TextView nameText = aboutDialog.findViewById(R.id.app_developer);
      if (nameText != null) {
        nameText.setMovementMethod(LinkMovementMethod.getInstance());
        nameText.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b><a href=\"http://developer.example\">Sample Studio</a></b>")));
        nameText.setVisibility(View.VISIBLE);
      }

      TextView buildText = aboutDialog.findViewById(R.id.build_version);
      if (buildText != null) {
        buildText.setText(getString(R.string.about_dialog_build_version, "4.1.1/316"));
      }

      TextView copyrightText = aboutDialog.findViewById(R.id.copyright);
      if (copyrightText != null) {
        copyrightText.setText(getString(R.string.about_dialog_copyright, "2015"));
      }

      View separatorLine = aboutDialog.findViewById(R.id.about_separator);
      if (separatorLine != null) {
        separatorLine.setVisibility(View.VISIBLE);
      }

      // Three branding views are hidden here, and the analytics notice further down is hidden as
      // well.
      View andromoInfo = aboutDialog.findViewById(R.id.about_andromo);
      if (andromoInfo != null) {
        andromoInfo.setVisibility(View.GONE);
      }

      View andromoLogo = aboutDialog.findViewById(R.id.andromo_logo);
      if (andromoLogo != null) {
        andromoLogo.setVisibility(View.GONE);
      }

      View andromoBanner = aboutDialog.findViewById(R.id.andromo_banner);
      if (andromoBanner != null) {
        andromoBanner.setVisibility(View.GONE);
      }

      TextView customText = aboutDialog.findViewById(R.id.custom_text);
      if (customText != null) {
        customText.setText(Html.fromHtml(getString(R.string.about_dialog_custom_text)));

        customText.setMovementMethod(LinkMovementMethod.getInstance());

        customText.setVisibility(View.VISIBLE);
      }

      Analytics.isEnabled();

      View analyticsNotice = aboutDialog.findViewById(R.id.analytics_notice);
      if (analyticsNotice != null) {
        analyticsNotice.setVisibility(View.GONE);
      }

      builder = new AlertDialog.Builder(context).setTitle(title).setView(aboutDialog).setPositiveButton(android.R.string.ok, null);

      builder.setIcon(R.drawable.ic_launcher_icon);
      dialog = builder.create();
      break;
    case 2:
      // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
      // reach its fields and scroll view.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

      dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this)).setOnCancelListener(new TrackInfoCancelListener(this)).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
      break;
    default:
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * Its onReceive has an empty body, so any intent delivered to it is ignored.
   */
  public static class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    Audio45272 activity;

    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Relays player broadcasts into the activity's views, but only while the service holds this
   * screen's playlist; broadcasts for any other playlist are dropped.
   */
  public static class AudioServiceReceiver extends BroadcastReceiver
  {
    final Audio45272 activity;

    public AudioServiceReceiver(Audio45272 activity)
    {
      this.activity = activity;
    }

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (this.activity.isPlayingPlaylist()) {
        if ("lex.jamaicamusic.biz.broadcast.STATE_CHANGED".equals(action)) {
          String stateString = intent.getStringExtra("lex.jamaicamusic.biz.extra.STATE");

          // valueOf throws for a missing or unknown state name.
          PlayerState state = PlayerState.valueOf(stateString);
          switch (state) {
          default:
            break;
          // Preparing shows pause, stops the delayed time callback and zeroes progress; Paused
          // shows play and starts that callback; Playing restarts seek-bar polling through
          // updateSeekBar; Stopped zeroes progress, shows play and clears the title unless it is
          // the no-track text. Any other state only redraws the list.
          case Preparing:
            if (this.activity.audioService != null) {
              this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
            }

            this.activity.updatePlayButtons(true);

            this.activity.stopProgressDelay();

            if (this.activity.seekBar != null) {
              this.activity.seekBar.setProgress(0);
            }

            this.activity.setCurrentTime("0:00");

            break;
          case Paused:
            this.activity.updatePlayButtons(false);

            this.activity.startProgressDelay();

            break;
          case Playing:
            this.activity.updateSeekBar();
            this.activity.updatePlayButtons(true);

            this.activity.stopProgressDelay();

            break;
          case Stopped:
            this.activity.resetProgress();

            this.activity.updatePlayButtons(false);

            this.activity.stopProgressDelay();

            if ((this.activity.statusText != null) && (!this.activity.statusText.equals(this.activity.getString(R.string.no_track))))
            {
              this.activity.setTrackTitle("");
            }

            break;
          }

          // The list is redrawn after every state change, so its rows can reflect the new state.
          BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("lex.jamaicamusic.biz.broadcast.POSITION_CHANGED".equals(action)) {
          if (this.activity.seekBar != null) {
            int seekPosition = intent.getIntExtra("lex.jamaicamusic.biz.extra.SEEK_POSITION", 0);

            this.activity.seekBar.setProgress(seekPosition);

            this.activity.setCurrentTime(TimeFormatter.format(seekPosition));
          }
        }
        else if ("lex.jamaicamusic.biz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String statusText = intent.getStringExtra("lex.jamaicamusic.biz.extra.NOW_PLAYING_TEXT");

          // Empty text becomes the no-track placeholder. While the player is stopped, any other
          // text is blanked unless the title already shows the placeholder, so a stopped player
          // keeps an empty title.
          if ((statusText == null) || (statusText.length() == 0)) {
            statusText = this.activity.getString(R.string.no_track);
          }
          else if ((this.activity.audioService != null) && (this.activity.audioService.getState() == PlayerState.Stopped) && (this.activity.statusText != null) && (!this.activity.statusText.equals(this.activity.getString(R.string.no_track))))
          {
            statusText = "";
          }

          this.activity.setTrackTitle(statusText);
        }
        else if ("lex.jamaicamusic.biz.broadcast.TRACK_CHANGED".equals(action))
        {
        }
        else if ("lex.jamaicamusic.biz.broadcast.ERROR".equals(action)) {
          String errorMsg = intent.getStringExtra("lex.jamaicamusic.biz.extra.ERROR_MESSAGE");

          // A non-null error message takes over the title slot; the seek bar and buttons are left
          // as they were.
          if (errorMsg != null)
            this.activity.setTrackTitle(errorMsg);
        }
      }
    }
  }

  /**
   * Links the activity to AudioService; the binder it receives must be a ServiceBinder.
   */
  public static class AudioServiceConnection implements ServiceConnection
  {
    final Audio45272 activity;

    public AudioServiceConnection(Audio45272 activity)
    {
      this.activity = activity;
    }

    /**
     * Once connected, the playlist is handed over, the list is rebound, which may auto-start track
     * 0, and the seek bar is refreshed.
     */
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      this.activity.audioService = (AudioService)((ServiceBinder)binder).getService();
      this.activity.serviceBound = true;
      this.activity.serviceBinding = false;
      this.activity.applyPlaylist(this.activity.playlist);
      this.activity.updateList(this.activity.getListView());
      this.activity.updateSeekBar();
    }

    /**
     * Clears the service and both flags, so the next onStart binds again.
     */
    public void onServiceDisconnected(ComponentName name)
    {
      this.activity.audioService = null;
      this.activity.serviceBound = false;
      this.activity.serviceBinding = false;
    }
  }

  /**
   * Applies the playlist manager's results to the activity.
   */
  public static class PlaylistManagerReceiver extends BroadcastReceiver
  {
    final Audio45272 activity;

    public PlaylistManagerReceiver(Audio45272 activity)
    {
      this.activity = activity;
    }

    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("lex.jamaicamusic.biz.Audio45272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Worked out before the playlist field changes: true when the service has no playlist or
        // holds one that isSameAs the old playlist, and false without a service.
        boolean replaceInService = this.activity.audioService == null ? false : this.activity.audioService.getPlaylist() == null ? true : this.activity.audioService.getPlaylist().isSameAs(this.activity.playlist);

        // The modes come from preferences and overwrite those stored with the loaded playlist.
        RepeatMode savedRepeatMode = this.activity.getRepeatMode();
        PlaylistMode savedPlaylistMode = this.activity.getPlaylistMode();
        // The manager passes the playlist through its static getter, not through the intent.
        Playlist initializedPlaylist = Audio45272_PlaylistManager.getPlaylist();

        if (initializedPlaylist != null)
        {
          this.activity.playlist = initializedPlaylist;
          this.activity.playlist.setRepeatMode(savedRepeatMode);
          this.activity.playlist.setPlaylistMode(savedPlaylistMode);
          this.activity.applyPlaylist(this.activity.playlist);
          this.activity.updateList(this.activity.getListView());

          this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
          this.activity.updateRepeatIndicator(this.activity.getRepeatMode());

          // The loaded playlist is saved back at once, carrying the reapplied modes.
          this.activity.savePlaylist();

          if (replaceInService)
          {
            this.activity.audioService.setPlaylist(this.activity.playlist);
            this.activity.audioService.refresh();
          }

          this.activity.updateSeekBar();
          // When the service is paused on this playlist, the delayed time callback starts, as it
          // does after a Paused broadcast.
          if ((this.activity.audioService != null) && (this.activity.isPlayingPlaylist()) && (this.activity.audioService.getState() == PlayerState.Paused))
          {
            this.activity.startProgressDelay();
          }
        }
      }
      else if ("lex.jamaicamusic.biz.Audio45272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Nothing could be loaded, so the playlist is rebuilt from resources.
        this.activity.expandPlaylist();
      }
      else if ("lex.jamaicamusic.biz.Audio45272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Handled like the loaded case, but without calling savePlaylist, since the expand request
        // already asked for saving; the spinner is hidden even when no playlist came back.
        boolean replaceInService = this.activity.audioService == null ? false : this.activity.audioService.getPlaylist() == null ? true : this.activity.audioService.getPlaylist().isSameAs(this.activity.playlist);

        RepeatMode savedRepeatMode = this.activity.getRepeatMode();
        PlaylistMode savedPlaylistMode = this.activity.getPlaylistMode();
        Playlist initializedPlaylist = Audio45272_PlaylistManager.getPlaylist();

        if (initializedPlaylist != null)
        {
          this.activity.playlist = initializedPlaylist;
          this.activity.playlist.setRepeatMode(savedRepeatMode);
          this.activity.playlist.setPlaylistMode(savedPlaylistMode);
          this.activity.applyPlaylist(this.activity.playlist);

          this.activity.updateList(this.activity.getListView());

          this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
          this.activity.updateRepeatIndicator(this.activity.getRepeatMode());

          if (replaceInService)
          {
            this.activity.audioService.setPlaylist(this.activity.playlist);
            this.activity.audioService.refresh();
          }
        }
        this.activity.hideProgress();
      }
      else if ("lex.jamaicamusic.biz.Audio45272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("lex.jamaicamusic.biz.Audio45272.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // Only ERROR_EXPANDING removes the spinner, and other statuses are ignored; valueOf throws
        // for an unknown status name.
        String statusString = intent.getStringExtra("lex.jamaicamusic.biz.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);

          switch (status)
          {
          case ERROR_EXPANDING:
            this.activity.hideProgress();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts; its onReceive has an empty
   * body.
   */
  public static class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    final Audio45272 activity;

    public SetRingtoneReceiver(Audio45272 activity)
    {
      this.activity = activity;
    }

    public void onReceive(Context context, Intent intent)
    {
    }
  }
}

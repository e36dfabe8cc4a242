package com.zalnodor.alquran.abdurrahmanassudais;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity serves as the click listener for the transport buttons and as both the track-click
 * and the context-menu listener of AudioListAdapter; refreshAdapter passes this same instance for
 * all three roles when it creates the adapter.
 */
public class Audio169793 extends AndromoActivity implements View.OnClickListener,
	AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener
{
	//=============//
	//  Constants  //
	//==================================================================================================================
	public static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the legacy managed dialogs. showDialog with DIALOG_GETTING_TRACK_INFO shows a
	 * progress dialog whose onPrepareDialog starts the metadata fetch, and the fetch result opens
	 * DIALOG_TRACK_INFO with the collected fields.
	 */
	public static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Keys for the instance bundle, written in onSaveInstanceState and read back in onCreate; they
	 * only have to be distinct from each other and from keys the base class puts in the same
	 * bundle.
	 */
	private static final String SAVED_INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_INSTANCE_LAST_BAD_HTML = "LastBad7Html";
	private static final String SAVED_INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_INSTANCE_START_PROGRESS_WHEN_ACTION_READY =
			"StartProgressWhenActionReady";
	private static final String SAVED_INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_INSTANCE_STATUS_TEXT = "StatusText";

	/**
	 * Preference file holding the shuffle and repeat modes as enum constant names. It is separate
	 * from the activity-private preferences used by saveListPosition and refreshAdapter for the
	 * scroll position.
	 */
	private static final String SHARED_PREFERENCES_NAME =
			"com.zalnodor.alquran.abdurrahmanassudais.AudioActivity";
	private static final String SHARED_PREFERENCES_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String SHARED_PREFERENCES_KEY_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * The group id of a context-menu item picks the action in onContextItemSelected, while the
	 * item id carries the track index. Groups 1 to 3 are also passed on as request codes by
	 * setSoundWithPermission and end up in requestPermissions, so they must stay equal to
	 * SDK_PERMISSIONS_REQUEST_RINGTONE, NOTIFICATION and ALARM.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE_ID = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_ID = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_ID = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE_ID = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY_ID = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_ONLY_ID = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD_ID = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY_TRACK_ID = 14;
	private static final int CONTEXT_MENU_GROUP_OPEN_TRACK_ID = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK_ID = 16;
	private static final int CONTEXT_MENU_GROUP_STOP_TRACK_ID = 17;
	private static final int CONTEXT_MENU_GROUP_RESTART_TRACK_ID = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_FROM_CACHE_ID = 19;

	/**
	 * Codes 1 to 3 come back in onRequestPermissionsResult and must match the ringtone,
	 * notification and alarm context-menu groups. Code 50 is the startActivityForResult code for
	 * the system write-settings screen, handled in onActivityResult, and is kept apart from those
	 * three.
	 */
	private static final int SDK_PERMISSIONS_REQUEST_RINGTONE = 1;
	private static final int SDK_PERMISSIONS_REQUEST_NOTIFICATION = 2;
	private static final int SDK_PERMISSIONS_REQUEST_ALARM = 3;
	private static final int SDK_PERMISSIONS_REQUEST_CHANGE_SETTINGS = 50;

	/**
	 * Maximum age passed to the playlist manager when loading the saved playlist: 24 × 60 × 60 ×
	 * 1000 = 86,400,000 milliseconds.
	 */
	private static final long ONE_DAY_MILLISECONDS = 86400000L;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean launched = true;

	/**
	 * The expander name identifies the playlist in both the synchronous build in onCreate and
	 * expandPlaylist. saveFileName is handed to the playlist manager for load and save, and
	 * cacheFileName is handed to AudioCacheService when the cache connection is made.
	 */
	private static final String EXPANDER_FILES_NAME = "Audio169793/playlist_643091_492824_169793";
	private static final String saveFileName = "Audio169793_playlist.json";
	private static final String cacheFileName = "Audio169793_cache.dat";

	//============//
	//  Fields    //
	//==================================================================================================================
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, remembers which sound action (ringtone, notification or
	 * alarm group id) and which track index are waiting while the user is away on the
	 * write-settings screen or answering a permission prompt. Both hold -1 when nothing is pending
	 * and are reset to -1 after every outcome, granted, denied or cancelled.
	 */
	private int pendingTrackIndex = -1;

	int themeIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	/**
	 * Text last put in the track-title view. It is saved in the instance bundle, and the Stopped
	 * and NOW_PLAYING_TEXT handlers compare it with the no_track string to decide whether to blank
	 * the title.
	 */
	private String statusText;
	private View trackInfoView;
	private Toast toast = null;
	private int accentColor = 0xDFFFFFFF;
	private int toolbarColor;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBinding marks a bindService
	 * call whose callback has not arrived yet. onStop unbinds when either is set, so a bind still
	 * in flight is released as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Non-null only while the options menu keeps its refresh item; showRefreshProgress needs it to
	 * put the spinner in place.
	 */
	private MenuItem refreshItem;
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	/**
	 * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared in
	 * onPause.
	 */
	private boolean retainingInstance;
	private AudioServiceReceiver receiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheManager cacheManager;

	/**
	 * True when play was pressed before AudioService was connected. onServiceConnected or
	 * refreshAdapter then starts track 0 and clears the flag; onCreate clears it, so a press from
	 * an older instance is not carried over.
	 */
	private boolean startPending;

	/**
	 * Switches for the ringtone, notification, alarm and share context-menu entries;
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;

	/**
	 * Content of the track-info dialog. showTrackInfo and the stream callback fill these fields,
	 * onPrepareDialog copies them into the view, and they go through the instance bundle so the
	 * dialog reappears with the same text after the activity is recreated.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set while a metadata fetch is pending for this item and cleared when it finishes or is
	 * cancelled. Being saved as a parcelable lets onCreate tell that a fetch was under way.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose info fetch came back empty; isDifferentFromLastBad checks it so
	 * the same stream is not queried again and the dialog opens straight away with empty stream
	 * info.
	 */
	volatile String lastBadHtml;
	/**
	 * Records a request to show the refresh spinner made before the options menu existed;
	 * onCreateOptionsMenu replays it once refreshItem is set.
	 */
	private boolean progressPending;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * Flipped on every blinker tick so that the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioService audioService;
	private CacheSyncTask cacheSyncTask;

	private final Handler handler = new Handler();

	private TextView trackTitleView;
	private SeekBar seekBar;
	private int rotation = -1;

	/**
	 * The runnable toggles the current-time label while playback is paused. startBlinking
	 * schedules it on the blinker's handler after blinker.interval, and stopBlinking removes it
	 * and leaves the label visible.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if(timeCurrentView != null)
			{
				if(blinkOn)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Runs when AudioService is bound. It takes the service instance from the binder, brings the
	 * seek bar and blink state up to date, and then makes the activity and the service agree on
	 * one playlist object.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService =
					(AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			updateSeekBar();
			// A track already paused when the activity attaches starts the timer flashing straight
			// away.
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
				startBlinking();

			if ((playlist != null) && (audioService != null))
			{
				Playlist serviceList = audioService.getPlaylist();
				if ((serviceList != null) && (serviceList.size() != 0))
				{
					// When the service already holds an equivalent, non-empty playlist, the
					// activity adopts the service's instance, so index and state changes made by
					// the service show in the adapter. If the service holds a different non-empty
					// playlist, neither side is changed and the service keeps playing its own
					// list.
					if (playlist.isSameAs(serviceList))
					{
						playlist = serviceList;
						audioService.retryCount = 0;
						audioService.setStopAfterTrack(false);

						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playlist);
					}
				}
				else
				{
					// A service with no playlist, or an empty one, receives the activity's list.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setStopAfterTrack(false);
				}
				// A play press that came before the connection is carried out now, from the first
				// track.
				if (startPending)
				{
					playTrack(0);
					startPending = false;
				}
			}

			// The indicators are drawn from the stored preferences rather than from either
			// playlist.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIndicator(shuffleMode);
			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * Runs when AudioCacheService is bound. It makes sure the service works on this activity's
	 * cache file, then starts a fresh CacheSyncTask that holds a reference back to this activity.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService =
					(AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			// With no cache file loaded the service loads ours directly; with another file loaded
			// it saves that one first, and the pending name makes ours load after the save.
			if (cacheFileName.length() > 0)
			{
				if ((audioCacheService.cacheFileName == null) || (audioCacheService.cacheFileName.length() == 0))
				{
					audioCacheService.loadCache(cacheFileName);
				}
				else if ( ! cacheFileName.equals(audioCacheService.cacheFileName))
				{
					// save the current cache first; the new one is loaded afterwards
					audioCacheService.pendingLoadName = cacheFileName;
					audioCacheService.saveCache(audioCacheService.cacheFileName);
				}
				else
				{
					// The wanted cache is already loaded, so any queued load name is cleared.
					audioCacheService.pendingLoadName = "";
				}
			}
			// A new sync task is started on every connection; onStop cancels the one currently
			// running.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio169793.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Clearing cacheBound lets the next onStart bind again.
			cacheBound = false;
			cacheManager = null;
		}
	};

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the music-control buttons by view id. Pause and stop do nothing until the service
	 * is bound, and previous and next only move the local cursor when the service is not playing
	 * this playlist.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Hands the playlist to the service on every press and plays its current index, or
				// index 0 when there is no playlist. Before the service connects, the press waits in
				// startPending.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent svc = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					// The track index sent is the playlist's current index, or 0 when there is no
					// playlist; the player type is sent as 0.
					svc.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					svc.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.PLAYER_TYPE", 0);
					startService(svc);
				}
				else
					startPending = true;
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(
							new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(
							new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// If the service is playing this playlist it performs the step itself. Otherwise
				// only the local cursor moves back and the list is redrawn to show the new current
				// row, and nothing starts playing.
				if (isPlayingCurrentPlaylist())
				{
					startService(
							new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(
							new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle is a two-way toggle; any mode other than SEQUENTIAL counts as on and is
				// turned off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows a toast
				// naming the new mode.
				Playlist.RepeatMode currentRepeat = getRepeatMode();
				switch (currentRepeat)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Builds the toolbar menu: share is pinned with an icon or removed entirely, and refresh is
	 * kept only when the playlist can be expanded.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInActionBar)
		{
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null)
			{
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				mi.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// Keeping refreshItem here lets a spinner requested before the menu existed
		// (progressPending) be shown now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The handled flag suppresses the base class. For an unhandled item the result is whatever
	 * super returns: callSuper starts true, a super result of true turns it false, and the method
	 * returns !false = true. The shuffle cases leave handled false, so the base class also sees
	 * those items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		boolean callSuper = true;
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// The scroll position is stored before expanding so that refreshAdapter can scroll
				// back to it when the new list arrives.
				saveListPosition();
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				// The repeat entries count as handled only when a playlist exists; without one the
				// item falls through to the base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
					startService(
							new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				handled = true;
				break;
			}
			case R.id.share:
			{
				// Picks the share text in order: the service's now-playing text when it is
				// prepared (blank if that text is empty or equals no_track, with the stream uri
				// appended for remote items), otherwise the current playlist item, otherwise
				// nothing. Every branch leaves listening non-null for the length test below.
				String listening = null;
				if ((audioService != null) && audioService.isPrepared())
				{
					String statusText = audioService.getNowPlayingText();
					if ((statusText != null) && (statusText.length() > 0) &&
						( ! statusText.equals(getString(R.string.no_track))))
					{
						listening = getString(R.string.listening_to, statusText);
					}
					else
						listening = "";
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote())
					{
						if (listening.length() > 0)
							listening += " ";
						listening += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					listening = buildListeningText(playlist.getCurrentItem());
				}
				else
					listening = "";
				// An empty text is replaced by the listening_to string filled with the app name
				// for the current theme index.
				if (listening.length() == 0)
					listening = getString(R.string.listening_to,
							AppNames.getName(this,
							themeIndex));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}
		// Handled items return true without consulting the base class.
		if (handled)
			callSuper = false;
		if (callSuper)
			callSuper = ! super.onOptionsItemSelected(item);
		return ! callSuper;
	}

	/**
	 * Creates the two managed dialogs. The track-info dialog keeps its inflated view in
	 * trackInfoView so that onPrepareDialog can fill it; OK and cancel both clear showingTrackInfo
	 * so the dialog is not restored after a recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView =
						inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{
								showingTrackInfo = false;
							}
						}
				)
						.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
				);
				dialog = builder.create();
				break;
			}

			// Cancelling the progress dialog stops the running fetch and forgets the item;
			// removeDialog makes the next showDialog build a new dialog instead of reusing this
			// one.
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								if (trackInfoTask != null)
								{
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						}
				);
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Fills the dialogs each time they are shown. For track info, every optional field (artist,
	 * album, year, stream info, description) shows its heading, divider line and text only when
	 * the value is non-empty and otherwise collapses all three with GONE; an empty title shows
	 * track_has_no_title instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView tv = trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						tv.setText(trackInfoTitle);
					else
						tv.setText(getString(R.string.track_has_no_title));
				}
				View headingV = trackInfoView.findViewById(R.id.artist_heading);
				View lineV = trackInfoView.findViewById(R.id.artist_line);
				tv = trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (headingV != null)
						headingV.setVisibility(View.VISIBLE);
					if (lineV != null)
						lineV.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingV != null)
						headingV.setVisibility(View.GONE);
					if (lineV != null)
						lineV.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				headingV = trackInfoView.findViewById(R.id.album_heading);
				lineV = trackInfoView.findViewById(R.id.album_line);
				tv = trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (headingV != null)
						headingV.setVisibility(View.VISIBLE);
					if (lineV != null)
						lineV.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingV != null)
						headingV.setVisibility(View.GONE);
					if (lineV != null)
						lineV.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				headingV = trackInfoView.findViewById(R.id.year_heading);
				lineV = trackInfoView.findViewById(R.id.year_line);
				tv = trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (headingV != null)
						headingV.setVisibility(View.VISIBLE);
					if (lineV != null)
						lineV.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingV != null)
						headingV.setVisibility(View.GONE);
					if (lineV != null)
						lineV.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				headingV = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineV = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (headingV != null)
						headingV.setVisibility(View.VISIBLE);
					if (lineV != null)
						lineV.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingV != null)
						headingV.setVisibility(View.GONE);
					if (lineV != null)
						lineV.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				headingV = trackInfoView.findViewById(R.id.description_heading);
				lineV = trackInfoView.findViewById(R.id.description_line);
				tv = trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (headingV != null)
						headingV.setVisibility(View.VISIBLE);
					if (lineV != null)
						lineV.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable so that it runs
						// after the dialog has laid out the new text; it is restored only when a
						// description is shown.
						final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
						if (sv != null)
							sv.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											sv.scrollTo(0, trackInfoScrollY);
										}
									}
							);
					}
				}
				else
				{
					if (headingV != null)
						headingV.setVisibility(View.GONE);
					if (lineV != null)
						lineV.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// The fetch starts here, so it also restarts when the progress dialog is shown again
			// after a recreation with trackInfoItem restored from the bundle. Live streams are
			// queried for stream statistics, assets are read through a file descriptor, and
			// anything else is fetched by uri.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A stream whose uri matches lastBadHtml skips the network and opens the
					// dialog at once with empty info.
					if (isDifferentFromLastBad(item.uri))
					{
						trackInfoItem = item;
						// The callback clears the task state, then posts the UI work to the main
						// handler, where it builds the same fields as showTrackInfo: a title such
						// as "Station" with song "Song" becomes "Station", two line separators,
						// "Song", plus a five-line status block of online state, listener counts,
						// peak, maximum and bitrate.
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(
								new TrackInfoTask.Callback() {
									@Override
									public void fetchCompleted(final ShoutcastInfo info)
									{
										trackInfoTask = null;
										trackInfoItem = null;
										if (handler != null)
											handler.post(new Runnable()
											{
												@Override
												public void run()
												{
													removeDialog(DIALOG_GETTING_TRACK_INFO);
													// A null result, or the shared empty instance
													// (compared by identity), counts as a failed fetch,
													// and the stream's uri is stored in lastBadHtml so
													// the next request for it skips the query.
													if ((info != null) && (info !=
														ShoutcastInfo.empty()))
													{
														final String sep =
																System.getProperty(
																		"line.separator");
														if (info.getSongTitle().length() > 0)
														{
															trackInfoTitle = item.title + sep + sep +
																	info.getSongTitle();
														}
														else
														{
															trackInfoTitle = item.title;
														}
														String msg = "";
														if (info.online != 0)
														{
															msg += getString(
																	R.string.metadata_status_online);
														}
														else
															msg += getString(
																R.string.metadata_status_offline);
														msg += sep;
														msg += getString(R.string.metadata_current_listeners,
																info.currentListeners, info.uniqueListeners);
														msg += sep;
														msg += getString(R.string.metadata_peak_listeners,
																info.peakListeners);
														msg += sep;
														msg += getString(R.string.metadata_max_listeners,
																info.maxListeners);
														msg += sep;
														msg += getString(R.string.metadata_bitrate,
																info.bitrate);
														trackInfoShoutcast = msg;
													}
													else
													{
														trackInfoTitle = item.title;
														trackInfoShoutcast = "";
														lastBadHtml = item.uri;
													}
													trackInfoArtist = "";
													trackInfoAlbum = "";
													trackInfoYear = "";
													trackInfoDescription = item.description;
													trackInfoScrollY = 0;
													showingTrackInfo = true;
													showDialog(DIALOG_TRACK_INFO);
													isDifferentFromLastBad(item.uri);
												}
											});
									}
								}
						);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					trackInfoItem = item;
					TrackInfoTask.Callback trackInfoCallback = new TrackInfoTask.Callback()
					{
						@Override
						public void fetchCompleted(final ShoutcastInfo info)
						{
							showTrackInfo(item, info);
						}
					};
					// Asset tracks are opened relative to the playlist folder: folder "a" and uri
					// "b.mp3" give the asset path "a/b.mp3", while a null or empty folder leaves
					// the uri unchanged.
					if (item.isAsset())
					{
						trackInfoTask = new AssetTrackInfoTask(trackInfoCallback);
						try
						{
							String path = item.uri;
							if ((playlist.folder != null) && ! "".equals(playlist.folder))
								path = playlist.folder + "/" + path;
							AssetFileDescriptor afd = getAssets().openFd(path);
							((AssetTrackInfoTask)trackInfoTask).execute(afd);
						}
						catch (IOException e)
						{
							// A missing asset still opens the dialog, with the item's own title
							// and description and empty stream info.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
						}
					}
					else
					{
						UrlTrackInfoTask urlTask = new UrlTrackInfoTask(trackInfoCallback);
						trackInfoTask = urlTask;
						urlTask.execute(item.uri);
					}
				}
			}
			else
			{
				// With no item to fetch, the progress dialog is removed in a posted runnable,
				// after the show that triggered this call has completed.
				if ((handler != null))
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries matching the stored modes each time the menu
	 * is prepared; an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu sub = shuffleItem.getSubMenu();
			if (sub != null)
			{
				Playlist.ShuffleMode currentShuffle = getShuffleMode();
				MenuItem submenuItem =
						sub.findItem(
								currentShuffle == Playlist.ShuffleMode.SEQUENTIAL ?
										R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (submenuItem != null)
					submenuItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu sub = repeatItem.getSubMenu();
			if (sub != null)
			{
				int id;
				Playlist.RepeatMode currentRepeat = getRepeatMode();
				switch (currentRepeat)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem submenuItem =
						sub.findItem(id);
				if (submenuItem != null)
					submenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Continues a sound assignment after the storage-permission prompt. Request codes 1 to 3 are
	 * the context-menu group ids passed on by setSoundWithPermission; the first result has to be
	 * granted, and an empty result array (an interrupted request) does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults)
	{
		switch (requestCode)
		{
			case SDK_PERMISSIONS_REQUEST_RINGTONE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SDK_PERMISSIONS_REQUEST_NOTIFICATION:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SDK_PERMISSIONS_REQUEST_ALARM:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
				break;
			}
		}
		// The pending action is cleared on every path, including denial and codes for the base
		// class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returning from the system write-settings screen resumes the pending sound assignment if the
	 * permission is now granted; otherwise the pending state is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == SDK_PERMISSIONS_REQUEST_CHANGE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The item id is the track index that onCreateTrackContextMenu used, and the group id selects
	 * the action. Items with id -1 go to the base class. Known groups return true even when their
	 * preconditions fail and nothing happens; unknown groups return the base class's answer.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;
		int id = item.getItemId();
		if (id != -1)
		{
			AudioItem ai;

			switch (item.getGroupId())
			{
				case CONTEXT_MENU_GROUP_RINGTONE_ID:
				{
					// Writing system settings is checked first; when it is missing,
					// requestWriteSettings records the pending action and sends the user to the
					// settings screen, and onActivityResult resumes from there.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							setSoundWithPermission(CONTEXT_MENU_GROUP_RINGTONE_ID, id);
						else
							requestWriteSettings(CONTEXT_MENU_GROUP_RINGTONE_ID, id);
					}
					break;
				}
				case CONTEXT_MENU_GROUP_NOTIFICATION_ID:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
							setSoundWithPermission(CONTEXT_MENU_GROUP_NOTIFICATION_ID, id);
						else
							requestWriteSettings(CONTEXT_MENU_GROUP_NOTIFICATION_ID, id);
					}
					break;
				}
				case CONTEXT_MENU_GROUP_ALARM_ID:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
							setSoundWithPermission(CONTEXT_MENU_GROUP_ALARM_ID, id);
						else
							requestWriteSettings(CONTEXT_MENU_GROUP_ALARM_ID, id);
					}
					break;
				}
				case CONTEXT_MENU_GROUP_SHARE_ID:
				{
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							ai = playlist.getItem(id);
							if (ai != null)
							{
								String listening = buildListeningText(ai);
								if (listening.length() == 0)
									listening = getString(R.string.listening_to,
											AppNames.getName(this,
											themeIndex));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				}
				case CONTEXT_MENU_GROUP_TRACK_INFO:
				{
					if (playlist != null)
					{
						ai = playlist.getItem(id);
						if (ai != null)
						{
							trackInfoItem = ai;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY_ID:
				{
					if (playlist != null)
					{
						ai = playlist.getItem(id);
						// Only downloadable, non-live items are downloaded. With the cache service
						// bound it is called directly, and its third argument matches the AUTOPLAY
						// extra used otherwise; without the binding the request goes out as a
						// DOWNLOAD intent that starts the service.
						if ((ai != null) && ai.isDownloadable() && ( ! ai.type.isLiveStream()))
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(ai.uri, false, true);
							}
							else
							{
								Intent svc = new Intent(
										"com.zalnodor.alquran.abdurrahmanassudais.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								svc.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FROM_URI", ai.uri);
								svc.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.AUTOPLAY", true);
								startService(svc);
							}
						}
					}
					break;
				}
				case CONTEXT_MENU_GROUP_DOWNLOAD_ONLY_ID:
				{
					if (playlist != null)
					{
						ai = playlist.getItem(id);
						if ((ai != null) && ai.isDownloadable() && ( ! ai.type.isLiveStream()))
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(ai.uri, false, false);
							}
							else
							{
								Intent svc = new Intent(
										"com.zalnodor.alquran.abdurrahmanassudais.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								svc.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FROM_URI", ai.uri);
								svc.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.AUTOPLAY", false);
								startService(svc);
							}
						}
					}
					break;
				}
				case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD_ID:
				{
					// Cancelling needs the bound cache service, because the cancel intent is sent
					// from its context to FileDownloader, and it is sent only while the cache
					// reports the uri as DOWNLOADING.
					if ((playlist != null) && (audioCacheService != null))
					{
						ai = playlist.getItem(id);
						if (ai != null)
						{
							String uri = ai.uri;
							if ((audioCacheService.cache != null) && (uri != null) && (uri.length() > 0))
							{
								CacheItem.Status status = audioCacheService.cache.getStatus(uri);
								if (status == CacheItem.Status.DOWNLOADING)
								{
									Intent cancel = new Intent(
											"com.zalnodor.alquran.abdurrahmanassudais.FileDownloader.action.CANCEL", null,
											audioCacheService.getApplicationContext(), FileDownloader.class);
									cancel.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FROM_URI", uri);
									audioCacheService.startService(cancel);
								}
							}
						}
					}
					break;
				}
				case CONTEXT_MENU_GROUP_DELETE_FROM_CACHE_ID:
				{
					if (playlist != null)
					{
						ai = playlist.getItem(id);
						if (ai != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(ai.uri);
							}
							else
							{
								Intent svc = new Intent(
										"com.zalnodor.alquran.abdurrahmanassudais.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								svc.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FROM_URI", ai.uri);
								startService(svc);
							}
						}
					}
					break;
				}
				case CONTEXT_MENU_GROUP_RESTART_TRACK_ID:
				{
					// Restart: for the track the service is playing from this playlist, the player
					// seeks to 0 and the stored progress is reset; for any other track only the
					// stored progress is reset, which needs the cache service. The list is redrawn
					// only if something changed.
					if ((audioService != null) && (playlist != null))
					{
						boolean needUpdate = false;
						boolean playing = playlist.isSameAs(audioService.getPlaylist());
						if (playing && playlist.isCurrentIndex(id))
						{
							needUpdate = true;
							audioService.retryCount = 0;
							audioService.setStopAfterTrack(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getItemUri(id),
										0);
						}
						else if (audioCacheService != null)
						{
							needUpdate = true;
							audioCacheService.setProgress(playlist.getItemUri(id),
									0);
						}

						if (needUpdate)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case CONTEXT_MENU_GROUP_STOP_TRACK_ID:
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean playing = playlist.isSameAs(audioService.getPlaylist());
						// Stop and pause act only on the current track of the playlist the service
						// is playing; a long-press on any other row does nothing.
						if (playing && playlist.isCurrentIndex(id))
						{
							audioService.retryCount = 0;
							audioService.setStopAfterTrack(false);
							startService(
									new Intent(audioService.getStopAction(), null, this,
									audioService.getClass()));
						}
					}
					break;
				}
				case CONTEXT_MENU_GROUP_PAUSE_TRACK_ID:
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean playing = playlist.isSameAs(audioService.getPlaylist());
						if (playing && playlist.isCurrentIndex(id))
						{
							audioService.retryCount = 0;
							audioService.setStopAfterTrack(false);
							startService(
									new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass()));
						}
					}
					break;
				}
				// Play and open both start the track at this index through playTrack.
				case CONTEXT_MENU_GROUP_PLAY_TRACK_ID:
				{
					playTrack(id);
					break;
				}
				case CONTEXT_MENU_GROUP_OPEN_TRACK_ID:
				{
					playTrack(id);
					break;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Negative indices, such as a row position that is no longer valid, are ignored.
	 */
	@Override
	public void onTrackClick(int index)
	{
		if (index >= 0)
		{
			playTrack(index);
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the dialog and menu state that onCreate restores. trackInfoItem is saved only while a
	 * fetch is pending, and the scroll offset is read live from the dialog only while it is
	 * showing, so a closed dialog restores at offset 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null)
			savedInstanceState.putParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO,
					trackInfoItem);
		savedInstanceState.putString(SAVED_INSTANCE_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO,
				showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y,
						trackInfoScrollY);
			}
		}
		savedInstanceState.putString(SAVED_INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(SAVED_INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(SAVED_INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(SAVED_INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST,
				trackInfoShoutcast);
		savedInstanceState.putString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION,
				trackInfoDescription);
		savedInstanceState.putBoolean(SAVED_INSTANCE_START_PROGRESS_WHEN_ACTION_READY,
				progressPending);
		savedInstanceState.putBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION,
				needRefreshAction);
		savedInstanceState.putBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE,
				playlistExpandable);
		savedInstanceState.putString(SAVED_INSTANCE_STATUS_TEXT, statusText);
	}

	/**
	 * The list position is stored on every pause so that refreshAdapter can restore it later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * A swatch color of -1 means none is available: the music-control bar keeps its background,
	 * and applyColors takes the accent from the toolbar theme instead.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchTitleTextColor, int accentColor)
	{
		if (swatchTitleTextColor != -1)
		{
			toolbarColor = swatchTitleTextColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyColors(accentColor);
	}

	/**
	 * Wires up the controls, restores the saved dialog and menu state, and then obtains a
	 * playlist: built directly from resources, requested from the playlist manager, or left to a
	 * manager operation already under way.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio169793_activity_title);

		// The music controls live in a ViewStub; if inflation yields no view, the stub is hidden.
		ViewStub v = findViewById(R.id.music_controls);
		if (v != null)
		{
			v.setLayoutResource(R.layout.music_controls);
			v.setInflatedId(View.NO_ID);
			View inflatedView = v.inflate();
			if (inflatedView == null)
				v.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton b = findViewById(R.id.prev);
		if (b != null)
			b.setOnClickListener(this);
		b = findViewById(R.id.next);
		if (b != null)
			b.setOnClickListener(this);
		b = findViewById(R.id.indicator_shuffle);
		if (b != null)
			b.setOnClickListener(this);
		b = findViewById(R.id.indicator_repeat);
		if (b != null)
			b.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// themeIndex is resolved once per instance; the share fallbacks use it to pick the app
		// name.
		if (themeIndex == -1)
			themeIndex = AppNames.getIndex(this);

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo =
					savedInstanceState.getBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(SAVED_INSTANCE_LAST_BAD_HTML);
			trackInfoItem = savedInstanceState.getParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO);
			if (trackInfoItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_YEAR);
			trackInfoShoutcast =
					savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription =
					savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY =
					savedInstanceState.getInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(SAVED_INSTANCE_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending =
					savedInstanceState.getBoolean(
							SAVED_INSTANCE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction =
					savedInstanceState.getBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION);
			playlistExpandable =
					savedInstanceState.getBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE);
		}
		startPending = false;


		// When the playlist manager is idle, an expandable playlist is loaded from the saved file
		// with a maximum age of one day, or with 0 when a track-info dialog is being restored. A
		// non-expandable one is built synchronously here from the track resources.
		if ( ! Audio169793_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : ONE_DAY_MILLISECONDS);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = EXPANDER_FILES_NAME;
				expander.state = Playlist.PlaylistExpander.ExpanderState.EXPANDING;
				Resources res = getResources();
				String[] files = res.getStringArray(R.array.Audio169793_track_files);
				String[] titles = res.getStringArray(R.array.Audio169793_track_titles);
				String[] descriptions = res.getStringArray(R.array.Audio169793_track_descriptions);
				String[] types = res.getStringArray(R.array.Audio169793_track_types);

				expander.items = null;
				expander.state = Playlist.PlaylistExpander.ExpanderState.EXPANDING;
				expand:
				{
					// The four arrays must all exist and have the same length; otherwise items
					// stays null and the expander still finishes with a timestamp. For example, 3
					// files with 2 titles produce no items.
					if (files != null && titles != null && descriptions != null && types != null &&
							files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
						expander.items = new ArrayList<>(files.length);
						for (int i = 0, l = files.length; i < l; ++i) {
							// a cancelled expansion leaves the expander unfinished
							if (expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
								break expand;
							}
							String file = files[i];
							// The type strings must name AudioItem.Type constants, because
							// Enum.valueOf throws IllegalArgumentException for any other value.
							AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
							AudioItem.Builder builder = new AudioItem.Builder();
							builder.file = file;
							builder.title = titles[i];
							builder.description = descriptions[i];
							builder.type = type;
							AudioItem ai = builder.build();
							expander.items.add(ai);
						}
					}
					// The timestamp and FINISHED state are set only when the labelled block is not
					// left early by a cancellation.
					expander.timestamp = System.currentTimeMillis();
					expander.state = Playlist.PlaylistExpander.ExpanderState.FINISHED;
				}
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else
		{
			// While the manager is busy no new request is made; a fresh start only derives the
			// refresh flags, and the spinner is shown, or deferred until the menu exists, if an
			// expansion is running.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio169793_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout =
				findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 makes applyColors derive the accent from the toolbar theme until a swatch arrives.
		applyColors(-1);
	}

	/**
	 * A pending metadata fetch is cancelled so that its callback does not open dialogs on a
	 * destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services, unregisters the three receivers
	 * and hides the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && ( ! Audio169793_PlaylistManager.isSavingOrExpanding(this)))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}


		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (receiver != null)
		{
			unregisterReceiver(receiver);
			receiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached title and seek bar views are dropped; updateSeekBar finds them again and,
		// with trackTitleView null, rewrites the title from the service.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Binds the audio service with a START intent unless it is bound or a bind is in flight, binds
	 * the cache service, and registers the receivers for player, ringtone and playlist-manager
	 * broadcasts; each registration is matched by an unregister in onStop.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlaybackMode(this);

		if ( ! serviceBound)
		{
			if ( ! serviceBinding)
			{
				serviceBinding = true;
				Intent svc = new Intent(
						"com.zalnodor.alquran.abdurrahmanassudais.audio.action.START",
						null, this, AudioService.class);
				svc.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.PLAYER_TYPE", 0);
				bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if ( ! cacheBound)
			cacheBound = bindService(new Intent("com.zalnodor.alquran.abdurrahmanassudais.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// The player receiver listens for state, now-playing text, position, track and error
		// broadcasts, and AudioServiceReceiver ignores them unless the service is playing this
		// activity's playlist.
		if (receiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.zalnodor.alquran.abdurrahmanassudais.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zalnodor.alquran.abdurrahmanassudais.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zalnodor.alquran.abdurrahmanassudais.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zalnodor.alquran.abdurrahmanassudais.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zalnodor.alquran.abdurrahmanassudais.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			receiver = new AudioServiceReceiver();
			if (receiver != null)
				registerReceiver(receiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.zalnodor.alquran.abdurrahmanassudais.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zalnodor.alquran.abdurrahmanassudais.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.zalnodor.alquran.abdurrahmanassudais.Audio169793.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.zalnodor.alquran.abdurrahmanassudais.Audio169793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.zalnodor.alquran.abdurrahmanassudais.Audio169793.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.zalnodor.alquran.abdurrahmanassudais.Audio169793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.zalnodor.alquran.abdurrahmanassudais.Audio169793.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// The seek bar is refreshed here as well, since the service may already be bound from
		// earlier.
		updateSeekBar();
	}

	/**
	 * For an expandable playlist, the manager's last status decides what happens on return: after
	 * an expansion the playlist is expanded again, and after a save it is reloaded with a one-day
	 * maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.onActivityRestart();
			ManagerStatus status = Audio169793_PlaylistManager.readStatus(this);
			if (status == ManagerStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == ManagerStatus.SAVED)
			{
				loadPlaylist(ONE_DAY_MILLISECONDS);
			}
		}
	}

	//================//
	//  Other Methods    //
	//=====================================================================================

	private void updatePlayPauseButtons(boolean checkIfCurrentPlaylist)
	{
		// Shows exactly one of play and pause. With checkIfCurrentPlaylist false, playing stays
		// false and play is shown; with true, pause is shown while the service holds this
		// playlist.
		boolean playing = false;
		if (checkIfCurrentPlaylist)
			playing = isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks the seek bar up again on each call. It is enabled only while the service holds this
	 * playlist; when the track is prepared, the maximum is the duration, a position or duration of
	 * -1 shows 0:00, and a playing track schedules progressUpdater after one second.
	 */
	private void updateSeekBar()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeCurrent(DurationFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
						setTimeTotal(DurationFormatter.format(duration));
					else
						setTimeTotal("0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// A drag by the user seeks only while the service still holds this
						// playlist; the time label follows the drag either way.
						if (fromUser && (audioService != null)) {
							// this is when actually seek to the new progress
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setTimeCurrent(DurationFormatter.format(progress));
						}

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Updates the seek bar and time label once per second; it reposts itself after 1000 ms while
	 * the service is playing and stops rescheduling as soon as it is not.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				// Reads the field into a local once, because onStop can set seekBar to null
				// between the check and its use.
				SeekBar s = seekBar;
				if (s != null)
				{
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						s.setProgress(currentPosition);
						setTimeCurrent(DurationFormatter.format(currentPosition));
					}
					else
					{
						s.setProgress(currentPosition);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying())
						s.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The running flag keeps the blink runnable from being scheduled twice.
	 */
	private void startBlinking()
	{
		if (blinker != null)
		{
			if ( ! blinker.running)
			{
				blinker.handler.postDelayed(blinker.runnable, blinker.interval);
				blinker.running = true;
			}
		}
	}

	/**
	 * The label is made visible after removing the runnable, so stopping during the hidden half of
	 * a blink does not leave the time blank.
	 */
	private void stopBlinking()
	{
		if ((blinker != null) && (timeCurrentView != null))
		{
			blinker.handler.removeCallbacks(blinker.runnable);
			blinker.running = false;
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The playlist is handed to the manager through its static setter before the service starts;
	 * the intent itself carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.zalnodor.alquran.abdurrahmanassudais.Audio169793.PlaylistManager.action.SAVE", null, this,
				Audio169793_PlaylistManager.class);
		intent.putExtra("com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.FILENAME", saveFileName);
		Audio169793_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setTimeCurrent(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private void setTimeTotal(String text)
	{
		if (timeTotalView == null)
			timeTotalView = findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(text);
	}

	/**
	 * SHUFFLE tints the current icon with the accent color; any other mode resets the icon and
	 * gives it the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
				{
					shuffleButton.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL:
				{
					Resources r = getResources();
					shuffleButton.setImageDrawable(
							r.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					Resources r = getResources();
					shuffleButton.setImageDrawable(
							r.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, then stores it
	 * and tells the user. Menu selections pass a null message, so no toast appears for them.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
		if (p != null)
		{
			p.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean needReshuffle = true;
				// When sizes allow, the service's playlist takes a copy of the activity's shuffle
				// order so both follow one order: a local order of 10 entries with 10 service
				// items is copied, while 12 service items trigger a separate reshuffle.
				if ((playlist != null) && (playlist.shuffleOrder != null) &&
					((p.items == null) || (p.items.size() == 0) ||
					(playlist.shuffleOrder.size() == p.items.size())))
				{
					p.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					needReshuffle = false;
				}
				if (needReshuffle)
					p.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// commit writes synchronously, so getShuffleMode reads the new value at once.
		SharedPreferences settings =
			getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(SHARED_PREFERENCES_KEY_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatImage = findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:
				{
					Resources r = getResources();
					repeatImage.setImageDrawable(
							r.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					Resources r = getResources();
					repeatImage.setImageDrawable(
							r.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.getColor(this,
							R.attr.colorPrimary));
					repeatImage.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
					break;
				}

				case OFF:
				{
					Resources r = getResources();
					repeatImage.setImageDrawable(
							r.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					Resources r = getResources();
					repeatImage.setImageDrawable(
							r.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Updates the service and the local playlist, redraws the indicator and stores the mode name.
	 * The menu paths pass no message, so only button presses show a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings =
			getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(SHARED_PREFERENCES_KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * With a preferences object available the stored name wins, defaulting to SEQUENTIAL, so the
	 * fallbacks below run only when getSharedPreferences yields null. A stored name that is not a
	 * ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings =
			getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			String shuffleModeName =
					settings.getString(SHARED_PREFERENCES_KEY_PLAYLIST_MODE,
							Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings =
			getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			String repeatModeName =
					settings.getString(SHARED_PREFERENCES_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Moves the playlist cursor to the index and asks the service to play that track. Nothing is
	 * queued when the adapter has no such item or the service is not connected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// The item is looked up through the adapter's playlist, which refreshAdapter sets to this
		// same playlist object.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = (adapter.playlist != null) ? adapter.playlist.getItem(index) : null;
		}

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setStopAfterTrack(false);
				Intent svc = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
				svc.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.TRACK_INDEX", index);
				startService(svc);
				// Clearing the cached title view makes the next updateSeekBar rewrite the title
				// from the service.
				trackTitleView = null;
				if ( ! serviceBound)
				{
					serviceBinding = true;
					bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * True when the service's playlist is the same list as the activity's, whether or not audio is
	 * actually playing.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean playing = false;
		if ((audioService != null) && (playlist != null) &&
			playlist.isSameAs(audioService.getPlaylist()))
		{
			playing = true;
		}
		return playing;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current index, in the activity's private preferences.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
			if (p != null)
			{
				SharedPreferences.Editor e = p.edit();
				if (e != null)
				{
					e.putInt("listIndex", index);
					if (playlist != null)
					{
						e.putString("playerState", playlist.playerState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use or swaps in the new playlist, scrolls to the saved row, and
	 * carries out a deferred play press.
	 */
	private void refreshAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new AudioListAdapter(
								this, this, this, playlist));
			}
			else
			{
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}
			// The deferred press starts track 0 only if the service is stopped, or paused on
			// another playlist; startPending stays set until both a playlist and the service
			// exist.
			if (startPending)
			{
				if ((playlist != null) && (audioService != null))
				{
					boolean playing = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && ( ! playing)))
					{
						playTrack(0);
					}
					startPending = false;
				}
			}
		}
	}

	// Hands a newly loaded playlist to the service, keeping the track the service is on.
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		// If the service has no playlist yet it simply takes the new one. Otherwise the activity's
		// list and the service's are compared field by field, and when they differ the new
		// playlist is aligned with the track the service is on before it is handed over.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.checkInitialized();
				Playlist current = playlist;
				boolean playlistsAreEqual;
				if (current == oldPlaylist)
				{
					playlistsAreEqual = true;
				}
				else
				{
					playlistsAreEqual = (current != null) &&
							ObjectUtils.areEqual(oldPlaylist.ownerClassName, current.ownerClassName) &&
							ObjectUtils.areEqual(oldPlaylist.name, current.name) &&
							ObjectUtils.areEqual(oldPlaylist.expansionMode, current.expansionMode) &&
							ObjectUtils.areEqual(oldPlaylist.folder, current.folder) &&
							ObjectUtils.areEqual(oldPlaylist.shuffleMode, current.shuffleMode) &&
							ObjectUtils.areEqual(oldPlaylist.timestamp, current.timestamp) &&
							ObjectUtils.areEqual(oldPlaylist.repeatMode, current.repeatMode) &&
							ObjectUtils.areEqual(oldPlaylist.source, current.source) &&
							ObjectUtils.areEqual(oldPlaylist.items, current.items) &&
							ObjectUtils.areEqual(oldPlaylist.shuffleOrder, current.shuffleOrder);
				}
				if ( ! playlistsAreEqual)
				{
					// A new playlist that is not the same list as the service's is not handed over
					// at all.
					if ( ! oldPlaylist.isSameAs(newPlaylist))
						return;
					int index = oldPlaylist.getCurrentIndex();
					// The service's old index is kept if it still points at the item being played;
					// otherwise the item is searched for in the new list, first by equality and
					// then by uri ignoring case. For example, "A.MP3" playing matches "a.mp3" at
					// position 4, giving index 4.
					if ((index == -1) ||
						! AudioItem.isSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null)
						{
							if (newPlaylist.items != null)
							{
								for (int i = 0, n = newPlaylist.items.size(); i < n; ++i)
								{
									if (currentItem.equals(newPlaylist.items.get(i)))
									{
										index = i;
										break;
									}
								}
							}
							if (index == -1)
							{
								String currentItemFile = currentItem.uri;
								if ((newPlaylist.items != null) && (currentItemFile != null))
								{
									for (int i = 0, n = newPlaylist.items.size(); i < n; ++i)
									{
										if (currentItemFile.equalsIgnoreCase(newPlaylist.items.get(i).uri))
										{
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index that was not found (-1) leaves the new playlist's cursor unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes the service's current player state so that rows keep
				// their playing or paused look.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Clears the fetch state and opens the info dialog for the item from a runnable posted to the
	 * main handler. A null or empty result keeps the item's own title with no stream info and
	 * records the uri in lastBadHtml.
	 */
	private void showTrackInfo(final AudioItem item,
	                           final ShoutcastInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if ((info != null) && (info !=
							ShoutcastInfo.empty()))
					{
						final String sep =
								System.getProperty(
										"line.separator");
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + sep + sep +
									info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						String msg = "";
						if (info.online != 0)
						{
							msg += getString(
									R.string.metadata_status_online);
						}
						else
							msg += getString(R.string.metadata_status_offline);
						msg += sep;
						msg += getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						msg += sep;
						msg += getString(R.string.metadata_peak_listeners, info.peakListeners);
						msg += sep;
						msg += getString(R.string.metadata_max_listeners, info.maxListeners);
						msg += sep;
						msg += getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = msg;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						lastBadHtml = item.uri;
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				}
			});
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
	 * PlaylistManagerReceiver expand the playlist from resources.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent(
				"com.zalnodor.alquran.abdurrahmanassudais.Audio169793.PlaylistManager.action.LOAD", null, this,
				Audio169793_PlaylistManager.class);
		intent.putExtra("com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.FILENAME", saveFileName);
		intent.putExtra("com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Puts an indeterminate spinner in place of the refresh icon, or remembers the request until
	 * onCreateOptionsMenu supplies refreshItem.
	 */
	private void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem,
					R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, (View)null);
		}
		progressPending = false;
	}

	/**
	 * A null uri returns false, so it is treated like the last failed stream and the dialog opens
	 * without querying.
	 */
	private boolean isDifferentFromLastBad(String html)
	{
		return ((html != null) && ( ! html.equals(lastBadHtml)));
	}

	/**
	 * True when the cache service is bound and the file it maps the uri to exists; an unbound
	 * service or an empty uri gives false.
	 */
	private boolean isUriCached(String uri)
	{
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
				new File(audioCacheService.getFilePath(uri)).exists();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * statusText is updated even when the view is missing, so the instance bundle still saves the
	 * latest title.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds the long-press menu for a valid index; every entry uses the track index as its item
	 * id, which onContextItemSelected reads back. The ringtone entry appears only on devices with
	 * telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		AudioItem item;
		if ((playlist != null) && playlist.isValidIndex(index))
		{
			item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0,
						R.string.audio_context_menu_track_info);
			}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && isPhoneAvailable())
				menu.add(CONTEXT_MENU_GROUP_RINGTONE_ID, index, 0,
						R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_ID, index, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(CONTEXT_MENU_GROUP_ALARM_ID, index, 0,
						R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(CONTEXT_MENU_GROUP_SHARE_ID, index, 0,
						R.string.audio_context_menu_share);
		}
	}

	/**
	 * One Toast is reused, so rapid mode changes replace its text instead of queueing a toast for
	 * each press.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the accent color from the swatch, or from the toolbar theme's title color when given -1
	 * (keeping the previous accent if the theme attribute is absent), and derives the inactive
	 * color from it. The controls and time labels get the accent, while shuffle and repeat get the
	 * inactive tint until their indicator methods run.
	 */
	private void applyColors(int toolbarTitleColor)
	{
		if (toolbarTitleColor == -1)
		{
			int toolbarThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
				accentColor =
						ThemeUtils.getTitleTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
		}
		else
		{
			accentColor = toolbarTitleColor;
		}
		inactiveColor = accentColor;
		int toolbarThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
			inactiveColor =
					ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId),
					accentColor);

		ImageView c = findViewById(R.id.play);
		if (c != null)
			c.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		c = findViewById(R.id.pause);
		if (c != null)
			c.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		TextView t = findViewById(R.id.track_title);
		if (t != null)
		{
			t.setTextColor(accentColor);
		}
		t = findViewById(R.id.time_current);
		if (t != null)
		{
			t.setTextColor(accentColor);
		}
		c = findViewById(R.id.prev);
		if (c != null)
			c.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		c = findViewById(R.id.next);
		if (c != null)
			c.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		c = findViewById(R.id.indicator_shuffle);
		if (c != null)
		{
			c.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		c = findViewById(R.id.indicator_repeat);
		if (c != null)
			c.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		t = findViewById(R.id.time_total);
		if (t != null)
		{
			t.setTextColor(accentColor);
		}
	}

	/**
	 * Before Android M the system grants write-settings access on install, so this returns true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as available; only an explicit PHONE_TYPE_NONE disables
	 * ringtones.
	 */
	private boolean isPhoneAvailable()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Records the pending action, then asks for confirmation. OK opens the system write-settings
	 * screen for this package, with onActivityResult continuing under request code 50; cancel or
	 * the back key drops the pending action.
	 */
	private void requestWriteSettings(final int requestCode, final int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent =
										new Intent(
												Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.zalnodor.alquran.abdurrahmanassudais"));
								startActivityForResult(intent, SDK_PERMISSIONS_REQUEST_CHANGE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	private void showConfirmDialog(String confirmQuestion,
		DialogInterface.OnClickListener onConfirmListener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		// One listener receives both the positive and the negative button and tells them apart by
		// the which argument.
		AlertDialog.Builder b = new AlertDialog.Builder(this)
			.setMessage(confirmQuestion)
			.setPositiveButton(android.R.string.ok, onConfirmListener)
			.setNegativeButton(android.R.string.cancel, onConfirmListener)
			.setOnCancelListener(onCancelListener);
		AlertDialog dialog = b.create();
		dialog.show();
	}

	/**
	 * Second gate for a sound assignment: external-storage write permission. Without it, the user
	 * sees a rationale dialog or a direct prompt whose request code is the context-menu group id,
	 * kept pending for onRequestPermissionsResult. With it, the assignment runs at once and the
	 * pending state is cleared.
	 */
	private void setSoundWithPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Audio169793.this,
											new String[]{
													Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case CONTEXT_MENU_GROUP_RINGTONE_ID:
				{
					setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case CONTEXT_MENU_GROUP_NOTIFICATION_ID:
				{
					setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case CONTEXT_MENU_GROUP_ALARM_ID:
				{
					setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Needs mounted external storage and a valid item. Live streams cannot become sounds, and a
	 * ringtone cannot be set without telephony; otherwise SetRingtoneService receives the item,
	 * the playlist folder and the sound type, and reports back through the broadcasts
	 * SetRingtoneReceiver listens for.
	 */
	private void setSoundFromItem(int trackIndex, int type)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if ( ! isPhoneAvailable() && ( type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zalnodor.alquran.abdurrahmanassudais.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.zalnodor.alquran.abdurrahmanassudais.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.zalnodor.alquran.abdurrahmanassudais.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds a share line from the title plus whichever of album, artist and year are present, in
	 * parentheses and separated by commas, with the uri appended for remote items. Title "T" with
	 * artist "A" and year "Y" but no album gives "T (A, Y)". An item without a title uses its uri,
	 * and the result is wrapped in listening_to.
	 */
	private String buildListeningText(AudioItem item)
	{
		String listening = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				listening = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasAlbum || hasArtist || hasYear)
				{
					listening += " (";
					if (hasAlbum)
					{
						listening += album;
						if (hasArtist)
							listening += ", " + artist;
						if (hasYear)
							listening += ", " + year;
					}
					else if (hasArtist)
					{
						listening += artist;
						if (hasYear)
							listening += ", " + year;
					}
					else if (hasYear)
						listening += year;
					listening += ")";
				}
				if (item.isRemote())
				{
					if (listening.length() > 0)
						listening += " ";
					listening += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if ((url != null) && (url.length() > 0))
					listening = item.uri;
			}
		}
		return getString(R.string.listening_to, listening);
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws, and the
	 * callers here pass only those three.
	 */
	private String getSoundTypeName(int type)
	{
		String name = null;
			switch (type)
			{
				case RingtoneManager.TYPE_RINGTONE:
				{
					name = getString(R.string.ringtone);
					break;
				}

				case RingtoneManager.TYPE_NOTIFICATION:
				{
					name = getString(R.string.notification_sound);
					break;
				}

				case RingtoneManager.TYPE_ALARM:
				{
					name = getString(R.string.alarm_sound);
					break;
				}
				default:
				{
					throw new IllegalArgumentException("Invalid type: " + type);
				}
			}
		return name;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four track resource arrays and to
	 * save the result to saveFileName. A template with this activity's name and modes, built
	 * without items here, is published first through the static setter; the answer arrives as
	 * PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.zalnodor.alquran.abdurrahmanassudais.Audio169793.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio169793_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = EXPANDER_FILES_NAME;
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio169793_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio169793_track_files);
		intent.putExtra("com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio169793_track_titles);
		intent.putExtra("com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio169793_track_descriptions);
		intent.putExtra("com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio169793_track_types);
		intent.putExtra("com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.FILENAME", saveFileName);
		intent.putExtra("com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	//==================//
	//  Inner Classes    //
	//=====================================================================================

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Receives the outcome of SetRingtoneService; both the success and the error broadcast are
		 * accepted without changing the screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.zalnodor.alquran.abdurrahmanassudais.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.zalnodor.alquran.abdurrahmanassudais.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Background pass that brings the cache's per-track records in line with reality and returns
	 * whether anything changed. onPostExecute then redraws the list, and the loops stop early once
	 * onStop cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio169793 activity;

		@Override
			protected void onCancelled()
		{
		}
		@Override
		protected Object doInBackground(Object[] notUsed)
		{
			boolean changed = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// Read-only media still counts as available, since cached files only need to be
				// readable.
				String state = Environment.getExternalStorageState();
				boolean mediaAvailable = (Environment.MEDIA_MOUNTED.equals(state) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
				boolean connectionAvailable = NetworkUtils.isConnected();
				AudioCacheService cacheService = activity.audioCacheService;
				if (activity.audioService != null)
				{
					boolean areSamePlaylists =
							activity.playlist.isSameAs(
									activity.audioService.getPlaylist());
					// When the service is on another playlist, the placeholder item stands in for
					// its current item, and the checks below also require areSamePlaylists before
					// treating any row as current.
					AudioItem currentItem = areSamePlaylists ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, n = activity.playlist.size();
							(i < n) && ( ! isCancelled()); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean currentItemIsThis = false;
							// Uris are normalized and compared ignoring case, so two spellings of
							// the same address match.
							if ((currentItem != null) &&
								(item.uri != null) &&
								(currentItem.uri != null))
							{
								currentItemIsThis =
										AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
												AudioItem.normalizeUri(currentItem.uri)
										);
							}
							if (cacheService.contains(uri))
							{
								CacheItem cacheItem = cacheService.getItem(uri);
								// A record marked downloaded whose file is gone, or whose storage
								// is unavailable, is reset to not downloaded.
								if (cacheItem.downloaded && ! (mediaAvailable && activity.isUriCached(uri)))
								{
									cacheService.setDownloaded(uri, false);
									changed = true;
								}

								CacheItem.Status status = cacheItem.status;
									// Queued downloads are started only with a network connection
									// and only for downloadable, non-live items.
									if (status == CacheItem.Status.QUEUED)
									{
										if (connectionAvailable)
										{
											if (item.isDownloadable() && ( ! item.type.isLiveStream()))
											{
												cacheService.download(
														item.uri, false, false);
											}
										}
									}
									else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
									{
										// A PLAYING or STREAMING mark on anything other than the
										// service's current track is stale and is reset to
										// STOPPED.
										if ((! areSamePlaylists) || ( ! currentItemIsThis))
										{
											cacheService.setStatus(uri, CacheItem.Status.STOPPED);
											changed = true;
										}
									}
							}
							// The current track's record is set to STREAMING or PLAYING while
							// audio plays, or to PAUSED; a stopped player leaves it unchanged.
							if (areSamePlaylists &&
								currentItemIsThis)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										cacheService.setStatus(uri, CacheItem.Status.STREAMING);
										changed = true;
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.Status.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									cacheService.setStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound player only the downloaded flags can be checked.
					for (int i = 0, n = activity.playlist.size();
							(i < n) && ( ! isCancelled()); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (cacheService.contains(uri))
							{
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.downloaded && ! (mediaAvailable && activity.isUriCached(uri)))
								{
									cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
			protected void onPostExecute(Object result)
		{
			// Redraws the list only for a completed run that changed something and while the
			// activity still has its list.
			Boolean changed = (Boolean)result;
			if ( ! isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView rv = activity.recyclerView;
				RecyclerView.Adapter adapter = rv.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Turns playlist-manager broadcasts into screen updates: a loaded or expanded playlist
	 * replaces the current one, a missing saved playlist triggers an expansion, and an expansion
	 * error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.zalnodor.alquran.abdurrahmanassudais.Audio169793.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// Decided against the old playlist, before it is replaced: the service is updated
				// only when it is bound and holds no playlist or an equivalent one.
				boolean needToUpdateService = true;
				if ((audioService == null) ||
					((audioService.getPlaylist() != null) &&
					! audioService.getPlaylist().isSameAs(playlist)))
				{
					needToUpdateService = false;
				}

				// The stored modes are read before the switch and then applied, so the preferences
				// override the modes saved in the playlist file.
				Playlist.RepeatMode afterLoadingRepeatMode = getRepeatMode();
				Playlist.ShuffleMode afterLoadingShuffleMode = getShuffleMode();

				Playlist p = Audio169793_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = afterLoadingRepeatMode;
					playlist.shuffleMode = afterLoadingShuffleMode;

					updateServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved again at once through the manager.
					savePlaylist();
					if (needToUpdateService)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBar();
					if ((audioService != null) && isPlayingCurrentPlaylist())
					{
						AudioService.PlayerState playerState = audioService.getPlayerState();
						if (playerState == AudioService.PlayerState.Paused)
						{
							startBlinking();
						}
					}
				}
			}
			else if ("com.zalnodor.alquran.abdurrahmanassudais.Audio169793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// Nothing usable was saved, so the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.zalnodor.alquran.abdurrahmanassudais.Audio169793.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				// Same steps as a load, without the extra save, because expandPlaylist already
				// asked the manager to save after expanding.
				boolean needToUpdateService = true;
				if ((audioService == null) ||
					((audioService.getPlaylist() != null) &&
					! audioService.getPlaylist().isSameAs(playlist)))
				{
					needToUpdateService = false;
				}

				Playlist.RepeatMode afterLoadingRepeatMode = getRepeatMode();
				Playlist.ShuffleMode afterLoadingShuffleMode = getShuffleMode();

				Playlist p = Audio169793_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = afterLoadingRepeatMode;
					playlist.shuffleMode = afterLoadingShuffleMode;

					updateServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (needToUpdateService)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshProgress();
			}
			else if ("com.zalnodor.alquran.abdurrahmanassudais.Audio169793.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
			}
			else if ("com.zalnodor.alquran.abdurrahmanassudais.Audio169793.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				String statusStr =
						intent.getStringExtra("com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// The status extra must name a ManagerStatus constant; only ERROR_EXPANDING
					// has an effect, stopping the spinner.
					ManagerStatus status = ManagerStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Updates the controls from AudioService broadcasts; all of them are ignored unless the
	 * service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist())
			{
				if ("com.zalnodor.alquran.abdurrahmanassudais.broadcast.STATE_CHANGED".equals(action))
				{
					String state =
							intent.getStringExtra(
									"com.zalnodor.alquran.abdurrahmanassudais.extra.STATE");
					intent.getIntExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.PLAYER_TYPE", 0);

					// The STATE extra must name a PlayerState constant, because Enum.valueOf
					// throws for a missing or unknown name.
					AudioService.PlayerState ps =
							AudioService.PlayerState.valueOf(
									state);

					switch (ps)
					{
						// Preparing shows the new title and resets progress and time to zero;
						// Playing restarts the seek-bar updates; Paused starts the blinking timer.
						case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setTimeCurrent("0:00");
							break;
						}

						case Playing:
						{
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						}

						case Paused:
						{
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						}

						case Stopped:
						{
							if (seekBar == null)
							{
								seekBar = findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setTimeCurrent("0:00");
							updatePlayPauseButtons(false);

							stopBlinking();
							// Stopping blanks the title unless it already shows the no_track text.
							if ((statusText != null) &&
								(! statusText.equals(getString(R.string.no_track))))
							{
								setTrackTitle("");
							}

							break;
						}
						default:
							break;
					}
					// Rows show per-track state, so the list is redrawn after every state change.
					RecyclerView rv = recyclerView;
					RecyclerView.Adapter adapter = rv.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.zalnodor.alquran.abdurrahmanassudais.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The reported position moves the seek bar and the time label together,
						// defaulting to 0 without the extra.
						int position = intent.getIntExtra(
								"com.zalnodor.alquran.abdurrahmanassudais.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeCurrent(DurationFormatter.format(position));
					}
				}
				else if ("com.zalnodor.alquran.abdurrahmanassudais.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// The local variable shadows the field, so the field is reached as
					// Audio169793.this.statusText. Empty text becomes no_track, and new text
					// arriving while the player is stopped and a title is still shown becomes
					// blank.
					String statusText = intent.getStringExtra(
							"com.zalnodor.alquran.abdurrahmanassudais.extra.NOW_PLAYING_TEXT");

					if ((statusText == null) || (statusText.length() == 0))
					{
						statusText = getString(R.string.no_track);
					}
					else if ((audioService != null) &&
						(audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
						(Audio169793.this.statusText != null) &&
						(! Audio169793.this.statusText.equals(getString(R.string.no_track))))
					{
						statusText = "";
					}
					setTrackTitle(statusText);
				}
				else if ("com.zalnodor.alquran.abdurrahmanassudais.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.zalnodor.alquran.abdurrahmanassudais.broadcast.ERROR".equals(action))
				{
					// Player errors are shown in the title area instead of a dialog.
					String errorMessage =
							intent.getStringExtra(
									"com.zalnodor.alquran.abdurrahmanassudais.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
}

/*
 * Shows a grid of feed entries for one feed or one category, read from the local database through
 * a single cursor loader, with native ads optionally wrapped around the entry adapter. The
 * position, source id and category flag come from arguments or saved state. onViewCreated builds
 * the adapter and RecyclerView, starts the loader and may trigger an automatic sync. restartLoader
 * is the one path that re-runs createCursor: preference changes, search changes, sync broadcasts,
 * paging and refresh completion all go through it. The sync receiver is registered in onResume and
 * unregistered in onPause, and onLoadFinished applies a pending scroll target once data arrives.
 */
package feed.reader.app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.MediaViewBinder;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MoPubVideoNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import feed.reader.app.AppSettings;
import feed.reader.app.adapters.EntryListAdapter;
import feed.reader.app.database.FeedDatabase;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.listeners.EndlessGridScrollListener;
import feed.reader.app.listeners.ItemActionListener;
import feed.reader.app.models.Entry;
import feed.reader.app.sync.InstantSyncJob;
import feed.reader.app.ui.EntryDetailActivity;
import feed.reader.app.ui.MainActivity;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.NetworkUtils;
import feed.reader.app.views.GridSpacingDecoration;
import feed.reader.app.views.RecyclerEmptyErrorView;
import timber.log.Timber;

import org.jumborss.worldnews.R;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * Acts as its own callback for the cursor loader with id -2 and as the pull-to-refresh listener.
 */
public class EntryListFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>,
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * These literals must stay in step with the action strings compared in syncReceiver.onReceive.
	 */
	private static final String[] SYNC_ACTIONS = new String[] { "SYNC_START", "SYNC_FINISH" };

	/**
	 * For categories, positions 1 and 2 make createCursor drop the category filter, and position 2
	 * adds the bookmark filter.
	 */
	private int position;
	/**
	 * Feed or category id. It is bound into the query, used as the key for per-source preferences
	 * and matched against the id extra of sync broadcasts.
	 */
	private long sourceId;
	private boolean isCategory;

	/**
	 * An empty string means no search. createCursor and onResume test it with TextUtils.isEmpty.
	 */
	private String searchQuery;

	/**
	 * onLoadFinished compares this with the stored item limit. When the stored limit is larger,
	 * the load is handled as a load-more result and any pending scroll is applied.
	 */
	private int currentEntryListLimit;

	/**
	 * Set in onResume so the first load that finishes after resuming applies the pending scroll
	 * once. onLoadFinished then clears it.
	 */
	private boolean resumed;

	/**
	 * Set by the item listener when an item's context menu is requested, before
	 * onContextItemSelected reads it.
	 */
	private int contextEntryId;
	/**
	 * Entry id to scroll to once the list holds data. Zero means none, and it is reset to 0 after
	 * use.
	 */
	private int pendingScrollEntryId;

	/**
	 * Only defaults are set here. The real source values arrive from arguments or saved state in
	 * onCreateView.
	 */
	public EntryListFragment() {
		searchQuery = "";
		resumed = false;
	}

	/**
	 * Kept in a field so the same listener instance is registered in onAttach.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
			(sharedPreferences, key) -> onPreferenceChanged(sharedPreferences, key);

	/**
	 * Reloads the list when the view mode, sort order or global refresh key changes, and scrolls
	 * to the top on the toolbar key. Calls are ignored while the fragment is not attached or is
	 * being removed, because the loader and the RecyclerView need a live fragment.
	 */
	private void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		final String[] listenedKeys = new String[]{
				"view_mode",
				"oldest_first",
				"global_refresh",
		};

		final String[] scrollToTopKeys = new String[]{
				"toolbar_clicked"
		};

		if(!isAdded()
				|| isDetached()
				|| isRemoving())
			return;

		// A key missing from the list, including a null key, gives -1 and is ignored.
		if((Arrays.asList(listenedKeys).indexOf(key) != -1)) {
			restartLoader();
		}

		if((Arrays.asList(scrollToTopKeys).indexOf(key) != -1)) {
			scrollToTop();
		}
	}

	/**
	 * Arguments go into a Bundle so they survive recreation. onCreateView reads them back under
	 * the same keys.
	 */
	public static EntryListFragment newInstance(int position, long feedId, boolean isCategory) {
		EntryListFragment fragment = new EntryListFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		args.putLong("id", feedId);
		args.putBoolean("is_category", isCategory);
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Registered on every attach. onPreferenceChanged checks only attachment, so changes are
		// handled even while the fragment is paused.
		AppPreferences.registerPreferenceChangeListener(getActivity(), preferenceListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onPrepareOptionsMenu and onOptionsItemSelected are never called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	/* Main View */
	private SwipeRefreshLayout swipeRefreshLayout;
	private RecyclerEmptyErrorView recyclerView;
	private EndlessGridScrollListener scrollListener;

	private View emptyView;
	/* Main View */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Restore previous fragment state
		if (savedInstanceState != null) {
			// Saved state takes priority over arguments, so the search query and the grown item
			// limit survive recreation.
			position = savedInstanceState.getInt("position");
			sourceId = savedInstanceState.getLong("id");
			isCategory = savedInstanceState.getBoolean("is_category", false);
			searchQuery = savedInstanceState.getString("search_query");

			currentEntryListLimit = savedInstanceState.getInt("currentEntryListLimit");
		} else {
			// Get fragment args
			if(getArguments() != null) {
				position = getArguments().getInt("position");
				sourceId = getArguments().getLong("id");
				isCategory = getArguments().getBoolean("is_category", false);
			}

			// A fresh instance starts at the stored limit, so the first load is not treated as a
			// load-more result.
			currentEntryListLimit = AppPreferences.getEntryListItemsLimit(getActivity());
		}

		// Inflate main fragment view
		View view = inflater.inflate(R.layout.fragment_entry_list, container, false);

		// Setup main view
		swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
		recyclerView = view.findViewById(R.id.entry_list);
		emptyView = view.findViewById(R.id.empty_view);

		// Pull gestures are routed to onRefresh, which runs a manual refresh.
		if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setColorSchemeResources(AppUtils.getRefreshColor(getActivity(),true));
                swipeRefreshLayout.setProgressBackgroundColorSchemeResource(AppUtils.getRefreshColor(getActivity(),false));
                swipeRefreshLayout.setOnRefreshListener(this);
		}

		return view;
	}

	/* Cursor Adapter */
	private EntryListAdapter adapter;
	private MoPubRecyclerAdapter moPubAdapter;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		int itemLayoutId;

		// The compact preference is read only here, so a change takes effect only when the view is
		// created again.
		if(AppPreferences.isCompactLayout(getActivity())) {
			itemLayoutId = R.layout.list_item_entry_compact;
		} else {
			itemLayoutId = R.layout.list_item_entry_large;
		}

		// Starts with no cursor; onLoadFinished supplies one.
		adapter = new EntryListAdapter(getActivity(), itemLayoutId, null);

		// Opening an entry passes the position, source, category flag and search query, so the
		// detail screen can build the same entry set. Deselection does nothing.
		ItemActionListener listener = new ItemActionListener() {
			@Override
			public void onItemToggled(int id, boolean isSelected) {
				if (isSelected) {
					Intent intent = new Intent(getActivity(), EntryDetailActivity.class);
					intent.putExtra("position", position);
					intent.putExtra("entry_id", id);
					intent.putExtra("id", sourceId);
					intent.putExtra("is_category", isCategory);
					intent.putExtra("search_query", getSearchQuery());
					startActivityForResult(intent, 101);
				}
			}

			@Override
			public void onItemSelected(int entryId) {
				// Selection reuses the toggle path with true, so both routes open the detail
				// screen.
				this.onItemToggled(entryId, true);
			}

			@Override
			public void onItemContextMenu(int entryId) {
				contextEntryId = entryId;
			}
		};

		adapter.setClickListener(listener);

		// With ads enabled, the entry adapter is wrapped and the wrapper becomes the RecyclerView
		// adapter. Otherwise the entry adapter is set directly. Either way initRecyclerView runs
		// once.
		if(AppSettings.isMoPubEnabled()){
			// Setup the MoPub RecyclerAdapter
			setupMoPubAds(getActivity(), adapter);
		}
		else {
			// Setup the RecyclerView
			initRecyclerView(adapter);
		}

		// load entries from cursor adapter
		restartLoader();

		//noinspection ConstantConditions
		if(NetworkUtils.isConnected(getActivity())) {
			// Auto-sync runs only when connected. Category id 1 syncs on startup-sync if it has
			// not been refreshed yet, or on a first-time sync. Category ids above 2 sync when
			// auto-update is on and they have not been refreshed. For example, category id 2
			// matches neither branch and never auto-syncs.
			if(isCategory) {
				if (1L == sourceId) {
					if ((AppPreferences.isSyncOnStartup(getActivity()) && !AppPreferences.isCategoryRefreshed(getActivity(), sourceId))
							|| AppPreferences.isAppFirstTimeSyncing(getActivity())) {
						// refresh(true) marks the source as refreshed, so a recreated view does
						// not sync it again.
						refresh(true);
					}
				} else if (sourceId > 2) {
					if (isCategoryAutoUpdate() && !AppPreferences.isCategoryRefreshed(getActivity(), sourceId)) {
						refresh(true);
					}
				}

			} else if(isFeedAutoUpdate() && !AppPreferences.isFeedRefreshed(getActivity(), sourceId)) {
				refresh(true);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same keys as the arguments, so onCreateView reads either source the same way.
		outState.putInt("position", position);
		outState.putLong("id", sourceId);
		outState.putBoolean("is_category", isCategory);
		outState.putString("search_query", getSearchQuery());
		outState.putInt("currentEntryListLimit", currentEntryListLimit);

		// Save selected entry
		try {
			// Returning here keeps the state saved above and skips only recording the scroll
			// position.
			if (recyclerView == null || recyclerView.getLayoutManager() == null) {
				return;
			}

			int selectedEntryId;
			// Prefers the first fully visible row and falls back to the first partly visible one
			// when no row fits entirely, such as a row taller than the viewport.
			int index = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();

			if(index == -1) index = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

			// The index is an adapter position that may count ad rows; getEntryIdAt maps it back
			// to an entry.
			selectedEntryId = getEntryIdAt(index);

			// An id already stored for this source is kept. onResume consumes the stored id and
			// resets it to 0.
			if (AppPreferences.getSelectedEntryId(getActivity(), sourceId) == 0 && selectedEntryId > 0) {
				AppPreferences.setSelectedEntryId(getActivity(), sourceId, selectedEntryId);
			}
		} catch (Exception ignored) {}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(item == null) return false;

		ReaderDatabase db = ReaderDatabase.getInstance(getActivity());
		Entry entry;

		// contextEntryId holds an entry id passed through onItemContextMenu, not an adapter index,
		// and is looked up directly as one.
		if ((entry = db.getEntry(contextEntryId)) == null) return false;

		// Each action works on the entry just read from the database, so the read and bookmark
		// toggles flip the current stored values.
		switch (item.getItemId()) {
			case R.id.context_selection_share:
				Bundle bundle = AppUtils.buildShareBundle(
						entry.getTitle(),
						entry.getUrl(),
						entry.getExcerpt(),
						entry.getUrl(),
						getString(R.string.scheme_my_app)
				);
				AppUtils.showShareDialog(getActivity(),getChildFragmentManager(), bundle);
				break;
			case R.id.context_selection_open_in_browser:
				AppUtils.openInBrowser(getActivity(), entry.getUrl());
				break;
			case R.id.context_selection_toggle_above_read:
				// Refresh-all is toggled only when rows actually changed. The unread total is
				// recomputed either way.
				int markedRead = db.markAboveEntriesRead(getActivity(), entry.getId(), sourceId, isCategory);
				if(markedRead > 0) {
					AppPreferences.toggleRefreshAll(getActivity());
				}
				FeedDatabase.setLastUnreadEntriesCount(getActivity());
				break;
			case R.id.context_selection_toggle_unread:
				// A count above 0 means the entry row changed, which is the only case that toggles
				// refresh-all.
				if(db.updateEntryUnread(entry.getId(), !entry.isUnread()) > 0)
					AppPreferences.toggleRefreshAll(getActivity());
				FeedDatabase.setLastUnreadEntriesCount(getActivity());
				break;
			case R.id.context_selection_toggle_favorite:
				if(db.updateEntryBookmark(entry.getId(), !entry.isBookmarked()) > 0)
					AppPreferences.toggleRefreshAll(getActivity());
				break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The listener is attached each time the menu is prepared, so the search box feeds this
		// fragment.
		MenuItem item = menu.findItem(R.id.action_search);

		if (item != null) {
			SearchView searchView = (SearchView) item.getActionView();
			if (searchView != null) {
				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String query) {
						// Trimming makes " news " and "news" equal, so setSearchQuery does not
						// reload for whitespace-only changes.
						setSearchQuery(query.trim());

						assert getActivity() != null;
						// Returning false lets the SearchView also perform its default submit
						// handling.
						getActivity().invalidateOptionsMenu();

						return false;
					}

					@Override
					public boolean onQueryTextChange(String newText) {
						// Typing alone does not search; only a submit changes the query.
						return false;
					}
				});
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item == null) return false;

		switch (item.getItemId()) {
			case R.id.action_mark_all_as_read:
				if (getActivity() == null) {
					return super.onOptionsItemSelected(item);
				}

				final ReaderDatabase db = ReaderDatabase.getInstance(getActivity());
				CharSequence title = getActivity().getTitle();

				// The dialog title falls back to an empty string when the activity has no title.
				final String refreshedSourceName = !TextUtils.isEmpty(title) ? title.toString() : "";

				final int unreadCount;
				// The dialog opens only when the source has unread entries. With zero unread, the
				// item is consumed with no effect.
				if((unreadCount = db.getUnreadEntryCount(sourceId, isCategory)) > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

					builder.setTitle(refreshedSourceName);

					builder.setMessage(getString(R.string.message_mark_all_as_read_question,
							getString(R.string.action_mark_all_as_read)));

					builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
						// After marking, the unread count is recounted and stored as the last
						// unread count.
						int unreadEntries = db.markEntriesRead(sourceId, isCategory);

						if(unreadEntries > 0) {
							AppPreferences.toggleRefreshAll(getActivity());
						}

						int unread = db.countUnreadEntries(false);

						AppPreferences.setLastUnreadCount(getActivity(), unread);
					});


					builder.setNegativeButton(R.string.cancel, null);
					builder.show();
				}

				return true;

			case R.id.menu_refresh:
				// A manual refresh, which also refreshes the ads.
				refresh(false);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Receives sync start and finish broadcasts and updates the refresh state and the list.
	 */
	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Fragments that are not visible ignore sync broadcasts, so only the shown list drives
			// its spinner.
			if (!isAdded()
				|| isDetached()
				|| !isVisible())
				return;

			if(intent == null) return;

			// A broadcast without an id extra keeps -100 and reaches the last branch, where only a
			// finish reloads the list.
			long id = -100;
			if (intent.getExtras() != null && intent.hasExtra("id")) {
				id = intent.getExtras().getLong("id");
			}

			String action = intent.getAction();

			//noinspection ConstantConditions
			if (id == sourceId) {
                if ("SYNC_START".equals(action)) {
                    onRefreshStarted();
                } else if ("SYNC_FINISH".equals(action)) {
                    onRefreshComplete();
                }
            } else if (id == -1) {
                if ("SYNC_START".equals(action)) {
                    onRefreshStarted();
                } else if ("SYNC_FINISH".equals(action)) {
                	onRefreshComplete();
				}
			} else if("SYNC_FINISH".equals(action)) {
                restartLoader();
			}
		}
	};

	@Override
    public void onResume() {
		super.onResume();

		try {
			IntentFilter intentFilter = new IntentFilter();
			for (String action : SYNC_ACTIONS) intentFilter.addAction(action);
			assert getActivity() != null;
			// Registered on each resume and paired with the unregister in onPause. Failures are
			// only logged.
			getActivity().registerReceiver(syncReceiver, intentFilter);
		} catch (Exception e) {
			Timber.d("onResume() error= %s", e.getMessage());
		}

		// The stored target is consumed once: it is copied to pendingScrollEntryId and reset to 0,
		// so the next resume does not apply it again.
		if(AppPreferences.getSelectedEntryId(getActivity(),sourceId) != 0) {
			pendingScrollEntryId = AppPreferences.getSelectedEntryId(getActivity(),sourceId);
			AppPreferences.setSelectedEntryId(getActivity(),sourceId, 0);
		}

		if (pendingScrollEntryId != 0) {
			// This first attempt uses whatever the adapter holds now. onLoadFinished tries again
			// after the reload below.
			scrollToEntry(pendingScrollEntryId);
		}

		// Set before restartLoader so the onLoadFinished that follows takes the resumed branch.
		resumed = true;
		restartLoader();

		// Replaces the scroll listener so it starts from fresh counts after a resume.
		setupScrollListener();

		// Restores the search subtitle when a search is active.
		if(!TextUtils.isEmpty(getSearchQuery())) {
			updateSearchSubtitle(getSearchQuery());
		}
    }

    @Override
    public void onPause() {
		super.onPause();

		try {
			assert getActivity() != null;
			// Mirrors the registration in onResume.
			getActivity().unregisterReceiver(syncReceiver);
		} catch (Exception e) {
			Timber.d("onPause() error= %s", e.getMessage());
		}

		// While paused no broadcasts arrive, so the spinner is stopped here and the list reloaded.
		onRefreshComplete();
    }

	@Override
	public void onDestroyView() {
		// Releases the ad wrapper before the view is torn down.
		if(AppSettings.isMoPubEnabled()) {
			try {
				if (moPubAdapter != null) {
					moPubAdapter.destroy();
				}
			} catch (Exception e) {
				Timber.d("onDestroyView() error= %s", e.getMessage());
			}
		}

		super.onDestroyView();
	}

	private void setupMoPubAds(Activity activity, EntryListAdapter entryListAdapter) {
		try {
			final EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(RequestParameters.NativeAdAsset.TITLE,
					RequestParameters.NativeAdAsset.TEXT,
					RequestParameters.NativeAdAsset.ICON_IMAGE,
					RequestParameters.NativeAdAsset.MAIN_IMAGE,
					RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT);

			// Kept in a field so loadOrRefreshAds can pass the same parameters on load and on
			// refresh.
			adRequestParameters = new RequestParameters.Builder()
					.location(null)
					.keywords("")
					.desiredAssets(desiredAssets)
					.build();

			// Wrap the entry adapter so that native ads can be placed between entries.
			moPubAdapter = new MoPubRecyclerAdapter(activity, entryListAdapter, new MoPubNativeAdPositioning.MoPubServerPositioning());

			// Create the ad view binder
			final FacebookAdRenderer facebookAdRenderer = new FacebookAdRenderer(
					new FacebookAdRenderer.FacebookViewBinder.Builder(R.layout.native_ad_list_item_facebook)
							.textId(R.id.native_ad_body)
							.mediaViewId(R.id.native_ad_media)
							.adIconViewId(R.id.native_ad_icon)
							.adChoicesRelativeLayoutId(R.id.ad_choices_container)
							.advertiserNameId(R.id.native_ad_title)
							.callToActionId(R.id.native_ad_call_to_action)
							.build());

			// The Facebook renderer is always registered; the two MoPub renderers are added only
			// when that setting is on.
			moPubAdapter.registerAdRenderer(facebookAdRenderer);

			if(AppSettings.useMoPubRenderers()) {
				// Create the ad view binder
				final MoPubVideoNativeAdRenderer videoNativeAdRenderer = new MoPubVideoNativeAdRenderer(
						new MediaViewBinder.Builder(R.layout.native_ad_video_list_mopub)
								.titleId(R.id.native_title)
								.textId(R.id.native_text)
								.mediaLayoutId(R.id.native_media_layout)
								.iconImageId(R.id.native_icon_image)
								.callToActionId(R.id.native_cta)
								.privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
								.build());

				final MoPubStaticNativeAdRenderer staticNativeAdRenderer = new MoPubStaticNativeAdRenderer(
						new ViewBinder.Builder(R.layout.native_ad_static_list_mopub)
								.titleId(R.id.native_title)
								.textId(R.id.native_text)
								.mainImageId(R.id.native_main_image)
								.iconImageId(R.id.native_icon_image)
								.callToActionId(R.id.native_cta)
								.privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
								.build());

				moPubAdapter.registerAdRenderer(videoNativeAdRenderer);
				moPubAdapter.registerAdRenderer(staticNativeAdRenderer);
			}

			// The wrapper becomes the list adapter only after its renderers are registered, and
			// ads are loaded after that.
			initRecyclerView(moPubAdapter);

			loadOrRefreshAds(true);

		} catch (Exception e) {
			// If any ad setup step throws, the plain entry adapter is installed so the list still
			// shows entries.
			initRecyclerView(adapter);
		}
	}

	/**
	 * Null until setupMoPubAds builds it. Without it, loadOrRefreshAds passes only the ad unit id.
	 */
	private RequestParameters adRequestParameters;

	/**
	 * Shared by both adapter paths. The layout manager must be set first because
	 * setupScrollListener casts it to GridLayoutManager.
	 */
	private void initRecyclerView(RecyclerView.Adapter recyclerAdapter) {
		setupLayoutManager();

		recyclerView.setHasFixedSize(true);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(recyclerAdapter);
		// The empty view appears when the adapter has no items.
		recyclerView.setEmptyView(emptyView);

		setupScrollListener();
	}

	/**
	 * True performs the first ad load, false refreshes existing ads. Nothing happens when ads are
	 * off or the wrapper was not built.
	 */
	private void loadOrRefreshAds(boolean loadAds) {
		try {
			if (AppSettings.isMoPubEnabled() && moPubAdapter != null) {
				if (loadAds) {
					if (adRequestParameters != null) {
						moPubAdapter.loadAds(AppSettings.getMoPubAdUnitId(), adRequestParameters);
					} else {
						moPubAdapter.loadAds(AppSettings.getMoPubAdUnitId());
					}
				} else {
					if (adRequestParameters != null) {
						moPubAdapter.refreshAds(AppSettings.getMoPubAdUnitId(), adRequestParameters);
					} else {
						moPubAdapter.refreshAds(AppSettings.getMoPubAdUnitId());
					}
				}
			}
		} catch (Exception e) {
			Timber.d("loadOrRefreshMoPubRecyclerAdapter() mMoPubRecyclerAdapter error= %s", e.getMessage());
		}
	}

	private void checkIfAdapterEmpty() {
		try {
			// Counts only entry rows, not ad rows. When none are loaded, MainActivity is told to
			// update its floating button.
			if(adapter != null && adapter.getItemCount() == 0) {
				assert getActivity() != null;
				((MainActivity) getActivity()).updateFloatingButton(true);
			}
		} catch (Exception e) {
			Timber.d("checkIfAdapterHasItems() error= %s", e.getMessage());
		}
	}

	private void setupLayoutManager() {
		final RecyclerView.LayoutManager layoutManager = createLayoutManager(getResources());
		final GridSpacingDecoration itemDecoration = createItemDecoration(getResources());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(itemDecoration);
	}

	private RecyclerView.LayoutManager createLayoutManager(Resources res) {
		// The column count comes from resources, so it can differ per configuration.
		int numColumns = res.getInteger(R.integer.num_entry_columns);
		return new GridLayoutManager(getActivity(), numColumns);
	}

	private GridSpacingDecoration createItemDecoration(Resources res) {
		int numColumns = res.getInteger(R.integer.num_entry_columns);
		int sidePadding = res.getDimensionPixelSize(R.dimen.entry_card_side_padding);
		int topBottomPadding = res.getDimensionPixelSize(R.dimen.entry_card_top_bottom_padding);
		// The same column count is passed in so the spacing matches the grid.
		return new GridSpacingDecoration(numColumns, sidePadding, topBottomPadding, true);
	}
	/* Cursor Adapter */

	private void setupScrollListener() {
		// Called from both initRecyclerView and onResume. The old listener is removed first so
		// only one is attached at a time.
		try {
			if (recyclerView != null && recyclerView.getLayoutManager() != null) {

				try {
					recyclerView.removeOnScrollListener(scrollListener);
				} catch (Exception e) {
					Timber.d("setRecyclerViewOnScrollListener(0) error= %s", e.getMessage());
				}

				GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

				scrollListener = new EndlessGridScrollListener(layoutManager) {
					@Override
					public void onLoadMore(int page, int totalItemsCount) {
						// The limit grows only when the list already holds at least the current
						// limit, meaning the last query was cut off by LIMIT. With limit 50 and
						// page size 25, reaching 50 items sets the limit to 75 and reloads. With
						// only 40 entries, nothing changes.
						if (totalItemsCount >= AppPreferences.getEntryListItemsLimit(getActivity())) {
							final int limit = AppPreferences.getEntryListItemsLimit(getActivity()) + AppSettings.getEntryListPageSize();

							// The field and the stored preference are set to the same value here.
							currentEntryListLimit = limit;
							AppPreferences.setEntryListItemsLimit(getActivity(), limit);
							restartLoader();
						}
					}
				};

				recyclerView.addOnScrollListener(scrollListener);
			}
		} catch(Exception e) {
			Timber.d("setRecyclerViewOnScrollListener() error= %s", e.getMessage());
		}
	}

	/**
	 * The entry list must be scrolled to top (index 0) when the toolbar is clicked
	 */
	public void scrollToTop() {
		try {
			if(recyclerView != null) {
				// Position 0 is the first adapter row, whether or not ads are present.
				recyclerView.scrollToPosition(0);
			}
		} catch (Exception e) {
			Timber.d("scrollToTop() error= %s", e.getMessage());
		}
	}

	@Override
	public void onRefresh() { refresh(false); }

	/**
	 * If the feed cannot be read, auto-update defaults to true, so refreshing is still allowed.
	 */
	private boolean isFeedAutoUpdate() {
		try {
			return ReaderDatabase.getInstance(getActivity()).getFeed(sourceId).isAutoUpdate();
		} catch(Exception e) {
			Timber.d("isFeedAutoUpdate() error= %s", e.getMessage());
			return true;
		}
	}

	/**
	 * Same fallback as isFeedAutoUpdate, applied to the category record.
	 */
	private boolean isCategoryAutoUpdate() {
		try {
			return ReaderDatabase.getInstance(getActivity()).getCategory(sourceId).isAutoUpdate();
		} catch(Exception e) {
			Timber.d("isCategoryAutoUpdate() error= %s", e.getMessage());
			return true;
		}
	}

	/**
	 * The isAutoRefresh argument is true for automatic refreshes from onViewCreated. Only those mark the
	 * source as refreshed, which stops a repeat auto-refresh. Manual refreshes (false) also reload
	 * the ads.
	 */
	public void refresh(boolean isAutoRefresh) {
		// If a sync is already running, the spinner is shown only on startup or first-time sync,
		// and an automatic refresh is marked done. Otherwise, a sync job for this source and flag
		// is scheduled after marking. Any exception stops the spinner and reloads the list.
		if(!isAutoRefresh) {
			loadOrRefreshAds(false);
		}

		if(getActivity() != null) {

			try {
				if (AppPreferences.isSyncing(getActivity())) {

					if (AppPreferences.isSyncOnStartup(getActivity())
							|| AppPreferences.isAppFirstTimeSyncing(getActivity())) {
						onRefreshStarted();

						if(isCategory) {
							if(isAutoRefresh) {
								AppPreferences.setCategoryRefreshed(getActivity(), sourceId,true);
							}

						} else {
							if(isAutoRefresh) {
								AppPreferences.setFeedRefreshed(getActivity(), sourceId,true);
							}
						}

					}
				} else {

					final PersistableBundleCompat extras = new PersistableBundleCompat();
					extras.putLong("id", sourceId);
					extras.putBoolean("is_category", isCategory);

					if (isCategory) {

						if(isAutoRefresh) {
							AppPreferences.setCategoryRefreshed(getActivity(), sourceId,true);
						}

					} else {

						if(isAutoRefresh) {
							AppPreferences.setFeedRefreshed(getActivity(), sourceId,true);
						}

					}

					InstantSyncJob.schedule(extras);
				}
			} catch (Exception e) {

				onRefreshComplete();
				e.printStackTrace();

			}
		}
	}
	/* Refresh */

	/* Refresh Layout */
	private void onRefreshStarted() {
		try {
			if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing()) {
				// The start is posted 150 ms ahead and skipped when the spinner is already
				// running, so repeated starts do not stack.
				swipeRefreshLayout.postOnAnimationDelayed(
						() -> startRefreshing(), 150L);
			}
		} catch (Exception e) {
			Timber.d("onRefreshStarted() error= %s", e.getMessage());
		}
	}

	private void startRefreshing() { setRefreshing(true); }

	private void onRefreshComplete() {
		// The first-time flag is cleared on the first completion, so later auto-sync checks no
		// longer use it.
		if(AppPreferences.isAppFirstTimeSyncing(getActivity())) {
			AppPreferences.setAppFirstTimeSyncing(getActivity(), false);
		}
		try {
			if (swipeRefreshLayout != null) {
				// The stop is posted after 250 ms, longer than the 150 ms start delay. When a
				// finish follows right after a start, the stop still runs last and the spinner
				// ends off.
				swipeRefreshLayout.postOnAnimationDelayed(() -> stopRefreshing(),
						250L);

			}
		} catch (Exception e) {
			Timber.d("onRefreshComplete() error= %s", e.getMessage());
		}

		// Every completion reloads the list, including the one called from onPause.
		restartLoader();
	}

	private void stopRefreshing() {
		setRefreshing(false);
	}

	private void setRefreshing(boolean isRefreshing) {
		try {
			// The catch also covers a missing refresh layout.
			swipeRefreshLayout.setRefreshing(isRefreshing);
		} catch (Exception e) {
			Timber.d("mSetRefreshing() error= %s", e.getMessage());
		}
	}
	/* Refresh Layout */

	private void scrollToEntry(int entryId) {
		if (isAdded()
				&& !isRemoving()) {

			// pos is a cursor index. When ads are present, the wrapper converts it to the adapter
			// position that counts ad rows.
			int pos = findEntryPosition(entryId);

			try {
				if (recyclerView != null) {
					recyclerView.scrollToPosition(moPubAdapter != null ? moPubAdapter.getAdjustedPosition(pos) : pos);
				}
			} catch (Exception e) {
				Timber.d("setActiveEntryId() error= %s", e.getMessage());
			}
		}
	}

	/**
	 * Linear scan over the loaded entries comparing item ids. It returns -1 when the entry is not
	 * loaded or an error occurs.
	 */
	private int findEntryPosition(int entryId) {
		try {
			for (int i = 0; i < adapter.getItemCount(); i++) {
				if (entryId == adapter.getItemId(i)) {
					return i;
				}
			}
		}  catch (Exception ignored) {}

		return -1;
	}

	private int getEntryIdAt(int index) {

		try {
			if(adapter != null) {
				if(adapter.getItemCount()>0) {
					// Maps an adapter position that may include ads back to the entry's cursor
					// index. A return of 0 means no entry, which onSaveInstanceState skips.
					return (int) adapter.getItemId(moPubAdapter != null ? moPubAdapter.getOriginalPosition(index) : index);
				}
				else {
					return 0;
				}
			} else {
				return 0;
			}
		} catch (Exception ignored) {}

		return 0;
	}


	public String getSearchQuery() {
		return searchQuery;
	}

	private void setSearchQuery(String newQuery) {
		// Reloads only when the trimmed query differs from the current one.
		if (!getSearchQuery().equals(newQuery)) {
			searchQuery = newQuery;

			updateSearchSubtitle(getSearchQuery());

			restartLoader();
		}
	}

	/**
	 * Unlike setSearchQuery, this always clears the query, reloads and rebuilds the menu.
	 */
	public void resetSearch() {
		searchQuery = "";

		updateSearchSubtitle(getSearchQuery());

		restartLoader();

		assert getActivity() != null;
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Sets an empty title with the query as subtitle. Failures, including the MainActivity cast,
	 * are ignored.
	 */
	private void updateSearchSubtitle(String searchQuery) {
		try {
			assert getActivity() != null;
			((MainActivity) getActivity()).setActionBarTitles("", searchQuery);
		} catch (Exception ignored) {}
	}

	private void restartLoader() {
		try {
			// getLoaderManager needs an attached fragment, so nothing happens before attachment.
			if(!isAdded()) return;

			// The loader is initialised when missing or reset, and restarted otherwise so
			// createCursor runs a new query with the current fields.
			Loader<Cursor> loader = getLoaderManager().getLoader(-2);
			if (loader != null && !loader.isReset()) {
				getLoaderManager().restartLoader(-2, null, this);
			} else {
				getLoaderManager().initLoader(-2, null, this);
			}
		} catch (Exception e) {
			Timber.d("refresh() error= %s", e.getMessage());
		}
	}
	/* Refresh */

	/* Loader */
	private Cursor createCursor(Context context) {
		// Example: for feed 7 with search "x", the selection is the feed filter AND the search
		// clause, with arguments "7","x","x". For category position 2 with no search, the
		// selection is the bookmark clause with no arguments. For position 1 in unread mode, the
		// selection starts null and becomes the unread clause alone.
		Cursor cursor;
		String selection;
		String[] selectionArgs;

		try {
			final ReaderDatabase db = ReaderDatabase.getInstance(context);

			if (isCategory) {
				if (1 == position || 2 == position) {
					if (TextUtils.isEmpty(getSearchQuery())) {
						selection = 2 == position ? entriesFeedBookmarked : null;
						selectionArgs = null;
					} else {
						selection = 2 == position ? searchEntriesFeed + " AND " + entriesFeedBookmarked : searchEntriesFeed;
						// The query is bound twice, once for the title placeholder and once for
						// the content placeholder.
						selectionArgs = new String[] { getSearchQuery(), getSearchQuery() };
					}
				} else {
					selection = entriesCategory;
					if (TextUtils.isEmpty(getSearchQuery())) {
						selectionArgs = new String[] { String.valueOf(sourceId) };
					} else {
						selection = selection + " AND " + searchEntriesFeed;
						selectionArgs = new String[] { String.valueOf(sourceId), getSearchQuery(), getSearchQuery() };
					}
				}
			} else {
				selection = entriesFeed;
				if (TextUtils.isEmpty(getSearchQuery())) {
					selectionArgs = new String[] { String.valueOf(sourceId) };
				} else {
					selection = selection + " AND " + searchEntriesFeed;
					selectionArgs = new String[] { String.valueOf(sourceId), getSearchQuery(), getSearchQuery() };
				}
			}

			// Unread filtering is skipped while searching and for the bookmarks category (position
			// 2), so search results and bookmarks include read entries.
			if ("unread".equals(AppPreferences.getViewMode(context)) &&
					TextUtils.isEmpty(getSearchQuery()) &&
					!(isCategory && 2 == position)) {
				// A null selection takes the unread clause alone, which avoids a leading AND.
				if (TextUtils.isEmpty(selection)) {
					selection = entriesUnread;
				} else {
					selection = selection + " AND " + entriesUnread;
				}
			}

			// Oldest first sorts by ascending date with ties broken by descending id; newest first
			// sorts by descending date with ties broken by ascending id.
			String sortOrder = AppPreferences.isOldestFirst(context) ? "date_millis, entries._id DESC" : "date_millis DESC, entries._id";

			// The distinct query is grouped by entries.url, so entries sharing a URL come back as
			// one row. The row count is capped by the stored item limit.
			if(TextUtils.isEmpty(getSearchQuery())) {
				cursor = db.getDatabase().query(true,
						"entries LEFT JOIN feed ON (feed_id = feed._id)",
						new String[] {
								"entries._id",
								"entries.title",
								"entries.date",
								"entries.date_millis",
								"entries.url",
								"entries.image_url",
								"entries.excerpt",
								"entries.unread",
								"entries.bookmark",
								"feed.title AS feed_title",
								"feed.show_thumbnails AS show_thumbnails"
						},
						selection, // selection
						selectionArgs, // selection values
						"entries.url",
						null,
						sortOrder,
						String.valueOf(AppPreferences.getEntryListItemsLimit(context)));

			} else {
				cursor = db.getDatabase().query(true,
						"entries LEFT JOIN feed ON (feed_id = feed._id)",
						new String[] {
								"entries._id",
								"entries.title",
								"entries.date",
								"entries.date_millis",
								"entries.url",
								"entries.image_url",
								"entries.excerpt",
								"entries.unread",
								"entries.bookmark",
								"feed.title AS feed_title",
								"feed.show_thumbnails AS show_thumbnails"
						},
						selection, selectionArgs,
						"entries.url",
						null,
						sortOrder,
						String.valueOf(AppPreferences.getEntryListItemsLimit(context)));
			}
		} catch (Exception e) {
			// On failure the loader delivers null, and onLoadFinished hands that to the adapter.
			Timber.d("createCursor() error= %s", e.getMessage());
			return null;
		}

		return cursor;
	}

	private static final String entriesCategory = "feed_id IN (SELECT _id FROM feed WHERE category_id = ?)";
	private static final String entriesFeed = "feed_id = ?";
	private static final String entriesFeedBookmarked = "(bookmark = 1)";
	/**
	 * In unread mode, entries flagged as recently read are still shown.
	 */
	private static final String entriesUnread = "(unread = 1 OR recent_read = 1)";
	/**
	 * Wildcards are concatenated in SQL, so the user's text is bound as a parameter. Any % or _ it
	 * contains still act as LIKE wildcards.
	 */
	private static final String searchEntriesFeed = "(entries.title LIKE '%' || ? || '%' OR content LIKE '%' || ? || '%')";

	@Override
	@SuppressLint("StaticFieldLeak")
	public Loader<Cursor> onCreateLoader(int id,
						Bundle args) {
		// Any other id gets a plain CursorLoader that runs no query of this fragment.
		if (id != -2) {
			assert getActivity() != null;
			return new CursorLoader(getActivity());
		}
		assert getActivity() != null;
		// loadInBackground is overridden so createCursor runs on the loader's background thread
		// with the loader's context.
		return new CursorLoader(getActivity()) {
			@Override
			public Cursor loadInBackground() {
				return createCursor(getContext());
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		try {
			// Hands the new cursor to the adapter; errors are only logged.
			adapter.changeCursor(data);
		} catch (Exception e) {
			Timber.d("onLoadFinished() error= %s", e.getMessage());
		}

		// When the stored limit has grown past the local one, the pending scroll is applied to the
		// larger list. Otherwise it is applied once after a resume.
		if(currentEntryListLimit < AppPreferences.getEntryListItemsLimit(getActivity())) {
			// Load more
			if (pendingScrollEntryId != 0) {
				scrollToEntry(pendingScrollEntryId);
				pendingScrollEntryId = 0;
			}
		} else if(resumed) {
			// Scroll to the last position
			resumed = false;
			if (pendingScrollEntryId != 0) {
				scrollToEntry(pendingScrollEntryId);
				pendingScrollEntryId = 0;
			}
		}

		// Runs after every load, so an empty result updates the activity's floating button.
		checkIfAdapterEmpty();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		try {
			// Drops the adapter's cursor when the loader is reset.
			adapter.changeCursor(null);
		} catch (Exception e) {
			Timber.d("onLoaderReset() error= %s", e.getMessage());
		}
	}
	/* Loader */

}

/*
 * Lets the user pick a place for a from or to field. Each edit of the toolbar text field starts a
 * new search, cancelling the previous one: an online autocomplete task run through the
 * TaskFragment, or a GoogleApi request in an AsyncTask, chosen by the launch parameter. Each path
 * builds a fresh list and swaps it into the shared immutable `items` field, which the adapter
 * reads, then notifies the adapter. While the activity is resumed, a handler loop rebuilds the
 * list every few seconds so its "my location" row follows the latest fix whenever the field is
 * empty. Tapping a row or pressing Done sets an `AcActivityResult` carrying the caller's `isFrom`
 * and `mode`, then finishes.
 */
package com.ralnobex.public_transport.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.ImmutableList;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.activity.base.BaseActivityWithLocation;
import com.ralnobex.activity.base.BaseActivityWithToolbar;
import com.ralnobex.api.GoogleApi;
import com.ralnobex.public_transport.crws.CrwsAutocomplete;
import com.ralnobex.public_transport.crws.CrwsAutocomplete.CrwsSearchGlobalListItemsResult;
import com.ralnobex.public_transport.crws.CrwsEnums;
import com.ralnobex.public_transport.crws.CrwsPlaces.CrwsGlobalListItemInfo;
import com.ralnobex.public_transport.crws.CrwsPlaces.CrwsObjectName;
import com.ralnobex.public_transport.lib.base.ApiBase.ApiCreator;
import com.ralnobex.public_transport.lib.base.ApiBase.ApiParcelable;
import com.ralnobex.public_transport.lib.base.ApiDataIO.ApiDataInput;
import com.ralnobex.public_transport.lib.base.ApiDataIO.ApiDataOutput;
import com.ralnobex.public_transport.lib.location.LocPoint;
import com.ralnobex.public_transport.lib.task.TaskFragment;
import com.ralnobex.public_transport.lib.task.TaskInterfaces;
import com.ralnobex.public_transport.lib.utils.ActivityUtils;
import com.ralnobex.utils.JsonUtils;
import com.ralnobex.zilina.R;

import java.util.ArrayList;
import java.util.HashSet;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import timber.log.Timber;

/**
 * TaskFragment delivers task results to onResult, and the location base class delivers fixes to
 * onLocationResult.
 */
public class StopsActivity extends BaseActivityWithToolbar implements TaskInterfaces.ITaskResultListener
		, TaskFragment.ITaskFragmentActivity
		, BaseActivityWithLocation.ILocationListener
{

	private AcActivityParam activityParam;
	private ListView listView;
	private Adapter adapter;
	/**
	 * Always replaced as a whole and never mutated, so the adapter only ever sees a complete list;
	 * it starts empty, so getCount is 0 until the first result arrives.
	 */
	private ImmutableList<AcItem> items = ImmutableList.of();

	private TaskFragment taskFragment;
	private NearbyObjectsByGoogleTask nearbyTask;
	private EditText editText;
	private MenuItem clearMenuItem;
	private Location location = null;
	private Context context;

	// refresh controls
	private Handler handler;
	/**
	 * 5 * 1000 = 5000 ms between refreshes.
	 */
	private int refreshIntervalMs = 5 * 1000;
	/**
	 * Does work only while the field is empty: it puts a fresh location row on top and keeps the
	 * earlier rows. The finally block reschedules even if the rebuild throws, so the loop ends
	 * only when stopPeriodicRefresh removes it.
	 */
	Runnable refreshRunnable = new Runnable() {

		@Override
		public void run() {

			try {
				if (editText.getText().length() == 0) {
					ArrayList<AcItem> items = new ArrayList<StopsActivity.AcItem>();
					HashSet<String> usedItems = new HashSet<>();

					location = getLastLocation();
					if (location != null) {
						addMyLocationItem(items, usedItems);
					}

					// has my location suggestion
					int startIndex = 0;
					// The old location row is found by its localized prefix, because its accuracy
					// suffix changes between fixes; skipping it prevents two location rows.
					if (StopsActivity.this.items.size() > 0
							&& StopsActivity.this.items.get(0).text.startsWith(getResources().getString(R.string.my_location))) {
						startIndex = 1;
					}

					// add items from last search
					for (int i = startIndex; i < StopsActivity.this.items.size(); i++) {
						items.add(StopsActivity.this.items.get(i));

						// The cap applies only when the old list had no location row. For example,
						// with a new location row plus 25 old rows, it copies 19 of them and stops
						// at 20; with startIndex 1, every remaining old row is copied.
						if (startIndex == 0 && items.size() == 20) {
							break;
						}
					}

					StopsActivity.this.items = ImmutableList.copyOf(items);

					adapter.notifyDataSetChanged();
				}
			} finally {
				handler.postDelayed(this, refreshIntervalMs);
			}
		}
	};

	/**
	 * Appends only while the list holds fewer than 20 rows and the text has not been seen, so
	 * duplicates and overflow are dropped without notice; usedItems records every added text.
	 */
	private void addSuggestion(ArrayList<AcItem> items, HashSet<String> usedItems //
			, String text, double latitude, double longitude, boolean isOnline) {

		if (items.size() < 20 //
				&& !usedItems.contains(text)) {
			items.add(new AcItem(text, latitude, longitude, isOnline));
			usedItems.add(text);
		}
	}

	/**
	 * The parameter goes under the "activityParam" key that onCreate reads back, and onCreate
	 * dereferences it without a null check.
	 */
	public static Intent createIntent(Context context, AcActivityParam activityParam) {
		return new Intent(context, StopsActivity.class).putExtra("activityParam", activityParam);
	}

	/**
	 * doInBackground runs on a worker thread, and onPostExecute applies the response on the main
	 * thread.
	 */
	private class NearbyObjectsByGoogleTask extends AsyncTask<String, Void, JsonObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JsonObject doInBackground(String... params) {

			JsonObject response = null;

			try {

				String searchText = params[0];

				// With no fix, 0.0/0.0 is sent as the position, and a null or empty query is
				// replaced by "Izmir".
				RestAdapter adapter = GoogleApi.getAdapter( //
						location != null ? location.getLatitude() : 0.0 //
						, location != null ? location.getLongitude() : 0.0 //
						, searchText = ((searchText == null || searchText.isEmpty()) ? "Izmir" : searchText) //
						, 20 * 1000 //
						, null //
						, null, null, null, null, null, null
				);

				GoogleApi.GetNearbyObjects googleApi = adapter.create(GoogleApi.GetNearbyObjects.class);

				response = googleApi.getNearbyObjects();

			} catch (RetrofitError e) {
				Timber.e(e);
			}

			return response;
		}

		@Override
		protected void onPostExecute(JsonObject response) {
			// Each prediction's "description" is added directly with zero coordinates, bypassing
			// addSuggestion's 20-row limit and duplicate check; only the location row goes through
			// it.
			if (response != null) {
				ArrayList<AcItem> items = new ArrayList<StopsActivity.AcItem>();
				HashSet<String> usedItems = new HashSet<>();

				if (editText.getText().length() == 0 && location != null) {
					addMyLocationItem(items, usedItems);
				}

				// add items found by google
				JsonArray results = JsonUtils.getJsonArray(response, "predictions");
				for (int i = 0; i < results.size(); i++) {
					JsonObject item = results.get(i).getAsJsonObject();

					String text = item.get("description").getAsString();

					items.add(new AcItem(text, 0.0, 0.0, false));
				}

				StopsActivity.this.items = ImmutableList.copyOf(items);

				adapter.notifyDataSetChanged();
			} else {

				Toast.makeText(context, getString(R.string.dialog_no_data_msg), Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Requires a non-null location. The text looks like "<my_location> (±12 m)", with accuracy
	 * truncated by the int cast, so 12.7 becomes 12. The row carries the real coordinates, which
	 * the click handler needs.
	 */
	public void addMyLocationItem(ArrayList<AcItem> items, HashSet<String> usedItems) {

		String text = getResources().getString(R.string.my_location) + " (±" + (int) location.getAccuracy() + " m)";
		addSuggestion(items, usedItems, text, location.getLatitude(), location.getLongitude(), false);
	}

	/**
	 * An AsyncTask cancelled before it finishes skips onPostExecute, so a slower earlier query
	 * cannot overwrite the newer results. Only params[0] is read; the two nulls are ignored.
	 */
	private void searchNearbyPlaces(String searchText) {

		if (nearbyTask != null) {
			nearbyTask.cancel(true);
		}

		nearbyTask = new NearbyObjectsByGoogleTask();
		nearbyTask.execute( //
				searchText //
				, null //
				, null //
		);
	}

	/**
	 * Cancels any pending task under the same id, so only the newest query's result reaches
	 * onResult.
	 */
	private void searchOnlineSuggestions(String searchText) {

		getTaskFragment().cancelTask(TASK_GET_SUGGS_ONLINE, null);

		// fix search text to be able find stops near my location
		boolean noSemicolon = !searchText.contains(";");
		// For example, "Konak" with a fix at 38.4, 27.1 becomes "Konak§loc: 38.4; 27.1". Text
		// already containing a semicolon, including text that already carries this suffix, is sent
		// unchanged.
		if (location != null //
				&& !location.equals(LocPoint.INVALID) //
				&& noSemicolon //
		) {
			searchText = searchText + "§loc: " + location.getLatitude() + "; " + location.getLongitude();
		}

		CrwsAutocomplete.CrwsSearchGlobalListItemsParam params = new CrwsAutocomplete.CrwsSearchGlobalListItemsParam( //
				"TR_Izmir" //
				, 0 //
				, searchText //
				, 20 //
		) //
				;

		getTaskFragment().executeTask(TASK_GET_SUGGS_ONLINE, params, null //
				, true //
				, null);
	}

	private static final String TASK_GET_SUGGS_ONLINE = "TASK_GET_SUGGS_ONLINE";

	/**
	 * Looks up or attaches the fragment once and caches it in the field.
	 */
	public TaskFragment getTaskFragment() {

		if (taskFragment == null) {
			taskFragment = TaskFragment.getOrAddFragment(this);
		}

		return taskFragment;
	}

	/**
	 * Only a successful result for this task id changes anything; a failure leaves the previous
	 * list shown.
	 */
	@Override
	public void onResult(String taskId, TaskInterfaces.ITaskResult taskResult, Bundle taskBundle) {
		// fill suggestions
		if (taskId.equals(TASK_GET_SUGGS_ONLINE)) {
			if (taskResult.isSuccessful()) {
				CrwsSearchGlobalListItemsResult itemsResult = (CrwsSearchGlobalListItemsResult) taskResult;

				ArrayList<AcItem> items = new ArrayList<StopsActivity.AcItem>();
				HashSet<String> usedItems = new HashSet<>();

				if (editText.getText().length() == 0 && location != null) {
					addMyLocationItem(items, usedItems);
				}

				for (AcItem acItem : items) {
					usedItems.add(acItem.text);
				}

				// add items found online
				for (CrwsGlobalListItemInfo itemInfo : itemsResult.getGlobalListItems()) {
					// Online names go through addSuggestion, so the location row counts toward the
					// 20-row limit and a name equal to an earlier row is dropped.
					addSuggestion(items, usedItems, itemInfo.getName(), 0.0, 0.0, true);
				}

				StopsActivity.this.items = ImmutableList.copyOf(items);

				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reads the outer `items` field on every call, so swapping the field and calling
	 * notifyDataSetChanged is enough to refresh. getItemId returns 0 for every row.
	 */
	private class Adapter extends BaseAdapter {

		@Override
		public AcItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			TextView text;
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.ac_list_item, parent, false);
				text = view.findViewById(R.id.text);
				// The TextView is stored as the tag, so a recycled view skips findViewById.
				view.setTag(text);
			} else {
				view = convertView;
				text = (TextView) view.getTag();
			}

			text.setText(getItem(position).text);

			return view;
		}
	}

	/**
	 * save and the ApiDataInput constructor must keep the same field order (text, latitude,
	 * longitude, isOnline), or parceled rows will read back shuffled.
	 */
	private static class AcItem extends ApiParcelable {
		public static final ApiCreator<AcItem> CREATOR = new ApiCreator<StopsActivity.AcItem>() {

			@Override
			public AcItem create(ApiDataInput rsi) {
				return new AcItem(rsi);
			}

			@Override
			public AcItem[] newArray(int size) {
				return new AcItem[size];
			}
		};

		public final String text;
		private final boolean isOnline;
		private final double latitude;
		private final double longitude;

		public AcItem(String text, double latitude, double longitude, boolean isOnline) {
			this.text = text;
			this.latitude = latitude;
			this.longitude = longitude;
			this.isOnline = isOnline;
		}

		@Override
		public void save(ApiDataOutput rso, int flags) {
			rso.writeString(text);
			rso.writeDouble(latitude);
			rso.writeDouble(longitude);
			rso.writeBoolean(isOnline);
		}

		public AcItem(ApiDataInput rsi) {
			text = rsi.readString();
			latitude = rsi.readDouble();
			longitude = rsi.readDouble();
			isOnline = rsi.readBoolean();
		}
	}

	/**
	 * allPlaces is stored as useOnlineSearch and chooses between the online and GoogleApi search
	 * paths. initialText must be non-null, because onCreate calls length() on it. save and the
	 * reading constructor share one field order.
	 */
	public static class AcActivityParam extends ApiParcelable {

		public static final ApiCreator<AcActivityParam> CREATOR = new ApiCreator<StopsActivity.AcActivityParam>() {

			@Override
			public AcActivityParam create(ApiDataInput rsi) {
				return new AcActivityParam(rsi);
			}

			@Override
			public AcActivityParam[] newArray(int size) {
				return new AcActivityParam[size];
			}
		};

		public final boolean isFrom;
		public final String initialText;
		public final String alternateText;
		public final int mode;
		public final boolean useOnlineSearch;

		public AcActivityParam(boolean isFrom, String initialText, String alternateText, int mode, boolean allPlaces) {
			this.isFrom = isFrom;
			this.initialText = initialText;
			this.alternateText = alternateText;
			this.mode = mode;
			this.useOnlineSearch = allPlaces;
		}

		@Override
		public void save(ApiDataOutput rso, int flags) {
			rso.writeBoolean(isFrom);
			rso.writeString(initialText);
			rso.writeString(alternateText);
			rso.writeInt(mode);
			rso.writeBoolean(useOnlineSearch);
		}

		public AcActivityParam(ApiDataInput rsi) {
			isFrom = rsi.readBoolean();
			initialText = rsi.readString();
			alternateText = rsi.readString();
			mode = rsi.readInt();
			useOnlineSearch = rsi.readBoolean();
		}
	}

	/**
	 * Sent back to the caller; save and the reading constructor write and read fields in the same
	 * order.
	 */
	public static class AcActivityResult extends ApiParcelable {

		public static final ApiCreator<AcActivityResult> CREATOR = new ApiCreator<StopsActivity.AcActivityResult>() {

			@Override
			public AcActivityResult create(ApiDataInput rsi) {
				return new AcActivityResult(rsi);
			}

			@Override
			public AcActivityResult[] newArray(int size) {
				return new AcActivityResult[size];
			}
		};

		public final Boolean isFrom;
		public final CrwsObjectName objectName;
		public final int mode;
		public final double latitude;
		public final double longitude;

		public AcActivityResult(Boolean isFrom, CrwsObjectName objectName, int mode, double latitude, double longitude) {
			this.isFrom = isFrom;
			this.objectName = objectName;
			this.mode = mode;
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		public void save(ApiDataOutput rso, int flags) {
			rso.writeBoolean(isFrom);
			rso.writeObject(objectName, flags);
			rso.writeInt(mode);
			rso.writeDouble(latitude);
			rso.writeDouble(longitude);
		}

		public AcActivityResult(ApiDataInput rsi) {
			isFrom = rsi.readBoolean();
			objectName = rsi.readObject(CrwsObjectName.CREATOR);
			mode = rsi.readInt();
			latitude = rsi.readDouble();
			longitude = rsi.readDouble();
		}
	}

	/**
	 * Set in onCreate; the row click handler uses it as the target for the result.
	 */
	private BaseActivity activity;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		activity = this;

		setContentView(R.layout.activity_ac);

		LayoutInflater inflater = LayoutInflater.from(getSupportActionBar().getThemedContext());
		inflater.inflate(R.layout.ac_edit_text, getToolbar());

		setNavigationClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onBackPressed();
			}
		});

		// Status bar colouring needs API 21 or later; older versions keep the theme default.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorAppPublicTransport));
		}

		activityParam = getIntent().getParcelableExtra("activityParam");

		context = this;

		taskFragment = getTaskFragment();

		adapter = new Adapter();
		listView = findViewById(R.id.list);
		editText = (EditText) getToolbar().findViewById(R.id.edit_text);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracting the header count maps the list position to an index in `items`.
				AcItem item = adapter.getItem(position - listView.getHeaderViewsCount());

				BaseActivity activity = StopsActivity.this.activity;
				// A row whose coordinates are both non-zero and whose text starts with the
				// my_location string becomes locPrefix plus coordinates rounded to 6 decimals
				// (38.4237123 gives 38.423712). Search rows carry 0.0 coordinates, so they return
				// their own text.
				ActivityUtils.setResultParcelable(activity, Activity.RESULT_OK, new AcActivityResult( //
						activityParam.isFrom //

						// object name
						, new CrwsObjectName( //
								item.latitude != 0.0 //
								&& item.longitude != 0.0 //
								&& item.text.startsWith(getResources().getString(R.string.my_location)) //
								? CrwsEnums.locPrefix + " " + (Math.round(item.latitude * 1e6) / 1e6) + " " + (Math.round(item.longitude * 1e6) / 1e6) //
								: item.text //
								, false //
								, 0.0 //
								, 0.0 //
								, true //
						)

						, activityParam.mode

						, item.latitude //
						, item.longitude //
				) //
				);

				finish();
			}
		});

		editText = (EditText) getToolbar().findViewById(R.id.edit_text);
		// The watcher is added after this setText, so setting the initial text does not trigger a
		// search; the explicit search at the end of onCreate does that.
		editText.setText(activityParam.initialText);
		editText.setSelection(activityParam.initialText.length());
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable text) {

				// Null until onCreateOptionsMenu has run.
				if (clearMenuItem != null) {
					clearMenuItem.setVisible(text.length() > 0);
				}

				if (activityParam.useOnlineSearch) {
					searchOnlineSuggestions(text.toString());
				} else {
					searchNearbyPlaces(text.toString());
				}
			}
		});

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

				boolean handled = false;
				// Done returns the typed text as the name, with the second flag true and zero
				// coordinates, while a row tap passes false. handled stays false even after
				// finishing.
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					ActivityUtils.setResultParcelable(StopsActivity.this, Activity.RESULT_OK, new AcActivityResult( //
							activityParam.isFrom //

							// object name
							, new CrwsObjectName( //
									editText.getText().toString() //
									, true //
									, 0.0 //
									, 0.0 //
									, true //
							)

							, activityParam.mode

							, 0.0 //
							, 0.0 //
					) //
					);

					finish();
				}
				return handled;
			}
		});

		editText.setHint(getString(activityParam.isFrom ? R.string.transport_from : R.string.transport_to));

		// Registers for updates, then seeds from the last known fix so the first search and
		// refresh can use a position.
		addLocationListener(this);
		location = getLastLocation();

		// Created here because onResume, which always follows onCreate, starts the refresh loop
		// that posts to it.
		handler = new Handler();

		if (activityParam.useOnlineSearch) {
			searchOnlineSuggestions(editText.getText().toString());
		} else {
			searchNearbyPlaces(editText.getText().toString());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.ac_activity_menu, menu);

		clearMenuItem = menu.findItem(R.id.clear);
		// Matches the clear item's visibility to the text already present when the menu is built.
		clearMenuItem.setVisible(editText.getText().length() > 0);

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A cancelled AsyncTask skips onPostExecute, so no result is applied to the destroyed
		// activity's views.
		if (nearbyTask != null //
				&& (nearbyTask.getStatus() == AsyncTask.Status.PENDING //
				|| nearbyTask.getStatus() == AsyncTask.Status.RUNNING)) {
			nearbyTask.cancel(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.clear) {
			// Clearing fires afterTextChanged, which starts a new search with empty text; on the
			// GoogleApi path that becomes the "Izmir" query.
			editText.setText("");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		stopPeriodicRefresh();
	}

	@Override
	protected void onResume() {
		super.onResume();

		startPeriodicRefresh();
	}

	void startPeriodicRefresh() {
		// Runs once immediately on the main thread; the runnable then reschedules itself.
		refreshRunnable.run();
	}

	void stopPeriodicRefresh() {
		handler.removeCallbacks(refreshRunnable);
	}

	@Override
	public void onLocationResult(Location location, boolean locationPermission, boolean isLocationStale) {

		// Without permission only a dialog is shown, and the stored location stays as it was.
		if (!locationPermission) {

			showMessageDialog(//
					getString(R.string.dialog_location_permission_title) //
					, getString(R.string.dialog_location_permission_msg) //
					, -1 //
			);

		} else if (isLocationStale || location == null) {

			// A stale or missing fix clears the location, so the next refresh drops the
			// my-location row and searches stop sending a position.
			this.location = null;

		} else {

			this.location = location;
		}
	}
}

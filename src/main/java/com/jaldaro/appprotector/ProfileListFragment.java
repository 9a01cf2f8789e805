/*
 * Shows the stored profiles as a list in which touching a row makes that profile the active one,
 * and reports row selection and new profiles to the host activity. initAdapter takes the ProfileDB
 * held by the GlobalState application, seeds the active id from Setting, and binds a
 * ProfileListAdapter that reads the same ProfileDB and Setting. Touches and clicks on a row's name
 * or body call onRadioButtonClicked with a view tagged by position; that passes the position to
 * ProfileDB.setActive and redraws. Taps on the locked-apps preview go through onListItemClick to
 * the host's onItemSelected instead. The options menu adds profiles and opens the settings,
 * tutorial and lock-settings screens.
 */
package com.jaldaro.appprotector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bellebex.protectpronew.R;
import com.bellebex.protectpronew.Setting;
import com.jaldaro.appprotector.imageloader.ImageLoader;
import com.crashlytics.android.Crashlytics;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.util.ArrayList;

public class ProfileListFragment extends ListFragment {
	@SuppressWarnings("unused")
	private static final String TAG = "ProfileListFragment";

	/**
	 * Request codes matched in onActivityResult; a successful create result stores the returned
	 * pattern in mPattern.
	 */
	private static final int REQ_CREATE_PATTERN = 1;
	private static final int REQ_ENTER_PATTERN = 2;
	/**
	 * Bundle key under which onSaveInstanceState stores the clicked row, so onViewCreated can
	 * check it again after recreation.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * refreshAdapter replaces mAdapter, so an adapter fetched before that call is no longer the
	 * one bound to the list.
	 */
	ProfileListAdapter getAdapter() {
		return mAdapter;
	}

	private ImageLoader mImageLoader;

	/**
	 * The host receives the clicked position, or the profile just appended by the new-profile menu
	 * action.
	 */
	public interface OnProfileSelectedListener {
		public void onItemSelected(int position);

		public void onNewProfile(Profile profile);
	}

	/**
	 * No-op listener used while no host is attached, so mCallbacks is never null and calls made
	 * before onAttach or after onDetach are dropped.
	 */
	private static OnProfileSelectedListener sDummyCallbacks = new OnProfileSelectedListener() {

		@Override
		public void onItemSelected(int position) {
		}

		@Override
		public void onNewProfile(Profile profile) {
		}
	};

	private Menu mMenu;
	private char[] mPattern;
	private Setting mSettings;

	/**
	 * Starts as the no-op listener; onAttach replaces it only when the activity implements the
	 * interface.
	 */
	private OnProfileSelectedListener mCallbacks = sDummyCallbacks;
	/**
	 * Last clicked row; INVALID_POSITION means no row has been clicked.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	/**
	 * When true, rows show a ToggleButton for picking the active profile in place of the color
	 * stripe; nothing in this class changes it, so rows use the stripe layout.
	 */
	private boolean mRadioButtons = false;

	public ProfileListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter is built in onCreate, before any view exists, so mAdapter and mProfiles are
		// ready for onResume and the menu handlers.
		initAdapter();
	}

	protected void initAdapter() {
		mImageLoader = ImageLoader.get(getActivity());

		mSettings = new Setting(getActivity());

		mProfiles = ((GlobalState) getActivity().getApplication()).getProfileDB();
		// With no profiles the stored active id is left alone. Otherwise a stored -1 means none
		// chosen and the first profile's id is used; e.g. profiles with ids 4 and 7 and a stored
		// -1 make 4 active.
		if (mProfiles.size() > 0) {
			int activeProfile = mSettings.getActiveProfile();
			if (activeProfile == -1) {
				activeProfile = mProfiles.get(0).getId();
			}
			mProfiles.setActiveId(activeProfile);
		}
		mAdapter = new ProfileListAdapter(getActivity(), mProfiles, this);
		setListAdapter(mAdapter);
		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.profile_list_actions, menu);
		mMenu = menu;
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.fragment_profile_list, container, false);
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.action_lock_settings: {

			Intent settings = new Intent(getActivity(), LockSettingsPreferencesActivity.class);
			// Request code 6 matches neither case in onActivityResult, so that result only reaches
			// super.
			startActivityForResult(settings, 6);
			break;
		}

		case R.id.action_new_profile:
			// Selecting and reporting the last row relies on addProfile appending the new profile
			// at the end of the list.
			mProfiles.addProfile();
			mAdapter.notifyDataSetChanged();
			setSelection(mAdapter.getCount() - 1);
			mCallbacks.onNewProfile((Profile) mAdapter.getItem(mAdapter.getCount()-1));
			break;

		case R.id.action_settings:
			Intent intent = new Intent(getActivity(), SettingsActivity.class);
			startActivityForResult(intent, ProfileListActivity.REQ_SETTINGS);
			break;

		case R.id.action_tutorial:

			Intent tutorial = new Intent(getActivity(), OverlayTutorial.class);
			tutorial.putExtra(OverlayTutorial.EXTRA_MANUAL, true);
			// This is the last case, so no break is needed; every branch reaches super, and its
			// result is returned even for items handled here.
			startActivityForResult(tutorial, ProfileListActivity.REQ_TUTORIAL_MANUAL);

		}
		return super.onOptionsItemSelected(item);
	}

	public void refreshAdapter() {
		// Rebinds over the same mProfiles; the new adapter starts with an empty name-width cache.
		mAdapter = new ProfileListAdapter(getActivity(), mProfiles, this);
		setListAdapter(mAdapter);
	}

	/**
	 * Keep the active profile up to date
	 */
	@Override
	public void onResume() {
		mAdapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public void onPause() {
		// MProfileService.update is called with this app's package name only when the setting is
		// enabled, each time the fragment is paused.
		if (mSettings != null && mSettings.isEnable()) {
			MProfileService.update(getActivity(), getActivity().getPackageName());
		}
		super.onPause();
	}

	protected ProfileListAdapter mAdapter;

	protected ProfileDB mProfiles;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A row is restored only when one was saved, since onSaveInstanceState skips
		// INVALID_POSITION.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// An activity that does not implement the listener keeps the no-op callbacks, so
		// selections are dropped rather than causing a cast failure.
		if (activity instanceof OnProfileSelectedListener) {
			mCallbacks = (OnProfileSelectedListener) activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Dropping the activity reference keeps a detached fragment from calling into it.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		// The preview listeners in the adapter also call this directly, passing the holder's
		// position; the id argument is not used.
		mActivatedPosition = position;
		mAdapter.notifyDataSetChanged();
		mCallbacks.onItemSelected(position);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * With INVALID_POSITION it unchecks the previously stored row, otherwise it checks the given
	 * one; either way the new position is kept.
	 */
	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

	public void onRadioButtonClicked(View view) {
		// The view must carry an Integer position tag, which getView sets on the name and the
		// toggle; a missing tag throws NullPointerException on unboxing.
		int position = (Integer) view.getTag();
		mProfiles.setActive(position);
		// The redraw shows the new active profile because getView compares each profile's id with
		// Setting.getActiveProfile.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_CREATE_PATTERN:
			if (resultCode == Activity.RESULT_OK) {
				// Only RESULT_OK stores a pattern; any other result leaves mPattern as it was.
				mPattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
			}
			break;
		case REQ_ENTER_PATTERN:
			switch (resultCode) {
			case Activity.RESULT_OK:
				Toast.makeText(getActivity(), "Result OK!", Toast.LENGTH_SHORT).show();
				break;
			case Activity.RESULT_CANCELED:
				Toast.makeText(getActivity(), "Result Canceled!", Toast.LENGTH_SHORT).show();
				break;
			case LockPatternActivity.RESULT_FAILED:
				Toast.makeText(getActivity(), "Result failed!", Toast.LENGTH_SHORT).show();
				break;
			case LockPatternActivity.RESULT_FORGOT_PATTERN:
				Toast.makeText(getActivity(), "Result forgot!", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Rows map one to one to ProfileDB positions. A row view gets its typefaces and listeners
	 * once, when first inflated. Each bind then refreshes its text, stripe, preview and position
	 * tags, so a recycled row serves whatever position it is bound to next.
	 */
	public class ProfileListAdapter extends BaseAdapter {
		protected static final String TAG = "ProfileListAdapter";
		private ProfileDB profiles;
		private Context mContext;
		private ProfileListFragment fragment;
		/**
		 * Stored as the row's tag. position is rewritten on every bind so the listeners attached
		 * at inflation find the current profile. selected only drives the activated state.
		 */
		public class ViewHolder {
			int position;
			boolean selected;
		}

		public ProfileListAdapter(Context c, ProfileDB profiles,
				ProfileListFragment fragment) {
			this.profiles = profiles;
			this.mContext = c;
			this.fragment = fragment;
		}


		@Override
		public int getCount() {
			return profiles.getCount();
		}

		@Override
		public Object getItem(int position) {
			return profiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids equal positions, so an id shifts when an earlier profile is removed.
			return position;
		}

		private ArrayList<TextView> mNamesWidthToChange = new ArrayList<TextView>();

		private float maxNameWidth;

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View result;
			// Recycled convertViews already carry their listeners; these read the position from
			// tags rather than capturing it, which is what makes reuse correct.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				result = inflater.inflate(R.layout.list_profile_item, parent,
						false);
				final TextView name = (TextView) result.findViewById(R.id.profile_item_name);
                Typeface typface =Typeface.createFromAsset(ProfileListFragment.this.getActivity().getAssets(), "fonts/Roboto-Light.ttf");
                name.setTypeface(typface);

				final ToggleButton toggle = (ToggleButton)result.findViewById(R.id.toggle_profile_active);


				final View colorStripe = result.findViewById(R.id.color_stripe);

				if (mRadioButtons) {
					colorStripe.setVisibility(View.GONE);
					toggle.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							onRadioButtonClicked(v);
						}
					});
				} else {
					colorStripe.setVisibility(View.VISIBLE);
					toggle.setVisibility(View.GONE);
				}

                name.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The name's grandparent is taken as the row view, which depends on how
                        // list_profile_item nests the name.
                        View view = (View)v.getParent().getParent();
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    		if (mRadioButtons) {
                    			// This is hackery. If the touch made it to here it is not
                    			// on the ToggleButton, hence the user will expect it to
                    			// be pressed. So we will manually set the pressed state.
                    			toggle.setPressed(true);
                    		} else {
                    			view.setBackgroundResource(R.drawable.list_profile_item_bg_active);
                    		}

                        } else if (event.getAction() == MotionEvent.ACTION_UP
                        		|| event.getAction() == MotionEvent.ACTION_CANCEL) {
                            view.setPressed(false);
                    		if (mRadioButtons) {
                    			toggle.setPressed(false);
                    		} else {
                    			view.setBackgroundResource(R.drawable.list_profile_item_bg);
                    		}
                            // Only a completed touch (UP, not CANCEL) selects the profile; in
                            // radio mode the toggle flips first.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (mRadioButtons) {
                                    toggle.toggle();
                                    toggle.setPressed(false);
                                }
                                onRadioButtonClicked(v);
                            }
                        }
                        // Returning true consumes the gesture, so the name's own click handling
                        // does not run and this ACTION_UP is what selects the profile.
                        return true;
                    }
                });

				// Same pattern for touches on the rest of the row; the name view is passed because
				// it holds the position tag.
				result.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						View view = v;
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    		if (mRadioButtons) {
                    			// This is hackery. If the touch made it to here it is not
                    			// on the ToggleButton, hence the user will expect it to
                    			// be pressed. So we will manually set the pressed state.
                    			toggle.setPressed(true);
                    		} else {
                    			view.setBackgroundResource(R.drawable.list_profile_item_bg_active);
                    		}
						} else if (event.getAction() == MotionEvent.ACTION_UP
								|| event.getAction() == MotionEvent.ACTION_CANCEL) {
							if (mRadioButtons) {
                    			toggle.setPressed(false);
                    		} else {
                    			view.setBackgroundResource(R.drawable.list_profile_item_bg);
                    		}

							if (event.getAction() == MotionEvent.ACTION_UP) {
								if (mRadioButtons) {
		                			toggle.toggle();
								}
								onRadioButtonClicked(v.findViewById(R.id.profile_item_name));
							}
						}
						return true;
					}
				});

				// Because the touch listeners consume gestures, these click listeners run only for
				// clicks raised without a touch, such as performClick.
				name.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onRadioButtonClicked(v);
					}
				});
				result.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onRadioButtonClicked(v.findViewById(R.id.profile_item_name));
					}
				});

				ViewHolder holder = new ViewHolder();

				if (mRadioButtons) {
					result.setClickable(false);
				}
				// The holder is attached now; its position is filled in on each bind below.
				result.setTag(holder);

				final View row = result;
				// Touching the locked-apps preview opens the profile instead of activating it. It
				// shows the row as pressed, and on ACTION_UP calls onListItemClick with the
				// holder's position.
				View lockedPreview = result.findViewById(R.id.livelocked);
				lockedPreview.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							row.setPressed(true);
						} else if (event.getAction() == MotionEvent.ACTION_UP
								|| event.getAction() == MotionEvent.ACTION_CANCEL) {
							row.setPressed(false);
							if (event.getAction() == MotionEvent.ACTION_UP) {
								ListView listView = fragment.getListView();
								ViewHolder holder = (ViewHolder) row.getTag();
                                // A row without a holder is logged to Crashlytics and the touch is
                                // still consumed.
                                if (holder == null) {
                                    Crashlytics.log("ProfileListAdapter holder is null");
                                    return true;
                                }
								int position = holder.position;
								fragment.onListItemClick(listView, row, position,
										R.id.applist_listview);
							}
						}
						return true;
					}
				});

				lockedPreview.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ListView listView = fragment.getListView();
						// This path finds the row as the preview's grandparent, while the touch
						// path uses the captured row.
						View row = (View) v.getParent().getParent();
						ViewHolder holder = (ViewHolder) row.getTag();
                        if (holder == null) {
                            Crashlytics.log("ProfileListAdapter holder is null in onClickListener");
                            return;
                        }
						int position = holder.position;
						fragment.onListItemClick(listView, row, position,
								R.id.applist_listview);
					}
				});


                Typeface type =Typeface.createFromAsset(ProfileListFragment.this.getActivity().getAssets(), "fonts/Roboto-Thin.ttf");
                TextView bracket = (TextView)result.findViewById(R.id.bracket);
                bracket.setTypeface(type);

                TextView bracket2 = (TextView)result.findViewById(R.id.bracket2);
                bracket2.setTypeface(type);

			} else {
				result = convertView;
			}
			Profile p = profiles.get(position);
			ViewHolder holder = (ViewHolder) result.getTag();

			// When the profile is null, the holder position and row content are not updated, so a
			// recycled row keeps its previous content.
			if (p != null) {
				holder.position = position;

				TextView name = (TextView) result
						.findViewById(R.id.profile_item_name);
				LiveLockedView appsPreview = (LiveLockedView) result
						.findViewById(R.id.livelocked);

				name.setText(p.getName());

				View colorStripe = result.findViewById(R.id.color_stripe);
				// When GlobalState.ENABLED is set, the stripe is blue and only non-active profiles
				// get a grayscale preview. Otherwise the stripe is gray and every preview is
				// grayscale.
				if (GlobalState.ENABLED) {
					colorStripe.setBackgroundResource(R.color.ap_blue);
                    appsPreview.setGrayscale(p.getId() != mSettings.getActiveProfile());
				} else {
					colorStripe.setBackgroundResource(R.color.clutch_gray_dim);
                    appsPreview.setGrayscale(true);
				}

				if (mRadioButtons) {
					// Update the ToggleButtons
					ToggleButton toggle = (ToggleButton) result.findViewById(R.id.toggle_profile_active);

					toggle.setChecked(p.getId() == mSettings.getActiveProfile());
					toggle.setTag(position);
				} else {
					// In stripe mode the stripe is visible only on the active profile's row, which
					// is how the active profile is marked.
					if (p.getId() == mSettings.getActiveProfile()) {
						colorStripe.setVisibility(View.VISIBLE);
					} else {
						colorStripe.setVisibility(View.GONE);
					}
				}

				ArrayList<ImageView> imageViews = new ArrayList<ImageView>();

				float scale = getResources().getDisplayMetrics().density;
				// 72 is scaled with the display density through LiveLockedView.toPx to give the
				// pixel size for icon loading.
				int size = LiveLockedView.toPx(72, scale);

				// Each bind creates a new ImageView for every locked app and asks ImageLoader to
				// fill it later; the preview receives the full list plus the overfill text view.
				for (App app : p.getLockedApps()) {
					final ImageView imageView = new ImageView(getActivity());
					mImageLoader.displayImageFromUriLater(
							app.getIconLocation(),
							ProfileListFragment.this.getActivity(),
							imageView, size);
					imageViews.add(imageView);
				}
				appsPreview.setDrawableImageViews(imageViews);
				TextView overfill = (TextView) result.findViewById(R.id.more_number);
				appsPreview.setOverfillView(overfill);

				// onRadioButtonClicked reads this tag to find which profile to activate.
				name.setTag(position);

				// View.setActivated exists only from Honeycomb (API 11), so older devices skip it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					if (holder.selected) {
						result.setActivated(true);
					} else {
						result.setActivated(false);
					}
				}
			}

			result.setTag(holder);
			return result;
		}

		@Override
		public void notifyDataSetChanged() {
			// Each notify clears the name-width cache and resets maxNameWidth before rows are
			// bound again.
			mNamesWidthToChange.clear();
			maxNameWidth = 0;
			super.notifyDataSetChanged();
		}

		@Override
		public void notifyDataSetInvalidated() {
			mNamesWidthToChange.clear();
			maxNameWidth = 0;
			super.notifyDataSetInvalidated();
		}

	}

}

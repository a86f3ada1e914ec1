/*
 * Shows the signed-in investor's saved goals one per page in a swipeable pager, loaded from the
 * remote "mygoals" service when the screen is created. The fetched list in goalsList is shared
 * state: the pager adapter sizes itself from it, and edit and delete act on the entry at
 * currentGoalIndex. The page-change listener and the previous/next arrows keep that index in step
 * with the visible page. Deleting asks for confirmation, calls the "deletegoal" service, then
 * removes the local entry and refreshes the pager and counters. Bottom tabs and header icons open
 * other screens or finish this one.
 */
package com.fenvora.finnsys.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.ConversionHelper;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.fragment.GoalFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class MyGoalsActivity extends AppCompatActivity {

	/**
	 * Created only after a non-empty goal list arrives, so until then the pager has no adapter.
	 */
	private GoalPagerAdapter mGoalPagerAdapter;
	private ViewPager mViewPager;
	/**
	 * Index into goalsList of the goal the pager shows; starts at 0 and is the entry that edit and
	 * delete act on.
	 */
	private int currentGoalIndex = 0;
	/**
	 * Goals from the last fetch that returned code 1, each a JSON object read for "gid",
	 * "goal_type" and "goal_name"; null before that, and shrunk in place by deleteGoal.
	 */
	private List<JSONObject> goalsList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Config flags choose between the common layout and the custom one; the same test picks
		// the arrow drawables in onPageSelected.
		if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
			setContentView(R.layout.activity_my_goals);
		}else{
			setContentView(R.layout.custom_activity_my_goals);
		}
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The toolbar title is blanked because the title text is set on the separate title
		// TextView below.
		getSupportActionBar().setTitle("");


		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

		// Badge counts come from values stored in the session, so the header is filled before the
		// fetch returns; the goal badge is overwritten once it does.
		if(SessionUtil.hasKey(this, "goalCount")) {
			TextView tv = (TextView) findViewById(R.id.goal_count);
			tv.setText(SessionUtil.getValueForKey(this, "goalCount"));
			tv.setVisibility(View.VISIBLE);
		}

		if(SessionUtil.hasKey(this, "cartCount")) {
			TextView tv = (TextView) findViewById(R.id.cart_count);
			tv.setText(SessionUtil.getValueForKey(this, "cartCount"));
			tv.setVisibility(View.VISIBLE);
		}

		TextView titleTv = (TextView) findViewById(R.id.title);
		titleTv.setText("My Goals");

		findViewById(R.id.previous_goal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The guard keeps the index at 0 or above; setCurrentItem then triggers
				// onPageSelected, which stores the same index and refreshes the label and arrows.
				if(currentGoalIndex > 0) {
					mViewPager.setCurrentItem(--currentGoalIndex);
				}
			}
		});

		findViewById(R.id.next_goal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With 3 goals at index 1, the check 1 < 2 passes and the index becomes 2; at
				// index 2 the check 2 < 2 fails and the tap does nothing.
				if(currentGoalIndex < goalsList.size() - 1){
					mViewPager.setCurrentItem(++currentGoalIndex);
				}
			}
		});

		mViewPager = (ViewPager) findViewById(R.id.goal_pager);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Swipes and arrow taps both end here, so this is where currentGoalIndex follows
				// the visible page; the label is 1-based, e.g. position 0 of 3 reads "Goal 1 of
				// 3".
				currentGoalIndex = position;

				((TextView) findViewById(R.id.goal_number_label)).setText("Goal " + (position + 1) + " of " + goalsList.size());

				// At the ends the arrows switch to disabled drawables: the previous arrow at
				// position 0 and the next arrow at the last position.
				if(position > 0) {
					if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
						((ImageView) findViewById(R.id.previous_goal)).setImageResource(R.drawable.ic_previous_goal);
					}else{
						((ImageView) findViewById(R.id.previous_goal)).setImageResource(R.drawable.custom_ic_previous_goal);
					}
				}else{
					if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
						((ImageView) findViewById(R.id.previous_goal)).setImageResource(R.drawable.ic_previous_goal_disabled);
					}else{
						((ImageView) findViewById(R.id.previous_goal)).setImageResource(R.drawable.custom_ic_previous_goal_disabled);
					}
				}

				if(position < goalsList.size() - 1) {
					if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
						((ImageView) findViewById(R.id.next_goal)).setImageResource(R.drawable.ic_next_goal);
					}else{
						((ImageView) findViewById(R.id.next_goal)).setImageResource(R.drawable.custom_ic_next_goal);
					}
				}else{
					if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
						((ImageView) findViewById(R.id.next_goal)).setImageResource(R.drawable.ic_next_goal_disabled);
					}else{
						((ImageView) findViewById(R.id.next_goal)).setImageResource(R.drawable.custom_ic_next_goal_disabled);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

        findViewById(R.id.edit_goal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editGoal();
            }
        });

		findViewById(R.id.delete_goal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmGoalDeletion();
			}
		});

		// This screen is finished after starting the category picker, so reaching it again starts
		// a new instance that fetches the goals again.
		findViewById(R.id.create_new_goal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyGoalsActivity.this, GoalCategoriesActivity.class);
				startActivity(intent);
				finish();
			}
		});

		// Shared by the learn tab; it only shows a feature-not-enabled dialog.
		View.OnClickListener learnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DialogUtil.showFeatureNotEnabledDialog(MyGoalsActivity.this);
			}
		};

		// Home and portfolio both just finish this activity, returning to whatever is beneath it
		// in the back stack.
		findViewById(R.id.home_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		findViewById(R.id.cart_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(MyGoalsActivity.this, CartActivity.class));
				finish();
			}
		});

		findViewById(R.id.tab_portfolio).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.tab_quick_invest).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyGoalsActivity.this, InvestActivity.class);
				startActivity(intent);
				finish();
			}
		});

		findViewById(R.id.tab_learn).setOnClickListener(learnClickListener);

		getAllGoals();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar up arrow behaves like the back button.
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends session credentials when stored, plus the service name and investor id. Code 1 with a
	 * non-empty list builds the pager and shows the result container. Code 1 with an empty list,
	 * or code 0, shows the no-goals container. Other codes or parse errors leave both hidden.
	 * Every callback hides the progress bar; with no connection only a toast appears and the
	 * progress bar is left as it is.
	 */
	private void getAllGoals() {
		if(NetworkUtil.isConnectedToInternet(this)) {
			Map<String, Object> params = new HashMap<>();
			if(SessionUtil.hasKey(this, "username")) {
				params.put("log", SessionUtil.getValueForKey(this, "username"));
			}
			if(SessionUtil.hasKey(this, "password")) {
				params.put("pwd", SessionUtil.getValueForKey(this, "password"));
			}
			params.put("svc", "mygoals");
			params.put("tojson", "1");
			params.put("investor_id", Utility.getCurrentInvestorId(this));
			RestClient.callService(this, params, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
				@Override
				public void onResponse(Call<String> call, Response<String> response) {
					if (response.body() != null) {
						try {
							JSONObject mainObject = new JSONObject(response.body().toString());
							if (mainObject.getInt("code") == 1) {
								// Stored under "goalCount", the same key read at startup for the
								// badge, so the next screen opening shows this count at once.
								goalsList = ConversionHelper.convertToGoalsList(mainObject.getJSONArray("results"));

								if (goalsList != null && goalsList.size() > 0) {
									SessionUtil.saveValueForKey(MyGoalsActivity.this, "goalCount", "" + goalsList.size());

									TextView goalCountTv = (TextView) findViewById(R.id.goal_count);
									goalCountTv.setText("" + goalsList.size());
									goalCountTv.setVisibility(View.VISIBLE);

									((TextView) findViewById(R.id.goal_number_label)).setText("Goal 1 of " + goalsList.size());
									// The adapter is created only after goalsList is assigned,
									// because getCount reads its size.
									mGoalPagerAdapter = new GoalPagerAdapter(getSupportFragmentManager());
									mViewPager.setAdapter(mGoalPagerAdapter);
									findViewById(R.id.goal_result_container).setVisibility(View.VISIBLE);
								} else {
									findViewById(R.id.no_goals_container).setVisibility(View.VISIBLE);
								}

							} else if (mainObject.getInt("code") == 0) {
								findViewById(R.id.no_goals_container).setVisibility(View.VISIBLE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					findViewById(R.id.progress_bar).setVisibility(View.GONE);
				}

				@Override
				public void onResponseError() {
					findViewById(R.id.progress_bar).setVisibility(View.GONE);
				}

				@Override
				public void onFailure(Call<String> call, Throwable t) {
					Toast.makeText(MyGoalsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
					findViewById(R.id.progress_bar).setVisibility(View.GONE);
				}
			}));
		}else{
			Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Nothing is deleted until Delete is tapped; Cancel only dismisses the dialog.
	 */
	private void confirmGoalDeletion(){
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Delete Goal");
		alertDialog.setMessage("Are you sure you want to delete this goal?");
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteGoal();
			}
		});

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			}
		});

		alertDialog.show();
	}

	/**
	 * Hides the results and shows the progress bar while the call runs. The gid is read from the
	 * goal at currentGoalIndex when the request is built; if that field is missing, the exception
	 * is printed and the request is sent without "gid".
	 */
	private void deleteGoal(){
		if(NetworkUtil.isConnectedToInternet(this)) {
			findViewById(R.id.goal_result_container).setVisibility(View.GONE);
			findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
			Map<String, Object> params = new HashMap<>();
			if(SessionUtil.hasKey(this, "username")) {
				params.put("log", SessionUtil.getValueForKey(this, "username"));
			}
			if(SessionUtil.hasKey(this, "password")) {
				params.put("pwd", SessionUtil.getValueForKey(this, "password"));
			}
			params.put("svc", "deletegoal");
			params.put("tojson", "1");
			params.put("deletegoal", "1");
			params.put("investor_id", Utility.getCurrentInvestorId(this));
			try {
				params.put("gid", goalsList.get(currentGoalIndex).getInt("gid"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			RestClient.callService(this, params, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
				@Override
				public void onResponse(Call<String> call, Response<String> response) {
					if (response.body() != null) {
						try {
							JSONObject mainObject = new JSONObject(response.body().toString());

							if (mainObject.getInt("code") == 1) {
								// The server's "gtot" value, not the local list size, becomes the
								// stored and displayed goal count.
								SessionUtil.saveValueForKey(MyGoalsActivity.this, "goalCount", mainObject.getString("gtot"));
								TextView goalCountTv = (TextView) findViewById(R.id.goal_count);
								goalCountTv.setText(mainObject.getString("gtot"));
								goalCountTv.setVisibility(View.VISIBLE);

								// The local entry is removed only after the server reports code 1,
								// so any other outcome leaves the list and pager unchanged.
								goalsList.remove(currentGoalIndex);

								// Makes the pager call getItemPosition for each existing page,
								// which redraws or drops it to match the shortened list.
								mGoalPagerAdapter.notifyDataSetChanged();
								// The index is kept if still valid, otherwise moved back one:
								// deleting index 2 of 3 leaves size 2, so the index becomes 1 and
								// the label reads "Goal 2 of 2". Deleting the only goal empties
								// the list and skips this block.
								if(!goalsList.isEmpty()) {
									if(currentGoalIndex < goalsList.size()) {
										mViewPager.setCurrentItem(currentGoalIndex);
									}else{
										mViewPager.setCurrentItem(--currentGoalIndex);
									}
									((TextView) findViewById(R.id.goal_number_label)).setText("Goal " +  (currentGoalIndex + 1) + " of " + goalsList.size());

								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// On every outcome exactly one container is shown again, chosen by whether any
					// goals remain; the error and failure callbacks make the same choice.
					if(goalsList.isEmpty()) {
						findViewById(R.id.no_goals_container).setVisibility(View.VISIBLE);
					}else{
						findViewById(R.id.goal_result_container).setVisibility(View.VISIBLE);
					}
					findViewById(R.id.progress_bar).setVisibility(View.GONE);
				}

				@Override
				public void onResponseError() {
					if(goalsList.isEmpty()) {
						findViewById(R.id.no_goals_container).setVisibility(View.VISIBLE);
					}else{
						findViewById(R.id.goal_result_container).setVisibility(View.VISIBLE);
					}
					findViewById(R.id.progress_bar).setVisibility(View.GONE);
				}

				@Override
				public void onFailure(Call<String> call, Throwable t) {
					Toast.makeText(MyGoalsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
					if(goalsList.isEmpty()) {
						findViewById(R.id.no_goals_container).setVisibility(View.VISIBLE);
					}else{
						findViewById(R.id.goal_result_container).setVisibility(View.VISIBLE);
					}
					findViewById(R.id.progress_bar).setVisibility(View.GONE);
				}
			}));
		}else{
			Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Passes the current goal's id and type to the create-goal screen, plus a "crorepati" marker
	 * when the name contains that word in any letter case. A missing field stops the extras after
	 * it but the screen still opens; this activity stays in place underneath.
	 */
	private void editGoal(){
		Intent intent = new Intent(MyGoalsActivity.this, CreateGoalActivity.class);
		try {
			JSONObject goalJson = goalsList.get(currentGoalIndex);
			intent.putExtra("goalId", goalJson.getInt("gid"));
			intent.putExtra("goalType", goalJson.getInt("goal_type"));
			if(goalJson.getString("goal_name").toLowerCase().contains("crorepati")){
				intent.putExtra("goal", "crorepati");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		startActivity(intent);
	}

	/**
	 * Returns the field itself, so callers see removals made by deleteGoal.
	 */
	public List<JSONObject> getGoalsList(){
		return goalsList;
	}

	/**
	 * One GoalFragment per goal, created from its position in goalsList.
	 */
	public class GoalPagerAdapter extends FragmentPagerAdapter {

		public GoalPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return GoalFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			// Read on each call, so a removal in deleteGoal changes the page count once
			// notifyDataSetChanged runs.
			return goalsList.size();
		}

		/**
		 * Reads each fragment's "section_number" argument; while it is inside the list the
		 * fragment is redrawn with the goal now at that position and kept, otherwise POSITION_NONE
		 * makes the pager remove it. After deleting index 0 of 3, the fragment at 0 shows the
		 * former second goal and the fragment at 2 is dropped.
		 */
		@Override
		public int getItemPosition(Object object) {
			if(object instanceof GoalFragment){
				GoalFragment fragment = (GoalFragment) object;
				int position = fragment.getArguments().getInt("section_number");
				if(position >= 0 && position < goalsList.size()){
					fragment.displayGoal(fragment.getView(), goalsList.get(position));
					return super.getItemPosition(object);
				}
			}
			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// No page titles; the goal_number_label TextView shows the position instead.
			return null;
		}
	}

	/**
	 * A fixed four-row list with a header at position 0 and item rows at 1 to 3; onBindViewHolder
	 * puts no data into rows, so each shows its layout as inflated.
	 */
	private class InvestmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private static final int HEADER_VIEW = 0;
		private static final int ITEM_VIEW = 1;

		public InvestmentAdapter() {
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View mainView;

			// The view type from getItemViewType chooses the header or the item layout.
			if (viewType == HEADER_VIEW) {
				mainView = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_mapped_investment, parent, false);
				return new InvestmentAdapter.HeaderViewHolder(mainView);
			} else {
				mainView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mapped_investment, parent, false);
				return new InvestmentAdapter.InvestmentViewHolder(mainView);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof InvestmentAdapter.InvestmentViewHolder) {

			}
		}

		@Override
		public int getItemCount() {
			return 4;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return HEADER_VIEW;
			}
			return ITEM_VIEW;
		}

		public class InvestmentViewHolder extends RecyclerView.ViewHolder {

			public InvestmentViewHolder(View itemView) {
				super(itemView);
			}
		}

		public class HeaderViewHolder extends RecyclerView.ViewHolder {

			public HeaderViewHolder(View itemView) {
				super(itemView);
			}
		}
	}
}

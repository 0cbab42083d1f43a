/*
 * Shows two leaderboard tabs, the current month and the all-time list, plus the current user's
 * rank and score or a prompt to register. The lists come from the shared TopListHolder: onResume
 * renders them directly, or refreshes them when the holder says so. A refresh chains two
 * asynchronous requests told apart by their tags. The monthly response is stored and then triggers
 * the "top" request, whose response is stored before the dialog closes and the data is rendered.
 * An error in either request closes the dialog and leaves the screen.
 */
package cz.ixvorix.krizovatky.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import cz.ixvorix.krizovatky.android.R;
import cz.ixvorix.krizovatky.android.api.ApiResponseAsyncProcessor;
import cz.ixvorix.krizovatky.android.api.ApiResult;
import cz.ixvorix.krizovatky.android.api.TopListApiCommand;
import cz.ixvorix.krizovatky.android.domain.TopList;
import cz.ixvorix.krizovatky.android.domain.User;
import cz.ixvorix.krizovatky.android.util.Analytics;
import cz.ixvorix.krizovatky.android.util.Common;
import cz.ixvorix.krizovatky.android.util.ItemAdapter;
import cz.ixvorix.krizovatky.android.util.TopListHolder;

import java.util.Calendar;
import java.util.List;

/**
 * View top-list activity.
 */
public class TopListActivity extends BaseActivity implements ApiResponseAsyncProcessor<TopList>,
        View.OnClickListener {

    private ListView totalListView;
    private ListView monthlyListView;

    /**
     * A singleton shared with ResultActivity, which clears it after each game.
     */
    private TopListHolder topListHolder;
    private TextView currentUserNameView;
    private TextView currentUserOrderView;
    private TextView currentUserScoreView;
    private View noRegisteredView;
    private User user;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.top_list);

        totalListView = (ListView) findViewById(R.id.topListTotal);
        monthlyListView = (ListView) findViewById(R.id.topListMonthly);
        monthlyListView.setSelected(true);

        currentUserOrderView = (TextView)findViewById(R.id.topCurrentUserOrder);
        currentUserNameView = (TextView)findViewById(R.id.topCurrentUserName);
        currentUserScoreView = (TextView)findViewById(R.id.topCurrentUserScore);

        noRegisteredView = findViewById(R.id.noRegistered);
        noRegisteredView.setOnClickListener(this);

        TabHost tabHost = (TabHost)findViewById(R.id.topListTabHost);
        tabHost.setup();

        LayoutInflater tabIndicatorInflater = LayoutInflater.from(this);

        // The monthly tab is added first, so it is the tab shown on open. Its label is the current
        // month name from Calendar.MONTH, which counts from 0 for January; the total tab keeps the
        // label from the layout.
        View monthlyTab = tabIndicatorInflater.inflate(R.layout.toptab_button, tabHost, false);
        ((TextView)monthlyTab.findViewById(R.id.topButtonDetail)).setText(
            Common.getMonthName(this, Calendar.getInstance().get(Calendar.MONTH))
        );
        TabHost.TabSpec monthlyTabSpec = tabHost.newTabSpec("monthly");
        monthlyTabSpec.setIndicator(monthlyTab);
        monthlyTabSpec.setContent(monthlyListView.getId());
        tabHost.addTab(monthlyTabSpec);

        View totalTab = tabIndicatorInflater.inflate(R.layout.toptab_button, tabHost, false);
        TabHost.TabSpec totalTabSpec = tabHost.newTabSpec("total");
        totalTabSpec.setIndicator(totalTab);
        totalTabSpec.setContent(totalListView.getId());
        tabHost.addTab(totalTabSpec);

        // Switching tabs only sends analytics; the TabHost swaps the list views through the ids
        // given to setContent.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (tabId.equalsIgnoreCase("total")) {
                    Analytics.sendEvent(R.string.category_score, R.string.action_overal);
                } else if (tabId.equalsIgnoreCase("monthly")) {
                    Analytics.sendEvent(R.string.category_score, R.string.action_month);
                }
            }
        });
        ((LinearLayout.LayoutParams)monthlyTab.getLayoutParams()).weight = 1.0f;
        ((LinearLayout.LayoutParams)totalTab.getLayoutParams()).weight = 1.0f;

        topListHolder = TopListHolder.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The user is read again on each resume, so returning from registration shows the user's
        // score row instead of the prompt.
        user = Common.getUser(this);
        if (user != null) {
            currentUserNameView.setText(user.getName());
            findViewById(R.id.userScore).setVisibility(View.VISIBLE);
            noRegisteredView.setVisibility(View.GONE);
        } else {
            findViewById(R.id.userScore).setVisibility(View.GONE);
            noRegisteredView.setVisibility(View.VISIBLE);
        }

        if (topListHolder.needRefresh()) {
            refreshData();
        } else {
            renderData();
        }
    }

    private void renderData() {
        TopList totalList = topListHolder.getTotal();
        TopList monthlyList = topListHolder.getMonthly();

        List<TopList.Item> data = null;
        // Either list may be missing. Both write the same rank and score views, and the monthly
        // list is applied second, so when both exist the monthly values are the ones shown.
        if (totalList != null) {
            data = totalList.getItems();

            // A rank of 0 is shown as empty text, and the "" prefix turns the number into a
            // string.
            currentUserOrderView.setText("" + (totalList.getUserOrder() == 0 ? "" : totalList.getUserOrder()));
            currentUserScoreView.setText("" + totalList.getUserScore());
            totalListView.setAdapter(
                new ItemAdapter(this, data)
            );
        }

        if (monthlyList != null) {
            currentUserOrderView.setText("" + (monthlyList.getUserOrder() == 0 ? "" : monthlyList.getUserOrder()));
            currentUserScoreView.setText("" + monthlyList.getUserScore());
            monthlyListView.setAdapter(
                new ItemAdapter(this, monthlyList.getItems())
            );
        }
    }

    private void refreshData() {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading_data));
        // Only the monthly list is requested here; the total list is requested from
        // processApiResponse once the monthly one arrives.
        new TopListApiCommand(Common.getUser(this), TopList.Type.MONTH)
                .setTag("monthly")
                .executeAsync(this, this, 3);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, TopListActivity.class);
    }

    @Override
    public void processApiResponse(ApiResult<TopList> apiResult) {
        // When Common.processError returns true, for either request, the dialog is closed and the
        // screen is left without rendering.
        if (Common.processError(this, apiResult)) {
            hideProgressDialog();
            finish();
        } else if (apiResult.isTag("monthly")) {
            TopListHolder.getInstance().setMonthly(apiResult.getData());
            // Starts the second request of the chain, tagged "top", with the same processor.
            new TopListApiCommand(Common.getUser(this), TopList.Type.TOP)
                    .setTag("top")
                    .executeAsync(this, this, 3);
        } else if (apiResult.isTag("top")) {
            // The chain ends here, so only now is the dialog closed and both lists rendered.
            TopListHolder.getInstance().setTotal(apiResult.getData());
            hideProgressDialog();
            renderData();
        }
    }

    /**
     * Clearing the field lets this be called more than once.
     */
    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void processApiResponseFinish(String operation, Object tag) {
        // not used
    }

    @Override
    public void onClick(View view) {
        // The registration prompt is the only view using this listener; it opens the registration
        // screen.
        if (view == noRegisteredView) {
            startActivity(new Intent(this, RegistrationActivity.class));
        }
    }
}

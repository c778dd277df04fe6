/*
 * Shows a key's usage history, as opened from a history row with that row's key and user id, and
 * pages in server rows 20 at a time as the list is scrolled to its end. If personId is empty or is
 * the current user's id, locally stored usages come first and server pages follow them; any other
 * person gets only server rows. callHistory, start, localItemsCount and serverItemsCount link the
 * scroll listener, loadHistoryFromServer and its callback so that one request runs at a time and
 * each page starts at the right offset. The card around the list is hidden whenever an error
 * replaces an empty list, and the retry button shows it again.
 */
package pk.calratra.doorninja;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HistoryDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These hold the same strings as HistoryActivity's constants, which HistoryAdapter uses to put
     * the extras, so the values are found here.
     */
    public static final String DOOR_KEY_ID = "door_key_id";
    public static final String PERSON_ID = "person_id";
    private static final int NO_HISTORY_ERROR = 1;
    private RecyclerView rvKeys;
    private CardView rvCardView;
    private HistoryDetailAdapter historyAdapter;
    /**
     * Set while a request is pending and cleared in both callbacks; the scroll listener and
     * loadHistoryFromServer check it before asking for more.
     */
    private Call<HistoryBO> callHistory;
    private TextView tvBreadcrumb;

    /**
     * start holds the last offset asked for, including one made offline, so the retry button can
     * repeat it.
     */
    private String start, breadcrumb, personId, keyId;
    /**
     * localItemsCount is the number of local rows at the head of the list, and serverItemsCount is
     * the total the server reports.
     */
    private int localItemsCount, serverItemsCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail);
        setSupportActionBar(findViewById(R.id.toolbar));
        setBackButtonState();
        keyId = getIntent().getStringExtra(DOOR_KEY_ID);
        personId = getIntent().getStringExtra(PERSON_ID);
        breadcrumb = getIntent().getStringExtra("breadcrumb");
        // The extras are read first because setAdapters and populate use personId, keyId and
        // breadcrumb.
        init();
        setTitle(R.string.history);
    }

    @Override
    protected void setErrorView(int type) {
        super.setErrorView(type);
        BaseActivity.ErrorViewHolder holder = getErrorInstance();
        if (type == NO_HISTORY_ERROR) {
            holder.iv.setImageResource(R.drawable.ic_err_no_history_found);
            holder.tvHeading.setVisibility(View.GONE);
            holder.tvMessage.setText(R.string.msg_no_history_found);
            holder.btn.setVisibility(View.INVISIBLE);
        }
        // Re-attached on every call so the error button always reaches onClick below.
        holder.btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnError) {
            // Only the network error retries; the no-history view hides its button.
            if (getErrorInstance().type == ErrorViewHolder.NO_NETWORK_ERROR) {
                // The card hidden by the error helpers is shown before the retry; if the network
                // is still down, the helper hides it again.
                rvCardView.setVisibility(View.VISIBLE);
                loadHistoryFromServer(start);
            }
        }
    }

    @Override
    protected void initialize() {
        tvBreadcrumb = findViewById(R.id.tvBreadcrumb);
        rvKeys = findViewById(R.id.rvKeys);
        rvCardView = findViewById(R.id.rvCardView);
        setErrorView(rvKeys);
    }

    @Override
    protected void setAdapters() {
        // The adapter gets the same combine flag and breadcrumb that this screen received.
        historyAdapter = new HistoryDetailAdapter(isCombineHistory(), breadcrumb);
        rvKeys.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rvKeys.setAdapter(historyAdapter);
    }

    private boolean isCombineHistory() {
        return personId == null || personId.equals("");
    }

    @Override
    protected void addEvent() {
        rvKeys.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalItemCount = recyclerView.getLayoutManager().getItemCount();
                int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findLastVisibleItemPosition();
                // Load the next page once the last row is visible and the server has more items
                if (lastVisibleItem == totalItemCount - 1) {
                    // Example: 3 local rows plus 40 server rows and a server count of 100 give 43
                    // - 3 = 40 < 100, so the next request starts at offset 40; a set callHistory
                    // means a page is already pending.
                    if (callHistory == null && historyAdapter.getItemCount() - localItemsCount < serverItemsCount) {
                        loadHistoryFromServer(String.valueOf(historyAdapter.getItemCount() - localItemsCount));
                    }
                }
            }
        });
    }

    @Override
    protected void populate() {
        tvBreadcrumb.setText(breadcrumb);
        // Another person's history is fetched only from the server, starting from zero counters.
        if (!isCombineHistory() && !personId.equals(UserPreference.getInstance(getActivity()).getUserId())) {
            localItemsCount = 0;
            serverItemsCount = 0;
            loadHistoryFromServer(String.valueOf(0));
        } else {
            final LiveData<List<KeyUsage>> localKeyUsages = new KeyUsageRepository(
                    getApplication()).getKeyUsagesByKeyId(keyId);
            localKeyUsages.observe(this, new Observer<List<KeyUsage>>() {
                @Override
                public void onChanged(@Nullable List<KeyUsage> keyUsages) {
                    // Removed on the first delivery so later local changes don't reset the list
                    // and start another first-page load.
                    localKeyUsages.removeObserver(this);
                    keyUsages = keyUsages == null ? new ArrayList<KeyUsage>() : keyUsages;
                    String myFullName = UserPreference.getInstance(getActivity()).getUserFullName();
                    for (KeyUsage item : keyUsages) {
                        // Local rows get the current user's full name, because the local store is
                        // read only for that user or for combined history.
                        item.username = myFullName;
                    }
                    localItemsCount = keyUsages.size();
                    serverItemsCount = 0;
                    historyAdapter.setKeyUsages(keyUsages);
                    // The server is still asked from offset 0, because local rows are not in its
                    // count.
                    loadHistoryFromServer(String.valueOf(0));
                }
            });
        }
    }

    private void loadHistoryFromServer(final String start) {
        // Stored before the pending-request check, so a retry uses the newest offset even if this
        // call returns early.
        this.start = start;
        if (callHistory != null) {
            return;
        }
        if (Util.isNetworkConnected(this)) {
            setErrorView(ErrorViewHolder.NO_ERROR);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // setLoadingState doesn't notify, so the loading row appears only through the
                    // notify call that follows.
                    historyAdapter.setLoadingState(true);
                    historyAdapter.notifyDataSetChanged();
                }
            });

            HistoryRequestBO historyRequestBO = new HistoryRequestBO(keyId, personId);
            historyRequestBO.start = start;
            historyRequestBO.rows = "20";
            callHistory = WebService.getInstance().getApiInstance().getHistory(historyRequestBO);
            callHistory.enqueue(getCallback());
        } else {
            // Nothing is sent offline, so a scroll or the retry button can try again.
            callHistory = null;
            showNetworkErrorIfRequired();
            Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
        }
    }

    public Callback<HistoryBO> getCallback() {
        return new Callback<HistoryBO>() {
            @Override
            public void onResponse(Call<HistoryBO> call, Response<HistoryBO> response) {
                // Cleared first so the next scroll or retry can start a request whatever this
                // response holds, and the loading row goes with it.
                callHistory = null;
                historyAdapter.setLoadingState(false);
                historyAdapter.notifyDataSetChanged();
                if (response.body() != null && response.body().response != null) {
                    HistoryResponse historyResponse = response.body().response;
                    // Only the code "11" is handled as success; any other code shows the server's
                    // message.
                    if (response.body().code.equals("11")) {
                        if (historyResponse.data != null) {
                            try {
                                // If count doesn't parse, the old value stays; on the first page
                                // that value is 0, so no further pages are asked for.
                                serverItemsCount = Integer.parseInt(historyResponse.count);
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }
                            historyAdapter.addKeyUsages(historyResponse.data, false);
                        }
                        // This runs even when data is null, so an empty first page shows the
                        // no-history view.
                        showNoHistoryErrorIfRequired();
                    } else {
                        showNetworkErrorIfRequired();
                        Toast.makeText(getActivity(), historyResponse.message,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    showNetworkErrorIfRequired();
                    Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<HistoryBO> call, Throwable t) {
                callHistory = null;
                historyAdapter.setLoadingState(false);
                historyAdapter.notifyDataSetChanged();
                // A cancel from onBackPressed ends here, with no error view and no toast.
                if (call.isCanceled()) {
                    return;
                }
                showNetworkErrorIfRequired();
                Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server),
                        Toast.LENGTH_SHORT).show();
            }
        };
    }

    private void showNoHistoryErrorIfRequired() {
        // With no rows the card is hidden, so only the error view remains.
        if (historyAdapter.isEmpty()) {
            rvCardView.setVisibility(View.GONE);
            setErrorView(NO_HISTORY_ERROR);
        } else {
            // The card's visibility isn't changed here; only the retry button shows it again.
            setErrorView(ErrorViewHolder.NO_ERROR);
        }
    }

    private void showNetworkErrorIfRequired() {
        // With rows already shown, the card stays and NO_ERROR is passed instead of the network
        // error.
        if (historyAdapter.isEmpty()) {
            rvCardView.setVisibility(View.GONE);
            setErrorView(ErrorViewHolder.NO_NETWORK_ERROR);
        } else {
            setErrorView(ErrorViewHolder.NO_ERROR);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (callHistory != null) {
            // The cancelled call still reaches onFailure, which clears the loading row and returns
            // on isCanceled.
            callHistory.cancel();
        }
    }


}

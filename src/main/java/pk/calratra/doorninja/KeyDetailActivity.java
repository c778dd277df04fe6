/*
 * Screen for one door key: it lists the people assigned to it and links to its history and to
 * adding a person. The list holds the user's own entry, taken from the local Personal store,
 * followed by server pages of 20 persons fetched by offset. Those pages start on the first
 * populate and continue when the last row scrolls into view. callPersonList is the single
 * in-flight request; it is cleared in both callbacks so the next page can be asked for.
 * selfItemsCount keeps the local entry out of the offset. If onPause cancels a page, onResume
 * requests it again. The breadcrumb shows the assigned count plus one for the user.
 */
package pk.calratra.doorninja;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class KeyDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes that onActivityResult uses to tell an added person from an edited one.
     */
    private static final int RC_ADD_PERSON = 1;
    public static final int RC_EDIT_PERSON = 2;
    private TextView tvBreadcrumb;
    private Button btnHistory;
    private Button btnAddPerson;
    private RecyclerView rvPersons;
    private PersonsAdapter personsAdapter;
    private String keyId;
    private String keyName;
    /**
     * Number of persons assigned, excluding the user. It comes from the intent at first, then from
     * the server's count, and goes up by one for each person added here.
     */
    private int keyAssignPersonCount;

    private Call<PersonListBO> callPersonList;

    /**
     * Server's total of persons for the key, parsed from the reply's count. It stays 0 until a
     * page arrives, which stops scroll paging before the first reply.
     */
    private int serverItemsCount;

    /**
     * 1 once the user's own row is in the list. It exists only on the phone, so paging leaves it
     * out.
     */
    private int selfItemsCount;
    /**
     * Set only when onPause cancels an in-flight page, so that onResume knows to fetch it again.
     */
    private boolean isPageCancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setBackButtonState();

        // Intent extras are read before init, so keyId and keyName are set for the adapter setup
        // and the title.
        retrieveIntentData();
        init();
        setTitle(keyName);
    }

    @Override
    protected void retrieveIntentData() {
        keyId = getIntent().getStringExtra("door_key_id");
        keyName = getIntent().getStringExtra("door_key_name");
        keyAssignPersonCount = getIntent().getIntExtra("door_key_assign_person_count", 0);
    }

    @Override
    protected void initialize() {
        tvBreadcrumb = findViewById(R.id.tvBreadcrumb);
        btnHistory = findViewById(R.id.btnHistory);
        btnAddPerson = findViewById(R.id.btnAddPerson);
        rvPersons = findViewById(R.id.rvPersons);
    }

    @Override
    protected void setAdapters() {
        personsAdapter = new PersonsAdapter(keyId,keyName,keyId);
        rvPersons.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rvPersons.setAdapter(personsAdapter);
    }

    @Override
    protected void addEvent() {
        // all widget event listeners

        rvPersons.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // With 21 loaded items, one of them the user's own, and a server total of 45, the
                // check is 20 < 45, so a page starting at 20 is requested. At 45 loaded, paging
                // stops. The callPersonList check keeps scrolling from stacking requests.
                int totalItemCount = recyclerView.getLayoutManager().getItemCount();
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItemPosition = lm.findLastVisibleItemPosition();

                // load the next page once the last item is visible
                if (lastVisibleItemPosition == totalItemCount - 1 &&
                        callPersonList == null &&
                        personsAdapter.getDataCount() - selfItemsCount < serverItemsCount) {

                    // The next start offset is the count of server persons already loaded.
                    loadPersonsFromServer(String.valueOf(personsAdapter.getDataCount() - selfItemsCount));
                }
            }
        });
        btnHistory.setOnClickListener(this);
        btnAddPerson.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnHistory:
                Intent i = new Intent(v.getContext(), HistoryActivity.class);
                i.putExtra("breadcrumb", keyName);
                i.putExtra("door_key_id", keyId);
                v.getContext().startActivity(i);
                break;
            case R.id.ivDelete:
                i = new Intent(v.getContext(), HistoryActivity.class);
                i.putExtra("breadcrumb", keyName);
                i.putExtra("door_key_id", keyId);
                v.getContext().startActivity(i);
                break;
            case R.id.btnAddPerson:
                // The result returns through onActivityResult with RC_ADD_PERSON.
                i = new Intent(getActivity(), AddPersonActivity.class);
                i.putExtra("breadcrumb", keyName);
                i.putExtra("door_key_id", keyId);
                startActivityForResult(i, RC_ADD_PERSON);
                break;
        }
    }

    @Override
    protected void populate() {
        // Shows the intent count plus one for the user's own entry, until onResponse replaces it
        // with the server's count plus one.
        tvBreadcrumb.setText(getString(R.string.count_person, keyAssignPersonCount + 1));

        /**
         * adds the user's own entry at the beginning of the adapter when it is empty
         */
        boolean isRVEmpty = personsAdapter.isLoading() ?
                (personsAdapter.getItemCount() == 1) :
                (personsAdapter.getItemCount() == 0);
        if (isRVEmpty) {
            PersonalRepository personalRepository = new PersonalRepository(getApplication());
            LiveData<List<Personal>> personals = personalRepository.getPersonals();
            // The user's entry is taken from the first stored Personal row, and the observer only
            // acts when that row exists.
            personals.observe(this, new Observer<List<Personal>>() {
                @Override
                public void onChanged(@Nullable List<Personal> personals) {
                    if(personals!=null && personals.size()>0){
                        Person self = new Person();
                        self.id = personals.get(0).user_id;
                        self.name = personals.get(0).fullname;
                        self.self = true;
                        personsAdapter.addPerson(self);
                        selfItemsCount = 1;
                    }
                }
            });
        }
        // The first page always starts at offset 0, whether or not the local entry was added.
        loadPersonsFromServer(String.valueOf(0));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RC_ADD_PERSON) {
                Person p = data.getParcelableExtra("person");
                personsAdapter.addPerson(p);
                // The count goes up before display: with 3 assigned, it becomes 4 and the text
                // shows 5, the extra one being the user.
                tvBreadcrumb.setText(getString(R.string.count_person, ++keyAssignPersonCount + 1));
            }
            else if (requestCode == RC_EDIT_PERSON){
                personsAdapter.editPerson(data.getParcelableExtra("person"));
            }
        }
    }

    private void loadPersonsFromServer(String startValue) {

        // One request at a time: this guard applies to scroll paging, populate and onResume alike.
        if(callPersonList != null) return; // avoid sending repeated requests

        if (Util.isNetworkConnected(this)) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Turning on the loading state adds the progress row before the request is
                    // sent.
                    personsAdapter.setLoadingState(true);
                    personsAdapter.notifyDataSetChanged();
                }
            });

            PersonListReqBO bo = new PersonListReqBO(keyId);

            bo.start = startValue;
            // Page size is 20, which matches the rows-per-step that the scroll check assumes when
            // it computes the next offset.
            bo.rows = "20";

            callPersonList = WebService.getInstance().getApiInstance().getPersonList(bo);
            callPersonList.enqueue(getCallback());
        }
        else {
            callPersonList = null;
            Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
        }
    }

    public Callback<PersonListBO> getCallback() {
        return new Callback<PersonListBO>() {
            @Override
            public void onResponse(Call<PersonListBO> call, Response<PersonListBO> response) {
                // Cleared first, so that every branch below allows the next page request.
                callPersonList = null;

                if (response.body() != null && response.body().response != null) {
                    PersonListResponse res = response.body().response;
                    // Only code "11" is treated as success; any other code shows the server's
                    // message and removes the progress row.
                    if (res.code.equals("11")) {

                        if (res.data != null) {
                            try {
                                // If the count fails to parse, the previous total is kept and only
                                // logged, so paging goes on with the old limit.
                                serverItemsCount = Integer.parseInt(res.count);
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }
                            personsAdapter.addPersons(res.data, false);
                            // The server's total replaces the running count, overriding any local
                            // increments from added persons.
                            keyAssignPersonCount = serverItemsCount;
                            tvBreadcrumb.setText(getString(R.string.count_person, keyAssignPersonCount + 1));
                        } else {
                            personsAdapter.setLoadingStateAndNotify(false);
                        }
                    }
                    else {
                        personsAdapter.setLoadingStateAndNotify(false);
                        Toast.makeText(getActivity(), res.message, Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                    personsAdapter.setLoadingStateAndNotify(false);
                }

            }

            @Override
            public void onFailure(Call<PersonListBO> call, Throwable e) {
                callPersonList = null;

                // The progress row is removed even for a cancelled call. Only the error toast is
                // skipped on cancel.
                personsAdapter.setLoadingStateAndNotify(false);

                if(call.isCanceled()) return;

                Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancelling delivers onFailure, which resets callPersonList; onResume asks for the page
        // again.
        if(callPersonList != null) {
            // The in-flight page is cancelled and marked for a retry in onResume.
            callPersonList.cancel();
            isPageCancelled = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isPageCancelled) {
            isPageCancelled = false;
            // The retry offset is recomputed from what is loaded now, so it resumes at the page
            // that was cancelled.
            loadPersonsFromServer(String.valueOf(personsAdapter.getDataCount() - selfItemsCount));
        }
    }

}

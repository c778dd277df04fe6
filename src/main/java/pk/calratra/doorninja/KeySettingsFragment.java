/*
 * Settings list of the door keys the user administers, with a menu action that opens the add-key
 * screen. populate observes the repository's admin keys. Each emission replaces the adapter's list
 * and switches between the no-keys message and the normal list.
 */
package pk.calratra.doorninja;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class KeySettingsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Error state shown when the user administers no keys. NO_ERROR from
     * BaseActivity.ErrorViewHolder returns to the list.
     */
    private static final int NO_KEYS_ERROR = 1;
    private RecyclerView recyclerView;
    private MyDoorKeyRecyclerViewAdapter doorKeysAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the fragment's own onCreateOptionsMenu and onOptionsItemSelected to be
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops menu items already added by the host, so only the key-settings menu
        // remains.
        menu.clear();
        inflater.inflate(R.menu.key_settings_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            //handle menu item events here
            case R.id.action_add_key:
                Intent i = new Intent(getActivity(), AddKeyActivity.class);
                startActivity(i);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_doorkey_list, container, false);
        init(view);
        // recyclerView is assigned in initialize, so this call has to come after init.
        setErrorView(view, recyclerView);

        return view;
    }

    @Override
    protected void setErrorView(int errorState) {
        // The base class sets up the error view first, and this override then adjusts it for the
        // states it knows. Other states keep the base layout.
        super.setErrorView(errorState);

        BaseActivity.ErrorViewHolder vh = getErrorInstance();
        switch (errorState) {
            case NO_KEYS_ERROR:
                vh.iv.setImageResource(R.drawable.ic_err_key);
                vh.tvHeading.setVisibility(View.GONE);
                vh.tvMessage.setText(R.string.msg_add_first_key);
                vh.btn.setVisibility(View.GONE);
                break;
        }
        // The listener is attached for every state, but onClick does nothing, and the no-keys
        // state hides the button anyway.
        vh.btn.setOnClickListener(this);
    }

    @Override
    protected void addEvent() {

    }

    @Override
    protected void initialize(View view) {
        recyclerView = view.findViewById(R.id.rvList);
    }

    @Override
    protected void setAdapters() {
        doorKeysAdapter = new MyDoorKeyRecyclerViewAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(doorKeysAdapter);
    }

    @Override
    protected void populate() {
        DoorKeyRepository keyRepository = new DoorKeyRepository(getAppCxt());
        LiveData<List<DoorKey>> doorKeys = keyRepository.getAllAdminDoorKeys();
        doorKeys.observe(this, new Observer<List<DoorKey>>() {
            @Override
            public void onChanged(@Nullable List<DoorKey> doorKeys) {
                doorKeysAdapter.setDoorKeys(doorKeys);

                // A null list counts as empty, so it shows the no-keys message as well.
                boolean isEmpty = doorKeys == null || doorKeys.size() == 0;
                if (isEmpty) {
                    setErrorView(NO_KEYS_ERROR);
                } else {
                    setErrorView(BaseActivity.ErrorViewHolder.NO_ERROR);
                }
            }
        });
    }

    @Override
    protected int getTitle() {
        return R.string.key_settings;
    }

    @Override
    public void onClick(View v) {
    }
}

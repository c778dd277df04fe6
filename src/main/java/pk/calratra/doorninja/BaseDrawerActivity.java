/*
 * Adds a navigation drawer whose menu is a RecyclerView list of MenuModel items. setupNavDrawer
 * must run first, on a layout holding drawer_layout and a nav_view that contains drawerList. The
 * other methods use the drawer, toggle and adapter it creates. setBackButton then switches the
 * toolbar between two modes: a back arrow with the drawer locked closed, or the drawer toggle with
 * the drawer unlocked.
 */
package pk.calratra.doorninja;

import android.annotation.SuppressLint;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.List;

@SuppressLint("Registered")
public class BaseDrawerActivity extends BaseActivity {

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mActionBarDrawerToggle;
    private NavigationDrawerAdapter mAdapter;

    protected void setupNavDrawer(Toolbar toolbar, List<MenuModel> items, NavigationDrawerCallbacks
            callbacks) {
        mDrawerLayout = findViewById(R.id.drawer_layout);

        // The toggle ties the toolbar's navigation icon to the drawer. Calling syncState after
        // registering it matches the icon to the drawer's current open state.
        mActionBarDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );

        mDrawerLayout.addDrawerListener(mActionBarDrawerToggle);
        mActionBarDrawerToggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        RecyclerView recyclerView = navigationView.findViewById(R.id.drawerList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        mAdapter = new NavigationDrawerAdapter(items);
        mAdapter.setNavigationDrawerCallbacks(callbacks);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Rebinds every drawer row from the adapter's data.
     */
    protected void updateNavigationDrawer() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * false locks the drawer closed, so swipes cannot open it, and hides the toggle icon; true
     * reverses both.
     */
    public void setDrawerState(boolean isEnabled) {
        if (isEnabled) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            mActionBarDrawerToggle.setDrawerIndicatorEnabled(true);
            mActionBarDrawerToggle.syncState();
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mActionBarDrawerToggle.setDrawerIndicatorEnabled(false);
            mActionBarDrawerToggle.syncState();
        }
    }

    public void showBackButton() {
        setBackButtonState();
    }

    /**
     * Turns off the up arrow and re-syncs the toggle so the drawer icon shows again.
     */
    public void showDrawerButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        mActionBarDrawerToggle.syncState();
    }

    public void setBackButton(boolean showBack) {
        if (showBack) {
            setDrawerState(false);
            showBackButton();
        } else {
            setDrawerState(true);
            showDrawerButton();
        }
    }
}

/*
 * Shows the user's door keys twice: as a swipeable carousel with a lock and as a key chain list.
 * Both are fed the same list from a single LiveData observer, so they stay in step. Picking a key
 * in the chain scrolls the carousel to it, and the centred lock icon is disabled while the
 * carousel moves. A pending push is matched against the key list every time that list changes.
 * Drawer items either swap a settings fragment into the container or start other activities.
 */
package pk.calratra.doorninja;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.yarolegovich.discretescrollview.DiscreteScrollView;

import java.util.Arrays;
import java.util.List;

/**
 * The main screen: the keys carousel with its lock, the key chain below it, and the navigation
 * drawer.
 */
public class MainActivity extends BaseDrawerActivity implements NavigationDrawerCallbacks,
        KeyChainAdapter.IDoorKeySelected, ScrollStateChangeListener<DoorKeysAdapter.ViewHolder> {

    /**
     * Request code for the location permission prompt in checkLocationStateAndEnableLocation.
     */
    private static final int RC_LOCATION = 1;
    /**
     * Tag under which KeySettingsFragment replaces the content of flContainer.
     */
    private static final String TAG_KEY_SETTINGS = "key_settings";

    /**
     * Positions the drawer reports are looked up in this list, and the switch then branches on the
     * title resource rather than the position, so entries can be reordered without touching it.
     */
    private final List<MenuModel> menuItems = Arrays.asList(
            new MenuModel(R.string.key_settings),
            new MenuModel(R.string.get_door_ninja),
            new MenuModel(R.string.Device_Config));

    private Toolbar toolbar;
    private DiscreteScrollView dsvKeys;
    private RecyclerView rvKeyChain;
    private DoorKeysAdapter doorKeysAdapter;
    private KeyChainAdapter keyChainAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.app_name);
        init();
    }

    @Override
    protected void initialize() {
        dsvKeys = findViewById(R.id.dsvKeys);
        rvKeyChain = findViewById(R.id.rvKeyChain);
        setupNavDrawer(toolbar, menuItems, this);
    }

    @Override
    protected void setAdapters() {
        doorKeysAdapter = new DoorKeysAdapter(this);
        dsvKeys.setAdapter(doorKeysAdapter);
        // The centred key is shown at full size and its neighbours shrink to 80%.
        dsvKeys.setItemTransformer(new KeyItemTransformer.Builder().setupTransformer()
                .setMaxScale(1f).setMinScale(0.8f).build());
        keyChainAdapter = new KeyChainAdapter(this);
        rvKeyChain.setAdapter(keyChainAdapter);
    }

    @Override
    protected void addEvent() {
        // The scroll callbacks below turn the centred key's lock icon off and back on.
        dsvKeys.addScrollStateChangeListener(this);
        // While a fragment shows, the toolbar's button is a back arrow.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> setBackButton(!isAllFragmentsRemoved()));
        toolbar.setNavigationOnClickListener(v -> {
            // With no fragment showing, the button opens the drawer; otherwise it acts as back and
            // pops the fragment.
            if (isAllFragmentsRemoved()) {
                ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
            } else {
                onBackPressed();
            }
        });
    }

    @Override
    protected void populate() {
        // Every change hands the same list to both adapters before any push is looked up.
        new DoorKeyRepository(getApplication()).getAllDoorKeys().observe(this, doorKeys -> {
            doorKeysAdapter.setDoorKeys(doorKeys);
            keyChainAdapter.setDoorKeys(doorKeys);
            // This must run after setDoorKeys, because it searches doorKeysAdapter.mData for the
            // key the push names.
            handlePushNotificationPre();
        });
        // getToken returns an empty string when nothing is stored, so push registration is
        // attempted only once a session token exists.
        if (!UserPreference.getInstance(this).getToken().equals("")) {
            new GcmImpl().registerGCMifRequired(this);
        }
    }

    /**
     * A push names a key: the carousel moves to it and its info dialog shows the push message. Until
     * the key is in the list the push is kept, so the next refresh of the keys tries again.
     */
    @Override
    protected void handlePushNotificationPre() {
        // The push stays pending when there is none or when the first key list has not arrived
        // yet.
        if (!hasPn() || doorKeysAdapter == null || doorKeysAdapter.mData == null) {
            return;
        }
        String itemId = getPnProp(GcmImpl.ITEM_ID);
        for (DoorKey doorKey : doorKeysAdapter.mData) {
            // equals is called on the key's id, so a push without an item id just never matches.
            if (doorKey.id.equals(itemId)) {
                dsvKeys.scrollToPosition(doorKeysAdapter.indexOfItem(doorKey));
                DoorKeysAdapter.showLockDialog(this, doorKey, getPnProp(GcmImpl.MESSAGE, GcmImpl.NOTIFICATION_MESSAGE));
                // Cleared before returning, so a later change to the key list does not scroll and
                // show the dialog a second time.
                clearPn();
                return;
            }
        }
    }

    /**
     * True when the location permission is granted and location is on; otherwise asks for the
     * permission or opens the location settings.
     */
    public boolean checkLocationStateAndEnableLocation() {
        // The permission answer arrives asynchronously, so this call returns false whatever the
        // user chooses.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, RC_LOCATION);
            return false;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Either GPS or network location counts as on, and a missing LocationManager counts as
        // off.
        if (locationManager == null || !(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            // The caller still gets false, and nothing here checks again when the user comes back
            // from settings.
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return false;
        }
        return true;
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        switch (menuItems.get(position).title) {
            case R.string.key_settings:
                fragmentReplace(R.id.flContainer, new KeySettingsFragment(), TAG_KEY_SETTINGS);
                break;
            case R.string.get_door_ninja:
                startActivity(new Intent(this, GetDoorNinjaActivity.class));
                break;
            case R.string.Device_Config:
                startActivity(new Intent(this, Test.class));
                break;
        }
    }

    @Override
    public void onDoorKeySelected(DoorKey k) {
        // A key not found in the carousel's data is not scrolled to.
        int index = doorKeysAdapter.indexOfItem(k);
        if (index >= 0) {
            dsvKeys.smoothScrollToPosition(index);
        }
    }

    @Override
    public void onScrollStart(DoorKeysAdapter.ViewHolder currentViewHolder, int position) {
        // The lock is disabled while the carousel moves, so a swipe cannot trigger it; onScrollEnd
        // enables it again once the scroll settles.
        currentViewHolder.getIvLock().setEnabled(false);
    }

    @Override
    public void onScrollEnd(DoorKeysAdapter.ViewHolder currentViewHolder, int position) {
        currentViewHolder.getIvLock().setEnabled(true);
    }

    /**
     * Intermediate scroll progress is not used.
     */
    @Override
    public void onScroll(float progress, int currentPosition, int newPosition,
                         DoorKeysAdapter.ViewHolder currentViewHolder, DoorKeysAdapter.ViewHolder newViewHolder) {
    }
}

package pk.calratra.doorninja;

/**
 * Implemented by whatever reacts to a choice in the navigation drawer.
 */
public interface NavigationDrawerCallbacks {
    /**
     * Called when an item in the navigation drawer is selected.
     */
    void onNavigationDrawerItemSelected(int position);
}

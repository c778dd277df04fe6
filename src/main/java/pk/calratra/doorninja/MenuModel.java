package pk.calratra.doorninja;

import androidx.annotation.StringRes;

/**
 * One entry of the navigation drawer.
 */
public class MenuModel {
    @StringRes
    public final int title;

    public MenuModel(@StringRes int title) {
        this.title = title;
    }
}

/*
 * Shows the final step of adding a key: a screen whose tick button closes the hosting activity.
 * getInstance packs the password into the fragment arguments, onCreate reads it back, and
 * onCreateView inflates the layout and hands it to init.
 */
package pk.calratra.doorninja;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.Nullable;

public class AddKeyCongratulationsFragment extends BaseFragment implements View.OnClickListener {
    private String password;
    private EditText etPassword, etReTypePassword;
    private ImageView ivNext;

    /**
     * Create the fragment through this factory, because onCreate reads "password" from the
     * arguments and the Android framework keeps arguments across fragment recreation.
     */
    public static AddKeyCongratulationsFragment getInstance(final String password) {
        final AddKeyCongratulationsFragment fragment = new AddKeyCongratulationsFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("password", password);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null if the fragment was built without getInstance, so this would
        // throw.
        password = getArguments().getString("password");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_add_key_congratulation, container, false);
        init(view);
        return view;
    }

    @Override
    protected void initialize(View view) {
        etPassword = view.findViewById(R.id.etPassword);
        etReTypePassword = view.findViewById(R.id.etReTypePassword);
        ivNext = view.findViewById(R.id.ivNext);
        ivNext.setImageResource(R.drawable.tick_big);
    }

    @Override
    protected void addEvent() {
        ivNext.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Clicks from any view other than ivNext do nothing.
        if (v.getId() == R.id.ivNext) {
            final Activity activity = getActivity();
            // getActivity() returns null once the fragment is detached, so finishing is skipped
            // then.
            if (null != activity) {
                activity.finish();
            }
        }
    }


    @Override
    protected int getTitle() {
        return R.string.key_settings;
    }
}

/*
 * Binds a list of door keys to lock cards in a RecyclerView and starts an unlock when a locked
 * card's lock icon is tapped. Cards are sized from the screen width, and each key's lockState
 * chooses between a lock icon, an unlocking progress ring and an unlocked look. The adapter is the
 * delegate of both the Bluetooth task and UnLockDoorTask. onStateChanged redraws the list and
 * leaves a flag so that the next bind can turn activity interaction back on. onStateChangedFailed
 * shows a toast or a dialog that depends on the failure reason. The static showLockDialog builds a
 * full-screen dialog with the key holder, the expiry and the times allowed on each weekday.
 */
package pk.calratra.doorninja;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import pk.calratra.doorninja.BlueToothModule.BluetoothTaskAsfandyar;
import pk.calratra.sdk.IotaConnectWifiTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Adapter for the user's door keys, showing their lock state and unlocking them.
 *
 */

public class DoorKeysAdapter extends
        RecyclerView.Adapter<DoorKeysAdapter.ViewHolder> implements UnLockDoorTask.IDoorKeyStateChanged {

    public static final String SP_DOOR_KEY_SET = "sh_door_key_set";
    /**
     * Set by onStateChanged and read by the first onBindViewHolder that runs after it, which
     * clears the flag and calls enableInteraction once, after the data has been redrawn.
     */
    private boolean enableInteractionPending;
    /**
     * The list being shown. It is null until the first setDoorKeys call, and getItemCount reports
     * 0 until then. setDoorKeys replaces the whole list rather than editing it.
     */
    public List<DoorKey> mData;
    /**
     * Used only for the expiry line in the info dialog. The English locale keeps day and month
     * names in English whatever the device language.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM, yyyy", Locale.ENGLISH);
    /**
     * Static, so it holds the activity from the most recently constructed adapter. checkLocation
     * and the Bluetooth task read it.
     */
    private static MainActivity mainActivity;
    /**
     * Keys whose object identity setDoorKeys keeps across refreshes. This list and the observer
     * both lock on DoorKeysAdapter.class, so the lock is shared by every adapter instance.
     */
    private List<DoorKey> loadingStateChanged = new ArrayList<>();

    /**
     * Overwrites the static mainActivity each time, so static helpers use the activity of the
     * adapter built most recently.
     */
    public DoorKeysAdapter(MainActivity context) {
        mainActivity = context;

        // onChanged runs on every notifyDataSetChanged, including the one at the end of
        // setDoorKeys. It drops tracked keys that have gone back to LOCKED.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                synchronized (DoorKeysAdapter.class) {
                    for (int i = 0; i < loadingStateChanged.size(); i++) {
                        if (loadingStateChanged.get(i).lockState == ChangeDoorLockPasswordTask.LOCKED) {
                            loadingStateChanged.remove(i);
                        }
                    }
                }
            }
        });
    }

    /**
     * The first call adopts the list as given, even if it is null. Later calls ignore a null list.
     * For each tracked key whose id is in the new list, the fresh fields are copied into the
     * tracked object and that object takes the new entry's slot. Holders and tasks that hold it
     * then see the update. For example, if tracked key "A" comes back at index 2, list[2] becomes
     * the tracked object, now holding the incoming values. The list passed in is changed in place.
     */
    public void setDoorKeys(List<DoorKey> list) {
        synchronized (DoorKeysAdapter.class) {

            if (mData == null) {
                mData = list;
            } else {
                if (list != null) {
                    for (int i = 0; i < loadingStateChanged.size(); i++) {
                        for (int j = 0; j < list.size(); j++) {
                            if (loadingStateChanged.get(i).id.equals(list.get(j).id)) {
                                loadingStateChanged.get(i).copyFrom(list.get(j));
                                // Remove and then add at the same index swaps the entry without
                                // shifting the others, so j stays valid for the rest of the inner
                                // loop.
                                list.remove(j);
                                list.add(j, loadingStateChanged.get(i));
                            }
                        }
                    }

                    mData = list;
                }
            }
        }

        // Called outside the lock, because it runs the observer, which takes the same lock again.
        notifyDataSetChanged();
    }

    // Create new views (invoked by the layout manager)
    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                         int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches item views itself.
        View v = inflater.inflate(R.layout.key_item, parent, false);
        final ViewHolder viewHolder = new ViewHolder(v, this);

        // Size the item and the lock relative to the screen width
        int widthPixels = v.getResources().getDisplayMetrics().widthPixels;
        int heightPixels = v.getResources().getDisplayMetrics().heightPixels;

        // All sizes are percentages of the screen width. For a 1080 px wide screen: item 756, lock
        // card and progress ring 702 square, last-opened value 432, top group 540.
        int lockWidth = (int) (widthPixels * 65f / 100f);
        viewHolder.itemView.getLayoutParams().width = (int) (widthPixels * 70f / 100f);
        viewHolder.cvLock.getLayoutParams().width = lockWidth;
        viewHolder.cvLock.getLayoutParams().height = lockWidth;
        // A radius of half the side turns the square card into a circle. For a 702 px card the
        // radius is 351.
        viewHolder.cvLock.setRadius(lockWidth / 2f);
        viewHolder.progressBar.getLayoutParams().width = lockWidth;
        viewHolder.progressBar.getLayoutParams().height = lockWidth;

        viewHolder.tvLastOpenedValue.getLayoutParams().width = (int) (widthPixels * 40f / 100f);
        viewHolder.vgTop.getLayoutParams().width = (int) (widthPixels * 50f / 100f);

        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // position is bounded by getItemCount, so mData is non-null here.
        DoorKey doorKey = mData.get(position);

        holder.tvHeading.setText(doorKey.title);

        holder.tvSubHeading.setVisibility(View.VISIBLE);
        // Subheading priority: the admin text first, then the name of the person who shared the
        // key, otherwise the line is hidden.
        if (doorKey.isAdmin) {
            holder.tvSubHeading.setText(R.string.you_admin_to_key);
        } else if (doorKey.person != null && doorKey.person.name != null) {
            Context context = holder.tvHeading.getContext();
            holder.tvSubHeading.setText(context.getString(R.string.shared_with_you_by, doorKey.person.name));
        } else {
            holder.tvSubHeading.setVisibility(View.GONE);
        }

        // The last-opened row shows only when both fields are non-null and non-empty.
        // getFormattedDate needs lastUsedOn to split into at least three whitespace-separated
        // parts.
        if (doorKey.lastUsedOn == null || doorKey.lastUsedBy == null ||
                doorKey.lastUsedOn.equalsIgnoreCase("") || doorKey.lastUsedBy.equalsIgnoreCase("")) {
            holder.tvLastOpened.setVisibility(View.GONE);
            holder.tvLastOpenedValue.setVisibility(View.GONE);
        } else {
            holder.tvLastOpenedValue.setVisibility(View.VISIBLE);
            holder.tvLastOpened.setVisibility(View.VISIBLE);
            Context context = holder.tvLastOpenedValue.getContext();
            holder.tvLastOpenedValue.setText(context.getString(R.string.last_user_by_format, getFormattedDate(doorKey.lastUsedOn), doorKey.lastUsedBy));

        }

        // The admin options group is hidden for every item.
        holder.gpAdminOptions.setVisibility(View.GONE);

        // A missing or empty authorizeTime is only logged, and binding goes on.
        if (doorKey.authorizeTime == null || doorKey.authorizeTime.size() == 0) {
            Crashlytics.log("AuthorizeTimes not available " + doorKey.authorizeTime);
        }
        // Any lockState other than these three leaves the lock views as they were last bound.
        switch (doorKey.lockState) {
            case ChangeDoorLockPasswordTask.LOCKED:
                holder.vgLock.setBackgroundResource(R.color.trp);
                holder.ivLock.setImageResource(R.drawable.lock_big);
                holder.ivLock.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(0);
                stopAnimation(holder.progressBar, doorKey);
                break;

            case ChangeDoorLockPasswordTask.UNLOCKING:
                holder.vgLock.setBackgroundResource(R.color.trp);
                // Written on every bind, so a rebind of an unlocking key restarts the ring from 0
                // to 100 over 3000 ms.
                doorKey.progressPercentage = 0;
                doorKey.progressDuration = 3000;
                updateAnimation(holder.progressBar, doorKey);
                break;

            case ChangeDoorLockPasswordTask.UNLOCKED:
                holder.vgLock.setBackgroundResource(R.drawable.bg_primary_gradient_r);
                holder.ivLock.setImageResource(R.drawable.unlock_big);
                holder.ivLock.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(0);
                doorKey.progressPercentage = 0;
                doorKey.progressDuration = 0;
                stopAnimation(holder.progressBar, doorKey);
                break;
        }

        // The check looks at every key, not only this one. It runs in whichever item is bound
        // first after onStateChanged.
        if (enableInteractionPending) {
            enableInteractionPending = false;
            enableInteraction(holder.vgLock.getContext());
        }

        // Stored last so that ViewHolder.onClick acts on the key now shown in this holder.
        holder.doorKey = doorKey;
    }

    /**
     * Reads the first token as yyyy-MM-dd and keeps the second and third tokens as they are. An
     * input of the form "yyyy-MM-dd hh:mm AM" becomes "<weekday>, <month> <dd>, <yyyy> at hh:mm
     * AM". Both formats use the default locale. A parse failure is only printed.
     */
    private String getFormattedDate(String data) {

        String[] time = data.split("\\s+");
        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date dateObj = null;
        try {
            dateObj = serverFormat.parse(time[0]);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat displayFormat = new SimpleDateFormat("EEEE, MMM dd, yyyy");
        String newDateStr = displayFormat.format(dateObj);

        return newDateStr + " at " + time[1] + " " + time[2];
    }

    /**
     * The animator lives in the ProgressBar's tag, so a later bind of the same view, even one
     * recycled for another key, can cancel it before starting a new one. The animator sets the
     * "progress" property from progressPercentage to 100 over progressDuration ms.
     */
    private void updateAnimation(final ProgressBar progressBar, DoorKey doorKey) {
        ObjectAnimator a = (ObjectAnimator) progressBar.getTag();
        if (a != null && a.isStarted() && a.isRunning()) {
            a.cancel();
        }

        a = ObjectAnimator.ofInt(progressBar, "progress", doorKey.progressPercentage, 100);
        progressBar.setTag(a);
        a.setDuration(doorKey.progressDuration);
        a.start();
    }

    /**
     * Cancels only an animator that is running. The callers set the progress to 0 just before
     * calling it.
     */
    private void stopAnimation(ProgressBar progressBar, DoorKey doorKey) {
        ObjectAnimator a = (ObjectAnimator) progressBar.getTag();
        if (a != null && a.isStarted() && a.isRunning()) {
            a.cancel();
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mData != null ? mData.size() : 0;
    }

    /**
     * Re-enables the activity only when every key is LOCKED, and an empty list counts as all
     * locked. A null context returns without doing anything. ViewHolder.onClick disables
     * interaction when an unlock starts.
     */
    private void enableInteraction(Context context) {
        if (context == null) {
            return;
        }
        boolean allLocked = true;
        for (DoorKey doorKey : mData) {
            if (doorKey.lockState != ChangeDoorLockPasswordTask.LOCKED) {
                allLocked = false;
                break;
            }
        }

        if (allLocked) {
            ((BaseActivity) Util.getActivity(context)).setInteractable(true);
        }
    }

    /**
     * Matches by id rather than by object identity. Returns -1 when mData is null or no key has
     * that id.
     */
    public int indexOfItem(DoorKey item) {
        if (mData != null) {
            for (int i = 0; i < mData.size(); i++) {
                if (mData.get(i).id.equals(item.id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The redraw is posted and the binds happen later, so setting the flag after
     * notifyDataSetChanged is still seen by the next onBindViewHolder.
     */
    @Override
    public void onStateChanged() {
        notifyDataSetChanged();
        enableInteractionPending = true;
    }

    /**
     * Progress reports are ignored. The ring is driven only by the animation started in
     * onBindViewHolder.
     */
    @Override
    public void onProgressChanged(String doorKeyID, int progressPercentage) {

    }

    @Override
    public void onStateChangedFailed(final Context context, final DoorKey doorKey, IotaConnectWifiTask.IotaFailure iotaFailure) {
        // Runs before the dialog is built. Interaction comes back only if every key is LOCKED at
        // this point.
        enableInteraction(context);

        boolean invalidCredential;
        final String buttonLabel;
        String message;

        // A bad authentication is an invalid credential; a failed connection or a message only
        // shows a toast
        switch (iotaFailure.reason) {
            case IotaConnectWifiTask.IotaFailure.ERROR_BAD_AUTH:
                invalidCredential = true;
                break;

            case IotaConnectWifiTask.IotaFailure.ERROR_UNABLE_TO_CONNECT:
            case IotaConnectWifiTask.IotaFailure.ERROR_MESSAGE:
                // Uses the failure's own message when there is one, otherwise a generic string. It
                // returns early, so no dialog is built.
                Toast.makeText(context, (iotaFailure.message != null) ? iotaFailure.message : context.getString(R.string.unable_to_connect_lock), Toast.LENGTH_LONG).show();
                notifyDataSetChanged();
                return;

            // Any other reason is treated as a Wi-Fi problem. The dialog asks the user to remove
            // the saved SSID and offers the Wi-Fi settings.
            default:
                invalidCredential = false;
        }

        SpannableString messageSpan = null;
        // Bad authentication gives two dialogs. For an admin, the message includes the "contactUs"
        // app setting with phone numbers linkified, and the button opens the key editor. For
        // anyone else, the button reports the key error.
        if (invalidCredential) {
            if (doorKey.isAdmin) {
                message = context.getString(R.string.invalid_credential_admin,
                        new AppSettingRepository(Util.getActivity(context).getApplication()).getAppSettingsValue("contactUs"));
                messageSpan = new SpannableString(message);
                Linkify.addLinks(messageSpan, Linkify.PHONE_NUMBERS);
                buttonLabel = context.getString(R.string.edit_key);
            } else {
                message = context.getString(R.string.invalid_credential);
                buttonLabel = context.getString(R.string.report);
            }
        } else {
            message = context.getString(R.string.please_remove_ssid, doorKey.ssid);
            buttonLabel = context.getString(R.string.open_wifi_settings);
        }

        // The positive listener is null here and is replaced in onShow. Dismissing is then up to
        // that listener, so the report branch can leave the dialog open when offline.
        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setMessage(messageSpan != null ? messageSpan : message)
                .setCancelable(false)
                .setPositiveButton(buttonLabel, null)
                .setNegativeButton(R.string.close, (dialogInterface, i) -> {

                })
                .create();

        // An effectively final copy that the button lambda can capture.
        boolean finalInvalidCredential = invalidCredential;
        // Dialog buttons exist only once the dialog is shown, so the click listener is attached in
        // the show listener.
        alertDialog.setOnShowListener(dialog -> alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    if (finalInvalidCredential) {
                        if (doorKey.isAdmin) {
                            Intent intent = new Intent(context, AddKeyActivity.class);
                            intent.putExtra("door_key_id", doorKey.id);
                            context.startActivity(intent);
                            dialog.dismiss();
                        } else {
                            if (Util.isNetworkConnected(context)) {
                                // The progress dialog is tied to the call by DialogUtil. The
                                // request posts the key id under "key_id", and the alert closes at
                                // once while the call runs.
                                Dialog d = DialogUtil.showProgressDialog(Util.getActivity(context));
                                ApiInterface apiService = WebService.getInstance().getApiInstance();
                                HashMap<String, String> hm = new HashMap<>();
                                hm.put("key_id", doorKey.id);
                                Call<DnResponse> call = apiService.postNotifyKeyError(hm);
                                DialogUtil.attachCallWithDialog(call, d);
                                call.enqueue(getCallback(d));
                                dialog.dismiss();
                            } else {
                                Toast.makeText(Util.getActivity(context), context.getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        context.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                        dialog.dismiss();
                    }
                }));

        alertDialog.show();

        // The message view can only be found after show. LinkMovementMethod makes the linkified
        // phone numbers tappable, and it is set only when a span was built.
        TextView textView = alertDialog.findViewById(android.R.id.message);
        if (textView != null && messageSpan != null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // Redraws so the failed key is bound again with whatever state it now has.
        notifyDataSetChanged();
    }

    /**
     * CallbackDialog, which receives the progress dialog d, does all the handling. The overrides
     * only call super.
     */
    public Callback<DnResponse> getCallback(Dialog d) {
        return new CallbackDialog<DnResponse>(d) {
            @Override
            public void onResponse(Call<DnResponse> call, Response<DnResponse> response) {
                super.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<DnResponse> call, Throwable t) {
                super.onFailure(call, t);

                if (call.isCanceled()) {

                }
            }
        };
    }

    /**
     * Overload without notification detail, so tvPnDetail is hidden.
     */
    public static void showLockDialog(Context context, DoorKey doorKey) {
        showLockDialog(context, doorKey, null);
    }
    /**
     * Passes on the result of the activity's check unchanged.
     */
    public final static boolean checkLocation() {
        if (mainActivity.checkLocationStateAndEnableLocation() == true) {
            return true;
        } else {
            return false;
        }

    }
    /**
     * The layout is chosen by time type. A full-day or single-slot key gets door_key_info, and any
     * other key gets door_key_info_full_day. On Lollipop and later the status bar is coloured with
     * colorPrimaryDark.
     */
    public static void showLockDialog(final Context context, final DoorKey doorKey, String pnDetail) {
        final Dialog dialog = new Dialog(context, R.style.AppTheme_Info_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            dialog.getWindow().setStatusBarColor(context.getResources().getColor(R.color.colorPrimaryDark));
        }

        // Element 0 is a TimeUtil time-type constant. For TIME_TYPE_SINGLE, element 1 is read as
        // the TimeSlot to show.
        Object[] timeType = TimeUtil.getTimeType(doorKey.authorizeTime);
        int layout;
        final boolean singleDay = timeType[0].equals(TimeUtil.TIME_TYPE_FULL_DAY) || timeType[0].equals(TimeUtil.TIME_TYPE_SINGLE);

        if (singleDay) {
            layout = R.layout.door_key_info;
        } else {
            layout = R.layout.door_key_info_full_day;
        }

        dialog.setContentView(layout);

        dialog.setCancelable(false);
        // Touches outside dismiss the dialog. The click listener on vgParent in updateDialog also
        // dismisses it.
        dialog.setCanceledOnTouchOutside(true);

        // A copy of the window attributes with both sizes set to MATCH_PARENT. It is applied only
        // after show and the view setup, so the dialog fills the screen.
        WindowManager.LayoutParams matchParent = new WindowManager.LayoutParams();
        matchParent.copyFrom(dialog.getWindow().getAttributes());
        matchParent.width = WindowManager.LayoutParams.MATCH_PARENT;
        matchParent.height = WindowManager.LayoutParams.MATCH_PARENT;

        dialog.show();
        updateDialog(dialog, doorKey, pnDetail, timeType);

        dialog.getWindow().setAttributes(matchParent);
    }

    /**
     * Fills a shown dialog from doorKey. doorKey.person must be non-null, and timeType must come
     * from TimeUtil.getTimeType for this key.
     */
    private static void updateDialog(final Dialog dialog, final DoorKey doorKey, String pnDetail, Object[] timeType) {
        Context context = dialog.getContext();

        TextView tvName = dialog.findViewById(R.id.tvName);
        TextView tvPnDetail = dialog.findViewById(R.id.tvPnDetail);
        TextView tvExpiry = dialog.findViewById(R.id.tvExpiry);
        TextView tvTime = dialog.findViewById(R.id.tvTime);
        TextView tvExpired = dialog.findViewById(R.id.tvExpired);
        ViewGroup vgParent = dialog.findViewById(R.id.vgParent);
        ViewGroup vgDaysAndTime = dialog.findViewById(R.id.vgDaysAndTime);

        if (pnDetail == null || pnDetail.equals("")) {
            tvPnDetail.setVisibility(View.GONE);
        } else {
            tvPnDetail.setVisibility(View.VISIBLE);
            tvPnDetail.setText(pnDetail);
        }

        final Group gExpiredGoneViews = dialog.findViewById(R.id.gExpiredGoneViews);
        final Group gExpiredVisibleViews = dialog.findViewById(R.id.gExpiredVisibleViews);

        Resources resources = context.getResources();
        // Reads the height of the system navigation bar. Bottom padding is added only when the
        // device has neither a hardware menu key nor a hardware back key. With a 126 px bar,
        // vgParent gets 126 px of bottom padding so its content stays above the on-screen buttons.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int height = 0;

        if (resourceId > 0) {
            height = resources.getDimensionPixelSize(resourceId);
        }

        if (height > 0) {
            boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

            if (!hasMenuKey && !hasBackKey) {
                    vgParent.setPadding(vgParent.getPaddingLeft(), vgParent.getPaddingTop(), vgParent.getPaddingRight(), height);

            }
        }

        vgParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tvName.setText(doorKey.person.name);
        Date expiry = null;

        // This exact expiry string is shown as "never". Expiry is set one month ahead so the
        // expired check below passes.
        if (doorKey.person.expiry != null && doorKey.person.expiry.equals("0000-00-00 00:00:01")) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MONTH, 1);
            expiry = cal.getTime();
            tvExpiry.setText(context.getString(R.string.never));
        } else {
            // On a parse failure the raw string goes to Crashlytics and expiry stays null, which
            // the check below counts as expired.
            try {
                expiry = TimeUtil.fromServerTime(doorKey.person.expiry);
                tvExpiry.setText(dateFormat.format(expiry));
            } catch (ParseException e) {
                Crashlytics.logException(new Exception(doorKey.person.expiry, e));
                tvExpiry.setText("");
            }
        }

        // Compares against today's midnight, so a key expiring at any time today still counts as
        // valid. For example, an expiry at 08:00 today is after midnight and not expired, while
        // 23:00 yesterday is expired.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        boolean isExpired = expiry == null || calendar.getTimeInMillis() > expiry.getTime();

        // Expired takes priority over inactive, and the time views show only for an active,
        // unexpired key.
        if (isExpired) {
            gExpiredVisibleViews.setVisibility(View.VISIBLE);
            gExpiredGoneViews.setVisibility(View.GONE);
            tvExpired.setText(context.getString(R.string.key_expired));


        } else if (!doorKey.person.isActive) {
            gExpiredVisibleViews.setVisibility(View.VISIBLE);
            gExpiredGoneViews.setVisibility(View.GONE);
            tvExpired.setText(context.getString(R.string.in_active));
        } else {
            gExpiredVisibleViews.setVisibility(View.GONE);
            gExpiredGoneViews.setVisibility(View.VISIBLE);

            // Same test as in showLockDialog, so it matches the layout chosen there.
            boolean singleDay = timeType[0].equals(TimeUtil.TIME_TYPE_FULL_DAY) || timeType[0].equals(TimeUtil.TIME_TYPE_SINGLE);
            // Summary line: "full day", a single slot's start and end times, empty text for
            // several slots (the day rows carry the detail), otherwise "not allowed".
            if (timeType[0].equals(TimeUtil.TIME_TYPE_FULL_DAY)) {
                tvTime.setText(context.getString(R.string.full_day));

            } else if (timeType[0].equals(TimeUtil.TIME_TYPE_SINGLE) && timeType[1] != null) {
                tvTime.setText(context.getString(R.string.time_interval_to, ((TimeSlot) timeType[1]).getStartTime(),
                        ((TimeSlot) timeType[1]).getEndTime()));
            } else if (timeType[0].equals(TimeUtil.TIME_TYPE_MULTIPLE)) {
                tvTime.setText("");
            } else {
                tvTime.setText(context.getString(R.string.not_allowed));
            }

            LayoutInflater inflater = LayoutInflater.from(context);
            // Seven rows, one for each entry of days_initials. Each starts disabled and "not
            // allowed". removeAllViews clears earlier rows so a rebuild does not stack them.
            DayTime[] dayTimes = new DayTime[7];

            vgDaysAndTime.removeAllViews();

            String[] daysInitials = context.getResources().getStringArray(R.array.days_initials);
            for (int i = 0; i < dayTimes.length; i++) {
                View view = inflater.inflate(R.layout.door_key_info_time_item, null);
                vgDaysAndTime.addView(view);
                dayTimes[i] = new DayTime(view);

                dayTimes[i].tvTime.setText("");
                dayTimes[i].tvDay.setEnabled(false);
                dayTimes[i].tvDay.setText(daysInitials[i]);
                dayTimes[i].tvTime.setText(context.getString(R.string.not_allowed));
                // Single-day layouts hide each row's time strip. Every row after the first gets a
                // left margin of 4 × Util.pixel(context) so the initials sit in a line.
                if (singleDay) {
                    dayTimes[i].svTime.setVisibility(View.GONE);
                    if (i > 0) {
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) dayTimes[i].tvDay.getLayoutParams();
                        layoutParams.leftMargin = Util.pixel(context) * 4;
                        dayTimes[i].tvDay.setLayoutParams(layoutParams);
                    }
                } else {
                    dayTimes[i].svTime.setVisibility(View.VISIBLE);
                }
            }

            // Each key in authorizeTime enables one row. getDayIndex is treated as 1-based, so 1
            // maps to row 0, and results of 0 or less are skipped. Per-day text is written only
            // for the multi-day layout.
            for (String key : doorKey.authorizeTime.keySet()) {
                DaySlot daySlot = doorKey.authorizeTime.get(key);
                int dayIndex = TimeUtil.getDayIndex(key);
                if (dayIndex > 0) {
                    dayIndex--;
                    DayTime dayTime = dayTimes[dayIndex];
                    dayTime.tvDay.setEnabled(true);
                    if (!singleDay) {
                        String text = "";

                        if (daySlot.isFullDay()) {
                            text = context.getString(R.string.full_day);

                        } else if (daySlot.getTimeSlots() != null && daySlot.getTimeSlots().size() > 0) {
                            List<TimeSlot> slotList = daySlot.getTimeSlots();
                            for (TimeSlot slot : slotList) {
                                // The first slot is written without a separator and later ones are
                                // joined with ", ". Two slots give "<slot 1>, <slot 2>".
                                if (text.equals("")) {
                                    text = context.getString(R.string.time_interval_to, slot.getStartTime(), slot.getEndTime());
                                } else {
                                    text += ", " + context.getString(R.string.time_interval_to, slot.getStartTime(), slot.getEndTime());
                                }
                            }
                        } else {
                            text = context.getString(R.string.not_allowed);
                        }

                        dayTime.tvTime.setText(text);
                    }
                }
            }

        }
    }

    /**
     * Views of one inflated weekday row in the info dialog.
     */
    public static class DayTime {
        TextView tvDay;
        TextView tvTime;
        HorizontalScrollView svTime;

        DayTime(View view) {
            tvDay = view.findViewById(R.id.tvDay);
            tvTime = view.findViewById(R.id.tvTime);
            svTime = view.findViewById(R.id.svTime);
        }
    }

    /**
     * Holds one card's views and the key last bound to it. Clicks on the lock and info icons are
     * handled here.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CardView cvLock;
        private ViewGroup vgLock;
        private TextView tvHeading;

        public View getIvLock() {
            return ivLock;
        }

        private TextView tvLastOpened;
        private TextView tvLastOpenedValue;
        private TextView tvSubHeading;
        private ViewGroup vgTop;
        private ViewGroup vgBottom;
        private Group gpAdminOptions;
        private ImageView ivLock;
        private ImageView ivInfo;
        private ProgressBar progressBar;

        /**
         * A weak reference, so the holder does not keep the adapter alive. The adapter is the
         * delegate given to unlock tasks.
         */
        private WeakReference<DoorKeysAdapter> doorKeysAdapterWeakReference;
        private DoorKey doorKey;

        private ViewHolder(View view, DoorKeysAdapter adapter) {
            super(view);
            this.doorKeysAdapterWeakReference = new WeakReference<>(adapter);

            tvHeading = view.findViewById(R.id.tvHeading);
            tvLastOpened = view.findViewById(R.id.tvLastOpened);
            tvLastOpenedValue = view.findViewById(R.id.tvLastOpenedValue);
            tvSubHeading = view.findViewById(R.id.tvSubHeading);
            gpAdminOptions = view.findViewById(R.id.gpAdminOptions);
            vgTop = view.findViewById(R.id.vgTop);
            vgBottom = view.findViewById(R.id.vgBottom);
            cvLock = view.findViewById(R.id.cvLock);
            vgLock = view.findViewById(R.id.vgLock);
            ivLock = view.findViewById(R.id.ivLock);
            progressBar = view.findViewById(R.id.progressBar);
            ivInfo = view.findViewById(R.id.ivInfo);

            // Both icons share onClick, which tells them apart by view id.
            ivLock.setOnClickListener(this);
            ivInfo.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // Taps on the lock while unlocking or unlocked just show a toast.
            switch (v.getId()) {
                case R.id.ivInfo:
                    showLockDialog(v.getContext(), doorKey);
                    break;

                case R.id.ivLock:

                    switch (doorKey.lockState) {
                        case ChangeDoorLockPasswordTask.LOCKED:
                            // Unlocking needs location enabled. It uses the activity held in the
                            // static mainActivity, so an adapter must have been constructed first.
                            if (!checkLocation()) {
                                Toast.makeText(v.getContext(), v.getContext().getString(R.string.em_location_permission_required_open_lock), Toast.LENGTH_LONG).show();

                                return;
                            }


                            // The state is set to UNLOCKING and the list redrawn before the task
                            // starts, so the progress ring starts right away.
                            doorKey.lockState = ChangeDoorLockPasswordTask.UNLOCKING;
                            this.doorKeysAdapterWeakReference.get().notifyDataSetChanged();
                            // A bssid of "BLE" selects the Bluetooth task, and any other value
                            // selects UnLockDoorTask. Both report back to this adapter as their
                            // delegate.
                            if(doorKey.getBssid().equals("BLE")){

                                BluetoothTaskAsfandyar task = new BluetoothTaskAsfandyar(v.getContext(),mainActivity, this.doorKey);
                                task.setDelegate(this.doorKeysAdapterWeakReference.get());
                                task.execute();

                            }else{
                                UnLockDoorTask task = new UnLockDoorTask(v.getContext(),  this.doorKey);
                                task.setDelegate(this.doorKeysAdapterWeakReference.get());
                                task.execute();

                            }

                            ((BaseActivity) Util.getActivity(v.getContext())).setInteractable(false);
                            break;

                        case ChangeDoorLockPasswordTask.UNLOCKING:
                            Toast.makeText(v.getContext(), v.getContext().getString(R.string.door_unlocking), Toast.LENGTH_LONG).show();
                            break;

                        case ChangeDoorLockPasswordTask.UNLOCKED:
                            Toast.makeText(v.getContext(), v.getContext().getString(R.string.door_unlocked), Toast.LENGTH_LONG).show();
                            break;
                    }

                    break;
            }
        }
    }


    /**
     * Round-robin counter for getNextAuthTime, cycling through the totalAuth sample sets.
     */
    private int totalAuth = 4;
    private int currentAuth = 0;

    /**
     * Successive calls return sets 0, 1, 2, 3, 0 and so on, because currentAuth is taken modulo 4
     * before it is incremented.
     */
    private List<AuthorizeTime> getNextAuthTime(Context context) {
        return tempData(context, (currentAuth++) % totalAuth);
    }

    /**
     * Builds fixed AuthorizeTime lists. Case 0 is full day all week, case 1 is a fixed time window
     * all week, case 2 is that window on listed days, and case 3 mixes full-day and windowed
     * entries for overlapping day lists.
     */
    private List<AuthorizeTime> tempData(Context context, int position) {
        switch (position) {
            case 0:
                List<AuthorizeTime> list0 = new ArrayList<>();
                AuthorizeTime at = new AuthorizeTime();
                at.isFullDay = true;
                at.isFullWeek = true;
                list0.add(at);
                return list0;

            case 1:
                List<AuthorizeTime> list1 = new ArrayList<>();
                at = new AuthorizeTime();
                at.isFullDay = false;
                at.isFullWeek = true;
                at.startTime = "9:00 AM";
                at.endTime = "6:00 AM";
                list1.add(at);
                return list1;

            case 2:
                List<AuthorizeTime> list2 = new ArrayList<>();
                at = new AuthorizeTime();
                at.isFullDay = false;
                at.isFullWeek = false;
                at.startTime = "9:00 AM";
                at.endTime = "6:00 AM";
                at.daysOfWeek = "1,2,4,6";
                list2.add(at);
                return list2;

            case 3:
                List<AuthorizeTime> list3 = new ArrayList<>();
                at = new AuthorizeTime();
                at.isFullDay = true;
                at.isFullWeek = false;
                at.startTime = "";
                at.endTime = "";
                at.daysOfWeek = "1,2,4,6";
                list3.add(at);

                at = new AuthorizeTime();
                at.isFullDay = true;
                at.isFullWeek = false;
                at.startTime = "";
                at.endTime = "";
                at.daysOfWeek = "2,3";
                list3.add(at);

                at = new AuthorizeTime();
                at.isFullDay = false;
                at.isFullWeek = false;
                at.startTime = "6:00 AM";
                at.endTime = "5:00 PM";
                at.daysOfWeek = "2,3";
                list3.add(at);

                at = new AuthorizeTime();
                at.isFullDay = false;
                at.isFullWeek = false;
                at.startTime = "6:00 PM";
                at.endTime = "8:00 PM";
                at.daysOfWeek = "2,3";
                list3.add(at);

                return list3;

            default:
                // Any position outside 0 to 3 shows the number as a toast and returns null.
                Toast.makeText(context, "" + position, Toast.LENGTH_SHORT).show();
                return null;
        }
    }
}

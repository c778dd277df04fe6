/*
 * Binds KeyUsage rows to cards that show the usage time as a date and as a 12-hour clock time,
 * with an optional trailing loading row. The isLoading flag adds that extra position: getItemCount
 * counts it, onBindViewHolder draws a spinner for it and isEmpty leaves it out. setLoadingState
 * doesn't notify, so callers follow it with notifyDataSetChanged. In combine mode each row shows
 * its username, and a tap opens HistoryDetailActivity for that row's key and user.
 */
package pk.calratra.doorninja;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
    /**
     * Null until the first setKeyUsages or addKeyUsages call.
     */
    private List<KeyUsage> mData;
    /**
     * English is fixed so day and month names don't follow the device locale; the time format
     * gives hours 01 to 12 with an AM/PM marker.
     */
    private DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM, yyyy", Locale.ENGLISH);
    private DateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
    private boolean isCombineHistory, isLoading;
    private String breadcrumb;

    public HistoryAdapter(boolean isCombineHistory, String breadcrumb) {
        this.isCombineHistory = isCombineHistory;
        this.breadcrumb = breadcrumb;
    }

    public void setKeyUsages(List<KeyUsage> data) {
        // The caller's list is kept by reference, so later addKeyUsages calls append into that
        // same list.
        mData = data;
        notifyDataSetChanged();
    }

    public void addKeyUsages(List<KeyUsage> data, boolean loading) {
        isLoading = loading;
        // Needed when no local rows were set first, as in server-only history.
        if (mData == null) {
            mData = new ArrayList<>();
        }
        mData.addAll(data);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // One layout serves every row, and each holder gets the combine flag and breadcrumb when
        // it is created.
        return new ViewHolder(inflater.inflate(R.layout.key_usage, parent, false), isCombineHistory, breadcrumb);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The loading row is the position one past the last real row. Example: 3 rows while
        // loading gives a count of 4, and position 3 shows the spinner; with null or empty data,
        // position 0 is the spinner.
        if (isLoading && (mData == null || mData.size() == 0 || position == mData.size())) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.cardView.setVisibility(View.GONE);
            // Cleared so a tap on a recycled holder that now shows the spinner does nothing.
            holder.keyUsage = null;
        } else {
            KeyUsage keyUsage = mData.get(position);

            holder.progressBar.setVisibility(View.GONE);
            holder.cardView.setVisibility(View.VISIBLE);

            if (isCombineHistory) {
                holder.tvTitle.setText(keyUsage.username);
            }
            try {
                // The server time string is parsed separately for the date and the time, each in
                // its own try block.
                holder.tvDate.setText(dateFormat.format(TimeUtil.fromServerTime(keyUsage.time)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            try {
                holder.tvTime.setText(timeFormat.format(TimeUtil.fromServerTime(keyUsage.time)));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Kept for onClick to build the detail intent.
            holder.keyUsage = keyUsage;
        }
    }

    public void setLoadingState(boolean loading) {
        isLoading = loading;
    }

    @Override
    public int getItemCount() {
        if (isLoading) {
            // With null data the count is still 1, so the spinner shows before any rows exist.
            return mData == null ? 1 : mData.size() + 1;
        } else {
            return mData == null ? 0 : mData.size();
        }
    }

    // True when the adapter holds no real items (the loading row is not counted)
    public boolean isEmpty() {
        // Example: loading with 0 rows gives 1 - 1 = 0, so the list counts as empty.
        return getItemCount() - (isLoading ? 1 : 0) == 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CardView cardView;
        private TextView tvTitle, tvDate, tvTime;
        private Group gCombineHistoryFields;
        private KeyUsage keyUsage;
        private ProgressBar progressBar;
        private String breadcrumb;

        private ViewHolder(View itemView, boolean isCombineHistory, String breadcrumb) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvTime = itemView.findViewById(R.id.tvTime);
            gCombineHistoryFields = itemView.findViewById(R.id.gCombineHistoryFields);
            progressBar = itemView.findViewById(R.id.progressBar);
            // The click listener is attached only in combine mode, so rows in single-person
            // history don't open anything.
            if (isCombineHistory) {
                gCombineHistoryFields.setVisibility(View.VISIBLE);
                itemView.setOnClickListener(this);
            } else {
                gCombineHistoryFields.setVisibility(View.GONE);
            }
            this.breadcrumb = breadcrumb;
        }

        @Override
        public void onClick(View view) {
            // The loading row has no key usage to open.
            if (keyUsage == null) {
                return;
            }
            Intent intent = new Intent(view.getContext(), HistoryDetailActivity.class);
            // The detail breadcrumb is built from the row's username and this list's breadcrumb.
            intent.putExtra("breadcrumb", Util.breadcrumb(keyUsage.username, breadcrumb));
            intent.putExtra(HistoryActivity.DOOR_KEY_ID, keyUsage.key_id);
            // The row's user id is sent as the person, so the detail screen filters to that user
            // unless the id is empty.
            intent.putExtra(HistoryActivity.PERSON_ID, keyUsage.user_id);
            view.getContext().startActivity(intent);
        }
    }
}

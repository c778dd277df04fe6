/*
 * Shows a paged list of key-usage records, each row giving the record's date and time. Callers
 * either replace the list with setKeyUsages or append pages with addKeyUsages. The isLoading flag
 * adds one extra row after the data; getItemCount and onBindViewHolder both rely on that row to
 * show a progress bar in place of a record. isEmpty leaves that row out when counting.
 */
package pk.calratra.doorninja;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HistoryDetailAdapter extends RecyclerView.Adapter<HistoryDetailAdapter.ViewHolder> {

    private List<KeyUsage> mData;
    /**
     * Both formatters are shared by every row and use the English locale whatever the device
     * locale, so day and month names always come out in English. Each row parses its time string
     * twice, once per formatter.
     */
    private DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM, yyyy", Locale.ENGLISH);
    private DateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
    private boolean isLoading;
    private boolean isCombineHistory;
    private String breadcrumb;

    public HistoryDetailAdapter(boolean isCombineHistory, String breadcrumb) {
        this.isCombineHistory = isCombineHistory;
        this.breadcrumb = breadcrumb;
    }

    public void setKeyUsages(List<KeyUsage> data) {
        this.mData = data;
        notifyDataSetChanged();
    }

    /**
     * isLoadMore becomes the new loading state, so passing true keeps the progress row after the
     * appended page. The list is created on first use, so this works before any setKeyUsages call.
     */
    public void addKeyUsages(List<KeyUsage> data, boolean isLoadMore) {
        this.isLoading = isLoadMore;
        if (mData == null) this.mData = new ArrayList<>();
        mData.addAll(data);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.history_detail_item, parent, false),isCombineHistory,breadcrumb);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // the extra row at the end shows the loading indicator
        if (isLoading && (mData == null || mData.size() == 0||position == mData.size())) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.parentLayout.setVisibility(View.GONE);
            return;
        }
        // A record whose time fails to parse keeps the date or time text the recycled holder
        // showed before, because the catch blocks only log.
        KeyUsage k = mData.get(position);

        holder.progressBar.setVisibility(View.GONE);
        holder.parentLayout.setVisibility(View.VISIBLE);

        try {
            holder.tvDate.setText(dateFormat.format(TimeUtil.fromServerTime(k.time)));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            holder.tvTime.setText(timeFormat.format(TimeUtil.fromServerTime(k.time)));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        holder.keyUsage = k;
    }


    /**
     * This sets the flag without notifying, so the list shows the change only on a later notify
     * call.
     */
    public void setLoadingState(boolean loading) {
        this.isLoading = loading;
    }

    @Override
    public int getItemCount() {
        // With 5 records and loading on, the count is 6, and position 5 becomes the progress row.
        if(isLoading) {
            return mData == null ? 1 : mData.size() + 1;
        }
        else return mData == null ? 0 : mData.size();
    }

    public boolean isEmpty() {
        // Subtracting the progress row makes 5 records give 6 - 1 = 5, not empty, and no records
        // while loading give 1 - 1 = 0, empty.
        return (getItemCount() - (isLoading ? 1 : 0)) == 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView tvDate, tvTime;
        private KeyUsage keyUsage;
        private LinearLayout parentLayout;
        private String breadcrumb;
        private ProgressBar progressBar;

        /**
         * The holder keeps the breadcrumb given to the adapter's constructor. Its views are looked
         * up once here and reused on every rebind.
         */
        private ViewHolder(View v, boolean isCombineHistory, String breadcrumb) {
            super(v);

            tvDate = v.findViewById(R.id.tvDate);
            tvTime = v.findViewById(R.id.tvTime);
            parentLayout = v.findViewById(R.id.parentLayout);
            progressBar = v.findViewById(R.id.progressBar);
            this.breadcrumb = breadcrumb;

        }

        @Override
        public void onClick(View v) {
        }
    }
}

/*
 * Lists authorized time slots in a RecyclerView, with one footer row always placed last. Item rows
 * show a slot's hours and days and offer edit and delete. Edit opens AddTimeActivity for a result
 * with the slot and its index; delete removes the slot from the list. The footer holds the
 * add-time and save or invite buttons and forwards their clicks to a listener the adapter holds
 * only weakly. Item holders share the adapter's list object, so a delete in a holder changes the
 * adapter's data directly.
 */
package pk.calratra.doorninja;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Item rows use 0, the value RecyclerView's default getItemViewType returns, so only the
     * footer needs an explicit type.
     */
    private final int VIEW_TYPE_TIME = 0;
    private final int VIEW_TYPE_FOOTER = 1;
    private List<AuthorizeTime> mData;
    /**
     * Only a weak reference is kept, so the caller must hold the listener itself. Once it is
     * collected, footer clicks do nothing.
     */
    private WeakReference<View.OnClickListener> footerClickListenerWr;
    private boolean isLoading;
    private String breadcrumb;
    /**
     * Chooses the footer button label: true shows save, false shows invite.
     */
    private boolean isSave = true;



    public TimeAdapter(final String breadcrumb, final View.OnClickListener footerClickListener) {
        super();
        this.breadcrumb = breadcrumb;
        footerClickListenerWr = new WeakReference<>(footerClickListener);
    }

    /**
     * Replaces the list reference. Holders pick up the new list when they are next bound.
     */
    public void setAuthorizeTimes(List<AuthorizeTime> data) {
        mData = data;
        notifyDataSetChanged();
    }

    /**
     * Appends to the current list, creating it first if needed. A null batch adds nothing and
     * skips the refresh, but the loading state is still stored.
     */
    public void addAuthorizeTimes(List<AuthorizeTime> authorizeTimes, boolean isLoading) {
        this.isLoading = isLoading;
        if (mData == null) {
            mData = new ArrayList<>();
        }
        if (authorizeTimes != null) {
            mData.addAll(authorizeTimes);
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType != VIEW_TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_person_time, parent, false);
            ViewHolder viewHolder = new ViewHolder(view, this);
            viewHolder.breadcrumb = breadcrumb;
            // The holder keeps the list and breadcrumb so its click handler can read the slot and
            // build the editor's breadcrumb without reaching back into the adapter.
            viewHolder.mData = mData;
            return viewHolder;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_person_footer_item, parent, false);
            FooterViewHolder footerViewHolder = new FooterViewHolder(view);
            footerViewHolder.footerClickListenerWr = footerClickListenerWr;
            return footerViewHolder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        int viewType = viewHolder.getItemViewType();
        if (viewType == VIEW_TYPE_FOOTER) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) viewHolder;
            if(isSave){
                // The label is set on every bind because setSaveButton and setInviteButton only
                // flip the flag and rebind.
                footerViewHolder.btnSave.setText(footerViewHolder.btnSave.getContext().getString(R.string.save));
            }else {
                footerViewHolder.btnSave.setText(footerViewHolder.btnSave.getContext().getString(R.string.invite));
            }
            // hide the add button once 12 time slots exist
            footerViewHolder.btnAddTime.setVisibility(mData !=null && mData.size() == 12 ? View.GONE :View.VISIBLE );
        } else {
            ViewHolder holder = (ViewHolder) viewHolder;
            // Refreshed here because setAuthorizeTimes may have replaced the list after this
            // holder was created.
            holder.mData = mData;
            AuthorizeTime authorizeTime = mData.get(position);
            if (authorizeTime.isFullDay) {
                holder.tvHeading.setText(holder.tvHeading.getContext().getString(R.string.full_day));
            } else {
                // Partial-day slots show their start and end as stored, for example "09:00 -
                // 17:00" for those two values.
                holder.tvHeading.setText(String.format("%s - %s", authorizeTime.startTime, authorizeTime.endTime));
            }

            if (authorizeTime.isFullWeek) {
                holder.tvWeekDays.setText(holder.tvHeading.getContext().getString(R.string.every_day));
            } else {
                Context context = holder.tvWeekDays.getContext();
                String[] daysArray = context.getResources().getStringArray(R.array.days_initials);
                String everyDay = context.getString(R.string.every_day);
                // When the slot is not the full week, its days are turned into per-day flags and
                // rendered with the day initials. TimeUtil also receives the every-day text.
                boolean[] daysOfWeek = TimeUtil.selectedDaysToBoolean(authorizeTime.daysOfWeek);
                holder.tvWeekDays.setText(TimeUtil.booleanToSelectedDaysString(daysArray, everyDay, daysOfWeek));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is the last position. With three slots the count is 4: rows 0 to 2 are slots
        // and row 3 is the footer.
        if (position == getItemCount() - 1) {
            return VIEW_TYPE_FOOTER;
        }
        return super.getItemViewType(position);
    }

    /**
     * With a null or empty list the count is 1, so only the footer row exists.
     */
    @Override
    public int getItemCount() {
        // one extra row for the footer
        return  (mData != null ? mData.size() : 0)  + 1 ;
    }

    /**
     * Both methods change only the footer label and redraw the whole list to apply it.
     */
    public void setSaveButton() {
        isSave = true;
        notifyDataSetChanged();
    }  public void setInviteButton() {
        isSave = false;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Weak so that a holder does not keep a discarded adapter alive. Delete checks it before
         * changing data.
         */
        private final WeakReference<TimeAdapter> adapterWr;
        private List<AuthorizeTime> mData;
        private String breadcrumb;
        private TextView tvHeading;
        private TextView tvWeekDays;
        private ImageView ivEdit;
        private ImageView ivDelete;

        private ViewHolder(View view, TimeAdapter adapter) {
            super(view);
            adapterWr = new WeakReference<>(adapter);
            tvHeading = view.findViewById(R.id.tvHeading);
            tvWeekDays = view.findViewById(R.id.tvWeekDays);
            ivEdit = view.findViewById(R.id.ivEdit);
            ivDelete = view.findViewById(R.id.ivDelete);
            ivEdit.setOnClickListener(this);
            ivDelete.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.ivEdit:
                    Activity activity = Util.getActivity(v.getContext());
                    Intent intent = new Intent(activity, AddTimeActivity.class);

                    intent.putExtra("breadcrumb", Util.breadcrumb(breadcrumb, activity.getTitle()));
                    // The slot and its current position go to the editor with RC_ADD_TIME, so
                    // the result can be written back to the same index.
                    intent.putExtra("authorize_time", mData.get(getAdapterPosition()));
                    intent.putExtra("authorize_time_position", getAdapterPosition());
                    activity.startActivityForResult(intent, AddPersonActivity.RC_ADD_TIME);
                    break;

                case R.id.ivDelete:
                    TimeAdapter adapter = adapterWr.get();
                    // Removal needs a live adapter to refresh and a valid position. NO_POSITION
                    // means the row is being removed or is not yet laid out.
                    if (adapter != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        mData.remove(getAdapterPosition());
                        // A full refresh also rebinds the footer, so the add button shows again
                        // when the count drops from 12 to 11.
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }

    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
        private Button btnAddTime;
        private Button btnSave;
        /**
         * Set by the adapter right after construction in onCreateViewHolder, so it is null only
         * before that method returns.
         */
        WeakReference<View.OnClickListener> footerClickListenerWr;


        FooterViewHolder(View itemView) {
            super(itemView);
            btnAddTime = itemView.findViewById(R.id.btnAddTime);
            btnSave = itemView.findViewById(R.id.btnSave);

            btnAddTime.setOnClickListener(this);
            btnSave.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            // Both footer buttons reach the same listener, which tells them apart by the clicked
            // view.
            if (footerClickListenerWr != null) {
                View.OnClickListener clickListener = footerClickListenerWr.get();
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        }
    }
}

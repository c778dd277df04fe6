/*
 * Lists door keys and reports a tapped key to a listener that is held only weakly. setDoorKeys
 * merges each new list with the keys held in loadingStateChanged. For a tracked key, the existing
 * object is updated in place and takes its slot in the new list. A data observer then drops any
 * tracked key whose lockState has reached LOCKED after each full-data change. Both the merge and
 * the removal lock on the class object, so they don't interleave.
 */
package pk.calratra.doorninja;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class KeyChainAdapter extends RecyclerView.Adapter<KeyChainAdapter.ViewHolder> {

    private List<DoorKey> mData;
    private WeakReference<IDoorKeySelected> iDoorKeySelectedWeakReference;

    /**
     * Keys in this list keep their own object identity across setDoorKeys: their fields are
     * refreshed, but the object itself stays in the adapter.
     */
    private List<DoorKey> loadingStateChanged = new ArrayList<>();

    public KeyChainAdapter(IDoorKeySelected iDoorKeySelected) {
        this.iDoorKeySelectedWeakReference = new WeakReference<>(iDoorKeySelected);

        // The observer's onChanged runs after each notifyDataSetChanged, including the one at the
        // end of setDoorKeys, so the pruning follows every merge.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                synchronized (KeyChainAdapter.class) {
                    for (int i = 0; i < loadingStateChanged.size(); i++) {
                        if (loadingStateChanged.get(i).lockState == ChangeDoorLockPasswordTask.LOCKED) loadingStateChanged.remove(i);
                    }
                }
            }
        });
    }

    public void setDoorKeys(List<DoorKey> data) {
        synchronized (KeyChainAdapter.class)
        {
            // The first non-null list is adopted as-is without merging. A later null list leaves
            // mData unchanged, but the adapter still notifies.
            if (mData == null) mData = data;
            else if (data != null) {
                // A match is by id. The tracked object copies the new key's fields and then
                // replaces it at the same index. For example, if tracked key A matches data[3],
                // data[3] becomes A with data[3]'s fields. The caller's list is modified in place.
                for (int i = 0; i < loadingStateChanged.size(); i++)
                    for (int j = 0; j < data.size(); j++)
                        if (loadingStateChanged.get(i).id.equals(data.get(j).id)) {
                            loadingStateChanged.get(i).copyFrom(data.get(j));
                            data.remove(j);
                            data.add(j, loadingStateChanged.get(i));
                        }
                mData = data;
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.key_item_linear, parent, false);
        // The listener may already be gone here, in which case the holder gets a null reference
        // and its clicks do nothing.
        return new ViewHolder(view, iDoorKeySelectedWeakReference.get());
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DoorKey k = mData.get(position);

        holder.tvHeading.setText(k.title);
        holder.tvSubHeading.setVisibility(View.VISIBLE);
        // Subheading precedence is admin text first, then the sharer's name when both the person
        // and the name are present; otherwise the subheading is hidden. It is set visible first
        // because a recycled holder may have hidden it.
        if(k.isAdmin)
            holder.tvSubHeading.setText(R.string.you_admin_to_key);
        else if(k.person!=null && k.person.name!=null) {
            Context c = holder.tvHeading.getContext();
            holder.tvSubHeading.setText(c.getString(R.string.shared_with_you_by, k.person.name));
        }
        else
            holder.tvSubHeading.setVisibility(View.GONE);

        // A key without authorize times is only logged to Crashlytics and is still bound and
        // shown.
        if (k.authorizeTime == null || k.authorizeTime.size() == 0)
            Crashlytics.log("AuthorizeTimes not available " + k.authorizeTime);

        holder.doorKey = k;
    }

    @Override
    public int getItemCount() {
        return mData != null ? mData.size() : 0;
    }

    public interface IDoorKeySelected{
        void onDoorKeySelected(DoorKey k);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView tvHeading, tvSubHeading;
        private DoorKey doorKey;
        private WeakReference<IDoorKeySelected> iDoorKeySelectedWeakReference;

        /**
         * Only the item container vgDoorKeyItem gets the click listener, so onClick checks for
         * that id.
         */
        private ViewHolder(View v, IDoorKeySelected iDoorKeySelected) {
            super(v);

            this.iDoorKeySelectedWeakReference = new WeakReference<>(iDoorKeySelected);
            v.findViewById(R.id.vgDoorKeyItem).setOnClickListener(this);

            tvHeading = v.findViewById(R.id.tvHeading);
            tvSubHeading = v.findViewById(R.id.tvSubHeading);
        }


        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.vgDoorKeyItem) {
                IDoorKeySelected selected = iDoorKeySelectedWeakReference.get();
                if (selected != null) {
                    // doorKey is the key last bound to this holder, so a tap reports the row's
                    // current key.
                    selected.onDoorKeySelected(doorKey);
                }
            }
        }
    }
}

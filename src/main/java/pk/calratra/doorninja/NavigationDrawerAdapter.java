/*
 * Renders a fixed list of MenuModel entries as drawer rows, each with one text view. The list is
 * only read by position here and is never modified.
 */
package pk.calratra.doorninja;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The drawer's rows; a tap is handed to the NavigationDrawerCallbacks with the row's position.
 */
public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.ViewHolder> {

    private final List<MenuModel> items;
    /**
     * Set after construction; taps made before it is set are dropped.
     */
    private NavigationDrawerCallbacks callbacks;

    public NavigationDrawerAdapter(List<MenuModel> items) {
        this.items = items;
    }

    public void setNavigationDrawerCallbacks(NavigationDrawerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_drawer_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // title is a string resource id, so setText(int) resolves it against the row's resources.
        holder.tvTitle.setText(items.get(position).title);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView tvTitle;

        ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            // The holder listens to its own row, so a recycled row reports whatever position it
            // holds when it is tapped.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (callbacks != null) {
                // The position is read when the click happens rather than captured at bind, so it
                // matches the row's place after list updates.
                callbacks.onNavigationDrawerItemSelected(getAdapterPosition());
            }
        }
    }
}

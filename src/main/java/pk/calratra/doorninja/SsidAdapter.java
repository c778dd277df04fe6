/*
 * Shows Wi-Fi scan results as a RecyclerView list for picking a network. Each row shows the SSID,
 * a tick and a bordered background when it matches the selected SSID, and a lock icon when the
 * network is secured. Tapping a row returns that ScanResult as the activity's RESULT_OK data and
 * finishes the activity. A non-empty doorKeyId that the hosting activity was started with is
 * returned along with it.
 */
package pk.calratra.doorninja;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/*implementing SsidAdapter as the pattern, that will suite the pattern, will ease out the process of listing the
 * SSID which will be laying down on the supportive assistance of RecyclerView.ViewHolder, in order to provide proper
 * functionality of the Adapater*/
public class SsidAdapter extends RecyclerView.Adapter<SsidAdapter.ViewHolder> {
    public static final String SP_DOOR_KEY_SET= "sh_door_key_set";
    private List<ScanResult> mData;
    private String selectedSsid;
    /**
     * Replaces the list reference and redraws every row. Passing null leaves the list empty,
     * because getItemCount then returns 0.
     */
    public  void setScanResult(List<ScanResult> scanResults){
        mData= scanResults;
        notifyDataSetChanged();

    }

    @NonNull
    @Override
    public SsidAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ssid_item,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SsidAdapter.ViewHolder holder, int position) {

        ScanResult scanResult = mData.get(position);
        holder.tvSsid.setText(scanResult.SSID);
        // A null selectedSsid matches no row, so no tick is shown. The same test picks the
        // background on the next line.
        holder.ivTick.setVisibility(selectedSsid !=null && selectedSsid.equals(scanResult.SSID) ?View.VISIBLE:View.GONE);
        holder.vgParent.setBackgroundResource(selectedSsid !=null && selectedSsid.equals(scanResult.SSID)? R.drawable.select_device_item_bg_gradient_border:R.drawable.select_device_item_bg_gradient);
        // show the lock icon for secured networks
        if (scanResult.capabilities.contains("WEP")||scanResult.capabilities.contains("PSK") ||scanResult.capabilities.contains("EAP")){
            // For example, capabilities "[WPA2-PSK-CCMP][ESS]" contain "PSK" and get the lock,
            // while "[ESS]" alone hides it.
            holder.ivLock.setVisibility(View.VISIBLE);
        }
        else{
            holder.ivLock.setVisibility(View.GONE);
        }
        // Holders are reused across rows, so the row's network is stored on every bind for onClick
        // to return.
        holder.scanResult = scanResult;
    }

    @Override
    public int getItemCount() {
        return mData != null ? mData.size(): 0;
    }



    /**
     * Does not notify the adapter, so visible rows show the new selection only when they are bound
     * again, for example after setScanResult.
     */
    public void setSelectedSsid(final String selectedSsid) {
        this.selectedSsid = selectedSsid;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private     ViewGroup vgParent;
        private TextView tvSsid;
        private ImageView ivTick;
        private ImageView ivLock;

        public ScanResult scanResult;
        private ViewHolder(View itemView) {
            super(itemView);
            vgParent = itemView.findViewById(R.id.vgParent);
            tvSsid = itemView.findViewById(R.id.tvSsid);
            ivTick = itemView.findViewById(R.id.ivTick);
            ivLock = itemView.findViewById(R.id.ivLock);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(final View v) {
            Activity activity = Util.getActivity(v.getContext());
            Intent intent = new Intent();
            intent.putExtra("scanResult", scanResult);
            if (activity.getIntent() !=null){
                final String id = activity.getIntent().getStringExtra("doorKeyId");
                // The door key id is passed through only when present and non-empty, so the caller
                // gets it back together with the chosen network.
                if (id != null && !id.equals("")){
                    intent.putExtra("doorKeyId", id);
                }
            }
            // The result goes to whichever activity started the host for a result. Finishing then
            // closes the picker.
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }
}

/*
 * Shows a list of door keys as cards, each with a title and a person count, and turns taps on a
 * card into navigation or deletion. setDoorKeys supplies the list, onCreateViewHolder inflates a
 * row, and onBindViewHolder copies one DoorKey into it and stores that key on the holder, where
 * the click handler later reads it. Tapping the card opens KeyDetailActivity and the edit icon
 * opens AddKeyActivity. The delete icon asks for confirmation, sends a delete request through
 * WebService and, on a success code, removes the key from the local DoorKeyRepository.
 */
package pk.calratra.doorninja;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyDoorKeyRecyclerViewAdapter extends RecyclerView.Adapter<MyDoorKeyRecyclerViewAdapter.ViewHolder> {

    /**
     * Backing list, set only by setDoorKeys and null until then.
     */
    private List<DoorKey> mData;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_doorkey, parent, false);
        return new ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        DoorKey doorKey = mData.get(position);
        Context cxt = holder.tvSubHeading.getContext();

        holder.tvHeading.setText(doorKey.title);
        // The shown count is one more than assignPersonCount, e.g. 2 assigned persons are
        // displayed as 3 in the count_person string.
        holder.tvSubHeading.setText(cxt.getString(R.string.count_person, doorKey.assignPersonCount + 1));

        // The holder keeps the bound key, so its click handlers act on the row's current item even
        // after recycling rebinds it.
        holder.doorKey = doorKey;
    }

    @Override
    public int getItemCount() {
        // Reports zero rows until setDoorKeys has been called, so a null list is never
        // dereferenced.
        return mData == null ? 0 : mData.size();
    }

    /**
     * Keeps the caller's list reference rather than a copy, and notifyDataSetChanged redraws every
     * row; later changes to that list show only after another notify.
     */
    public void setDoorKeys(List<DoorKey> mData) {
        this.mData = mData;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CardView cvParent;
        private TextView tvHeading;
        private TextView tvSubHeading;
        private ImageView ivEdit;
        private ImageView ivDelete;
        private DoorKey doorKey;

        private WeakReference<MyDoorKeyRecyclerViewAdapter> doorKeysAdapterWeakReference;

        public ViewHolder(View itemView, MyDoorKeyRecyclerViewAdapter adapter) {
            super(itemView);

            doorKeysAdapterWeakReference = new WeakReference<>(adapter);

            cvParent = itemView.findViewById(R.id.cvParent);
            tvHeading = itemView.findViewById(R.id.tvHeading);
            tvSubHeading = itemView.findViewById(R.id.tvSubHeading);
            ivEdit = itemView.findViewById(R.id.ivEdit);
            ivDelete = itemView.findViewById(R.id.ivDelete);
            // SRC_IN replaces the icon's colours with black_fg while keeping the drawable's alpha
            // shape, so the delete icon draws in that colour.
            ivDelete.setColorFilter(itemView.getContext().getResources().getColor(R.color.black_fg), PorterDuff.Mode.SRC_IN);

            // One listener serves all three views, and onClick tells them apart by view id.
            cvParent.setOnClickListener(this);
            ivEdit.setOnClickListener(this);
            ivDelete.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A new clickable view needs both a listener above and a case here; clicks from any
            // other id do nothing.
            switch (v.getId()) {
                case R.id.cvParent:
                    Intent detail = new Intent(v.getContext(), KeyDetailActivity.class);
                    // The detail screen receives the raw assignPersonCount, not the value plus one
                    // that the list shows.
                    detail.putExtra("door_key_id", doorKey.id);
                    detail.putExtra("door_key_name", doorKey.title);
                    detail.putExtra("door_key_assign_person_count", doorKey.assignPersonCount);
                    v.getContext().startActivity(detail);
                    break;

                case R.id.ivEdit:
                    Intent intent = new Intent(v.getContext(), AddKeyActivity.class);
                    // Only the id is passed, so the edit screen receives no title or count.
                    intent.putExtra("door_key_id", doorKey.id);
                    v.getContext().startActivity(intent);
                    break;

                case R.id.ivDelete:

                    // Util.getActivity resolves the row's context to an Activity, which the dialog
                    // builder and the string lookups need.
                    final Activity activity = Util.getActivity(itemView.getContext());
                    new AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.cm_delete_key, doorKey.title))
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Without a network connection no request is made, and only a
                                    // toast is shown.
                                    if (Util.isNetworkConnected(activity)) {
                                        Dialog dialog_progress = DialogUtil.showProgressDialog(activity);
                                        Call<MessageBO> call = WebService.getInstance().getApiInstance().deleteKey(doorKey);
                                        // The call is linked to the progress dialog through
                                        // DialogUtil before enqueue, so the link is in place
                                        // before any reply can arrive.
                                        DialogUtil.attachCallWithDialog(call, dialog_progress);

                                        // enqueue runs the request asynchronously, and the
                                        // callback built below handles the reply.
                                        call.enqueue(getDeleteKeyCallback(dialog_progress, doorKey));
                                    } else {
                                        Toast.makeText(activity, activity.getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    break;
            }
        }

        private Callback<MessageBO> getDeleteKeyCallback(Dialog progressDialog, final DoorKey doorKey) {
            // The row's context must resolve to a BaseActivity, because the callback needs
            // getAppCxt for the repository; any other Activity type fails this cast.
            BaseActivity activity = (BaseActivity) Util.getActivity(itemView.getContext());

            return new CallbackDialog<MessageBO>(progressDialog) {
                @Override
                public void onResponse(Call<MessageBO> call, Response<MessageBO> response) {
                    // The CallbackDialog handling runs first, with the progress dialog that was
                    // passed to it.
                    super.onResponse(call, response);

                    // A missing body or a missing response object is reported the same way as a
                    // connection failure.
                    if (response.body() != null && response.body().response != null) {
                        DnResponse dnResponse = response.body().response;
                        // The server's message is shown whatever the code; appending "" turns a
                        // null message into text.
                        Toast.makeText(activity, dnResponse.message + "", Toast.LENGTH_SHORT).show();

                        // Only the code string "11" removes the key locally; any other code leaves
                        // the local row in place after the toast.
                        if (dnResponse.code.equals("11")) {
                            // delete from local database
                            DoorKeyRepository repository = new DoorKeyRepository(activity.getAppCxt());
                            // The adapter's list is not changed here, so the row goes away only
                            // when new data reaches setDoorKeys.
                            repository.delete(doorKey);
                        }
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<MessageBO> call, Throwable t) {
                    super.onFailure(call, t);

                    // A cancelled call returns without a toast, so a cancellation is not reported
                    // as a connection error.
                    if (call.isCanceled()) {
                        return;
                    }

                    Toast.makeText(activity, activity.getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                }
            };
        }
    }
}

/*
 * Binds a list of Person records to person_item rows and adds an optional progress row after them
 * while more data loads. Each row can delete, edit or show history for its person. The adapter
 * owns mData and the isLoading flag: getItemCount adds one position when loading, and
 * onBindViewHolder shows a spinner there instead of a card. Each ViewHolder holds a weak reference
 * back to the adapter, so its delete callback can remove the person from mData after the server
 * answers. addPersons creates the list when it is absent, while editPerson reads mData directly
 * and so expects a list to exist already.
 */
package pk.calratra.doorninja;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class PersonsAdapter extends RecyclerView.Adapter<PersonsAdapter.ViewHolder> {
    public static final String SP_DOOR_KEY_SET = "sh_door_key_set";

    private List<Person> mData;
    /**
     * When true, one extra row past the data shows a progress bar. setLoadingState changes the
     * flag without notifying, so the view only catches up at the next notify.
     */
    private boolean isLoading;
    /**
     * doorKeyId and breadcrumb are copied into every bound holder for its intents and delete
     * message. keyId is written into the person's doorKeyId just before a delete request.
     */
    private String doorKeyId;
    private String breadcrumb;
    private String keyId;

    public PersonsAdapter(String doorKeyId, String breadcrumb, String keyId) {
        this.doorKeyId = doorKeyId;
        this.breadcrumb = breadcrumb;
        this.keyId = keyId;
    }

    public void setPersons(List<Person> persons) {
        mData = persons;
        notifyDataSetChanged();
    }

    /**
     * Passes the current isLoading so adding one person leaves the loading row as it is. The
     * user's own entry goes first, even when a server page is already in the list.
     */
    public void addPerson(Person person) {
        List<Person> keys = new ArrayList<>();
        keys.add(person);
        addPersons(keys, isLoading);
        // addPersons appended the new entry at the end, so the user's own entry is taken from the
        // last index and reinserted at 0. For example, [A, B] plus self S becomes [A, B, S] and
        // then [S, A, B].
        if (person.self) mData.add(0, mData.remove(mData.size() - 1));
    }

    public void editPerson(Person person) {
        // Matches by id and skips entries whose id is null. The first match is replaced at the
        // same index, so its position is kept. With no match the list is left unchanged and only a
        // log line is written.
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).id != null && mData.get(i).id.equals(person.id)) {
                mData.remove(i);
                mData.add(i, person);
                notifyDataSetChanged();
                return;
            }
        }
        Crashlytics.log("Edit Person failed to insert in list");
    }

    public void addPersons(List<Person> persons, boolean isLoading) {
        // The flag is stored before notifying so that getItemCount, during the refresh, already
        // counts or drops the progress row.
        this.isLoading = isLoading;
        if (mData == null) {
            mData = new ArrayList<>();
        }
        mData.addAll(persons);
        notifyDataSetChanged();
    }

    public void setLoadingState(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public void setLoadingStateAndNotify(boolean isLoading) {
        this.isLoading = isLoading;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.person_item, parent, false);
        return new ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(PersonsAdapter.ViewHolder holder, int position) {
        // With no list yet, getItemCount can still report one loading row, but this bind changes
        // nothing, so that row keeps whatever visibility the layout gave it.
        if (mData == null) {
            return;
        }
        // The loading row is the position just past the data. For example, 5 persons with
        // isLoading gives 6 items, and position 5 shows the spinner. An empty list while loading
        // makes position 0 the spinner.
        if (isLoading && (mData.size() == 0 || position == mData.size())) {
            // this is loading cell
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.cardView.setVisibility(View.GONE);
        } else {
            holder.progressBar.setVisibility(View.GONE);
            holder.cardView.setVisibility(View.VISIBLE);
            Person person = mData.get(position);

            holder.tvHeading.setText(person.name);

            // The holder keeps its own references because its click handlers read them later
            // rather than looking the person up in the adapter's list.
            holder.person = person;
            holder.doorKeyId = doorKeyId;
            holder.breadcrumb = breadcrumb;

            Context cxt = holder.tvInactive.getContext();

            // Invited takes precedence over inactive, and the user's own entry is never labelled
            // inactive. Each branch sets visibility explicitly because holders are reused across
            // positions.
            if (person.isInvited) {
                holder.tvInactive.setText(cxt.getString(R.string.invited));
                holder.tvInactive.setVisibility(View.VISIBLE);
            } else if (!person.isActive && !person.self) {
                holder.tvInactive.setText(cxt.getString(R.string.in_active));
                holder.tvInactive.setVisibility(View.VISIBLE);
            } else {
                holder.tvInactive.setVisibility(View.GONE);
            }

            // Invited persons have no history to open, so the history icon is hidden for them.
            holder.ivHistory.setVisibility(person.isInvited ? View.GONE : View.VISIBLE);
            // The user's own entry gets the R.string.me suffix, for example "Sam (me)", and loses
            // the delete and edit icons. The else branch restores both icons for reused holders.
            if (person.self) {
                holder.tvHeading.setText(String.format(Locale.US, "%s (%s)", person.name, holder.tvHeading.getContext().getString(R.string.me)));

                holder.ivDelete.setVisibility(View.GONE);
                holder.ivEdit.setVisibility(View.GONE);
            } else {
                holder.ivDelete.setVisibility(View.VISIBLE);
                holder.ivEdit.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // While loading, one more item is counted for the spinner, so a null list still yields one
        // row.
        if (isLoading) {
            if (mData == null) {
                return 1;
            }
            return mData.size() + 1;
        } else {
            if (mData == null) {
                return 0;
            }
            return mData.size();
        }
    }

    /**
     * Unlike getItemCount, this never includes the loading row.
     */
    public int getDataCount() {
        if (mData != null) {
            return mData.size();
        }
        return 0;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Weak so that a holder does not keep the adapter alive. The delete handler checks for
         * null before using it.
         */
        private WeakReference<PersonsAdapter> personsAdapterWr;

        private CardView cardView;
        private ProgressBar progressBar;

        private TextView tvHeading;
        private TextView tvInactive;

        private ImageView ivDelete;
        private ImageView ivEdit;
        private ImageView ivHistory;

        private Person person;
        private String doorKeyId;
        private String breadcrumb;

        private ViewHolder(View itemView, PersonsAdapter ref) {
            super(itemView);

            personsAdapterWr = new WeakReference<>(ref);

            cardView = itemView.findViewById(R.id.cardView);
            progressBar = itemView.findViewById(R.id.progressBar);

            tvHeading = itemView.findViewById(R.id.tvHeading);
            tvInactive = itemView.findViewById(R.id.tvInactive);

            ivEdit = itemView.findViewById(R.id.ivEdit);
            ivHistory = itemView.findViewById(R.id.ivHistory);
            ivDelete = itemView.findViewById(R.id.ivDelete);

            ivEdit.setOnClickListener(this);
            ivHistory.setOnClickListener(this);
            ivDelete.setOnClickListener(this);
            // Tints the delete icon's drawable with black_fg.
            ivDelete.setColorFilter(
                    itemView.getContext().getResources().getColor(R.color.black_fg),
                    PorterDuff.Mode.SRC_IN
            );
        }

        @Override
        public void onClick(final View view) {
            switch (view.getId()) {
                case R.id.ivDelete:
                    final PersonsAdapter personsAdapter = personsAdapterWr.get();
                    if (personsAdapter == null) {
                        Crashlytics.log("PersonAdapter is null");
                        return;
                    }
                    final Context cxt = view.getContext();

                    // Asks for confirmation first. The request is sent only from the positive
                    // button, and only when the network check passes.
                    new AlertDialog.Builder(cxt)
                            .setMessage(cxt.getString(R.string.cm_delete_person, "" + person.name, "" + breadcrumb))
                            .setPositiveButton(R.string.revoke, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Util.isNetworkConnected(cxt)) {
                                        Dialog progressDialog = DialogUtil.showProgressDialog(Util.getActivity(cxt));

                                        ApiInterface apiInterface = WebService.getInstance().getApiInstance();

                                        // This mutates the same Person instance that sits in
                                        // mData, because bind stored that reference in the holder.
                                        person.doorKeyId = personsAdapter.keyId;

                                        Call<MessageBO> deletePersonCall = apiInterface.postDeletePerson(person);
                                        DialogUtil.attachCallWithDialog(deletePersonCall, progressDialog);
                                        // The callback receives this adapter directly, so a
                                        // successful revoke can edit its list.
                                        deletePersonCall.enqueue(getCallback(progressDialog, person, personsAdapter));
                                    } else {
                                        Toast.makeText(cxt, cxt.getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();


                    break;
                case R.id.ivEdit:
                    // The edit screen gets the unchanged breadcrumb, plus the person both by id
                    // and as an extra.
                    Intent editIntent = new Intent(view.getContext(), ShareKeyActivity.class);
                    editIntent.putExtra("breadcrumb", breadcrumb);
                    editIntent.putExtra("door_key_id", doorKeyId);
                    editIntent.putExtra("person_id", person.id);
                    editIntent.putExtra("person", person);

                    // RC_EDIT_PERSON identifies this edit when the result comes back to the
                    // activity.
                    Util.getActivity(view.getContext()).startActivityForResult(editIntent, KeyDetailActivity.RC_EDIT_PERSON);

                    break;

                case R.id.ivHistory:
                    Intent intent = new Intent(view.getContext(), HistoryActivity.class);

                    // Unlike edit, history gets a breadcrumb extended with the person's name
                    // through Util.breadcrumb.
                    intent.putExtra("breadcrumb", Util.breadcrumb(person.name, breadcrumb));
                    intent.putExtra("door_key_id", doorKeyId);
                    intent.putExtra("person_id", person.id);
                    intent.putExtra("person", person);

                    view.getContext().startActivity(intent);
                    break;
            }
        }

        /**
         * Calls the CallbackDialog super methods first, then shows the server message. Only code
         * "11" removes the person and refreshes the list, and a missing body or response shows the
         * connection error instead.
         */
        public CallbackDialog<MessageBO> getCallback(Dialog dialog, final Person person, final PersonsAdapter personsAdapter) {
            // The context is read from the dialog once, so the toasts inside the callback have one
            // to use.
            final Context cxt = dialog.getContext();
            return new CallbackDialog<MessageBO>(dialog) {
                @Override
                public void onResponse(Call<MessageBO> call, Response<MessageBO> response) {
                    super.onResponse(call, response);
                    if (response.body() != null && response.body().response != null) {
                        DnResponse r = response.body().response;

                        Toast.makeText(cxt, r.message, Toast.LENGTH_SHORT).show();

                        // revoked key
                        if (r.code.equals("11")) {
                            // remove(Object) drops the first element equal to person, which is the
                            // instance that was bound to the holder.
                            personsAdapter.mData.remove(person);
                            personsAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(cxt, cxt.getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<MessageBO> call, Throwable t) {
                    super.onFailure(call, t);
                    // A cancelled call skips the error toast.
                    if (!call.isCanceled()) {
                        Toast.makeText(cxt, cxt.getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                    }
                }
            };
        }
    }
}

/*
 * Form screen where the user enters name, mobile, email and purpose and submits them as a
 * DoorNinja request. Name and mobile are prefilled from the first stored Personal record. On
 * confirm, the fields are validated and network access is checked. The post then runs with a
 * progress dialog that goes both to DialogUtil with the call and to the response callback. A reply
 * with code "11" shows a non-cancelable alert whose OK leaves the screen. Other codes toast the
 * server's message, and a null body or an uncancelled failure toasts a connection error.
 */
package pk.calratra.doorninja;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class GetDoorNinjaActivity extends BaseActivity implements View.OnClickListener {
	private EditText etName, etMobile, etEmail, etPurpose;
	private ImageView ivConfirmBtn;

	private PersonalRepository personalRepository;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_get_door_ninja);

		Toolbar mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		setBackButtonState();

		// populate observes this repository, so it is set here in onCreate.
		personalRepository = new PersonalRepository(getApplication());

		setTitle(R.string.get_door_ninja);

		init();
	}

	@Override
	protected void initialize() {
		etName = findViewById(R.id.etName);
		etMobile = findViewById(R.id.etMobile);
		etEmail = findViewById(R.id.etEmail);
		etPurpose = findViewById(R.id.etPurpose);
		ivConfirmBtn = findViewById(R.id.ivConfirmBtn);
		ivConfirmBtn.setImageResource(R.drawable.tick_big);

		setHintAnimation();
	}
	
	/**
	 * Hint animations are switched off on all four layouts and switched back on together in the
	 * OnDraw callback that ObserveDrawAction receives for tilName.
	 */
	private void setHintAnimation() {
		final TextInputLayout tilName = findViewById(R.id.tilName);
		final TextInputLayout tilMobile = findViewById(R.id.tilMobile);
		final TextInputLayout tilEmail = findViewById(R.id.tilEmail);
		final TextInputLayout tilPurpose = findViewById(R.id.tilPurpose);

		tilName.setHintAnimationEnabled(false);
		tilMobile.setHintAnimationEnabled(false);
		tilEmail.setHintAnimationEnabled(false);
		tilPurpose.setHintAnimationEnabled(false);

		new ObserveDrawAction(tilName, new ObserveDrawAction.OnDraw() {
			@Override
			public void onDraw() {
				tilName.setHintAnimationEnabled(true);
				tilMobile.setHintAnimationEnabled(true);
				tilEmail.setHintAnimationEnabled(true);
				tilPurpose.setHintAnimationEnabled(true);
			}
		});
	}

	@Override
	protected void addEvent() {
		ivConfirmBtn.setOnClickListener(this);
	}

	@Override
	protected void populate() {
		personalRepository.getPersonals().observe(this, new Observer<List<Personal>>() {
			@Override
			public void onChanged(@Nullable List<Personal> personals) {
				// A null or empty list leaves the fields as they are. Otherwise each emission
				// overwrites name and mobile from the first record, and email and purpose are
				// never prefilled.
				if (personals != null && personals.size() > 0) {
					etName.setText(personals.get(0).fullname);
					etMobile.setText(personals.get(0).mobile);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ivConfirmBtn) {
			// isValidData shows its own toast on failure, so nothing more is needed here.
			if (!isValidData()) return;

			if (Util.isNetworkConnected(this)) {
				Dialog dialog = DialogUtil.showProgressDialog(this);
				ApiInterface apiInstance = WebService.getInstance().getApiInstance();
				DoorNinja doorNinja = new DoorNinja();
				doorNinja.name = etName.getText().toString();
				doorNinja.mobile = etMobile.getText().toString();
				doorNinja.email = etEmail.getText().toString();
				doorNinja.purpose = etPurpose.getText().toString();
				Call<MessageBO> call = apiInstance.postGetDoorNinja(doorNinja);
				DialogUtil.attachCallWithDialog(call, dialog);
				call.enqueue(getCallback(dialog));
			} else {
				// Offline, no request is built and only a connection-error toast is shown.
				Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private retrofit2.Callback<MessageBO> getCallback(final Dialog dialog) {
		return new CallbackDialog<MessageBO>(dialog) {
			@Override
			public void onResponse(Call<MessageBO> call, Response<MessageBO> response) {
				super.onResponse(call, response);
				// Retrofit gives a null body for unsuccessful HTTP responses, so this check also
				// covers server errors.
				if (response.body() == null || response.body().response == null) {
					Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
					return;
				}

				DnResponse dnResponse = response.body().response;
				if (dnResponse.code.equals("11")) {
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.door_ninja)
							.setMessage(dnResponse.message)
							.setCancelable(false)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// onBackPressed leaves the screen once the user acknowledges.
									// The alert is not cancelable, so this button is its only way
									// out.
									onBackPressed();
								}
							})
							.show();
				} else {
					Toast.makeText(getActivity(), dnResponse.message, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Call<MessageBO> call, Throwable t) {
				super.onFailure(call, t);
				// Cancelled calls end silently, and only real failures show the toast.
				if (call.isCanceled()) {
					return;
				}
				Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
			}
		};
	}

	@Override
	protected boolean isValidData() {
		// Checks run in order and stop at the first failure, which toasts its own message. Email
		// is checked only for being non-empty.
		if (etName.getText().toString().equals("")) {
			Toast.makeText(this, getString(R.string.em_please_enter_your_name), Toast.LENGTH_LONG).show();
			return false;
		}
		if (etMobile.getText().toString().equals("")) {
			Toast.makeText(this, getString(R.string.em_please_enter_mobile_number), Toast.LENGTH_LONG).show();
			return false;
		}
		// Only the length is checked: "12345678901" (11 characters) passes, while a 10-character
		// entry fails.
		if (etMobile.getText().toString().length() != 11) {
			Toast.makeText(this, getString(R.string.em_please_enter_valid_mobile_number), Toast.LENGTH_LONG).show();
			return false;
		}
		if (etEmail.getText().toString().equals("")) {
			Toast.makeText(this, getString(R.string.em_please_enter_email), Toast.LENGTH_LONG).show();
			return false;
		}
		if (etPurpose.getText().toString().equals("")) {
			Toast.makeText(this, getString(R.string.em_please_enter_purpose), Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}
}

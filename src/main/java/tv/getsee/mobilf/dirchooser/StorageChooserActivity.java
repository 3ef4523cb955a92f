/*
 * Shows one radio button per storage root from Utils.getStorageList and returns the chosen root to
 * the caller through setResult before finishing. onCreate reads the intent extras, asks for any
 * missing storage permissions, builds the buttons in initUI and wires the confirm and cancel
 * buttons. The confirm handler maps the checked button back to a list entry by its child index, so
 * it relies on initUI adding buttons in list order. A long "callback" extra from the caller is
 * copied into the result so the caller can match replies.
 */
package tv.getsee.mobilf.dirchooser;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import tv.getsee.mobilf.R;
import tv.getsee.mobilf.Utils;

public class StorageChooserActivity extends Activity {


	public static final String      FTAG           = "dt";
	public static final String      EXTRA_INITIAL_DIRECTORY = "initial_directory";
	public static final String EXTRA_NEW_DIR_NAME = "directory_name";
	public static final String      RESULT_SELECTED_DIR = "selected_dir";
	public static final int         RESULT_CODE_DIR_SELECTED = 1;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		setContentView(R.layout.activity_storage_select);

		final String dirName = getIntent().getStringExtra(EXTRA_NEW_DIR_NAME);
		String initialDirectory = getIntent().getStringExtra(EXTRA_INITIAL_DIRECTORY);

		// Permissions are asked only on a fresh start, not when restoring from saved state. The
		// radio buttons and button listeners are set up on every create.
		if (savedInstanceState == null) {
			checkPermissions();
		}

		// The list is read once and captured by the confirm listener, so button positions and list
		// entries stay aligned for the life of this activity.
		final ArrayList<String> storageList = Utils.getStorageList(getApplicationContext());
		initUI(storageList, initialDirectory);

		Button buttonConfirm = findViewById(R.id.btnConfirm);
		buttonConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RadioGroup radioGroup = findViewById(R.id.radioGroup);
				int radioButtonID = radioGroup.getCheckedRadioButtonId();
				View radioButton = radioGroup.findViewById(radioButtonID);
				// The child index equals the list index because initUI adds the button for entry 0
				// first, then one button for each later entry in order.
				int idx = radioGroup.indexOfChild(radioButton);
				String storage = storageList.get(idx);
				onSelectDirectory(storage);
			}
		});

		Button buttonCancel = findViewById(R.id.btnCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelChooser();
			}
		});
	}

	private void initUI(ArrayList<String> storageList, String initialDirectory) {
		// indexOf gives -1 when initialDirectory is null or not in the list.
		int selectedValue = storageList.indexOf(initialDirectory);

		// add radiobuttons names
		RadioGroup radioGroup = findViewById(R.id.radioGroup);

		// This button stands for list entry 0 and gets its own label, distinct from the later
		// entries.
		RadioButton button = new RadioButton(StorageChooserActivity.this);
		button.setText("\u0412\u043d\u0443\u0442\u0440\u0435\u043d\u043d\u044f\u044f \u043f\u0430\u043c\u044f\u0442\u044c");
		radioGroup.addView(button);

		// The check below 1 catches both entry 0 and -1 (not found), so the first button is the
		// fallback; if initialDirectory matches entry 2, the loop checks the third button instead.
		if (selectedValue < 1) {
			radioGroup.check(button.getId());
		}

		for (int i = 1; i < storageList.size(); i++) {
			button = new RadioButton(StorageChooserActivity.this);

			// From entry 2 on, the index is appended to the label (entry 2 ends in " 2"), while
			// entry 1 carries no number.
			if (i > 1) {
				button.setText("\u0412\u043d\u0435\u0448\u043d\u044f\u044f \u043f\u0430\u043c\u044f\u0442\u044c " + i);
			} else {
				button.setText("\u0412\u043d\u0435\u0448\u043d\u044f\u044f \u043f\u0430\u043c\u044f\u0442\u044c");
			}

			radioGroup.addView(button);

			if (selectedValue == i) {
				radioGroup.check(button.getId());
			}
		}
	}

	/**
	 * Permission check
	 */
	private void checkPermissions() {
		// Runtime permission requests exist only from Android M; earlier versions grant these
		// permissions at install time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> perms = new ArrayList<>();
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}

			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			// Only permissions not yet granted are requested, and no request is made when both are
			// already held.
			if (!perms.isEmpty()) {
				//TODO we do not handle answer!
				ActivityCompat.requestPermissions(this, perms.toArray(new String[perms.size()]), 69);
			}
		}
	}


	void setupActionBar() {
		ActionBar actionBar = getActionBar();
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// The action bar Up arrow cancels, as the Cancel button does, but puts no callback
			// extra in the result.
			case android.R.id.home:
				setResult(RESULT_CANCELED);
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	public void onSelectDirectory(@NonNull String s) {
		Intent data = new Intent();
		data.putExtra(RESULT_SELECTED_DIR, s);

		// -1 is the default getLongExtra returns when the caller passed no callback, so the extra
		// is forwarded only when one was supplied.
		Long callbackId = getIntent().getLongExtra("callback", -1L);
		if (callbackId != -1L) {
			data.putExtra("callback", callbackId);
		}

		setResult(Activity.RESULT_OK, data);
		finish();

	}

	public void onCancelChooser() {
		// Unlike onSelectDirectory, cancel always puts the callback extra, with -1 when the caller
		// gave none.
		setResult(RESULT_CANCELED, new Intent().putExtra("callback", getIntent().getLongExtra("callback", -1L)));
		finish();
	}


}

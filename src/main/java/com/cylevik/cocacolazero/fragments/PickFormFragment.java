/*
 * Form screen. onCreateView binds the fields and two click handlers: one opens the terms through
 * the listener with this screen's FragType name, and the other runs sendForm. sendForm trims the
 * inputs and checks them in a fixed order. It stops at the first failure and toasts only that
 * message, so the user sees one problem at a time.
 */
package com.cylevik.cocacolazero.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cylevik.cocacolazero.MainActivity;
import com.cylevik.cocacolazero.R;
import com.cylevik.cocacolazero.utils.DialogHelper;

/**
 * The last step: the user's name, cell phone and e-mail, the terms and the over-18 boxes. Valid
 * input disables the send button and goes to the listener, which enables it again on failure.
 */
public class PickFormFragment extends BaseFragment {

	private EditText editFullName, editCell, editEmail;
	private CheckBox checkTakanon, checkAdult;
	private Button btnSend;

	public static PickFormFragment newInstance(Context ctx) {
		return new PickFormFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.frag_pick_form, container, false);
		editFullName = (EditText) v.findViewById(R.id.editTextFullName);
		editCell = (EditText) v.findViewById(R.id.editTextCell);
		editEmail = (EditText) v.findViewById(R.id.editTextEmail);
		checkTakanon = (CheckBox) v.findViewById(R.id.checkBoxTakanon);
		checkAdult = (CheckBox) v.findViewById(R.id.checkBoxAdult);
		btnSend = (Button) v.findViewById(R.id.btnSend);

		v.findViewById(R.id.textViewTakanon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mListener.onTakanonClicked(MainActivity.FragType.frag_pick_form.name());
			}
		});
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendForm();
			}
		});
		return v;
	}

	private void sendForm() {
		String fullName = editFullName.getText().toString().trim();
		String cell = editCell.getText().toString().trim();
		String email = editEmail.getText().toString().trim();
		// Zero means no error. String resource ids are never zero, so any failed check leaves a
		// nonzero value here.
		int error = 0;
		if (fullName.isEmpty()) {
			error = R.string.error_full_name;
		} else if (!cell.matches("\\d{9,10}")) {
			error = R.string.error_cell;
		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			error = R.string.error_email;
		} else if (!checkTakanon.isChecked()) {
			error = R.string.error_takanon;
		} else if (!checkAdult.isChecked()) {
			error = R.string.error_adult;
		}
		if (error != 0) {
			DialogHelper.toast(getActivity(), getString(error));
		} else {
			// Disabled first, so a second tap while the send is running does not submit the form
			// again.
			btnSend.setEnabled(false);
			mListener.onFormFinished(fullName, cell, email, btnSend);
		}
	}
}

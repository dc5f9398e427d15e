package com.android.slidingmenu.util;

import android.content.Context;
import android.widget.EditText;

import com.quimica.android.R;

import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * Checks of e-mail addresses and of the registration form.
 */
public class EmailValidator {

	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	public static boolean isValid(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/**
	 * Marks each field of the registration form that is wrong with its error: the e-mail, a
	 * password of at least six characters, a nick, and a real birth date of someone of age.
	 */
	public static boolean validate(EditText emailField, EditText passwordField, EditText nickField, EditText dayField,
			EditText monthField, EditText yearField, Context context) {
		boolean valid = true;
		if (!isValid(emailField.getText().toString())) {
			emailField.setError(context.getString(R.string.error_mail));
			valid = false;
		}
		if (passwordField.getText().toString().trim().length() < 6) {
			passwordField.setError(context.getString(R.string.error_password));
			valid = false;
		}
		if (nickField.getText().toString().trim().isEmpty()) {
			nickField.setError(context.getString(R.string.error_nick));
			valid = false;
		}
		int day = parse(dayField), month = parse(monthField), year = parse(yearField);
		Calendar birth = Calendar.getInstance();
		birth.setLenient(false);
		Calendar adult = Calendar.getInstance();
		adult.add(Calendar.YEAR, -18);
		try {
			birth.clear();
			birth.set(year, month - 1, day);
			birth.getTimeInMillis();
		} catch (IllegalArgumentException e) {
			birth = null;
		}
		if (birth == null || year < 1900 || birth.after(adult)) {
			EditText wrong = (day < 1 || day > 31) ? dayField : (month < 1 || month > 12) ? monthField : yearField;
			wrong.setError(context.getString(R.string.error_birth_date));
			valid = false;
		}
		return valid;
	}

	private static int parse(EditText field) {
		try {
			return Integer.parseInt(field.getText().toString().trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}

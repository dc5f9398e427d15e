/*
 * Shows a frameless dialog that sets a four-character app PIN, removes the stored PIN, or asks for
 * the PIN to unlock the app. All state lives in Preferences: the PIN sits under "pin_security" and
 * a wrong-attempt counter sits under "0". bindViews picks the screen state from mode and from
 * whether a PIN is stored. In unlock mode (mode 1) pinWatcher checks the entry once four
 * characters are typed; the other states act when onClick receives the accept button. Too many
 * wrong unlock entries reset the counter and call AppHelper.logoutToLogin, and every dismiss is
 * preceded by hiding the soft keyboard on both fields.
 */
package com.android.slidingmenu.fragments3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.FontUtils;
import com.android.slidingmenu.util.KeyboardUtil;
import com.android.slidingmenu.util.Preferences;
import com.android.slidingmenu.util.ViewUtils;
import com.quimica.android.R;

public class PinSecurityFragment extends DialogFragment implements OnClickListener {
    /**
     * The Activity
     */
    public MainActivity activity;

    /**
     * Views
     */
    private TextView titleText, attemptsText, messageText;
    private ImageView backImage;
    public LinearLayout optionsContainer;
    public EditText pinField, repeatPinField;
    public Button acceptButton;

    /**
     * 1 selects unlock mode. Any other value shows the remove-PIN screen when "pin_security" is
     * stored and the set-PIN screen when it is not.
     */
    public int mode = 0;
    /**
     * When 1, a correct PIN typed in unlock mode also deletes the stored PIN.
     */
    public int deleteMode = 0;

    /**
     * Android recreates fragments only through this constructor, so after recreation mode and
     * deleteMode are 0 and activity is filled in by onCreateView.
     */
    public PinSecurityFragment() {

    }

    /**
     * Values passed to this and the next constructors are lost if the system recreates the
     * fragment; the lint check for that is suppressed.
     */
    @SuppressLint("ValidFragment")
    public PinSecurityFragment(MainActivity activity) {
        this.activity = activity;
    }

    @SuppressLint("ValidFragment")
    public PinSecurityFragment(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @SuppressLint("ValidFragment")
    public PinSecurityFragment(MainActivity activity, int mode, int deleteMode) {
        this.activity = activity;
        this.mode = mode;
        this.deleteMode = deleteMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_security, null);

        // Covers the no-arg constructor path, where no activity was passed in.
        if (activity == null) {
            activity = (MainActivity) getActivity();
        }

        // Keeps the soft keyboard closed when the dialog first opens.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        bindViews(rootView);
        return rootView;
    }

    public void bindViews(View v) {

        titleText = (TextView) v.findViewById(R.id.senderName);
        messageText = (TextView) v.findViewById(R.id.titleSecurity);
        attemptsText = (TextView) v.findViewById(R.id.txtNumberAttemps);
        titleText.setText(activity.getResources().getString(R.string.title_security) + "");
        titleText.setTypeface(FontUtils.getTypeface(activity));
        messageText.setTypeface(FontUtils.getTypeface(activity));

        optionsContainer = (LinearLayout) v.findViewById(R.id.containerOptionsBackChat);
        backImage = (ImageView) v.findViewById(R.id.imgBack);
        acceptButton = (Button) v.findViewById(R.id.btnAccept);
        pinField = (EditText) v.findViewById(R.id.fieldSecurity);
        repeatPinField = (EditText) v.findViewById(R.id.fieldRepeatSecurity);

        acceptButton.setTypeface(FontUtils.getTypeface(activity));
        pinField.setTypeface(FontUtils.getTypeface(activity));
        repeatPinField.setTypeface(FontUtils.getTypeface(activity));

        // A stored PIN means either unlocking or removing, so the confirmation field is not
        // needed.
        if (Preferences.containsKey("pin_security", activity)) {

            ViewUtils.hide(repeatPinField);

            if (mode == 1) {

                // In this state the check runs on typing, not on the accept button.
                pinField.addTextChangedListener(pinWatcher);

                messageText.setText(activity.getResources().getString(R.string.entry_pin_unlock) + "");
                // preference key "0" holds the number of unlock attempts
                if (!Preferences.containsKey("0", activity)) {
                    // Seeds the counter at 1, so the first unlock screen reads "1/5".
                    Preferences.putString("0", "1", activity);
                }
                // Assumes the stored counter is a numeric string.
                int numberAttemps = Integer.parseInt(Preferences.getString("0", activity));
                attemptsText.setText(activity.getResources().getString(R.string.number_attemps) + " " + numberAttemps + "/5");
                ViewUtils.show(attemptsText);
                ViewUtils.hide(backImage);
                ViewUtils.hide(optionsContainer);
                // The back arrow, close area and accept button are hidden, so the user can only
                // type the PIN.
                ViewUtils.hide(acceptButton);

            } else {// delete pin
                // The remove flow asks for the current PIN once, then onClick checks it.
                messageText.setText(activity.getResources().getString(R.string.delete_pin_security) + "");
            }

        } else {
            // The set-up flow shows both fields so the PIN is typed twice.
            messageText.setText(activity.getResources().getString(R.string.protected_app_message) + "");
        }

        backImage.setOnClickListener(this);
        optionsContainer.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the dialog is created, which is why it sits in onCreate and not in
        // onCreateView.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_DarkActionBar);

    }

    @Override
    public void onClick(View view) {
        // Tapping the close area or the back arrow behaves the same: the dialog closes without
        // changing any stored PIN.
        if (view.getId() == R.id.containerOptionsBackChat) {
            KeyboardUtil.hideKeyboard(pinField);
            KeyboardUtil.hideKeyboard(repeatPinField);

            if (activity.slidingMenu.isMenuShowing()) {
                activity.refreshProfileUi(activity.profileImage);
            }

            dismiss();

        } else if (view.getId() == R.id.imgBack) {
            KeyboardUtil.hideKeyboard(pinField);
            KeyboardUtil.hideKeyboard(repeatPinField);

            if (activity.slidingMenu.isMenuShowing()) {
                activity.refreshProfileUi(activity.profileImage);
            }

            dismiss();


        } else if (view.getId() == R.id.btnAccept) {

            // Accept-button path for unlock mode, which repeats the check that pinWatcher
            // performs.
            if (mode == 1) {

                int numberAttemps = Integer.parseInt(Preferences.getString("0", activity));

                String pinStr = pinField.getText().toString().trim();

                if (pinStr.isEmpty() || pinStr.length() <= 0) {
                    // pin cannot be empty
                    Toast.makeText(activity, R.string.entry_pin_unlock, Toast.LENGTH_SHORT).show();
                } else {
                    // Compares the trimmed entry with the stored PIN, ignoring case, and a match
                    // resets the counter to 1.
                    if (pinStr.equalsIgnoreCase(Preferences.getString("pin_security", activity))) {
                        Preferences.putString("0", "1", activity);
                        KeyboardUtil.hideKeyboard(pinField);
                        KeyboardUtil.hideKeyboard(repeatPinField);

                        dismiss();
                    } else {
                        pinField.setText("");

                        // Example: the counter starts at 1, so wrong entries raise it to 2, 3, 4,
                        // 5 and then 6 on the fifth mistake. That passes the limit of 5 below.
                        numberAttemps = numberAttemps + 1;
                        attemptsText.setText(activity.getResources().getString(R.string.number_attemps) + " " + numberAttemps + "/5");
                        Preferences.putString("0", numberAttemps + "", activity);

                        if (numberAttemps > 5) {
                            // Stores 0 before logging out, so the next unlock screen starts
                            // counting from 0.
                            Preferences.putString("0", "0", activity);
                            AppHelper.logoutToLogin(activity);
                        } else {
                            Toast.makeText(activity, R.string.invalid_pin, Toast.LENGTH_SHORT).show();

                        }

                    }
                }

            } else {


                // Non-unlock modes: a stored PIN means remove it, no stored PIN means create one.
                if (Preferences.containsKey("pin_security", activity)) {

                    // remove pin security
                    String pinStr = pinField.getText().toString().trim();
                    String storedPin = Preferences.getString("pin_security", activity);

                    // The input was read above before clearing, so after a wrong try the field is
                    // left empty for the next attempt.
                    pinField.setText("");
                    if (pinStr.equalsIgnoreCase(storedPin)) {
                        Preferences.removeString("pin_security", activity);
                        // The dialog is returned to the set-up layout before it closes.
                        ViewUtils.show(repeatPinField);
                        messageText.setText(activity.getResources().getString(R.string.protected_app_message) + "");

                        Toast.makeText(activity, R.string.pin_unlock, Toast.LENGTH_SHORT).show();
                        KeyboardUtil.hideKeyboard(pinField);
                        KeyboardUtil.hideKeyboard(repeatPinField);

                        if (activity.slidingMenu.isMenuShowing()) {
                            activity.refreshProfileUi(activity.profileImage);
                        }

                        dismiss();

                    } else {
                        Toast.makeText(activity, R.string.invalid_pin,
                                Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // configure pin security
                    String pinOne = pinField.getText().toString().trim();
                    String pinTwo = repeatPinField.getText().toString().trim();

                    // Both trimmed entries must match and be exactly four characters. For example,
                    // "1234" and "1234" is saved, while "123" and "123", or "1234" and "1235",
                    // opens the error dialog.
                    if (pinOne.equals(pinTwo) && pinOne.length() == 4
                            && pinTwo.length() == 4) {

                        Preferences.putString("pin_security", pinOne + "", activity);
                        KeyboardUtil.hideKeyboard(pinField);
                        KeyboardUtil.hideKeyboard(repeatPinField);

                        if (activity.slidingMenu.isMenuShowing()) {
                            activity.refreshProfileUi(activity.profileImage);
                        }

                        dismiss();
                        Toast.makeText(activity, R.string.pin_save_success, Toast.LENGTH_SHORT).show();

                    } else {
                        AppHelper.showModalDialog(activity, "", getResources().getString(R.string.error_write_pin) + "");
                    }
                }
            }

        }
    }

    /**
     * Drives unlock mode by validating as soon as the field holds four characters. It counts
     * failures the same way onClick does.
     */
    private final TextWatcher pinWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Clearing the field after a wrong entry fires this callback again with length 0,
            // which this check ignores, so no loop occurs.
            if (editable.length() == 4) {
                int numberAttemps = Integer.parseInt(Preferences.getString("0", activity));

                String pinStr = pinField.getText().toString().trim();

                if (pinStr.isEmpty() || pinStr.length() <= 0) {
                    // pin cannot be empty
                    Toast.makeText(activity, R.string.entry_pin_unlock, Toast.LENGTH_SHORT).show();
                } else {
                    if (pinStr.equalsIgnoreCase(Preferences.getString("pin_security", activity))) {
                        Preferences.putString("0", "1", activity);
                        KeyboardUtil.hideKeyboard(pinField);
                        KeyboardUtil.hideKeyboard(repeatPinField);

                        // A correct PIN here deletes the stored PIN instead of only unlocking.
                        if (deleteMode == 1) {
                            Preferences.removeString("pin_security", activity);
                            if (activity.slidingMenu.isMenuShowing()) {
                                activity.refreshProfileUi(activity.profileImage);
                            }
                        }

                        dismiss();
                    } else {
                        pinField.setText("");

                        numberAttemps = numberAttemps + 1;
                        attemptsText.setText(activity.getResources().getString(R.string.number_attemps) + " " + numberAttemps + "/5");
                        Preferences.putString("0", numberAttemps + "", activity);

                        // After five wrong entries (counter 6) the counter is reset and the user
                        // is logged out; otherwise a toast reports the wrong PIN.
                        if (numberAttemps > 5) {
                            Preferences.putString("0", "0", activity);
                            AppHelper.logoutToLogin(activity);

                        } else {
                            Toast.makeText(activity, R.string.invalid_pin, Toast.LENGTH_SHORT).show();

                        }
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // No back-key handler is installed in unlock mode.
        if (mode != 1) {
            getDialog().setOnKeyListener(
                    new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                            // Consumes both the down and the up events of the back key.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                // Key-up (or any action other than down) always closes the dialog.
                                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                                    KeyboardUtil.hideKeyboard(pinField);
                                    KeyboardUtil.hideKeyboard(repeatPinField);
                                    dismiss();
                                } else {
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    // On key-down, if an input method is active, only the keyboard
                                    // is hidden and the dialog stays open.
                                    if (imm.isAcceptingText()) {// verify if the soft keyboard is open
                                        KeyboardUtil.hideKeyboard(pinField);
                                        KeyboardUtil.hideKeyboard(repeatPinField);
                                    } else {
                                        KeyboardUtil.hideKeyboard(pinField);
                                        KeyboardUtil.hideKeyboard(repeatPinField);
                                        dismiss();
                                    }
                                }
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed on every pause, in every mode, including unlock mode.
        KeyboardUtil.hideKeyboard(pinField);
        KeyboardUtil.hideKeyboard(repeatPinField);
        dismiss();
    }

}

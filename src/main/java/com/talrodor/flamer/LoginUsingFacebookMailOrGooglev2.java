/*
 * Registers a new account by email from a form. The screen fills the email field from the device's
 * accounts and lets the user pick a province and locality. On submit it validates the fields,
 * registers with GCM in a background task, then posts the form to the server's /api/register
 * endpoint. A successful reply stores the session token, the registration id and many profile
 * values in preferences, then opens MainActivity; other replies dismiss the progress dialog and
 * show a toast or a modal. onCreate and the success path each send an install ping to
 * /api/registerInstall, guarded by preference flags that are written only when the server answers
 * success. The GCM id is cached with the app version and a one-week expiry, and flows through the
 * registrationId field from the submit handler to RegisterTask to registerUser.
 */
package com.talrodor.flamer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.activities.GenereActivity;
import com.android.slidingmenu.adapters.MailAdapter;
import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.KeyboardUtil;
import com.android.slidingmenu.util.FontUtils;
import com.android.slidingmenu.util.EmailValidator;
import com.android.slidingmenu.util.ViewUtils;
import com.talrodor.flamer.utility.NetworkUtils;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quimica.android.R;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own spinner listener: setupSpinners registers it on both spinners, and
 * onItemSelected tells them apart by view id.
 */
public class LoginUsingFacebookMailOrGooglev2 extends Activity implements AdapterView.OnItemSelectedListener {

    /**
     * The province spinner is filled from a resource array; the locality spinner gets a new
     * adapter each time a province is selected.
     */
    private Spinner provinceSpinner, localidadSpinner;
    /**
     * Lists the addresses from loadAccountEmails; tapping one copies it into the email field and
     * collapses the list.
     */
    public ListView mailListView;
    /**
     * toggleContainer wraps the account list and gets a fixed pixel height in initViews;
     * locationContainer is collapsed on every start.
     */
    public LinearLayout toggleContainer, locationContainer;
    public MailAdapter mailAdapter;
    /**
     * Toggles toggleContainer through addMail, switching between the add and remove icons.
     */
    public ImageView addMailButton;
    private EditText emailField, passwordField, nickField, dayField, monthField, yearField;
    /**
     * Passed to gcmClient.register in RegisterTask.doInBackground.
     */
    private String senderId = "YOUR_GCM_SENDER_ID";
    /**
     * Created in the submit handler; RegisterTask also creates it if it is still null when the
     * task runs.
     */
    public GoogleCloudMessaging gcmClient;
    /**
     * Set to the cached id on submit, replaced by the GCM result when registration succeeds, then
     * copied again in registerUser before saveRegistration persists it.
     */
    private String registrationId;
    /**
     * Filled from preferences in registerUser, with country defaulting to "ES"; only country goes
     * into the request form.
     */
    public String city, country, province;
    /**
     * The same list object is cleared and refilled in place by loadAccountEmails, so the adapter
     * and this field share it.
     */
    public List<String> mailAccounts = new ArrayList<>();
    /**
     * Starts true; addMail flips it on each call and picks the icon and the expand or collapse
     * from it.
     */
    public boolean containerHidden = true;

    /**
     * Returns this package's versionCode, so a cached GCM registration can be tied to the build
     * that created it. A missing package becomes a RuntimeException instead of a checked
     * exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Error al obtener versión: " + e);
        }
    }

    /**
     * Persists the GCM registration in the SharedPreferences file named after MainActivity's
     * simple class name; getRegistrationId reads the same file, so the two names must stay in
     * step.
     */
    private void saveRegistration(Context context, String userName, String registrationId) {
        final SharedPreferences prefs = getSharedPreferences(
                MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user", userName);
        editor.putString("registration_id", registrationId);
        editor.putInt("appVersion", appVersion);
        // 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, which is seven days. That fits in an int
        // before it is widened for the addition to the long timestamp.
        editor.putLong("onServerExpirationTimeMs",
                System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 7);
        // commit writes synchronously on the calling thread; its boolean result is ignored.
        editor.commit();
    }

    /**
     * Returns the cached GCM id, or "" when none is stored, the app version changed since it was
     * saved, or its expiry has passed. Callers treat "" as not registered.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getSharedPreferences(
                MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        String registrationId = prefs.getString("registration_id", "");
        // An empty stored value counts the same as a missing key, since both produce "" here.
        if (registrationId.length() == 0) {
            Log.d("quimica", "Registro GCM no encontrado.");
            return "";
        }
        String userName = prefs.getString("user", "user");
        // Integer.MIN_VALUE as default never matches a real versionCode, which Android requires to
        // be positive, so a missing version forces re-registration.
        int appVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        long expirationTime = prefs.getLong("onServerExpirationTimeMs", -1);
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm",
                Locale.getDefault());
        // The formatted expiry is used only for the log line below.
        String expirationDate = dateFormat.format(new Date(expirationTime));
        Log.d("quimica", "Registro GCM encontrado (usuario=" + userName
                + ", version=" + appVersion + ", expira=" + expirationDate + ")");
        int currentVersion = getAppVersion(context);
        // Example: saved under versionCode 3 and now running 4, the cached id is dropped and "" is
        // returned.
        if (appVersion != currentVersion) {
            Log.d("quimica", "Nueva versión de la aplicación.");
            return "";
        } else if (System.currentTimeMillis() > expirationTime) {
            Log.d("quimica", "Registro GCM expirado.");
            return "";
        }
        return registrationId;
    }

    /**
     * Looks up the views and must run after setContentView. Spinners are found first because
     * setupSpinners attaches adapters and listeners to them. It then fills the account list, wires
     * the birth-date auto-advance and binds the submit handler.
     */
    private void initViews() {
        provinceSpinner = (Spinner) findViewById(R.id.sp_provincia);
        localidadSpinner = (Spinner) findViewById(R.id.sp_localidad);
        setupSpinners();
        mailListView = (ListView) findViewById(R.id.listMail);
        toggleContainer = (LinearLayout) findViewById(R.id.container_toggle_channels);
        locationContainer = (LinearLayout) findViewById(R.id.containerLocation);
        emailField = (EditText) findViewById(R.id.reg_email);
        passwordField = (EditText) findViewById(R.id.reg_passw);
        nickField = (EditText) findViewById(R.id.reg_nick);
        dayField = (EditText) findViewById(R.id.lbl_dd);
        monthField = (EditText) findViewById(R.id.lbl_mm);
        yearField = (EditText) findViewById(R.id.lbl_yyyy);
        addMailButton = (ImageView) findViewById(R.id.addMail);
        Button reg_continue = (Button) findViewById(R.id.register_mail);
        // Both branches collapse locationContainer, so it starts collapsed whether or not
        // city_user is stored.
        if (com.android.slidingmenu.util.Preferences.containsKey("city_user", this)) {
            ViewUtils.collapse(locationContainer);
        } else {
            ViewUtils.collapse(locationContainer);
        }
        //Set font to the Layout
        Typeface libsenFont = FontUtils.getTypeface(this);
        emailField.setTypeface(libsenFont);
        passwordField.setTypeface(libsenFont);
        nickField.setTypeface(libsenFont);
        dayField.setTypeface(libsenFont);
        monthField.setTypeface(libsenFont);
        yearField.setTypeface(libsenFont);
        // Replaces the field with the deduplicated account addresses before the adapter is built
        // on the same list.
        mailAccounts = loadAccountEmails();
        mailAdapter = new MailAdapter(this, mailAccounts);
        mailListView.setAdapter(mailAdapter);
        //configuración dinámica del tamaño del listview
        float scale = getResources().getDisplayMetrics().density;
        // Converts 52 dp to pixels with rounding; at density 2.0 that is 52 * 2 + 0.5 = 104.5,
        // truncated to 104 px.
        int itemSize = (int) (52 * scale + 0.5f);
        // Sizes the container to show every account without scrolling; for example, 3 accounts at
        // 104 px give 312 px, and no accounts give a height of 0.
        toggleContainer.getLayoutParams().height = (itemSize * mailAccounts.size());
        //Muestro el boton + solo si hay más de una cuenta
        if (mailAccounts != null && mailAccounts.size() > 1) {
            // With one account that address is already in the email field, so the picker is
            // hidden.
            addMailButton.setVisibility(View.VISIBLE);
        } else {
            addMailButton.setVisibility(View.GONE);
        }
        if (mailAccounts.size() > 0) {
            // Prefills the first entry. The list order comes from a HashSet, so which address
            // comes first is not fixed.
            emailField.setText(mailAccounts.get(0) + "");
        }
        // Looks up the same three date fields again before attaching the watchers.
        dayField = (EditText) findViewById(R.id.lbl_dd);
        monthField = (EditText) findViewById(R.id.lbl_mm);
        yearField = (EditText) findViewById(R.id.lbl_yyyy);
        dayField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // The watcher reads the field text rather than s, and skips empty or blank input
                // before parsing.
                if (!dayField.getText().toString().trim().equals("")) {
                    int current = Integer.parseInt(dayField.getText().toString().trim());
                    // Auto-advances once the day cannot take a second digit. "1" stays (it could
                    // become 12), "12" moves on, and a single "9" moves on at once. "31" does not
                    // advance because of the exclusive upper bound.
                    if (current >= 9 && current < 31) {
                        monthField.requestFocus();
                    }
                }
            }
        });
        monthField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (!monthField.getText().toString().trim().equals("")) {
                    int current = Integer.parseInt(monthField.getText().toString().trim());
                    // "1" stays in the month field, since it could become 10 to 12. Months 2 to 11
                    // jump to the year, and 12 does not because of the exclusive upper bound.
                    if (current >= 2 && current < 12) {
                        yearField.requestFocus();
                    }
                }
            }
        });
        yearField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (!yearField.getText().toString().trim().equals("")) {
                    int current = Integer.parseInt(yearField.getText().toString().trim());
                    // Hides the keyboard once a full year in range is typed. Partial input such as
                    // "19" or "199" falls below 1900 and leaves it open.
                    if (current >= 1900 && current < 2017) {
                        InputMethodManager inputManager = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(yearField.getWindowToken(), 0);
                    }
                }
            }
        });
        reg_continue.setTypeface(libsenFont);
        mailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The list holds Strings from mailAccounts, so the cast matches the adapter's
                // data.
                final String item = (String) mailListView.getItemAtPosition(position);
                emailField.setText(item + "");
                ViewUtils.collapse(toggleContainer);
                addMailButton.setImageResource(R.drawable.ic_add_white_24dp);
            }
        });
        // Hides the keyboard on touch-down so it does not cover the dropdown. Returning false lets
        // the spinner still handle the touch and open.
        provinceSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard();
                }
                return false;
            }
        });
        // Same keyboard handling as the province spinner.
        localidadSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard();
                }
                return false;
            }
        });
        // Collects and trims the form, validates it, and starts RegisterTask only when validation
        // passes and a network is available.
        reg_continue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.wtf("quimicaaaaa", "continuarrrrrrrrrrrrrrrrrrrr 2222222222222 datos usuarios y fecha de nacimientoooooooo");
                String email = emailField.getText().toString().trim();
                String password = passwordField.getText().toString().trim();
                String nick = nickField.getText().toString().trim();
                String day = dayField.getText().toString().trim();
                String month = monthField.getText().toString().trim();
                String year = yearField.getText().toString().trim();
                // Builds year-month-day without zero padding; "1990", "5", "7" become "1990-5-7".
                String birthDate = year + "" + "-" + month + "-" + day + "";
                // The validator receives the fields themselves rather than the trimmed strings,
                // plus the application context.
                boolean isValid = EmailValidator.validate(emailField, passwordField, nickField, dayField, monthField, yearField, getApplicationContext());
                if (isValid) {
                    // hideKeyboard runs only after validation passes and a network is available, so
                    // a rejected form keeps the keyboard up.
                    if (NetworkUtils.isNetworkConnected(LoginUsingFacebookMailOrGooglev2.this)) {
                        hideKeyboard();
                        // The client and cached id are set before the task starts. RegisterTask
                        // still calls register and overwrites registrationId on success.
                        gcmClient = GoogleCloudMessaging.getInstance(LoginUsingFacebookMailOrGooglev2.this);
                        registrationId = getRegistrationId(LoginUsingFacebookMailOrGooglev2.this);
                        new RegisterTask(email, password, nick, birthDate).execute();
                    } else {
                        // Offline: nothing is sent and the form stays as entered.
                        Toast.makeText(LoginUsingFacebookMailOrGooglev2.this, R.string.check_internet, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Sends the registration-complete install ping (typeId 5) only while no sessionToken exists
     * and the completion flag is unset; registerInstallComplete sets that flag after a successful
     * reply.
     */
    private void checkInstallRegistration() {
        if (!com.android.slidingmenu.util.Preferences.containsKey("sessionToken", this)) {
            if (!com.android.slidingmenu.util.Preferences.containsKey("server_ping_view_register_complete", this)) {
                // On Marshmallow and above the ip is sent as "false". Older versions send the
                // device IP, or "false" when AppHelper returns an empty string.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    registerInstallComplete("false");
                } else {
                    registerInstallComplete((AppHelper.getDeviceIp(this).length() > 0 ? AppHelper.getDeviceIp(this) : "false"));
                }
            }
        }
    }

    /**
     * Prepara los spinners, llenando el de provincia con todas las provincias.
     */
    private void setupSpinners() {
        // Fills the province spinner from R.array.provincias with the stock platform item and
        // dropdown layouts.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.provincias, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        provinceSpinner.setAdapter(adapter);
        // One listener for both spinners; onItemSelected switches on the parent's id.
        provinceSpinner.setOnItemSelectedListener(this);
        localidadSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Restyles the shown item to white 16 sp text and hides the keyboard on every selection. For a
     * province it rebuilds the locality list.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, android.view.View view, int position,
                               long id) {
        ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
        ((TextView) parent.getChildAt(0)).setTextSize(16);
        hideKeyboard();
        switch (parent.getId()) {
            // Maps the province position into array_provincia_a_localidades, whose entries are
            // themselves text arrays.
            case R.id.sp_provincia:
                TypedArray localidades = getResources().obtainTypedArray(
                        R.array.array_provincia_a_localidades);
                // Position p above 0 reads entry p - 1, and position 0 reads entry 0. For example,
                // position 3 loads entry 2, while positions 0 and 1 both load entry 0.
                CharSequence[] provinciaSeleccionada = localidades.getTextArray(position > 0 ? position - 1 : 0);
                // The TypedArray must be recycled once read; the text array has already been taken
                // out of it.
                localidades.recycle();
                List<CharSequence> listaLocalidades = new ArrayList<CharSequence>();
                for (CharSequence ciudad : provinciaSeleccionada) {
                    listaLocalidades.add(ciudad);
                }
                // Puts the prompt string ahead of the localities so it is the first item and the
                // default selection.
                listaLocalidades.add(0, getString(R.string.localidad_prompt));
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                        this, android.R.layout.simple_spinner_item, android.R.id.text1,
                        listaLocalidades);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // A fresh adapter replaces the previous province's localities and resets the
                // locality selection.
                localidadSpinner.setAdapter(adapter);
                break;
            // Locality selections get only the shared styling and keyboard hiding above.
            case R.id.sp_localidad:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On versions before Jelly Bean the theme is applied explicitly, and before super.onCreate
        // so it takes effect for the window.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            super.setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity);
        // initViews calls findViewById, so it needs the layout set just above.
        initViews();
        // Sends the first install ping (typeId 4) only for users without a sessionToken and only
        // until the server_ping_view_register flag is stored.
        if (!com.android.slidingmenu.util.Preferences.containsKey("sessionToken", this)) {
            if (!com.android.slidingmenu.util.Preferences.containsKey("server_ping_view_register", this)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    registerInstall("false");
                } else {
                    registerInstall((AppHelper.getDeviceIp(this).length() > 0 ? AppHelper.getDeviceIp(this) : "false"));
                }
            }
        }
    }

    public List<String> loadAccountEmails() {
        mailAccounts.clear();
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(this).getAccounts();
        for (Account account : accounts) {
            // The pattern is checked on the trimmed name, and the stored value is the lowercased
            // trimmed name.
            if (emailPattern.matcher(account.name.trim()).matches()) {
                final String possibleEmail = account.name.toLowerCase().trim();
                mailAccounts.add(possibleEmail);
            }
        }
        Set<String> unique = new HashSet<String>();
        unique.addAll(mailAccounts);
        mailAccounts.clear();
        mailAccounts.addAll(unique);
        return mailAccounts;
    }

    /**
     * Posts device details to /api/registerInstall with typeId 4. A failure is ignored, so the
     * flag stays unset and the next onCreate sends the ping again.
     */
    public void registerInstall(String ip) {
        OkHttpClient client = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("hashSession", (com.android.slidingmenu.util.Preferences.containsKey("hash_session", this) ? com.android.slidingmenu.util.Preferences.getString("hash_session", this) : "false"))
                .add("brand", Build.BRAND + "")
                .add("model", Build.MODEL + "")
                .add("so", "1")
                .add("ip", "" + ip)
                .add("deviceVersion", AppHelper.getAppVersion(this))
                .add("appVersion", getResources().getString(R.string.app_version) + "")
                .add("typeId", "4")
                .build();
        Request request = new Request.Builder()
                .url(getString(R.string.url_server) + "/api/registerInstall")
                .post(formBody)
                .build();
        // The request runs on an OkHttp worker thread; the preference write is handed to the UI
        // thread through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body can be read only once, so it is read here on the worker thread and
                // passed to the UI runnable as a string.
                final String responseBody = response.body().string();
                Looper.prepare();
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            JSONObject response_server = new JSONObject(responseBody);
                            String success = response_server.getString("success");
                            // Only the string "true" stores the flag. A reply without "success"
                            // throws JSONException, which is logged, so the ping repeats later.
                            if (success.equals("true")) {
                                com.android.slidingmenu.util.Preferences.putString("server_ping_view_register", "Y", LoginUsingFacebookMailOrGooglev2.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // Closes the response in every case, after the parse attempt.
                            response.body().close();
                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
    }

    /**
     * Registers with GCM off the UI thread. On success it continues to registerUser with the same
     * dialog. On an IOException it dismisses the dialog and shows the check_internet message; the
     * user can send the form again.
     */
    class RegisterTask extends AsyncTask<String, Void, String> {

        /**
         * Created in onPreExecute and handed to registerUser, whose callbacks dismiss it.
         */
        ProgressDialog progressDialog;
        String email;
        String password;
        String nick;
        String birthDate;
        /**
         * Starts true and turns false only when GCM registration throws IOException; onPostExecute
         * branches on it.
         */
        boolean registrationOk = true;

        /**
         * Holds the trimmed form values until onPostExecute forwards them to registerUser.
         */
        public RegisterTask(String email, String password, String nick, String birthDate) {
            this.email = email;
            this.password = password;
            this.nick = nick;
            this.birthDate = birthDate;
        }

        /**
         * Shows a non-cancelable progress dialog, so the user cannot send the form twice while
         * registering.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(LoginUsingFacebookMailOrGooglev2.this, R.style.CustomDialogTheme);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The custom layout is set after show(), and the text view is looked up in that
            // layout, so this order has to stay.
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            TextView progressText = (TextView) progressDialog.findViewById(R.id.txtProgressDialog);
            progressText.setText(getResources().getString(R.string.register_user) + "");
        }

        /**
         * Ignores params and always returns "". The outcome is carried by registrationOk and the
         * registrationId field instead.
         */
        @Override
        protected String doInBackground(String... params) {
            Log.d("quimicaT", "entro a background : " + email + " " + nick + " " + birthDate);
            try {
                // Covers the case where the task starts without the submit handler having created
                // the client.
                if (gcmClient == null) {
                    gcmClient = GoogleCloudMessaging.getInstance(LoginUsingFacebookMailOrGooglev2.this);
                }
                // Writes the outer registrationId on the background thread; onPostExecute reads it
                // on the UI thread after this returns.
                registrationId = gcmClient.register(senderId);
                Log.d("quimica", "Registrado en GCM: registration_id=" + registrationId);
            } catch (IOException ex) {
                registrationOk = false;
                ex.printStackTrace();
                Log.d("quimica", "Error registro en GCM:" + ex.getMessage());
            }
            return "";
        }

        /**
         * Runs on the UI thread. Success hands over to registerUser, which owns the dialog from
         * then on.
         */
        @Override
        protected void onPostExecute(String resultado) {
            super.onPostExecute(resultado);
            if (registrationOk) {
                registerUser(email, password, nick, birthDate, registrationId, progressDialog);
            } else {
                progressDialog.dismiss();
                Toast.makeText(LoginUsingFacebookMailOrGooglev2.this, R.string.check_internet, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the registration form to /api/register with 30-second connect, read and write
     * timeouts. The reply decides between storing the new session and opening MainActivity, or
     * dismissing the dialog and reporting the server's error code.
     */
    public void registerUser(String email, String password, String nick, String birthDate, String registrationId, final ProgressDialog progressDialog) {
        OkHttpClient client = new OkHttpClient().newBuilder().readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS).build();
        // Brand and model joined by a space; sent as model and stored as name_model_device on
        // success.
        String model_device = Build.BRAND + " " + Build.MODEL;
        String version = AppHelper.getAppVersion(LoginUsingFacebookMailOrGooglev2.this);
        String genere = com.android.slidingmenu.util.Preferences.getString("genere", LoginUsingFacebookMailOrGooglev2.this);
        // City and province default to "" and country to "ES" when the keys are absent.
        city = com.android.slidingmenu.util.Preferences.containsKey("city_user", LoginUsingFacebookMailOrGooglev2.this) ? com.android.slidingmenu.util.Preferences.getString("city_user", LoginUsingFacebookMailOrGooglev2.this) : "";
        country = com.android.slidingmenu.util.Preferences.containsKey("country_user", LoginUsingFacebookMailOrGooglev2.this) ? com.android.slidingmenu.util.Preferences.getString("country_user", LoginUsingFacebookMailOrGooglev2.this) : "ES";
        province = com.android.slidingmenu.util.Preferences.containsKey("province", LoginUsingFacebookMailOrGooglev2.this) ? com.android.slidingmenu.util.Preferences.getString("province", LoginUsingFacebookMailOrGooglev2.this) : "";
        Log.d("quimicaT", "gcm: " + registrationId);
        // Copies the id into the field so the success path's saveRegistration and
        // registration_id_gcm_old both use this value.
        this.registrationId = registrationId;
        RequestBody formBody;
        String gender_wanted;
        // Maps the stored genere to the wanted value: "1" gives "2", anything else gives "1". It
        // is saved under "wanted" on success.
        if (genere.equals("1")) {
            gender_wanted = "2";
        } else {
            gender_wanted = "1";
        }
        // country falls back to "ES" when the stored value is empty. registrationIdOld carries the
        // id saved by a previous successful registration, or "".
        formBody = new FormBody.Builder()
                .add("email", email + "")
                .add("password", password + "")
                .add("firstName", nick + "")
                .add("genere", genere + "")
                .add("dateOfBirth", birthDate + "")
                .add("country", country.isEmpty() ? "ES" : country + "")
                .add("ip", AppHelper.getDeviceIp(LoginUsingFacebookMailOrGooglev2.this) + "")
                .add("registrationId", registrationId + "")
                .add("registrationIdOld", com.android.slidingmenu.util.Preferences.containsKey("registration_id_gcm_old", LoginUsingFacebookMailOrGooglev2.this) ? com.android.slidingmenu.util.Preferences.getString("registration_id_gcm_old", LoginUsingFacebookMailOrGooglev2.this) : "")
                .add("so", "ANDROID")
                .add("model", model_device + "")
                .add("isFacebook", "2")
                .add("version", version + "")
                .add("appVersion", getResources().getString(R.string.app_version) + "")
                .build();
        Request request = new Request.Builder()
                .url(getString(R.string.url_server) + "/api/register")
                .post(formBody)
                .build();
        // Both callbacks run on an OkHttp worker thread, so UI work is posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Any network failure dismisses the dialog and shows the check_internet modal;
                // nothing is stored.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Looper.prepare();
                runOnUiThread(new Runnable() {
                    public void run() {
                        AppHelper.showModalDialog(LoginUsingFacebookMailOrGooglev2.this, "", getResources().getString(R.string.check_internet) + "");
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Reads the body once on the worker thread; the UI runnable parses the string and
                // closes the body afterwards.
                final String responseBody = response.body().string();
                Log.d("quimicaT", "respuesta recibida");
                Looper.prepare();
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            JSONObject response_server = new JSONObject(responseBody);
                            String success = response_server.getString("success");
                            // checkInstallRegistration runs before sessionToken is written below,
                            // so its no-token guard still passes on a first registration.
                            if (success.equals("true")) {
                                //Check Install
                                checkInstallRegistration();
                                // The GCM registration is saved before the required fields are
                                // read. A reply missing currentLikes or myUserId still leaves it
                                // saved, then lands in the JSONException handler.
                                saveRegistration(LoginUsingFacebookMailOrGooglev2.this, nick, LoginUsingFacebookMailOrGooglev2.this.registrationId);
                                String userId = "";
                                String token = "";
                                String currentLikes = "";
                                String creditsShareFacebook = "";
                                String creditsLoginDaily = "";
                                String emailVerified = "";
                                // sessionToken is optional; when absent, "" is what gets stored
                                // under sessionToken.
                                if (response_server.has("sessionToken")) {
                                    token = response_server.getString("sessionToken");
                                }
                                // currentLikes and myUserId are required: getString throws
                                // JSONException if either is missing, which skips every preference
                                // write below.
                                currentLikes = response_server.getString("currentLikes");
                                userId = response_server.getString("myUserId");
                                if (response_server.has("emailVerified")) {
                                    emailVerified = response_server.getString("emailVerified");
                                } else {
                                    emailVerified = "N";
                                }
                                // Defaults to 5 and 20 credits when the server omits the values;
                                // getInt results are stored as strings.
                                creditsLoginDaily = (response_server.has("creditsLoginDaily") ? response_server.getInt("creditsLoginDaily") + "" : 5 + "");
                                creditsShareFacebook = (response_server.has("creditsShareFacebook") ? response_server.getInt("creditsShareFacebook") + "" : 20 + "");
                                com.android.slidingmenu.util.Preferences.putString("credits_day_login", creditsLoginDaily + "", LoginUsingFacebookMailOrGooglev2.this);
                                com.android.slidingmenu.util.Preferences.putString("credits_share_facebook", creditsShareFacebook + "", LoginUsingFacebookMailOrGooglev2.this);
                                // Stores the current id so the next registerUser call sends it as
                                // registrationIdOld.
                                com.android.slidingmenu.util.Preferences.putString("registration_id_gcm_old", LoginUsingFacebookMailOrGooglev2.this.registrationId + "", LoginUsingFacebookMailOrGooglev2.this);
                                com.android.slidingmenu.util.Preferences.putString("email_verified", emailVerified + "", LoginUsingFacebookMailOrGooglev2.this);
                                com.android.slidingmenu.util.Preferences.putString("login_app", "Y", LoginUsingFacebookMailOrGooglev2.this);
                                com.android.slidingmenu.util.Preferences.putString("nickname", "" + nick, LoginUsingFacebookMailOrGooglev2.this);
                                com.android.slidingmenu.util.Preferences.putString("sessionToken", "" + token, LoginUsingFacebookMailOrGooglev2.this);
                                com.android.slidingmenu.util.Preferences.putString("wanted", "" + gender_wanted, LoginUsingFacebookMailOrGooglev2.this);
                                com.android.slidingmenu.util.Preferences.putString("name_model_device", "" + model_device, LoginUsingFacebookMailOrGooglev2.this);
                                com.android.slidingmenu.util.Preferences.putString("version", "" + version, LoginUsingFacebookMailOrGooglev2.this);
                                com.android.slidingmenu.util.Preferences.putString("currentLikes", "" + currentLikes, LoginUsingFacebookMailOrGooglev2.this);
                                com.android.slidingmenu.util.Preferences.putString("user_status", "1", LoginUsingFacebookMailOrGooglev2.this);
                                com.android.slidingmenu.util.Preferences.putString("first_register", "Y", LoginUsingFacebookMailOrGooglev2.this);
                                com.android.slidingmenu.util.Preferences.putString("email_address", email + "", LoginUsingFacebookMailOrGooglev2.this);
                                com.android.slidingmenu.util.Preferences.putString("counter_messages", "1", LoginUsingFacebookMailOrGooglev2.this);
                                com.android.slidingmenu.util.Preferences.putString("my_user_id", "" + userId, LoginUsingFacebookMailOrGooglev2.this);
                                com.android.slidingmenu.util.Preferences.putString("birthday_verified", "Y", LoginUsingFacebookMailOrGooglev2.this);
                                // Stores today's date as yyyy-MM-dd, formatted with the default
                                // locale.
                                com.android.slidingmenu.util.Preferences.putString("last_connection", new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()), LoginUsingFacebookMailOrGooglev2.this);
                                // Clears the three stored search preferences so the new account
                                // starts from their defaults.
                                com.android.slidingmenu.util.Preferences.removeString("radius_preferences", LoginUsingFacebookMailOrGooglev2.this);
                                com.android.slidingmenu.util.Preferences.removeString("min_age_preferences", LoginUsingFacebookMailOrGooglev2.this);
                                com.android.slidingmenu.util.Preferences.removeString("max_age_preferences", LoginUsingFacebookMailOrGooglev2.this);
                                // The dialog is dismissed before navigation so it does not outlive
                                // the activity.
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                Intent intent = new Intent(LoginUsingFacebookMailOrGooglev2.this, MainActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out);
                                // finish removes this screen, so back from MainActivity does not
                                // return to the form.
                                finish();
                            } else {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                // errorNum arrives as a string and is parsed to pick the reaction.
                                // Codes 1 and 4 to 7 only dismiss the dialog, 2 shows try_again, 3
                                // shows the already-registered modal, and any other code shows
                                // check_internet.
                                switch (Integer.parseInt(response_server.getString("errorNum"))) {
                                    case 1:
                                        break;
                                    case 2:
                                        Toast.makeText(LoginUsingFacebookMailOrGooglev2.this, R.string.try_again, Toast.LENGTH_SHORT).show();
                                        break;
                                    case 3:
                                        //email ya registrado
                                        final NiftyDialogBuilder emailRegisteredDialog = NiftyDialogBuilder.getInstance(LoginUsingFacebookMailOrGooglev2.this);
                                        emailRegisteredDialog.withTitle(null);
                                        emailRegisteredDialog.withMessage(null);
                                        emailRegisteredDialog.isCancelableOnTouchOutside(false);
                                        emailRegisteredDialog.withDialogColor(Color.TRANSPARENT);
                                        emailRegisteredDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        emailRegisteredDialog.withDuration(500);
                                        emailRegisteredDialog.withEffect(Effectstype.Slidetop);
                                        // Uses the shared modal_general layout; its text, exit and
                                        // accept views are looked up below.
                                        emailRegisteredDialog.setCustomView(R.layout.modal_general, LoginUsingFacebookMailOrGooglev2.this);
                                        final TextView txt_message = (TextView) emailRegisteredDialog.findViewById(R.id.text);
                                        txt_message.setText(getResources().getString(R.string.email_registreted) + "");
                                        Button btn_exit = (Button) emailRegisteredDialog.findViewById(R.id.exit);
                                        // The exit button is collapsed, so only accept is visible;
                                        // both dismiss the modal.
                                        ViewUtils.collapse(btn_exit);
                                        Button btn_accept = (Button) emailRegisteredDialog.findViewById(R.id.accept);
                                        btn_exit.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View view) {
                                                emailRegisteredDialog.dismiss();
                                            }
                                        });
                                        btn_accept.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View view) {
                                                emailRegisteredDialog.dismiss();
                                            }
                                        });
                                        // The modal cannot be closed by touching outside it, so
                                        // accept is the way out.
                                        emailRegisteredDialog.show();
                                        break;
                                    case 4:
                                        break;
                                    case 5:
                                        break;
                                    case 6:
                                        break;
                                    case 7:
                                        break;
                                    default:
                                        Toast.makeText(LoginUsingFacebookMailOrGooglev2.this, R.string.check_internet, Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                        } catch (JSONException e) {
                            // Malformed JSON, or a missing required field on success, dismisses
                            // the dialog and shows error_reponse_server.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            e.printStackTrace();
                            Toast.makeText(LoginUsingFacebookMailOrGooglev2.this, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                        } finally {
                            // Closes the response body whether parsing succeeded or failed.
                            response.body().close();
                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
    }

    /**
     * Hides the keyboard, then flips containerHidden to expand or collapse the account list and
     * swap the add and remove icons.
     */
    public void addMail(View view) {
        hideKeyboard();
        if (containerHidden) {
            containerHidden = false;
            addMailButton.setImageResource(R.drawable.ic_remove_white_24dp);
            ViewUtils.expand(toggleContainer);
        } else {
            containerHidden = true;
            addMailButton.setImageResource(R.drawable.ic_add_white_24dp);
            ViewUtils.collapse(toggleContainer);
        }
    }

    /**
     * Removes login_app, opens GenereActivity with the fade transition and finishes this screen.
     */
    public void openGenere() {
        com.android.slidingmenu.util.Preferences.removeString("login_app", LoginUsingFacebookMailOrGooglev2.this);
        Intent intent = new Intent(this, GenereActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out);
        finish();
    }

    /**
     * Same request as registerInstall, but sends typeId 5 and, on a "true" reply, stores
     * server_ping_view_register_complete, which stops checkInstallRegistration from sending it
     * again.
     */
    public void registerInstallComplete(final String ip) {
        OkHttpClient client = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("hashSession", (com.android.slidingmenu.util.Preferences.containsKey("hash_session", this) ? com.android.slidingmenu.util.Preferences.getString("hash_session", this) : "false"))
                .add("brand", Build.BRAND + "")
                .add("model", Build.MODEL + "")
                .add("so", "1")
                .add("ip", "" + ip)
                .add("deviceVersion", AppHelper.getAppVersion(this))
                .add("appVersion", getResources().getString(R.string.app_version) + "")
                .add("typeId", "5")
                .build();
        Request request = new Request.Builder()
                .url(getString(R.string.url_server) + "/api/registerInstall")
                .post(formBody)
                .build();
        // Network failures are ignored, so the completion flag stays unset and the ping repeats
        // after a later successful registration.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String responseBody = response.body().string();
                Looper.prepare();
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            JSONObject response_server = new JSONObject(responseBody);
                            String success = response_server.getString("success");
                            if (success.equals("true")) {
                                // This flag is what checkInstallRegistration tests before sending
                                // this ping.
                                com.android.slidingmenu.util.Preferences.putString("server_ping_view_register_complete", "Y", LoginUsingFacebookMailOrGooglev2.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            response.body().close();
                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
    }

    /**
     * Calls the helper on each of the six text fields, since any of them may hold focus.
     */
    public void hideKeyboard() {
        KeyboardUtil.hideKeyboard(emailField);
        KeyboardUtil.hideKeyboard(passwordField);
        KeyboardUtil.hideKeyboard(nickField);
        KeyboardUtil.hideKeyboard(dayField);
        KeyboardUtil.hideKeyboard(monthField);
        KeyboardUtil.hideKeyboard(yearField);
    }

    /**
     * super.onBackPressed finishes this activity, and openGenere then starts GenereActivity, so
     * back leads there rather than to whatever was below.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        openGenere();
    }

    /**
     * Only forwards to the framework; no state is saved or restored here.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

/*
 * Lets the user ask the server to reset their password by email, then sends them back to the login
 * screen. recoveryPassword checks the typed address and network state, and only then calls
 * requestRecovery. requestRecovery shows a blocking progress dialog and posts the form
 * asynchronously with OkHttp. Its callbacks run on a background thread, dismiss the dialog and
 * hand the result to the UI thread, which shows a modal dialog or a toast.
 */
package com.android.slidingmenu.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.KeyboardUtil;
import com.android.slidingmenu.util.EmailValidator;
import com.talrodor.flamer.utility.NetworkUtils;
import com.quimica.android.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RecoveryPasswordActivity extends Activity {

    public Button recoveryButton;
    public AutoCompleteTextView emailInput;


    /**
     * Starts LoginActivity with a slow fade and finishes this screen, so going back from login
     * does not return here.
     */
    public void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out);
        finish();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity; goToLogin then opens the login screen in its
        // place, so back always leads to login.
        super.onBackPressed();
        goToLogin();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate because a theme must be in place before the
        // window is built; only versions below Jelly Bean get it applied here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            super.setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the platform throws once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_recovery_password);

        emailInput = (AutoCompleteTextView) findViewById(R.id.email);
        recoveryButton = (Button) findViewById(R.id.btn_recovery);
        // Clearing the transformation method shows the button label as written, without the
        // button's default all-caps styling.
        recoveryButton.setTransformationMethod(null);


    }

    /**
     * Takes a View so it can act as a click handler. An empty field and a badly formed address
     * both set the same error on the field, and no request is made. A valid address hides the
     * keyboard first, and then either starts the request or shows a check-internet toast when
     * offline.
     */
    public void recoveryPassword(View view) {
        String email = emailInput.getText().toString();

        if (email.isEmpty()) {
            emailInput.setError("" + getResources().getString(R.string.error_mail));
        } else {

            if (EmailValidator.isValid(email)) {

                KeyboardUtil.hideKeyboard(emailInput);

                if (NetworkUtils.isNetworkConnected(this)) {
                    //conectado
                    requestRecovery(email);
                } else {
                    Toast toast = Toast.makeText(this, R.string.check_internet, Toast.LENGTH_SHORT);
                    toast.show();
                }

            } else {
                emailInput.setError("" + getResources().getString(R.string.error_mail));
            }

        }
    }

    /**
     * Sends email, device IP and app version as a form POST to the recovery endpoint under the
     * configured server URL. The dialog cannot be cancelled, so the screen stays blocked until a
     * callback dismisses it. The "" + prefix on email and IP turns a null value into the text
     * "null" rather than passing null to the form builder.
     */
    public void requestRecovery(final String email) {
        OkHttpClient client = new OkHttpClient();

        //Genera un dialog de carga para que el usuario espere
        final ProgressDialog progressDialog = new ProgressDialog(RecoveryPasswordActivity.this, R.style.CustomDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The custom layout is set after show(), and the label is looked up after that, so
        // findViewById searches the custom layout.
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        final TextView txtCargar = (TextView) progressDialog.findViewById(R.id.txtProgressDialog);
        //Fin de generacion de dialog

        //Texto de dialog
        String loading = "" + getResources().getString(R.string.recovering_password);
        txtCargar.setText(loading);

        FormBody formBody = new FormBody.Builder()
                .add("email", "" + email)
                .add("ip", "" + AppHelper.getDeviceIp(this))
                .add("version", AppHelper.getAppVersion(this))
                .build();
        Request request = new Request.Builder()
                .url(getString(R.string.url_server) + "/api/recoverPassword")
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            // Runs on an OkHttp worker thread when no response arrives at all, for example on a
            // timeout or DNS failure. The user sees the same check-internet message as in the
            // offline case.
            @Override
            public void onFailure(Call call, IOException e) {
                //Elimina el dialog de espera
                progressDialog.dismiss();
                //Fin de eliminado de dialog
                Looper.prepare(); //For Preparing Message Pool for the child Thread
                //Ahora se activa el main thread para mostrar mensajes
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppHelper.showModalDialog(RecoveryPasswordActivity.this, "", getResources().getString(R.string.check_internet));
                    }
                });
                Looper.myLooper().quit();
                Looper.loop(); //Loop in the message queue

            }

            // The body is read in full here on the worker thread, and only the resulting string is
            // passed to the UI thread for parsing.
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                //Elimina el dialog de espera
                progressDialog.dismiss();
                //Fin de eliminado de dialog
                final String jsonData = response.body().string();
                Log.d("quimicaT", "respuesta: " + jsonData);

                //Esto para mover la respuesta et Hilo principal
                //Convierte el JSON a un formato mas util
                Looper.prepare(); //For Preparing Message Pool for the child Thread
                //Ahora se activa el main thread para mostrar mensajes
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject json = new JSONObject(jsonData);

                            // getString turns a JSON boolean true into the text "true", so both
                            // {"success":true} and {"success":"true"} count as success.
                            if (json.getString("success").equals("true")) {
                                AppHelper.showModalDialog(RecoveryPasswordActivity.this, "", "" + getResources().getString(R.string.confirm_recovery_email));
                            } else {
                                // errorNum is read as text and then parsed. For example,
                                // {"success":"false","errorNum":"3"} shows the invalid-data toast,
                                // while "7" falls to default and shows the check-internet toast.
                                // Codes 1 and 2 show nothing.
                                switch (Integer.parseInt(json.getString("errorNum"))) {
                                    case 1:
                                        break;
                                    case 2:
                                        break;
                                    case 3:
                                        Toast.makeText(RecoveryPasswordActivity.this, R.string.invalid_data, Toast.LENGTH_SHORT).show();
                                        break;
                                    default:
                                        //Otro error
                                        Toast.makeText(RecoveryPasswordActivity.this, R.string.check_internet, Toast.LENGTH_SHORT).show();
                                        break;

                                }
                            }


                        } catch (JSONException e) {
                            // A body that is not a JSON object, or one missing success or
                            // errorNum, ends up here and shows the server-response error toast.
                            e.printStackTrace();

                            //Error al hacer parse et JSON
                            Toast.makeText(RecoveryPasswordActivity.this, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop(); //Loop in the message queue

            }
        });

    }
}

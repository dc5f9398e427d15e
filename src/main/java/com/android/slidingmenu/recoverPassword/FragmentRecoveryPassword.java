/*
 * Runs a password reset that starts from a link: onCreate takes the recovery key from the second
 * path segment of an ACTION_VIEW intent, stores it in recoveryKey and checks it with validateKey
 * against the server's /api/checkKey. If the key is rejected, or the reply can't be parsed, the
 * user is sent to LoginActivity and this screen finishes. modifyPassword checks the two typed
 * passwords and then calls submitNewPassword, which posts recoveryKey and both values to
 * /api/changePassword. On success the user goes back to LoginActivity with a success extra. Both
 * requests run asynchronously through OkHttp, and their results are applied on the UI thread.
 */
package com.android.slidingmenu.recoverPassword;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.slidingmenu.activities.LoginActivity;
import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.KeyboardUtil;
import com.quimica.android.R;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class FragmentRecoveryPassword extends FragmentActivity {


    /**
     * Set from the layout in onCreate and read by modifyPassword, so it is null until
     * setContentView has run.
     */
    public EditText repeatPasswordField;
    public EditText newPasswordField;
    /**
     * Set only when onCreate finds at least two path segments; otherwise it stays null and
     * submitNewPassword sends the text "null" because of the ""+ concatenation.
     */
    public String recoveryKey;

    /**
     * Shows a non-cancelable progress dialog so the user can't act until the server answers, then
     * posts the key with type "password".
     */
    public void validateKey(String idKeyPassword) {


        final ProgressDialog dialog = new ProgressDialog(FragmentRecoveryPassword.this, R.style.CustomDialogTheme);
        dialog.setCancelable(false);
        dialog.show();
        dialog.setContentView(R.layout.custom_progress_dialog);
        TextView progressTxt = (TextView) dialog.findViewById(R.id.txtProgressDialog);
        progressTxt.setText(""+FragmentRecoveryPassword.this.getResources().getString(R.string.validate_id_password));
        OkHttpClient client = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("id",""+idKeyPassword)
                .add("type","password")
                .build();
        Request request = new Request.Builder()
                .url(getString(R.string.url_server) + "/api/checkKey")
                .post(formBody)
                .build();
        final Call call=client.newCall(request);
        // OkHttp runs this callback on a worker thread, not the main thread, so every view or
        // dialog change below is wrapped in runOnUiThread.
        call.enqueue(new okhttp3.Callback(){



            @Override
            public void onFailure(Call call, IOException e) {
                dialog.dismiss();

                Looper.prepare();
                FragmentRecoveryPassword.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A network failure only shows the check-internet message; the user stays
                        // on this screen with the key unchecked.
                        AppHelper.showModalDialog(FragmentRecoveryPassword.this,"",""+FragmentRecoveryPassword.this.getResources().getString(R.string.check_internet));
                    }
                });

                Looper.myLooper().quit();
                Looper.loop();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                dialog.dismiss();
                // The body is read here on the worker thread, and only the resulting string is
                // passed to the UI runnable.
                final String responseBody = response.body().string();
                Log.d("quimicaT","respuesta confirm status: "+responseBody);
                Looper.prepare();
                FragmentRecoveryPassword.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonResponse = new JSONObject(responseBody);
                            // getString turns a JSON boolean true into "true", so both a boolean
                            // and a string "true" pass; a missing "success" key throws and falls
                            // into the catch below.
                            if(jsonResponse.getString("success").equals("true")){

                            }else {
                                // Any value other than "true" shows the invalid-link message, then
                                // replaces this screen with LoginActivity and finishes it, so the
                                // rejected key can't be used.
                                AppHelper.showModalDialog(FragmentRecoveryPassword.this,"",""+FragmentRecoveryPassword.this.getResources().getString(R.string.link_invalid));
                                Intent intent = new Intent(FragmentRecoveryPassword.this,LoginActivity.class);
                                FragmentRecoveryPassword.this.startActivity(intent);
                                FragmentRecoveryPassword.this.overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out);
                                FragmentRecoveryPassword.this.finish();
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                            // Malformed JSON or a missing field also sends the user back to login,
                            // the same as an explicit rejection.
                            Toast.makeText(FragmentRecoveryPassword.this,R.string.error_reponse_server,Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(FragmentRecoveryPassword.this,LoginActivity.class);
                            FragmentRecoveryPassword.this.startActivity(intent);
                            FragmentRecoveryPassword.this.overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out);
                            FragmentRecoveryPassword.this.finish();

                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }
        });

    }

    /**
     * Uses the stored recoveryKey rather than a parameter, so it depends on onCreate having parsed
     * the link; both passwords are sent as pwd and confirmPwd.
     */
    public void submitNewPassword(String newPassword,String repeatPassword) {
        final ProgressDialog dialog = new ProgressDialog(FragmentRecoveryPassword.this, R.style.CustomDialogTheme);
        dialog.setCancelable(false);
        dialog.show();
        dialog.setContentView(R.layout.custom_progress_dialog);
        TextView progressTxt = (TextView) dialog.findViewById(R.id.txtProgressDialog);
        progressTxt.setText(""+FragmentRecoveryPassword.this.getResources().getString(R.string.modifying_password));
        OkHttpClient client = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("id",""+recoveryKey)
                .add("pwd",""+newPassword)
                .add("confirmPwd",""+repeatPassword)
                .build();
        Request request = new Request.Builder()
                .url(getString(R.string.url_server) + "/api/changePassword")
                .post(formBody)
                .build();
        final Call call=client.newCall(request);
        call.enqueue(new okhttp3.Callback(){



            @Override
            public void onFailure(Call call, IOException e) {
                dialog.dismiss();

                Looper.prepare();
                FragmentRecoveryPassword.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppHelper.showModalDialog(FragmentRecoveryPassword.this,"",""+FragmentRecoveryPassword.this.getResources().getString(R.string.check_internet));
                    }
                });

                Looper.myLooper().quit();
                Looper.loop();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                dialog.dismiss();
                final String responseBody = response.body().string();
                Log.d("quimicaT","respuesta confirm status: "+responseBody);
                Looper.prepare();
                FragmentRecoveryPassword.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonResponse = new JSONObject(responseBody);
                            // On success, LoginActivity receives the extra success_password=OK,
                            // and finish removes this screen from the back stack.
                            if(jsonResponse.getString("success").equals("true")){
                                Intent intent = new Intent(FragmentRecoveryPassword.this,LoginActivity.class);
                                intent.putExtra("success_password","OK");
                                FragmentRecoveryPassword.this.startActivity(intent);
                                FragmentRecoveryPassword.this.overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out);
                                FragmentRecoveryPassword.this.finish();

                            }else if(jsonResponse.getInt("errorNum")==3){
                                Toast.makeText(FragmentRecoveryPassword.this,R.string.link_invalid,Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(FragmentRecoveryPassword.this,"Tu contraseña no pudo ser actualizada, intenta más tarde.",Toast.LENGTH_SHORT).show();
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                            // A parse failure only toasts and leaves the form open, so the user
                            // can try again.
                            Toast.makeText(FragmentRecoveryPassword.this,R.string.error_reponse_server,Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
    }

    /**
     * Both inputs are trimmed, so leading and trailing spaces never count toward the six-character
     * minimum or the equality check.
     */
    public void modifyPassword(View view){
        String newPassword = newPasswordField.getText().toString().trim();
        String repeatPassword = repeatPasswordField.getText().toString().trim();

        // This check does not stop the method, so both fields can show their errors in one tap.
        if(newPassword.isEmpty() || newPassword.length() < 6){
            newPasswordField.setError(getResources().getString(R.string.error_password));
        }

        // Submission needs repeatPassword to have at least six characters and to equal
        // newPassword, which means newPassword also has at least six. Example: "abc" and "abcdef"
        // put an error on the first field and then show the not-equal toast.
        if(repeatPassword.isEmpty() || repeatPassword.length() < 6){
            repeatPasswordField.setError(getResources().getString(R.string.error_password));
        }else if(newPassword.equals(repeatPassword)){
            KeyboardUtil.hideKeyboard(newPasswordField);
            KeyboardUtil.hideKeyboard(repeatPasswordField);
            // the recovery key is a secret, so only whether it is present is logged
            Log.d("quimicaT","idPass: "+(recoveryKey != null ? "<set>" : "null"));
            submitNewPassword(newPassword,repeatPassword);
        }else{
            Toast.makeText(FragmentRecoveryPassword.this,R.string.error_password_equals,Toast.LENGTH_SHORT).show();
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_change_password);

        newPasswordField = (EditText) findViewById(R.id.fieldSecurity);
        repeatPasswordField = (EditText) findViewById(R.id.fieldRepeatSecurity);

        Log.d("quimicaT","app  restaurar contrasena");
        Intent intent = getIntent();
        String action = intent.getAction();
        Log.d("quimicaT","restaurar contrasena accion - "+action);

        // Only a view intent is handled; any other launch leaves recoveryKey null and skips
        // validation.
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            List<String> params = uri.getPathSegments();

            if(params.size() > 1){
                // For a link path like /reset/k1, getPathSegments gives ["reset", "k1"], so "k1"
                // becomes the key; with a single segment nothing is validated.
                recoveryKey = params.get(1);//password key is on second position
                validateKey(recoveryKey);
            }
        }


    }
}

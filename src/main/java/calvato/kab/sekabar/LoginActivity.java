/*
 * Runs the login screen. When a login is already cached, onCreate forwards straight to
 * MainActivity and never inflates the layout. Otherwise the login button checks the two fields and
 * calls loginRequest, which sends the credentials through the Retrofit API and blocks the screen
 * with a dialog until the reply comes. A reply with status "ok" stores the user, the login flag
 * and the device-token mark in CacheManager, then calls openMain. Any other reply shows a toast.
 */
package calvato.kab.sekabar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import calvato.kab.sekabar.helpers.CacheManager;
import calvato.kab.sekabar.network.API;
import calvato.kab.sekabar.network.ServiceGenerator;
import calvato.kab.sekabar.network.callbacks.AuthCallback;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    /**
     * Created only when no login is cached, so it stays null on the early-return path of onCreate.
     */
    private API api;
    private CacheManager cacheManager;

    private EditText usernameEt, passwordEt;
    private TextView loginTv, resetPasswordTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.cacheManager = new CacheManager(this);
        // A cached login goes straight to the main screen.
        if (this.cacheManager.isLogin()) {
            openMain();
            // Without this return the layout and listeners would be set up on an activity that
            // openMain has already finished.
            return;
        }

        this.api = ServiceGenerator.create(API.class);
        setContentView(R.layout.activity_login);

        this.usernameEt = findViewById(R.id.username_et);
        this.passwordEt = findViewById(R.id.password_et);
        this.loginTv = findViewById(R.id.login_tv);
        this.resetPasswordTv = findViewById(R.id.reset_password_tv);

        this.loginTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The username counts as empty when it is only whitespace. The password is checked
                // and sent untrimmed, so spaces in it are kept.
                if (usernameEt.getText().toString().trim().isEmpty() || passwordEt.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Silahkan isi username dan password", Toast.LENGTH_LONG).show();
                } else {
                    loginRequest();
                }
            }
        });

        this.resetPasswordTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), ResetPasswordActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    private void loginRequest() {
        // Not cancelable, so the user cannot send a second request while one is running. Both
        // callbacks dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Silahkan tunggu ...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        api.login(usernameEt.getText().toString().trim(), passwordEt.getText().toString()).enqueue(new Callback<AuthCallback>() {
            @Override
            public void onResponse(Call<AuthCallback> call, Response<AuthCallback> response) {
                // Retrofit gives a null body for a non-2xx reply or one it cannot parse. That case
                // gets the generic server-error toast.
                AuthCallback callbackData = response.body();
                progressDialog.dismiss();

                if (callbackData == null) {
                    Toast.makeText(getApplicationContext(), "Terjadi kesalahan server", Toast.LENGTH_LONG).show();
                    return;
                }

                if (callbackData.status.equals("ok")) {
                    // The user is stored as Gson JSON, and MailsFragment parses it back into a
                    // User.
                    cacheManager.setUser(new Gson().toJson(callbackData.user));
                    cacheManager.setLogin(true);
                    // Any non-null value marks the device token as not yet registered;
                    // MainActivity registers it and clears the mark.
                    cacheManager.setFCMTokenRemoved("pending");
                    openMain();
                } else {
                    // On a refused login the server's own message is shown and nothing is cached.
                    Toast.makeText(getApplicationContext(), callbackData.message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthCallback> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Terjadi kesalahan server", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void openMain() {
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        // Finishing removes the login screen from the back stack, so Back from MainActivity does
        // not return here.
        finish();
    }
}

/*
 * Lets the user request a password reset by username or email. A click checks that the trimmed
 * input is not empty, then sends it with API.resetPassword while a dialog that cannot be cancelled
 * blocks the screen. The server's message is shown as a toast, and an "ok" status also closes the
 * screen. The status bar is made transparent, and the finish override gives every exit a reverse
 * slide.
 */
package calvato.kab.sekabar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import calvato.kab.sekabar.network.API;
import calvato.kab.sekabar.network.ServiceGenerator;
import calvato.kab.sekabar.network.callbacks.AuthCallback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResetPasswordActivity extends AppCompatActivity {

    private API api;

    private EditText usernameEmailEt;
    private TextView resetPasswordTv, loginTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.api = ServiceGenerator.create(API.class);
        setContentView(R.layout.activity_reset_password);
        // Runs after setContentView, so the window flags apply to the inflated layout.
        transparentToolbar();

        this.usernameEmailEt = findViewById(R.id.username_email_et);
        this.resetPasswordTv = findViewById(R.id.reset_password_tv);
        this.loginTv = findViewById(R.id.login_tv);

        this.resetPasswordAction();

        this.loginTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login link just closes this screen and returns to whichever screen opened
                // it.
                finish();
            }
        });
    }

    /**
     * Password reset validation
     */
    private void resetPasswordAction() {
        this.resetPasswordTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming means input made only of spaces counts as empty and is rejected.
                String usernameEmail = usernameEmailEt.getText().toString().trim();

                if (!usernameEmail.isEmpty()) {
                    resetPasswordRequest();
                } else {
                    Toast.makeText(getApplicationContext(), "Silahkan isi username atau email", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Sends the password reset request while showing a progress dialog
     */
    private void resetPasswordRequest() {
        // The dialog cannot be cancelled, so no second tap can start another request before this
        // one ends.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Silahkan tunggu ...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Reads and trims the field again instead of taking the value already checked by the click
        // handler.
        String usernameEmail = this.usernameEmailEt.getText().toString().trim();

        api.resetPassword(usernameEmail).enqueue(new Callback<AuthCallback>() {
            @Override
            public void onResponse(Call<AuthCallback> call, Response<AuthCallback> response) {
                AuthCallback callbackData = response.body();
                // Dismissed before any branch, so every response path clears the dialog.
                progressDialog.dismiss();

                // Retrofit gives a null body for a non-success HTTP response or an empty body, and
                // both are reported as a server error.
                if (callbackData == null) {
                    Toast.makeText(getApplicationContext(), "Terjadi kesalahan server", Toast.LENGTH_LONG).show();
                    return;
                }

                // After finish the method still goes on to show the server's message. The
                // application context keeps the toast alive after the screen closes.
                if (callbackData.status.equals("ok")) {
                    finish();
                }

                Toast.makeText(getApplicationContext(), callbackData.message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(Call<AuthCallback> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Terjadi kesalahan server", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Simple transparent toolbar config
     */
    private void transparentToolbar() {
        // On API 19 and 20 only, the translucent status flag is used to see through the status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From API 19, lets the layout draw beneath the status bar while keeping its insets
            // stable.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 the translucent flag is cleared because it stops a status bar color from
            // taking effect. A transparent color is set instead.
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Sets the given flag bits when on is true and clears them otherwise. For example, flags
     * 0b0110 with bits 0b0100 turned off gives 0b0010. The changed attributes are applied back to
     * the window.
     */
    private void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    public void finish() {
        super.finish();
        // Overriding finish gives the reverse slide to every exit: the login link, a successful
        // reset and Back.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}

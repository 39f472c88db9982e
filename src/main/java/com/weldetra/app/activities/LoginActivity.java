/*
 * Signs a person in against the backend. login checks that both fields are non-empty and sends
 * them as form parameters in a Volley POST. When the response's success flag is true, it stores
 * the returned user in SessionManager and replaces itself with the dashboard. The login button is
 * disabled while a request is out, and either callback turns it back on. The request queue lives
 * as long as the activity and is stopped in onDestroy.
 */
package com.weldetra.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.weldetra.app.R;
import com.weldetra.app.session.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText etUsername;
    private EditText etPassword;
    private Button btnLogin;
    private SessionManager sessionManager;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        sessionManager = new SessionManager(this);
        requestQueue = Volley.newRequestQueue(this);

        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(v -> login());
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatcher threads, so no further queued request is sent once the
        // screen is gone.
        requestQueue.stop();
        super.onDestroy();
    }

    private void login() {
        // The username is trimmed but the password is sent exactly as typed, so spaces in it
        // count.
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();

        // Only the first empty field gets the error and the focus, and no request is sent.
        if (username.isEmpty()) {
            etUsername.setError("Username is required.");
            etUsername.requestFocus();
            return;
        }

        if (password.isEmpty()) {
            etPassword.setError("Password is required.");
            etPassword.requestFocus();
            return;
        }

        // Blocks a second tap from queuing another request before this one answers; both callbacks
        // re-enable it before doing anything else.
        btnLogin.setEnabled(false);

        StringRequest request = new StringRequest(
                Request.Method.POST,
                "https://api-server.example/backend/api/login.php",
                response -> {
                    btnLogin.setEnabled(true);

                    try {
                        JSONObject json = new JSONObject(response);

                        // A missing success field counts as failure; the server's message is shown
                        // if it sent one, otherwise a fixed text.
                        if (!json.optBoolean("success", false)) {
                            Toast.makeText(
                                    this,
                                    json.optString("message", "Unable to sign in."),
                                    Toast.LENGTH_LONG
                            ).show();
                            return;
                        }

                        // getJSONObject throws when user is absent, which lands in the catch
                        // below, as does a body that is not JSON at all.
                        JSONObject user = json.getJSONObject("user");

                        // Fields the server leaves out are stored as empty text, except username,
                        // which falls back to the name that was typed.
                        sessionManager.createSession(
                                user.optString("id", ""),
                                user.optString("username", username),
                                user.optString("fullname", ""),
                                user.optString("position", ""),
                                user.optString("role", "")
                        );
                        // Saved by a separate call because createSession does not take a photo
                        // path.
                        sessionManager.setPhotoPath(user.optString("photo_path", ""));

                        startActivity(new Intent(this, DashboardActivity.class));
                        // finish drops the login screen from the back stack, so Back from the
                        // dashboard does not return here.
                        finish();

                    } catch (Exception e) {
                        Toast.makeText(this, "Invalid server response.", Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    btnLogin.setEnabled(true);
                    Toast.makeText(
                            this,
                            "Unable to connect to the server.",
                            Toast.LENGTH_LONG
                    ).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", username);
                params.put("password", password);
                return params;
            }
        };

        requestQueue.add(request);
    }
}

/*
 * Lets the user edit two server base addresses, "login" and "normal", stored in the SERVER_PREFS
 * shared preferences. onCreate fills both fields with the stored values or the built-in defaults.
 * Saving puts the default back into any empty field, commits both values and closes the screen.
 */
package com.ixvefen;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvefen.analytic.AnalyticActivity;

public class ChangeServerAddress extends AnalyticActivity{

    private TextView loginTextView;
    private TextView normalTextView;
    private Button saveButton;

    public static String SERVER_PREFS = "SERVER_PREFS";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_server);
        loginTextView =(TextView) findViewById(R.id.login_address);
        normalTextView = (TextView)findViewById(R.id.normal_address);
        saveButton = (Button) findViewById(R.id.save_address);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePreference();
            }
        });
        // Mode 0 is MODE_PRIVATE, so only this app can read the file.
        SharedPreferences sPref = getSharedPreferences(SERVER_PREFS, 0);
        loginTextView.setText(sPref.getString("login", "https://api.service.example/"));
        normalTextView.setText(sPref.getString("normal", "https://apiv2.service.example/"));

    }

    private void savePreference(){
        String login = loginTextView.getText().toString();
        String normal = normalTextView.getText().toString();
        // An empty field falls back to its default, so an empty address is never stored.
        if(login.isEmpty()){
            login = "https://api.service.example/";
        }
        if(normal.isEmpty()){
            normal = "https://apiv2.service.example/";
        }
        SharedPreferences sPref = getSharedPreferences(SERVER_PREFS, 0);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("login", login);
        ed.putString("normal", normal);
        // commit() writes to disk before returning, so the values are saved by the time finish()
        // runs.
        ed.commit();
        finish();
    }
}

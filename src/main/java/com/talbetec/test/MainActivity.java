package com.talbetec.test;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The screen that SplashScreen and ClientSelection open once the device is signed in.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}

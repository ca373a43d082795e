/*
 * Declares a plain Activity whose onCreate only calls the platform's, so every subclass shares one
 * root without any added behaviour.
 */
package com.velreto.view.base;

import android.app.Activity;
import android.os.Bundle;

/**
 * The root of the app's plain screens. It sets no content and requests no window feature, so
 * subclasses may do both before or after calling onCreate.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

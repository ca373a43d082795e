/*
 * Declares a TabActivity whose onCreate only calls the platform's, so every tabbed screen shares
 * one root without any added behaviour.
 */
package com.velreto.view.base;

import android.app.TabActivity;
import android.os.Bundle;

/**
 * Base of the screens that hold tabs. It sets no content, so subclasses may request window
 * features after onCreate.
 */
public class BaseTabActivity extends TabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

/*
 * Empty common base for the app's plain activities; adds no behaviour.
 */
package com.alritia.solareb.app;

import android.app.Activity;

public class BaseActivity extends Activity {
}

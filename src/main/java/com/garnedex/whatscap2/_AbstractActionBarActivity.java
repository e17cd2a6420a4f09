package com.garnedex.whatscap2;

import android.support.v7.app.AppCompatActivity;

/**
 * Activity with the support action bar (getSupportActionBar); the tab adapters take it.
 */
public abstract class _AbstractActionBarActivity extends AppCompatActivity {
}

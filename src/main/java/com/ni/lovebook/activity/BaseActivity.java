package com.ni.lovebook.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's activities are androidx activities, so their dialogs are support fragments.
 */
public class BaseActivity extends AppCompatActivity {
}

package app.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the project screens: an AppCompatActivity, so they have the support fragment manager
 * and action bar.
 */
public class BaseActivity extends AppCompatActivity {
}

/*
 * Base loading activity with a static, process-wide fullscreen switch that defaults to true.
 */
package app.loading;

import androidx.appcompat.app.AppCompatActivity;

public class BaseLoadingActivity extends AppCompatActivity {

    public static boolean fullscreenEnabled = true;
}

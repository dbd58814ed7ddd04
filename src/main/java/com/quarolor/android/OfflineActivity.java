/*
 * Shows the offline screen and, when its back action fires, reopens the screen that launched it.
 * That is the splash screen if the launching intent carried fromSplashScreenActivity as true, and
 * the main screen otherwise.
 */
package com.quarolor.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.quarolor.android.utils.Tools;

public class OfflineActivity extends AppCompatActivity {

    /**
     * Defaults to the main screen, so a launch without extras or with the flag false returns
     * there.
     */
    private String backTo = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prevent landscape mode for smartphones
        if (!Tools.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getBoolean("fromSplashScreenActivity")){
                this.backTo = "SplashScreenActivity";
            }
        }

        setContentView(R.layout.activity_offline);

    }

    /**
     * Public and View-taking so it can serve as a view click handler; each target calls finish,
     * dropping this screen from the back stack.
     */
    public void goBack(View view) {
        if (this.backTo.equals("SplashScreenActivity")){
            goToSplashScreenActivity();
        } else {
            goToMainActivity();
        }
    }

    void goToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("fromOfflineActivity", true);
        startActivity(intent);
        finish();
    }

    void goToSplashScreenActivity() {
        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.putExtra("fromOfflineActivity", true);
        startActivity(intent);
        finish();
    }
}

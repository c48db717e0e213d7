/*
 * Receives a deep-link intent and passes its data URI and action on to MainActivity, so the link
 * is handled by the main Flutter activity. The window is marked FLAG_SECURE while it runs.
 */
package sage.sagepeople;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class DeepLinkActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        );

        Intent intent = getIntent();

        Intent newIntent = new Intent(this, MainActivity.class);
        newIntent.setData(intent.getData());
        newIntent.setAction(intent.getAction());
        // If a MainActivity is already in this task, the activities stacked above it are cleared
        // instead of another copy being piled on top.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(newIntent);
        // This activity only forwards the intent, so it finishes itself and never stays in the
        // back stack.
        finish();
    }

}

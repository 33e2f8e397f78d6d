// Stand-in for androidx.appcompat.app.AppCompatActivity (an AAR this build can't assemble): a plain Activity
// whose support action bar is the framework one.
package androidx.appcompat.app;

import android.app.ActionBar;
import android.app.Activity;

public class AppCompatActivity extends Activity {
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}

// Stand-in for androidx.appcompat's AppCompatActivity (an AAR this build cannot use): a plain
// Activity, which is all the app's screens ask of it.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}

// Stand-in for AndroidX AppCompat's AppCompatActivity. Cordova 10 types its activity on it and calls
// only android.app.Activity's methods; the real AAR can't be built here, as Debian's aapt refuses its
// resources (and those of the lifecycle and savedstate AARs that it brings).
package androidx.appcompat.app;

public class AppCompatActivity extends android.app.Activity {
}

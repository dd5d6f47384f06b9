// Stand-in: CrashAwareActivity in the form the app names it (SplashActivity).
package io.tpa.tpalib.lifecycle;

public interface f extends CrashAwareActivity {
}

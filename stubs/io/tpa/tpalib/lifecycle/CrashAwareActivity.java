// Stand-in for the crash-report library's marker: in ALWAYS_ASK mode recorded crashes are not offered on such a screen.
package io.tpa.tpalib.lifecycle;

public interface CrashAwareActivity {
}

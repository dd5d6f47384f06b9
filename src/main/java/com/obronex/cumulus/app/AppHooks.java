/*
 * Adapts the app to the diagnostics library. register() builds one shared instance on its first
 * call and hands it to Diagnostics.init as both the environment and the log writer, along with a
 * new PeerRegistryImpl. Logging and verbose output follow the debug-build flag, and the test-build
 * flag follows the dev build. Each log entry starts from a tag built by LogTagBuilder, and
 * writeLogLine only clears LogTagBuilder's cached network type.
 */
package com.obronex.cumulus.app;

import android.content.Context;

import com.obronex.cumulus.util.LogTagBuilder;
import com.obronex.diagnostics.Diagnostics;
import com.obronex.diagnostics.api.AppEnvironment;
import com.obronex.diagnostics.api.LogWriter;
import com.obronex.diagnostics.impl.PeerRegistryImpl;

public class AppHooks implements AppEnvironment, LogWriter {

	private static AppHooks instance;

	public static void register() {

		// Later calls reuse the existing instance, but Diagnostics.init still runs on every call.
		if (instance == null) instance = new AppHooks();

		Diagnostics.init(instance, instance, new PeerRegistryImpl());
	}

	@Override
	public boolean isLoggingEnabled() {
		return CumulusApplication.isDebugBuild();
	}

	@Override
	public boolean isVerbose() {
		return CumulusApplication.isDebugBuild();
	}

	@Override
	public Context getContext() {
		return CumulusApplication.getAppContext();
	}

	@Override
	public boolean isTestBuild() {
		return CumulusApplication.isDevBuild();
	}

	@Override
	public StringBuilder startLogEntry(String appTag) {
		return LogTagBuilder.buildTag(appTag);
	}

	@Override
	public StringBuilder startTaggedLogEntry(String appTag, String deviceTag) {
		return LogTagBuilder.buildTag(appTag, deviceTag);
	}

	@Override
	public void writeLogLine(String line) {
		LogTagBuilder.clearCachedNetworkType();
	}

	@Override
	public String getVersionName() {
		return "1.0.8";
	}
}

/*
 * Runs the thermostat setup wizard in one activity. The current SetupStep decides which page
 * fragment is shown, and callbacks from those pages (onNext, onBack, the onResult overloads and
 * the value setters) change the step or record entered values such as room, house, Wi-Fi and phone
 * name. Events from LocalConnectManager move the connecting and saving steps forward once the
 * local link is up. A user save sends all values to the thermostat in one message and registers it
 * locally. It then polls every five seconds until the thermostat is reachable through
 * ConnectManager or a minute has passed. The step and the entered values survive recreation
 * through the saved instance state; onPause drops all posted work and onResume carries on from the
 * saved step.
 */
package com.obronex.cumulus.app.firstuse.setup;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.firstuse.ConfiguredInitialMessageFragment;
import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.cumulus.app.firstuse.FirstUseState;
import com.obronex.cumulus.app.firstuse.InitialMessageFragment;
import com.obronex.cumulus.app.firstuse.LoadingFragment;
import com.obronex.cumulus.app.firstuse.LocalConnectManager;
import com.obronex.cumulus.app.firstuse.setup.flow.ActivityTransitions;
import com.obronex.cumulus.app.firstuse.setup.flow.AddRoomFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.CloudConnectionErrorFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.CloudErrorFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.ConnectionErrorC1Fragment;
import com.obronex.cumulus.app.firstuse.setup.flow.ConnectionErrorFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.CustomSsidFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.DialogHelper;
import com.obronex.cumulus.app.firstuse.setup.flow.HelpGuideFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.InvalidHexaFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.ManualConnectionFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.PhoneNameFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.RemovePairingFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.RoomNameFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.SelectHouseFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.SetupCompleteFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.WifiPasswordFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.WifiSelectionFragment;
import com.obronex.cumulus.app.firstuse.setup.technician.ContinueOrRestartFragment;
import com.obronex.cumulus.app.firstuse.setup.technician.NewOrReplaceFragment;
import com.obronex.cumulus.app.firstuse.setup.technician.SettingListFragment;
import com.obronex.cumulus.app.firstuse.setup.technician.SettingOverviewFragment;
import com.obronex.cumulus.app.firstuse.setup.technician.SettingsHelper;
import com.obronex.cumulus.app.firstuse.setup.technician.SettingsListener;
import com.obronex.cumulus.app.firstuse.setup.technician.TechnicianEnterHexFragment;
import com.obronex.cumulus.app.firstuse.setup.technician.TechnicianWarningFragment;
import com.obronex.cumulus.app.individualroom.AdvancedReadingsFragment;
import com.obronex.cumulus.core.DeviceDataModel;
import com.obronex.cumulus.core.House;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.ProtocolConstants;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.cumulus.core.account.AccountManager;
import com.obronex.cumulus.core.account.AccountStore;
import com.obronex.cumulus.core.Registers.AddressRange;
import com.obronex.cumulus.core.Registers.Parameter;
import com.obronex.cumulus.core.CommandType.Attribute;
import com.obronex.cumulus.core.CommandType.Domain;
import com.obronex.cumulus.logging.LogcatForwarder;
import com.obronex.cumulus.playservices.PlayServicesChecker;
import com.obronex.cumulus.util.CumulusUtils;
import com.obronex.cumulus.mdg.ConnectManager;
import com.obronex.cumulus.mdg.MdgProxy;
import com.obronex.cumulus.mdg.MessageBuilder;
import com.obronex.devi.smartapp.R;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

/**
 * Main Setup sequence.
 * <p/>
 * This activity runs a complete setup sequence. The technician setup (initial by technician)
 * and end user setup (usually after factory reset) can both be run sequentially. After final
 * success, this Activity closes itself and returns to the normal path.
 */
public class SetupActivity extends FragmentActivity implements LocalConnectManager.StateListener,
		NavigationListener, CloudErrorListener, SetupListener, TechnicianListener {

	/**
	 * The wizard starts from these settings. They are used again when the technician chooses to
	 * restart and when onFinish resets the flow, and one shared instance is reused each time.
	 */
	public static final FirstUseState.SetupSettings DEFAULT_SETTINGS =
			new FirstUseState.SetupSettings(FirstUseState.TimerType.ON,
					FirstUseState.FloorType.TILES,
					FirstUseState.RoomType.BATHROOM,
					FirstUseState.SensorType.DEVI_15K,
					FirstUseState.ControlModeType.ROOM_AND_FLOOR, 100);

	/**
	 * Drives every screen decision. It is never null after onCreate, and it is stored by ordinal,
	 * so its meaning depends on the declaration order of SetupStep.
	 */
	private SetupStep setupStep;
	private String roomName;
	/**
	 * Null until a house is chosen or created; showOverview may also fill it by matching the
	 * thermostat's house name. A saved -1 restores as null in onCreate.
	 */
	private Integer houseId;
	private String houseName;
	/**
	 * Kept as raw bytes because it is sent to the thermostat unchanged in startSave; it is decoded
	 * as UTF-8 only for display in getWifiSsid.
	 */
	private byte[] wifiSsid;
	private String wifiPassword;
	/**
	 * Only null falls back to the stored preference in getPhoneName, so an empty name is kept as
	 * it is.
	 */
	private String phoneName;
	// peer id of the thermostat being saved, used to detect its cloud connection
	private String peerId;
	// the password just entered and the SSID it was entered for
	private String peerPassword;
	/**
	 * Compared by content with wifiSsid in getWifiPassword, so a password entered earlier is
	 * offered again only for the same network bytes.
	 */
	private byte[] peerSsidBytes;
	// step of the cloud connection polling loop
	private int userStep = 0;
	/**
	 * Drives the cloud wait after a user save as a two-state loop keyed by userStep. Each run that
	 * does not end the wait reposts itself five seconds later on the main handler.
	 */
	private final Runnable stepPoller = new Runnable() {
		// Lives in the runnable instance, so it survives between runs and is reset only when case
		// 0 runs again.
		private long startTime;

		@Override
		public void run() {
			// If the step has moved on, nothing is reposted and the loop ends silently.
			if (setupStep != SetupStep.USER_SAVING && setupStep != SetupStep.USER_CONFIGURED_SAVING &&
					setupStep != SetupStep.RETRY_SAVING) {
				// no longer saving - forget about it
			} else {
				switch (userStep) {
					case 0:
						// drop the local connection and wait for the cloud connection
						startTime = SystemClock.elapsedRealtime();
						// The local link is dropped before waiting. peerId was captured in
						// startSave, or restored in onCreate, so case 1 still knows which
						// thermostat to look for.
						LocalConnectManager.getInstance().disconnect();
						// The flag keeps requestConnection from being called twice when the loop
						// restarts through a retry or onResume while a session is already held.
						if (!cloudSessionHeld) {
							CumulusApplication.getInstance().getAppState().requestConnection();
							cloudSessionHeld = true;
						}
						// userStep 1 is saved in the instance state; onResume uses it to restart
						// this loop after a pause.
						userStep = 1;
						showFragment(LoadingFragment.newInstance(R.string.setup_thermostat_connecting_to_cloud));
						break;
					// Checks begin five seconds after case 0. With five-second spacing and the
					// strict comparison below, the timeout step is chosen on about the twelfth or
					// thirteenth check.
					case 1:
						// thermostat is connected through the cloud - success!
						if (ConnectManager.getInstance().isConnected(peerId)) {
							// saveInProgress is cleared only on this path and the timeout path,
							// which are the loop's only two exits other than a step change.
							setupStep = SetupStep.USER_SUCCESS;
							transition = TransitionDirection.FORWARD;
							showCurrentStep();
							saveInProgress = false;
							return;
						} else if (startTime + 60000L < SystemClock.elapsedRealtime()) {
							// check if we are connected to MDG, choose error message based on
							// this
							if (MdgProxy.isControlConnected()) {
								// The page shown depends on MdgProxy's control link: with it, the
								// guided cloud error; without it, the page for a missing MDG
								// connection.
								setupStep = SetupStep.CLOUD_CONNECT_FAILED;
							} else {
								setupStep = SetupStep.CLOUD_CONNECT_FAILED_NO_MDG;
							}
							transition = TransitionDirection.FORWARD;
							showCurrentStep();
							saveInProgress = false;
							// stop here
							if (cloudSessionHeld) {
								// Releases the session requested in case 0, so that request is not
								// left open after a timeout.
								CumulusApplication.getInstance().getAppState().releaseConnection();
								cloudSessionHeld = false;
							}
							return;
						}
						// A still-waiting case 1 and a finished case 0 both reach the repost
						// below.
						break;
				}
				// not yet finished connecting - wait a couple of seconds more
				handler.postDelayed(this, 5000L);
			}
		}
	};
	/**
	 * Bound to the main looper, so every posted step runs on the UI thread alongside the
	 * callbacks; onPause clears all of its pending work.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Filled by the technician setting pages through the onResult and onNamedResult callbacks;
	 * SettingsHelper turns it into the message sent in saveTechnicianSettings.
	 */
	private FirstUseState.SetupSettings settings = DEFAULT_SETTINGS;
	private String hexaCode;
	/**
	 * Pairs each requestConnection with exactly one releaseConnection, whether the release happens
	 * on timeout or in onPause.
	 */
	private boolean cloudSessionHeld = false;
	// set when the connection has to be made manually; resumes the manual connect in onResume
	private boolean manualConnect;
	// set while the user setup is being saved - connection failures are then handled by the poller
	private boolean saveInProgress;
	// animation direction for next transition
	private TransitionDirection transition = TransitionDirection.NONE;

	/**
	 * Called from the cloud error pages. Each choice either restarts the cloud wait, leaves setup,
	 * or moves to the matching guidance page.
	 */
	@Override
	public void onResult(CloudErrorListener.NavigationAction action) {
		switch (action) {
			case RETRY_CLOUD_CONNECT:
				// Resetting to 0 makes the poller restart its one-minute timer and request the
				// cloud session again if none is held.
				userStep = 0;
				// start the polling loop
				handler.post(stepPoller);
				// When called on the main thread, the posted run happens only after this method
				// returns, so the poller's guard already sees RETRY_SAVING.
				setupStep = SetupStep.RETRY_SAVING;
				showFragment(LoadingFragment.newInstance(R.string.setup_thermostat_connecting_to_cloud));
				break;
			case PROCEED_TO_APP:
				// From here the save has already been sent, so leaving for the main screen keeps
				// the locally registered thermostat.
				openMainApp();
				break;
			// The C1 to C3 and OTHER_ERROR choices only select the page to show; none of them
			// touches the connection or the poller.
			case C1:
				setupStep = SetupStep.CLOUD_CONNECT_C1;
				transition = TransitionDirection.FORWARD;
				showCurrentStep();
				break;
			case C2:
				setupStep = SetupStep.CLOUD_CONNECT_C2;
				transition = TransitionDirection.FORWARD;
				showCurrentStep();
				break;
			case C3:
				setupStep = SetupStep.CLOUD_CONNECT_C3;
				transition = TransitionDirection.FORWARD;
				showCurrentStep();
				break;
			case OTHER_ERROR:
				setupStep = SetupStep.CLOUD_CONNECT_OTHER;
				transition = TransitionDirection.FORWARD;
				showCurrentStep();
				break;
		}
	}

	/**
	 * Moves one step forward from the current page. Connecting and saving steps only re-show
	 * themselves here, and the pages that carry their own choices ignore this call.
	 */
	@Override
	public void onNext() {
		// While the location permission dialog is pending nothing changes. The user must press
		// next again after granting it, since onRequestPermissionsResult does not resume the flow.
		if (showConnectingPermissionCheck()) {
			return;
		}
		switch (setupStep) {
			case NEW_CONNECTING:
			case TECHNICIAN_EXISTING_CONNECTING:
			case TECHNICIAN_NEW_SAVING:
			case TECHNICIAN_EXISTING_SAVING:
			case USER_SAVING:
			case USER_CONFIGURED_SAVING:
				// do NOT allow leaving this step until completed
				if (LocalConnectManager.getInstance().isRunning()) {
					Log.d("SetupActivity", "Ignoring next since waiting for LocalConnectManager: " + setupStep);
					return;
				}
				break;
			// These pages have no default successor and only move through callbacks such as
			// onModeChoice, onResult or onPairingCodeEntered.
			case NEW_OR_REPLACE:
			case TECHNICIAN_PROCEED:
			case HEXA_CODE_ILLEGAL:
			case CLOUD_CONNECT_FAILED_NO_MDG:
			case CLOUD_CONNECT_C2:
			case CLOUD_CONNECT_C3:
			case CLOUD_CONNECT_OTHER:
			case CLOUD_CONNECT_FAILED:
				// these steps are only left through their own choices
				Log.d("SetupActivity", "Ignoring next since no default next is available: " + setupStep);
				return;
			// After success the next button leaves setup instead of advancing, which also keeps
			// USER_SUCCESS from stepping into the configured flow that follows it.
			case USER_SUCCESS:
				openMainApp();
				return;
			case TECHNICIAN_NEW_SETTINGS:
			case TECHNICIAN_EXISTING_SETTINGS:
			case USER_WIFI_PASSWORD:
			case USER_CONFIGURED_OVERVIEW:
			// Relies on each of these steps being followed by a reconnect page and then a saving
			// step. For example TECHNICIAN_NEW_SETTINGS (10) goes to TECHNICIAN_NEW_SAVING (12)
			// when still connected, else to TECHNICIAN_NEW_RECONNECT (11); RETRY_PASSWORD (42)
			// goes to 44 or 43.
			case RETRY_PASSWORD:
				// skip the reconnect step if the thermostat is still connected
				if (LocalConnectManager.getInstance().isConnected()) {
					setupStep = SetupStep.values()[setupStep.ordinal() + 2];
				} else {
					setupStep = SetupStep.values()[setupStep.ordinal() + 1];
				}
				break;
			// In the legacy flow USER_THERMO_NAME is skipped. onBack mirrors this by going from
			// USER_PHONE_NAME straight back to the house name.
			case USER_HOUSE_NAME:
				// DNA skips the thermostat name
				if (isLegacyVariant()) {
					setupStep = SetupStep.USER_PHONE_NAME;
				} else {
					setupStep = SetupStep.values()[setupStep.ordinal() + 1];
				}
				break;
			// ADD_HOUSE is declared outside the main sequence, so it has to return explicitly into
			// the flow after the house page.
			case ADD_HOUSE:
				setupStep = SetupStep.USER_THERMO_NAME;
				break;
			// The manual SSID pages sit outside the ordered sequence, so each returns to the
			// password page of its own flow.
			case USER_MANUAL_SSID:
				setupStep = SetupStep.USER_WIFI_PASSWORD;
				break;
			case RETRY_MANUAL_SSID:
				setupStep = SetupStep.RETRY_PASSWORD;
				break;
			// For example USER_REACTIVATE (28) goes to USER_SAVING (29), and CLOUD_CONNECT_C1 (38)
			// goes to RETRY_GUIDE (39). The last constant is handled above, so the +1 never runs
			// past the end.
			default:
				// normal path - go to next step, based on declaration order
				setupStep = SetupStep.values()[setupStep.ordinal() + 1];
				break;
		}
		// showFragment resets transition to NONE after each commit, so the direction has to be set
		// right before every showCurrentStep.
		transition = TransitionDirection.FORWARD;
		showCurrentStep();
	}

	/**
	 * Precondition: the local connection is up, which showCurrentStep and onConnectionEvent check
	 * before calling this. The method sends every user setting in one message, registers the
	 * thermostat on the phone and then starts the cloud poller.
	 */
	private void startSave() {
		// While this flag is set, CONNECTION_FAILED events during the save are ignored, since the
		// poller drops the local link on purpose and decides success or failure itself.
		saveInProgress = true;
		// Read now because the poller disconnects the local link in case 0 and then needs this id
		// to look the thermostat up through ConnectManager.
		peerId = LocalConnectManager.getInstance().getPeerId();
		transition = TransitionDirection.FORWARD;
		showFragment(LoadingFragment.newInstance(R.string.setup_thermostat_saving));
		MessageBuilder mb = new MessageBuilder();
		// The active MDG id is written under the add-pairing key; the pairings check in
		// showCurrentStep later compares stored pairings with this same id.
		String mdgId = MdgProxy.getActiveId();
		byte[] mdgIdStr = FirstUseState.encodeString(mdgId);
		mb.writeBytes(ProtocolConstants.INSTANCE.mdgType, ProtocolConstants.INSTANCE.addPairingKey, mdgIdStr);
		// The phone's current time is written along with the settings.
		mb.writeDateTime(ProtocolConstants.INSTANCE.systemType, ProtocolConstants.INSTANCE.systemTimeKey, new Date());
		// The final zone name is also passed to registerHouse, so the local record and the
		// thermostat agree.
		String zoneName = "Living";
		if ("dominion".equals("dominion")) {
			// set the room name as written
			byte[] roomBytes = roomName.getBytes(Charset.forName("UTF-8"));
			mb.writeBytes(Domain.DOMINION_SYSTEM.id, Attribute.SYSTEM_ROOM_NAME.id, roomBytes);
			// also set house name and zone
			Collection<House> houses = HouseManager.getInstance().getAllHouses();
			// Only the first house with a matching id is used; if none matches, no house name is
			// written and the thermostat keeps its own.
			for (House house : houses) {
				if (house.getHouseId() == houseId) {
					byte[] houseBytes = house.getName().getBytes(Charset.forName("UTF-8"));
					mb.writeBytes(Domain.DOMINION_SYSTEM.id, Attribute.SYSTEM_HOUSE_NAME.id, houseBytes);
					break;
				}
			}
			// keep the existing zone name
			LocalConnectManager manager = LocalConnectManager.getInstance();
			// Only the two names checked below survive, as read and with their case kept. For
			// example "LIVING" stays "LIVING", "Kitchen" becomes "Living", and a null read also
			// becomes "Living", because equalsIgnoreCase(null) is false.
			zoneName = manager.getStringValue(Domain.DOMINION_SYSTEM.id, Attribute.SYSTEM_ZONE_NAME.id);
			if (!"Living".equalsIgnoreCase(zoneName) && !"None".equalsIgnoreCase(zoneName)) {
				// not a valid name - use default
				zoneName = "Living";
			}
			mb.writeBytes(Domain.DOMINION_SYSTEM.id, Attribute.SYSTEM_ZONE_NAME.id, zoneName.getBytes(Charset.forName("UTF-8")));
		} else if (isLegacyVariant()) {
			// DNA - write time offset table
			mb.writeBytes(AddressRange.SYSTEM.id, Parameter.SYSTEM_TIME_OFFSET_TABLE.id, SettingsHelper.getOffsetTable());
		}

		// A null password leaves out the password attribute altogether.
		writePassword(mb, wifiPassword);
		int msgType = ProtocolConstants.INSTANCE.wifiType;
		// The SSID bytes go out exactly as chosen, with no text conversion, so names that are not
		// valid UTF-8 still match the network.
		mb.writeBytes(msgType, ProtocolConstants.INSTANCE.wifiConnectSsidKey, wifiSsid);
		mb.writeByte(msgType, ProtocolConstants.INSTANCE.wifiConnectKey, 1);
		mb.writeByte(msgType, ProtocolConstants.INSTANCE.wifiRoleKey, 2);
		mb.writeByte(ProtocolConstants.INSTANCE.testAndProductionType, ProtocolConstants.INSTANCE.restartSimpleLinkKey, 1);
		// The phone name becomes the pairing description, which is what the pairings-full page
		// later lists for each pairing.
		byte[] descriptionBytes = phoneName.getBytes(Charset.forName("UTF-8"));
		mb.writeBytes(ProtocolConstants.INSTANCE.mdgType, ProtocolConstants.INSTANCE.pairingDescriptionKey, descriptionBytes);

		// send all settings to the thermostat
		LocalConnectManager.getInstance().sendMessage(mb);

		// register the thermostat locally
		if (isLegacyVariant()) {
			// The legacy flow stores a Thermostat in the account store; the other flow records the
			// room and zone under the chosen house.
			registerThermostat();
		} else {
			registerHouse(zoneName);
		}

		// start the polling loop
		userStep = 0;
		// The first poll runs two seconds after sending. That run is case 0, which drops the local
		// link and starts the one-minute timer.
		handler.postDelayed(stepPoller, 2000L);
	}

	private void writePassword(MessageBuilder mb, String wifiPassword) {
		if (wifiPassword != null) {
			// Encoded as ASCII. String.getBytes replaces each character outside ASCII with '?', so
			// such a password reaches the thermostat changed.
			byte[] pwdBytes = wifiPassword.getBytes(Charset.forName("ASCII"));
			mb.writeBytes(ProtocolConstants.INSTANCE.wifiType, ProtocolConstants.INSTANCE.wifiConnectPasswordKey, pwdBytes);
		}
	}

	/**
	 * Uses the peer id still held by LocalConnectManager, so it must run before the poller
	 * disconnects, as startSave arranges.
	 */
	private void registerHouse(String zoneName) {
		HouseManager homeManager = HouseManager.getInstance();
		LocalConnectManager manager = LocalConnectManager.getInstance();
		homeManager.setupHouse(manager.getPeerId(), roomName, houseId, zoneName);
		// Selecting the house makes it the current one when the main app opens after success.
		homeManager.selectHouse(houseId);
	}

	private void registerThermostat() {
		AccountStore registry = AccountManager.getStore();
		String peerId = LocalConnectManager.getInstance().getPeerId();
		// The account store supplies the id for this peer, and the same number is then used to
		// select the house.
		int registeredDeviceId = registry.getThermostatId(peerId);
		registry.addThermostat(new Thermostat(registeredDeviceId, peerId, houseName));
		HouseManager.getInstance().selectHouse(registeredDeviceId);
	}

	/**
	 * Shows the page for setupStep and starts any connect, save or timer that the step needs.
	 * Other methods change setupStep and transition first, then call this.
	 */
	private void showCurrentStep() {
		// Cleared on each step change, so only a MANUAL_WIFI_NEEDED event after this point makes
		// onResume resume a manual connect.
		manualConnect = false;
		Log.d("SetupActivity", "Setup for step: " + setupStep);
		LocalConnectManager manager = LocalConnectManager.getInstance();
		switch (setupStep) {
			case NEW_CONNECTING:
			case TECHNICIAN_EXISTING_CONNECTING:
			case RETRY_CONNECTING:
				showConnecting();
				break;
			case TECHNICIAN_NEW_SAVING:
			case TECHNICIAN_EXISTING_SAVING:
				// Without a connection the scan runs first, and onConnectionEvent calls
				// saveTechnicianSettings once CONNECTION_ESTABLISHED arrives in this same step.
				if (manager.isConnected()) {
					saveTechnicianSettings();
				} else {
					// not connected - connect first and continue when connected
					showConnecting();
				}
				break;
			case USER_SAVING:
			case USER_CONFIGURED_SAVING:
			case RETRY_SAVING:
				// Same rule for the user saves: onConnectionEvent calls startSave once the link
				// comes up.
				if (manager.isConnected()) {
					startSave();
				} else {
					// not connected - connect first and continue when connected
					showConnecting();
				}
				break;
			case NEW_OR_REPLACE:
				// new or replace thermostat question
				showFragment(new NewOrReplaceFragment());
				break;
			case TECHNICIAN_PROCEED:
				// continue or restart technician setup?
				showFragment(new ContinueOrRestartFragment());
				break;
			case HEXA_CODE_ILLEGAL:
				showFragment(new InvalidHexaFragment());
				break;
			case CLOUD_CONNECT_FAILED_NO_MDG:
				showFragment(CloudErrorFragment.newInstance(R.string.setup_error_no_mdg_header, R.string.setup_error_no_mdg_description, false));
				break;
			case CLOUD_CONNECT_C2:
				showFragment(CloudErrorFragment.newInstance(R.string.setup_error_no_ip_header, R.string.setup_error_no_ip_description, true));
				break;
			case CLOUD_CONNECT_C3:
				showFragment(CloudErrorFragment.newInstance(R.string.setup_error_no_internet_header, R.string.setup_error_no_internet_description, true));
				break;
			case CLOUD_CONNECT_OTHER:
				showFragment(CloudErrorFragment.newInstance(R.string.setup_error_other_header, R.string.setup_error_other_description, true));
				break;
			case CLOUD_CONNECT_FAILED:
				showFragment(new CloudConnectionErrorFragment());
				break;
			case USER_SUCCESS:
				// close the local connection before the success page is shown
				manager.disconnect();
				// The bottom bar shows only the right-hand start button, and onNext from this step
				// opens the main app.
				Bundle args = new Bundle();
				args.putInt("BottomBar_rightText", R.string.setup_user_succes_start_button);
				args.putBoolean("BottomBar_leftVisible", false);
				showFragment(SetupCompleteFragment.newInstance(args, R.string.setup_thermostat_user_saved));
				break;
			case TECHNICIAN_NEW_SETTINGS:
			case TECHNICIAN_EXISTING_SETTINGS:
				// The breakout flag from the thermostat is passed on so the overview can adapt to
				// it.
				showFragment(
						SettingOverviewFragment.newInstance(settings,
								manager.getBooleanValue(Domain.DOMINION_SYSTEM.id, Attribute.SYSTEM_INFO_BREAKOUT.id),
								false));
				break;
			case USER_WIFI_PASSWORD:
				// Pre-filled through getWifiPassword, which prefers the entered password, then one
				// typed earlier for the same SSID, then the thermostat's stored password.
				showFragment(WifiPasswordFragment.newInstance(getWifiPassword(), false));
				break;
			case USER_CONFIGURED_OVERVIEW:
				showOverview();
				break;
			case RETRY_PASSWORD:
				// manual wifi password
				showFragment(WifiPasswordFragment.newInstance(getWifiPassword(), false));
				break;

			case USER_HOUSE_NAME:
				if (isLegacyVariant()) {
					showFragment(AddRoomFragment.newInstance(houseName, false));
				} else {
					// The thermostat's stored house name is passed as the title next to the
					// current houseId.
					String title = manager.getStringValue(Domain.DOMINION_SYSTEM.id, Attribute.SYSTEM_HOUSE_NAME.id);
					showFragment(SelectHouseFragment.newInstance(houseId, title, false));
				}
				break;
			case ADD_HOUSE:
				// The new-house page is pre-filled with the thermostat's stored house name.
				showFragment(AddRoomFragment.newInstance(manager.getStringValue(Domain.DOMINION_SYSTEM.id, Attribute.SYSTEM_HOUSE_NAME.id), false));
				break;
			case USER_MANUAL_SSID:
			case RETRY_MANUAL_SSID:
				// manual wifi ssid
				showFragment(CustomSsidFragment.newInstance(getWifiSsid(), false));
				break;
			case NEW_ACTIVATE:
				// introduction page for first-use - activate by inserting...
				showFragment(createActivateFragment());
				break;
			case TECHNICIAN_WARNING:
				showFragment(new TechnicianWarningFragment());
				break;
			case TECHNICIAN_NEW_SETTING_1:
				showSettingStep(SettingsListener.SettingType.CONTROL_MODE);
				break;
			case TECHNICIAN_NEW_SETTING_2:
				showSettingStep(SettingsListener.SettingType.SENSOR);
				break;
			case TECHNICIAN_NEW_SETTING_3:
				showSettingStep(SettingsListener.SettingType.FLOOR);
				break;
			case TECHNICIAN_NEW_SETTING_4:
				showSettingStep(SettingsListener.SettingType.ROOM);
				break;
			case TECHNICIAN_NEW_SETTING_5:
				showSettingStep(SettingsListener.SettingType.OUTPUT);
				break;
			case TECHNICIAN_NEW_SETTING_6:
				showSettingStep(SettingsListener.SettingType.TIMER);
				break;
			case TECHNICIAN_NEW_RECONNECT:
				// instructions for reconnecting after new thermostat
				showFragment(createReactivateFragment());
				break;
			case TECHNICIAN_EXISTING_HEXA:
				showFragment(TechnicianEnterHexFragment.newInstance(null, false));
				break;
			case TECHNICIAN_EXISTING_ACTIVATE:
				// introduction page for first-use - activate by inserting...
				showFragment(createActivateFragment());
				break;
			case TECHNICIAN_EXISTING_RECONNECT:
				// instructions for reconnecting after overwriting existing thermostat
				showFragment(createReactivateFragment());
				break;
			case TECHNICIAN_SUCCESS:
				// wait 2 seconds and go to next step
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The guard skips the move if the user left this step during the two
						// seconds; onPause also removes this task, and onResume then moves on
						// directly.
						if (setupStep == SetupStep.TECHNICIAN_SUCCESS) {
							setupStep = SetupStep.TECHNICIAN_PROCEED;
							transition = TransitionDirection.FORWARD;
							showCurrentStep();
						}
					}
				}, 2000L);
				break;
			case USER_INITIAL_MESSAGE:
				showFragment(InitialMessageFragment.newInstance());
				break;
			case USER_CONFIGURED_INITIAL_MESSAGE:
				showFragment(ConfiguredInitialMessageFragment.newInstance());
				break;
			case USER_CONFIGURED_PHONE_NAME:
				showFragment(PhoneNameFragment.newInstance(getPhoneName()));
				break;
			case USER_PAIRINGS_FULL:
			// The count byte is compared with 10, the number of description and id slots read
			// below. Any other count, or a null or empty value, skips straight to the next step.
			case USER_CONFIGURED_PAIRINGS_FULL:
				// check all pairings first
				byte[] countArray = manager.getRawValue(ProtocolConstants.INSTANCE.mdgType, ProtocolConstants.INSTANCE.pairingCountKey);
				if (countArray != null && countArray.length > 0 &&
						countArray[0] == (byte) 10) {
					// THERMOSTAT FULL - user has to deal with this
					// descriptions and peer ids of all pairings
					int[] descriptionKeys = new int[] {
							ProtocolConstants.INSTANCE.pairingDescription0, ProtocolConstants.INSTANCE.pairingDescription1, ProtocolConstants.INSTANCE.pairingDescription2, ProtocolConstants.INSTANCE.pairingDescription3,
							ProtocolConstants.INSTANCE.pairingDescription4, ProtocolConstants.INSTANCE.pairingDescription5, ProtocolConstants.INSTANCE.pairingDescription6, ProtocolConstants.INSTANCE.pairingDescription7,
							ProtocolConstants.INSTANCE.pairingDescription8, ProtocolConstants.INSTANCE.pairingDescription9
					};
					// Descriptions are read from all ten slots in order, so index i matches
					// pairingIds[i].
					String[] descriptions = new String[descriptionKeys.length];
					for (int i = 0; i < descriptions.length; i++) {
						descriptions[i] = manager.getStringValue(ProtocolConstants.INSTANCE.mdgType, descriptionKeys[i]);
					}
					int[] keys = new int[] {
							ProtocolConstants.INSTANCE.pairingId0, ProtocolConstants.INSTANCE.pairingId1, ProtocolConstants.INSTANCE.pairingId2, ProtocolConstants.INSTANCE.pairingId3,
							ProtocolConstants.INSTANCE.pairingId4, ProtocolConstants.INSTANCE.pairingId5, ProtocolConstants.INSTANCE.pairingId6, ProtocolConstants.INSTANCE.pairingId7,
							ProtocolConstants.INSTANCE.pairingId8, ProtocolConstants.INSTANCE.pairingId9
					};
					String[] pairingIds = new String[keys.length];
					boolean contained = false;
					// The same active id that startSave writes as a new pairing, so a phone
					// already paired with this thermostat can pass even when it is full.
					String mdgId = MdgProxy.getActiveId();
					for (int i = 0; i < pairingIds.length; i++) {
						// register if any match MDG_ID in registers
						String peerId = CumulusUtils.toHexString(manager.getRawValue(ProtocolConstants.INSTANCE.mdgType, keys[i]), 1, 32);
						// All ten slots are still converted after a match, so pairingIds stays
						// complete.
						if (peerId.equals(mdgId)) {
							contained = true;
						}
						pairingIds[i] = peerId;
					}
					// this phone is not among the pairings
					if (!contained) {
						// ask for a pairing to be removed
						showFragment(RemovePairingFragment.newInstance(descriptions, pairingIds));
						// The step stays unchanged; after a pairing code is sent,
						// onPairingCodeEntered re-runs this check five seconds later.
						break;
					}
				}
				// otherwise go to next step immediately
				setupStep = setupStep == SetupStep.USER_PAIRINGS_FULL ? SetupStep.USER_HOUSE_NAME : SetupStep.USER_CONFIGURED_PHONE_NAME;
				// The recursive call runs only once, since the new step is not a pairings step.
				// The transition the caller set has not been used yet, so the next page gets that
				// animation.
				showCurrentStep();
				break;
			case USER_THERMO_NAME:
				// getRoomName falls back to the thermostat's stored name, so a reconnected
				// thermostat shows its current room name.
				showFragment(RoomNameFragment.newInstance(getRoomName(), houseId, false));
				break;
			case USER_PHONE_NAME:
				showFragment(PhoneNameFragment.newInstance(getPhoneName()));
				break;
			case USER_WIFI_SSID:
			case RETRY_SSID:
				showFragment(WifiSelectionFragment.newInstance(getWifiSsid(), false));
				break;
			case USER_REACTIVATE:
			case USER_CONFIGURED_REACTIVATE:
			case RETRY_REACTIVATE:
				showFragment(createReactivateFragment());
				break;
			case CLOUD_CONNECT_C1:
				showFragment(new ConnectionErrorC1Fragment());
				break;
			case RETRY_GUIDE:
				showFragment(createReactivateFragment());
				break;
		}
	}

	/**
	 * A null or empty entered name both fall back to the thermostat's value, which may itself be
	 * null.
	 */
	private String getRoomName() {
		LocalConnectManager manager = LocalConnectManager.getInstance();
		if (roomName != null && !roomName.isEmpty()) {
			return roomName;
		} else {
			// fall back to the name stored on the thermostat
			return manager.getStringValue(Domain.DOMINION_SYSTEM.id, Attribute.SYSTEM_ROOM_NAME.id);
		}
	}

	/**
	 * Shows the summary for the configured flow. The house name always comes from the thermostat,
	 * and roomName and houseName here are locals that hide the fields.
	 */
	private void showOverview() {
		String houseName = LocalConnectManager.getInstance().getStringValue(Domain.DOMINION_SYSTEM.id, Attribute.SYSTEM_HOUSE_NAME.id);
		String roomName = getRoomName();
		String ssid = getWifiSsid();
		String pwd = getWifiPassword();
		// Matches by exact name and takes the first house found; if none matches, houseId stays
		// null.
		if (houseId == null && houseName != null) {
			// if the houseId is still unknown but houseName is known, try to find houseId
			Collection<House> houses = HouseManager.getInstance().getAllHouses();
			for (House house : houses) {
				if (houseName.equals(house.getName())) {
					houseId = house.getHouseId();
					break;
				}
			}
		}
		// The password shown comes from the same priority order used on the password page.
		showFragment(SetupFlowFragment.newInstance(houseName, roomName, ssid, pwd, houseId));
	}

	/**
	 * Unlike getRoomName, only null falls back here; onNameChanged writes the preference key read
	 * below.
	 */
	private String getPhoneName() {
		if (phoneName != null) {
			return phoneName;
		} else {
			// fall back to the stored phone name
			return CumulusApplication.getPreferences().getString("SetupClientPhoneName", null);
		}
	}

	/**
	 * Prefers the chosen bytes, then the thermostat's stored SSID, and returns null when neither
	 * holds any bytes.
	 */
	private String getWifiSsid() {
		LocalConnectManager manager = LocalConnectManager.getInstance();
		byte[] ssidBytes = wifiSsid;
		if (ssidBytes == null || ssidBytes.length == 0) {
			ssidBytes = manager.getBytesValue(ProtocolConstants.INSTANCE.wifiType, ProtocolConstants.INSTANCE.wifiConnectSsidKey);
		}
		if (ssidBytes == null || ssidBytes.length == 0) {
			return null;
		}
		// Decoded only for display; wifiSsid itself keeps the raw bytes.
		return new String(ssidBytes, Charset.forName("UTF-8"));
	}

	/**
	 * wifiPassword is cleared in onFinish but peerPassword is not, so after a restart the earlier
	 * password is offered again when the same SSID bytes are chosen.
	 */
	private String getWifiPassword() {
		if (wifiPassword != null) {
			return wifiPassword;
		} else if (peerSsidBytes != null && Arrays.equals(peerSsidBytes, wifiSsid) &&
				peerPassword != null && !peerPassword.isEmpty()) {
			// return the just-provided password if it matches current chosen wifi
			return peerPassword;
		} else {
			// if not, read from existing settings
			return LocalConnectManager.getInstance().getStringValue(ProtocolConstants.INSTANCE.wifiType, ProtocolConstants.INSTANCE.wifiConnectPasswordKey);
		}
	}

	/**
	 * Reads the breakout flag fresh for every setting page, so each list reflects the thermostat
	 * currently connected.
	 */
	private void showSettingStep(SettingsListener.SettingType type) {
		LocalConnectManager manager = LocalConnectManager.getInstance();
		boolean breakout = manager.getBooleanValue(Domain.DOMINION_SYSTEM.id, Attribute.SYSTEM_INFO_BREAKOUT.id);
		SettingListFragment fragment = SettingListFragment.newInstance(settings, type,
				false, breakout);
		showFragment(fragment);
	}

	/**
	 * Used on success and from the cloud error pages. Unlike exitToApp, it always opens
	 * MainActivity.
	 */
	private void openMainApp() {
		Intent i = new Intent(this, MainActivity.class);
		// CLEAR_TOP removes activities above an existing MainActivity, so setup does not remain on
		// the back stack.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		ActivityTransitions.apply(this);
		finish();
	}

	/**
	 * Sends the wizard settings without waiting for a reply. About two seconds later the step
	 * becomes TECHNICIAN_SUCCESS, and that step waits two more seconds, so the proceed page
	 * appears about four seconds after sending.
	 */
	private void saveTechnicianSettings() {
		transition = TransitionDirection.FORWARD;
		showFragment(LoadingFragment.newInstance(R.string.setup_thermostat_saving));
		// copy settings from wizard to thermostat
		MessageBuilder mb = SettingsHelper.buildSettings(settings, true);

		// SettingsHelper builds the message from the current settings field; values entered after
		// this point are not sent.
		LocalConnectManager.getInstance().sendMessage(mb);

		// keep on "Saving" for 2 seconds, then the setup enters the success state
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// No step check here, unlike the TECHNICIAN_SUCCESS timer; onPause removes this
				// task if the activity is paused first.
				setupStep = SetupStep.TECHNICIAN_SUCCESS;
				transition = TransitionDirection.FORWARD;
				showCurrentStep();
			}
		}, 2000L);
	}

	/**
	 * The loading page comes first, and the scan's progress then arrives through
	 * onConnectionEvent.
	 */
	private void showConnecting() {
		showConnectingMessage();
		LocalConnectManager.getInstance().startScan();
	}

	private void showConnectingMessage() {
		showFragment(LoadingFragment.newInstance(R.string.setup_themostat_connecting));
	}

	private void showCommunicating() {
		showFragment(LoadingFragment.newInstance(R.string.setup_thermostat_communicating));
	}

	/**
	 * Moves one step back. It stops a running connect, blocks leaving the result pages and exits
	 * setup from the first page.
	 */
	@Override
	public void onBack() {
		Log.d("SetupActivity", "Previous from step: " + setupStep);
		switch (setupStep) {
			case USER_PHONE_NAME:
				// Mirrors onNext, where the legacy flow skips USER_THERMO_NAME; otherwise
				// USER_PHONE_NAME (25) goes back to USER_THERMO_NAME (24).
				if (isLegacyVariant()) {
					setupStep = SetupStep.USER_HOUSE_NAME;
				} else {
					setupStep = SetupStep.values()[setupStep.ordinal() - 1];
				}
				break;
			case NEW_CONNECTING:
			case TECHNICIAN_NEW_SAVING:
			case TECHNICIAN_EXISTING_CONNECTING:
			case TECHNICIAN_EXISTING_SAVING:
			case USER_SAVING:
			case USER_CONFIGURED_SAVING:
			case RETRY_CONNECTING:
			case RETRY_SAVING:
				// stop a connect that is still running
				if (LocalConnectManager.getInstance().isRunning() && !LocalConnectManager.getInstance().isConnected()) {
					// A connection that is already up is kept, so onNext can skip the reconnect
					// page when the user comes forward again.
					Log.d("SetupActivity", "Stopping connect - user is going back");
					LocalConnectManager.getInstance().disconnect();
				}
				// Each connecting or saving step goes back to the instruction page before it, for
				// example NEW_CONNECTING (2) to NEW_ACTIVATE (1) and RETRY_SAVING (44) to
				// RETRY_REACTIVATE (43).
				setupStep = SetupStep.values()[setupStep.ordinal() - 1];
				break;
			case NEW_OR_REPLACE:
				// NEW_OR_REPLACE is ordinal 0, so leaving here also keeps the ordinal arithmetic
				// below from reaching -1.
				exitToApp();
				return;
			// The link made for the rejected code is closed, so entering a new code starts a fresh
			// connect.
			case HEXA_CODE_ILLEGAL:
				LocalConnectManager.getInstance().disconnect();
				setupStep = SetupStep.TECHNICIAN_EXISTING_HEXA;
				break;
			// Back is blocked on the result pages so a save in progress or a finished save is not
			// undone.
			case CLOUD_CONNECT_FAILED_NO_MDG:
			case CLOUD_CONNECT_FAILED:
			case USER_SUCCESS:
			case TECHNICIAN_SUCCESS:
				Log.d("SetupActivity", "Ignoring previous since it is not allowed at this point");
				return;
			// These guidance pages all return to the general cloud connection error page.
			case CLOUD_CONNECT_C2:
			case CLOUD_CONNECT_C3:
			case CLOUD_CONNECT_OTHER:
				setupStep = SetupStep.CLOUD_CONNECT_FAILED;
				break;
			case USER_HOUSE_NAME:
				setupStep = SetupStep.USER_INITIAL_MESSAGE;
				break;
			case ADD_HOUSE:
				// With no houses stored, the select-house page is skipped on the way back as well.
				if (HouseManager.getInstance().getAllHouses().isEmpty()) {
					setupStep = SetupStep.USER_INITIAL_MESSAGE;
				} else {
					setupStep = SetupStep.USER_HOUSE_NAME;
				}
				break;
			case USER_MANUAL_SSID:
				setupStep = SetupStep.USER_WIFI_SSID;
				break;
			case RETRY_MANUAL_SSID:
				setupStep = SetupStep.RETRY_SSID;
				break;
			case NEW_ACTIVATE:
				if (isLegacyVariant()) {
					exitToApp();
					return;
				} else {
					setupStep = SetupStep.NEW_OR_REPLACE;
				}
				break;
			// Leaving the pages reached after a connect drops the local link, so going forward
			// again from NEW_ACTIVATE starts a new scan.
			case TECHNICIAN_WARNING:
			case USER_INITIAL_MESSAGE:
			case USER_CONFIGURED_INITIAL_MESSAGE:
				LocalConnectManager.getInstance().disconnect();
				setupStep = SetupStep.NEW_ACTIVATE;
				break;
			// Hex entry is reached only from the new-or-replace choice, so back returns there.
			case TECHNICIAN_EXISTING_HEXA:
				setupStep = SetupStep.NEW_OR_REPLACE;
				break;
			// Drops the local link and goes back to TECHNICIAN_EXISTING_HEXA (13), which is the
			// step just before it.
			case TECHNICIAN_EXISTING_ACTIVATE:
				LocalConnectManager.getInstance().disconnect();
				setupStep = SetupStep.values()[setupStep.ordinal() - 1];
				break;
			case USER_CONFIGURED_PHONE_NAME:
				setupStep = SetupStep.USER_CONFIGURED_INITIAL_MESSAGE;
				break;
			// For example USER_WIFI_SSID (26) goes back to USER_PHONE_NAME (25), and
			// CLOUD_CONNECT_C1 (38) goes back to CLOUD_CONNECT_FAILED (37).
			default:
				// return to previous, based on declaration order
				setupStep = SetupStep.values()[setupStep.ordinal() - 1];
				break;
		}
		transition = TransitionDirection.BACKWARDS;
		showCurrentStep();
	}

	/**
	 * Without a registered account, setup returns to the first-use flow rather than the main
	 * screen.
	 */
	private void exitToApp() {
		boolean isLoggedIn = AccountManager.getInstance().isRegistered();
		Intent i = new Intent(this, isLoggedIn ? MainActivity.class : FirstUseActivity.class);
		startActivity(i);
		ActivityTransitions.apply(this);
		finish();
	}

	/**
	 * Called from the new-or-replace page. The permission check comes first, so a pending dialog
	 * leaves the step unchanged.
	 */
	@Override
	public void onModeChoice(ModeChoice choice) {
		if (showConnectingPermissionCheck()) {
			return;
		}
		// Any choice other than NEW goes to hex code entry for an existing thermostat.
		if (choice == ModeChoice.NEW) {
			setupStep = SetupStep.NEW_ACTIVATE;
		} else {
			setupStep = SetupStep.TECHNICIAN_EXISTING_HEXA;
		}
		transition = TransitionDirection.FORWARD;
		showCurrentStep();
	}

	@Override
	public void onResult(RestartChoice choice) {
		// CONTINUE keeps the local connection, and the user flow starts from its initial message.
		if (choice == RestartChoice.CONTINUE) {
			// continue to the user setup
			setupStep = SetupStep.USER_INITIAL_MESSAGE;
		} else {
			// restart = install new thermostat, resetting
			LocalConnectManager.getInstance().disconnect();
			// Restart clears only the technician settings and the hex code; the user values
			// already entered are kept.
			settings = DEFAULT_SETTINGS;
			hexaCode = null;
			setupStep = SetupStep.NEW_OR_REPLACE;
		}
		transition = TransitionDirection.FORWARD;
		showCurrentStep();
	}

	@Override
	public void onResult(FirstUseState.SetupSettings settings) {
		this.settings = settings;
	}

	@Override
	public void onNamedResult(String hexa, FirstUseState.SetupSettings settings) {
		hexaCode = hexa;
		this.settings = settings;
	}

	/**
	 * Called after the user picks a pairing to remove. The code is written to the thermostat, and
	 * five seconds later the pairings count is checked again.
	 */
	@Override
	public void onPairingCodeEntered(String customPairingCode) {
		transition = TransitionDirection.FORWARD;
		// The loading page replaces the remove-pairing page while waiting.
		showFragment(LoadingFragment.newInstance(R.string.setup_thermostat_full_saving));
		MessageBuilder mb = new MessageBuilder();
		byte[] pairingCodeStr = FirstUseState.encodeString(customPairingCode);
		mb.writeBytes(ProtocolConstants.INSTANCE.mdgType, Attribute.MDG_PAIRING_CODE.id, pairingCodeStr);
		LocalConnectManager.getInstance().sendMessage(mb);
		// check the pairings again five seconds later
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs the check again only if the user is still on a pairings step;
				// showCurrentStep reads the count fresh.
				if (setupStep == SetupStep.USER_PAIRINGS_FULL || setupStep == SetupStep.USER_CONFIGURED_PAIRINGS_FULL) {
					transition = TransitionDirection.FORWARD;
					showCurrentStep();
				}
			}
		}, 5000L);
	}

	/**
	 * Any action other than ADD_HOUSE opens the manual SSID page.
	 */
	@Override
	public void onSetupAction(TechnicianListener.SetupAction action) {
		if (action == TechnicianListener.SetupAction.ADD_HOUSE) {
			setupStep = SetupStep.ADD_HOUSE;
		} else {
			setupStep = SetupStep.USER_MANUAL_SSID;
		}
		transition = TransitionDirection.FORWARD;
		showCurrentStep();
	}

	@Override
	public void onRoomNameChanged(String newName) {
		roomName = newName;
	}

	@Override
	public void setHouseId(Integer houseId) {
		this.houseId = houseId;
	}

	/**
	 * The legacy flow stores only the name and returns -1; otherwise a house is added and its id
	 * is both stored and returned.
	 */
	@Override
	public int createHouse(String name) {
		if (isLegacyVariant()) {
			// DNA - only store the name
			houseName = name;
			return -1;
		} else {
			HouseManager houseManager = HouseManager.getInstance();
			houseId = houseManager.addHouse(name);
			return houseId;
		}
	}

	@Override
	public void onNameChanged(String newName) {
		// Persisted so getPhoneName can offer the same name during a later setup.
		CumulusApplication.getPreferences().edit().putString("SetupClientPhoneName", newName).apply();
		phoneName = newName;
	}

	@Override
	public void onPasswordChanged(String password) {
		peerPassword = password;
		// The SSID chosen at this moment is recorded with the password, so getWifiPassword reuses
		// the password only for that same network.
		peerSsidBytes = wifiSsid;
		wifiPassword = password;
	}

	/**
	 * Stored by reference as given; getWifiSsid and startSave read these bytes later.
	 */
	@Override
	public void onSsidBytes(byte[] newWifi) {
		wifiSsid = newWifi;
	}

	@Override
	public void onFinish() {
		// reset to starting point and clear all state
		setupStep = isLegacyVariant() ? SetupStep.NEW_ACTIVATE : SetupStep.NEW_OR_REPLACE;
		// Restarting the manager with this listener before showing the first step lets the next
		// connect report to this activity.
		LocalConnectManager.getInstance().start(this);
		roomName = null;
		houseId = null;
		houseName = null;
		wifiSsid = null;
		wifiPassword = null;
		phoneName = null;
		settings = DEFAULT_SETTINGS;
		hexaCode = null;
		transition = TransitionDirection.NONE;
		showCurrentStep();
	}

	/**
	 * Reacts to LocalConnectManager progress, but only while a connecting or saving step is
	 * showing; pages for confirmation, progress and errors are shown as events arrive.
	 */
	@Override
	public void onConnectionEvent(LocalConnectManager.ConnectionEvent event) {
		Log.d("SetupActivity", "LocalConnectManager.Event: " + event);
		// All other steps return here, so late events cannot replace an unrelated page.
		switch (setupStep) {
			case RETRY_SAVING:
			case RETRY_CONNECTING:
			case NEW_CONNECTING:
			case TECHNICIAN_NEW_SAVING:
			case TECHNICIAN_EXISTING_CONNECTING:
			case TECHNICIAN_EXISTING_SAVING:
			case USER_SAVING:
			case USER_CONFIGURED_SAVING:
				// all states that matter for the connection management
				break;
			default:
				// events are ignored in all other steps
				return;
		}
		switch (event) {
			case CONFIRMATION_REQUIRED:
				transition = TransitionDirection.FORWARD;
				showConfirmConnection();
				break;
			case WAITING_FOR_DATA:
				transition = TransitionDirection.FORWARD;
				showCommunicating();
				break;
			case CONNECTION_ESTABLISHED:
				// What happens next depends on the step that started the connect: choose the flow
				// after a first connect, check the hex code, or start the pending save.
				LocalConnectManager manager = LocalConnectManager.getInstance();
				// show WiFi data in debug builds
				if (CumulusApplication.isDebugBuild() && "dominion".equals("dominion")) {
					DeviceDataModel dataModel = manager.getDataSession();
					if (dataModel != null) {
						DialogHelper.showMessageDialog(this, "Wifi information",
								AdvancedReadingsFragment.formatWifiNetworks(dataModel), null);
					}
				}
				// trigger next step
				if (setupStep == SetupStep.NEW_CONNECTING) {
					// In the legacy flow every new connection goes straight to the user setup.
					if (isLegacyVariant()) {
						setupStep = SetupStep.USER_INITIAL_MESSAGE;
					} else {
						// check if scheduleControl is 0 (unset)
						byte[] scheduleControl = manager.getRawValue(Domain.DOMINION_SCHEDULER.id, Attribute.SCHEDULER_CONTROL_INFO.id);
						// Unset only for a single byte equal to 0. A null, empty or longer value
						// counts as set.
						boolean unset = scheduleControl != null && scheduleControl.length == 1 && scheduleControl[0] == 0;
						// and check if the wizard info is marked as imported
						byte[] wizardInfo = manager.getRawValue(Domain.DOMINION_SYSTEM.id, Attribute.SYSTEM_WIZARD_INFO.id);
						// Needs exactly seven bytes with the last one equal to 1. For example a
						// six-byte value counts as not imported and leads to TECHNICIAN_WARNING.
						boolean wizardImported = wizardInfo != null && wizardInfo.length == 7 && wizardInfo[6] == 1;
						if (unset || !wizardImported) {
							setupStep = SetupStep.TECHNICIAN_WARNING;
						} else {
							// bring back setup info from first use wizard
							String roomName = manager.getStringValue(Domain.DOMINION_SYSTEM.id, Attribute.SYSTEM_ROOM_NAME.id);
							String houseName = manager.getStringValue(Domain.DOMINION_SYSTEM.id, Attribute.SYSTEM_HOUSE_NAME.id);
							byte[] ssid = manager.getBytesValue(Domain.WIFI.id, Attribute.WIFI_CONNECT_SSID.id);
							String password = manager.getStringValue(Domain.WIFI.id, Attribute.WIFI_CONNECT_KEY.id);
							// All three values must be non-empty for the configured flow; the
							// password may be missing.
							boolean roomSet = roomName != null && !roomName.isEmpty();
							boolean houseSet = houseName != null && !houseName.isEmpty();
							boolean ssidSet = ssid != null && ssid.length > 0;
							if (roomSet && houseSet && ssidSet) {
								// everything is defined - set all values and go to the configured flow
								this.roomName = roomName;
								// The house name is not stored in the field; showOverview reads it
								// from the thermostat again.
								wifiSsid = ssid;
								wifiPassword = password;
								setupStep = SetupStep.USER_CONFIGURED_INITIAL_MESSAGE;
							} else {
								// just set "new" step if anything is not properly configured
								setupStep = SetupStep.USER_INITIAL_MESSAGE;
							}
						}
					}
					// Every branch above has set a new step, so the page is shown once here.
					transition = TransitionDirection.FORWARD;
					showCurrentStep();
				} else if (setupStep == SetupStep.TECHNICIAN_EXISTING_CONNECTING) {
					// check if breakout is set and hexa code was provided
					boolean breakout = LocalConnectManager.getInstance().getBooleanValue(Domain.DOMINION_SYSTEM.id, Attribute.SYSTEM_INFO_BREAKOUT.id);
					// A valid hex code with breakout off leads to the illegal-code page; an
					// invalid code, or breakout on, continues to the settings.
					if (FirstUseState.isValidHexaCode(hexaCode) && !breakout) {
						setupStep = SetupStep.HEXA_CODE_ILLEGAL;
					} else {
						// continue to settings in all other cases
						setupStep = SetupStep.TECHNICIAN_EXISTING_SETTINGS;
					}
					transition = TransitionDirection.FORWARD;
					showCurrentStep();
				} else if (setupStep == SetupStep.USER_SAVING ||
						setupStep == SetupStep.USER_CONFIGURED_SAVING ||
						setupStep == SetupStep.RETRY_SAVING) {
					// Reached when the saving step had to connect first; startSave reads peerId
					// from this new connection.
					startSave();
				} else if (setupStep == SetupStep.TECHNICIAN_EXISTING_SAVING ||
						setupStep == SetupStep.TECHNICIAN_NEW_SAVING) {
					saveTechnicianSettings();
				} else if (setupStep == SetupStep.RETRY_CONNECTING) {
					// The retry flow picks the network again once the thermostat is reachable
					// locally.
					setupStep = SetupStep.RETRY_SSID;
					transition = TransitionDirection.FORWARD;
					showCurrentStep();
				}
				break;
			case CONNECTION_FAILED:
				// Failures before startSave, or after the poller has finished, still show the
				// connection error page.
				if ((setupStep == SetupStep.USER_SAVING ||
						setupStep == SetupStep.USER_CONFIGURED_SAVING ||
						setupStep == SetupStep.RETRY_SAVING) && saveInProgress) {
					// ignore - handled by timer instead
				} else {
					showConnectError();
				}
				break;
			case WIFI_NOT_FOUND:
				// Shown in every tracked step, even while a save is in progress.
				showConnectError();
				break;
			case MANUAL_WIFI_NEEDED:
				// the connection has to be made manually
				manualConnect = true;
				// The flag is saved in the instance state; onResume then calls resumeConnect
				// instead of stepping back.
				showManualConnect();
				break;
		}
	}

	/**
	 * Chooses between the legacy flow and the house-based flow in every place that branches on the
	 * variant; the result is fixed by the two literals it compares.
	 */
	private boolean isLegacyVariant() {
		return "dna".equals("dominion");
	}

	/**
	 * Asks the user to confirm on the thermostat. The right-hand button is hidden, so the flow
	 * moves only on the next connection event.
	 */
	public void showConfirmConnection() {
		HelpGuideFragment fragment = new HelpGuideFragment();
		Bundle args = new Bundle();
		args.putIntArray("HelpTexts",
				new int[] { R.string.setup_confirm_connection });
		// The image entry is passed unchanged as a value for HelpGuideFragment.
		args.putIntArray("HelpImages",
				new int[] { 3 });
		args.putBoolean("BottomBar_rightVisible", false);
		fragment.setArguments(args);
		showFragment(fragment);
	}

	private void showConnectError() {
		showFragment(new ConnectionErrorFragment());
	}

	/**
	 * Restores the entered values and the step, then sets the container layout; the first page is
	 * shown from onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The framework gets null, so fragments from before recreation are not restored, and
		// onResume rebuilds the page from setupStep.
		super.onCreate(null);
		LogcatForwarder.start(this);

		if (savedInstanceState != null) {
			roomName = savedInstanceState.getString("SetupActivity_roomName");
			// -1 is the missing-key default, so a missing key and a stored -1 both restore as
			// null.
			houseId = savedInstanceState.getInt("SetupActivity_houseId", -1);
			if (houseId == -1) {
				houseId = null;
			}
			houseName = savedInstanceState.getString("SetupActivity_houseName");
			wifiSsid = savedInstanceState.getByteArray("SetupActivity_wifiSsid");
			wifiPassword = savedInstanceState.getString("SetupActivity_wifiPassword");
			phoneName = savedInstanceState.getString("SetupActivity_phoneName");
			hexaCode = savedInstanceState.getString("SetupActivity_hexa");
			settings = FirstUseState.SetupSettings.fromIntArray(savedInstanceState.getIntArray("SetupActivity_settings"));
			peerId = savedInstanceState.getString("peerId");
			// Restored so onResume can tell that the cloud wait was running; a missing key reads
			// as 0.
			userStep = savedInstanceState.getInt("SetupActivity_userStep");
			manualConnect = savedInstanceState.getBoolean("SetupActivity_manualConnect");
		}

		// Without a saved step the flow starts at the first page of the active variant, the same
		// choice onFinish makes.
		if (savedInstanceState != null && savedInstanceState.containsKey("SetupActivity_ActiveSetupState")) {
			int stateIndex = savedInstanceState.getInt("SetupActivity_ActiveSetupState");
			setupStep = SetupStep.values()[stateIndex];
		} else {
			setupStep = isLegacyVariant() ? SetupStep.NEW_ACTIVATE : SetupStep.NEW_OR_REPLACE;
		}
		setContentView(R.layout.setup_phase_activity_fragment_container);
	}

	@Override
	public void onBackPressed() {
		onBack();
	}

	/**
	 * Restarts the local manager with this listener and prepares the offset table before resuming.
	 * The switch then continues the saved step, because onPause removed everything that was
	 * posted.
	 */
	@Override
	public void onResume() {
		PlayServicesChecker.checkPlayServices(this);
		LocalConnectManager.getInstance().start(this);
		SettingsHelper.prepareOffsetTableAsync();
		super.onResume();
		switch (setupStep) {
			case USER_SAVING:
			case USER_CONFIGURED_SAVING:
			case RETRY_SAVING:
				// userStep 1 means the cloud wait was running; restarting from case 0 drops the
				// local link again and requests a new cloud session.
				if (userStep == 1) {
					// restart the polling loop
					userStep = 0;
					handler.post(stepPoller);
					showFragment(LoadingFragment.newInstance(R.string.setup_thermostat_connecting_to_cloud));
				} else if (manualConnect) {
					// A manual connect that was under way continues instead of stepping back.
					resumeConnect();
				} else {
					// the connection is lost - go back to the previous step
					setupStep = SetupStep.values()[setupStep.ordinal() - 1];
					// For example USER_SAVING (29) returns to USER_REACTIVATE (28), so the user
					// can start the connect again.
					transition = TransitionDirection.NONE;
					showCurrentStep();
				}
				break;
			// The two-second timer was removed in onPause, so the proceed page is shown at once.
			case TECHNICIAN_SUCCESS:
				// go straight to the proceed choice
				setupStep = SetupStep.TECHNICIAN_PROCEED;
				transition = TransitionDirection.NONE;
				showCurrentStep();
				break;
			case NEW_CONNECTING:
			case TECHNICIAN_EXISTING_CONNECTING:
			case TECHNICIAN_NEW_SAVING:
			case TECHNICIAN_EXISTING_SAVING:
				// For example NEW_CONNECTING (2) returns to NEW_ACTIVATE (1), and
				// TECHNICIAN_NEW_SAVING (12) returns to TECHNICIAN_NEW_RECONNECT (11).
				if (manualConnect) {
					resumeConnect();
				} else {
					// the connection is lost - go back to the previous step
					setupStep = SetupStep.values()[setupStep.ordinal() - 1];
					transition = TransitionDirection.NONE;
					showCurrentStep();
				}
				break;
			// The success page is not shown again after a pause; the main app opens directly.
			case USER_SUCCESS:
				openMainApp();
				break;
			default:
				// always refresh this step
				transition = TransitionDirection.NONE;
				// Re-shows the current page without animation, which also rebuilds it after
				// recreation, since onCreate passed null to the framework.
				showCurrentStep();
				break;
		}
	}

	/**
	 * If Wi-Fi is already set up for the connect, it continues automatically; otherwise the manual
	 * connection page is shown again.
	 */
	private void resumeConnect() {
		if (LocalConnectManager.getInstance().isWifiBootstrapped()) {
			LocalConnectManager.getInstance().connect();
			showConnectingMessage();
		} else {
			showManualConnect();
		}
	}

	private void showManualConnect() {
		showFragment(new ManualConnectionFragment());
	}

	@Override
	public void onPause() {
		// The cloud session is released and the poller and the other posted steps removed here, so
		// no part of the save loop runs while paused. onResume restarts the loop when userStep is 1
		// and moves on from the step that was showing.
		LocalConnectManager.getInstance().requestReset();
		// The manager is asked to reset before the activity pauses.
		super.onPause();
		if (cloudSessionHeld) {
			CumulusApplication.getInstance().getAppState().releaseConnection();
			cloudSessionHeld = false;
		}
		// Removes every pending task on this handler, including the technician timers and the
		// pairing recheck, not only the poller.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * The keys must match those read in onCreate; null values are left out, and they restore as
	 * null.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as an ordinal, so reordering SetupStep changes what a saved state restores to.
		if (setupStep != null) {
			outState.putInt("SetupActivity_ActiveSetupState", setupStep.ordinal());
		}

		if (roomName != null) {
			outState.putString("SetupActivity_roomName", roomName);
		}
		if (houseId != null) {
			outState.putInt("SetupActivity_houseId", houseId);
		}
		if (houseName != null) {
			outState.putString("SetupActivity_houseName", houseName);
		}
		if (wifiSsid != null) {
			outState.putByteArray("SetupActivity_wifiSsid", wifiSsid);
		}
		if (wifiPassword != null) {
			outState.putString("SetupActivity_wifiPassword", wifiPassword);
		}
		if (phoneName != null) {
			outState.putString("SetupActivity_phoneName", phoneName);
		}
		if (hexaCode != null) {
			outState.putString("SetupActivity_hexa", hexaCode);
		}
		if (settings != null) {
			outState.putIntArray("SetupActivity_settings", settings.toIntArray());
		}
		if (peerId != null) {
			outState.putString("peerId", peerId);
		}
		// Always stored; onResume checks for 1 to restart the cloud wait.
		outState.putInt("SetupActivity_userStep", userStep);
		outState.putBoolean("SetupActivity_manualConnect", manualConnect);
	}

	/**
	 * Builds the two-page guide. Each argument array has one entry per page, in page order.
	 */
	protected Fragment createActivateFragment() {
		Bundle args = new Bundle();
		args.putIntArray("HelpTexts",
				new int[] { R.string.setup_insert_in_socket, R.string.setup_ensure_blue });
		args.putIntArray("HelpImages",
				new int[] { 1, 2 });
		args.putIntArray("HelpOverlay",
				new int[] { -1, R.string.setup_ensure_blue_help });
		Fragment f = new HelpGuideFragment();
		f.setArguments(args);
		return f;
	}

	/**
	 * The one-page form of the activate guide, shown before every reconnect and before the retry
	 * connect.
	 */
	protected Fragment createReactivateFragment() {
		Bundle args = new Bundle();
		args.putIntArray("HelpTexts",
				new int[] { R.string.setup_ensure_blue });
		args.putIntArray("HelpImages",
				new int[] { 2 });
		args.putIntArray("HelpOverlay",
				new int[] { R.string.setup_ensure_blue_help });

		Fragment f = new HelpGuideFragment();
		f.setArguments(args);
		return f;
	}

	/**
	 * Replaces the page in the container without adding a back stack entry, so the back key always
	 * goes through onBackPressed and onBack.
	 */
	private void showFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The tag is the fragment's toString value.
		String name = fragment.toString();

		switch (transition) {
			case NONE:
				transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
				break;
			case FORWARD:
				transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
				break;
			case BACKWARDS:
				transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
				break;
		}
		transaction.replace(R.id.container, fragment, name);
		transaction.commit();
		// Resetting after each commit means a page shown without a new direction appears without
		// animation.
		transition = TransitionDirection.NONE;
	}

	/**
	 * Check if LOCATION permission is granted, and request it if not.
	 *
	 * @return true if operation must wait for permission dialog to finish.
	 */
	private boolean showConnectingPermissionCheck() {
		// Only coarse location is checked; the same request code, 17, is matched in
		// onRequestPermissionsResult.
		int coarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
		boolean revoked = coarseLocation != PackageManager.PERMISSION_GRANTED;
		if (revoked) {
			// permission not granted - try to grant
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// explain to the user before actually asking
				DialogHelper.showIconDialogWithDismiss(this, R.drawable.icn_update_warning,
						getString(R.string.setup_permission_request_title), getString(R.string.setup_permission_request_body), new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								ActivityCompat.requestPermissions(SetupActivity.this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 17);
							}
						});
			} else {
				// no explanation needed - just request the permission
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 17);
			}
		}
		// True means the caller must stop; the action has to be repeated after the user answers
		// the dialog.
		return revoked;
	}

	@SuppressWarnings("NullableProblems")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array, for example when the request was cancelled, is treated as denied;
		// a grant shows nothing and does not resume the flow.
		if (requestCode == 17 && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
			String text = getString(R.string.setup_permission_denied_body);
			DialogHelper.showIconDialog(this, R.drawable.icn_update_warning, getString(R.string.setup_permission_denied_title), text);
		}
	}


	/**
	 * Declaration order drives the flow. onNext, onBack and onResume move by ordinal offsets, so
	 * inserting, removing or reordering a constant changes where those steps lead. Each settings
	 * step is followed by its reconnect page and then its saving step. For example,
	 * USER_WIFI_PASSWORD, USER_REACTIVATE and USER_SAVING sit at ordinals 27, 28 and 29. Each
	 * connecting or saving step is preceded by the instruction page it falls back to. The ordinal
	 * is also the value kept in the saved instance state.
	 */
	private enum SetupStep {
		/**
		 * The first page of the non-legacy flow, then activation and the first connect at ordinals
		 * 0 to 2.
		 */
		NEW_OR_REPLACE, NEW_ACTIVATE, NEW_CONNECTING,
		TECHNICIAN_WARNING,
		/**
		 * The six setting pages (4 to 9) are stepped through by the default +1 in onNext, and
		 * their overview (10) is followed by its reconnect (11) and saving (12) steps.
		 */
		TECHNICIAN_NEW_SETTING_1, TECHNICIAN_NEW_SETTING_2, TECHNICIAN_NEW_SETTING_3, TECHNICIAN_NEW_SETTING_4, TECHNICIAN_NEW_SETTING_5, TECHNICIAN_NEW_SETTING_6, TECHNICIAN_NEW_SETTINGS,
		TECHNICIAN_NEW_RECONNECT, TECHNICIAN_NEW_SAVING,
		TECHNICIAN_EXISTING_HEXA, TECHNICIAN_EXISTING_ACTIVATE, TECHNICIAN_EXISTING_CONNECTING, TECHNICIAN_EXISTING_SETTINGS, TECHNICIAN_EXISTING_RECONNECT, TECHNICIAN_EXISTING_SAVING,
		TECHNICIAN_SUCCESS, TECHNICIAN_PROCEED,
		/**
		 * The user flow from 21 to 29 ends in its saving step, and USER_SUCCESS at 30 follows it.
		 */
		USER_INITIAL_MESSAGE, USER_PAIRINGS_FULL, USER_HOUSE_NAME, USER_THERMO_NAME, USER_PHONE_NAME, USER_WIFI_SSID, USER_WIFI_PASSWORD, USER_REACTIVATE, USER_SAVING,
		USER_SUCCESS,
		USER_CONFIGURED_INITIAL_MESSAGE, USER_CONFIGURED_PAIRINGS_FULL, USER_CONFIGURED_PHONE_NAME, USER_CONFIGURED_OVERVIEW, USER_CONFIGURED_REACTIVATE, USER_CONFIGURED_SAVING,
		/**
		 * The retry flow from 39 to 44 repeats the connect, SSID, password, reconnect and save
		 * pattern of the user flow.
		 */
		CLOUD_CONNECT_FAILED, CLOUD_CONNECT_C1, RETRY_GUIDE, RETRY_CONNECTING, RETRY_SSID, RETRY_PASSWORD, RETRY_REACTIVATE, RETRY_SAVING,
		CLOUD_CONNECT_FAILED_NO_MDG, CLOUD_CONNECT_C2, CLOUD_CONNECT_C3, CLOUD_CONNECT_OTHER,
		/**
		 * These pages are reached only through explicit jumps, and onNext and onBack handle each
		 * of them by name.
		 */
		ADD_HOUSE, USER_MANUAL_SSID, RETRY_MANUAL_SSID,
		HEXA_CODE_ILLEGAL
	}

	/**
	 * Direction setting for next transition. This will cause a future transition to be in
	 * the specified direction. If the NONE value is set, the next will not have any
	 * animation, and it will revert back to this default value after any transition.
	 */
	private enum TransitionDirection {
		BACKWARDS, NONE, FORWARD
	}

}

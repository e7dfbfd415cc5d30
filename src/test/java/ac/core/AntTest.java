/*
 * Robolectric tests of the ANT settings screen, which is opened from the sensors list. One test
 * flips the enable switches and checks, in order, the device types of the channels acquired from
 * the shared fake radio. The other checks that a radio with no free channels turns ANT back off
 * and shows a dialog. Teardown stops the ANT display if it is running and restores the radio's
 * free channels, because RADIO is shared between tests.
 */
package ac.core;

import static ac.core.AppHost.idle;
import static ac.core.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.Preference;
import android.preference.TwoStatePreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;

import somo.android.ant.AntPreferences;
import somo.android.ant.ChannelService;
import somo.android.settings.SensorsListActivity;
import vc.core.R;

@RunWith(RobolectricTestRunner.class)
public class AntTest {

	@After
	public void close() {
		// The display is stopped only when a test left ANT enabled; otherwise there is nothing to
		// stop.
		if (AntPreferences.isEnableAnt()) {
			LifecycleManager.INSTANCE.getAntDisplay().stop();
			AntPreferences.setEnableAnt(false);
		}
		AppHost.close();
		// This restores the count of 8, because the second test sets it to 0 on the shared static
		// radio.
		AntChannelProvider.RADIO.setChannelsFree(8);
	}

	/** The ANT screen, opened from the sensors list, with the channel service bound as the system does. */
	private static AntPreferences openAnt() throws Exception {
		AppHost.ready();
		Application app = RuntimeEnvironment.getApplication();
		// The binding is registered before the screen opens, so the screen's bindService reaches a
		// real ChannelService.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChannelService.class),
				Robolectric.setupService(ChannelService.class).onBind(null));
		SensorsListActivity list = Robolectric.buildActivity(SensorsListActivity.class).setup().get();
		Preference ant = SettingsTest.pref(list, R.string.settings_ant_enable);
		ant.getOnPreferenceClickListener().onPreferenceClick(ant);
		// The preference click only queues an intent, so the test builds AntPreferences itself
		// from that captured intent.
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(AntPreferences.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AntPreferences.class, intent).setup().get();
	}

	private static TwoStatePreference switchOf(AntPreferences a, int key) {
		return (TwoStatePreference) a.getPreferenceScreen().findPreference(a.getString(key));
	}

	private static List<Integer> deviceTypes() {
		List<Integer> types = new ArrayList<Integer>();
		// The list keeps acquisition order, so the assertions depend on the order in which
		// channels were opened.
		for (AntChannel c : AntChannelProvider.RADIO.getAcquiredChannels()) {
			types.add(c.getDeviceType());
		}
		return types;
	}

	@Test
	public void enablingAntOpensTheChosenSensorChannelsWhichSendPages() throws Exception {
		AntPreferences a = openAnt();
		assertTrue(SettingsTest.enter(switchOf(a, R.string.settings_ant_enable), true));
		// Channels open asynchronously, so the test polls for all four.
		until(() -> AntChannelProvider.RADIO.getAcquiredChannels().size() == 4);
		// power, heart rate, speed and cadence as ANT+ device types
		assertEquals(List.of(11, 120, 123, 122), deviceTypes());
		until(() -> AntChannelProvider.RADIO.getAcquiredChannels().get(0).getSentData().size() > 1);
		// Checks that the first message sent on the first channel, the power channel with type 11,
		// starts with the byte 0x10.
		assertEquals(0x10, AntChannelProvider.RADIO.getAcquiredChannels().get(0).getSentData().get(0)[0]);

		assertTrue(SettingsTest.enter(switchOf(a, R.string.settings_ant_enable_hrm), false));
		assertEquals(List.of(11, 123, 122), deviceTypes());
		assertTrue(SettingsTest.enter(switchOf(a, R.string.settings_ant_enable_cadence), false));
		assertEquals(List.of(11, 123), deviceTypes());
		assertTrue(SettingsTest.enter(switchOf(a, R.string.settings_ant_enable_cadence), true));
		assertEquals(List.of(11, 123, 122), deviceTypes());
		// Switching on the combined speed and cadence channel adds type 121.
		assertTrue(SettingsTest.enter(switchOf(a, R.string.settings_ant_enable_speedcadence), true));
		assertTrue(deviceTypes().contains(121));
		// the separate speed channel and the combined one are exclusive
		assertTrue(SettingsTest.enter(switchOf(a, R.string.settings_ant_enable_speed), false));
		// Turning speed off drops 123 but keeps 121. Turning it back on appends 123, unchecks the
		// combined switch and drops 121, which shows the two are exclusive.
		assertEquals(List.of(11, 122, 121), deviceTypes());
		assertTrue(SettingsTest.enter(switchOf(a, R.string.settings_ant_enable_speed), true));
		assertEquals(List.of(11, 122, 123), deviceTypes());
		assertFalse(switchOf(a, R.string.settings_ant_enable_speedcadence).isChecked());

		assertTrue(SettingsTest.enter(switchOf(a, R.string.settings_ant_enable), false));
		assertTrue(deviceTypes().isEmpty());
	}

	@Test
	public void aRadioWithoutFreeChannelsSwitchesAntOffAndSaysSo() throws Exception {
		// This must be set before the screen opens and the switch is entered.
		AntChannelProvider.RADIO.setChannelsFree(0);
		AntPreferences a = openAnt();
		assertTrue(SettingsTest.enter(switchOf(a, R.string.settings_ant_enable), true));
		// The switch turns itself back off asynchronously.
		until(() -> !switchOf(a, R.string.settings_ant_enable).isChecked());
		assertFalse(AntPreferences.isEnableAnt());
		assertTrue(AppHost.latestDialogText().startsWith(a.getString(R.string.settings_ant_na_title)));
		// Lets delayed work run, so the check below would catch a channel acquired late.
		idle(100);
		assertTrue(deviceTypes().isEmpty());
	}
}

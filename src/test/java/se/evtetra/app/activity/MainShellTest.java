/*
 * Tests the main play screen as a user meets it: action-bar tabs, the network banner, a failed
 * list and its retry, the line-up countdown and rows, the drawer, channel switching and the
 * cleanup after the activity is destroyed. A fresh local API server runs around every test through
 * the before and after methods, and a test may stop and restart it as long as it leaves the field
 * pointing at the running one. Helpers find the action bar by walking up from the home view and
 * read drawer titles by asking the adapter for each row's view.
 */
package se.evtetra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import se.evtetra.AppRun;
import se.evtetra.R;
import se.evtetra.api.model.Video;
import se.evtetra.app.dialog.CustomerServiceDialog;
import se.evtetra.content.common.ListContentView;
import se.evtetra.manager.ChannelManager;
import se.evtetra.manager.LiveStreamManager;
import se.evtetra.widget.video.player.PlayerBase;
import standin.ApiServer;

/** The main shell as a person uses it: tabs, refresh, network banner, line-up room, drawer and channels. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

	/**
	 * Replaced when a test restarts the server, so stopServer always stops whichever instance is
	 * current.
	 */
	private ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start(ApiServer.PORT);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The action bar, holding the tabs and the refresh item. */
	private static View bar(PlayActivity play) {
		// Three parent steps up from the home view reach the bar holding the tabs; a change in the
		// action bar's nesting breaks this count.
		return (View) play.findViewById(android.R.id.home).getParent().getParent().getParent();
	}

	/** The drawer menu's titles, hidden rows left out. */
	private static List<String> rows(ListView menu) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = menu.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows come from the adapter with no recycled view rather than from the list's
			// children, so rows off screen count too; rows that are not a TextView are skipped.
			View row = adapter.getView(i, null, menu);
			if (row instanceof TextView) {
				rows.add(((TextView) row).getText().toString());
			}
		}
		return rows;
	}

	@Test
	public void tabsShowProgramsAndLiveEventsAndTheBannerWhileTheNetworkIsGone() throws Exception {
		PlayActivity play = AppRun.start(new Intent(Intent.ACTION_MAIN));
		AppRun.click(bar(play), "Program");
		AppRun.run(1000);
		String programs = AppRun.texts(play.findViewById(R.id.content_search));
		assertTrue(programs, programs.contains("Kvällsmagasinet") && programs.contains("Resan") && !programs.contains("Köksduellen"));
		AppRun.click(bar(play), "Direkt");
		AppRun.run(1000);
		assertTrue(AppRun.texts(play.findViewById(R.id.content_live)).contains("Direkt i kväll"));

		View banner = play.findViewById(R.id.network_error);
		ConnectivityManager cm = (ConnectivityManager) play.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The shadow manager is told there is no active network before the broadcast, so the app
		// sees the loss whether it reads the manager or the intent's extra.
		shadowOf(cm).setActiveNetworkInfo(null);
		play.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		AppRun.run(200);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The banner belongs to the list tabs only: Flow hides it while still offline, and going
		// back to Programs shows it again.
		AppRun.click(bar(play), "Flöde");
		AppRun.run(200);
		assertEquals(View.GONE, banner.getVisibility());
		AppRun.click(bar(play), "Program");
		AppRun.run(200);
		assertEquals(View.VISIBLE, banner.getVisibility());
		shadowOf(cm).setActiveNetworkInfo(network);
		// Restoring the saved NetworkInfo and broadcasting it puts the banner back to GONE.
		play.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
		AppRun.run(200);
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void failedListRequestShowsTheErrorChildAndRetryLoadsTheList() throws Exception {
		PlayActivity play = AppRun.start(new Intent(Intent.ACTION_MAIN));
		AppRun.click(bar(play), "Program");
		AppRun.run(1000);
		View programs = play.findViewById(R.id.content_search);
		// Stopping the server before refresh makes the list request fail, so the error child shows
		// and the old rows are gone.
		server.stop();
		AppRun.click(bar(play), play.getString(R.string.action_bar_refresh));
		AppRun.run(1000);
		assertEquals(View.VISIBLE, programs.findViewById(R.id.content_view_error).getVisibility());
		assertFalse(AppRun.texts(programs).contains("Kvällsmagasinet"));

		// The new server goes into the field so that stopServer stops it after the test.
		server = ApiServer.start(ApiServer.PORT);
		programs.findViewById(R.id.btn_content_view_retry).performClick();
		AppRun.run(1000);
		assertTrue(AppRun.texts(programs).contains("Kvällsmagasinet"));
	}

	@Test
	public void lineupRoomCountsDownThenPlaysTheFirstFlowOption() throws Exception {
		// Every source is reported as 1320000 ms long, 22 minutes, with no prepare delay, so
		// playback can begin as soon as the app asks.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1320000, 0));
		PlayActivity play = AppRun.start(new Intent(Intent.ACTION_MAIN));
		PlayerBase player = (PlayerBase) play.findViewById(R.id.player_base);
		View flow = play.findViewById(R.id.content_flow);
		ViewGroup rows = (ViewGroup) flow.findViewById(R.id.flow_content_lineup_content);
		assertEquals("Kvällsmagasinet", ((TextView) rows.getChildAt(0).findViewById(R.id.txt_title)).getText().toString());
		TextView countdown = (TextView) flow.findViewById(R.id.txt_next_show_countdown);
		// All non-digits are stripped, so a text such as 1:05 reads as 105; the check only needs
		// that number to drop by two or more over 2000 ms.
		int seconds = Integer.parseInt(countdown.getText().toString().replaceAll("\\D", ""));
		AppRun.run(2000);
		assertTrue(Integer.parseInt(countdown.getText().toString().replaceAll("\\D", "")) <= seconds - 2);
		// Nothing plays while the countdown is still running.
		assertNull(player.getVideo());
		// Polls at most 60 times 200 ms, twelve seconds, for the line-up to start; the loop ends
		// as soon as a video is set.
		for (int i = 0; i < 60 && player.getVideo() == null; i++) {
			AppRun.run(200);
		}
		// The video played when the countdown ends must be the line-up's first option.
		assertEquals(102, player.getVideo().getId());
	}

	@Test
	public void tappingALineupRowPlaysThatOptionAtOnce() throws Exception {
		// Each source is reported as 1200000 ms long with no prepare delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1200000, 0));
		PlayActivity play = AppRun.start(new Intent(Intent.ACTION_MAIN));
		// Tapping a row by its title plays that option after only 500 ms, without waiting for the
		// countdown.
		AppRun.click(play.findViewById(R.id.content_flow), "Skärgårdsliv");
		AppRun.run(500);
		assertEquals(401, ((PlayerBase) play.findViewById(R.id.player_base)).getVideo().getId());
	}

	@Test
	public void drawerPausesTheLineupListsItsItemsAndOpensCustomerService() throws Exception {
		PlayActivity play = AppRun.start(new Intent(Intent.ACTION_MAIN));
		PlayerBase player = (PlayerBase) play.findViewById(R.id.player_base);
		DrawerLayout drawer = (DrawerLayout) play.findViewById(R.id.drawer_layout);
		// pressHome toggles the drawer: here the first press opens it and pauses the player, and
		// the second press below closes it and resumes.
		AppRun.pressHome(play);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		assertTrue(player.isPaused());
		ListView menu = (ListView) play.findViewById(R.id.listview);
		// The expected list fixes both order and count, with hidden rows absent.
		assertEquals(Arrays.asList("Logga in", "Dokusåpan", "Fotbollskvalet", "Om premium", "Om Kanal A Play", "Kundtjänst", "Tyck till",
				"Videoinställningar", "Felsökning"), rows(menu));
		AppRun.click(menu, "Kundtjänst");
		AppRun.run(200);
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomerServiceDialog);
		ShadowDialog.getLatestDialog().cancel();
		AppRun.pressHome(play);
		// isDrawerVisible is false only once the drawer is fully off screen, a stricter check than
		// not being open.
		assertFalse(drawer.isDrawerVisible(Gravity.LEFT));
		assertFalse(player.isPaused());
	}

	@Test
	public void channelButtonSwitchesBrandingAndReloadsTheListsForTheChannel() throws Exception {
		PlayActivity play = AppRun.start(new Intent(Intent.ACTION_MAIN));
		AppRun.channel(play, R.id.btn_kanal9);
		// Each channel button shows its channel's image.
		assertEquals(R.drawable.ic_wide_kanal9, shadowOf(((ImageView) play.findViewById(R.id.btn_kanal9)).getDrawable()).getCreatedFromResId());
		// 1500 ms let the switch reload the lists and branding before they are read.
		AppRun.run(1500);
		assertEquals(ChannelManager.Channel.KANAL9, ChannelManager.getCurrentChannel());
		assertFalse(((PlayerBase) play.findViewById(R.id.player_base)).isPaused());
		// The choice is kept in the default shared preferences under the channel key, as the enum
		// constant's name.
		assertEquals("KANAL9", PreferenceManager.getDefaultSharedPreferences(play).getString("channel", null));
		ListAdapter latest = ((ListContentView<?, ?>) play.findViewById(R.id.contentview_latest_episodes)).getAdapter();
		// The other channel's latest list holds a single episode, from a program the first
		// channel's Programs tab does not list.
		assertEquals(1, latest.getCount());
		assertEquals("Köksduellen", ((Video) latest.getItem(0)).getProgram().getName());
		assertTrue(AppRun.texts(play.findViewById(R.id.content_flow)).contains("Tips från Kanal B"));
		assertTrue(rows((ListView) play.findViewById(R.id.listview)).contains("Om Kanal B Play"));
		AppRun.click(bar(play), "Program");
		AppRun.run(500);
		String programs = AppRun.texts(play.findViewById(R.id.content_search));
		assertTrue(programs, programs.contains("Köksduellen") && !programs.contains("Kvällsmagasinet"));
	}

	@Test
	public void aChannelPickedJustBeforeLeavingIsSwitchedToAndTheLeftScreenIsLetGo() throws Exception {
		// launch hands back the controller so the test can drive pause, stop and destroy itself.
		ActivityController<PlayActivity> controller = AppRun.launch(new Intent(Intent.ACTION_MAIN));
		PlayActivity play = controller.get();
		AppRun.click(bar(play), "Program");
		AppRun.run(500);
		View programs = play.findViewById(R.id.content_search);
		AppRun.pressHome(play);
		// The channel is picked with the drawer open and the activity is destroyed right after, so
		// the switch must still go through and the destroyed activity must drop every
		// registration.
		play.findViewById(R.id.btn_kanal9).performClick();
		controller.pause().stop().destroy();
		AppRun.run(600);
		assertEquals(ChannelManager.Channel.KANAL9, ChannelManager.getCurrentChannel());
		// Private listener and tracking sets are read by reflection, which ties these checks to
		// the field names in ChannelManager and LiveStreamManager.
		Set<?> channelListeners = ReflectionHelpers.getField(ChannelManager.INSTANCE, "mChannelChangeListeners");
		assertFalse(channelListeners.contains(play));
		// No content observer may be left on the accelerometer-rotation setting once the activity
		// is gone.
		assertTrue(shadowOf(play.getContentResolver()).getContentObservers(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION)).isEmpty());
		Set<?> tracked = ReflectionHelpers.getField(LiveStreamManager.INSTANCE, "mTrackedObjects");
		assertFalse(tracked.contains(programs));
	}
}

/*
 * Loads FindProgramsView from ApiServer and compares the program names its adapter holds. A live
 * program that is not in the normal list appears, added last, once live tracking reports it. A
 * text filter set before loading trims spaces and ignores case.
 */
package se.evtetra.content.find;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.evtetra.AppRun;
import se.evtetra.api.model.Program;
import se.evtetra.manager.LiveStreamManager;
import standin.ApiServer;

/** The program list's rules: which programs it lists, and its text filter. */
@RunWith(RobolectricTestRunner.class)
public class FindProgramsViewTest {

	private static List<String> names(FindProgramsView view) throws InterruptedException {
		// The adapter appears only once the list loads, so this polls up to 100 times with 20 ms
		// of run time. If it never comes, the read below throws a NullPointerException.
		for (int i = 0; i < 100 && view.getAdapter() == null; i++) {
			AppRun.run(20);
		}
		ListAdapter adapter = view.getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((Program) adapter.getItem(i)).getName());
		}
		return names;
	}

	@Test
	public void programOutsideTheMobileListingIsListedWhileItIsLive() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			FindProgramsView view = new FindProgramsView(RuntimeEnvironment.getApplication());
			assertEquals(Arrays.asList("Kvällsmagasinet", "Resan"), names(view));
			// Tracking is started only after the first check, so the initial list holds just the
			// two programs.
			LiveStreamManager.INSTANCE.beginTracking(view);
			AppRun.run(1000);
			assertEquals(Arrays.asList("Kvällsmagasinet", "Resan", "Direkt"), names(view));
		} finally {
			server.stop();
		}
	}

	@Test
	public void filterTypedBeforeTheListLoadsAppliesToItIgnoringCaseAndSpaces() throws Exception {
		ApiServer server = ApiServer.start(ApiServer.PORT);
		try {
			FindProgramsView view = new FindProgramsView(RuntimeEnvironment.getApplication());
			view.setTextFilter(" RES ");
			// " RES " matches Resan: surrounding spaces are trimmed and case is ignored.
			assertEquals(Arrays.asList("Resan"), names(view));
			view.setTextFilter("xyz");
			// getAdapter is read directly because the list is already loaded, and no match leaves
			// it empty.
			assertEquals(0, view.getAdapter().getCount());
			view.setTextFilter(" ");
			// A filter of a single space lists everything again. Only the first two names are
			// compared, which leaves room for entries after them.
			assertEquals(Arrays.asList("Kvällsmagasinet", "Resan"), names(view).subList(0, 2));
		} finally {
			server.stop();
		}
	}
}

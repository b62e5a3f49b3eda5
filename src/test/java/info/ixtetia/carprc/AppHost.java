/*
 * Keeps a stack of Robolectric activity controllers next to the intents that opened them, and each
 * user action ends in settle. settle alternates idling the main looper with follow, which opens
 * activities the front one started, records outside intents, and removes finished activities while
 * delivering their results. AsyncTasks run on a real thread pool and are counted, so settle keeps
 * waiting while any of them is running.
 */
package info.ixtetia.carprc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import info.ixtetia.toris.R;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part of running the app under Robolectric, as a device would: it starts activities
 * from the intents the app sends, hands results back to the activity that asked, and runs the main
 * looper and the background tasks until the app waits for the user. Intents for other apps
 * (dial, mail, SMS, players, gallery, camera) are kept in {@link #external}; one sent for a result
 * brings the other app to the front, pausing and stopping its sender until {@link #reply}. External
 * storage is mounted. The device's location service and geocoder are {@link LocationService}.
 */
public class AppHost {

	/**
	 * stack and requests are parallel lists: entry i of requests is the intent and request code
	 * that created entry i of stack. open adds to both, and follow removes from both together.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<ShadowActivity.IntentForResult> requests = new ArrayList<>();
	public final List<Intent> external = new ArrayList<>();
	/** The outside intent, sent for a result, whose answer the stopped activity in front waits for. */
	private Intent awaited;
	/**
	 * Counts AsyncTask bodies that have been submitted but have not finished. It is incremented
	 * before submission, so settle cannot read zero between the hand-off and the start of the
	 * task.
	 */
	private final AtomicInteger running = new AtomicInteger();
	private final ExecutorService pool = Executors.newCachedThreadPool();

	public AppHost() {
		waitForStubServer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LocationService.install();
		// Routes every AsyncTask to the pool instead of Robolectric's paused executor, so
		// doInBackground really runs in the background while the counter tracks it.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			running.incrementAndGet();
			pool.execute(() -> {
				try {
					task.run();
				} finally {
					running.decrementAndGet();
				}
			});
		});
	}

	/** Starts the app as its launcher icon does and runs it until it waits for the user. */
	public Activity launch() {
		return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	/** Launches the app and answers AskAppCode with a code and shop URL as a user would. */
	public Activity signIn(String appcode, String shopurl) {
		launch();
		return answer(appcode, shopurl);
	}

	/** Types a code and shop URL into AskAppCode in front and presses OK. */
	public Activity answer(String appcode, String shopurl) {
		((EditText) front().findViewById(R.id.et_appcode)).setText(appcode);
		((EditText) front().findViewById(R.id.et_shopurl)).setText(shopurl);
		return click(R.id.b_ok);
	}

	public Activity start(Intent intent) {
		open(intent, -1);
		return settle();
	}

	/** The activity in front. */
	public Activity front() {
		return stack.get(stack.size() - 1).get();
	}

	/** Presses the back key on the activity in front, or leaves the other app it waits for, and runs the app until it waits again. */
	public Activity back() {
		// While an outside app is in front, back means leaving that app, which answers the waiting
		// activity with RESULT_CANCELED and no data.
		if (awaited != null) {
			return reply(Activity.RESULT_CANCELED, null);
		}
		front().onBackPressed();
		return settle();
	}

	/** Answers the outside intent that the activity in front waits for, as the other app does, and runs the app until it waits again. */
	public Activity reply(int resultCode, Intent data) {
		ActivityController<? extends Activity> sender = stack.get(stack.size() - 1);
		// restart undoes the pause and stop done in follow. The result is delivered before resume,
		// because Android calls onActivityResult before onResume.
		sender.restart();
		shadowOf(sender.get()).receiveResult(awaited, resultCode, data);
		awaited = null;
		sender.resume();
		return settle();
	}

	/** Clicks a view of the activity in front and runs the app until it waits again. */
	public Activity click(int id) {
		front().findViewById(id).performClick();
		return settle();
	}

	/** Runs the looper and background tasks, follows started and finished activities, until all is quiet. */
	public Activity settle() {
		// A quiet round is one with no activity change, no running task and an idle looper. Five
		// such rounds in a row, 40 ms apart, are needed before settle returns. After one minute it
		// returns whatever is in front, or null once the last activity has finished.
		long end = System.currentTimeMillis() + 60_000;
		int quiet = 0;
		while (quiet < 5 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean moved = follow();
			if (moved || running.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) {
				quiet = 0;
			} else {
				quiet++;
			}
			sleep(40);
		}
		return stack.isEmpty() ? null : front();
	}

	private boolean follow() {
		boolean moved = false;
		ShadowActivity.IntentForResult next;
		// Takes every start recorded on the front activity. front is read again each time, because
		// an activity just opened may have started others during setup.
		while (!stack.isEmpty() && (next = shadowOf(front()).getNextStartedActivityForResult()) != null) {
			// An intent with no component, such as a dial or a mail, goes to external. If it was
			// sent for a result (request code 0 or more), the sender is paused and stopped as if
			// the other app covered it.
			if (next.intent.getComponent() == null) {
				external.add(next.intent);
				if (next.requestCode >= 0) {
					awaited = next.intent;
					stack.get(stack.size() - 1).pause().stop();
				}
			} else {
				open(next.intent, next.requestCode);
			}
			moved = true;
		}
		// Scanning from the top lets several finished activities close in one pass; removing entry
		// i leaves the entries below it in place.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity activity = stack.get(i).get();
			if (activity.isFinishing()) {
				ShadowActivity shadow = shadowOf(activity);
				ActivityController<? extends Activity> closed = stack.remove(i);
				ShadowActivity.IntentForResult request = requests.remove(i);
				closed.pause().stop().destroy();
				if (i > 0) {
					Activity parent = stack.get(i - 1).get();
					// Only a start that asked for a result hands the finished activity's result
					// code and intent to the activity below it.
					if (request.requestCode >= 0) {
						shadowOf(parent).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
					}
					// The parent resumes only if it is now the top, so when an activity in the
					// middle finishes, the top one keeps running.
					if (i == stack.size()) {
						stack.get(i - 1).resume();
					}
				}
				moved = true;
			}
		}
		return moved;
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode) {
		try {
			// A class that cannot be found, such as another app's activity, is caught below and
			// recorded as an outside intent.
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (!stack.isEmpty()) {
				stack.get(stack.size() - 1).pause();
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
			if (requestCode >= 0 && !stack.isEmpty()) {
				// as Android does for startActivityForResult: the started activity knows its caller
				shadowOf(controller.get()).setCallingActivity(front().getComponentName());
			}
			stack.add(controller);
			requests.add(new ShadowActivity.IntentForResult(intent, requestCode, null));
			controller.setup();
		} catch (ClassNotFoundException e) {
			external.add(intent);
		}
	}

	/** The texts of the visible rows of the first list on a screen. */
	public static List<String> rows(Activity activity) {
		List<String> rows = new ArrayList<>();
		ListView list = find(activity.getWindow().getDecorView(), ListView.class);
		if (list != null) {
			// Robolectric lays nothing out unless asked, so the list is measured at 1080 wide and
			// at most 1920 high, then laid out. Only the rows that fit get child views.
			list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
			list.layout(0, 0, 1080, 1920);
			for (int i = 0; i < list.getChildCount(); i++) {
				rows.add(texts(list.getChildAt(i)));
			}
		}
		return rows;
	}

	/** The shown texts of a view and its children, joined by " | ". */
	public static String texts(View view) {
		// Hidden and gone views add nothing, and a TextView's own text ends the descent, so a
		// button's label is counted once.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String part = texts(group.getChildAt(i));
				if (!part.isEmpty()) {
					// Empty parts are skipped so no separator is doubled: children "A", "" and "B"
					// give "A | B".
					text.append(text.length() > 0 ? " | " : "").append(part);
				}
			}
		}
		return text.toString();
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return (T) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Maven starts the stub server beside the tests; it may still be starting. */
	private static void waitForStubServer() {
		// Tries port 80 on the local host up to 300 times, 100 ms apart, which is about 30
		// seconds, and then returns whether or not a connection was made.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("127.0.0.1", 80)) {
				return;
			} catch (IOException e) {
				sleep(100);
			}
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}

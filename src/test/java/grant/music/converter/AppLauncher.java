/*
 * Drives the app from a script and prints what the screen shows after each step. run opens
 * HomeActivity and then reads the script's lines, skipping blank ones and those starting with #.
 * For each line it splits off a verb, calls act, settles the looper, the started service and any
 * newly started activities, and prints the screen. The printout covers the view tree, any open
 * dialog, the active notifications and the file playing. Activities live on a stack of controllers
 * that open and back push and pop; top is always the visible one. Rows in a list count from 1
 * among on-screen children, the same numbering that print shows.
 */
package grant.music.converter;

import static grant.music.converter.AppHost.find;
import static grant.music.converter.AppHost.idName;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start: HomeActivity under Robolectric, driven by the actions in the file named by
 * -Dactions, one a line. After each action it prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * The head of the deque is the visible activity; the entries below it are paused and stopped.
     */
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        // Must run before the activity opens, so every MediaPlayer the app makes is recorded and
        // knows its duration.
        AppHost.probeAudio();
        open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        settle();
        for (String line : Files.readAllLines(new File(System.getProperty("actions")).toPath())) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splits off the verb only, e.g. "select format mp3" gives verb "select" and args
            // "format mp3".
            final String[] parts = line.trim().split(" ", 2);
            act(parts[0], parts.length > 1 ? parts[1] : "");
            settle();
            print();
        }
    }

    Activity top() {
        return stack.peek().get();
    }

    void open(Intent intent) throws ClassNotFoundException {
        // Works only for explicit intents; getComponent must be set.
        final Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // With CLEAR_TOP, entries are popped and destroyed from the top while any entry of the
        // target class remains, including that entry itself, so a fresh instance is always built.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            while (!stack.isEmpty() && stack.stream().anyMatch(c -> type.isInstance(c.get()))) {
                stack.pop().pause().stop().destroy();
            }
        }
        if (!stack.isEmpty()) {
            // The covered activity is paused and stopped, as on a device.
            stack.peek().pause().stop();
        }
        // setup takes the new activity through create, start, resume and visible.
        stack.push(Robolectric.buildActivity(type, intent).setup());
    }

    void act(String verb, String args) throws Exception {
        final String[] a = args.split(" ", 2);
        switch (verb) {
            case "click":
                View v = null;
                final Dialog dialog = ShadowDialog.getLatestDialog();
                // A one-word click goes to an open dialog first; a click with a row number always
                // searches the list.
                if (dialog != null && dialog.isShowing() && a.length == 1) {
                    v = find(dialog.getWindow().getDecorView(), a[0]);
                }
                if (v == null) {
                    v = a.length == 1 ? shown(top().getWindow().getDecorView(), a[0]) : find(row(Integer.parseInt(a[1])), a[0]);
                }
                v.performClick();
                break;
            case "select":
                // The spinner must be on screen; AppHost.select matches items by their text.
                AppHost.select((Spinner) shown(top().getWindow().getDecorView(), a[0]), a[1]);
                break;
            case "tab":
                // Robolectric draws no frames, so the pager's smooth scroll would never end.
                ((ViewPager) find(top().getWindow().getDecorView(), "pager")).setCurrentItem(Integer.parseInt(args) - 1, false);
                break;
            case "pick":
                // Answers the next pending picker request with the args file as a file URI, so
                // onActivityResult takes its file-scheme branch.
                final ShadowActivity.IntentForResult request = shadowOf(top()).getNextStartedActivityForResult();
                shadowOf(top()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(args))));
                break;
            case "wait":
                // Waits up to 120000 ms of wall time for the service to stop itself; the done
                // check never ends the wait early.
                AppHost.runStartedService(120000, () -> false);
                break;
            case "notify":
                StatusBarNotification newest = null;
                for (StatusBarNotification n : notifications().getActiveNotifications()) {
                    // Picks the notification with the latest when; on a tie, >= makes the later
                    // one in the array win.
                    newest = newest == null || n.getNotification().when >= newest.getNotification().when ? n : newest;
                }
                // An auto-cancel notification is removed as a tap would remove it, and then its
                // saved content intent is opened.
                if ((newest.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    notifications().cancel(newest.getId());
                }
                open(shadowOf(newest.getNotification().contentIntent).getSavedIntent());
                break;
            case "back":
                // Only a finishing activity is taken off the stack; the one below it is restarted
                // and resumed.
                top().onBackPressed();
                if (top().isFinishing()) {
                    stack.pop().pause().stop().destroy();
                    if (!stack.isEmpty()) {
                        stack.peek().restart().resume();
                    }
                }
                break;
            default:
                System.out.println("  unknown action");
        }
    }

    NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Runs the main looper on with the clock, the started service, and opens started activities. */
    void settle() throws Exception {
        // Ten rounds of 100 ms of looper time, about one second in all. Each round hands new
        // starts to the service and opens activities the app started.
        for (int i = 0; i < 10; i++) {
            AppHost.idle(100);
            AppHost.pumpService();
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // Activities of this app are pushed on the stack; other intents are only printed.
                if (started.getComponent() != null && started.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    open(started);
                } else {
                    System.out.println("  started: " + describe(started));
                }
            }
        }
    }

    String describe(Intent intent) {
        String text = intent.getAction() + " data=" + intent.getData() + " type=" + intent.getType();
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                final Object value = intent.getExtras().get(key);
                // Nested intent extras are described recursively inside brackets.
                text += " " + key + "=" + (value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
            }
        }
        return text;
    }

    boolean onScreen(View v) {
        // A view counts as on screen when it is shown up the tree and has some visible area, so
        // rows scrolled out of a RecyclerView don't count.
        return v.isShown() && v.getGlobalVisibleRect(new Rect());
    }

    View shown(View root, String id) {
        return find(root, id, this::onScreen);
    }

    View row(int n) {
        final RecyclerView list = (RecyclerView) shown(top().getWindow().getDecorView(), "list");
        int count = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            // n counts from 1 over on-screen children only; the result is null when there are
            // fewer rows.
            if (onScreen(list.getChildAt(i)) && ++count == n) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    void print() {
        print(top().getWindow().getDecorView(), "  ");
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        for (StatusBarNotification s : notifications().getActiveNotifications()) {
            final Notification n = s.getNotification();
            System.out.println("  notification " + s.getId() + ": " + n.extras.get(Notification.EXTRA_TITLE) + " | " + n.extras.get(Notification.EXTRA_TEXT)
                    + (n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0 ? " | progress " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "%" : ""));
        }
        System.out.println("  playing: " + AppHost.playing());
    }

    void print(View v, String indent) {
        // Views that are not on screen are skipped, together with everything under them.
        if (!onScreen(v)) {
            return;
        }
        String text = null;
        if (v instanceof Spinner) {
            // A spinner prints its selected item instead of its child views' texts.
            text = String.valueOf(((Spinner) v).getSelectedItem());
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            text = ((TextView) v).getText().toString();
        } else if (v.getContentDescription() != null) {
            text = v.getContentDescription().toString();
        }
        // An ImageView's bitmap is named by the resource it was created from, when Robolectric
        // recorded one.
        final int image = v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
                ? shadowOf(((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap()).getCreatedFromResId() : 0;
        if (image != 0) {
            text = (text == null ? "" : text + " ") + "[" + v.getResources().getResourceEntryName(image) + "]";
        }
        if (text != null) {
            // Views without an id print as a dash.
            System.out.println(indent + (v.getId() == View.NO_ID ? "-" : idName(v)) + ": " + text);
        }
        // Spinner children are skipped, since the selection has already been printed.
        if (v instanceof ViewGroup && !(v instanceof Spinner)) {
            int row = 0;
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                final View child = ((ViewGroup) v).getChildAt(i);
                if (v instanceof RecyclerView && onScreen(child)) {
                    // List rows are numbered from 1, as row() counts them, and their views are
                    // indented under the list.
                    System.out.println(indent + "row " + ++row + ":");
                }
                print(child, v instanceof RecyclerView ? indent + "  " : indent);
            }
        }
    }
}

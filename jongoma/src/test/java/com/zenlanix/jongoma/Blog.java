/*
 * Shared helpers for the Robolectric tests. start sends the app's HTTP traffic to a BlogServer on
 * a local port by setting the JVM-wide proxy properties. answerAll points those properties at a
 * second socket that returns one fixed body, until restore writes the saved port back. The other
 * helpers drive the UI: startMain and waitFor pump the paused main looper in real time so that
 * background work and its posted results can land, shown and shownView walk the view tree for
 * views that are really on screen, and tap and longPress send touch events. start must run before
 * any activity is built in a test.
 */
package com.zenlanix.jongoma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlanix.stubs.BlogServer;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the blog server stand-in, reached as the HTTP proxy, and waiting on the main looper.
 */
public final class Blog {

    /**
     * Created on the first start and kept for the whole JVM, so every later test reuses the same
     * server and port.
     */
    private static BlogServer server;
    /**
     * The port the BlogServer reported; restore writes it back into http.proxyPort.
     */
    private static int port;

    private Blog() {
    }

    /** Starts the stand-in once (on -Ddata=... or the sample data) and forgets the last test's database. */
    public static void start() throws Exception {
        if (server == null) {
            server = new BlogServer(System.getProperty("data"));
            port = server.start(0);
            // Standard Java networking reads these properties, so the app's URL connections go to
            // the local server instead of the real hosts.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
        }
        // Runs on every call, not only the first: clearing DatabaseHelper's static sInstance by
        // reflection drops whatever object the previous test left there.
        Field instance = Class.forName("com.zenlanix.jongoma.helpers.DatabaseHelper").getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Answers every request with this body until restore(), as a server that went wrong would. */
    public static void answerAll(final String body) throws Exception {
        // Port 0 lets the system pick a free port; the socket is bound to loopback only, with a
        // backlog of 50 pending connections.
        final ServerSocket other = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = other.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Skips header lines up to the blank line, and any request body is left
                    // unread. If the client closes first, readLine yields null, the exception is
                    // caught and the thread ends.
                    while (!in.readLine().isEmpty()) {
                        // the request is not read
                    }
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    // Content-Length counts UTF-8 bytes, not chars, so a body holding an accented
                    // letter such as é is one byte longer than its length(). Connection: close
                    // makes the client open a new connection for each request.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: "
                            + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    socket.getOutputStream().write(bytes);
                } catch (Exception e) {
                    return;
                }
            }
        });
        // A daemon thread, so the accept loop never keeps the JVM alive after the tests end.
        thread.setDaemon(true);
        thread.start();
        // Switched only after the thread is running, so the first request already finds a
        // listener.
        System.setProperty("http.proxyPort", String.valueOf(other.getLocalPort()));
    }

    /**
     * Only the property changes back; the BlogServer kept running all along.
     */
    public static void restore() {
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Starts MainActivity and waits until its first tab's cards show. */
    public static MainActivity startMain() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !cards(activity).isEmpty());
        return activity;
    }

    /** The cards shown on screen. */
    public static List<View> cards(Activity activity) {
        List<View> cards = new ArrayList<>();
        for (View card : shown(activity.getWindow().getDecorView(), CardView.class)) {
            // getGlobalVisibleRect is false for a card clipped entirely out of the window, so
            // cards scrolled away or on a neighbouring pager page are left out.
            if (card.getGlobalVisibleRect(new Rect())) {
                cards.add(card);
            }
        }
        return cards;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the row at this adapter position, as a finger would. */
    public static void tap(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition is null for a row that is not laid out, which throws
        // here, so the row must be scrolled into view first.
        touch(list, list.findViewHolderForAdapterPosition(position).itemView, false);
    }

    /** Holds a finger on the row at this adapter position. */
    public static void longPress(RecyclerView list, int position) {
        touch(list, list.findViewHolderForAdapterPosition(position).itemView, true);
    }

    private static void touch(View parent, View child, boolean hold) {
        // getLeft and getTop are relative to the parent, so the centre is in the parent's
        // coordinates, which is what the parent's dispatchTouchEvent expects.
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) {
            // Advancing the paused looper clock by a second passes the platform long-press
            // timeout, so the long-click callback fires before the up event.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        long up = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the callbacks that the up event posted, such as the click itself.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view with this id that shows on screen, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T shownView(Activity activity, int id) {
        // The first match in depth-first order wins. The visible-rect test skips a view with the
        // same id on an off-screen pager page.
        for (View view : Blog.shown(activity.getWindow().getDecorView(), View.class)) {
            if (view.getId() == id && view.getGlobalVisibleRect(new Rect())) {
                // Unchecked: a caller that asks for the wrong type gets a ClassCastException at
                // its own assignment.
                return (T) view;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds or 15 seconds pass; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time: the looper only runs what is due now, while background
        // threads and the server run in real time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The short sleep lets other threads finish network or database work between idles.
            // waitFor(() -> true) is a single idle, and an always-false condition waits the full
            // 15 seconds.
            Thread.sleep(20);
        }
    }

    /** The shown views of a type under root, in layout order. */
    public static <T extends View> List<T> shown(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // isShown also requires every ancestor to be visible; children of a hidden group are still
        // visited but never pass.
        if (root.isShown() && type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(shown(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}

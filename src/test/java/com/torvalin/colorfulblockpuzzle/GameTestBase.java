package com.torvalin.colorfulblockpuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torvalin.colorfulblockpuzzle.TetrisLikeGameView.Shape;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts MainActivity as Android does and plays the game through touch events. Pieces are random,
 * so a test may deal known ones into the tray slots through the view's fields.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    static final String STORE_LINK = "https://play.google.com/store/apps/details?id=com.torvalin.colorfulblockpuzzle";

    MainActivity activity;
    TetrisLikeGameView game;
    FrameLayout frame;

    /** Starts a returning player, who has done the tutorial, with a saved best. */
    void start(int best) {
        prefs("GamePrefs").edit().putBoolean("isFirstTimeUser", false).commit();
        prefs("game_prefs").edit().putInt("high_score", best).commit();
        launch();
    }

    /** Starts the app with whatever it saved before; a first-time player has saved nothing. */
    void launch() {
        ShadowChoreographer.setPaused(true); // frames come as idle() moves the clock, not before
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        frame = activity.findViewById(R.id.game_frame);
        game = (TetrisLikeGameView) frame.getChildAt(0);
        idle(20); // the first frame lays the view out
        draw(); // and draws it, which sets the grid's offsets
    }

    /** Draws the view and returns the texts it drew. */
    List<String> draw() {
        List<String> texts = new ArrayList<>();
        game.draw(new Canvas(Bitmap.createBitmap(game.getWidth(), game.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /** Moves the clock in steps of 10 ms, so that each frame comes in its turn. */
    static void idle(long millis) {
        for (long step = 0; step < millis; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, millis - step)));
        }
    }

    void touch(int action, float x, float y) {
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Picks the piece up in its tray slot and moves it so that its anchor is over (col, row). */
    void pickAndMove(Shape shape, int col, int row) {
        int cell = get("CELL_SIZE");
        int grabX = shape.x + 10, grabY = shape.y + 10;
        touch(MotionEvent.ACTION_DOWN, grabX, grabY);
        // The view lifts the piece 250 px above the finger and takes the cell under the point
        // 40 px in from the piece's top left.
        touch(MotionEvent.ACTION_MOVE,
                (int) get("offsetX") + col * cell + cell / 2 - 40 + (grabX - shape.x),
                (int) get("offsetY") + row * cell + cell / 2 - 40 + (grabY - shape.y) + 250);
    }

    void drop(Shape shape, int col, int row) {
        pickAndMove(shape, col, row);
        touch(MotionEvent.ACTION_UP, 0, 0);
    }

    /** A restarted game: score 0, an empty grid and tray, and a new tray after the appearance delay. */
    void assertNewGame() {
        assertEquals(0, score());
        assertEquals("0", text(R.id.current_score));
        for (Shape[] row : grid()) {
            for (Shape cell : row) {
                assertNull(cell);
            }
        }
        assertTrue(shapes().isEmpty());
        idle(2100);
        assertEquals(3, shapes().size());
        assertEquals(0, score());
    }

    /** Puts a piece of each type into the tray slots, where the dealt pieces stood. */
    List<Shape> deal(int... types) {
        List<Shape> shapes = shapes();
        List<Shape> dealt = new ArrayList<>();
        for (int slot = 0; slot < types.length; slot++) {
            Shape old = shapes.get(slot);
            dealt.add(new Shape(types[slot], old.initialX, old.initialY, 80));
        }
        shapes.clear();
        shapes.addAll(dealt);
        return dealt;
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    List<Shape> shapes() {
        return get("shapes");
    }

    Shape[][] grid() {
        return get("grid");
    }

    int score() {
        return get("score");
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    Intent nextChosenIntent() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @SuppressWarnings("unchecked")
    <T> T get(String name) {
        try {
            Field field = TetrisLikeGameView.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

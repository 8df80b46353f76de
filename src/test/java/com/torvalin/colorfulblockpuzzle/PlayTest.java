/*
 * Plays moves through touch events and checks placement, line clearing, scoring, the first-time
 * tutorial and the best-score display, reading and setting the view's fields by reflection. Each
 * test deals pieces of known types into the tray and fills grid cells directly with filler, so no
 * result depends on random pieces. In these tests a move scores one point per block placed plus
 * ten per cleared line.
 */
package com.torvalin.colorfulblockpuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvalin.colorfulblockpuzzle.TetrisLikeGameView.Shape;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class PlayTest extends GameTestBase {
    /**
     * Never put into the tray, so only the grid cells it occupies matter.
     */
    private final Shape filler = new Shape(0, 0, 0, 120);

    @Test
    public void dragHighlightsWhereThePieceFitsAndDropPlacesItThenANewTrayComes() {
        start(100);
        idle(2100);
        // Type 2 is the 2x2 square, as the four cells below show.
        List<Shape> tray = deal(0, 2, 3);
        Shape square = tray.get(1);
        List<Point> squareCells = Arrays.asList(new Point(3, 3), new Point(4, 3), new Point(3, 4), new Point(4, 4));
        pickAndMove(square, 3, 3);
        List<Point> highlighted = get("highlightedCells");
        // Cells are listed row by row, each as Point(column, row).
        assertEquals(squareCells, highlighted);
        touch(MotionEvent.ACTION_UP, 0, 0);
        // The drop clears this same list rather than replacing it.
        assertTrue(highlighted.isEmpty());
        for (Point cell : squareCells) {
            assertSame(square, grid()[cell.y][cell.x]);
        }
        // The placed piece leaves the tray, and the other two keep their order.
        assertEquals(Arrays.asList(tray.get(0), tray.get(2)), shapes());
        idle(500);
        assertEquals("4", text(R.id.current_score));

        drop(tray.get(0), 0, 0);
        assertEquals(1, shapes().size());
        drop(tray.get(2), 5, 7);
        // Placing the last piece of the tray deals three new ones.
        assertEquals(3, shapes().size());
        assertFalse(shapes().contains(tray.get(2)));
        idle(1000);
        // 8 is 4 for the square, 1 for the single block and 3 for the type-3 piece.
        assertEquals(8, score());
        assertEquals("8", text(R.id.current_score));
    }

    @Test
    public void aPieceThatDoesNotFitGoesBackToItsSlot() {
        start(100);
        idle(2100);
        List<Shape> tray = deal(20, 5, 0);
        // Gives the single block a taken cell to be dropped on.
        grid()[6][6] = filler;
        Shape angled = tray.get(0);
        pickAndMove(angled, 2, 0); // its top block would stand above the grid
        // An anchor where the piece does not fit highlights nothing.
        assertTrue(((List<?>) get("highlightedCells")).isEmpty());
        touch(MotionEvent.ACTION_UP, 0, 0);
        drop(tray.get(1), 5, 2); // four wide from column 5 runs off the grid
        drop(tray.get(2), 6, 6); // onto a filled cell
        for (Shape shape : tray) {
            assertEquals(shape.initialX, shape.x);
            assertEquals(shape.initialY, shape.y);
        }
        assertEquals(tray, shapes());

        // Anchored at column 2, row 1, the piece reaches up to row 0 and down to row 2 at column
        // 3.
        drop(angled, 2, 1); // one row lower it fits
        assertSame(angled, grid()[0][2]);
        assertSame(angled, grid()[2][3]);
        idle(1000);
        assertEquals(4, score());
    }

    @Test
    public void aPossibleMoveMayNeedTheRowAboveTheAnchor() throws Exception {
        start(100);
        idle(2100);
        for (Shape[] row : grid()) {
            Arrays.fill(row, filler);
        }
        // Free: column 0 of rows 0 and 1, column 1 of rows 1 and 2
        grid()[0][0] = grid()[1][0] = grid()[1][1] = grid()[2][1] = null;
        Method hasPossibleMoves = TetrisLikeGameView.class.getDeclaredMethod("hasPossibleMoves");
        hasPossibleMoves.setAccessible(true);
        // deal replaces the tray with this one piece, so hasPossibleMoves sees only it.
        deal(20);
        // Type 20 fits only by using the row above its anchor, while type 18 fits nowhere in the
        // four free cells.
        assertTrue((boolean) hasPossibleMoves.invoke(game));
        deal(18);
        assertFalse((boolean) hasPossibleMoves.invoke(game));
    }

    @Test
    public void aFullRowAndColumnEmptyAfterHalfASecondForTenPointsEach() {
        start(100);
        idle(2100);
        Shape single = deal(0, 0, 0).get(0);
        for (int i = 0; i < 8; i++) {
            grid()[5][i] = grid()[i][2] = filler;
        }
        // Row 5 and column 2 meet at this cell, so the single block completes both lines at once.
        grid()[5][2] = null;
        drop(single, 2, 5);
        // At 300 ms, +20 and a praise word are drawn while the cells are still filled; by 600 ms
        // both lines are empty.
        idle(300);
        List<String> texts = draw();
        assertTrue(texts.contains("+20"));
        assertTrue(texts.stream().anyMatch(t -> t.matches("Good!|Great!|Amazing!")));
        assertSame(filler, grid()[5][0]);
        idle(300);
        for (int i = 0; i < 8; i++) {
            assertNull(grid()[5][i]);
            assertNull(grid()[i][2]);
        }
        idle(3000);
        // 21 is 1 for the block plus 10 for each of the two lines.
        assertEquals(21, score());
    }

    @Test
    public void theTutorialTakesTheSquareOnlyInTheHoleThenEndsForGood() {
        // With no saved preferences the player is new, so the tutorial starts.
        launch();
        idle(2100);
        assertEquals(1, shapes().size());
        Shape square = shapes().get(0);
        assertEquals(2, square.type);
        for (int col = 0; col < 8; col++) {
            boolean hole = col == 3 || col == 4;
            // Rows 3 and 4 are full except columns 3 and 4, a hole that fits the square.
            assertEquals(hole, grid()[3][col] == null);
            assertEquals(hole, grid()[4][col] == null);
        }
        ImageView hand = get("handIcon");
        assertSame(frame, hand.getParent());
        float handY = hand.getY();
        idle(700);
        assertTrue(hand.getY() < handY); // moving up from the piece to the grid

        activity.findViewById(R.id.restart_icon).performClick(); // the tutorial starts over
        // Confirming a restart during the tutorial starts it over, removing the old hand and
        // adding a new one, so the frame holds the view and one hand.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2100);
        assertNull(hand.getParent());
        hand = get("handIcon");
        assertEquals(2, frame.getChildCount());
        square = shapes().get(0);

        // The tutorial rejects any spot but the hole, even an empty one.
        drop(square, 0, 0);
        assertEquals(square.initialX, square.x);
        assertEquals(square.initialY, square.y);
        assertNull(grid()[0][0]);

        drop(square, 3, 3);
        assertNull(hand.getParent());
        // The flag is saved as soon as the tutorial piece lands.
        assertFalse(prefs("GamePrefs").getBoolean("isFirstTimeUser", true));
        assertEquals(3, shapes().size());
        idle(600);
        for (int col = 0; col < 8; col++) {
            assertNull(grid()[3][col]);
            assertNull(grid()[4][col]);
        }
        idle(3000);
        // 24 is 4 for the square plus 10 for each cleared row.
        assertEquals(24, score());

        launch();
        idle(2100);
        assertEquals(3, shapes().size());
        assertNull(get("handIcon"));
        assertEquals(1, frame.getChildCount());
    }

    @Test
    public void passingAPositiveBestShowsTheTrophyOnceAndSavesTheBest() {
        start(3);
        idle(2100);
        List<Shape> tray = deal(2, 2, 0);
        drop(tray.get(0), 0, 0);
        idle(500);
        // Once the score passes the saved 3, the header's best follows it and is saved at once.
        assertEquals(activity.getString(R.string.high_score) + " 4", text(R.id.high_score_text));
        assertEquals(4, prefs("game_prefs").getInt("high_score", 0));
        // One trophy message is added to the frame and is gone after 3000 ms.
        assertEquals(1, trophyMessages());
        idle(3000);
        assertEquals(0, trophyMessages());

        drop(tray.get(1), 4, 4);
        idle(500);
        // Passing the best again in the same game adds no second message.
        assertEquals(0, trophyMessages());
        assertEquals(activity.getString(R.string.high_score) + " 8", text(R.id.high_score_text));

        launch();
        assertEquals(activity.getString(R.string.high_score) + " 8", text(R.id.high_score_text));
    }

    @Test
    public void aFirstGameFromABestOfZeroSavesItsBestWithoutTheTrophy() {
        // Passing a best of 0 saves the new best but shows no trophy.
        start(0);
        idle(2100);
        drop(deal(2, 0, 0).get(0), 0, 0);
        idle(500);
        assertEquals(4, prefs("game_prefs").getInt("high_score", 0));
        assertEquals(activity.getString(R.string.high_score) + " 4", text(R.id.high_score_text));
        assertEquals(0, trophyMessages());
    }

    private int trophyMessages() {
        int count = 0;
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(activity.getString(R.string.high_score_3))) {
                count++;
            }
        }
        return count;
    }
}

/*
 * Plays a game to its end and checks the game-over dialog: when it appears after the last move,
 * its texts for an ordinary score and for a score that reaches the saved best, the half-second
 * steps in which its views appear, and what each of its buttons does. dropTheLastMove builds a
 * board on which the one piece left in the tray cannot fit, and playToTheDialog wraps it with the
 * start and the waits. The dialog field then holds the shown dialog, which shown and dialogText
 * read.
 */
package com.torvalin.colorfulblockpuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.torvalin.colorfulblockpuzzle.TetrisLikeGameView.Shape;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class GameOverTest extends GameTestBase {
    /**
     * Must be set before shown or dialogText is called, since both read it.
     */
    private Dialog dialog;

    /**
     * Fills each cell whose row and column are both even, so that no line is full and no 3x3
     * piece fits, and drops a single block, which leaves only the 3x3 piece in the tray.
     */
    private void dropTheLastMove() {
        // Two pieces are dealt, so dropping the first leaves the type-8 piece as the only one in
        // the tray.
        List<Shape> tray = deal(0, 8);
        Shape filler = new Shape(0, 0, 0, 120);
        // Fills 16 cells. Every 3x3 block of cells holds one cell with an even row and column, so
        // no 3x3 space is free; and every row and column keeps its odd cells empty, so no line is
        // full. Example: the block from (1,1) to (3,3) holds (2,2).
        for (int row = 0; row < 8; row += 2) {
            for (int col = 0; col < 8; col += 2) {
                grid()[row][col] = filler;
            }
        }
        // Cell (1,1) has an odd row and column, so it is empty; the drop scores the 1 point that
        // the dialog later shows.
        drop(tray.get(0), 1, 1);
    }

    /**
     * The 2100 ms wait lets the grid animation end and the tray arrive; the 1500 ms wait covers
     * the dialog's delay after the last move.
     */
    private void playToTheDialog(int best) {
        start(best);
        idle(2100);
        dropTheLastMove();
        idle(1500);
        dialog = ShadowDialog.getLatestDialog();
    }

    private boolean shown(int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String dialogText(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void assertRestarted() {
        idle(20); // a cancel comes as a message
        assertFalse(dialog.isShowing());
        assertNewGame();
    }

    @Test
    public void noFittingPieceShowsTheOverlayThenTheDialogOnItsTimeline() {
        start(500);
        idle(2100);
        dropTheLastMove();
        assertTrue(draw().contains(activity.getString(R.string.no_space_left)));
        // At 1400 ms after the move there is still no dialog; it appears at 1500 ms.
        idle(1400);
        assertNull(ShadowDialog.getLatestDialog());
        idle(100);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.game_over), dialogText(R.id.game_over_text));
        assertEquals("1", dialogText(R.id.current_score_text));
        assertEquals("500", dialogText(R.id.best_score_text));

        int[] views = {R.id.game_over_text, R.id.current_score_text, R.id.best_score_text, R.id.share_button,
                R.id.play_again_button, R.id.Feedback};
        // Milliseconds after the dialog shows at which each entry of views becomes visible. For
        // example, at 1000 ms the three texts are shown and the three buttons are not.
        int[] shownAt = {0, 500, 1000, 1500, 2000, 3000};
        for (int time = 0; time <= 3000; time += 500) {
            for (int i = 0; i < views.length; i++) {
                assertEquals("view " + i + " at " + time + " ms", shownAt[i] <= time, shown(views[i]));
            }
            idle(500);
        }
        // A score of 1 is below the best of 500, so neither the trophy nor the confetti shows.
        assertFalse(shown(R.id.imageView_trophy));
        assertFalse(shown(R.id.animation_view_confetti1));
    }

    @Test
    public void aScoreEqualToTheBestShowsTheWoohooDialog() {
        // With a best of 0, the 1-point drop passes it, so by the time the dialog shows, the best
        // equals the score.
        playToTheDialog(0);
        assertEquals(activity.getString(R.string.woohoo), dialogText(R.id.game_over_text));
        assertEquals(activity.getString(R.string.new_high_score), dialogText(R.id.best_score_title1));
        assertTrue(shown(R.id.imageView_trophy));
        assertTrue(shown(R.id.animation_view_confetti1));
        idle(1000);
        assertEquals("1", dialogText(R.id.best_score_text));
    }

    @Test
    public void playAgainOrBackClosesTheDialogAndRestarts() {
        playToTheDialog(500);
        // The play-again button appears 2000 ms into the dialog's timeline.
        idle(2000);
        dialog.findViewById(R.id.play_again_button).performClick();
        assertRestarted();

        // assertRestarted waited for the new tray, so the same board setup also ends the second
        // game.
        dropTheLastMove();
        idle(1500);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        assertRestarted();
    }

    @Test
    public void shareFromTheDialogSendsTheScoreAndTheStoreLink() {
        playToTheDialog(500);
        idle(1500);
        dialog.findViewById(R.id.share_button).performClick();
        Intent send = nextChosenIntent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The score fills the message's yyy placeholder, and two line breaks, a space and the
        // store link follow.
        String message = activity.getString(R.string.share_score_message).replace("yyy", "1");
        assertEquals(message + "\n\n " + STORE_LINK, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensTheStorePageAndFeedbackOpensTheFeedbackPage() {
        playToTheDialog(500);
        // At 3000 ms the Feedback view, the last one on the timeline, is shown.
        idle(3000);
        // BUTTON swaps Feedback for the RATING and IMAGE_VIEW17 views.
        dialog.findViewById(R.id.BUTTON).performClick();
        assertFalse(shown(R.id.Feedback));
        assertTrue(shown(R.id.RATING));
        assertTrue(shown(R.id.IMAGE_VIEW17));
        dialog.findViewById(R.id.GoToPlayStore).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(STORE_LINK), store.getData());
        assertFalse(shown(R.id.RATING));
        assertFalse(shown(R.id.IMAGE_VIEW17));

        dialog.findViewById(R.id.BUTTON).performClick();
        dialog.findViewById(R.id.Later).performClick();
        assertFalse(shown(R.id.RATING));
        assertFalse(shown(R.id.IMAGE_VIEW17));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // BUTTON3 asks first in an alert dialog, and only its positive button opens the feedback
        // page.
        dialog.findViewById(R.id.BUTTON3).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.feedback), shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(20); // a dialog's button sends its click as a message, after the next frame
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertEquals(Uri.parse("https://feedback.example/block-support/"), feedback.getData());

        dialog.findViewById(R.id.BUTTON3).performClick();
        question = ShadowAlertDialog.getLatestAlertDialog();
        // Declining closes only the question; the game-over dialog stays up.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(20);
        assertFalse(question.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(dialog.isShowing());
    }
}

/*
 * Checks the start of a game and the header's restart and share icons: the saved best and a zero
 * score shown at once, the grid growing in row by row before the tray arrives, a confirm dialog
 * that either keeps or resets the game, and a chooser that sends the score message.
 */
package com.torvalin.colorfulblockpuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.torvalin.colorfulblockpuzzle.TetrisLikeGameView.Shape;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartAndHeaderTest extends GameTestBase {

    @Test
    public void startShowsTheSavedBestThenTheGridRowByRowThenTheTray() {
        start(42);
        assertEquals(activity.getString(R.string.high_score) + " 42", text(R.id.high_score_text));
        assertEquals("0", text(R.id.current_score));

        // The start animation's per-cell scales, read live from the view.
        float[][] cellScales = get("cellScales");
        idle(300);
        assertTrue(cellScales[0][0] > 0);
        // At 300 ms the first row has begun to grow and the last row has not.
        assertEquals(0f, cellScales[7][0], 0f);
        idle(1600);
        assertEquals(1f, cellScales[7][7], 0f);
        // At 1900 ms every cell is full size but the tray is still empty; it fills by 2100 ms.
        assertTrue(shapes().isEmpty());

        idle(200);
        assertEquals(3, shapes().size());
        // A returning player gets no tutorial hand.
        assertNull(get("handIcon"));
    }

    @Test
    public void restartFromTheHeaderAsksFirstThenStartsAnEmptyGame() {
        start(0);
        idle(2100);
        Shape piece = deal(2, 0, 0).get(0);
        drop(piece, 3, 3);
        idle(1000);

        activity.findViewById(R.id.restart_icon).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.restart_game), shadowOf(confirm).getMessage().toString());
        // Cancelling keeps the score, the placed square and the two remaining pieces.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals(4, score());
        assertEquals(piece, grid()[3][3]);
        assertEquals(2, shapes().size());

        drop(shapes().get(0), 0, 0); // its point is still to be counted when the game restarts
        activity.findViewById(R.id.restart_icon).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // assertNewGame also waits for the new tray and then checks the score, so the point from
        // the last drop must not be added after the restart.
        assertNewGame();
    }

    @Test
    public void shareFromTheHeaderSendsTheScoreAndTheStoreLink() {
        start(0);
        idle(2100);
        drop(deal(2, 0, 0).get(0), 3, 3);
        idle(1000);

        activity.findViewById(R.id.share_icon).performClick();
        // peek leaves the chooser queued, so nextChosenIntent can still take it.
        Intent chooser = shadowOf(activity).peekNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_score_intent_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = nextChosenIntent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String message = activity.getString(R.string.share_score_message).replace("yyy", "4");
        assertEquals(message + "\n\n " + STORE_LINK, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", send.getType());
    }
}

package com.torvalin.colorfulblockpuzzle;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * The launcher: the header of activity_main with the game view in the frame below it.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RelativeLayout layout = findViewById(R.id.main_layout);
        FrameLayout gameFrame = findViewById(R.id.game_frame);
        gameFrame.addView(new TetrisLikeGameView(this, layout));
    }
}

/*
 * Runs an 8x8 block-placement puzzle inside one custom View. It draws the board, offers up to
 * three pieces in a tray below it, lets the player drag a piece onto free cells, clears every full
 * row and column, and ends the round when no tray piece fits anywhere. The constructor sizes cells
 * from the screen width, wires the header and sounds, and starts animateGridAppearance, which
 * later either builds the tutorial board or deals pieces. Touch handling runs ACTION_DOWN (pick a
 * piece), then ACTION_MOVE (track it and highlight the landing cells), then ACTION_UP (placeShape,
 * checkAndClearRowsAndColumns, hasPossibleMoves). Touch handlers, animator callbacks and Handler
 * posts all change the grid, the tray, the score fields and the effect lists, and onDraw reads
 * them every frame.
 */
package com.torvalin.colorfulblockpuzzle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class TetrisLikeGameView extends View {
    /**
     * Side length of the square board; every bounds check, row/column scan and layout calculation
     * uses it.
     */
    private static final int GRID_SIZE = 8;
    /**
     * Recomputed in every onDraw, so touch handling and bonus-text placement use the value from
     * the last frame drawn; before the first draw it is 0.
     */
    private int offsetX; // Offset for centering the grid
    private int offsetY; // Offset for centering the grid
    /**
     * Overwritten in the constructor with (screen width minus 40dp) divided by 8, e.g. 1080 px at
     * density 2.75 gives (1080 - 110) / 8 = 121.
     */
    private int CELL_SIZE = 125;
    /**
     * Pixel size of one block for pieces resting in the tray; the piece being dragged is drawn at
     * CELL_SIZE instead, so it matches the board.
     */
    private static final int SMALL_CELL_SIZE = 80;
    private static final int SHAPE_SPACING = 50; // Spacing between shapes

    /**
     * Indexed [row][col]; null means empty. Every cell filled by one placement points to the same
     * Shape, so those cells share its colours.
     */
    private Shape[][] grid = new Shape[GRID_SIZE][GRID_SIZE];
    /**
     * Pieces still waiting in the tray; a piece is removed when placed, and generateShapes refills
     * the list once it is empty.
     */
    private List<Shape> shapes = new ArrayList<>();
    private Shape selectedShape = null;
    /**
     * Touch point minus piece origin at pick-up, so the piece keeps its position under the finger
     * instead of jumping to it.
     */
    private Point dragOffset = null;
    private Paint paint;
    private boolean isDragging = false;
    /**
     * The score currently shown; it counts up one point per tick toward targetScore.
     */
    private int score = 0;
    private int targetScore = 0; // What score counts up to in updateScore
    /**
     * Shared main Handler for score ticks, line-clear delays and the 16 ms redraw loops of
     * particles and fading cells.
     */
    private Handler handler = new Handler();
    /**
     * Board cells as (x = column, y = row) where the dragged piece would land; drawGrid paints
     * them, and they are cleared on every move and on release.
     */
    private List<Point> highlightedCells = new ArrayList<>();
    /**
     * Holds only the best score; the tutorial flag lives in a separate preferences file named
     * "GamePrefs".
     */
    private static final String PREFS_NAME = "game_prefs";
    private static final String HIGH_SCORE_KEY = "high_score";
    private int highScore = 0;
    private TextView highScoreText;
    private TextView currentScoreText;
    private Button restartButton;
    /**
     * MediaPlayer.create can return null, which is why every start() call in the class is preceded
     * by a null check.
     */
    private MediaPlayer pickUpSound, placeDownSound, rowComplete,goodSound,greatSound,amazingSound,nospaceleft,gameover,gameover_highscore,gameStart,generateShapes;
    /**
     * Particles and fading cells advance one step per onDraw, and their draw methods keep posting
     * redraws while either list is non-empty.
     */
    private List<Particle> particles = new ArrayList<>();
    private List<CellFadeAnimation> fadingCells = new ArrayList<>();
    /**
     * Fraction from 0 to 1 of full size at which each empty cell is drawn; animateRow raises it so
     * the board grows in row by row.
     */
    private float[][] cellScales = new float[GRID_SIZE][GRID_SIZE];
    /**
     * Keeps the tray hidden until the grid-appearance animation has dealt pieces; restartGame sets
     * it back to false.
     */
    private boolean shapesReady = false;
    private List<BonusText> bonusTexts = new ArrayList<>();
    private boolean isGameOver = false; // Track game over state
    private boolean showGameOverPopup = false; // Track whether to show the popup
    /**
     * Ensures the new-best banner shows at most once per game; restartGame resets it.
     */
    private boolean isHighScoreCrossed = false; // Flag to track if high score is crossed
    /**
     * Lets showGameOverPopup dismiss an older popup before opening a new one; its dismiss listener
     * sets it back to null.
     */
    private Dialog currentGameOverDialog = null; // Track the current game over dialog

    // Define a list of color configurations
    private final List<ColorConfig> colorConfigs = Arrays.asList(
        new ColorConfig(Color.parseColor("#FFFFFF"), Color.parseColor("#B3FF94"), Color.parseColor("#34990A")), // White to Green with Green stroke
        new ColorConfig(Color.parseColor("#FFFFFF"), Color.parseColor("#94ACFF"), Color.parseColor("#1740CD")), // White to Blue with Blue stroke
        new ColorConfig(Color.parseColor("#FFFFFF"), Color.parseColor("#FFCA94"), Color.parseColor("#D76D00")), // White to Orange with Orange stroke
        new ColorConfig(Color.parseColor("#FFFFFF"), Color.parseColor("#FF9499"), Color.parseColor("#EF6132"))  // White to Pink with Red-orange stroke
    );

    private ImageView handIcon; // Tutorial hand pointer
    /**
     * Repeats forever, so it must be cancelled explicitly on tutorial completion or when the icon
     * is replaced.
     */
    private ValueAnimator handAnimator; // Moves handIcon until the tutorial ends
    /**
     * While true, ACTION_UP accepts only the single tutorial drop position and sends every other
     * drop back to the tray.
     */
    private boolean isTutorialActive = false; // Track if tutorial is active
   

    /**
     * Reads the header views from the given layout, loads sounds, zeroes the cell scales, and
     * starts the board's entrance animation, which deals pieces two seconds later.
     */
    public TetrisLikeGameView(Context context, RelativeLayout layout) {
        super(context);

        // Calculate dynamic CELL_SIZE based on screen width
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Uses the same 20dp padding as generateShapes and onTouchEvent, so the tray slot maths
        // lines up with the board width.
        int padding = (int) (20 * metrics.density); // Convert 20dp to pixels
        int availableWidth = metrics.widthPixels - (padding * 2);
        // Integer division drops the remainder, so the board can be a few pixels narrower than the
        // available width; onDraw centres it.
        CELL_SIZE = availableWidth / GRID_SIZE;


        paint = new Paint();
        setupHeader(layout);
        setupSounds(context);
        // Zeroing scales first makes every empty cell start invisible before animateRow grows each
        // row in.
        resetCellScales();
        animateGridAppearance();
        
    }
   
   /**
    * Places the tutorial hand as an overlay in the parent view, so it only works once this view is
    * attached; the parent is cast to ViewGroup and given FrameLayout params.
    */
   private void addHandIcon() {
    ViewGroup parent = (ViewGroup) getParent(); // Parent layout where the hand icon will be added
    if (parent == null) return;
    if (handIcon != null) { // A restart during the tutorial replaces the old icon and its animator
        // handAnimator is always set whenever handIcon is, because generateShapeTutorial calls
        // addHandIcon and then animateHandIcon.
        handAnimator.cancel();
        parent.removeView(handIcon);
    }

    handIcon = new ImageView(getContext());
    handIcon.setImageResource(R.drawable.hand); // Add a hand icon drawable
    // Fixed 250 x 250 pixel size, independent of screen density.
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(250, 250);
    params.gravity = Gravity.START | Gravity.TOP;
    parent.addView(handIcon, params);
}

/**
 * Slides the hand from below the tutorial piece to the board centre over 1.5 s, jumping back to
 * the start on each repeat until cancelled.
 */
private void animateHandIcon(Shape shape) {
    if (handIcon == null) return;

    // The icon was only just added, so before it is laid out its width and height may still be 0;
    // start and target are computed once here and captured by the listener.
    float startX = shape.x + 40f - handIcon.getWidth() / 2f;
    // Starts 200 px below the board bottom, 50 px lower than the tray row at 150 px.
    float startY = offsetY + GRID_SIZE * CELL_SIZE + 200;
    // The board centre is the meeting point of rows 3-4 and columns 3-4, which is the middle of
    // the 2x2 gap left by setupTutorial.
    float targetX = offsetX + (GRID_SIZE * CELL_SIZE) / 2f - handIcon.getWidth() / 2f;
    float targetY = offsetY + (GRID_SIZE * CELL_SIZE) / 2f - handIcon.getHeight() / 2f;

    handIcon.setX(startX);
    handIcon.setY(startY);

    ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    animator.setDuration(1500);
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.setRepeatMode(ValueAnimator.RESTART);
    animator.addUpdateListener(animation -> {
        if (handIcon == null) return; // Icon may already be removed
        
        float progress = (float) animation.getAnimatedValue();
        // Straight-line interpolation: at progress 0.5 the icon is halfway between start and
        // target on both axes.
        float currentX = startX + (targetX - startX) * progress;
        float currentY = startY + (targetY - startY) * progress;

        handIcon.setX(currentX);
        handIcon.setY(currentY);
    });

    animator.start();
    // Kept so that ACTION_UP and a later addHandIcon can cancel the infinite loop.
    handAnimator = animator;
}



    private void resetCellScales() {
        for (int i = 0; i < GRID_SIZE; i++) {
            for (int j = 0; j < GRID_SIZE; j++) {
                cellScales[i][j] = 0f;
            }
        }
    }

    /**
     * Defaults to true when the key was never written, so a fresh install starts with the
     * tutorial.
     */
    private boolean isFirstTimeUser() {
        SharedPreferences prefs = getContext().getSharedPreferences("GamePrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("isFirstTimeUser", true);
    }

    private void setTutorialCompleted() {
        SharedPreferences prefs = getContext().getSharedPreferences("GamePrefs", Context.MODE_PRIVATE);
        // apply() writes asynchronously; the in-memory preferences already return false for later
        // reads.
        prefs.edit().putBoolean("isFirstTimeUser", false).apply();
    }

    /**
     * Rebuilds the board as the tutorial puzzle: rows 3 and 4 filled except columns 3 and 4, so
     * the 2x2 tutorial piece dropped at column 3, row 3 completes both rows.
     */
    private void setupTutorial() {
    // Clear the grid first
    grid = new Shape[GRID_SIZE][GRID_SIZE];
    
    // Fill rows 3 and 4, leaving a 2x2 gap at columns 3 and 4
    for (int col = 0; col < GRID_SIZE; col++) {
        if (col != 3 && col != 4) { // Leave column 3 and 4 empty
            // Each filled cell gets its own single-block Shape, so each one draws a separately
            // random colour.
            grid[3][col] = new Shape(0, 0, 0, CELL_SIZE); // Use shape type 0
            grid[4][col] = new Shape(0, 0, 0, CELL_SIZE); // Use shape type 0
        }
    }
    
    // Generate a good shape for the hole
    generateShapeTutorial();
    // Forces a redraw, since the new grid array is not otherwise painted until something else
    // invalidates.
    invalidate();
}


    /**
     * Grows rows 0 to 7 in one after another, then deals the first tray at 2000 ms; the last row
     * starts at 1400 ms and, taking 400 ms, finishes at 1800 ms, before the deal.
     */
    private void animateGridAppearance() {
        // Delay each row's appearance with staggered timing
        Handler handler = new Handler();
        for (int row = 0; row < GRID_SIZE; row++) {
            final int currentRow = row;
            // Row r starts after r * 200 ms, e.g. row 3 at 600 ms.
            handler.postDelayed(() -> animateRow(currentRow), row * 200);
        }

        // Start shapes animation after grid
        handler.postDelayed(() -> {
            shapesReady = true;
            if (isFirstTimeUser()) {
            isTutorialActive = true;
            setupTutorial();
        } else {
             generateShapes();
        }
           
            
        }, 2000);
        // Played immediately, at the start of the staggered animation rather than after the 2 s
        // delay.
        if (gameStart != null) {
            gameStart.start(); // Play sound when animation starts
        }
    }

    /**
     * One animator drives all eight cells of the row together from 0 to full size over 400 ms,
     * redrawing the whole view on each frame.
     */
    private void animateRow(int row) {
        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(0f, 1f);
        scaleAnimator.setDuration(400);
        scaleAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            for (int col = 0; col < GRID_SIZE; col++) {
                cellScales[row][col] = value;
            }
            invalidate();
        });
        scaleAnimator.start();
    }

    private void animateCell(int row, int col) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(300);
        animator.addUpdateListener(animation -> {
            cellScales[row][col] = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /**
     * Adds a floating "+points" text with a random praise word at the given view pixel position;
     * the word is chosen at random, not from the size of the bonus.
     */
    private void showBonusText(int x, int y, int bonusScore) {
        // Randomly select a bonus text message
        String[] messages = {"Good!", "Great!", "Amazing!"};
        // A new Random per call; the three words are equally likely.
        String message = messages[new Random().nextInt(messages.length)];

        // Play the corresponding sound
        switch (message) {
            case "Good!":
                if (goodSound != null) goodSound.start();
                break;
            case "Great!":
                if (greatSound != null) greatSound.start();
                break;
            case "Amazing!":
                if (amazingSound != null) amazingSound.start();
                break;
        }

        // Assign a random color configuration
        ColorConfig colorConfig = colorConfigs.get(new Random().nextInt(colorConfigs.size()));

        // Create a new BonusText object
        BonusText bonusText = new BonusText(x, y, bonusScore, message);
        bonusText.colorConfig = colorConfig; // Set the random color config
        // drawBonusTexts paints every visible entry in this list until animateBonusText removes
        // it.
        bonusTexts.add(bonusText);

        // Start the pop-up animation
        animateBonusText(bonusText);
    }
    /**
     * Pops the text to 1.5x, settles it at 1x over 1000 ms, then hides and removes it 500 ms
     * later; drawn text size is 80 * scale, so the peak is 120 px.
     */
    private void animateBonusText(BonusText bonusText) {
    // Animate the scale
    ValueAnimator scaleAnimator = ValueAnimator.ofFloat(0f, 1.5f, 1f);
    scaleAnimator.setDuration(1000);

    scaleAnimator.addUpdateListener(animation -> {
        bonusText.scale = (float) animation.getAnimatedValue();
        invalidate();
    });

    scaleAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            // Delay before hiding the text
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                // Removal happens on the main looper, the same thread that iterates the list in
                // onDraw.
                bonusText.isVisible = false;
                bonusTexts.remove(bonusText);
                invalidate();
            }, 500);
        }
    });

    scaleAnimator.start();
}
     /**
      * Creates one player per game event; any that fail to load stay null and are skipped at play
      * time.
      */
     private void setupSounds(Context context) {
        pickUpSound = MediaPlayer.create(context, R.raw.pick_up_sound);
        placeDownSound = MediaPlayer.create(context, R.raw.place_down_sound);
        rowComplete = MediaPlayer.create(context, R.raw.row_complete);
        goodSound = MediaPlayer.create(context, R.raw.good);
        greatSound = MediaPlayer.create(context, R.raw.great);
        amazingSound = MediaPlayer.create(context, R.raw.amazing);
        nospaceleft = MediaPlayer.create(context, R.raw.nospaceleft);
        gameover = MediaPlayer.create(context, R.raw.gameover);
        gameover_highscore = MediaPlayer.create(context, R.raw.gameover_highscore);
        gameStart = MediaPlayer.create(context, R.raw.gamestart);
        generateShapes = MediaPlayer.create(context, R.raw.generateshapes);
    }

  /**
   * Wires the restart icon to a confirmation dialog and the share icon to shareApp, then shows the
   * stored best score in the header.
   */
  private void setupHeader(RelativeLayout layout) {
    // Restart button
    ImageView restartButton = layout.findViewById(R.id.restart_icon);

    // Set onClickListener for the button
    restartButton.setOnClickListener(v -> {
        // Show confirmation dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Only the positive button restarts; the negative button or a tap outside leaves the game
        // as it is.
        builder.setMessage(getContext().getResources().getString(R.string.restart_game))
               .setPositiveButton(getContext().getResources().getString(R.string.restart), (dialog, id) -> {
                   // Restart the game
                   restartGame();
               })
               .setNegativeButton(getContext().getResources().getString(R.string.dont_restart), (dialog, id) -> {
                   // Dismiss the dialog
                   dialog.dismiss();
               })
               .setCancelable(true); // Allow dismissing by tapping outside
               builder.create().show();

    });

                ImageView shareButton = layout.findViewById(R.id.share_icon);

shareButton.setOnClickListener(v -> shareApp());

    // Initialize high score TextView
    highScoreText = layout.findViewById(R.id.high_score_text);

    // Initialize current score TextView
    currentScoreText = layout.findViewById(R.id.current_score);

    // Load high score from SharedPreferences
    SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // 0 when nothing has been saved yet; updateScore treats 0 as "no previous best".
    highScore = prefs.getInt(HIGH_SCORE_KEY, 0);

    // Display high score with the string from strings.xml
    String highestScoreLabel = getContext().getResources().getString(R.string.high_score);
    // Label and number are joined with a single space; updateScore rebuilds the same format when
    // the best changes.
    highScoreText.setText(highestScoreLabel + " " + highScore);

    
}

/**
 * Opens the system share chooser with a text message carrying the current score.
 */
private void shareApp() {
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");

    // Retrieve the share score message from the strings.xml file
    String messageTemplate = getContext().getResources().getString(R.string.share_score_message);
    String shareMessage = messageTemplate.replace("yyy", String.valueOf(score)); // Replace placeholder with actual score
    shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage + "\n\n https://play.google.com/store/apps/details?id=com.torvalin.colorfulblockpuzzle");

    // Retrieve the share intent title from the strings.xml file
    String shareIntentTitle = getContext().getResources().getString(R.string.share_score_intent_title);
    Intent chooserIntent = Intent.createChooser(shareIntent, shareIntentTitle);
    // Started from the view's context, which is expected to be an Activity.
    getContext().startActivity(chooserIntent);
}

   /**
    * Returns to a fresh board with an empty tray and zero score, then reruns the entrance
    * animation, which deals pieces or rebuilds the tutorial.
    */
   private void restartGame() {
    // Cleared so a new best in the next game can show the banner again.
    isHighScoreCrossed=false;
    // Clear the grid and shapes
    grid = new Shape[GRID_SIZE][GRID_SIZE];
    shapes.clear();
    highlightedCells.clear();

    // Reset score
    score = 0;
    // Zeroing both score and targetScore also ends any queued score-counting runnable, because its
    // next tick finds score is not below targetScore.
    targetScore = 0;
    updateCurrentScoreText();
    // Reset game over states
    shapesReady = false;
    animateGridAppearance();
    
    isGameOver = false;
    showGameOverPopup = false;

    // Redraw the view
    invalidate();
}

   /**
    * Deals three random pieces into three equal slots below the board, each centred in its slot
    * and sliding in from the left, from below or from the right.
    */
   private void generateShapes() {
    Random random = new Random();
    // Tray row sits 150 px under the board bottom; offsetY is from the last onDraw.
    int y = offsetY + GRID_SIZE *CELL_SIZE+ 150; // Position below the grid
    shapes.clear(); // Clear previous shapes

    int viewWidth = getWidth();
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    int padding = (int) (20 * metrics.density); // Convert 20dp to pixels

    // With a view 1080 px wide and 55 px padding, each slot is (1080 - 110) / 3 = 323 px wide.
    int shapeAreaWidth = (viewWidth - padding*2)/3; // Width for shapes
    
    

      for (int i = 0; i < 3; i++) {
        // Outer slots draw only types 0-7, the single lines, small squares and dominoes; the
        // middle slot can draw any of the 25 types.
        int shapeType = random.nextInt(8); // Random shape type (0-7)
        if(i==1){
            shapeType = random.nextInt(25); // Middle shape can be any type (0-24)
        }
      
        
       
        // Calculate shape width in cells
        int shapeWidthCells = getShapeWidthInCells(new Shape(shapeType, 0, y, SMALL_CELL_SIZE));
        // Calculate center position for each shape
        int shapeX = padding+ (i * shapeAreaWidth) + (shapeAreaWidth / 2) - (shapeWidthCells * SMALL_CELL_SIZE / 2);
        
        Shape newShape = new Shape(shapeType, shapeX, y, SMALL_CELL_SIZE);
        shapes.add(newShape);
        // The slot index also picks the entry direction: 0 from the left, 1 from below, 2 from the
        // right.
        animateShapeEntryWithAnimator(newShape, i);
        if (generateShapes != null) {
        // The deal sound is started once for each of the three pieces.
        generateShapes.start();
        }
    }
}


/**
 * Deals the single tutorial piece, a 2x2 square, into the middle slot and starts the hand pointer
 * showing where to drop it.
 */
private void generateShapeTutorial() {
    int y = offsetY + GRID_SIZE *CELL_SIZE+ 150; // Position below the grid
    shapes.clear(); // Clear previous shapes

    int viewWidth = getWidth();
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    int padding = (int) (20 * metrics.density); // Convert 20dp to pixels

    int shapeAreaWidth = (viewWidth - padding*2)/3; // Width for shapes
    
    
        // Shape type 2 (2x2 square) fits the tutorial gap
    int shapeType = 2;
    
    // Calculate shape width in cells
    int shapeWidthCells = getShapeWidthInCells(new Shape(shapeType, 0, y, SMALL_CELL_SIZE));
    // Center the shape in the middle slot
    int shapeX = padding+ (1 * shapeAreaWidth) + (shapeAreaWidth / 2) - (shapeWidthCells * SMALL_CELL_SIZE / 2);
    
    Shape newShape = new Shape(shapeType, shapeX, y, SMALL_CELL_SIZE);
    shapes.add(newShape);
    animateShapeEntryWithAnimator(newShape, 1);
     if (generateShapes != null) {
        generateShapes.start();
        }
       // Must run after the piece exists, because animateHandIcon starts the hand from the piece's
       // x position.
       addHandIcon();
       animateHandIcon(newShape);
   
}


/**
 * Counts columns spanned from the smallest to the largest block x, e.g. type 16 has x from 0 to 2,
 * giving 3.
 */
private int getShapeWidthInCells(Shape shape) {
    int minX = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    for (Point p : shape.blocks) {
        if (p.x < minX) minX = p.x;
        if (p.x > maxX) maxX = p.x;
    }
    return maxX - minX + 1;
}

private void animateShapeEntry(Shape shape, int index) {
    int targetX = shape.x;
    int targetY = shape.y;

    // Set initial position based on index (0: left, 1: bottom, 2: right)
    switch (index) {
        case 0: // Left
            shape.x = -getWidth();
            break;
        case 1: // Bottom
            shape.y = getHeight();
            break;
        case 2: // Right
            shape.x = getWidth();
            break;
    }

    // Animate the shape
    handler.post(new Runnable() {
        @Override
        public void run() {
            boolean isHorizontalDone = true, isVerticalDone = true;

            // Horizontal Animation
            if (shape.x < targetX) {
                shape.x += 50; // Move right
                isHorizontalDone = false;
                if (shape.x > targetX) shape.x = targetX;
            } else if (shape.x > targetX) {
                shape.x -= 50; // Move left
                isHorizontalDone = false;
                if (shape.x < targetX) shape.x = targetX;
            }

            // Vertical Animation
            if (shape.y < targetY) {
                shape.y += 50; // Move down
                isVerticalDone = false;
                if (shape.y > targetY) shape.y = targetY;
            } else if (shape.y > targetY) {
                shape.y -= 50; // Move up
                isVerticalDone = false;
                if (shape.y < targetY) shape.y = targetY;
            }

            // If both animations are done, stop
            if (isHorizontalDone && isVerticalDone) {
                return;
            }

            // Repaint
            invalidate();

            // Continue the animation
            handler.postDelayed(this, 16);
        }
    });
}

/**
 * Slides a freshly dealt piece along one axis into its tray spot over 250 ms; only x moves for
 * slots 0 and 2, only y for slot 1.
 */
private void animateShapeEntryWithAnimator(Shape shape, int index) {
   

    int startX = shape.x;
    int startY = shape.y;

    // Move in from outside based on index
    if (index == 0) { // Left
        // A start one full view width off-screen guarantees the piece begins out of sight whatever
        // its target x.
        startX = -getWidth();
    } else if (index == 1) { // Bottom
        startY = getHeight();
    } else if (index == 2) { // Right
        startX = getWidth();
    }

    // The target is read before any animation frame changes x or y, and initialX/initialY already
    // hold this spot, so resetPosition returns the piece here.
    int endX = shape.x;
    int endY = shape.y;

    ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    animator.setDuration(250); // fast animation
   
    final int finalStartX = startX;
    final int finalStartY = startY;
    animator.addUpdateListener(animation -> {
        
        float progress = (float) animation.getAnimatedValue();
        if (index == 0 || index == 2) {
            shape.x = (int) (finalStartX + (endX - finalStartX) * progress);
        } else if (index == 1) {
            // The int cast truncates, and the final frame, at progress 1, lands exactly on the
            // target.
            shape.y = (int) (finalStartY + (endY - finalStartY) * progress);
        }
        invalidate();
    });

    animator.start();
}


/**
 * Checks a piece with its origin at column x, row y: every block must fall inside the board and on
 * an empty cell.
 */
private boolean canPlaceShape(Shape shape, int x, int y) {
    for (Point p : shape.blocks) {
        int newX = x + p.x;
        int newY = y + p.y;
        // Also catches the negative offsets of types 18 and 20, e.g. type 18 at row 0 fails
        // because its block (1, -1) lands on row -1.
        if (newX < 0 || newX >= GRID_SIZE || newY < 0 || newY >= GRID_SIZE) {
            return false;
        }
        // Grid is indexed [row][column], so the y offset selects the row.
        if (grid[newY][newX] != null) {
            return false;
        }
    }
    return true;
}

   /**
    * Writes the piece into the grid with no bounds or overlap checks, so callers must have passed
    * canPlaceShape first; scores one point per block.
    */
   private void placeShape(Shape shape, int x, int y) {
    int blocks = shape.blocks.size();
    for (Point p : shape.blocks) {
        int newX = x + p.x;
        int newY = y + p.y;
        // Every covered cell stores the same Shape reference, which keeps the piece's colours for
        // drawing.
        grid[newY][newX] = shape;
       
    }
    // A 2x2 piece adds 4 to the target; the displayed score then ticks up over about 400 ms.
    updateScore(blocks);
}



/**
 * Raises targetScore by blocks and counts the score up by one every 100 ms until it reaches it, so
 * +10 takes about a second to show and calls that overlap add all their points. Once the saved
 * best is passed, the high score follows the counting score tick by tick.
 */
private void updateScore(int blocks) {
    targetScore += blocks;
    handler.post(new Runnable() {
        @Override
        public void run() {
            // Once score reaches targetScore the runnable returns without reposting, ending this
            // chain.
            if (score < targetScore) {
                score += 1;
                updateCurrentScoreText();
                invalidate(); // Trigger a redraw
                // The next tick is queued before the high-score check below, so that work never
                // delays the count.
                handler.postDelayed(this, 100); // Adjust the delay to control the speed of score increment
                 // Check if the current score exceeds the high score
              if (score > highScore) {
                // With no stored best, passing 0 only sets the flag, so a first-ever game never
                // shows the banner.
                if (highScore == 0) {
                 // If this is the first score, do not show the message
                 isHighScoreCrossed = true;
                }
              // Runs only on the first tick that goes past a positive stored best in this game.
              if (!isHighScoreCrossed && highScore > 0) {
                 // Show the animated message only when the high score is crossed for the first time
                 // and only if the high score is greater than 0
                isHighScoreCrossed = true;
                showNewHighScoreMessage();
                
                }
                
                 // Update the high score
                 highScore = score;
                // Get the string resource for high score
                String highScoreLabel = getContext().getResources().getString(R.string.high_score);

                // Combine the label with the high score value
               String displayText = highScoreLabel + " " + highScore;
               highScoreText.setText(displayText);

                // Save the new high score
                SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(HIGH_SCORE_KEY, highScore);
                editor.apply();
               }
            }
        }
    });
}

/**
 * Shows a temporary icon with a "new best" text over the centre of the parent view: both pop to
 * 1.5x in 500 ms, settle to 1x in 300 ms, wait 1 s, fade over 500 ms and are removed.
 */
private void showNewHighScoreMessage() {
    // Get the parent of this view
    ViewGroup parent = (ViewGroup) getParent();

    // Parent layout where the view will be added
    if (parent == null) return;

    // Create an ImageView for the icon
    ImageView iconView = new ImageView(getContext());
    iconView.setImageResource(R.drawable.best_score); // Add an icon drawable

    int iconSize = 200;

    FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSize,iconSize);

    // Position parameters
    iconParams.gravity = Gravity.CENTER;

    // A negative top margin lifts the centred icon by 150 px, while the text below is pushed down
    // 60 px, stacking the two vertically.
    iconParams.setMargins(0, -150, 0, 0); // Top margin to make space for text

    // Add the iconView to the parent
    parent.addView(iconView, iconParams);

    // Create TextView for the message
    TextView scoreText = new TextView(getContext());
    scoreText.setText(getContext().getResources().getString(R.string.high_score_3)); // Using a string resource
    scoreText.setTextSize(36); // Example text size
    scoreText.setTypeface(Typeface.DEFAULT_BOLD); // Example font style
    scoreText.setGravity(Gravity.CENTER);
    scoreText.setTextColor(Color.WHITE); // Initial color (we'll set gradient later)
    
    // Position text below icon
    FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
    );
    textParams.gravity = Gravity.CENTER;
    textParams.setMargins(0, 60, 0, 0); // Position relative to icon
    
    parent.addView(scoreText, textParams);
    
    // Apply sunset gradient to text after layout
    scoreText.post(() -> {
        if (scoreText.getWidth() > 0) {
            LinearGradient originalGradient = new LinearGradient(
                0,
                0,
                0,
                scoreText.getHeight(),
                Color.parseColor("#FDE619"),
                Color.parseColor("#E85C05"),
                Shader.TileMode.CLAMP
            );
            
            // The text view's own paint
            Paint originalPaint = scoreText.getPaint();
            
            // Creating stroke effect first
            Paint strokePaint = new Paint(originalPaint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(16); // stroke thickness
            strokePaint.setColor(Color.parseColor("#D76D00")); // stroke color
            // The outline paint is handed to the view's software layer, while the text's own paint
            // is then switched to a gradient fill.
            scoreText.setLayerType(View.LAYER_TYPE_SOFTWARE, strokePaint);
            
            // removing gradient for stroke
            scoreText.getPaint().setShader(null);
            scoreText.invalidate();
            
            // Filling gradient
            originalPaint.setStyle(Paint.Style.FILL);
            originalPaint.setShader(originalGradient);
            scoreText.invalidate();
        }
    });
    if (gameover != null) {
            // Shares the game-over sound with the popup in showGameOverPopup.
            gameover.start(); // Play sound with the high score message
        }
    
    // Animate the icon and text
    iconView.setScaleX(0f);
    iconView.setScaleY(0f);
    scoreText.setScaleX(0f);
    scoreText.setScaleY(0f);
    
    // The end action of each stage starts the next, so the three stages run strictly in order,
    // ending about 2.3 s after the start with the view removed.
    iconView.animate()
    .scaleX(1.5f)
    .scaleY(1.5f)
    .setDuration(500)
    .withEndAction(() -> {
        iconView.animate()
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(300)
            .withEndAction(() -> {
                iconView.animate()
                    .setStartDelay(1000)
                    .alpha(0f)
                    .setDuration(500)
                    .withEndAction(() -> parent.removeView(iconView))
                    .start();
            })
            .start();
    })
    .start();

scoreText.animate()
    .scaleX(1.5f)
    .scaleY(1.5f)
    .setDuration(500)
    .withEndAction(() -> {
        scoreText.animate()
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(300)
            .withEndAction(() -> {
                scoreText.animate()
                    .setStartDelay(1000)
                    .alpha(0f)
                    .setDuration(500)
                    .withEndAction(() -> parent.removeView(scoreText))
                    .start();
            })
            .start();
    })
    .start();

}


/**
 * Skips the update when the header score view was not found.
 */
private void updateCurrentScoreText() {
    if (currentScoreText != null) {
            currentScoreText.setText(String.valueOf(score));
    }
}

/**
 * Finds all full rows and columns at once, animates and clears them, shows a bonus text, and runs
 * onComplete after the last clear; with none full, onComplete runs immediately.
 */
private void checkAndClearRowsAndColumns(Runnable onComplete) {
    List<Integer> rowsToClear = new ArrayList<>();
    List<Integer> columnsToClear = new ArrayList<>();

    // Check rows and columns
    for (int i = 0; i < GRID_SIZE; i++) {
        boolean rowFull = true, colFull = true;
        for (int j = 0; j < GRID_SIZE; j++) {
            // One pass checks row i and column i together; collecting all lines before clearing
            // lets a cell where a full row and column cross count for both.
            if (grid[i][j] == null) rowFull = false;
            if (grid[j][i] == null) colFull = false;
        }
        if (rowFull) rowsToClear.add(i);
        if (colFull) columnsToClear.add(i);
    }

    // No full lines: the callback runs synchronously, before this method returns.
    if (rowsToClear.isEmpty() && columnsToClear.isEmpty()) {
        onComplete.run();
    } else {
        // A countdown of pending line clears; each delayed clear decrements it, and the one that
        // reaches 0 runs onComplete exactly once.
        AtomicInteger completedAnimations = new AtomicInteger(rowsToClear.size() + columnsToClear.size());

        // Animate and clear rows
        for (int row : rowsToClear) {
            animateRowClear(row, completedAnimations, onComplete);
        }

        // Animate and clear columns
        for (int col : columnsToClear) {
            animateColumnClear(col, completedAnimations, onComplete);
        }

        // Calculate total score for bonus
        int totalRowsAndColumns = rowsToClear.size() + columnsToClear.size();
        // Shows 10 per line to match the 10 that clearRow and clearColumn each add; e.g. row 2
        // plus column 5 gives "+20", on top of the block points.
        int bonusScore = totalRowsAndColumns * 10; // 10 points per row/column

        // Show bonus text with the total score
        if (bonusScore > 0) {
            
            int centerX;
            int centerY;
            // A single line puts the text at its own centre; e.g. a full row 3 gives offsetY + 3.5
            // cells. Two or more lines use the board centre.
            if (totalRowsAndColumns == 1) {
                // For a single line, show the text at the center of that line
                if (!rowsToClear.isEmpty()) {
                    int row = rowsToClear.get(0);
                    centerX = offsetX + GRID_SIZE * CELL_SIZE / 2;
                    centerY = offsetY + row * CELL_SIZE + CELL_SIZE / 2;
                } else {
                    int col = columnsToClear.get(0);
                    centerX = offsetX + col * CELL_SIZE + CELL_SIZE / 2;
                    centerY = offsetY + GRID_SIZE * CELL_SIZE / 2;
                }
            } 
             else {
               // Grid center for multiple lines
               centerX = offsetX + (GRID_SIZE * CELL_SIZE) / 2;
               centerY = offsetY + (GRID_SIZE * CELL_SIZE) / 2;
            }
            showBonusText(centerX, centerY, bonusScore);
        }
    }
}


/**
 * Starts particles and fade-outs for every cell of the row while they still hold their Shapes,
 * whose colours are needed, then clears the row 500 ms later.
 */
private void animateRowClear(int row, AtomicInteger completedAnimations, Runnable onComplete) {
    // Generate particles for the entire row
    for (int col = 0; col < GRID_SIZE; col++) {
        generateParticlesForCell(row, col);
        fadingCells.add(new CellFadeAnimation(row, col));
    }

    handler.postDelayed(() -> {
        clearRow(row);
        invalidate();
        // Only the last of all the pending row and column clears runs the callback.
        if (completedAnimations.decrementAndGet() == 0) {
            onComplete.run();
        }
    }, 500);
}

/**
 * Column counterpart of animateRowClear; a cell shared with a cleared row gets particles and a
 * fade entry from both.
 */
private void animateColumnClear(int col, AtomicInteger completedAnimations, Runnable onComplete) {
    // Generate particles for the entire column
    for (int row = 0; row < GRID_SIZE; row++) {
        generateParticlesForCell(row, col);
        fadingCells.add(new CellFadeAnimation(row, col));
    }

    handler.postDelayed(() -> {
        clearColumn(col);
        invalidate();
        if (completedAnimations.decrementAndGet() == 0) {
            onComplete.run();
        }
    }, 500);
}

/**
 * Spawns 10 particles at the cell centre, each with a velocity in [-15, 15) px per frame on each
 * axis, coloured as the mix of the cell's two triangle colours, or yellow if the cell is empty.
 */
private void generateParticlesForCell(int row, int col) {
    int left = offsetX + col * CELL_SIZE;
    int top = offsetY + row * CELL_SIZE;

    Random random = new Random();
    for (int i = 0; i < 10; i++) { // Generate 10 particles per cell
        float velocityX = (random.nextFloat() - 0.5f) * 30;
        float velocityY = (random.nextFloat() - 0.5f) * 30;
        int color = (grid[row][col] != null) ? 
            blendColors(grid[row][col].lowerTriangleColor, grid[row][col].upperTriangleColor) : 
            Color.YELLOW;
        particles.add(new Particle(
            left + CELL_SIZE / 2,
            top + CELL_SIZE / 2,
            velocityX,
            velocityY,
            color
        ));
    }
}

/**
 * Averages each RGB channel with integer division and returns an opaque colour, e.g. red channels
 * 200 and 101 give 150.
 */
private int blendColors(String color1, String color2) {
    int c1 = Color.parseColor(color1);
    int c2 = Color.parseColor(color2);
    int r = (Color.red(c1) + Color.red(c2)) / 2;
    int g = (Color.green(c1) + Color.green(c2)) / 2;
    int b = (Color.blue(c1) + Color.blue(c2)) / 2;
    return Color.rgb(r, g, b);
}

private void clearRow(int row) {
    // Scores the line through the counting animation and plays the clear sound before emptying the
    // cells.
    updateScore(10);
    if (rowComplete != null) {
            rowComplete.start();
    }
    
    for (int col = 0; col < GRID_SIZE; col++) {
        grid[row][col] = null;
    }
}

private void clearColumn(int col) {
    // Same as clearRow for a column; a crossing cell already emptied by a row clear is simply set
    // to null again.
    updateScore(10);
    if (rowComplete != null) {
            rowComplete.start();
    }
    for (int row = 0; row < GRID_SIZE; row++) {
        grid[row][col] = null;
    }
}

/**
 * Tries every tray piece at every board origin and returns at the first fit; an empty tray returns
 * false.
 */
private boolean hasPossibleMoves() {
    // ACTION_UP refills an emptied tray before starting the clear check, so this sees the new
    // pieces, and running after the clears means freed cells count.
    for (Shape shape : shapes) {
        for (int y = 0; y < GRID_SIZE; y++) {  // Iterate over grid rows (y)
            for (int x = 0; x < GRID_SIZE; x++) {  // Iterate over grid columns (x)
                if (canPlaceShape(shape, x, y)) {
                    return true; // Found a valid placement
                }
            }
        }
    }
    return false; // No possible moves left
}

/**
 * Marks the game over so onDraw shades the board with the no-space text, then opens the popup 1.5
 * s later.
 */
private void showGameOver() {
       isGameOver=true;
       if (nospaceleft != null) {
            nospaceleft.start();
        }
        invalidate();
        
        // Schedule popup to show after 1.5 seconds
        Handler delayHandler = new Handler();
            delayHandler.postDelayed(() -> {
        

        showGameOverPopup();
       
    }, 1500);
    
}

/**
 * Builds the full-screen game-over dialog and reveals its parts in stages: title at once, current
 * score at 500 ms (normal ending only), best at 1 s, share at 1.5 s, play again at 2 s, feedback
 * panel at 3 s.
 */
private void showGameOverPopup() {
    // Close any existing dialog
    if (currentGameOverDialog != null && currentGameOverDialog.isShowing()) {
        currentGameOverDialog.dismiss();
    }

    // Create full screen dialog
    Dialog fullScreenDialog = new Dialog(getContext(), R.style.FullScreenDialogTheme);
    currentGameOverDialog = fullScreenDialog; // Set the current dialog

    // Inflate the XML layout
    LayoutInflater inflater = LayoutInflater.from(getContext());
    View dialogView = inflater.inflate(R.layout.game_over_popup, null);
    fullScreenDialog.setContentView(dialogView); // Set content to full screen
    // Initialize views
    TextView gameOverText =  dialogView.findViewById(R.id.game_over_text);
    TextView currentScoreTextValue = dialogView.findViewById(R.id.current_score_text);
    TextView highScoreTextValue = dialogView.findViewById(R.id.best_score_text);
    TextView currentScoreTitle = dialogView.findViewById(R.id.current_score_title1);
    TextView highScoreTitle = dialogView.findViewById(R.id.best_score_title1);
    Button playAgainButton = dialogView.findViewById(R.id.play_again_button);
    ImageView iconPlayButton= dialogView.findViewById(R.id.imageView_play);
    Button shareButton = dialogView.findViewById(R.id.share_button);
    ImageView iconShareButton= dialogView.findViewById(R.id.imageView_share);
    ImageView newhighscoreTrophy = dialogView.findViewById(R.id.imageView_trophy);
    LottieAnimationView confettiAnimation = dialogView.findViewById(R.id.animation_view_confetti1);
    LottieAnimationView feedbackAnimationView = dialogView.findViewById(R.id.animation_view7);
    Button rateButton=dialogView. findViewById(R.id. BUTTON);
    Button feedbackButton=dialogView. findViewById(R.id.BUTTON3);
    Button GoToPlayStore=dialogView.findViewById(R.id.GoToPlayStore);
    Button LaterButton=dialogView. findViewById(R.id.Later);
    // Create a handler to manage the animation sequence
    Handler handler = new Handler();
    
        // Update "GAME OVER!" text if the current score is the highest
    if (score == highScore) {
         // Display "WOOHOO!" and animate it
         gameOverText.setText(R.string.woohoo);
         highScoreTitle.setText(R.string.new_high_score);
         newhighscoreTrophy.setVisibility(View.VISIBLE);
         newhighscoreTrophy.animate()
            .scaleX(1.2f)
            .scaleY(1.2f)
            .setDuration(100)
            .withEndAction(() -> {
                newhighscoreTrophy.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(100)
                    .start();
            })
            .start();
        if (gameover_highscore != null&&score == highScore) {
            gameover_highscore.start(); // Play sound when game over popup is shown
        }
        confettiAnimation.setVisibility(View.VISIBLE);
        confettiAnimation.playAnimation();
        
    }
    else {
        // Start the animation sequence
      if (gameover != null) {
            gameover.start(); // Play sound when game over popup is shown
        }
        // Delays use the local handler created above, not the view's shared handler.
        handler.postDelayed(() -> {
        currentScoreTitle.setVisibility(View.VISIBLE);
        currentScoreTextValue.setVisibility(View.VISIBLE); // Show the score text
        currentScoreTitle.animate()
            .scaleX(1.2f)
            .scaleY(1.2f)
            .setDuration(100)
            .withEndAction(() -> {
                currentScoreTitle.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(100)
                    .start();
            })
            .start();
        currentScoreTextValue.animate()
            .scaleX(1.2f)
            .scaleY(1.2f)
            .setDuration(100)
            .withEndAction(() -> {
                currentScoreTextValue.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(100)
                    .start();
            })
            .start();
    
    }, 500);
    }
    gameOverText.setVisibility(View.VISIBLE); // Show the "GAME OVER!" text
    gameOverText.animate()
        .scaleX(1.2f)
        .scaleY(1.2f)
        .setDuration(100)
        .withEndAction(() -> {
            gameOverText.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(100)
                .start();
        })
        .start();

    // Show high score
    handler.postDelayed(() -> {
        
        highScoreTitle.setVisibility(View.VISIBLE);
        highScoreTextValue.setVisibility(View.VISIBLE); // Show the high score text
        highScoreTitle.animate()
            .scaleX(1.2f)
            .scaleY(1.2f)
            .setDuration(100)
            .withEndAction(() -> {
                highScoreTitle.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(100)
                    .start();
            })
            .start();
        highScoreTextValue.animate()
            .scaleX(1.2f)
            .scaleY(1.2f)
            .setDuration(100)
            .withEndAction(() -> {
                highScoreTextValue.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(100)
                    .start();
            })
            .start();
    }, 1000);
    // Show share button
    
    handler.postDelayed(() -> {
        shareButton.setVisibility(View.VISIBLE);
        iconShareButton.setVisibility(View.VISIBLE);
        shareButton.animate()
            .scaleX(1.2f)
            .scaleY(1.2f)
            .setDuration(100)
            .withEndAction(() -> {
                shareButton.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(100)
                    .start();
            })
            .start();
        
    }, 1500);
    handler.postDelayed(() -> {
     
        playAgainButton.setVisibility(View.VISIBLE);
        iconPlayButton.setVisibility(View.VISIBLE);
        playAgainButton.animate()
            .scaleX(1.2f)
            .scaleY(1.2f)
            .setDuration(100)
            .withEndAction(() -> {
                playAgainButton.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(100)
                    .start();
            })
            .start();
        
    }, 2000);
   
    handler.postDelayed(() -> {
        // Create a TranslateAnimation to slide the view from the bottom to the center
        TranslateAnimation slideUpAnimation = new TranslateAnimation(0, 0, dialogView.getHeight(), 0);
        slideUpAnimation.setDuration(750);
        slideUpAnimation.setFillAfter(true);
        // Make the view visible and start the animation
        dialogView.findViewById(R.id.Feedback).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.Feedback).startAnimation(slideUpAnimation);
        feedbackAnimationView.playAnimation();
        

        // Clear the animation from the view after the duration
        handler.postDelayed(() -> {
         dialogView.findViewById(R.id.Feedback).clearAnimation();
    }, 1000);
    }, 3000);

    // Set text for score and high score
    currentScoreTextValue.setText(String.valueOf(score));
    highScoreTextValue.setText(String.valueOf(highScore));

    // Handle "Play Again" button click
    playAgainButton.setOnClickListener(view -> {
        fullScreenDialog.dismiss();
        restartGame();
    });

                //Share button
             shareButton.setOnClickListener(view -> {

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");

                    // Retrieve the share score message from the strings.xml file
                    String messageTemplate = getContext().getResources().getString(R.string.share_score_message);
                    // Same message building as shareApp, but the chooser title below is a fixed
                    // English string instead of a resource.
                    String shareMessage = messageTemplate.replace("yyy", String.valueOf(score)); // Replace placeholder with actual score

                // Set the final message to include the Play Store link
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage + "\n\n https://play.google.com/store/apps/details?id=com.torvalin.colorfulblockpuzzle");

                // Create a chooser title
                String title = "Share your score";
                Intent chooserIntent = Intent.createChooser(shareIntent, title);

                // Start the sharing activity
                 getContext().startActivity(chooserIntent);

              });
    

    
     // Swaps the feedback panel for the rating panel, sliding it up from one dialog height below
     // over 500 ms.
     rateButton.setOnClickListener(view -> {
        // Create a TranslateAnimation to slide the view from the bottom to the center
        TranslateAnimation slideUpAnimation = new TranslateAnimation(0, 0, dialogView.getHeight(), 0);
        slideUpAnimation.setDuration(500);
        slideUpAnimation.setFillAfter(true);
        // Make the view visible and start the animation
        dialogView.findViewById(R.id.IMAGE_VIEW17).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.RATING).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.Feedback).clearAnimation();
        dialogView.findViewById(R.id.Feedback).setVisibility(View.GONE);
        dialogView.findViewById(R.id.RATING).startAnimation(slideUpAnimation);

        LottieAnimationView animationView = dialogView.findViewById(R.id.animation_view5);
        animationView.playAnimation();

        // Clear the animation from the view after the duration
        handler.postDelayed(() -> {
         dialogView.findViewById(R.id.RATING).clearAnimation();
    }, 750);
    });
    
   // Hides the feedback panel and asks in a second dialog whether to open the feedback web page in
   // the browser.
   feedbackButton.setOnClickListener(view -> {
    // Hide the feedback views
    dialogView.findViewById(R.id.IMAGE_VIEW17).setVisibility(View.GONE);
    dialogView.findViewById(R.id.Feedback).clearAnimation();
    dialogView.findViewById(R.id.Feedback).setVisibility(View.GONE);
    
    // Show the dialog
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setMessage(getContext().getResources().getString(R.string.feedback))
           .setPositiveButton(getContext().getResources().getString(R.string.give_feedback), (dialog, id) -> {
               // Open the feedback support page
               Intent intent = new Intent(Intent.ACTION_VIEW);
               String Url="https://feedback.example/block-support/";
               intent.setData(Uri.parse(Url));
               getContext().startActivity(intent);
           })
           .setNegativeButton(getContext().getResources().getString(R.string.later), (dialog, id) -> {
               // Dismiss the dialog
               dialog.dismiss();
           })
           .setCancelable(true); // Allow dismissing by tapping outside
    builder.create().show();
});

// Hides the rating panel and opens the app's store listing with ACTION_VIEW.
GoToPlayStore.setOnClickListener(view -> {
    // Hide the rating view
    dialogView.findViewById(R.id.RATING).clearAnimation();
    dialogView.findViewById(R.id.RATING).setVisibility(View.GONE);
    
    // Open the app's Play Store page
    Intent intent=new Intent(Intent.ACTION_VIEW);
    String Url="https://play.google.com/store/apps/details?id=com.torvalin.colorfulblockpuzzle";
    intent.setData(Uri.parse(Url));
    getContext().startActivity(intent);
    dialogView.findViewById(R.id.IMAGE_VIEW17).setVisibility(View.GONE);
});

// Only hides the rating panel; the game-over dialog stays open.
LaterButton.setOnClickListener(view -> {
    // Hide the rating view
    dialogView.findViewById(R.id.RATING).clearAnimation();
    dialogView.findViewById(R.id.RATING).setVisibility(View.GONE);
    
    Log.d("Tetris", "Later"); // Log to Logcat
    dialogView.findViewById(R.id.IMAGE_VIEW17).setVisibility(View.GONE);
});

    // Set dialog properties
    fullScreenDialog.setCancelable(true);
    // Back or a tap outside restarts immediately, so cancelling never leaves a finished board on
    // screen.
    fullScreenDialog.setOnCancelListener(dialog -> {
        restartGame(); // Restart game when dialog is cancelled by back button
    });

    // Show the dialog
    fullScreenDialog.show();
    
    // Make the dialog fill the screen
    if (fullScreenDialog.getWindow() != null) {
        // Stretches the dialog window to fill the screen in both directions.
        fullScreenDialog.getWindow().setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT, 
            ViewGroup.LayoutParams.MATCH_PARENT
        );
    }

    // Clear the dialog reference when dismissed
    fullScreenDialog.setOnDismissListener(dialog -> {
        currentGameOverDialog = null;
    });
}



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int gridWidth = CELL_SIZE* GRID_SIZE;
        int gridHeight = CELL_SIZE* GRID_SIZE;

        // Centres the board horizontally, e.g. (1080 - 8 * 121) / 2 = 56; touch handling depends
        // on this value.
        offsetX = (getWidth() - gridWidth) / 2; // Center the grid horizontally
        offsetY = (int) getContext().getResources().getDimension(R.dimen.margin_120); // Fixed top margin for the grid

         // Draw the grid first
        drawGrid(canvas,offsetX,offsetY);

        if (shapesReady && !shapes.isEmpty()) {
            drawShapes(canvas);
        }

        drawBonusTexts(canvas);
        drawFadingCells(canvas);
        drawParticles(canvas);

         // Dims only the board area with black at alpha 102 of 255 and writes the no-space message
         // at its centre.
         if (isGameOver && !showGameOverPopup) {
                Paint overlayPaint = new Paint();
                overlayPaint.setColor(Color.BLACK);
                overlayPaint.setAlpha(102); // Semi-transparent
                canvas.drawRect(offsetX, offsetY, offsetX + gridWidth, offsetY + gridHeight, overlayPaint);
    
                Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setColor(Color.WHITE);
                textPaint.setTextSize(120);
                textPaint.setTextAlign(Paint.Align.CENTER);
                
                textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    
                // Center the text within the grid bounds
                float centerX = offsetX + gridWidth / 2;
                float centerY = offsetY + gridHeight / 2;
                canvas.drawText(getContext().getResources().getString(R.string.no_space_left), centerX,  centerY, textPaint);
        }

    
           if (showGameOverPopup) {
                // Radial gradient background
                Paint backgroundPaint = new Paint();
                RadialGradient gradient = new RadialGradient(
                    getWidth() / 2, getHeight() / 2, // Center of gradient
                    getWidth() / 2, // Radius
                    new int[] {Color.BLACK, Color.BLACK, Color.argb(179, 0, 0, 0)}, 
                    new float[] {0f, 0.7f, 1f}, 
                    Shader.TileMode.CLAMP
                );
                backgroundPaint.setShader(gradient);
                canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
            
                // Draw "GAME OVER!"
                Paint gameOverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                gameOverPaint.setColor(Color.WHITE);
                gameOverPaint.setTextSize(150); // Large text size
                gameOverPaint.setTextAlign(Paint.Align.CENTER);
                gameOverPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Luck.ttf")); // Custom font
                canvas.drawText(getContext().getResources().getString(R.string.game_over), getWidth() / 2, getHeight() / 4, gameOverPaint);
            
                // Draw scores
                Paint scorePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                scorePaint.setColor(Color.WHITE); // White text
                scorePaint.setTextSize(80); // Medium text size
                scorePaint.setTextAlign(Paint.Align.CENTER); // Center the text
                scorePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD)); // Bold font
            
                canvas.drawText(getContext().getResources().getString(R.string.score) +" " + score, getWidth() / 2, getHeight() / 2 - 50, scorePaint);
                canvas.drawText(getContext().getResources().getString(R.string.high_score) + " " + highScore, getWidth() / 2, getHeight() / 2 + 50, scorePaint);
            
                // Draw "Play Again" button
                Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                buttonPaint.setColor(Color.GREEN); // Green for the button
                buttonPaint.setStyle(Paint.Style.FILL);
                int buttonWidth = 400;
                int buttonHeight = 150;
                int buttonLeft = (getWidth() - buttonWidth) / 2;
                int buttonTop = getHeight() / 2 + 150;
            
                // Draw rounded rectangle button
                canvas.drawRoundRect(buttonLeft, buttonTop, buttonLeft + buttonWidth, buttonTop + buttonHeight, 20, 20, buttonPaint);
            
                // Draw "Play Again" text
                Paint buttonTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                buttonTextPaint.setColor(Color.WHITE); // White text for the button
                buttonTextPaint.setTextSize(60); // Button text size
                buttonTextPaint.setTextAlign(Paint.Align.CENTER);
                buttonTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD)); // Bold font
            
                canvas.drawText("Play Again", getWidth() / 2, buttonTop + buttonHeight / 2 + 20, buttonTextPaint);
            }
         
       }

    /**
     * Draws each visible bonus text as two centred lines, "+points" and the praise word 80 * scale
     * below it, each as a coloured outline with a gradient fill drawn on top.
     */
    private void drawBonusTexts(Canvas canvas) {
    for (BonusText bonusText : bonusTexts) {
        if (bonusText.isVisible) {
            // Get the color configuration for this bonus text
            ColorConfig colorConfig = bonusText.colorConfig;

            // Paint for the stroke
            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Size follows the animated scale, so at scale 0 the text is invisible and at 1.5 it
            // is 120 px.
            strokePaint.setTextSize(80 * bonusText.scale); // Text size follows the animated scale
            strokePaint.setTextAlign(Paint.Align.CENTER);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(10); // Stroke width for visibility
            strokePaint.setColor(colorConfig.strokeColor); // Use the stroke color from ColorConfig
            strokePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD)); // Bold font

            // Draw the outline
            String scoreLine = "+" + bonusText.bonusScore; // First line: Bonus score
            String message = bonusText.message; // Second line: Message (Good, Great!, Amazing!)

            // Draw the first line (bonus score)
            canvas.drawText(scoreLine, bonusText.x, bonusText.y, strokePaint);

            // Draw the second line (message)
            canvas.drawText(message, bonusText.x, bonusText.y + 80 * bonusText.scale, strokePaint);

            // Paint for the fill
            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setTextSize(80 * bonusText.scale); // Same text size as stroke
            fillPaint.setTextAlign(Paint.Align.CENTER);
            fillPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD)); // Bold font

            // Apply the gradient shader using the start and end colors from ColorConfig
            fillPaint.setShader(new LinearGradient(
                bonusText.x, bonusText.y - 40 * bonusText.scale, // Start point of the gradient (top)
                bonusText.x, bonusText.y + 40 * bonusText.scale, // End point of the gradient (bottom)
                new int[]{colorConfig.startColor, colorConfig.endColor}, // Start and end colors
                null, // Use equal spacing
                Shader.TileMode.CLAMP // Clamp the gradient
            ));

            // Draw the text with the gradient fill
            canvas.drawText(scoreLine, bonusText.x, bonusText.y, fillPaint);
            // A second gradient, shifted to the second line's baseline, gives the praise word the
            // same colouring as the score line.
            fillPaint.setShader(new LinearGradient(
                bonusText.x, (bonusText.y + 80 * bonusText.scale) - 40 * bonusText.scale, // Start point of the gradient (top)
                bonusText.x, (bonusText.y + 80 * bonusText.scale) + 40 * bonusText.scale, // End point of the gradient (bottom)
                new int[]{colorConfig.startColor, colorConfig.endColor}, // Start and end colors
                null, // Use equal spacing
                Shader.TileMode.CLAMP // Clamp the gradient
            ));
            canvas.drawText(message, bonusText.x, bonusText.y + 80 * bonusText.scale, fillPaint);
        }
    }
}
    /**
     * Draws the cells of lines being cleared with fading alpha, stepping each entry once per
     * frame; at 0.05 per step an entry lasts 20 frames.
     */
    private void drawFadingCells(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        // Iterating backwards lets entries be removed by index without skipping the next one.
        for (int i = fadingCells.size() - 1; i >= 0; i--) {
            CellFadeAnimation fade = fadingCells.get(i);
            int row = fade.row;
            int col = fade.col;
            Shape shape = grid[row][col];

            if (shape != null) {
                paint.setColor(Color.parseColor(shape.upperTriangleColor));
                // setColor resets alpha from the colour, so alpha is applied after every setColor.
                paint.setAlpha((int) (fade.alpha * 255));

                int left =offsetX + col * CELL_SIZE;
                int top = offsetY + row * CELL_SIZE;
                int right = offsetX + (col + 1) * CELL_SIZE;
                int bottom = offsetY + (row + 1) * CELL_SIZE;

                Path path = new Path();
                path.moveTo(left, top);
                path.lineTo(right, top);
                path.lineTo(left, bottom);
                path.close();
                canvas.drawPath(path, paint);

                paint.setColor(Color.parseColor(shape.lowerTriangleColor));
                paint.setAlpha((int) (fade.alpha * 255));
                path.reset();
                path.moveTo(right, top);
                path.lineTo(right, bottom);
                path.lineTo(left, bottom);
                path.close();
                canvas.drawPath(path, paint);

                paint.setColor(Color.parseColor(shape.smallerSquareColor));
                paint.setAlpha((int) (fade.alpha * 255));
                int margin = CELL_SIZE / 6;
                canvas.drawRect(left + margin, top + margin, right - margin, bottom - margin, paint);

                // Advanced only when drawn, so the fade speed follows the frame rate, not wall
                // time.
                fade.update();
                if (fade.isComplete()) {
                    fadingCells.remove(i);
                }
            }
        }
        if (!fadingCells.isEmpty()) {
            // Keeps redrawing about every 16 ms while fades remain, since nothing else would
            // invalidate the view.
            handler.postDelayed(() -> invalidate(), 16); // 60fps
        }
    }

    /**
     * Draws each particle as a 25 px square turned 45 degrees around its centre, then moves it by
     * its velocity and lowers alpha by 0.02, removing it after about 50 frames.
     */
    private void drawParticles(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle particle = particles.get(i);
            paint.setColor(particle.color);
            paint.setAlpha((int) (particle.alpha * 255));
            
            // Draw square particle
            float particleSize = 25;
            // save/restore undoes the rotation, so it affects only this particle.
            canvas.save();
            canvas.rotate(45, particle.x, particle.y); // Rotate 45 degrees around the particle center
            canvas.drawRect(
                particle.x - particleSize/2,
                particle.y - particleSize/2,
                particle.x + particleSize/2,
                particle.y + particleSize/2,
                paint
            );
            canvas.restore();
            
            particle.update();
            if (particle.alpha <= 0) {
                particles.remove(i);
            }
        }
        if (!particles.isEmpty()) {
            handler.postDelayed(() -> invalidate(), 16);
        }
    }
    private void drawScore(Canvas canvas) {
    // Set up the paint for text
    paint.setColor(Color.WHITE);
    paint.setTextSize(60);

    // Format the score text
    String scoreText = "Score: " + score;

    // Calculate the center position for the text
    float textWidth = paint.measureText(scoreText);
    float centerX = (getWidth() - textWidth) / 2;
    float centerY = 100; // Position from top

    // Draw the score text
    canvas.drawText(scoreText, centerX, centerY, paint);
}
   /**
    * Draws empty cells as squares scaled by cellScales, filled cells in three tones, then drop
    * highlights, inner grid lines and a rounded border, leaving the shared paint filled and
    * opaque.
    */
   private void drawGrid(Canvas canvas, int gridOffsetX, int gridOffsetY) {
    paint.setColor(Color.BLACK);
    for (int i = 0; i < GRID_SIZE; i++) {
        for (int j = 0; j < GRID_SIZE; j++) {
            float scale = cellScales[i][j];
            
            if(grid[i][j]==null){
                
            paint.setColor(Color.parseColor("#15296D"));
            paint.setStyle(Paint.Style.FILL);
            
            float cellCenterX = gridOffsetX + j * CELL_SIZE + CELL_SIZE / 2;
            float cellCenterY = gridOffsetY + i * CELL_SIZE + CELL_SIZE / 2;
            // Half a cell times the scale, e.g. scale 0.5 on a 121 px cell draws a 60 px square
            // centred in the cell.
            float scaledSize = (CELL_SIZE / 2) * scale;
            
            canvas.drawRoundRect(
                cellCenterX - scaledSize,
                cellCenterY - scaledSize,
                cellCenterX + scaledSize,
                cellCenterY + scaledSize,
                0, 0,  // No corner rounding
                paint
            );
        }
            // Filled cells ignore cellScales and are always drawn at full size.
            if (grid[i][j] != null) {
                Shape shape = grid[i][j];

                // Draw upper triangle
                paint.setColor(Color.parseColor(shape.upperTriangleColor));
                Path upperTriangle = new Path();
                upperTriangle.moveTo(gridOffsetX + j * CELL_SIZE, gridOffsetY + i * CELL_SIZE);
                upperTriangle.lineTo(gridOffsetX + (j + 1) * CELL_SIZE, gridOffsetY + i * CELL_SIZE);
                upperTriangle.lineTo(gridOffsetX + j * CELL_SIZE, gridOffsetY + (i + 1) * CELL_SIZE);
                upperTriangle.close();
                canvas.drawPath(upperTriangle, paint);

                // Draw lower triangle
                paint.setColor(Color.parseColor(shape.lowerTriangleColor));
                Path lowerTriangle = new Path();
                lowerTriangle.moveTo(gridOffsetX + (j + 1) * CELL_SIZE, gridOffsetY + i * CELL_SIZE);
                lowerTriangle.lineTo(gridOffsetX + (j + 1) * CELL_SIZE, gridOffsetY + (i + 1) * CELL_SIZE);
                lowerTriangle.lineTo(gridOffsetX + j * CELL_SIZE, gridOffsetY + (i + 1) * CELL_SIZE);
                lowerTriangle.close();
                canvas.drawPath(lowerTriangle, paint);

                // Draw smaller square
                paint.setColor(Color.parseColor(shape.smallerSquareColor));
                // Inner square is inset by a sixth of a cell on each side, e.g. 20 px on a 121 px
                // cell.
                int margin = CELL_SIZE / 6;
                canvas.drawRect(gridOffsetX + j * CELL_SIZE + margin, gridOffsetY + i * CELL_SIZE + margin,
                        gridOffsetX + (j + 1) * CELL_SIZE - margin, gridOffsetY + (i + 1) * CELL_SIZE - margin, paint);
            }
        }
    }
    // Draw highlight for drop location
    paint.setColor(Color.parseColor("#3260FA")); // Light blue highlight
    // Set after setColor, since setColor would reset it; restored to 255 at the end of the method.
    paint.setAlpha(100); // Set transparency
    for (Point cell : highlightedCells) {
        canvas.drawRect(
                cell.x * CELL_SIZE + gridOffsetX,
                cell.y * CELL_SIZE + gridOffsetY,
                (cell.x + 1) * CELL_SIZE + gridOffsetX,
                (cell.y + 1) * CELL_SIZE + gridOffsetY,
                paint
        );
    }
    paint.setColor(Color.parseColor("#091B57")); // Dark blue grid lines
    paint.setStrokeWidth(4); // Line width of 4 pixels
    // Draw vertical and horizontal lines
    for (int i = 1; i < GRID_SIZE; i++) {
        canvas.drawLine(i * CELL_SIZE+ gridOffsetX,gridOffsetY, i * CELL_SIZE+ gridOffsetX, CELL_SIZE * GRID_SIZE+ gridOffsetY, paint);
        canvas.drawLine(gridOffsetX,i * CELL_SIZE+ gridOffsetY, CELL_SIZE * GRID_SIZE+ gridOffsetX, i * CELL_SIZE+ gridOffsetY, paint);
    }    
    

    paint.setColor(Color.parseColor("#3F59AE")); // Outer border color
    paint.setStrokeWidth(16);
    paint.setStyle(Paint.Style.STROKE);
    
    canvas.drawRoundRect(gridOffsetX, gridOffsetY, gridOffsetX + GRID_SIZE * CELL_SIZE, gridOffsetY + GRID_SIZE * CELL_SIZE, 20, 20, paint);
    // The paint is shared with the other draw methods, which expect FILL and full opacity.
    paint.setStyle(Paint.Style.FILL);
    paint.setAlpha(255);
}

   /**
    * The piece being dragged is drawn at board cell size so it lines up with the highlighted
    * cells; the rest stay at tray size.
    */
   private void drawShapes(Canvas canvas) {
    paint.setColor(Color.BLUE);
    for (Shape shape : shapes) {
        if(shape == selectedShape && isDragging){
           shape.draw(canvas, paint, CELL_SIZE);
        }
        else{
           shape.draw(canvas, paint, SMALL_CELL_SIZE);
        }
    }
}
private int getShapeHeightInCells(Shape shape) {
    int minY = Integer.MAX_VALUE;
    int maxY = Integer.MIN_VALUE;
    for (Point p : shape.blocks) {
        if (p.y < minY) minY = p.y;
        if (p.y > maxY) maxY = p.y;
    }
    return maxY - minY + 1;
}

@Override
public boolean onTouchEvent(MotionEvent event) {
    
    switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int padding = (int) (20 * metrics.density); // Convert 20dp to pixels
            // Check if touch is within any shape area
             for (int i = 0; i < shapes.size(); i++) {
               Shape shape = shapes.get(i);
               // Same slot width as generateShapes, so hit areas match where pieces were dealt.
               int shapeAreaWidth = ( (getWidth() - padding*2))/3;
              // Slot index of the shape, clamped to the three slots
              int shapeLeft = padding+ Math.max(0, Math.min(2, (shape.x - padding) / shapeAreaWidth)) * shapeAreaWidth;
              int shapeTop = shape.y;
              // The hit box is the whole slot width and 6 tray cells (480 px) tall from the
              // piece's top, so a touch near a piece picks it.
              if (event.getX() >= shapeLeft && event.getX() <= shapeLeft + shapeAreaWidth && 
                 event.getY() >= shapeTop && event.getY() <= shapeTop+ 6*SMALL_CELL_SIZE) {
                // Touch started within shape area
                selectedShape = shape;
                dragOffset = new Point((int) event.getX() - shape.x, (int) event.getY() - shape.y);
                isDragging = true;
                if (pickUpSound != null) {
                     pickUpSound.start();
                }
                // Only the first piece whose slot contains the touch is picked.
                break;
               }
             }

            // Restart after game over
            if (event.getAction() == MotionEvent.ACTION_DOWN && showGameOverPopup) {
                // Check if touch is within play again button bounds
                int buttonWidth = 400;
                int buttonHeight = 150;
                int buttonLeft = (getWidth() - buttonWidth) / 2;
                int buttonTop = getHeight() / 2 + 150;
          
                if (event.getX() >= buttonLeft && event.getX() <= buttonLeft + buttonWidth &&
                    event.getY() >= buttonTop && event.getY() <= buttonTop + buttonHeight) {
                    restartGame();
                }
            }
            break;

        case MotionEvent.ACTION_MOVE:
            if (selectedShape != null) {
                selectedShape.x = (int) event.getX() - dragOffset.x;
                // Lifted 250 px above the finger so the piece stays visible while dragging.
                selectedShape.y = (int) event.getY() - dragOffset.y - 250; // Adjust Y position by 250 pixels

                // The anchor is 40 px into the piece's origin block; its board cell is the drop
                // origin for highlighting and placement.
                int centerX = selectedShape.x + 40; // Center X of the shape
                int centerY = selectedShape.y + 40; // Center Y of the shape
                // Integer division truncates toward zero, so a point less than one cell left of or
                // above the board still maps to 0; e.g. (300 - 56) / 121 = 2.
                int gridX = (centerX- offsetX) / CELL_SIZE;
                int gridY = (centerY-offsetY) / CELL_SIZE;

                // Cleared on every move, so highlights only show while the whole piece fits at the
                // current spot.
                highlightedCells.clear();
                if (gridX >= 0 && gridX < GRID_SIZE && gridY >= 0 && gridY < GRID_SIZE && canPlaceShape(selectedShape, gridX, gridY)) {
                    // Highlight cells for dropping
                    for (Point p : selectedShape.blocks) {
                        int newX = gridX + p.x;
                        int newY = gridY + p.y;
                        if (newX >= 0 && newX < GRID_SIZE && newY >= 0 && newY < GRID_SIZE) {
                            highlightedCells.add(new Point(newX, newY));
                        }
                    }
                }
                invalidate();
            }
            break;

     
       case MotionEvent.ACTION_UP:
    if (selectedShape != null) {
        if (isTutorialActive) {
            int centerX = selectedShape.x + 40;
            int centerY = selectedShape.y + 40;
            int gridX = (centerX - offsetX) / CELL_SIZE;
            int gridY = (centerY - offsetY) / CELL_SIZE;

            // Check if placed in the correct tutorial position
            if (gridX == 3 && gridY == 3) {
                placeShape(selectedShape, gridX, gridY);
                checkAndClearRowsAndColumns(() -> {
                    if (!hasPossibleMoves()) {
                        showGameOver();
                    }
                });
                // Cancels both the view animation and the repeating animator before detaching the
                // icon, so no update runs on a removed view.
                if (handIcon != null) {
                     handIcon.animate().cancel();
                     handAnimator.cancel(); // the repeating animator started in animateHandIcon
                     ((ViewGroup) handIcon.getParent()).removeView(handIcon);
                     handIcon = null;
                }
    
                isTutorialActive = false;
                // Saved before dealing, so later starts and restarts skip the tutorial.
                setTutorialCompleted(); 
                // Replaces the tray, including the tutorial piece, which was not removed from the
                // list above.
                generateShapes(); 
            } else {
                selectedShape.resetPosition();
            }
        } else {
            // Normal gameplay
            int centerX = selectedShape.x + 40;
            int centerY = selectedShape.y + 40;
            int gridX = (centerX - offsetX) / CELL_SIZE;
            int gridY = (centerY - offsetY) / CELL_SIZE;

            // canPlaceShape's bounds check also covers drops off the board, which return the piece
            // to its slot.
            if (canPlaceShape(selectedShape, gridX, gridY)) {
                placeShape(selectedShape, gridX, gridY);
                shapes.remove(selectedShape);
                // Refilled before the clear check so hasPossibleMoves judges the new tray, not an
                // empty one.
                if (shapes.isEmpty()) {
                    generateShapes();
                }
                checkAndClearRowsAndColumns(() -> {
                    if (!hasPossibleMoves()) {
                        showGameOver();
                    }
                });
                if (placeDownSound != null) {
                    placeDownSound.start();
                }
            } else {
                selectedShape.resetPosition();
            }
        }
        // Drag state resets for every released piece, placed or returned.
        selectedShape = null;
        highlightedCells.clear();
        isDragging = false;
        invalidate();
    }
    break;
    }
    
    // Returning true keeps receiving the move and up events of the gesture that began here.
    return true;
}
    /**
     * A short-lived square effect in view pixels; its velocity is fixed pixels per frame, with no
     * gravity or drag.
     */
    static class Particle {
        float x, y;
        float velocityX, velocityY;
        float alpha;
        int color;

        public Particle(float x, float y, float velocityX, float velocityY, int color) {
            this.x = x;
            this.y = y;
            this.velocityX = velocityX;
            this.velocityY = velocityY;
            this.alpha = 1.0f;
            this.color = color;
        }

        public void update() {
            x += velocityX;
            y += velocityY;
            // From 1.0 in steps of 0.02 a particle fades out in about 50 updates, e.g. at 15 px
            // per frame it travels up to about 750 px.
            alpha -= 0.02f;
        }
    }
    /**
     * Fade state for one board cell being cleared; alpha starts at 1.0 and drops by 0.05 per step.
     */
    static class CellFadeAnimation {
        int row, col;
        float alpha;

        public CellFadeAnimation(int row, int col) {
            this.row = row;
            this.col = col;
            this.alpha = 1.0f;
        }

        public void update() {
            alpha -= 0.05f;
        }

        public boolean isComplete() {
            return alpha <= 0;
        }
}
    /**
     * A piece: blocks are (column, row) offsets from its origin, and x, y are the pixel position
     * of block (0, 0); the same object also stands for each board cell it fills.
     */
    static class Shape {
    int x, y;
    int type;
    List<Point> blocks;
    String upperTriangleColor;
    String lowerTriangleColor;
    String smallerSquareColor;
   /**
    * The tray spot the piece was dealt to; resetPosition returns a rejected drop there.
    */
   int initialX, initialY; // Store initial position

    /**
     * The colours are a random pick of six palettes, made once per Shape and kept as hex strings
     * that are parsed on every draw.
     */
    public Shape(int type, int x, int y, int cellSize) {
        this.type = type;
        this.x = x;
        this.y = y;
         this.initialX = x; // Save initial x
        this.initialY = y; // Save initial y
        blocks = new ArrayList<>();
        defineShape(type);
        Random random = new Random();
        int colorChoice = random.nextInt(6);
        switch (colorChoice) {
            case 0:
                upperTriangleColor = "#F66055";
                lowerTriangleColor = "#C52619";
                smallerSquareColor = "#E32A1C";
                break;
             
            case 1:
                upperTriangleColor = "#60B6FE";
                lowerTriangleColor = "#1D7BC9";
                smallerSquareColor = "#2295F5";
                break;
            case 2:
                upperTriangleColor = "#FFDC96";
                lowerTriangleColor = "#E5B30F";
                smallerSquareColor = "#FFC517";
                break;
            case 3:
                upperTriangleColor = "#FE64B7";
                lowerTriangleColor = "#D72887";
                smallerSquareColor = "#EF3499";
                break; 
            
            case 4:
                upperTriangleColor = "#F58864";
                lowerTriangleColor = "#D25229";
                smallerSquareColor = "#EF6132";
                break;
            case 5:
                upperTriangleColor = "#54D830";
                lowerTriangleColor = "#268D0A";
                smallerSquareColor = "#38AC18";
                break;
           
                
        }
        
    }

    /**
     * Fills blocks for types 0 to 24; any other type leaves the list empty.
     */
    private void defineShape(int type) {
        switch (type) {
            case 0:
                blocks.add(new Point(0, 0));
                break;
            case 1:
                blocks.add(new Point(0, 0));
                blocks.add(new Point(1, 0));
                break;
            case 2:
                blocks.add(new Point(0, 0));
                blocks.add(new Point(1, 0));
                blocks.add(new Point(0, 1));
                blocks.add(new Point(1, 1));
                break;

            case 3:
                blocks.add(new Point(0, 0));
                blocks.add(new Point(1, 0));
                blocks.add(new Point(2, 0));
                break;
      
                
            case 4:
                blocks.add(new Point(0, 0));
                blocks.add(new Point(0, 1));
                blocks.add(new Point(0, 2));
                break;
            case 5:
                blocks.add(new Point(0, 0));
                blocks.add(new Point(1, 0));
                blocks.add(new Point(2, 0));
                blocks.add(new Point(3, 0));
                break;
            case 6:
                blocks.add(new Point(0, 0));
                blocks.add(new Point(0, 1));
                break;
                
            case 7:
                blocks.add(new Point(0, 0));
                blocks.add(new Point(0, 1));
                blocks.add(new Point(0, 2));
                blocks.add(new Point(0, 3));
                break;
            case 8:
                blocks.add(new Point(0, 0));
                blocks.add(new Point(1, 0));
                blocks.add(new Point(2, 0));
                blocks.add(new Point(0, 1));
                blocks.add(new Point(1, 1));
                blocks.add(new Point(2, 1));
                blocks.add(new Point(0, 2));
                blocks.add(new Point(1, 2));
                blocks.add(new Point(2, 2));
                break;
            case 9:
                    blocks.add(new Point(0, 0));
                    blocks.add(new Point(1, 0));
                    blocks.add(new Point(0, 1));
                    blocks.add(new Point(0, 2));
                    break;
                case 10:
                    blocks.add(new Point(0, 0));
                    blocks.add(new Point(0, 1));
                    blocks.add(new Point(1, 1));
                    blocks.add(new Point(2, 1));
                    break;
                    
                case 11:
                        blocks.add(new Point(0, 0));
                        blocks.add(new Point(1, 0));
                        blocks.add(new Point(1, 1));
                        blocks.add(new Point(1, 2));
                        break;
                case 12:
                     blocks.add(new Point(0, 0));
                     blocks.add(new Point(1, 0));
                     blocks.add(new Point(2, 0));
                     blocks.add(new Point(2, 1));
                     break;
                case 13:
                     blocks.add(new Point(0, 0));
                     blocks.add(new Point(0, 1));
                     blocks.add(new Point(0, 2));
                     blocks.add(new Point(1, 2));
                     break;
                    
                case 14:
                         blocks.add(new Point(0, 0));
                         blocks.add(new Point(0, 1));
                         blocks.add(new Point(1, 0));
                         blocks.add(new Point(2, 0));
                         break;
                    
              case 15:
                          blocks.add(new Point(1, 0));
                          blocks.add(new Point(1, 1));
                          blocks.add(new Point(0, 2));
                          blocks.add(new Point(1, 2));
                          break;
              case 16:
                         blocks.add(new Point(0, 1));
                         blocks.add(new Point(1, 1));
                         blocks.add(new Point(2, 1));
                         blocks.add(new Point(2, 0));
                         break;
              case 17:
                          blocks.add(new Point(0, 0));
                          blocks.add(new Point(1, 0));
                          blocks.add(new Point(1, 1));
                          blocks.add(new Point(2, 1));
                    break;
              case 18:
                                 blocks.add(new Point(0, 1));
                                 blocks.add(new Point(0, 0));
                                 blocks.add(new Point(1, 0));
                                 // Offset (1, -1) reaches one row above the origin, so this piece
                                 // also draws above its y position.
                                 blocks.add(new Point(1, -1));
                                 break;
              case 19:
                         blocks.add(new Point(0, 1));
                         blocks.add(new Point(1, 1));
                         blocks.add(new Point(1, 0));
                         blocks.add(new Point(2, 0));
                         break;
              case 20:
                  // Also starts one row above the origin, like type 18.
                  blocks.add(new Point(0, -1));
                  blocks.add(new Point(0, 0));
                  blocks.add(new Point(1, 0));
                  blocks.add(new Point(1, 1));
                  break;
              case 21:
                            blocks.add(new Point(0, 0));
                            blocks.add(new Point(1, 0));
                            blocks.add(new Point(2, 0));
                            blocks.add(new Point(1, 1));
                            break;
              case 22:
                          blocks.add(new Point(1, 0));
                          blocks.add(new Point(1, 1));
                          blocks.add(new Point(1, 2));
                          blocks.add(new Point(0, 1));
                          break;
              case 23:
                                   blocks.add(new Point(0, 1));
                                   blocks.add(new Point(1, 1));
                                   blocks.add(new Point(2, 1));
                                   blocks.add(new Point(1, 0));
                                  break;
                  
              case 24:
                    blocks.add(new Point(0, 0));
                    blocks.add(new Point(0, 1));
                    blocks.add(new Point(0, 2));
                    blocks.add(new Point(1, 1));
                    break;              
                
                
        }
    }

    /**
     * Draws each block at the given cell size as two triangles split along the top-right to
     * bottom-left diagonal, plus an inset square of a sixth of a cell, e.g. 13 px at 80.
     */
    public void draw(Canvas canvas, Paint paint, int cellSize) {
        for (Point block : blocks) {
            int left = x + block.x * cellSize;
            int top = y + block.y * cellSize;
            int right = x + (block.x + 1) * cellSize;
            int bottom = y + (block.y + 1) * cellSize;
            // A new Paint per block holds the triangle colours, so the caller's paint only picks
            // up the inner-square colour.
            Paint trianglePaint= new Paint();
            Path path = new Path();
            // Draw upper triangle
            trianglePaint.setColor(Color.parseColor(upperTriangleColor));
            path.moveTo(left, top);
            path.lineTo(right, top);
            path.lineTo(left, bottom);
            path.close();
            canvas.drawPath(path, trianglePaint);

            // Draw lower triangle
            trianglePaint.setColor(Color.parseColor(lowerTriangleColor));
            path.reset();
            path.moveTo(right, top);
            path.lineTo(right, bottom);
            path.lineTo(left, bottom);
            path.close();
            canvas.drawPath(path, trianglePaint);

            // Draw smaller square
            paint.setColor(Color.parseColor(smallerSquareColor));
            // The inner square uses the caller's paint, so that paint is left set to this colour.
            // The triangles use their own trianglePaint.
            int margin = cellSize / 6;
            canvas.drawRect(left + margin, top + margin, right - margin, bottom - margin, paint);
        }
    }

    public Rect getBounds(int cellSize) {
        int maxX = blocks.stream().mapToInt(p -> p.x).max().orElse(0) + 1;
        int maxY = blocks.stream().mapToInt(p -> p.y).max().orElse(0) + 1;
        return new Rect(x, y, x + maxX * cellSize, y + maxY * cellSize);
    }

    /**
     * Restores the dealt tray spot after a drop that could not be placed.
     */
    public void resetPosition() {
        x = initialX;
        y = initialY;
    }
}


            /**
             * One floating score popup; x, y are the view-pixel anchor of the first line's centred
             * baseline, and scale starts at 0 until animateBonusText grows it.
             */
            private class BonusText {
    int x, y;
    int bonusScore;
    String message;
    float scale = 0f; // Scale for animation
    boolean isVisible = true; // Visibility flag
    ColorConfig colorConfig; // Color configuration

    public BonusText(int x, int y, int bonusScore, String message) {
        this.x = x;
        this.y = y;
        this.bonusScore = bonusScore;
        this.message = message;
    }
}
/**
 * Colours for one bonus text: startColor and endColor are the top and bottom of its gradient fill,
 * and strokeColor is its outline.
 */
private static class ColorConfig {
    int startColor;
    int endColor;
    int strokeColor;

    public ColorConfig(int startColor, int endColor, int strokeColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.strokeColor = strokeColor;
    }
}

}

/*
 * Lets the user draw over a screenshot and send it as feedback. onCreate loads the screenshot
 * named by the "screenshotPath" extra into an ImageDrawingView and wires the toolbar, color,
 * recipient and save buttons. The top and bottom panels slide away when the drawing is touched and
 * return after a pause in touching. The touch listener hides them and restarts a Timer task, which
 * shows them again from the timer thread by posting animations to the main-thread handler. Saving
 * compresses the drawing on a background thread, hands it with the chosen recipient to the
 * FeedbackSender, and closes the screen.
 */
package io.tpa.tpalib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import res.Anims;
import res.Colors;
import res.Dimens;
import res.Ids;
import res.Layouts;
import res.Strings;

public class FeedbackActivity extends Activity {

    /**
     * Read and written from both the main thread and the timer thread, so it is only changed
     * inside the synchronized show and hide methods.
     */
    private boolean panelsShown = false;
    private int bottomPanelHeight;
    private int topPanelHeight;

    /**
     * A single Timer serves the activity's whole life. onDestroy cancels it, after which it
     * accepts no more tasks.
     */
    private Timer idleTimer = new Timer();
    private TimerTask idleTask;

    private ImageDrawingView drawingView;
    private ImageButtonSelectColor colorButton;
    private View bottomPanel;
    private View topPanel;

    private FeedbackSender sender;
    private String screenshotPath;
    /**
     * Starts empty and is replaced by the recipient popup. The send thread reads whatever value is
     * current when it runs.
     */
    private String recipient = "";

    private Handler handler;

    private View.OnClickListener toolbarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == Ids.toolbar_back) {
                finish();
            } else if (v.getId() == Ids.undo) {
                drawingView.undo();
            } else if (v.getId() == Ids.clear) {
                drawingView.clear();
            }
        }
    };

    private View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Bitmap bitmap = drawingView.getBitmap();
            if (bitmap != null) {
                saveScreenshot(bitmap);
            }
        }
    };

    private View.OnClickListener colorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ColorPickerPopup colorPick = new ColorPickerPopup(FeedbackActivity.this, new ColorPickerPopup.OnColorSelectedListener() {
                @Override
                public void onColorSelected(int color) {
                    applyColor(color);
                }
            });
            colorPick.show(v);
        }
    };

    private View.OnClickListener recipientListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Places the popup below the status bar and toolbar with a 10-pixel gap; for example,
            // a 63 px status bar and a 147 px toolbar give 220 px.
            final int topMargin = ActivityHelper.getStatusBarHeight(FeedbackActivity.this) + getResources().getDimensionPixelSize(Dimens.tpa_toolbar_height) + 10;
            RecipientPopup recipientPick = new RecipientPopup(FeedbackActivity.this, recipient, topMargin, new RecipientPopup.OnRecipientChangedListener() {
                @Override
                public void onRecipientChanged(String newValue) {
                    recipient = newValue;
                }
            });
            recipientPick.show(v);
        }
    };

    private void applyColor(final int color) {
        // Guards calls made before onCreate has found the drawing view. colorButton must also be
        // set by then.
        if (drawingView == null){
            return;
        }
        drawingView.setStrokeColor(color);
        colorButton.setTintColor(color);
    }

    /**
     * The flag flips at once, but the slide runs after delay milliseconds on the main thread. A
     * show or hide request that follows straight after is therefore decided by the flag, not by
     * where the panels are on screen.
     */
    private synchronized void hidePanels(final int delay) {
        if (panelsShown) {
            panelsShown = false;
            Runnable hideRunnable = new Runnable() {
                @Override
                public void run() {
                    final ObjectAnimator hideTop = ObjectAnimator.ofFloat(topPanel, "translationY", -topPanelHeight);
                    hideTop.setDuration(300);
                    final ObjectAnimator hideBot = ObjectAnimator.ofFloat(bottomPanel, "translationY", bottomPanelHeight);
                    hideBot.setDuration(300);
                    hideTop.start();
                    hideBot.start();
                }
            };

            handler.postDelayed(hideRunnable, delay);
        }
    }

    private void resetPanelMargins() {
        // Negative margins equal to each panel's height place the panels just off screen, at the
        // start point that showPanels animates from.
        setPanelMargins(topPanel, -topPanelHeight, 0);
        setPanelMargins(bottomPanel, 0, -bottomPanelHeight);
    }

    /**
     * Cancels any pending show so the panels return only after 1100 ms without a touch, and each
     * touch pushes that deadline back.
     */
    private void restartIdleTimer() {
        if (idleTask != null) {
            idleTask.cancel();
        }
        idleTask = new ShowPanelsTask();
        idleTimer.schedule(idleTask, 1100);
    }

    /**
     * Sends the drawn screenshot as feedback and closes the screen
     * @param bitmap Source bitmap
     */
    @SuppressLint("SimpleDateFormat")
    private void saveScreenshot(final Bitmap bitmap) {
        if (screenshotPath != null) {
            new File(screenshotPath).delete();
        }

        // finish() below releases and clears the sender field, possibly before the thread starts,
        // so the thread uses this local copy. When no sender was set, nothing is sent but the
        // screen still closes.
        final FeedbackSender target = sender;
        new Thread() {
            public void run() {
                if (null != target) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    target.send(recipient, byteArray);
                }
            }
        }.start();

        Toast.makeText(this, Strings.sending_feedback, Toast.LENGTH_SHORT).show();
        finish();
        overridePendingTransition(0, Anims.fab_out);
    }

    private void setPanelMargins(final View panel, int topMargin, int bottomMargin) {
        // Panels whose layout params are not RelativeLayout params keep their margins unchanged.
        if (panel.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panel.getLayoutParams();
            params.setMargins(0, topMargin, 0, bottomMargin);
            panel.setLayoutParams(params);
        }
    }

    private void setupListeners() {
        findViewById(Ids.toolbar_back).setOnClickListener(toolbarListener);
        findViewById(Ids.save).setOnClickListener(saveListener);
        findViewById(Ids.share).setOnClickListener(recipientListener);
        findViewById(Ids.undo).setOnClickListener(toolbarListener);
        findViewById(Ids.clear).setOnClickListener(toolbarListener);

        colorButton = (ImageButtonSelectColor) findViewById(Ids.selectColor);
        colorButton.setOnClickListener(colorListener);

        // Sets the starting stroke and button tint to the accent color. colorButton must be
        // assigned first, because applyColor uses it.
        applyColor(getResources().getColor(Colors.colorAccent));
    }

    private synchronized void showPanels(final int delay) {
        if (!panelsShown) {

            panelsShown = true;

            // Show top and bottom panels
            final Runnable showRunnable = new Runnable() {
                @Override
                public void run() {

                    // A translation of topPanelHeight cancels the negative top margin from
                    // resetPanelMargins, so the panel ends at its laid-out place; the bottom panel
                    // does the same with -bottomPanelHeight. Each panel is made visible when its
                    // animation starts.
                    final ObjectAnimator showTop = ObjectAnimator.ofFloat(topPanel, "translationY", topPanelHeight);
                    showTop.setDuration(300);

                    showTop.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(final Animator animation) {
                            topPanel.setVisibility(View.VISIBLE);
                        }
                    });

                    final ObjectAnimator showBot = ObjectAnimator.ofFloat(bottomPanel, "translationY", -bottomPanelHeight);
                    showBot.setDuration(300);
                    showBot.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(final Animator animation) {
                            bottomPanel.setVisibility(View.VISIBLE);
                        }
                    });

                    showTop.start();
                    showBot.start();
                }
            };

            handler.postDelayed(showRunnable, delay);
        }
    }

    @Override
    public void finish() {
        // Releases the sender once and nulls it, so a later finish() call does not release it
        // again.
        if (sender != null) {
            sender.release();
            sender = null;
        }
        ActivityHelper.detach(this);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        idleTimer.cancel();
        super.onDestroy();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.attach(this);

        handler = new Handler(Looper.getMainLooper());

        setTitle(Strings.feedback);

        setContentView(Layouts.feedback_layout);

        drawingView = (ImageDrawingView) findViewById(Ids.drawingImageView);
        drawingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                // Any touch on the drawing hides the panels at once. Returning false lets
                // ImageDrawingView still handle the event for drawing.
                hidePanels(0);
                restartIdleTimer();
                return false;
            }
        });

        bottomPanel = findViewById(Ids.bottom_panel);
        topPanel = findViewById(Ids.top_panel);

        bottomPanelHeight = getResources().getDimensionPixelSize(Dimens.bottom_panel_height);
        topPanelHeight = getResources().getDimensionPixelSize(Dimens.tpa_toolbar_height);

        setupListeners();

        screenshotPath = getIntent().getStringExtra("screenshotPath");
        final Bitmap scrBitmap = BitmapUtils.load(screenshotPath);
        if (scrBitmap != null) {
            // ImageDrawingView.setImageBitmap throws on an immutable bitmap, so a mutable copy is
            // passed. When load returns null, the view gets no image.
            Bitmap drawBitmap = scrBitmap.copy(BitmapUtils.bitmapConfig, true);
            drawingView.setImageBitmap(drawBitmap);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Every focus change resets the panel margins and asks for the panels after 800 ms. If
        // they already count as shown, showPanels does nothing.
        resetPanelMargins();
        showPanels(800);
    }

    void setSender(FeedbackSender sender) {
        this.sender = sender;
    }

    /**
     * Runs on the Timer's thread, not the main thread, which is why showPanels posts its animation
     * to the handler.
     */
    private class ShowPanelsTask extends TimerTask {

        @Override
        public void run() {
            showPanels(0);
        }
    }
}

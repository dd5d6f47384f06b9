/*
 * Shows a help screen whose text and optional looping frame animation are chosen by integers in
 * the fragment's arguments. onCreateView inflates the layout and sets the text. onResume builds a
 * HelpImageAnimator for the "HelpImage" code and starts it, or hides the image when the code has
 * no frame set, and onPause stops it and drops it. The animator decodes frames into one bitmap
 * sized from the first frame, driven by a main-thread Handler that reposts a single Runnable after
 * each frame's own delay. The running and scheduled flags keep one loop per animator and let
 * stop() end it on the next tick.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obronex.devi.smartapp.R;

import java.lang.ref.SoftReference;

public class GenericHelpFragment extends Fragment {

    /**
     * Set in onCreateView and read by onResume and createAnimator, which the lifecycle runs after
     * the view is created.
     */
    private ImageView helpImageView;
    /**
     * Holds the animator started in onResume; onPause sets it back to null, and it also stays null
     * when the image code matches no frame set.
     */
    private HelpImageAnimator animator;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getArguments() must return a bundle whose "HelpText" entry is a string resource id,
        // because it goes straight to setText(int).
        Bundle bundle = getArguments();
        View view = inflater.inflate(R.layout.fragment_generic_help, container, false);

        TextView helpText = (TextView) view.findViewById(R.id.help_text);
        helpText.setText(bundle.getInt("HelpText"));
        helpImageView = (ImageView) view.findViewById(R.id.help_image);

        return view;
    }

    /**
     * Builds a fresh animator on every call; onPause() stops and drops the previous one, so two loops
     * never share this fragment's fields.
     */
    @Override
    public void onResume() {

        super.onResume();

        animator = createAnimator();

        // A null animator means the "HelpImage" code matched no case (a missing key reads as 0),
        // so the image view is removed instead of left empty.
        if (animator == null) {
            helpImageView.setVisibility(View.GONE);
        } else {
            animator.start();
        }
    }

    /**
     * Maps the "HelpImage" code to a frame list and a matching list of per-frame delays in
     * milliseconds. Each pair has equal lengths (41, 37 and 79), so frame i is held for delay i.
     * Codes other than 1, 2 and 3 return null. Building the animator already puts the first frame
     * on the view.
     */
    private HelpImageAnimator createAnimator() {

        Bundle bundle = getArguments();
        HelpImageAnimator animator = null;

        int imageCode = bundle.getInt("HelpImage");

        switch (imageCode) {
            // 41 frames: the first and last are held 900 ms and the 39 between them 33 ms each.
            case 1:
                animator = new HelpImageAnimator(
                        helpImageView,
                        new int[]{
                                R.drawable.dominion_step_1_00024,
                                R.drawable.dominion_step_1_00025,
                                R.drawable.dominion_step_1_00026,
                                R.drawable.dominion_step_1_00027,
                                R.drawable.dominion_step_1_00028,
                                R.drawable.dominion_step_1_00029,
                                R.drawable.dominion_step_1_00030,
                                R.drawable.dominion_step_1_00031,
                                R.drawable.dominion_step_1_00032,
                                R.drawable.dominion_step_1_00033,
                                R.drawable.dominion_step_1_00034,
                                R.drawable.dominion_step_1_00035,
                                R.drawable.dominion_step_1_00036,
                                R.drawable.dominion_step_1_00037,
                                R.drawable.dominion_step_1_00038,
                                R.drawable.dominion_step_1_00039,
                                R.drawable.dominion_step_1_00040,
                                R.drawable.dominion_step_1_00041,
                                R.drawable.dominion_step_1_00042,
                                R.drawable.dominion_step_1_00043,
                                R.drawable.dominion_step_1_00044,
                                R.drawable.dominion_step_1_00045,
                                R.drawable.dominion_step_1_00046,
                                R.drawable.dominion_step_1_00047,
                                R.drawable.dominion_step_1_00048,
                                R.drawable.dominion_step_1_00049,
                                R.drawable.dominion_step_1_00050,
                                R.drawable.dominion_step_1_00051,
                                R.drawable.dominion_step_1_00052,
                                R.drawable.dominion_step_1_00053,
                                R.drawable.dominion_step_1_00054,
                                R.drawable.dominion_step_1_00055,
                                R.drawable.dominion_step_1_00056,
                                R.drawable.dominion_step_1_00057,
                                R.drawable.dominion_step_1_00058,
                                R.drawable.dominion_step_1_00059,
                                R.drawable.dominion_step_1_00060,
                                R.drawable.dominion_step_1_00061,
                                R.drawable.dominion_step_1_00062,
                                R.drawable.dominion_step_1_00063,
                                R.drawable.dominion_step_1_00064,
                        },
                        new int[]{
                                900, 33, 33, 33, 33, 33, 33, 33, 33, 33,
                                33, 33, 33, 33, 33, 33, 33, 33, 33, 33,
                                33, 33, 33, 33, 33, 33, 33, 33, 33, 33,
                                33, 33, 33, 33, 33, 33, 33, 33, 33, 33,
                                900
                        }
                );

                break;
            // 37 frames, each held 100 ms.
            case 2:
                animator = new HelpImageAnimator(
                        helpImageView,
                        new int[]{
                                R.drawable.dominion_step_2_00078,
                                R.drawable.dominion_step_2_00079,
                                R.drawable.dominion_step_2_00080,
                                R.drawable.dominion_step_2_00081,
                                R.drawable.dominion_step_2_00082,
                                R.drawable.dominion_step_2_00083,
                                R.drawable.dominion_step_2_00084,
                                R.drawable.dominion_step_2_00085,
                                R.drawable.dominion_step_2_00086,
                                R.drawable.dominion_step_2_00087,
                                R.drawable.dominion_step_2_00088,
                                R.drawable.dominion_step_2_00089,
                                R.drawable.dominion_step_2_00090,
                                R.drawable.dominion_step_2_00091,
                                R.drawable.dominion_step_2_00092,
                                R.drawable.dominion_step_2_00093,
                                R.drawable.dominion_step_2_00094,
                                R.drawable.dominion_step_2_00095,
                                R.drawable.dominion_step_2_00096,
                                R.drawable.dominion_step_2_00097,
                                R.drawable.dominion_step_2_00098,
                                R.drawable.dominion_step_2_00099,
                                R.drawable.dominion_step_2_00100,
                                R.drawable.dominion_step_2_00101,
                                R.drawable.dominion_step_2_00102,
                                R.drawable.dominion_step_2_00103,
                                R.drawable.dominion_step_2_00104,
                                R.drawable.dominion_step_2_00105,
                                R.drawable.dominion_step_2_00106,
                                R.drawable.dominion_step_2_00107,
                                R.drawable.dominion_step_2_00108,
                                R.drawable.dominion_step_2_00109,
                                R.drawable.dominion_step_2_00110,
                                R.drawable.dominion_step_2_00111,
                                R.drawable.dominion_step_2_00112,
                                R.drawable.dominion_step_2_00113,
                                R.drawable.dominion_step_2_00114,
                        },
                        new int[]{
                                100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
                                100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
                                100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
                                100, 100, 100, 100, 100, 100, 100
                        }
                );
                break;
            // 79 frames: the first is held 100 ms and the other 78 are held 33 ms each.
            case 3:
                animator = new HelpImageAnimator(
                        helpImageView,
                        new int[]{
                                R.drawable.dominion_step_3_00078,
                                R.drawable.dominion_step_3_00079,
                                R.drawable.dominion_step_3_00080,
                                R.drawable.dominion_step_3_00081,
                                R.drawable.dominion_step_3_00082,
                                R.drawable.dominion_step_3_00083,
                                R.drawable.dominion_step_3_00084,
                                R.drawable.dominion_step_3_00085,
                                R.drawable.dominion_step_3_00086,
                                R.drawable.dominion_step_3_00087,
                                R.drawable.dominion_step_3_00088,
                                R.drawable.dominion_step_3_00089,
                                R.drawable.dominion_step_3_00090,
                                R.drawable.dominion_step_3_00091,
                                R.drawable.dominion_step_3_00092,
                                R.drawable.dominion_step_3_00093,
                                R.drawable.dominion_step_3_00094,
                                R.drawable.dominion_step_3_00095,
                                R.drawable.dominion_step_3_00096,
                                R.drawable.dominion_step_3_00097,
                                R.drawable.dominion_step_3_00098,
                                R.drawable.dominion_step_3_00099,
                                R.drawable.dominion_step_3_00100,
                                R.drawable.dominion_step_3_00101,
                                R.drawable.dominion_step_3_00102,
                                R.drawable.dominion_step_3_00103,
                                R.drawable.dominion_step_3_00104,
                                R.drawable.dominion_step_3_00105,
                                R.drawable.dominion_step_3_00106,
                                R.drawable.dominion_step_3_00107,
                                R.drawable.dominion_step_3_00108,
                                R.drawable.dominion_step_3_00109,
                                R.drawable.dominion_step_3_00110,
                                R.drawable.dominion_step_3_00111,
                                R.drawable.dominion_step_3_00112,
                                R.drawable.dominion_step_3_00113,
                                R.drawable.dominion_step_3_00114,
                                R.drawable.dominion_step_3_00115,
                                R.drawable.dominion_step_3_00116,
                                R.drawable.dominion_step_3_00117,
                                R.drawable.dominion_step_3_00118,
                                R.drawable.dominion_step_3_00119,
                                R.drawable.dominion_step_3_00120,
                                R.drawable.dominion_step_3_00121,
                                R.drawable.dominion_step_3_00122,
                                R.drawable.dominion_step_3_00123,
                                R.drawable.dominion_step_3_00124,
                                R.drawable.dominion_step_3_00125,
                                R.drawable.dominion_step_3_00126,
                                R.drawable.dominion_step_3_00127,
                                R.drawable.dominion_step_3_00128,
                                R.drawable.dominion_step_3_00129,
                                R.drawable.dominion_step_3_00130,
                                R.drawable.dominion_step_3_00131,
                                R.drawable.dominion_step_3_00132,
                                R.drawable.dominion_step_3_00133,
                                R.drawable.dominion_step_3_00134,
                                R.drawable.dominion_step_3_00135,
                                R.drawable.dominion_step_3_00136,
                                R.drawable.dominion_step_3_00137,
                                R.drawable.dominion_step_3_00138,
                                R.drawable.dominion_step_3_00139,
                                R.drawable.dominion_step_3_00140,
                                R.drawable.dominion_step_3_00141,
                                R.drawable.dominion_step_3_00142,
                                R.drawable.dominion_step_3_00143,
                                R.drawable.dominion_step_3_00144,
                                R.drawable.dominion_step_3_00145,
                                R.drawable.dominion_step_3_00146,
                                R.drawable.dominion_step_3_00147,
                                R.drawable.dominion_step_3_00148,
                                R.drawable.dominion_step_3_00149,
                                R.drawable.dominion_step_3_00150,
                                R.drawable.dominion_step_3_00151,
                                R.drawable.dominion_step_3_00152,
                                R.drawable.dominion_step_3_00153,
                                R.drawable.dominion_step_3_00154,
                                R.drawable.dominion_step_3_00155,
                                R.drawable.dominion_step_3_00156,
                        },
                        new int[]{
                                100, 33, 33, 33, 33, 33, 33, 33, 33, 33,
                                33, 33, 33, 33, 33, 33, 33, 33, 33, 33,
                                33, 33, 33, 33, 33, 33, 33, 33, 33, 33,
                                33, 33, 33, 33, 33, 33, 33, 33, 33, 33,
                                33, 33, 33, 33, 33, 33, 33, 33, 33, 33,
                                33, 33, 33, 33, 33, 33, 33, 33, 33, 33,
                                33, 33, 33, 33, 33, 33, 33, 33, 33, 33,
                                33, 33, 33, 33, 33, 33, 33, 33, 33
                        }
                );
                break;
        }
        return animator;
    }

    /**
     * Stopping only clears the running flag. The task already posted sees this on its next run and
     * does not repost, so the old loop can fire once more after this returns, but it draws
     * nothing. Dropping the reference makes onResume build a new animator whose scheduled flag
     * starts false.
     */
    @Override
    public void onPause() {

        super.onPause();

        if (animator != null) {
            animator.stop();
            animator = null;
        }
    }

    /**
     * Cycles through frames on the main thread by reposting one Runnable. Each frame is decoded
     * through decodeOptions into the shared frameBitmap instead of loading a separate drawable per
     * frame.
     */
    private class HelpImageAnimator {
        /**
         * frameDelays[i] is how long, in milliseconds, frame i stays on screen before the next one
         * is drawn.
         */
        private int[] frameDelays;
        private int[] frameResIds;
        /**
         * Index of the frame last drawn; it starts at -1 so the first nextFrame() returns frame 0.
         */
        private int frameIndex;
        /**
         * running says whether the loop should go on; scheduled says a frame task is posted, so
         * start() does not post a second one.
         */
        private boolean running, scheduled;
        /**
         * Once this soft reference is cleared, the next tick ends the loop.
         */
        private SoftReference<ImageView> viewRef;
        /**
         * Bound to the main looper, so frame tasks run on the UI thread wherever the animator is
         * built.
         */
        private Handler handler;
        private BitmapFactory.Options decodeOptions;
        /**
         * Decode target for every frame; its size comes from the first frame, so later frames are
         * expected to match it.
         */
        private Bitmap frameBitmap = null;

        public HelpImageAnimator(ImageView imageView, int[] frameResIds, int[] frameDelays) {

            this.frameDelays = frameDelays;
            this.handler = new Handler(Looper.getMainLooper());
            this.frameResIds = frameResIds;
            this.frameIndex = -1;
            this.viewRef = new SoftReference<>(imageView);
            this.running = false;
            this.scheduled = false;

            // The first frame is shown at once so the view is not empty before the first tick. It
            // is loaded as a resource so its bitmap dimensions can be read. The first frame
            // resource must yield a BitmapDrawable, or the cast on the next line throws
            // ClassCastException.
            imageView.setImageResource(this.frameResIds[0]);

            Bitmap firstFrame = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            this.frameBitmap = Bitmap.createBitmap(firstFrame.getWidth(), firstFrame.getHeight(), Bitmap.Config.ARGB_8888);

            // inBitmap together with inMutable asks BitmapFactory to decode into frameBitmap's
            // memory instead of allocating per frame; inSampleSize 1 keeps full resolution.
            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inBitmap = frameBitmap;
            decodeOptions.inMutable = true;
            decodeOptions.inSampleSize = 1;
        }

        /**
         * Advances and wraps: with 41 frames, index 40 steps to 41, which resets to 0, so the
         * sequence loops.
         */
        private int nextFrame() {

            frameIndex++;

            if (frameIndex >= frameResIds.length) {
                frameIndex = 0;
            }

            return frameResIds[frameIndex];
        }

        /**
         * Looks ahead to the frame that nextFrame() will show next, without moving frameIndex. On
         * the first tick frameIndex is -1, so index 0 is used. In case 1 the task reposts for 900
         * ms and then draws frame 0, which stays up for those 900 ms. After frame 40 of 41, index
         * 41 wraps to 0.
         */
        private int nextDelay() {

            int nextDelayIndex = frameIndex + 1;

            if (nextDelayIndex >= frameDelays.length) {
                nextDelayIndex = 0;
            }

            return frameDelays[nextDelayIndex];
        }

        /**
         * running is set before the scheduled check, so calling start() after stop() while a task
         * is still pending revives the existing loop instead of posting a second one. Only a call
         * with no task pending posts one, and handler.post runs it on the next main-loop turn.
         */
        public synchronized void start() {

            this.running = true;

            if (this.scheduled) return;

            Runnable frameTask = new Runnable() {
                @Override
                public void run() {

                    ImageView imageView = viewRef.get();

                    // Clearing scheduled here lets a later start() post a fresh task.
                    if (!running || imageView == null) {
                        scheduled = false;
                        return;
                    }

                    // The repost happens before drawing, so the loop stays alive while the view is
                    // hidden. The decode time also falls inside the frame's delay instead of
                    // adding to it.
                    scheduled = true;
                    handler.postDelayed(this, nextDelay());

                    // frameIndex is not advanced while hidden, so the animation carries on from
                    // the same frame once the view shows again.
                    if (!imageView.isShown()) {
                        // skipping over frames while not visible
                        return;
                    }

                    int frameResId = nextFrame();
                    try {
                        // Each frame is decoded with decodeOptions, which points the decode at
                        // frameBitmap instead of a new allocation.
                        imageView.setImageBitmap(BitmapFactory.decodeResource(imageView.getResources(), frameResId, decodeOptions));
                    } catch (Exception ex) {
                        // If a decode fails, the middle frame is shown as a still image (index 20
                        // of 41 in case 1) and the loop is stopped. The task already posted then
                        // ends on its next run.
                        imageView.setImageResource(frameResIds[frameResIds.length / 2]);
                        stop();
                    }
                }
            };

            handler.post(frameTask);
        }

        /**
         * Only clears the flag. The posted task sees it on its next run, so at most one more tick
         * fires, and that tick draws nothing.
         */
        public synchronized void stop() {
            this.running = false;
        }
    }
}

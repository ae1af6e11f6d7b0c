/*
 * Shows the player controls for the shared AudioWrapper singleton and keeps them in step with it.
 * onCreateView inflates the layout, binds the buttons to onClick, registers this fragment as a
 * wrapper listener and fills every view through setFileInfo. Playback events then come back
 * through the onAudio callbacks, which redraw the play/pause, loop and shuffle icons and the time
 * labels. The progress bar and seek bar both take positions in thousandths of mTotalDuration, so
 * setTotalTime must run before updateRuntime can move them. While the user drags the seek bar,
 * manualSeek stops playback ticks from overwriting the drag, and swipes and frame taps go to an
 * optional PlayerListener.
 */
package com.ixvovio.player;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;
import com.ixvovio.OpenFileActivity;
import com.ixvovio.R;
import com.ixvovio.helper.Helper;
import com.ixvovio.metadata.Metadata;
import com.ixvovio.openfile.SettingsActivity;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.ui.AntonIcons;

import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;

public class PlayerFragment extends Fragment
        implements View.OnClickListener, AudioWrapper.AudioWrapperListener {

    /**
     * Thrown by updateRuntime when asked to show a negative position.
     */
    private static final String ERROR_PLAYTIME_CURRENT_NEGATIVE = "Current playback time cannot be negative";
    /**
     * Thrown by setTotalTime when the wrapper reports a negative duration.
     */
    private static final String ERROR_PLAYTIME_TOTAL_NEGATIVE = "Total playback time cannot be negative";
    /**
     * Default icon size in dp, used by the two- and three-argument icon builders.
     */
    public static final int ICON_SIZE = 20;
    /**
     * Shuffle and loop icons are built through the four-argument overload with their own sizes.
     */
    public static final int ICON_SIZE_SHOOFLE = 25;
    public static final int ICON_SIZE_LOOP = 29;
    /**
     * Animation length in milliseconds for the two smooth progress animators.
     */
    public static final int SMOOTH_TIME = 200;



    /**
     * Set to AudioWrapper.getInstance() in onCreateView, so onClick and the callbacks rely on the
     * view having been created first.
     */
    AudioWrapper mAudioWrapper;
    ImageButton imgPlayPause;
    ImageButton imgStop;
    ImageButton imgPrev;
    ImageButton imgNext;
    ImageButton imgLoop;
    ImageButton imgShuffle;
    TextView tvCurrentTime;
    TextView tvTotalTime;
    /**
     * Track length in milliseconds. Zero means unknown: updateRuntime then leaves both bars alone,
     * and a seek-bar release seeks to 0.
     */
    long mTotalDuration;
    /**
     * True from onStartTrackingTouch to onStopTrackingTouch, while the seek bar is being dragged.
     */
    boolean manualSeek;
    ProgressBar mProgressBar;
    TextView tvSongName;
    TextView tvArtistName;
    LinearLayout mLinearLayout;
    SeekBar mSeekBar;
    String TAG = getClass().getSimpleName();


    //--------------Swipe variable
    public static final int SWIPE_UP = 1;
    /**
     * Codes passed to PlayerListener.onSwipe; onFling picks one per accepted fling.
     */
    public static final int SWIPE_DOWN = 2;
    public static final int SWIPE_LEFT = 3;
    public static final int SWIPE_RIGHT = 4;

    /**
     * Minimum travel in pixels along one axis before onFling accepts a swipe.
     */
    private int swipe_Min_Distance = 100;
    private int swipe_Max_Distance = 550;
    /**
     * Minimum fling speed in pixels per second, compared with GestureDetector's reported
     * velocities.
     */
    private int swipe_Min_Velocity = 100;

    /**
     * Callbacks to the host: onFrameClick for a tap on the main layout, onSwipe with one of the
     * SWIPE codes.
     */
    public interface PlayerListener{
        void onFrameClick();

        void onSwipe(int value);

        void setImageBitmap(Metadata metadata);
    }

    /**
     * May stay null; every use in this class checks it first.
     */
    private PlayerListener listener;



    /**
     * Light gray icon at ICON_SIZE; the overloads below add a color and then a size.
     */
    private Drawable getIconFontDrawable(Context context, IIcon icon){
        return new IconicsDrawable(context)
                .icon(icon)
                .color(Color.LTGRAY)
                .sizeDp(ICON_SIZE);
    }

    private Drawable getIconFontDrawable(Context context, IIcon icon, int color){
        return new IconicsDrawable(context)
                .icon(icon)
                .color(color)
                .sizeDp(ICON_SIZE);
    }

    private Drawable getIconFontDrawable(Context context, IIcon icon, int color, int size){
        return new IconicsDrawable(context)
                .icon(icon)
                .color(color)
                .sizeDp(size);
    }

    /**
     * Returns early when the button is not yet bound, because wrapper callbacks can arrive before
     * onCreateView has run.
     */
    private void setPauseImage(Context context) {
        if (imgPlayPause == null) return;
        imgPlayPause.setImageDrawable(getIconFontDrawable(context, FontAwesome.Icon.faw_pause));
    }

    private void setPlayImage(Context context) {
        if (imgPlayPause == null) return;
        imgPlayPause.setImageDrawable(getIconFontDrawable(context, FontAwesome.Icon.faw_play));
    }

    /**
     * Reads the duration from the wrapper and writes it as mm:ss. Any exception from getDuration
     * is printed and leaves the duration at 0, which gives an empty label. Example: 245000 ms is 4
     * minutes and 245 − 240 = 5 seconds, so "04:05". Minutes do not roll into hours, so 3900000 ms
     * shows "65:00".
     */
    private void setTotalTime() {
        if (tvTotalTime == null) return;
        StringBuilder stringBuilder = new StringBuilder();
        mTotalDuration = 0l;
        if (mAudioWrapper != null) {
            try {
                mTotalDuration = mAudioWrapper.getDuration();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reading failures above are swallowed, but a negative result still throws.
        if (mTotalDuration < 0) {
            throw new IllegalArgumentException(ERROR_PLAYTIME_TOTAL_NEGATIVE);
        }
        // A zero duration leaves the builder empty, so the label is cleared rather than showing
        // "00:00".
        if (mTotalDuration != 0) {
            stringBuilder.append(String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(mTotalDuration),
                    TimeUnit.MILLISECONDS.toSeconds(mTotalDuration) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mTotalDuration))));
        }
        tvTotalTime.setText(stringBuilder);
    }

    /**
     * Animates the progress bar to the target over SMOOTH_TIME with a decelerating curve;
     * ObjectAnimator drives it through setProgress.
     */
    private void smoothProgressBar(int position){
        ObjectAnimator animator = ObjectAnimator.ofInt (mProgressBar, "progress", position);
        animator.setDuration(SMOOTH_TIME);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * Same animation as smoothProgressBar, applied to the seek bar.
     */
    private void smoothScrollSeekbar(final int position){
        ObjectAnimator animator = ObjectAnimator.ofInt (mSeekBar, "progress", position);
        animator.setDuration(SMOOTH_TIME);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * Formats the position as mm:ss and, when the duration is known, turns it into thousandths for
     * both bars. Example: 95500 ms of 191000 shows "01:35", and 95500 / 191000 × 1000 gives
     * progress 500.
     */
    private void updateRuntime(int curMillis) {
        if (tvCurrentTime == null) return;
        if (curMillis < 0) {
            throw new IllegalArgumentException(ERROR_PLAYTIME_CURRENT_NEGATIVE);
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(curMillis),
                TimeUnit.MILLISECONDS.toSeconds(curMillis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(curMillis))));

        tvCurrentTime.setText(stringBuilder);
        if (mTotalDuration > 0) {
            // progress is expressed in thousandths of the total duration
            int indexSeek = (int)(1.0 * curMillis / mTotalDuration * 1000.0);
            mProgressBar.setProgress(indexSeek);
            mSeekBar.setProgress(indexSeek);
        }


    }

    /**
     * On every layout pass, pushes the progress bar and control row down by half the seek bar's
     * measured height and reports that offset to the host. The listener is never removed, so the
     * guard below is what stops the requestLayout calls from looping.
     */
    public void changeSize(){
        ViewTreeObserver vto = mSeekBar.getViewTreeObserver();

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = mSeekBar.getMeasuredHeight();
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mProgressBar.getLayoutParams();
                // Offsets already in place: laying out again would call this again without end.
                if (mlp.topMargin == height / 2) return;
                mlp.topMargin = height/2;
                mProgressBar.requestLayout();
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mLinearLayout.getLayoutParams();
                params.topMargin = height / 2;
                mLinearLayout.requestLayout();
                // getActivity is null once the fragment is detached. The cast requires the host to
                // be OpenFileActivity.
                FragmentActivity activity = getActivity();
                if (activity != null){
                    ((OpenFileActivity)activity).changeHeight(height/2);
                }
            }
        });
    }


    /**
     * A newly opened file changes the duration, title and position, so all views are refreshed.
     */
    @Override
    public void onAudioFileOpen(FileListEntry file) {
        setFileInfo();
    }

    @Override
    public void onAudioPlay(FileListEntry file) {
        setPauseImage(getContext());
    }

    @Override
    public void onAudioStop(FileListEntry file) {

    }

    /**
     * Ticks are ignored during a drag so the label keeps showing the dragged position.
     */
    @Override
    public void onAudioPlayTimeChanged(FileListEntry file, long time) {
        if (!manualSeek) {
            updateRuntime((int) time);
        }
    }

    /**
     * A seek made elsewhere is also ignored while the user is dragging.
     */
    @Override
    public void onAudioSeeked(FileListEntry file, long time) {
        if (!manualSeek) {
            updateRuntime((int) time);
        }
    }

    @Override
    public void onAudioPause(FileListEntry file) {
        setPlayImage(getContext());
    }

    @Override
    public void onAudioFileChange(FileListEntry oldFile, FileListEntry newFile) {
        setFileInfo();
    }

    /**
     * Ignores its argument and reads the wrapper's current loop mode. MULTIPLE and SINGLE get
     * distinct icons in the highlight color; any other mode gets the plain loop icon in the text
     * color.
     */
    @Override
    public void onAudioLoopChange(AudioWrapper.Loop loop) {
        switch (mAudioWrapper.getLoop()) {
            case MULTIPLE: {
                imgLoop.setImageDrawable(getIconFontDrawable(
                        getContext(),
                        AntonIcons.Icon.as_loop_all,
                        ContextCompat.getColor(getContext(), R.color.play_progress_end),
                        ICON_SIZE_LOOP
                ));
                break;
            }

            case SINGLE: {
                imgLoop.setImageDrawable(getIconFontDrawable(
                        getContext(),
                        AntonIcons.Icon.as_loop_one,
                        ContextCompat.getColor(getContext(), R.color.play_progress_end),
                        ICON_SIZE_LOOP
                ));
                break;
            }

            default: {
                imgLoop.setImageDrawable(getIconFontDrawable(
                        getContext(),
                        AntonIcons.Icon.as_loop,
                        ContextCompat.getColor(getContext(), R.color.play_text),
                        ICON_SIZE_LOOP
                ));
                break;
            }
        }
    }

    /**
     * Completion resets the label to "00:00", both bars to 0 when the duration is known, and the
     * button to play.
     */
    @Override
    public void onAudioPlayCompletion(NativePlayer file) {
        updateRuntime(0);
        setPlayImage(getContext());
    }

    /**
     * One shuffle icon, tinted with the highlight color when on and the text color when off.
     */
    @Override
    public void onAudioShuffleChange(boolean shuffle) {
        imgShuffle.setImageDrawable(getIconFontDrawable(
                getContext(),
                AntonIcons.Icon.as_shuffle,
                ContextCompat.getColor(getContext(), (shuffle ? R.color.play_progress_end : R.color.play_text)),
                ICON_SIZE_SHOOFLE
        ));
    }

    @Override
    public void onPositionChange() {

    }

    /**
     * Dispatches on the id of the clicked view; every button is registered with this one listener
     * in onCreateView.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibnPlayerPrevious: {
                mAudioWrapper.playPrevious(true);
                break;
            }

            case R.id.ibnPlayerNext: {
                mAudioWrapper.playNext(true);
                break;
            }

            // A paused track resumes and a playing one pauses. Otherwise (stopped or never loaded)
            // the current file name is initialised again, and play starts only if init reports
            // success.
            case R.id.ibnPlayerPause: {
                if (mAudioWrapper.isPaused()) {
                    mAudioWrapper.play();
                } else if (mAudioWrapper.isPlaying()) {
                    mAudioWrapper.pause();
                } else {
                    if (mAudioWrapper.init(mAudioWrapper.getFileName()))
                        mAudioWrapper.play();
                }
                break;
            }

            case R.id.ibnPlayerStop: {
                mAudioWrapper.stop();
                break;
            }

            // Cycles NONE → MULTIPLE → SINGLE → NONE; any other mode falls back to NONE.
            case R.id.ibnPlayerLoop: {
                AudioWrapper.Loop loop;
                switch (mAudioWrapper.getLoop()) {
                    case NONE: {
                        loop = AudioWrapper.Loop.MULTIPLE;
                        break;
                    }

                    case MULTIPLE: {
                        loop = AudioWrapper.Loop.SINGLE;
                        break;
                    }

                    default: {
                        loop = AudioWrapper.Loop.NONE;
                        break;
                    }
                }
                // The choice is saved to settings before it is applied to the wrapper.
                SettingsActivity.setPlayLoop(getContext(), loop);
                mAudioWrapper.setLoop(loop);
                break;
            }

            case R.id.ibnPlayerShuffle: {
                // Flips the wrapper's shuffle state, saves it and applies it, in that order.
                boolean shuffle = !mAudioWrapper.isShuffle();
                SettingsActivity.setPlayShuffleEnabled(getContext(), shuffle);
                mAudioWrapper.setShuffle(shuffle);
                break;
            }
            // Last case, so the missing break has no effect.
            case R.id.player_main_layout:
                if (listener != null){
                    listener.onFrameClick();
                }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.player_fragment, container, false);

        // Sends flings on the fragment's root view to the listener as swipe codes.
        final GestureDetector gesture = new GestureDetector(getActivity(),new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on the down event makes the detector keep receiving the gesture;
                // without it onFling would never fire.
                return true;
            }


            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                Log.i(TAG, "onFling has been called!");

                float OffPath_X = Math.abs(e1.getX() - e2.getX());
                float OffPath_Y = Math.abs(e1.getY() - e2.getY());
                float lastVelocity_X = Math.abs(velocityX);
                float lastVelocity_Y = Math.abs(velocityY);


                boolean result = false;

                // The horizontal test runs first, so a diagonal fling that passes both tests
                // counts as left or right. Example: a fling from x=400 to x=250 at 800 px/s
                // travels 150 > 100, so it is SWIPE_LEFT.
                if (lastVelocity_X > swipe_Min_Velocity && OffPath_X > swipe_Min_Distance) {
                    if (e1.getX() > e2.getX()) { // right to left
                        if (listener != null){
                            listener.onSwipe(SWIPE_LEFT);
                        }
                        Log.i(TAG, "Right to Left");
                    } else {
                        //left to right
                        if (listener != null){
                            listener.onSwipe(SWIPE_RIGHT);
                        }
                        Log.i(TAG, "Left to Right");
                    }

                    result = true;


                } else  if (lastVelocity_Y > swipe_Min_Velocity && OffPath_Y > swipe_Min_Distance) {
                    if (e1.getY() > e2.getY()){ // bottom to top
                        if (listener != null){
                            listener.onSwipe(SWIPE_UP);
                        }
                        Log.i(TAG, "Bottom to Top");
                    }else{
                        // top to bottom
                        if (listener != null){
                            listener.onSwipe(SWIPE_DOWN);
                        }
                        Log.i(TAG, "Top to Bottom");
                    }

                    result = true;

                }



                return result;
            }

        });



        // Gives every touch on the root view to the detector and reports whether it used the
        // event.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gesture.onTouchEvent(event);
            }
        });



        tvCurrentTime = (TextView) v.findViewById(R.id.tvPlayerCurTime);
        tvTotalTime = (TextView) v.findViewById(R.id.tvPlayerTotalTime);


        mProgressBar = (ProgressBar) v.findViewById(R.id.pbPlayerProgress);
        mLinearLayout = (LinearLayout) v.findViewById(R.id.playerLayout);
        mSeekBar = (SeekBar) v.findViewById(R.id.sbPlayerProgress);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only user drags are handled; progress set by updateRuntime is skipped.
                    // Progress in thousandths becomes a percentage and then milliseconds: 500
                    // gives 50.0, and 50% of 200000 ms is 100000 ms. Helper.formatPlayerTime is
                    // given whole seconds.
                    float progressdouble = ((float) progress) / 10;
                    long progressreal = (long) ((mTotalDuration * progressdouble) / 100);
                    String strtemp = Helper.formatPlayerTime(progressreal / 1000);
                    tvCurrentTime.setText(strtemp);
                    if (mTotalDuration > 0) {
                        // Converts back to thousandths so the thin bar follows the thumb during
                        // the drag.
                        mProgressBar.setProgress((int)(progressreal*1000/mTotalDuration));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                // Stops playback ticks from moving the bars or label until the drag ends.
                manualSeek = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progressRatio = seekBar.getProgress();
                // Seek target in milliseconds, computed in long arithmetic: progress 500 with a
                // 200000 ms track seeks to 500 × 200000 / 1000 = 100000. manualSeek is cleared
                // only after the seek is issued.
                mAudioWrapper.seek(progressRatio * mTotalDuration / 1000L);
                manualSeek = false;

            }
        });
        // Binds each button and gives it its icon. Loop and shuffle icons are drawn later by
        // setFileInfo from the wrapper's state.
        imgPlayPause = (ImageButton) v.findViewById(R.id.ibnPlayerPause);
        Context context = getContext();
        setPlayImage(context);
        imgPlayPause.setOnClickListener(this);
        imgStop = (ImageButton) v.findViewById(R.id.ibnPlayerStop);
        imgStop.setOnClickListener(this);
        imgStop.setImageDrawable(getIconFontDrawable(context, FontAwesome.Icon.faw_stop));
        imgPrev = (ImageButton) v.findViewById(R.id.ibnPlayerPrevious);
        imgPrev.setOnClickListener(this);
        imgPrev.setImageDrawable(getIconFontDrawable(context, MaterialDesignIconic.Icon.gmi_skip_previous));
        imgNext = (ImageButton) v.findViewById(R.id.ibnPlayerNext);
        imgNext.setOnClickListener(this);
        imgNext.setImageDrawable(getIconFontDrawable(context, MaterialDesignIconic.Icon.gmi_skip_next));
        imgLoop = (ImageButton) v.findViewById(R.id.ibnPlayerLoop);
        imgLoop.setOnClickListener(this);
        imgShuffle = (ImageButton) v.findViewById(R.id.ibnPlayerShuffle);
        imgShuffle.setOnClickListener(this);
        tvSongName = (TextView) v.findViewById(R.id.tvPlayerSongName);
        tvArtistName = (TextView) v.findViewById(R.id.tvPlayerArtist);
        // A TextView only runs a marquee while it is selected.
        tvSongName.setSelected(true);
        // Registers as a listener only after every view is bound, so the callbacks find their
        // views set.
        mAudioWrapper = AudioWrapper.getInstance();
        mAudioWrapper.addAudioWrapperListener(this);
        setFileInfo();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters here to match the registration in onCreateView, so a recreated view does not
        // add a second listener.
        mAudioWrapper.removeAudioWrapperListener(this);
    }

    /**
     * Title comes from the metadata and falls back to the file name when the metadata has no title
     * or is missing. The artist is cleared when unknown. The extension-stripping branch runs only
     * if name is still null.
     */
    public void setAudioInfo() {
        FragmentActivity activity = getActivity();
        FileListEntry file = mAudioWrapper.getCurrentFile();
        if ((activity == null) || (file == null)) {
            return;
        }
        String name = null;
        String artistName = null;
        if (file.getMetadata() != null){
            Metadata info = file.getMetadata();
            name = info.getTitle();
            artistName = info.getArtist();
            Log.i(TAG, "show in player title = "+name + " artist = " + artistName);
            if (name.isEmpty())
                name = file.getName();
        }else{
            name = file.getName();
        }
        if(artistName != null){
            tvArtistName.setText(artistName);
        }else {
            tvArtistName.setText("");
        }
        if (name != null) {
            tvSongName.setText(name);
        } else {
            tvSongName.setText(FilenameUtils.removeExtension(file.getName()));
        }
    }

    /**
     * Returns early while the fragment has no context. Total time is set before updateRuntime so
     * the bars are scaled with the current duration.
     */
    public void setFileInfo() {
        Context context = getContext();
        if (context == null){
            Log.i(TAG, "setFileInfo: Context == null");
            return;
        }
        setTotalTime();
        setAudioInfo();
        updateRuntime((int) mAudioWrapper.getCurrentTime());
        onAudioLoopChange(mAudioWrapper.getLoop());
        onAudioShuffleChange(mAudioWrapper.isShuffle());
        // Shows the play icon unless the wrapper is playing and not paused.
        if (!mAudioWrapper.isPlaying() || mAudioWrapper.isPaused()) {
            setPlayImage(context);
        } else {
            setPauseImage(context);
        }
    }

    /**
     * Replaces any earlier listener; passing null turns off swipe and frame-click reports.
     */
    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }
}

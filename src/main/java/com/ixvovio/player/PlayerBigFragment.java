/*
 * Full-screen audio player view built on the shared AudioWrapper singleton: onCreateView registers
 * the fragment as its listener and onDestroyView unregisters it, and between those calls playback
 * events redraw the title, tags, album art, times, seek bar and loop/shuffle icons. Button clicks
 * are passed straight to the wrapper, and loop and shuffle changes are first saved through
 * SettingsActivity. Seek bar progress is counted in thousandths of the total duration. The
 * manualSeek flag blocks playback time updates while the user drags the thumb. setFileInfo does a
 * full refresh, and it first runs once the album cover has been laid out.
 */
package com.ixvovio.player;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.ionicons_typeface_library.Ionicons;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;
import com.ixvovio.R;
import com.ixvovio.helper.Helper;
import com.ixvovio.metadata.Metadata;
import com.ixvovio.openfile.FMHelper;
import com.ixvovio.openfile.SettingsActivity;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.ui.AntonIcons;
import com.ixvovio.utils.BlurBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Fragment which displays audio playing controls and title
 */
public class PlayerBigFragment extends Fragment implements
        View.OnClickListener,
        AudioWrapper.AudioWrapperListener {
    /**
     * Log tag, taken from the runtime class name.
     */
    String TAG = getClass().getSimpleName();

    ImageView ivAlbumCover;
    ImageView mBluredImage;
    TextView tvSongTitle;
    TextView tvAlbumName;
    TextView tvArtistName;
    TextView tvFileName;
    TextView tvDescription;
    TextView tvFileListPos;

    TextView tvCurrentTime;
    TextView tvTotalTime;
    SeekBar mSeekBar;

    ImageButton imgPlayPause;
    ImageButton imgStop;
    ImageButton imgPrev;
    ImageButton imgNext;
    ImageButton imgBackward;
    ImageButton imgForward;
    ImageButton imgLoop;
    ImageButton imgShuffle;

    private PowerManager.WakeLock wakeLock = null;


    private ArrayList<HashMap<String, String>> mp3List = new ArrayList<>();


    /**
     * Icon sizes in dp, passed to IconicsDrawable.sizeDp.
     */
    private static final int ICON_SIZE = 20;
    private static final int FW_ICON_SIZE = 30;
    private static final int STOP_ICON_SIZE = 14;
    private static final int PLAY_ICON_SIZE = 24;


    /**
     * Shared player instance, assigned in onCreateView; it stays null until then.
     */
    AudioWrapper mAudioWrapper;

    /**
     * Total length in milliseconds, written only by setTotalTime. It is 0 when no wrapper exists
     * or getDuration failed, and both updateRuntime and the seek handler divide or scale by it.
     */
    long mTotalDuration;
    /**
     * True from onStartTrackingTouch until onStopTrackingTouch, so wrapper time events do not move
     * the thumb while the user holds it.
     */
    boolean manualSeek;


    /**
     * Icon in the play_button color at the default ICON_SIZE.
     */
    private Drawable getIconFontDrawable(Context context, IIcon icon) {
        return new IconicsDrawable(context)
                .icon(icon)
                .color(ContextCompat.getColor(context, R.color.play_button))
                .sizeDp(ICON_SIZE);
    }

    /**
     * Same play_button color, with a caller-chosen dp size.
     */
    private Drawable getIconFontDrawable(Context context, IIcon icon, int size) {
        return new IconicsDrawable(context)
                .icon(icon)
                .color(ContextCompat.getColor(context, R.color.play_button))
                .sizeDp(size);
    }


    /**
     * Here color is an already resolved ARGB int, not a resource id, so callers resolve it with
     * ContextCompat.getColor.
     */
    private Drawable getIconFontDrawable(Context context, IIcon icon, int color, int size) {
        return new IconicsDrawable(context)
                .icon(icon)
                .color(color)
                .sizeDp(size);
    }


    // Show play image
    private void setPlayImage(Context context) {
        // Guard, because listener callbacks can call this before onCreateView has assigned the
        // button.
        if (imgPlayPause != null) {
            imgPlayPause.setImageDrawable(getIconFontDrawable(context, Ionicons.Icon.ion_play, PLAY_ICON_SIZE));
        }
    }

    // Show pause image
    private void setPauseImage(Context context) {
        if (imgPlayPause != null) {
            imgPlayPause.setImageDrawable(getIconFontDrawable(context, Ionicons.Icon.ion_pause, PLAY_ICON_SIZE));
        }
    }


    private static final String ERROR_PLAYTIME_TOTAL_NEGATIVE = "Total playback time cannot be negative";

    private void setTotalTime() {
        // Nothing to fill before the view exists.
        if (tvTotalTime == null) {
            return;
        }

        StringBuilder buf = new StringBuilder();

        // Reset first, so a failing getDuration leaves 0 rather than the previous file's length.
        mTotalDuration = 0L;
        if (mAudioWrapper != null) {
            try {
                mTotalDuration = mAudioWrapper.getDuration();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A negative duration throws out of this method into its callers, onPositionChange and
        // setFileInfo.
        if(mTotalDuration < 0) {
            throw new IllegalArgumentException(ERROR_PLAYTIME_TOTAL_NEGATIVE);
        }


        // Minutes are not wrapped into hours. For example, 185000 ms gives 3 minutes and 185 - 180
        // = 5 seconds, so "03:05", and 3723000 ms gives "62:03". A zero duration leaves the buffer
        // empty, which clears the text.
        if(mTotalDuration != 0) {
            buf.append(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(mTotalDuration), TimeUnit.MILLISECONDS.toSeconds(mTotalDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mTotalDuration))));
        }

        tvTotalTime.setText(buf);
    }


    private static final String ERROR_PLAYTIME_CURRENT_NEGATIVE = "Current playback time cannot be negative";

    // Update running time and seek bar in player
    private void updateRuntime(int millis) {
        if (tvCurrentTime == null) {
            return;
        }
        // Negative input throws, but only once the view exists, since the null check runs first.
        if (millis < 0) {
            throw new IllegalArgumentException(ERROR_PLAYTIME_CURRENT_NEGATIVE);
        }

        StringBuilder buf = new StringBuilder();

        // Same mm:ss split as setTotalTime, so 65000 ms shows "01:05".
        buf.append(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis), TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))));
        tvCurrentTime.setText(buf);

        // Skipped while the total is unknown to avoid dividing by zero. For example, 30000 of
        // 120000 ms gives 0.25 * 1000 = progress 250.
        if (mTotalDuration > 0) {
            int progress = (int) (1.0 * millis / mTotalDuration * 1000.0);
            mSeekBar.setProgress(progress);
        }
    }


    private void smoothScrollSeekbar(int progress) {
        ObjectAnimator animation = ObjectAnimator.ofInt(mSeekBar, "progress", progress);
        animation.setDuration(200);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }


    // Handle clicks on player controls
    @Override
    public void onClick(View v) {
        // Dispatches by the clicked button's id, and unknown ids do nothing.
        switch(v.getId()) {
            case R.id.ibnPlayerBigNext:
                mAudioWrapper.playNext(true);
                break;
            case R.id.ibnPlayerBigPrevious:
                mAudioWrapper.playPrevious(true);
                break;
            // A single button toggles playback. If paused it resumes. If not playing at all, it
            // re-inits with the wrapper's current file name and plays only when init returns true.
            // Otherwise it pauses.
            case R.id.ibnPlayerBigPause:
                if(mAudioWrapper.isPaused()) {
                    mAudioWrapper.play();
                    break;
                } else if(!mAudioWrapper.isPlaying()) {
                    if(mAudioWrapper.init(mAudioWrapper.getFileName())) {    // Initialize audio file player
                        mAudioWrapper.play();
                    }
                    break;
                }
                mAudioWrapper.pause();
                break;
            case R.id.ibnPlayerBigStop:
                mAudioWrapper.stop();
                break;
            case R.id.ibnPlayerBigForward:
                mAudioWrapper.forward();
                break;
            case R.id.ibnPlayerBigRewind:
                mAudioWrapper.rewind();
                break;
            // Cycles NONE to MULTIPLE to SINGLE and back to NONE. The choice is saved in settings
            // before it is applied to the wrapper.
            case R.id.ibnPlayerBigLoop:
                AudioWrapper.Loop newLoop = AudioWrapper.Loop.NONE;
                switch (mAudioWrapper.getLoop()) {
                    case NONE:
                        newLoop = AudioWrapper.Loop.MULTIPLE;
                        break;
                    case MULTIPLE:
                        newLoop = AudioWrapper.Loop.SINGLE;
                        break;
                    case SINGLE:
                        newLoop = AudioWrapper.Loop.NONE;
                }
                SettingsActivity.setPlayLoop(getContext(), newLoop);
                mAudioWrapper.setLoop(newLoop);

                break;
            case R.id.ibnPlayerBigShuffle:
                // Inverts the current shuffle state, saves it, then applies it.
                boolean curState = mAudioWrapper.isShuffle();
                SettingsActivity.setPlayShuffleEnabled(getContext(), !curState);
                mAudioWrapper.setShuffle(!curState);

                break;
            default:
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.player_big_fragment, container, false);

        // Registered before any view is looked up, which is why the image helpers check for null.
        mAudioWrapper = AudioWrapper.getInstance();
        mAudioWrapper.addAudioWrapperListener(this);

        manualSeek = false;

        mSeekBar = rootView.findViewById(R.id.sbPlayerBigProgress);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    // progress / 10 is a percentage, times the total / 100 gives ms, and / 1000
                    // gives the seconds passed to formatPlayerTime. For example, a 200000 ms total
                    // at progress 250 gives 25%, 50000 ms, and 50 s. The player itself only moves
                    // when the drag ends.
                    String time = Helper.formatPlayerTime((long) (mTotalDuration * (progress / 10f) / 100) / 1000);
                    tvCurrentTime.setText(time);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                manualSeek = true;
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // Converts thousandths back to ms in long arithmetic, because mTotalDuration is
                // long: 250 * 200000 / 1000 = 50000 ms.
                mAudioWrapper.seek(progress * mTotalDuration / 1000 );

                // Cleared after the seek so wrapper time events drive the bar again.
                manualSeek = false;
            }
        });
        tvCurrentTime = rootView.findViewById(R.id.tvPlayerBigCurrentTime);
        tvTotalTime = rootView.findViewById(R.id.tvPlayerBigTotalTime);

        ivAlbumCover = rootView.findViewById(R.id.pl_big_albumcover);
        // Runs setFileInfo once the cover has a layout, so setAudioInfo gets non-zero measured
        // sizes for the album art bitmap. The listener then removes itself, because later layouts
        // would otherwise repeat the full refresh.
        ivAlbumCover.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        setFileInfo();

                        Helper.removeOnGlobalLayoutListener(ivAlbumCover, this);
                    }
                });
        mBluredImage = rootView.findViewById(R.id.pl_big_albumcover_blur);
        tvSongTitle = rootView.findViewById(R.id.pl_big_songtitle);
        // Selection is needed for the marquee to scroll long titles.
        tvSongTitle.setSelected(true);      // Enable text marquee
        tvAlbumName = rootView.findViewById(R.id.pl_big_albumname);
        tvArtistName = rootView.findViewById(R.id.pl_big_artistname);
        tvDescription = rootView.findViewById(R.id.pl_big_description);
        tvFileName = rootView.findViewById(R.id.pl_big_filename);
        tvFileName.setSelected(true);
        tvFileListPos = rootView.findViewById(R.id.tvPlayerBigPlayPos);

        imgPlayPause = rootView.findViewById(R.id.ibnPlayerBigPause);
        Context context = getContext();
        setPlayImage(context);
        imgPlayPause.setOnClickListener(this);
        imgStop = rootView.findViewById(R.id.ibnPlayerBigStop);
        imgStop.setImageDrawable(getIconFontDrawable(context, FontAwesome.Icon.faw_stop, STOP_ICON_SIZE));
        imgStop.setOnClickListener(this);
        imgPrev = rootView.findViewById(R.id.ibnPlayerBigPrevious);
        imgPrev.setImageDrawable(getIconFontDrawable(context, MaterialDesignIconic.Icon.gmi_skip_previous));
        imgPrev.setOnClickListener(this);
        imgNext = rootView.findViewById(R.id.ibnPlayerBigNext);
        imgNext.setImageDrawable(getIconFontDrawable(context, MaterialDesignIconic.Icon.gmi_skip_next));
        imgNext.setOnClickListener(this);
        imgForward = rootView.findViewById(R.id.ibnPlayerBigForward);
        imgForward.setImageDrawable(getIconFontDrawable(context, MaterialDesignIconic.Icon.gmi_fast_forward, FW_ICON_SIZE));
        imgForward.setOnClickListener(this);
        imgBackward = rootView.findViewById(R.id.ibnPlayerBigRewind);
        imgBackward.setImageDrawable(getIconFontDrawable(context, MaterialDesignIconic.Icon.gmi_fast_rewind, FW_ICON_SIZE));
        imgBackward.setOnClickListener(this);

        // No drawable is set here; onAudioLoopChange, called from setFileInfo, supplies it.
        imgLoop = rootView.findViewById(R.id.ibnPlayerBigLoop);
        imgLoop.setOnClickListener(this);

        imgShuffle = rootView.findViewById(R.id.ibnPlayerBigShuffle);
        imgShuffle.setOnClickListener(this);

        // Starts uncolored in play_text, and setFileInfo recolors it from the wrapper's real
        // state.
        imgShuffle.setImageDrawable(getIconFontDrawable(context, AntonIcons.Icon.as_shuffle, ContextCompat.getColor(context, R.color.play_text), ICON_SIZE_SHOOFLE));
        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops callbacks from reaching views that have been destroyed.
        mAudioWrapper.removeAudioWrapperListener(this);     // Stop receiving audio events
    }

    @Override
    public void onPositionChange() {
        setTotalTime();
        setAudioInfo();
    }

    @Override
    public void onAudioFileOpen(FileListEntry f) {
        setFileInfo();
    }

    @Override
    public void onAudioPlay(FileListEntry f) {
        // While playing, the toggle button offers pause.
        setPauseImage(getContext());
    }

    @Override
    public void onAudioPause(FileListEntry f) {
        setPlayImage(getContext());
    }

    @Override
    public void onAudioStop(FileListEntry f) {

    }

    @Override
    public void onAudioPlayCompletion(NativePlayer curAudioPlayer) {
        // Resets the shown time to 00:00 and the bar to 0 (when the total is known), then offers
        // play again.
        updateRuntime(0);
        setPlayImage(getContext());
    }

    @Override
    public void onAudioFileChange(FileListEntry previousFile, FileListEntry newFile) {
        setFileInfo();
    }

    @Override
    public void onAudioPlayTimeChanged(FileListEntry f, long millis) {
        // Dropped during a drag so the thumb is not pulled back to the playback position.
        if(!manualSeek) {
            updateRuntime((int) millis);
        }
    }

    @Override
    public void onAudioSeeked(FileListEntry f, long millis) {
        // Same drag rule as onAudioPlayTimeChanged.
        if(!manualSeek) {
            updateRuntime((int) millis);
        }
    }

    @Override
    public void onAudioLoopChange(AudioWrapper.Loop loop) {
        // Reads the loop from the wrapper rather than the argument. NONE falls through to default
        // and gets the plain loop icon in play_text. MULTIPLE and SINGLE get their own icons in
        // the play_progress_end highlight color.
        switch (mAudioWrapper.getLoop()) {
            default:
                imgLoop.setImageDrawable(getIconFontDrawable(getContext(), AntonIcons.Icon.as_loop, ContextCompat.getColor(getContext(), R.color.play_text), ICON_SIZE_LOOP));
                break;
            case MULTIPLE:
                imgLoop.setImageDrawable(getIconFontDrawable(getContext(), AntonIcons.Icon.as_loop_all, ContextCompat.getColor(getContext(), R.color.play_progress_end), ICON_SIZE_LOOP));
                break;
            case SINGLE:
                imgLoop.setImageDrawable(getIconFontDrawable(getContext(), AntonIcons.Icon.as_loop_one, ContextCompat.getColor(getContext(), R.color.play_progress_end), ICON_SIZE_LOOP));
                break;
        }

    }

    @Override
    public void onAudioShuffleChange(boolean newShuffleState) {
        // The shape never changes; only the color shows whether shuffle is on.
        imgShuffle.setImageDrawable(getIconFontDrawable(getContext(), AntonIcons.Icon.as_shuffle, ContextCompat.getColor(getContext(), newShuffleState ? R.color.play_progress_end : R.color.play_text), ICON_SIZE_SHOOFLE));
    }

    /**
     * dp sizes for the shuffle and loop icons, which override the shared ICON_SIZE.
     */
    public final static int ICON_SIZE_SHOOFLE = 25;
    public final static int ICON_SIZE_LOOP = 29;



    public void setAudioInfo() {
        // Returns early when detached, when the play count is -1, or when there is no current
        // file, which leaves the previous contents on screen.
        if (getActivity() == null || mAudioWrapper.getFilePlayCount() == -1 || mAudioWrapper.getCurrentFile() == null) {
            return;
        }
        FileListEntry curFile = mAudioWrapper.getCurrentFile();
        Metadata metadata = curFile.getMetadata();

        if (metadata != null && metadata.getAlbumArt() != null) {
            // Measured sizes are 0 before layout, which is why the first call waits for the global
            // layout listener.
            int albumArtWidth = ivAlbumCover.getMeasuredWidth();
            int albumArtHeight = ivAlbumCover.getMeasuredHeight();
            ivAlbumCover.setImageBitmap(metadata.getAlbumArtFullBitmap(albumArtWidth, albumArtHeight));

            if (mBluredImage != null) {
                // A second bitmap is requested at the same size, and the blurred copy is built
                // from it, so the sharp cover is not passed to BlurBuilder.
                Bitmap bitmap = metadata.getAlbumArtFullBitmap(albumArtWidth, albumArtHeight);
                Bitmap b = BlurBuilder.blur(getContext(), bitmap);
                mBluredImage.setImageBitmap(b);
                mBluredImage.setVisibility(View.VISIBLE);
            }
        } else {    // No album art found, set default
            Log.i(TAG, "setAudioInfo: albumArt = null");
            // Without art, a gray file icon replaces the cover and the blurred background is
            // hidden.
            ivAlbumCover.setImageDrawable(new IconicsDrawable(getContext()).icon(AntonIcons.Icon.as_audio_file).color(Color.LTGRAY ));
            if (mBluredImage != null) {
                mBluredImage.setVisibility(View.INVISIBLE);
            }
        }
        // Missing tags clear their fields so the previous file's text does not remain.
        if (metadata != null && metadata.getArtist() != null) {
            tvArtistName.setText(metadata.getArtist());
        } else {
            tvArtistName.setText("");
        }
        if (metadata != null && metadata.getAlbum() != null) {
            tvAlbumName.setText(metadata.getAlbum());
        } else {
            tvAlbumName.setText("");
        }
        if (metadata != null && metadata.getTitle() != null) {
            tvSongTitle.setText(metadata.getTitle());
        } else {
            tvSongTitle.setText("");
        }
        tvFileName.setText(curFile.getName());
        // The final false argument is passed as-is to FMHelper.
        String desc = FMHelper.getFileDescriptionString(getContext(), curFile, false);
        tvDescription.setText(desc);

        {
            // Shown as the current number, then " / ", then the count, such as "3 / 12".
            tvFileListPos.setText(mAudioWrapper.getCurFilePlayNumberString() + " / " + mAudioWrapper.getFilePlayCount());
        }
    }

    public void setFileInfo() {
        // Returns when the fragment has no context, since every drawable below needs one.
        Context context = getContext();
        if (context == null) {
            Log.i(TAG, "setFileInfo: Context == null");
            return;
        }

        // setTotalTime runs before updateRuntime, so the bar's progress divides by the new file's
        // length, not the old one.
        setTotalTime();
        setAudioInfo();

        updateRuntime((int) mAudioWrapper.getCurrentTime());

        // Calls the listener methods directly so the icons match the wrapper's state even when no
        // change event fired.
        onAudioLoopChange(mAudioWrapper.getLoop());
        onAudioShuffleChange(mAudioWrapper.isShuffle());

        // Shows pause only when the wrapper reports playing and not paused; every other state
        // shows play.
        if (mAudioWrapper.isPlaying() && !mAudioWrapper.isPaused()) {
            setPauseImage(context);
        } else {
            setPlayImage(context);
        }
    }

}

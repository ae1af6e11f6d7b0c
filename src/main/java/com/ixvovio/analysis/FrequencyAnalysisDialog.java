/*
 * Shows the spectrum of a chosen stretch of the open sound file in a full-screen dialog. A
 * waveform ruler on top lets the user move the start and end markers and zoom, and a FrequencyView
 * below plots the spectrum for the chosen channel, window size and window function. Marker moves
 * are clamped so the selection spans at least one transform window and at most MAX_LEN file
 * frames, then go to updateDisplay, which draws short segments at once and hands long ones to the
 * Updater background task. Selection, zoom and settings live in fields that onCreateDialog
 * restores from saved state or arguments and that transferDataToWindow pushes into the widgets on
 * a delayed post. On OK the settings go back to preferences and the host activity gets the final
 * view parameters.
 */
package com.ixvovio.analysis;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.ixvovio.App;
import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.helper.BundleContainer;
import com.ixvovio.helper.Helper;
import com.ixvovio.settings.EditorPreferenceActivity;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.SoundViewParams;
import com.ixvovio.ui.FrequencyView;
import com.ixvovio.ui.ImageButtonWithInactive;
import com.ixvovio.ui.WavViewAndRuler;

import java.util.ArrayList;
import java.util.Collections;

public class FrequencyAnalysisDialog extends DialogFragment implements DialogInterface.OnClickListener,
        View.OnClickListener, WavViewAndRuler.WavAndRulerListener, CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemSelectedListener {

    // максимальная длина сегмента для синхронного обновления
    public static final int MAX_SYNC_UPD_LEN = 24576;

    /**
     * The zoom buttons show an active or inactive state, which invalidateOptionsMenu sets from the
     * ruler's zoom limits.
     */
    private ImageButtonWithInactive ibnZoomIn, ibnZoomOut;
    private ImageButton ibnRefresh, ibnPreferences;
    private CheckBox cbGrid, cbMenu, cbLogAxis;
    private TextView tvStartPos, tvEndPos;
    private LinearLayout llSettingsMenu;
    private Spinner spChannel, spWindowSize, spWindowFunction;
    /**
     * Holds one entry per file channel, plus two extra entries for the average and the sum when
     * the file has more than one channel.
     */
    private String[] mChannelsNames;
    private WavViewAndRuler mWavViewAndRuler;
    private FrequencyView mFreqView;
    private SoundFile mSoundFile;
    private Activity mActivity;
    /**
     * Holds a real channel index (0 and up) or a negative code for the extra entries: -1 is the
     * first extra spinner entry and -2 the second, as mapped in onItemSelected and
     * transferDataToWindow.
     */
    private int mCurChannel;
    /**
     * The ruler's zoom. It is raised to the ruler's minimum zoom after the delayed initialisation
     * and updated from onZoomChanged.
     */
    private double mZoom;
    private int mOffset;
    /**
     * Selection bounds in screen frames. mSoundFile converts them to file frames whenever a length
     * or time is needed.
     */
    private int mStartScreenPos, mEndScreenPos;
    private int mPlayFileFrame;
    /**
     * mWindowFuncNum is 1-based: spinner position p stands for function p + 1.
     */
    private int mWindowSize, mWindowFuncNum;
    /**
     * Largest FFT window size not longer than the file, found while the window-size spinner is
     * filled; it stays 0 if no size fits.
     */
    private int maxSize;
    private boolean mShowSelection;
    private boolean mDrawGrid, mShowSettings, mLogAxis;
    /**
     * Set when the settings screen is opened, so that onResume reads the preferences back; it is
     * also kept in the saved instance state.
     */
    private boolean mSettingsChanged;
    private AnalysisEndListener mEndListener;
    private Handler mHandler;
    /**
     * When true, a segment too long for synchronous drawing starts one background update by
     * itself, instead of only showing the refresh button.
     */
    private boolean mFirstUpdate;
    /**
     * True while an Updater runs, from onPreExecute to onPostExecute; updateDisplay uses it to
     * stop that run instead of starting another one.
     */
    private boolean mUpdating;
    /**
     * Raised while transferDataToWindow sets checkboxes from code, so that onCheckedChanged
     * ignores those calls.
     */
    private boolean mBlockTextChange = false;

    private final String TAG = "FreqDial";
    /**
     * Upper limit on the selection length, in file frames: 2^18 = 262144.
     */
    private final int MAX_LEN = 1 << 18; // 2^18

    /**
     * Joins the frames' toString texts with no separator between them; a null or empty array gives
     * an empty string.
     */
    private static String buildStackTraceString(StackTraceElement[] stackTrace) {
        StringBuilder result = new StringBuilder();
        if (stackTrace != null && stackTrace.length > 0) {
            for (StackTraceElement stackTraceElement : stackTrace) {
                result.append(stackTraceElement.toString());
            }
        }
        return result.toString();
    }

    /**
     * Builds a 24 dp light-grey font icon for the toolbar buttons. It needs mActivity, so it works
     * only after onAttach.
     */
    private Drawable getIconFontDrawable(IIcon icon) {
        return new IconicsDrawable(mActivity)
                .icon(icon)
                .color(Color.LTGRAY)
                .sizeDp(24);
    }

    // возвращает номер размера окна в массиве размеров
    private int getWindowSizePos(int windowSize) {
        // Searches the full FFT size table, not the filtered spinner list, and returns -1 if the
        // size is absent. The caller accepts the index only if it is smaller than the spinner's
        // item count.
        for (int i = 0; i < FFT.getWindowSizes().length; ++i)
            if (FFT.getWindowSizes()[i] == windowSize)
                return i;
        return -1;
    }

    // определяет можно ли приближать и отдалять вид приложения и
    // отображеть соответствующие кнопки приложения
    private void invalidateOptionsMenu() {
        // Zoom-in becomes inactive at the ruler's maximum zoom and zoom-out at its minimum. Both
        // buttons are re-evaluated on every call.
        boolean isEnable = !mWavViewAndRuler.isZoomMax();
        ibnZoomIn.setStateActive(isEnable);

        isEnable = !mWavViewAndRuler.isZoomMin();
        ibnZoomOut.setStateActive(isEnable);
    }

    /**
     * Reads the five FFT settings from preferences and packs them with the view parameters into
     * the arguments Bundle, under the same keys that setDataFromBundle and onSaveInstanceState
     * use. mSettingsChanged and mCurChannel are not put here, so a fresh dialog starts with false
     * and channel 0, the Bundle defaults.
     */
    public static FrequencyAnalysisDialog newInstance(Activity activity, int offset, double zoom,
                                                      int startScreenPos, int endScreenPos,
                                                      int playFileFrame, boolean showSelection) {

        // получаем настройки окна fft из сохраненных настроек
        int windowSize = FrequencySettingsActivity.getWindowsSize(activity);
        int windowFuncNum = FrequencySettingsActivity.getWindowFuncNum(activity);
        boolean drawGrid = FrequencySettingsActivity.getDrawGrid(activity);
        boolean showSettingsInMenu = FrequencySettingsActivity.getShowSettingsInMenu(activity);
        boolean logAxis = FrequencySettingsActivity.getLogAxis(activity);

        FrequencyAnalysisDialog dialogFragment = new FrequencyAnalysisDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("mOffset", offset);
        bundle.putDouble("mZoom", zoom);
        bundle.putInt("mStartScreenPos", startScreenPos);
        bundle.putInt("mEndScreenPos", endScreenPos);
        bundle.putInt("mPlayFileFrame", playFileFrame);
        bundle.putBoolean("mShowSelection", showSelection);
        bundle.putInt("mWindowSize", windowSize);
        bundle.putInt("mWindowFuncNum", windowFuncNum);
        bundle.putBoolean("mDrawGrid", drawGrid);
        bundle.putBoolean("mShowSettings", showSettingsInMenu);
        bundle.putBoolean("mLogAxis", logAxis);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    // отпраляет отрисовку спектра ссылку на FrequencyView
    // в AsyncTask
    private void onRefresh() {
        // Copies the current settings into a new Updater, so later changes to the fields do not
        // affect a run that is already going. Each call starts a new task.
        Log.i(TAG, "refresh");
        Updater updater;
        updater = new Updater(mActivity, mFreqView, mWindowFuncNum, mWindowSize,
                mCurChannel, mStartScreenPos, mEndScreenPos, mLogAxis);
        updater.execute();
    }

    // сохранение настроек в Preferences, заданных в диалоге
    private void savePreferences() {
        // Window size and function are written as strings, the grid, menu and log-axis flags as
        // booleans. apply() writes asynchronously.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("FrequencyAnalysis_WindowSize", Integer.toString(mWindowSize));
        editor.putString("FrequencyAnalysis_WindowFunction", Integer.toString(mWindowFuncNum));
        editor.putBoolean("FrequencyAnalysis_DrawGrid", mDrawGrid);
        editor.putBoolean("FrequencyAnalysis_ShowSettingsInMenu", mShowSettings);
        editor.putBoolean("FrequencyAnalysis_LogAxis", mLogAxis);
        editor.apply();
    }

    // установка полей из Bundle
    private void setDataFromBundle(Bundle bundle) {
        // Works for both the arguments from newInstance and a saved state. Keys missing from the
        // Bundle fall back to 0 or false.
        mOffset = bundle.getInt("mOffset");
        mZoom = bundle.getDouble("mZoom");
        mStartScreenPos = bundle.getInt("mStartScreenPos");
        mEndScreenPos = bundle.getInt("mEndScreenPos");
        mPlayFileFrame = bundle.getInt("mPlayFileFrame");
        mShowSelection = bundle.getBoolean("mShowSelection");
        mWindowSize = bundle.getInt("mWindowSize");
        mWindowFuncNum = bundle.getInt("mWindowFuncNum");
        mDrawGrid = bundle.getBoolean("mDrawGrid");
        mShowSettings = bundle.getBoolean("mShowSettings");
        mLogAxis = bundle.getBoolean("mLogAxis");
        mSettingsChanged = bundle.getBoolean("mSettingsChanged");
        mCurChannel = bundle.getInt("mCurChannel");
    }

    // установка данных времени конца выделения в textView
    private void setEndSelectionText() {
        // Converts the end marker to a file frame and then to milliseconds as 1000 * frame /
        // sampleRate; for example frame 22050 at 44100 Hz gives 500 ms.
        int endFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);
        long endMs = (long) (1000.0 * endFileFrame / mSoundFile.getSampleRate());
        tvEndPos.setText(Helper.formatMsToTextMsLongFormat(endMs));
    }

    // установка видимостии контейнера с настройками в зависимости
    // от флага mShowSettings
    private void setMenuSettingsVisibility() {
        // The settings container and the separate preferences button are never visible together.
        // cbMenu is kept in step so the checkbox matches the state.
        if (mShowSettings) {
            llSettingsMenu.setVisibility(View.VISIBLE);
            ibnPreferences.setVisibility(View.GONE);
            cbMenu.setChecked(true);
        } else {
            llSettingsMenu.setVisibility(View.GONE);
            ibnPreferences.setVisibility(View.VISIBLE);
            cbMenu.setChecked(false);
        }
    }

    /**
     * Keeps the field and the ruler's playback marker in step.
     */
    private void setPlayFileFrame(int playFileFrame) {
        mPlayFileFrame = playFileFrame;
        mWavViewAndRuler.setPlayFileFramePub(mPlayFileFrame);
    }

    // установка данных времени начала выделения в textView
    private void setStartSelectionText() {
        // Same conversion as setEndSelectionText, applied to the start marker.
        int startFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
        long startMs = (long) (1000.0 * startFileFrame / mSoundFile.getSampleRate());
        tvStartPos.setText(Helper.formatMsToTextMsLongFormat(startMs));
    }

    // передача данных в окно диалога
    private void transferDataToWindow() {
        // The channel spinner gets back its position from mCurChannel: a negative code c becomes
        // channels - 1 - c. With 2 channels, -1 gives position 2 and -2 gives position 3, the two
        // extra entries. The spinner setSelection calls may call onItemSelected again, but its
        // equality checks make the same value a no-op.
        mBlockTextChange = true;
        // установка значения канала
        spChannel.setSelection(mCurChannel < 0 ? mSoundFile.getChannels() - 1 - mCurChannel
                : mCurChannel, false);

        // установка значений и списка размеров окна
        int value = getWindowSizePos(mWindowSize);
        // A stored size that is not in the table, or lies past the sizes the file allows, leaves
        // the spinner where it is.
        if (value >= 0 && value < spWindowSize.getCount())
            spWindowSize.setSelection(value, false);

        // установка значений списка функций окна
        spWindowFunction.setSelection(mWindowFuncNum - 1, false);

        // установка отображения сетки
        cbGrid.setChecked(mDrawGrid);
        // Sets the grid flag without redrawing, since the spectrum is drawn later by
        // updateDisplay.
        mFreqView.setDrawGridNoUpdate(mDrawGrid);

        // установка видимости настроечного контейнера
        setMenuSettingsVisibility();

        // установка логарифмической шкалы
        cbLogAxis.setChecked(mLogAxis);

        // корректировка границ отображения
        int startFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
        // The selection length is measured in file frames. A selection shorter than one window is
        // extended to the window length, and one longer than MAX_LEN is cut to it; both keep the
        // start and cap the end at the last screen frame.
        int segmentLen = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos) -
                startFileFrame;
        // Example: with a 4096-frame window and a 1000-frame selection, the end moves to start
        // plus the screen length of 4096 file frames.
        if (segmentLen < mWindowSize) {
            Log.i(TAG, "len < mWindowSize");
            mEndScreenPos = mStartScreenPos + mSoundFile.fileFrameToScreenFrame(mWindowSize);
            if (mEndScreenPos > mSoundFile.getMaxScreenFrame() - 1)
                mEndScreenPos = mSoundFile.getMaxScreenFrame() - 1;
        } else if (segmentLen > MAX_LEN) {
            Log.i(TAG, "len > maxLen");
            mEndScreenPos = mStartScreenPos + mSoundFile.fileFrameToScreenFrame(MAX_LEN);
            if (mEndScreenPos > mSoundFile.getMaxScreenFrame() - 1)
                mEndScreenPos = mSoundFile.getMaxScreenFrame() - 1;
        }

        // передача данных в waveViewAndRuler
        BundleContainer bundleContainer =
                new BundleContainer(mSoundFile, mStartScreenPos, mEndScreenPos,
                        mOffset, mZoom, mShowSelection, mPlayFileFrame, 0);
        // Hands file, selection, offset, zoom and playback position to the ruler in one container,
        // after the clamping above so that the ruler gets the adjusted end.
        mWavViewAndRuler.resetAfterOrientationChange(bundleContainer);

        // установка данных времени начала и конца выделения
        setStartSelectionText();
        setEndSelectionText();

        mBlockTextChange = false;
    }

    // отрисовка FrequencyView синхронно или асинхронно
    private void updateDisplay() {
        // Chooses how to draw from the selection length in file frames. Below MAX_SYNC_UPD_LEN the
        // spectrum is computed and drawn on the UI thread; otherwise there are three cases.
        Log.i(TAG, "updateDisplay: ");
        int startFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
        int segmentLen = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos) -
                startFileFrame;
        // Example: 10000 frames is drawn at once, while 100000 frames takes the background path.
        if (segmentLen < MAX_SYNC_UPD_LEN) {
            Log.i(TAG, "updateDisplay: online update");
            ibnRefresh.setVisibility(View.INVISIBLE);
            // SetParameters returning false leaves the current plot untouched.
            if (mFreqView.SetParameters(mWindowFuncNum, mWindowSize, mCurChannel,
                    mStartScreenPos, mEndScreenPos, mLogAxis)) {
                mFreqView.PlotPaint();
                mFirstUpdate = false;
                mFreqView.invalidate();
            }
        } else
            // сегмент слишком длинный для синхронного обновления
            if (mUpdating) {
                // A background run is in progress: clearing keep-updating stops it, and its
                // onPostExecute then shows the refresh button.
                mFreqView.setKeepUpdating(false);
            } else if (mFirstUpdate) {
                // First display: start one background update without waiting for the user. In
                // every later case only the refresh button appears.
                mFirstUpdate = false;
                onRefresh();
            } else
                ibnRefresh.setVisibility(View.VISIBLE);
    }

    // методы интерфейса WavAndRulerListener
    // утверждение метода, что мы не "играем"
    @Override
    public boolean isPlaying() {
        // The dialog never plays sound, so the ruler always sees it as not playing.
        return false;
    }

    /**
     * Keeps the activity, which onCreateDialog later casts to AnalysisEndListener and
     * EditActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i(TAG, "onAttach: ");
        mActivity = activity;
    }

    /**
     * Channel changes come from the spinner, so the ruler's channel event needs no action here.
     */
    @Override
    public void onChannelActionUp(int mCurChannel) {

    }

    // методы реализации обработчика событий CheckBox (чек бокс и нажатие)
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // заглушка (не реагируем на события, когда задаем их программно)
        if (mBlockTextChange)
            return;

        // Each case returns early when the value has not changed, so repeated events cause no
        // redraw. Only the log-axis case recomputes the spectrum; the grid case redraws through
        // FrequencyView itself.
        switch (buttonView.getId()) {
            case R.id.cbGrid:
                if (isChecked == mDrawGrid)
                    return;
                mDrawGrid = isChecked;
                mFreqView.setDrawGrid(mDrawGrid);
                break;
            case R.id.cbSettingInMenu:
                if (isChecked == mShowSettings)
                    return;
                mShowSettings = isChecked;
                setMenuSettingsVisibility();
                break;
            case R.id.cbLogAxis:
                if (isChecked == mLogAxis)
                    return;
                mLogAxis = isChecked;
                updateDisplay();
                break;
            default:
                break;
        }
    }

    // метод интерфейса DialogInterface
    // по нажатию OK, устанавливает  выделение для аудиоредактора
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both dialog buttons use this listener. Only OK stores the settings and reports the final
        // offset, zoom, selection and playback position; Cancel does nothing here.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            savePreferences();
            mEndListener.reportEnd(new SoundViewParams(mOffset, mZoom, mStartScreenPos, mEndScreenPos,
                    mPlayFileFrame, mShowSelection));
        }
    }

    // типовые методы обработки событий View (кнопки и нажатие)
    @Override
    public void onClick(View v) {
        // The zoom buttons only change the ruler; the new zoom comes back through onZoomChanged,
        // which updates the fields and the button states.
        switch (v.getId()) {
            case R.id.ibnMainZoomIn:
                mWavViewAndRuler.zoomIn();
                break;

            case R.id.ibnMainZoomOut:
                mWavViewAndRuler.zoomOut();
                break;

            // Starts a background update by hand for segments too long to draw synchronously.
            case R.id.ibnRefresh:
                onRefresh();
                break;

            // Settings are saved first, so the settings screen opens with the values chosen in
            // this dialog.
            case R.id.ibnAnalysis_Preferences:
                savePreferences();
                startActivity(new Intent(mActivity, FrequencySettingsActivity.class));
                mSettingsChanged = true;

                // установка в app количества точек файла
                App.curFileFrames = mSoundFile.getFileFrames();
                break;

            default:
                break;
        }
    }

    /**
     * Builds the dialog in a fixed order: restore fields, get the sound file, wire the ruler and
     * FrequencyView, fill the spinners, then schedule the data transfer. The spinners must exist
     * before transferDataToWindow runs.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A saved state takes priority over the arguments, so a recreated dialog keeps the user's
        // latest selection and settings.
        Log.i(TAG, "OnCreateDialog");

        // установка полей из сохраненного состояния или из Arguments
        if (savedInstanceState != null)
            setDataFromBundle(savedInstanceState);
        else if (getArguments() != null)
            setDataFromBundle(getArguments());

        // создание AlertDialog.Builder (построителя)
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // The layout is inflated with no parent, because the AlertDialog sets it as its content
        // view.
        LayoutInflater layoutInflater = mActivity.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.frequencyanalysis_dialog, null);

        // The host activity must implement AnalysisEndListener, and below it must also be an
        // EditActivity, or these casts throw.
        mEndListener = (AnalysisEndListener) mActivity;

        // получение SoundFile
        mSoundFile = ((EditActivity) mActivity).getSoundFile();
        // With no sound file the dialog dismisses itself and returns a bare dialog, so none of the
        // view fields are set.
        if (mSoundFile == null) {
            dismiss();              // файл не пришел, закрываем диалоговое окно
            return builder.create();
        }

        // установка кнопок диалога и скрытого заголовка
        builder.setView(view)
                .setCustomTitle(null)
                .setPositiveButton(R.string.button_ok, this)
                .setNegativeButton(R.string.button_cancel, this);

        // инициализация полей элементов управления
        mWavViewAndRuler = (WavViewAndRuler) view.findViewById(R.id.wavview_and_ruler);
        // The ruler works in narrow mode on the same SoundFile and calls this dialog back through
        // the WavAndRulerListener methods.
        mWavViewAndRuler.setPlayControlListener(this);
        mWavViewAndRuler.setSoundFile(mSoundFile);
        mWavViewAndRuler.setNarrowMode(true);
        mWavViewAndRuler.setBorders(15, 0, 15, 0);
        mWavViewAndRuler.setChannel(mCurChannel);

        ibnZoomIn = (ImageButtonWithInactive) view.findViewById(R.id.ibnMainZoomIn);
        ibnZoomIn.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_search_plus));
        ibnZoomIn.setOnClickListener(this);

        ibnZoomOut = (ImageButtonWithInactive) view.findViewById(R.id.ibnMainZoomOut);
        ibnZoomOut.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_search_minus));
        ibnZoomOut.setOnClickListener(this);

        cbGrid = (CheckBox) view.findViewById(R.id.cbGrid);
        cbGrid.setOnCheckedChangeListener(this);

        mFreqView = (FrequencyView) view.findViewById(R.id.frequency);
        mFreqView.setSoundFile(mSoundFile);
        mFreqView.setBorders(10, 10, 10, 10);

        tvStartPos = (TextView) view.findViewById(R.id.tvAnalysis_StartPos);
        tvEndPos = (TextView) view.findViewById(R.id.tvAnalysis_EndPos);

        // получение контейнера с настройками FrequencyAnalysisDialog
        llSettingsMenu = (LinearLayout) view.findViewById(R.id.llSettingsMenu);

        // создание массива строк с названиями каналов
        int spSize = mSoundFile.getChannels();
        // Multi-channel files get two extra entries after the channels. Example: 2 channels give 4
        // names: channel 0, channel 1, average, sum.
        if (spSize > 1) spSize += 2;
        mChannelsNames = new String[spSize];
        int i;
        // The loop leaves i equal to the channel count, which is the index of the first extra
        // entry.
        for (i = 0; i < mSoundFile.getChannels(); ++i) mChannelsNames[i] =
                getResources().getString(R.string.channel) + " " + Integer.toString(i);

        // если более одного канала, то добавляем еще Average и Sum
        if (mSoundFile.getChannels() > 1) {
            // Uses the two slots reserved by spSize += 2.
            mChannelsNames[i] = getResources().getString(R.string.frequencyanalysis_average);
            mChannelsNames[i + 1] = getResources().getString(R.string.frequencyanalysis_sum);
        }

        // создание списка названий каналов
        ArrayList<String> channelsNamesList = new ArrayList<>();
        Collections.addAll(channelsNamesList, mChannelsNames);

        // создание соответствующего spiner
        spChannel = (Spinner) view.findViewById(R.id.spAnalysis_Channel);
        ArrayAdapter<String> channelsAdapter = new ArrayAdapter<>(mActivity,
                android.R.layout.simple_spinner_item, channelsNamesList);
        channelsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spChannel.setAdapter(channelsAdapter);
        spChannel.setOnItemSelectedListener(this);

        // создание соответствующих списка и spinner размеров окна преобразования
        ArrayList<String> windowSizeList = new ArrayList<>();
        // Only sizes that fit in the file are listed. In onItemSelected the spinner position is
        // still used as an index into the full FFT table.
        int[] windowSizes = FFT.getWindowSizes();
        for (int windowSize : windowSizes)
            // предлагаем окно, только если количество точек файла >= размера окна
            if (mSoundFile.getFileFrames() >= windowSize) {
                // maxSize ends as the largest listed size, used below to bring a stored window
                // size down to one the file can hold.
                windowSizeList.add(Integer.toString(windowSize));
                if (windowSize > maxSize)
                    maxSize = windowSize;
            }

        spWindowSize = (Spinner) view.findViewById(R.id.spAnalysis_WindowSize);
        ArrayAdapter<String> windowSizeAdapter = new ArrayAdapter<>(mActivity,
                android.R.layout.simple_spinner_item, windowSizeList);
        windowSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spWindowSize.setAdapter(windowSizeAdapter);
        spWindowSize.setOnItemSelectedListener(this);

        // корректировка размера окна, если он больше допустимого
        if (mWindowSize > maxSize)
            mWindowSize = maxSize;

        // создание соответствующего списка и spiner функции окна
        // преобразования
        ArrayList<String> windowFunctionList = new ArrayList<>();
        // Spinner position p matches function number p + 1, as set in transferDataToWindow and
        // read in onItemSelected.
        Collections.addAll(windowFunctionList, FFT.getWindowFunctions());
        spWindowFunction = (Spinner) view.findViewById(R.id.spAnalysis_WindowFunction);
        ArrayAdapter<String> windowFuncAdapter = new ArrayAdapter<>(mActivity,
                android.R.layout.simple_spinner_item, windowFunctionList);
        windowFuncAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spWindowFunction.setAdapter(windowFuncAdapter);
        spWindowFunction.setOnItemSelectedListener(this);

        // комопненты вызова контейнера с настройками
        ibnPreferences = (ImageButton) view.findViewById(R.id.ibnAnalysis_Preferences);
        // This button opens the settings screen; setMenuSettingsVisibility shows it only when the
        // settings container is hidden.
        ibnPreferences.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_cog));
        ibnPreferences.setOnClickListener(this);
        cbMenu = (CheckBox) view.findViewById(R.id.cbSettingInMenu);
        cbMenu.setOnCheckedChangeListener(this);

        cbLogAxis = (CheckBox) view.findViewById(R.id.cbLogAxis);
        cbLogAxis.setOnCheckedChangeListener(this);

        // обработчик кнопки рисования
        ibnRefresh = (ImageButton) view.findViewById(R.id.ibnRefresh);
        // Hidden or shown by updateDisplay and Updater, depending on whether the plot is up to
        // date.
        ibnRefresh.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_refresh));
        ibnRefresh.setOnClickListener(this);

        // создание диалога по builder
        AlertDialog dialog = builder.create();

        // отложенная инициализация
        mHandler = new Handler();
        // Initialisation runs in two steps posted 10 ms apart on the UI thread, after the dialog
        // has been created and returned.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // First step: load the fields into the widgets and hand the clamped selection and
                // zoom to the ruler.
                transferDataToWindow();
                // Second step: runs after the ruler has the restored selection, then reads its
                // minimum zoom.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // ограничение масштаба минимально допустимым значением
                        double minZoom = mWavViewAndRuler.getMinZoom();
                        // A zoom below the ruler's minimum is raised to it and given back to the
                        // ruler before the buttons and the spectrum are refreshed.
                        Log.i(TAG, "onCreate: zoom = " + mZoom + " minZoom = " + minZoom);
                        if (mZoom < minZoom) {
                            mZoom = minZoom;
                            mWavViewAndRuler.setZoomPub(mZoom);
                        }

                        //обновление доступности кнопок видимой области
                        invalidateOptionsMenu();

                        // обновление диаграммы спектра
                        updateDisplay();
                    }
                }, 10);
            }
        }, 10);
        // The dialog is returned before either delayed step has run.
        return dialog;
    }

    // положение курсора обновлять не имеет смысла
    @Override
    public void onCursorScreenPosChanged(int position) {

    }

    // длительное нажатие на маркер конца не обрабатывается
    @Override
    public void onEndMarkerLongPress() {

    }

    // обновление начальной или конечной позиции появлением в сигнальной схеме
    // маркера начала или конца выделения
    @Override
    public void onEndScreenPosChanged(int screenPos) {
        // Called when the end marker moves. The start is moved so the selection keeps between one
        // window and MAX_LEN file frames; the end moves only when the start would go below zero.
        boolean wasChange = false;

        // поиск начальной позиции и длины окна (с учетом корректировки границ)
        int startFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
        // Both bounds are turned into file frames so that the length is compared with window and
        // limit sizes in the same unit.
        int fileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(screenPos);
        int segmentLen = fileFrame - startFileFrame;
        int newEnd, newStart;
        newEnd = screenPos;
        newStart = mStartScreenPos;
        // Too short: the start moves back by one window's screen length.
        if (segmentLen < mWindowSize) {
            Log.i(TAG, "len < mWindowSize");
            int len = mSoundFile.fileFrameToScreenFrame(mWindowSize);
            // Example: end at screen frame 500 with a window of 300 screen frames puts the start
            // at 200.
            newStart = screenPos - len;
            // If that would go below zero, the selection becomes exactly one window from screen
            // frame 0.
            if (newStart < 0) {
                newStart = 0;
                newEnd = len;
            }
        } else if (segmentLen > MAX_LEN) {
            // Too long: the start is pulled up to MAX_LEN before the end, and not below 0.
            Log.i(TAG, "len > maxLen");
            int len = mSoundFile.fileFrameToScreenFrame(MAX_LEN);
            newStart = screenPos - len;
            if (newStart < 0) {
                newStart = 0;
            }
        }

        // корректировка границ отображения
        if (newStart != mStartScreenPos) {
            // The ruler's start marker moves only when the start actually changed.
            mStartScreenPos = newStart;
            wasChange = true;
            setStartSelectionText();
            mWavViewAndRuler.setStartScreenPosPub(mStartScreenPos);
        }
        // The end field follows the marker, or the forced end when the start hit zero.
        if (mEndScreenPos != newEnd) {
            mEndScreenPos = newEnd;
            wasChange = true;
            setEndSelectionText();
        }

        // передаем значение позиции во wavViewAndRuler
        if (mEndScreenPos != screenPos) {
            // The ruler is told only when the kept end differs from where the marker was dragged.
            wasChange = true;
            mWavViewAndRuler.setEndScreenPosPub(mEndScreenPos);
        }
        // обновление диаграммы спектра
        if (wasChange) {
            // Buttons and spectrum are refreshed once, after all corrections.
            invalidateOptionsMenu();
            updateDisplay();
        }
    }

    // первое обновление спектра после отрисовки wav
    @Override
    public void onFirstDisplayUpdate() {
        // Called by the ruler after its first draw. The spectrum update is posted so it runs after
        // that draw has finished.
        Log.i(TAG, "onFirstDisplayUpdate: ");
        // Raising mFirstUpdate lets updateDisplay start one background update even for a long
        // segment.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFirstUpdate = true;
                updateDisplay();
            }
        }, 1);
    }

    // методы интерфейса AdapterView.OnItemSelectedListener
    @Override
    public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
        // Each case returns early when the selection matches the current value, so calls that only
        // restate the value, such as those from transferDataToWindow, cause no redraw.
        switch (parent.getId()) {
            // Positions past the real channels are turned into negative codes.
            case R.id.spAnalysis_Channel:
                if (mCurChannel == position)
                    return;
                // Example with 2 channels: position 2 gives (-2) % 2 - 1 = -1 and position 3 gives
                // (-3) % 2 - 1 = -2. Java's % keeps the sign of the dividend, which produces these
                // codes.
                mCurChannel = position;
                int channels = mSoundFile.getChannels();
                if (mCurChannel >= channels)
                    mCurChannel = -mCurChannel % channels - 1;
                // The ruler shows the same channel or combination, then both views are redrawn.
                mWavViewAndRuler.setChannel(mCurChannel);
                mWavViewAndRuler.updateDisplay();
                Log.i(TAG, "spChannel");
                updateDisplay();
                break;

            case R.id.spAnalysis_WindowSize:
                // The position indexes the full FFT size table.
                if (mWindowSize == FFT.getWindowSizes()[position])
                    return;
                // If the current selection is shorter than the new window, the end is pushed to
                // start plus window, in file frames, and capped at the last file frame.
                mWindowSize = FFT.getWindowSizes()[position];
                int startFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
                int len = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos) -
                        startFileFrame;
                // Example: start frame 1000 and window 4096 give end frame 5096; in a 4000-frame
                // file that end is capped at 3999.
                if (len < mWindowSize) {
                    int endFileFrame = startFileFrame + mWindowSize;
                    // Past the file's end, the end drops to the last frame, so the selection may
                    // stay shorter than the window.
                    if (endFileFrame > mSoundFile.getFileFrames())
                        endFileFrame = mSoundFile.getFileFrames() - 1;
                    // The end goes back to screen frames for the field, the time label and the
                    // ruler marker.
                    mEndScreenPos = mSoundFile.fileFrameToScreenFrame(endFileFrame);
                    setEndSelectionText();
                    mWavViewAndRuler.setEndScreenPosPub(mEndScreenPos);
                }
                mWavViewAndRuler.updateDisplay();
                Log.i(TAG, "spWindowSize");
                updateDisplay();
                break;

            case R.id.spAnalysis_WindowFunction:
                // Spinner positions are 0-based and function numbers start at 1.
                if (mWindowFuncNum == position + 1)
                    return;
                // Only the function changes; the selection is left as it is.
                mWindowFuncNum = position + 1;
                mWavViewAndRuler.updateDisplay();
                Log.i(TAG, "spWindowFunction");
                updateDisplay();
                break;

            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Only stored, so that it is saved, restored and reported on OK.
     */
    @Override
    public void onOffsetChanged(int newOffset) {
        mOffset = newOffset;
    }

    /**
     * Does nothing unless the settings screen was opened from this dialog. It then compares each
     * of the five preferences with the current field.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: ");
        // Returning early keeps an ordinary resume from reloading the widgets.
        if (!mSettingsChanged)
            return;
        // Cleared first, so the preferences are read once per visit to the settings screen.
        mSettingsChanged = false;
        boolean isChange = false;

        // просмотр настроейчной инфомации FFT и
        // обновление экрана, если были произведены изменения
        int tmpValue = FrequencySettingsActivity.getWindowsSize(mActivity);
        // Any differing value sets isChange; the widgets and the spectrum are refreshed once at
        // the end, not once per setting.
        if (mWindowSize != tmpValue) {
            mWindowSize = tmpValue;
            isChange = true;
        }
        tmpValue = FrequencySettingsActivity.getWindowFuncNum(mActivity);
        if (mWindowFuncNum != tmpValue) {
            mWindowFuncNum = tmpValue;
            isChange = true;
        }
        boolean tmpValueBool = FrequencySettingsActivity.getDrawGrid(mActivity);
        if (mDrawGrid != tmpValueBool) {
            mDrawGrid = tmpValueBool;
            isChange = true;
        }
        tmpValueBool = FrequencySettingsActivity.getShowSettingsInMenu(mActivity);
        if (mShowSettings != tmpValueBool) {
            mShowSettings = tmpValueBool;
            isChange = true;
        }
        tmpValueBool = FrequencySettingsActivity.getLogAxis(mActivity);
        if (mLogAxis != tmpValueBool) {
            mLogAxis = tmpValueBool;
            isChange = true;
        }

        // transferDataToWindow re-clamps the selection to the new window size before updateDisplay
        // recomputes.
        if (isChange) {
            transferDataToWindow();
            updateDisplay();
        }
    }

    // сохранение данных в Bundle
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same keys that setDataFromBundle reads, plus mSettingsChanged and
        // mCurChannel, which newInstance does not set.
        super.onSaveInstanceState(outState);
        outState.putInt("mOffset", mOffset);
        outState.putDouble("mZoom", mZoom);
        outState.putInt("mStartScreenPos", mStartScreenPos);
        outState.putInt("mEndScreenPos", mEndScreenPos);
        outState.putInt("mPlayFileFrame", mPlayFileFrame);
        outState.putBoolean("mShowSelection", mShowSelection);
        outState.putInt("mWindowSize", mWindowSize);
        outState.putInt("mWindowFuncNum", mWindowFuncNum);
        outState.putBoolean("mDrawGrid", mDrawGrid);
        outState.putBoolean("mShowSettings", mShowSettings);
        outState.putBoolean("mLogAxis", mLogAxis);
        // Kept so that onResume still reloads the settings if the dialog was recreated while the
        // settings screen was open.
        outState.putBoolean("mSettingsChanged", mSettingsChanged);
        outState.putInt("mCurChannel", mCurChannel);
    }

    // установка позиции воспроизведения файла после краткого нажатия
    @Override
    public void onShortTouch(int playFileFrame) {
        // A short tap moves the playback position; the ruler is redrawn to show it. The spectrum
        // is not recomputed.
        setPlayFileFrame(playFileFrame);
        mWavViewAndRuler.updateDisplay();
    }

    /**
     * The new value is stored for the OK result, and the zoom buttons are re-evaluated.
     */
    @Override
    public void onShowSelectionChanged(boolean showSelection) {
        mShowSelection = showSelection;
        invalidateOptionsMenu();
    }

    // переопределнный метод onStart():
    // установка размера окна на весь экран
    @Override
    public void onStart() {
        // getDialog can be null, for example when the fragment has no dialog to show; the layout
        // is changed only when one exists.
        super.onStart();
        Dialog dialog = getDialog();

        // Stretches the dialog window to the full screen in both directions.
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    // длительное нажатие на маркер начала не обрабатывается
    @Override
    public void onStartMarkerLongPress() {

    }

    // обновление начальной или конечной позиции появлением в сигнальной схеме маркера
    // начала или конца выделения
    @Override
    public void onStartScreenPosChanged(int screenPos) {
        // Called when the start marker moves. The editor preference decides whether the range is
        // held or the end is adjusted to keep the selection between one window and MAX_LEN.
        boolean wasChange = false;

        // поиск начальной позиции и длины окна (с учетом корректировки границ)
        int fileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(screenPos);
        // len is assigned only in the branches that need it.
        int len;
        // With the hold preference, only the start is corrected here.
        if (EditorPreferenceActivity.getIsHoldSelRangeOnStartMove(mActivity)) {
            // Counts the file frames left after the new start; if fewer than one window remain,
            // the start is moved back so that exactly one window fits before the last screen
            // frame.
            int remainderFilePos = mSoundFile.getFileFrames() - 1 - fileFrame;
            int start = screenPos;
            // Example: 10000 frames, start at frame 9000 and window 4096 leave 999 frames, so the
            // start becomes maxScreenFrame minus the window's screen length.
            if (mWindowSize > remainderFilePos) {
                // The window length is converted to screen frames before it is subtracted from a
                // screen position.
                len = mSoundFile.fileFrameToScreenFrame(mWindowSize);
                start = mSoundFile.getMaxScreenFrame() - len;
            }

           // корректировка границ отображения, если она необходима
           if (mStartScreenPos != start) {
               // The field and the time label change only when the start differs from the stored
               // one.
               mStartScreenPos = start;
               wasChange = true;
               setStartSelectionText();
           }
           // The ruler is told only when the corrected start differs from where the marker was
           // dragged.
           if (mStartScreenPos != screenPos) {
               mWavViewAndRuler.setStartScreenPosPub(mStartScreenPos);
               wasChange = true;
           }
        } else {
            // Without the hold preference, the length from the new start to the current end
            // decides the correction.
            int segmentLen = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos) -
                    fileFrame;
            int newEnd, newStart;
            newEnd = mEndScreenPos;
            newStart = screenPos;
            // Too short: the end is pushed to one window after the start.
            if (segmentLen < mWindowSize) {
                Log.i(TAG, "len < mWindowSize");
                len = mSoundFile.fileFrameToScreenFrame(mWindowSize);
                newEnd = screenPos + len;
                // If that passes the last screen frame, the end stops there and the start moves
                // back so one full window still fits.
                if (newEnd > mSoundFile.getMaxScreenFrame()) {
                    Log.i(TAG, "right limit");
                    // Unlike onEndScreenPosChanged and transferDataToWindow, the cap here is
                    // getMaxScreenFrame itself, not one less.
                    newEnd = mSoundFile.getMaxScreenFrame();
                    newStart = newEnd - len;
                }
            } else if (segmentLen > MAX_LEN) {
                Log.i(TAG, "len > maxLen");
                // Too long: the end is pulled in to MAX_LEN after the start and capped at the last
                // screen frame; the start stays where it was dragged.
                len = mSoundFile.fileFrameToScreenFrame(MAX_LEN);
                newEnd = screenPos + len;
                if (newEnd > mSoundFile.getMaxScreenFrame())
                    newEnd = mSoundFile.getMaxScreenFrame();
            }
            // корректировка границ отображения, если она необходима
            if (newEnd != mEndScreenPos) {
                // The ruler's end marker, the field and the end label change only on a real
                // change.
                mEndScreenPos = newEnd;
                wasChange = true;
                setEndSelectionText();
                mWavViewAndRuler.setEndScreenPosPub(mEndScreenPos);
            }
            // The start field changes only when the right-edge case moved it.
            if (mStartScreenPos != newStart) {
                mStartScreenPos = newStart;
                wasChange = true;
                setStartSelectionText();
            }
            // The ruler's start marker is corrected only when it differs from the drag position.
            if (mStartScreenPos != screenPos) {
                mWavViewAndRuler.setStartScreenPosPub(mStartScreenPos);
                wasChange = true;
            }
        }

        // обновление диаграммы спектра
        if (wasChange) {
            invalidateOptionsMenu();
            updateDisplay();
        }
    }

    // обновление отображения wav - никаких действий не предпринимаем
    @Override
    public void onWavViewDisplayUpdate() {

    }
    // сохранение масштаба и обновление кнопок масштабирования
    @Override
    public void onZoomChanged(double newZoom) {
        // Keeps the zoom for the saved state and the OK result, then updates the zoom buttons'
        // active states.
        mZoom = newZoom;
        invalidateOptionsMenu();
    }

    // утилитный класс, осуществляющий обновление диаграммы асинхронно
    class Updater extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * The task holds its own copies of the settings, taken when it was created. As an inner
         * class it also uses the dialog's mHandler, ibnRefresh, mFirstUpdate and mUpdating.
         */
        private Activity mAtivity;
        private ProgressDialog mProgressDialog;
        private FrequencyView mFreqView;
        private int mWindowFuncNum, mWindowSize, mCurChannel;
        private int mStartScreenPos, mEndScreenPos;
        private boolean mLogAxis;

        /**
         * The progress dialog is built here, on the thread that creates the task, and shown in
         * onPreExecute.
         */
        public Updater(Activity activity, FrequencyView freqView, int windowFuncNum, int windowSize, int curChannel,
                       int startScreenPos, int endscreenPos, boolean logAxis) {
            mAtivity = activity;
            mFreqView = freqView;
            mWindowSize = windowSize;
            mWindowFuncNum = windowFuncNum;
            mCurChannel = curChannel;
            mStartScreenPos = startScreenPos;
            mEndScreenPos = endscreenPos;
            mLogAxis = logAxis;
            // A spinner-style progress dialog with no bar. Its title, cancel button and message
            // are set in onPreExecute.
            mProgressDialog = new ProgressDialog(mAtivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        /**
         * The only step that runs off the UI thread. FrequencyView computes the spectrum with the
         * copied settings and returns whether it succeeded.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // The Cancel button and the cancel listener clear keep-updating, which onPostExecute
            // checks as well.
            return mFreqView.SetParameters(mWindowFuncNum, mWindowSize, mCurChannel, mStartScreenPos, mEndScreenPos,
                    mLogAxis);
        }

        /**
         * Runs on the UI thread. It closes the progress dialog, then either draws or shows the
         * refresh button; the flags are reset at the end in both cases.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // Errors while closing the progress dialog are swallowed, and the reference is dropped
            // in finally, so the rest of the method always runs.
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            } catch (final Exception e) {
                // ignore
            } finally {
                mProgressDialog = null;
            }
            // Drawing happens only if the computation succeeded and was not cancelled through
            // keep-updating.
            if (result && mFreqView.isKeepUpdating()) {
                mFirstUpdate = false;
                // If FrequencyView is not ready to draw yet, one more check runs 10 ms later; if
                // it is still not ready, the refresh button appears so the user can retry.
                if (mFreqView.isReadyToDraw()) {
                    mFreqView.invalidate();
                } else {
                    // The retry goes through the dialog's mHandler, on the UI thread.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mFreqView.isReadyToDraw()) {
                                mFreqView.invalidate();
                            } else {
                                ibnRefresh.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 10);
                }
            } else {
                // On failure or cancel the plot is left as it was, and refreshing is left to the
                // user.
                ibnRefresh.setVisibility(View.VISIBLE);
            }
            // Cleared here, so updateDisplay may start a new background update after this one
            // ends.
            mUpdating = false;
            Helper.unlockOrientation(mAtivity);
        }

        /**
         * Runs on the UI thread before the background work. The screen orientation is locked for
         * the whole run and unlocked in onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Locking keeps the activity from rotating while the task works on this FrequencyView.
            Helper.lockOrientation(mAtivity);
            ibnRefresh.setVisibility(View.INVISIBLE);
            // Keep-updating is set before the run starts; the cancel paths and updateDisplay clear
            // it to stop the work.
            mFreqView.setKeepUpdating(true);
            mUpdating = true;
            mProgressDialog.setTitle("");
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            // Cancel does not stop the task itself; it only clears keep-updating, and
            // FrequencyView and onPostExecute act on that flag.
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mFreqView.setKeepUpdating(false);
                        }
                    });
            // Back-button cancellation is handled the same way, since setCancelable(true) allows
            // it while taps outside are ignored.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mFreqView.setKeepUpdating(false);
                }
            });
            mProgressDialog.setMessage(mAtivity.getString(R.string.updating));
            mProgressDialog.show();
        }
    }
}

/*
 * Reduces a stream of interleaved float samples into a compact array of short values used to draw
 * a waveform, and edits that array alongside the audio. Samples passed to PrepareGainToDraw fill
 * mScreenBuffer one screen frame at a time. Each full frame, or a forced partial one, becomes one
 * value per channel in mGains when mDrawMode is 0, or a min/max pair per channel in
 * mMinGains/mMaxGains otherwise, written at mCurDrawPosition. setSize and resetDrawPosition reset
 * both write cursors, so a fresh fill must start after one of them. The copy, cut, delete, paste,
 * silence and trim methods work on index ranges of the active arrays running from startPosition up
 * to endPosition plus mChannels.
 */
package com.ixvovio.sounds;

import android.util.Log;

// Класс для хранения информации для прорисовки графика
// Используется два режима:
// 1. mDrawMode == 0 - для каждого экранного кадра сохраняется среднее значение gains (мелкие файлы)
// 2. mDrawMode > 0 - сохраняются минимальные и максимальные значения графика через шаг mSegmentLength (большие файлы)
public class DrawData
{
    /**
     * Picks the layout from 2*NumScreenFrames*ScreenFrameLength. Below one million, each screen
     * frame is ScreenFrameLength values long. Otherwise cLines input frames are merged into each
     * screen frame so the stored arrays stay near that bound. The Capacity argument is not read.
     * Example: ScreenFrameLength 2 and NumScreenFrames 600000 give maxScreenFrameLength 250000,
     * cLines 3, mScreenFrameLength 6, mNumScreenFrames 200000 and mSize 400000.
     */
    public DrawData(int ScreenFrameLength, int NumScreenFrames, boolean Capacity)
    {
        if(2 * NumScreenFrames * ScreenFrameLength < 1000000)
        {
            mNumScreenFrames = NumScreenFrames;
            mScreenFrameLength = ScreenFrameLength;
            Init(0, mNumScreenFrames*ScreenFrameLength, ScreenFrameLength, mScreenFrameLength);
        }
        else
        {
            // Объединяем несколько кадров в один, чтобы не превысить предельный размер данных
            int maxScreenFrameLength = 1000000/(2*ScreenFrameLength);
            // cLines is the ceiling of NumScreenFrames / maxScreenFrameLength, the number of input
            // frames merged into one screen frame.
            int cLines = (NumScreenFrames + maxScreenFrameLength - 1)/maxScreenFrameLength;
            mScreenFrameLength = cLines*ScreenFrameLength;
            // Rounds up so a trailing partial screen frame still gets its slot.
            mNumScreenFrames = (NumScreenFrames*ScreenFrameLength + mScreenFrameLength - 1)/mScreenFrameLength;
            Init(0, mNumScreenFrames*ScreenFrameLength, ScreenFrameLength, mScreenFrameLength);

            // Above 10 merged frames a min/max mode is used, and the second Init reallocates
            // storage as min/max pairs in place of the mode-0 array. Example: cLines 50 falls in
            // the over-40 branch, giving mode 2 with segment length 4.
            if(cLines > 10)
            {
                int segmentLength = 2;
                int drawMode = 1;
                if (cLines > 100)
                {
                    drawMode = 4;
                    segmentLength = 10;
                }
                else if (cLines > 70) {
                    drawMode = 3;
                    segmentLength = 8;
                }
                else if (cLines > 40)
                {
                    drawMode = 2;
                    segmentLength = 4;
                }
                Log.i("DrawData", "File mode = " + drawMode);
                Init(drawMode, ScreenFrameLength*mNumScreenFrames, ScreenFrameLength, mScreenFrameLength, segmentLength);
            }
        }
    }

    /**
     * Builds an empty container of starSize entries with one channel and a zero-length screen
     * buffer. copy(int,int) and cut use it, so their results report 1 channel whatever the source
     * had.
     */
    public DrawData(int DrawMode, int starSize)
    {
        Init(DrawMode, starSize, 1, 0);
    }

    public DrawData(int DrawMode, int starSize, int ScreenFrameLength,
                    int ScreenBufferLength, int SegmentLength)
    {
        Init(DrawMode, starSize, ScreenFrameLength, ScreenBufferLength, SegmentLength);
    }

    /**
     * The third argument becomes mChannels, and mNumScreenFrames is mSize divided by it. mDrawMode
     * is assigned before setSize because setSize chooses which arrays to allocate from the mode.
     */
    private void Init(int DrawMode, int starSize, int ScreenFrameLength, int ScreenBufferLength, int SegmentLength)
    {
        mDrawMode = DrawMode;
        setSize(starSize);
        mChannels = ScreenFrameLength;
        mNumScreenFrames = mSize / ScreenFrameLength;
        mScreenFrameLength = ScreenBufferLength;
        mSegmentLength = SegmentLength;
        mScreenBuffer = new float[ScreenBufferLength];
    }

    private void Init(int DrawMode, int starSize, int ScreenFrameLength, int ScreenBufferLength)
    {
        Init(DrawMode, starSize, ScreenFrameLength, ScreenBufferLength, 0);
    }

    /**
     * Averages each channel's interleaved values in mScreenBuffer[0, endPos) and stores one short
     * per channel. The average sum / (endPos / mChannels) is computed as mChannels*sum/endPos and
     * then scaled by 32767. Example: 2 channels, endPos 6, channel 0 values at 0, 2 and 4 summing
     * to 0.3 give 32767*2*0.3/6, about 3276.
     */
    private void addDrawData(int endPos) {
        for (int i = 0; i < mChannels; i++) {
            int startPos = i;
            float sum = 0;
            for (int pos = startPos; pos < endPos; pos += mChannels)
                sum += mScreenBuffer[pos];
            mGains[mCurDrawPosition++] = (short) (32767 * mChannels * sum / endPos);
        }
    }

    /**
     * For each channel, splits mScreenBuffer[0, segmentEnd) into segments of segmentLength
     * interleaved values. It averages that channel's values in each segment with the same scaling
     * as the averaging overload and stores the smallest and largest segment average. Example:
     * segmentLength 4, 2 channels and segmentEnd 10 give segments at 0, 4 and 8 with lengths 4, 4
     * and 2. min and max start at opposite extremes so the first segment sets both; with
     * segmentEnd 0 they stay 32767 and -32768.
     */
    private void addDrawData(int segmentLength, int segmentEnd) {
        for (int i = 0; i < mChannels; i++) {
            // Reset for every channel because the short last segment reduces it.
            int length = segmentLength;
            short max = -32768; short min = 32767;
            for (int pos = 0; pos < segmentEnd; pos += length)
            {
                if (pos + length > segmentEnd)
                    length = segmentEnd - pos;  // Если некуратно завершили последний сегмент
                short val;
                float sum = 0;
                // Starting at i and stepping by mChannels stays on channel i as long as
                // segmentLength is a multiple of mChannels.
                for (int segPos = i; segPos < length; segPos+=mChannels)
                    sum += mScreenBuffer[pos+segPos];
                val = (short)(32767 * mChannels * sum / length);
                if(val > max)
                    max = val;
                if (val < min)
                    min = val;
            }
            mMinGains[mCurDrawPosition] = min;
            mMaxGains[mCurDrawPosition++] = max;
        }
    }

    /**
     * Copies Data into mScreenBuffer until the screen frame is full, reduces it, and repeats until
     * readCount values are used. A partial frame stays buffered with mCurBufferPosition kept, so
     * the next call continues it. force reduces a partial frame over only its filled part. With
     * readCount 0 the loop does not run, so force does not flush a pending frame.
     */
    private void prepareGainsToDraw(float[] Data, int readCount, boolean force)
    {
        int cSource = 0;
        while(cSource < readCount) {
            while (cSource < readCount && mCurBufferPosition < mScreenFrameLength)
                mScreenBuffer[mCurBufferPosition++] = Data[cSource++];  // Сохраняем в экранный буфер
            // Reached only after all of Data is consumed, so continue ends the outer loop.
            if (mCurBufferPosition != mScreenFrameLength && !force)
                continue; // Кадр ещё не заполнен
            // Преобразования
            int endPos = mScreenFrameLength;
            if (force)
                endPos = mCurBufferPosition;
            addDrawData(endPos);
            mCurBufferPosition = 0;
        }
    }

    /**
     * Same buffering as prepareGainsToDraw, but each frame becomes a min/max pair per channel over
     * segments of segmentLength values.
     */
    private void prepareMinMaxToDraw(float[] Data, int readCount, int segmentLength, boolean force)
    {
        int cSource = 0;
        while(cSource < readCount) {
            while (cSource < readCount && mCurBufferPosition < mScreenFrameLength)
                mScreenBuffer[mCurBufferPosition++] = Data[cSource++];  // Сохраняем в экранный буфер
            if (mCurBufferPosition == mScreenFrameLength || force)
            {
                // Преобразования
                int endPos = mScreenFrameLength;
                if(force)
                    endPos = mCurBufferPosition;
                addDrawData(segmentLength, endPos);
                mCurBufferPosition = 0;
            }
            else // Завершим последнюю группу отсчетов
                while (cSource < readCount)
                    mScreenBuffer[mCurBufferPosition++] = Data[cSource++];
        }
    }

    // Извлекаем из данных кривой gains и помещаем в DrawData
    public void PrepareGainToDraw(float[] Data, int readCount, boolean force)
    {
        // Each reduced frame advances mCurDrawPosition by mChannels in the arrays of the current
        // mode.
        if (mDrawMode == 0)
            prepareGainsToDraw(Data, readCount, force);
        else
            prepareMinMaxToDraw(Data, readCount, mSegmentLength, force);
    }

    /**
     * setSize allocates new zeroed arrays and resets both cursors, so earlier drawing values are
     * dropped and must be prepared again. The lengths double so each channel keeps the same number
     * of frames per screen frame and segment, since mSegmentLength counts interleaved values.
     */
    public void ResetMonoToStereo()
    {
        setSize(mSize*2);
        mNumScreenFrames *= 2;
        mChannels = 2;
        mScreenFrameLength *= 2;
        mSegmentLength *= 2;
        mScreenBuffer = new float[mScreenFrameLength];
    }

    /**
     * Integer halving drops the odd entry of an odd mSize.
     */
    public void ResetStereoToMono()
    {
        setSize(mSize/2);
        mNumScreenFrames /= 2;
        mChannels = 1;
        mScreenFrameLength /= 2;
        mSegmentLength /= 2;
        mScreenBuffer = new float[mScreenFrameLength];
    }

    // Создает полную копию DrawData.
    // Note: мы не копируем mCurDrawPosition и mCurBufferPosition.
    public DrawData copy() {
        // The five-argument constructor allocates fresh arrays and a new screen buffer, so the
        // copy shares no array with this object; samples pending in mScreenBuffer are not carried
        // over.
        DrawData result = new DrawData(mDrawMode, mSize, mChannels, mScreenFrameLength, mSegmentLength);
        if (mDrawMode == 0) {
            for(int i = 0; i < mSize; i++)
                result.mGains[i] = mGains[i];
        }
        else {
            for(int i = 0; i < mSize; i++) {
                result.mMinGains[i] = mMinGains[i];
                result.mMaxGains[i] = mMaxGains[i];
            }
        }
        return result;
    }

    /**
     * Returns entries [startPosition, endPosition + mChannels) of the active arrays, or null when
     * the range is empty, negative or runs past mSize. Example: mChannels 2, startPosition 4 and
     * endPosition 8 copy indices 4 to 9 into a 6-entry result.
     */
    public DrawData copy(int startPosition, int endPosition) {
        if (startPosition >= endPosition || startPosition < 0 || endPosition + mChannels > mSize)
            return null;
        DrawData result = new DrawData(mDrawMode, endPosition - startPosition + mChannels);
        int resultSize = result.getSize();
        if (mDrawMode == 0) {
            int i = 0;
            for (int pos = startPosition; pos < endPosition + mChannels && i < resultSize; pos++, i++)
                result.getGains()[i] = mGains[pos];
        }
        else {
            int i = 0;
            for (int pos = startPosition; pos < endPosition + mChannels && i < resultSize; pos++, i++)
            {
                result.getMinGains()[i] = mMinGains[pos];
                result.getMaxGains()[i] = mMaxGains[pos];
            }
        }
        return result;
    }

    // Вырезает данные: extractDrawData = this[startPosition .. endPosition + mChannels);
    // this = this[0 .. startPosition) + this[endPosition + mChannels .. mSize)
    // Размер извлекаемых данных расчитывается как endPosition - startPosition + mChannels
    // (+mChannels чтобы захватить последние ячейки всех каналов)
    public DrawData cut(int startPosition, int endPosition) {
        if (startPosition >= endPosition || startPosition < 0 || endPosition + mChannels > mSize)
            return null;
        DrawData extractDrawData = new DrawData(mDrawMode, endPosition - startPosition + mChannels);
        int extractDataSize = extractDrawData.getSize();
        int newSize = mSize - extractDataSize;
        if (mDrawMode == 0) {
             int c = 0;
             for (int i = startPosition; i < endPosition + mChannels && c < extractDataSize; i++, c++)
                 extractDrawData.getGains()[c] = mGains[i];
             short[] newGains = new short[newSize];
             c = 0;
             for (int i = 0; i < startPosition; i++, c++)
                 newGains[c] = mGains[i];
             for (int i = endPosition + mChannels; i < mSize; i++, c++)
                 newGains[c] = mGains[i];
             mGains = newGains;
        }
        else {
            int c = 0;
            for (int i = startPosition; i < endPosition + mChannels && c < extractDataSize; i++, c++)
             {
                 extractDrawData.getMinGains()[c] = mMinGains[i];
                 extractDrawData.getMaxGains()[c] = mMaxGains[i];
             }
             short[] newMinGains = new short[newSize];
             short[] newMaxGains = new short[newSize];
             c = 0;
             for (int i = 0; i < startPosition; i++, c++)
             {
                 newMinGains[c] = mMinGains[i];
                 newMaxGains[c] = mMaxGains[i];
             }
             for (int i = endPosition + mChannels; i < mSize; i++, c++)
             {
                 newMinGains[c] = mMinGains[i];
                 newMaxGains[c] = mMaxGains[i];
             }
             mMinGains = newMinGains;
             mMaxGains = newMaxGains;
        }
        mSize = newSize;
        return extractDrawData;
    }

    /**
     * Removes the same range as cut without building the extracted part; on an invalid range it
     * returns false and leaves the arrays untouched.
     */
    public boolean delete(int startPosition, int endPosition) {
        if (startPosition >= endPosition || startPosition < 0 || endPosition + mChannels > mSize)
            return false;
        int extractDataSize = endPosition - startPosition + mChannels;
        int newSize = mSize - extractDataSize;
        if (mDrawMode == 0) {
            short[] newGains = new short[newSize];
            int c = 0;
            for (int i = 0; i < startPosition; i++, c++)
                newGains[c] = mGains[i];
            for (int i = endPosition + mChannels; i < mSize; i++, c++)
                newGains[c] = mGains[i];
            mGains = newGains;
        }
        else {
            short[] newMinGains = new short[newSize];
            short[] newMaxGains = new short[newSize];
            int c = 0;
            for (int i = 0; i < startPosition; i++, c++)
            {
                newMinGains[c] = mMinGains[i];
                newMaxGains[c] = mMaxGains[i];
            }
            for (int i = endPosition + mChannels; i < mSize; i++, c++)
            {
                newMinGains[c] = mMinGains[i];
                newMaxGains[c] = mMaxGains[i];
            }
            mMinGains = newMinGains;
            mMaxGains = newMaxGains;
        }
        mSize = newSize;
        return true;
    }

    @Override
    public boolean equals(Object object){
        // Compares only mode, size, channel count, screen frame length and segment length, not the
        // stored values, so objects holding different waveforms can be equal.
        if (!(object instanceof DrawData))
            return false;
        DrawData drawData = (DrawData)object;
        return mDrawMode == drawData.getDrawMode() && mSize == drawData.getSize() &&
        mChannels == drawData.getChannels() && mScreenFrameLength == drawData.getScreenFrameLength() &&
        mSegmentLength == drawData.getSegmentLength();
    }

    public int getChannels() {
        return mChannels;
    }

    public int getDrawMode() {
        return mDrawMode;
    }

    public short[] getGains() {
        return mGains;
    }

    public short[] getMaxGains() {
        return mMaxGains;
    }

    public short[] getMinGains() {
        return mMinGains;
    }

    public int getScreenFrameLength() {
        return mScreenFrameLength;
    }

    public int getSegmentLength() {
        return mSegmentLength;
    }

    public int getSize() {
        return mSize;
    }

    // Вставляет данные insertDrawData на место интервала от startPosition до endPosition + mChannels.
    // Новый массив mGains строится копированием массива mGains в интервале от 0 до startPosition,
    // вставки и копирования от endPosition+mChannels до mSize.
    // Если startPosition == endPosition, то endPosition уменьшается на mChannels.
    public boolean paste(int startPosition, int endPosition, DrawData insertDrawData) {
        // Unlike the other edits, this one accepts startPosition equal to endPosition. It reads
        // insertDrawData.getSize() entries from whichever arrays match this object's mode.
        if (startPosition > endPosition || startPosition < 0 || endPosition + mChannels > mSize)
            return false;
        // Example: with mChannels 2 and both positions 4, endPosition becomes 2, the removed span
        // is 0 and the insert goes in before index 4.
        if (startPosition == endPosition)
            endPosition = endPosition - mChannels;
        int newSize = mSize - (endPosition - startPosition + mChannels) + insertDrawData.getSize();
        if (mDrawMode == 0) {
            short[] newGains = new short[newSize];
            int c = 0;
            for (int i = 0; i < startPosition; i++, c++)
                newGains[c] = mGains[i];
            for (int i = 0; i < insertDrawData.getSize(); i++, c++)
                newGains[c] = insertDrawData.getGains()[i];
            for (int i = endPosition + mChannels; i < mSize; i++, c++)
                newGains[c] = mGains[i];
            mGains = newGains;
        }
        else {
            short[] newMinGains = new short[newSize];
            short[] newMaxGains = new short[newSize];
            int c = 0;
            for (int i = 0; i < startPosition; i++, c++)
            {
                newMinGains[c] = mMinGains[i];
                newMaxGains[c] = mMaxGains[i];
            }
            for (int i = 0; i < insertDrawData.getSize(); i++, c++)
            {
                newMinGains[c] = insertDrawData.getMinGains()[i];
                newMaxGains[c] = insertDrawData.getMaxGains()[i];
            }
            for (int i = endPosition + mChannels; i < mSize; i++, c++)
            {
                newMinGains[c] = mMinGains[i];
                newMaxGains[c] = mMaxGains[i];
            }
            mMinGains = newMinGains;
            mMaxGains = newMaxGains;
        }
        mSize = newSize;
        return true;
    }

    public void resetDrawPosition()
    {
        mCurDrawPosition = 0;
        mCurBufferPosition = 0;
    }

    /**
     * Allocates zero-filled arrays for the current mode only and resets both cursors; arrays of
     * the other mode keep what they held.
     */
    public void setSize(int size) {
        mSize = size;
        if (mDrawMode == 0)
            mGains = new short[mSize];
        else
        {
            mMinGains = new short[mSize];
            mMaxGains = new short[mSize];
        }
        resetDrawPosition();
    }

    // Ставит ноль между startPosition и endPosition
    public boolean silence(int startPosition, int endPosition) {
        // The zeroed span reaches endPosition + mChannels, and mSize is unchanged.
        if (startPosition >= endPosition || startPosition < 0 || endPosition + mChannels > mSize)
            return false;
        if (mDrawMode == 0) {
            for (int i = startPosition; i < endPosition + mChannels; i++)
                mGains[i] = 0;
        }
        else {
            for (int i = startPosition; i < endPosition + mChannels; i++)
            {
                mMinGains[i] = 0;
                mMaxGains[i] = 0;
            }
        }
        return true;
    }

    /**
     * Keeps only [startPosition, endPosition + mChannels), so mSize becomes endPosition -
     * startPosition + mChannels.
     */
    public boolean trim(int startPosition, int endPosition) {
        if (startPosition >= endPosition || startPosition < 0 || endPosition + mChannels > mSize)
            return false;
        int newSize = endPosition - startPosition + mChannels;
        if (mDrawMode == 0) {
            short[] newGains = new short[newSize];
            int c = 0;
            for (int i = startPosition; i < endPosition + mChannels && c < newSize; i++, c++)
                newGains[c] = mGains[i];
            mGains = newGains;
        }
        else {
            short[] newMinGains = new short[newSize];
            short[] newMaxGains = new short[newSize];
            int c = 0;
            for (int i = startPosition; i < endPosition + mChannels && c < newSize; i++, c++)
            {
                newMinGains[c] = mMinGains[i];
                newMaxGains[c] = mMaxGains[i];
            }
            mMinGains = newMinGains;
            mMaxGains = newMaxGains;
        }
        mSize = newSize;
        return true;
    }

    // Рабочий буфер, в который накапливаются отсчеты текущего экранного кадра
    public float[] mScreenBuffer;

    public int mCurBufferPosition; // Позиция заполнения экранного буфера

    public int mCurDrawPosition; // Позиция где записаны значения для прорисовки кадра

    // Если режим прорисовки равен нулю то прорисовываем через массив gains
    private short mGains[];
    // Иначе значения хранятся в виде двух массивов минимумов и максимумов (большие файлы)
    private short mMinGains[];
    /**
     * Index k of mMinGains and mMaxGains describes the same slot, and both hold mSize entries in
     * min/max mode.
     */
    private short mMaxGains[];

    private int mDrawMode; // 0 - обычная прорисовка, > 0 - в виде палочек
    /**
     * Length of whichever arrays the mode uses.
     */
    private int mSize; // размер массива mGains
    /**
     * Also the index stride between successive values of one channel.
     */
    private int mChannels; // Количество Channels
    private int mNumScreenFrames; // Количество экранных кадров
    /**
     * Counted in interleaved values.
     */
    private int mScreenFrameLength; // Длина экранного кадра

    /**
     * Counted in interleaved values, so 4 with two channels spans two frames of each channel.
     */
    private int mSegmentLength; // Шаг сегмента обработки. Необходимо для прорисовки
    // линии, отражающей минимальное и максимальное значение. Актуально если mDrawMode > 0
}

/*
 * Builds an ordered chain of conversion steps and threads the working buffer size through each
 * step as it is added.
 */
package com.ixvovio.sounds.edit_operations.paste_convert;

import java.util.ArrayList;

public class ConvertPaste {
    private ArrayList<IConvertOperation> convertOperations;
    private int mCurBufferSize;

    public ConvertPaste(int soundBufferSize) {
        convertOperations = new ArrayList<>();
        mCurBufferSize = soundBufferSize;
    }

    public void add(IConvertOperation convert){
        // The order of add calls matters: 1024 passed through MonoToChannelsConvert(2) becomes
        // 2048 for the next step.
        mCurBufferSize = convert.setNewBufferSize(mCurBufferSize);
        convertOperations.add(convert);
    }

    public int getCurBufferSize() {
        return mCurBufferSize;
    }

    public ArrayList<IConvertOperation> getOperations() {
        return convertOperations;
    }
}

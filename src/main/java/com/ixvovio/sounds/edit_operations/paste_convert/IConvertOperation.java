/*
 * A conversion step; setNewBufferSize must run before init, which may size buffers.
 */
package com.ixvovio.sounds.edit_operations.paste_convert;

public interface IConvertOperation {
    boolean init();
    boolean execute(ConvertParameters params);
    int setNewBufferSize(int val);
}

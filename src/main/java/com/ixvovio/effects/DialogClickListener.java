/*
 * Lets CompressorDialog hand the confirmed effect back to its activity.
 */
package com.ixvovio.effects;

public interface DialogClickListener {
    public void onEffectDialogOkClick(Effect effect);
}

/*
 * Standalone event holding one boolean flag, which is passed to the constructor and can be changed
 * later through the setter.
 */
package com.ixvovio.recorder.event_bus;

public class UpdateUiEvent {

    boolean isUpdate = false;

    public UpdateUiEvent(boolean update) {
        this.isUpdate = update;
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    public void setUpdate(boolean update) {
        isUpdate = update;
    }
}

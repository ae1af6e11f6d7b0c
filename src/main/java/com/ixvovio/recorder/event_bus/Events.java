/*
 * Groups small event payload classes as static nested types. Each holds a single value that is set
 * by its constructor and can be read or replaced through a getter and setter.
 */
package com.ixvovio.recorder.event_bus;

public class Events {

    /**
     * Carries a String rather than a flag, and stores null as given because nothing checks it.
     */
    public static class OnBackEvent {

        /**
         * This field is public as well as exposed through accessors, so callers may read or write
         * it directly.
         */
        public String onBack;

        public OnBackEvent(String onBack) {
            this.onBack = onBack;
        }

        public String getOnBack() {
            return onBack;
        }

        public void setOnBack(String onBack) {
            this.onBack = onBack;
        }
    }

    public static class UpdateVizPrefsEvent {

        /**
         * The false initializer is always overwritten by the constructor, so the constructor
         * argument alone decides the value.
         */
        boolean isUpdate = false;

        public UpdateVizPrefsEvent(boolean update) {
            this.isUpdate = update;
        }

        public boolean isUpdate() {
            return isUpdate;
        }

        public void setUpdate(boolean update) {
            isUpdate = update;
        }
    }

    public static class ShowHidePanelEvent {

        boolean isShow = false;

        public ShowHidePanelEvent(boolean show) {
            this.isShow = show;
        }

        public boolean isShow() {
            return isShow;
        }

        public void setShow(boolean show) {
            isShow = show;
        }
    }

    public static class ClearFileNameEvent {

        boolean isClear = false;

        public ClearFileNameEvent(boolean clear) {
            this.isClear = clear;
        }

        public boolean isClear() {
            return isClear;
        }

        public void setClear(boolean clear) {
            isClear = clear;
        }
    }

    public static class HideButtonEvents {
        boolean isHide = false;

        public HideButtonEvents(boolean hide) {
            this.isHide = hide;
        }

        public boolean isHide() {
            return isHide;
        }

        public void setHide(boolean hide) {
            isHide = hide;
        }
    }
}

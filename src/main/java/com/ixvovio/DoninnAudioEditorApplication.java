package com.ixvovio;

/**
 * The registered application class: Analytics.init casts getApplication() to it.
 */
public class DoninnAudioEditorApplication extends App {
}

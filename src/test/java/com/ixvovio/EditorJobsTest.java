package com.ixvovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ixvovio.sounds.SoundFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void openWav() throws Exception {
        File file = TestSupport.wav(new File(tmp.getRoot(), "tone.wav"), 44100, 2, 22050, 440);
        EditActivity activity = TestSupport.openEditor(file);
        SoundFile soundFile = activity.getSoundFile();
        assertEquals(22050, soundFile.getFileFrames());
        assertEquals(2, soundFile.getChannels());
        short[] samples = TestSupport.samples(soundFile);
        assertEquals(44100, samples.length);
        assertEquals((short) (16383 * Math.sin(2 * Math.PI * 440 * 100 / 44100)), samples[201]);
        String caption = ((TextView) activity.findViewById(R.id.info)).getText().toString();
        assertTrue(caption, caption.equals("tone.wav - 44100 Hz, 16 bit - Stereo"));
    }
}

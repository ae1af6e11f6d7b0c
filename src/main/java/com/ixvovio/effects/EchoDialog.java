/*
 * Edits the delay and decay of the current echo effect in an alert dialog and passes the result
 * back to the hosting activity. Values come from saved state or from the arguments set by
 * newInstance. The upper bound for the delay is the length in seconds of the selected range, or of
 * the whole file when nothing is selected. Each edit is parsed into mDelay or mDecay and re-checks
 * whether OK and Listen are allowed. OnPreview and onPositiveButton reread both fields and copy
 * them into the effect before previewing or reporting to the activity's DialogClickListener.
 */
package com.ixvovio.effects;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.ui.EditTextExtended;
import com.ixvovio.ui.InputFilterDoubleMinMax;

public class EchoDialog extends EffectDialog implements EditTextExtended.TextWatcherExtendedListener {
    private EffectEcho mEffect;
    AlertDialog alertDialog;
    private EditTextExtended etDelay;
    private EditTextExtended etDecay;
    float mDelay;
    /**
     * Length in seconds of the range the echo applies to, set in onCreateDialog and used as the
     * upper bound of the delay field.
     */
    float delayMax;
    float mDecay;
    final double DECAY_MIN = 0;
    final double DECAY_MAX = 1.0;
    private DialogClickListener callback;

    /**
     * Set while transferDataToWindow writes the fields, so onExtendTextChanged ignores those
     * programmatic changes instead of re-parsing the formatted text.
     */
    boolean mBlockTextChange = false;
	
	/**
	 * Disables OK and Listen when the delay is under 0.1, or leaves less than 0.5 of headroom
	 * below delayMax. For example, with delayMax 2.0 a delay of 1.6 disables them (2.0 - 1.6 =
	 * 0.4), while 1.4 enables them. AlertDialog creates its buttons only when shown, so this must
	 * not run before that.
	 */
	private void checkDoNothing() {
		Button ok = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		Button listen = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		if((delayMax - mDelay < 0.5F) || (mDelay < 0.1F)) {
            ok.setEnabled(false);
            listen.setEnabled(false);
		} else {
		    ok.setEnabled(true);
            listen.setEnabled(true);
		}
	}
    public EchoDialog() {
    }

    /**
     * Stores the effect's current values under the same keys that setDataFromBundle and
     * onSaveInstanceState use, so all three paths share one format.
     */
    public static EchoDialog newInstance(EffectEcho effect) {
        float mDelay = effect.delay;
        float mDecay = effect.decay;
        EchoDialog frag = new EchoDialog();
        Bundle args = new Bundle();
        args.putFloat("mDelay", mDelay);
        args.putFloat("mDecay", mDecay);
        frag.setArguments(args);
        return frag;
    }

    private void setDataFromBundle(Bundle savedInstanceState) {
        mDelay = savedInstanceState.getFloat("mDelay");
        mDecay = savedInstanceState.getFloat("mDecay");
    }
    
    @Override
    protected void OnPreview() {
        // Fields are reread first; if parsing fails, the previous mDelay and mDecay are kept and
        // still copied into the effect.
        transferDataFromWindow();
        mEffect.delay = mDelay;
        mEffect.decay = mDecay;
        Preview(mEffect);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Saved state takes priority over the creation arguments, so values restored after a
    	// configuration change win. With neither present, both values stay 0.
    	if(savedInstanceState != null) {
    		setDataFromBundle(savedInstanceState);
    	} else {
    		if(this.getArguments() != null) {
    			setDataFromBundle(this.getArguments());
    		}
    	}
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.echo_dialog, null);

        FragmentActivity activity = getActivity();
        // The host activity must implement DialogClickListener and also be an EditActivity;
        // otherwise these casts throw ClassCastException.
        callback = (DialogClickListener) activity;
        EditActivity editAct = (EditActivity) activity;
        mEffect = (EffectEcho)editAct.getCurEffect();
        // Without a current effect, the dialog dismisses itself and returns a bare dialog before
        // any field or button is set up.
        if (mEffect == null) {
            dismiss();
            return builder.create();
    	}
    	
    	mEffect.setParentActivity(activity);

        SoundFile file = editAct.getSoundFile();
        // Holds the sample rate, so dividing the frame count by it below gives seconds.
        int frames = file.getSampleRate();
        int startFrame;
        int endFrame;
        if(editAct.isShowSelection()) {
            startFrame = file.screenFrameToFileFrameWithCorrection(editAct.getStartScreenPos());
            endFrame = file.screenFrameToFileFrameWithCorrection(editAct.getEndScreenPos());
        } else {
            startFrame = 0;
            endFrame = file.getFileFrames() - 1;
        }
        // Turns the inclusive frame range into seconds; for example, frames 0 to 88199 at 44100 Hz
        // give 88200 / 44100 = 2.0.
        delayMax = ((float)(endFrame - startFrame + 1) * 1.0F) / frames;
        // A stored delay longer than the range is cut to one decimal below delayMax; for example,
        // delayMax 2.37 gives (int)23.7 = 23, so mDelay becomes 2.3.
        if(mDelay > delayMax) {
        	mDelay = (float)((int)(delayMax * 10)) / 10;
        }
      Log.i("echo", "onCreateDialog min = " + 0.0F + " max = " + delayMax);
      Log.i("echo", "onCreateDialog mDelay = " + mDelay + " mDecay = " + mDecay);

    	etDelay = (EditTextExtended) v.findViewById(R.id.etEcho_Delay);
    	etDelay.setFilters(new InputFilter[] {new InputFilterDoubleMinMax(0, delayMax)});
    	// A comma is accepted alongside the dot because the fields are filled with String.format
    	// in the default locale, which may use a comma. Every parse swaps the comma for a dot.
    	etDelay.setKeyListener(DigitsKeyListener.getInstance("0123456789." + ","));
    	etDelay.setExtendedTextChangedListener(this);
    	
    	etDecay = (EditTextExtended) v.findViewById(R.id.etEcho_Decay);
    	etDecay.setFilters(new InputFilter[] {new InputFilterDoubleMinMax(DECAY_MIN, DECAY_MAX)});
    	etDecay.setKeyListener(DigitsKeyListener.getInstance("0123456789." + ","));
    	etDecay.setExtendedTextChangedListener(this);
    	
        builder.setView(v)
        	   .setTitle(mEffect.GetEffectName())
               .setNeutralButton(R.string.effect_listen, this)
               .setPositiveButton(R.string.button_ok, this)
               .setNegativeButton(R.string.button_cancel, this);
        alertDialog = builder.create();

        
        // transferDataToWindow is posted to run 10 ms later, after this dialog has been returned
        // and shown, because checkDoNothing reads the dialog's buttons.
        Handler handler = new Handler();
        Runnable r = new Runnable() {  
            @Override
            public void run() {
                transferDataToWindow();
            }  
        };  
        handler.postDelayed(r, 10);

        alertDialog.setCanceledOnTouchOutside(false);
	    return alertDialog;  
    }
    
    @Override
    public void onExtendTextChanged(View textWidget, Editable finalText) {
    	// A parse failure leaves the previous value in place, so a half-typed entry such as "."
    	// does not reset mDelay or mDecay.
    	if(mBlockTextChange)
    		return;
    	switch(((EditTextExtended)textWidget).getId()) {
		case R.id.etEcho_Delay:
			try {
				mDelay = Float.parseFloat(etDelay.getText().toString().replace(",", "."));
			} catch (Exception e) {
				//Nothing
			}
            Log.i("Echodialog", "onPositiveButton delay = " + mDelay);
			break;
		case R.id.etEcho_Decay:
			try {
				mDecay = Float.parseFloat(etDecay.getText().toString().replace(",", "."));
			} catch (Exception e) {
				//Nothing
			}
			break;
    	}
    	checkDoNothing();
    }

	@Override
	protected void onPositiveButton() {
        // Stops on a parse failure, so neither the effect nor the activity receives values in that
        // case.
        if (!transferDataFromWindow())
            return;
        mEffect.delay = mDelay;
        mEffect.decay = mDecay;
        Log.i("Echodialog", "onPositiveButton delay = " + mDelay + " decay = " + mDecay);
        callback.onEffectDialogOkClick(mEffect);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        state.putFloat("mDelay", mDelay);
        state.putFloat("mDecay", mDecay);
    }

	@Override
	protected boolean transferDataFromWindow() {
		try {
			mDelay = Float.parseFloat(etDelay.getText().toString().replace(",", "."));
            Log.i("Echodialog", "onPositiveButton delay = " + mDelay);

			// If the delay parses but the decay does not, mDelay is already updated while false is
			// returned.
			mDecay = Float.parseFloat(etDecay.getText().toString().replace(",", "."));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	protected boolean transferDataToWindow() {
		mBlockTextChange = true;
		// Shows one decimal place; for example, a decay of 0.25 is shown as 0.3.
		etDelay.setText(String.format("%.1f", mDelay));
		etDecay.setText(String.format("%.1f", mDecay));
		checkDoNothing();
		mBlockTextChange = false;
		return true;
	}

}

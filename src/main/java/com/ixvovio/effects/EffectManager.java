/*
 * Keeps registered effects in a list sorted by name, ignoring case, and looks them up by the ID
 * given at registration.
 */
package com.ixvovio.effects;

import java.util.ArrayList;
import java.util.Iterator;

public class EffectManager implements Iterable<Effect> {
	
	ArrayList<Effect> mEffects;	
	int mNumEffects;
	
	public EffectManager()
	{
		mEffects = new ArrayList<Effect>();
		mNumEffects = 0;
	}	
	
	public Effect GetEffect(int effectID)
	{
		for(Effect eff : mEffects)
		{
			if (eff.GetID() == effectID)
				return eff;
		}
		
		return null;
	}
	
	public void RegisterEffect(Effect theEffect)
	{
		// IDs count up in registration order, independent of list position; UnregisterAllEffects
		// restarts them at 0.
		theEffect.SetID(mNumEffects ++);
		
		int size = mEffects.size();		
		int i = 0;
		for (i = 0 ; i < size ; i ++)
		{
			String name = mEffects.get(i).GetEffectName();
			// Inserts before the first larger name, so an equal name goes after those already
			// present.
			if(theEffect.GetEffectName().compareToIgnoreCase(name) < 0)
			{
				mEffects.add(i, theEffect);
				break;
			}
		}
		
		if (i == size)
			mEffects.add(theEffect);
	}
	
	public void SetTempDir(String dir){
		for(Effect effect : mEffects){
			effect.setTempDir(dir);
		}
	}
	
	public void UnregisterAllEffects()
	{
		mEffects.clear();
		mNumEffects = 0;
	}

	@Override
	public Iterator<Effect> iterator() {
		return mEffects.iterator();
	}
}

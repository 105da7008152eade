/*
 * A layout property whose computed value is a fixed default set through setDefault, 0 if never
 * set, with the context ignored.
 */
package com.lorleren.component.tagLayout;

import android.view.View;

public class NoCalculateLayoutProperty extends AbstractTagLayoutProperty implements ITagLayoutProperty {

	private int defaultValue = 0;
	
	public NoCalculateLayoutProperty(View owner){
		super(owner);
	} 
  
	public void setDefault(int defaultValue){
		this.defaultValue = defaultValue;
	}
	
	@Override
	protected int calcuateInternal(TagLayoutContext context) {
		return defaultValue;
	}   


}

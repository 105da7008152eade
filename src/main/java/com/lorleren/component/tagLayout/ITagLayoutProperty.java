/*
 * Describes a layout value tied to an owner view: it is computed from a TagLayoutContext, reports
 * whether it can be computed and is ready, and links to parent and child properties.
 */
package com.lorleren.component.tagLayout;

import android.view.View;

import java.util.List;

public interface ITagLayoutProperty {

	public String getExpression();
	
	public View getOwner();
	
	public void calculate(TagLayoutContext context);
	
	public boolean canCalcuate();	
	
	public boolean isValueReady();
	
	public int getValue();
	  
	
	public void invalidte(); 
	
	public List<ITagLayoutProperty> getParents();
	
	public List<ITagLayoutProperty> getChildren();
	
}

package com.lorleren.component.tagLayout;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the layout properties: one value of one view that depends on other properties (its
 * parents). The value can be calculated once every parent has its value; invalidating a property
 * also invalidates everything that depends on it (its children). Subclasses supply the
 * calculation in calcuateInternal.
 */
public abstract class AbstractTagLayoutProperty implements ITagLayoutProperty {

	private final View owner;
	private String expression;
	private int value;
	private boolean valueReady = false;
	private final List<ITagLayoutProperty> parents = new ArrayList<ITagLayoutProperty>();
	private final List<ITagLayoutProperty> children = new ArrayList<ITagLayoutProperty>();

	public AbstractTagLayoutProperty(View owner) {
		this.owner = owner;
		Object tag = owner != null ? owner.getTag() : null;
		this.expression = tag instanceof String ? (String) tag : null;
	}

	protected abstract int calcuateInternal(TagLayoutContext context);

	@Override
	public String getExpression() {
		return expression;
	}

	@Override
	public View getOwner() {
		return owner;
	}

	@Override
	public void calculate(TagLayoutContext context) {
		if (!canCalcuate()) {
			return;
		}
		value = calcuateInternal(context);
		valueReady = true;
	}

	@Override
	public boolean canCalcuate() {
		for (ITagLayoutProperty parent : parents) {
			if (!parent.isValueReady()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isValueReady() {
		return valueReady;
	}

	@Override
	public int getValue() {
		return value;
	}

	@Override
	public void invalidte() {
		if (!valueReady) {
			return;
		}
		valueReady = false;
		for (ITagLayoutProperty child : children) {
			child.invalidte();
		}
	}

	@Override
	public List<ITagLayoutProperty> getParents() {
		return parents;
	}

	@Override
	public List<ITagLayoutProperty> getChildren() {
		return children;
	}
}

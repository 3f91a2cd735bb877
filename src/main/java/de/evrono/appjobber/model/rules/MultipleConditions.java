/*
 * Base for conditions built from a list of child conditions. add and remove change the list that
 * subclasses evaluate.
 */
package de.evrono.appjobber.model.rules;

import java.util.List;

public abstract class MultipleConditions extends AbstractCondition {
	static final String KEY_CHILDREN = "children";

	List<AbstractCondition> children;

	MultipleConditions(List<AbstractCondition> children) {
		this.children = children;
	}

	@SuppressWarnings("unused")
	public boolean add(AbstractCondition toAdd) {
		return children.add(toAdd);
	}

	@SuppressWarnings("unused")
	public boolean remove(AbstractCondition toRemove) {
		return children.remove(toRemove);
	}
}

/*
 * Base for leaf conditions that have no child conditions.
 */
package de.evrono.appjobber.model.rules;

abstract class SimpleCondition extends AbstractCondition {
	SimpleCondition() {
	}
}

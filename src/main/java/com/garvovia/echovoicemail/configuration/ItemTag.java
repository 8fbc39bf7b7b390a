package com.garvovia.echovoicemail.configuration;

import com.garvovia.echovoicemail.configuration.actions.Action;

import java.util.LinkedList;
import java.util.List;

/**
 * Item tag for Auto Attendant
 */
public class ItemTag extends BaseTag {

	/**
	 * Specifies if this tag is root tag
	 */
	private boolean isRoot;

	/**
	 * List of actions
	 */
	private List<Action> actions;

	/**
	 * Constructor
	 */
	public ItemTag() {
		super();
		// Actions are kept in the order they were added.
		this.actions = new LinkedList<Action>();
	}

	/**
	 * Returns true if tag is root tag
	 * 
	 * @return boolean
	 */
	public boolean isRoot() {
		return isRoot;
	}
	
	/**
	 * Sets item tag as root tag
	 * @param isRoot
	 */
	public void setRoot(boolean isRoot) {
		this.isRoot = isRoot;
	}

	/**
	 * Returns list of actions
	 * 
	 * @return List<Action>
	 */
	public List<Action> getActions() {
		return actions;
	}

	/**
	 * Adds action to list of actions
	 * 
	 * @param action
	 *            action to add
	 */
	public void addAction(Action action) {
		this.actions.add(action);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The action list always ends with a trailing ", " before the closing bracket.
		String result = "Item [id=" + this.id + ", isRoot=" + isRoot + ", actions=";
		for (Action action : this.actions) {
			result += action.toString() + ", ";
		}
		result += "]";
		return result;
	}
}

package com.garvovia.echovoicemail.configuration.actions;

import com.garvovia.echovoicemail.configuration.actions.conditions.Condition;
import com.garvovia.echovoicemail.configuration.actions.tasks.Task;

import java.util.LinkedList;
import java.util.List;

/**
 * Action of an auto attendant item: the tasks run, in order, when its condition is met. An action
 * without a condition runs when the item is entered.
 */
public class Action {

	private Condition condition;
	private String description;
	/**
	 * Tasks keep the order in which they are added.
	 */
	private List<Task> tasks = new LinkedList<Task>();

	public Condition getCondition() {
		// Null for the action that runs when the item is entered.
		return condition;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void addTask(Task task) {
		tasks.add(task);
	}

	public List<Task> getTasks() {
		// This is the action's own list. AutoAttendantState copies it before handing it out.
		return tasks;
	}

	@Override
	public String toString() {
		return "Action [condition=" + condition + ", description=" + description + ", tasks=" + tasks + "]";
	}
}

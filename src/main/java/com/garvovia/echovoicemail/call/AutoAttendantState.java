package com.garvovia.echovoicemail.call;

import com.garvovia.echovoicemail.configuration.ItemTag;
import com.garvovia.echovoicemail.configuration.actions.Action;
import com.garvovia.echovoicemail.configuration.actions.conditions.Condition;
import com.garvovia.echovoicemail.configuration.actions.conditions.DtmfCondition;
import com.garvovia.echovoicemail.configuration.actions.conditions.TimeoutCondition;
import com.garvovia.echovoicemail.configuration.actions.tasks.Task;

import java.util.LinkedList;
import java.util.List;

/**
 * A state of the auto attendant: an item, entered (its action without a condition runs) or left
 * through one of its actions whose condition was met.
 */
public class AutoAttendantState
{
  private ItemTag item;
  /** The action this state stands for; null for the entered item */
  private Action action;

  public AutoAttendantState(ItemTag item)
  {
    this.item = item;
    for (Action a : item.getActions())
    {
      // Only the first action without a condition is taken. Later ones are never run on entry.
      if (a.getCondition() == null && action == null)
      {
        action = a;
      }
    }
  }

  /**
   * The state reached by leaving the item through the given action.
   */
  private AutoAttendantState(ItemTag item, Action action)
  {
    this.item = item;
    this.action = action;
  }

  public LinkedList<Task> getTasks()
  {
    // A fresh list each time, so the caller can take tasks off it without emptying the action.
    return action == null ? new LinkedList<Task>() : new LinkedList<Task>(action.getTasks());
  }

  public List<Condition> getConditions()
  {
    List<Condition> conditions = new LinkedList<Condition>();
    for (Action a : item.getActions())
    {
      if (a.getCondition() != null)
      {
        conditions.add(a.getCondition());
      }
    }
    return conditions;
  }

  /**
   * Returns the state of the item's action whose condition matches: a DTMF condition with the same
   * keys, or a timeout or busy condition.
   */
  public AutoAttendantState getNext(Condition condition) throws InvalidChoiceException
  {
    for (Action a : item.getActions())
    {
      Condition c = a.getCondition();
      // DTMF conditions are compared by value. Others match by exact class, so any timeout
      // condition matches whatever its seconds. The first match in item order wins.
      if (c instanceof DtmfCondition ? c.equals(condition) : c != null && c.getClass() == condition.getClass())
      {
        return new AutoAttendantState(item, a);
      }
    }
    // Reached when no action of the item matches, e.g. keys the item doesn't offer.
    throw new InvalidChoiceException("Item " + item.getId() + " has no action for " + condition);
  }

  public boolean hasTimeOut()
  {
    return getTimeoutCondition() != null;
  }

  /** Seconds of the item's timeout action */
  public int getTimeOut()
  {
    // Call only when hasTimeOut() is true; otherwise there is no condition to read.
    return getTimeoutCondition().getTimeout();
  }

  private TimeoutCondition getTimeoutCondition()
  {
    for (Condition c : getConditions())
    {
      if (c instanceof TimeoutCondition)
      {
        return (TimeoutCondition) c;
      }
    }
    return null;
  }

  public String getDescription()
  {
    // Null both for the entered item and for an action without a condition.
    return action == null || action.getCondition() == null ? null : action.getDescription();
  }

  public Condition getCondition()
  {
    return action == null ? null : action.getCondition();
  }

  public String getItemId()
  {
    return item.getId();
  }

  @Override
  public String toString()
  {
    return "AutoAttendantState [item=" + item.getId() + ", action=" + action + "]";
  }
}

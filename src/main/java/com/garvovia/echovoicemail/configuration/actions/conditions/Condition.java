/*
 * Empty abstract base type for conditions, such as a RecordFileTask's end condition.
 */
package com.garvovia.echovoicemail.configuration.actions.conditions;

public abstract class Condition {	
}

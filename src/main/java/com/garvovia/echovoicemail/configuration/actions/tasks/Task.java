/*
 * Empty abstract base type that the delete, go-to, play and record tasks extend.
 */
package com.garvovia.echovoicemail.configuration.actions.tasks;

public abstract class Task {

}

/*
 * Checked exception that carries only a message and no other state.
 */
package com.garvovia.echovoicemail.call;

public class InvalidChoiceException extends Exception
{

  private static final long serialVersionUID = 3097270096156949543L;

  public InvalidChoiceException(String cause)
  {
    super(cause);
  }
}

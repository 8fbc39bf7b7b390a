/*
 * Callbacks through which `CallTransferer` reports a transfer's outcome.
 */
package com.garvovia.echovoicemail.call;

public interface ITransferStateListener
{
  public void transferSuccessful();
  public void transferUnsuccessful();
  public void transferFinished();
}

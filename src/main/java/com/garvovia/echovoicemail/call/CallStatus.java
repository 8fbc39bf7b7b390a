package com.garvovia.echovoicemail.call;

/**
 * States a call is set to as its requests arrive.
 */
public enum CallStatus
{
  /**
   * A call's status is null until setState is first called.
   */
  ACK_RECEIVED, BYE_RECEIVED
}

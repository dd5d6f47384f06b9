/*
 * Lists the four states of the MDG control connection, each with a numeric code; fromCode maps 0
 * to 3 back to a constant and throws IllegalArgumentException for any other code.
 */
package com.obronex.cumulus.mdg;

/**
 * Represents the state of the MDG control connection.
 */
public enum ControlState {
  control_not_desired(0),
  control_connecting(1),
  control_connected(2),
  control_failed(3);

  int code;

  ControlState(int id) {
    this.code = id;
  }

  public static ControlState fromCode(int code) {
    switch (code) {
      case 0:return ControlState.control_not_desired;
      case 1:return ControlState.control_connecting;
      case 2:return ControlState.control_connected;
      case 3:return ControlState.control_failed;
        default:throw new IllegalArgumentException("No enum value for id="+code);
    }
  }
}

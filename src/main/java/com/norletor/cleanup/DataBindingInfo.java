/*
 * Holds no state or behavior, only a public no-argument constructor.
 */
package com.norletor.cleanup;

public class DataBindingInfo {
  public DataBindingInfo() {
  }
}

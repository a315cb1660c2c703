/*
 * Contract for a counter that grows by one or by a given amount.
 */
package com.garridor.metrics.api.calculate;

public interface MetricCounter {

  public void increment();

  public void incrementBy(long delta);

}

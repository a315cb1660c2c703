/*
 * Contract for recording one measured duration, either in milliseconds or in an explicit unit.
 */
package com.garridor.metrics.api.calculate;

import java.util.concurrent.TimeUnit;

public interface MetricTimer {

  /**
   * 毫秒
   */
  public void record(long time);

  public void record(long time, TimeUnit unit);

}

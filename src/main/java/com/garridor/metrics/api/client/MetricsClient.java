/*
 * Contract that returns counters and timers for a metric name, description and tag map, and
 * registers gauges whose value comes from a Callable the caller supplies.
 */
package com.garridor.metrics.api.client;

import com.garridor.metrics.api.calculate.MetricCounter;
import com.garridor.metrics.api.calculate.MetricTimer;

import java.util.Map;
import java.util.concurrent.Callable;

public interface MetricsClient {

  public MetricCounter counter(String metricsName, String description, Map<String, String> tagMap);

  public MetricTimer timer(String metricsName, String description, Map<String, String> tagMap);

  public void gauge(String metricsName, String description, Map<String, String> tagMap, Callable<Double> callable);

}

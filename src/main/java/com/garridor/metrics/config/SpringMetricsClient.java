/*
 * Adapts the library's MetricsClient calls onto Micrometer meters in the MeterRegistry injected by
 * the auto-configuration. The counter and timer methods each register (or fetch) one meter per
 * name and tag set, then hand back a small wrapper that forwards to it, while gauge registers a
 * gauge that reads the caller's Callable on every scrape. The tags helper turns the caller's map
 * into Micrometer tags for all three methods.
 */
package com.garridor.metrics.config;

import com.garridor.metrics.api.calculate.MetricCounter;
import com.garridor.metrics.api.calculate.MetricTimer;
import com.garridor.metrics.api.client.MetricsClient;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Timer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The springMetricsClient bean: records to the application's Micrometer MeterRegistry.
 */
public class SpringMetricsClient implements MetricsClient {

  private final MeterRegistry meterRegistry;

  public SpringMetricsClient(MeterRegistry meterRegistry) {
    this.meterRegistry = meterRegistry;
  }

  @Override
  public MetricCounter counter(String metricsName, String description, Map<String, String> tagMap) {
    // Micrometer's register returns the meter already held under the same name and tags, so
    // repeated calls share one count: increments of 1 and then 4 read back as 5.
    Counter counter = Counter.builder(metricsName).description(description).tags(tags(tagMap))
        .register(meterRegistry);
    return new MetricCounter() {
      @Override
      public void increment() {
        counter.increment();
      }

      @Override
      public void incrementBy(long delta) {
        // The long delta is widened to double, which is what Micrometer counters store.
        counter.increment(delta);
      }
    };
  }

  @Override
  public MetricTimer timer(String metricsName, String description, Map<String, String> tagMap) {
    // As with counter, the same name and tags reuse one timer, so its count and total time add up
    // across calls.
    Timer timer = Timer.builder(metricsName).description(description).tags(tags(tagMap)).register(meterRegistry);
    return new MetricTimer() {
      @Override
      public void record(long time) {
        // A plain time is taken as milliseconds, so 30 records 30 ms.
        timer.record(time, TimeUnit.MILLISECONDS);
      }

      @Override
      public void record(long time, TimeUnit unit) {
        timer.record(time, unit);
      }
    };
  }

  /**
   * The registry holds the callable strongly, since the caller keeps no handle on it; a callable that
   * throws reads as NaN.
   */
  @Override
  public void gauge(String metricsName, String description, Map<String, String> tagMap, Callable<Double> callable) {
    Gauge.builder(metricsName, callable, SpringMetricsClient::call).description(description).tags(tags(tagMap))
        .strongReference(true).register(meterRegistry);
  }

  /**
   * The Double result is unboxed, so a callable returning null throws NullPointerException here,
   * which is caught and also reads as NaN.
   */
  private static double call(Callable<Double> callable) {
    try {
      return callable.call();
    } catch (Exception e) {
      return Double.NaN;
    }
  }

  /**
   * Each map entry becomes one tag, and an empty map registers the meter with no tags.
   */
  private static List<Tag> tags(Map<String, String> tagMap) {
    return tagMap.entrySet().stream().map(e -> Tag.of(e.getKey(), e.getValue())).collect(Collectors.toList());
  }

}

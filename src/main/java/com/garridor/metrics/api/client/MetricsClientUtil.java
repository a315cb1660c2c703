/*
 * Static helpers that fetch the bean named springMetricsClient from the Spring context on every
 * call and pass counter, timer and gauge requests to it. Each helper catches any Exception,
 * whether from the lookup or from the metric call, and logs it at warn level. An Exception from
 * recording a metric therefore never reaches the caller.
 */
package com.garridor.metrics.api.client;

import com.garridor.common.util.SpringContextUtil;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsClientUtil {

  private static final Logger log = LoggerFactory.getLogger(MetricsClientUtil.class);

  /**
   * 简单计数器记录
   */
  public static void counterIncrement(String metricsName, String description, Map<String, String> tagMap) {
    try {
      // If the bean cannot be obtained, the exception is caught below and the increment is
      // dropped, leaving only the log entry.
      MetricsClient metricsClient = SpringContextUtil.getBean("springMetricsClient", MetricsClient.class);
      metricsClient.counter(metricsName, description, tagMap).increment();
    } catch (Exception e) {
      log.warn("MetricsClientUtil.counter error", e);
    }
  }

  /**
   * 简单计数器记录
   */
  public static void counterIncrement(String metricsName, String description, Map<String, String> tagMap, long delta) {
    try {
      MetricsClient metricsClient = SpringContextUtil.getBean("springMetricsClient", MetricsClient.class);
      // The delta is passed on unchecked, so a zero or negative delta is handled by the counter
      // implementation.
      metricsClient.counter(metricsName, description, tagMap).incrementBy(delta);
    } catch (Exception e) {
      log.warn("MetricsClientUtil.counter error", e);
    }
  }

  /**
   * 耗时记录
   */
  public static void timer(String metricsName, String description, Map<String, String> tagMap, long time,
                           TimeUnit unit) {
    try {
      MetricsClient metricsClient = SpringContextUtil.getBean("springMetricsClient", MetricsClient.class);
      metricsClient.timer(metricsName, description, tagMap).record(time, unit);
    } catch (Exception e) {
      log.warn("MetricsClientUtil.timer error", e);
    }
  }

  /**
   * 耗时记录,单位：毫秒
   */
  public static void timer(String metricsName, String description, Map<String, String> tagMap, long millis) {
    try {
      MetricsClient metricsClient = SpringContextUtil.getBean("springMetricsClient", MetricsClient.class);
      // Calls the one-argument record, which takes milliseconds.
      metricsClient.timer(metricsName, description, tagMap).record(millis);
    } catch (Exception e) {
      log.warn("MetricsClientUtil.timer error", e);
    }
  }

  /**
   * 使用者实现一个Callable，返回值是他想要监控的数值
   */
  public static void gauge(String metricsName, String description, Map<String, String> tagMap, Callable<Double> callable) {
    try {
      MetricsClient metricsClient = SpringContextUtil.getBean("springMetricsClient", MetricsClient.class);
      metricsClient.gauge(metricsName, description, tagMap, callable);
    } catch (Exception e) {
      // A failed registration is only logged, so the gauge is missing and the caller is not told.
      log.warn("MetricsClientUtil.gauge error", e);
    }
  }

}

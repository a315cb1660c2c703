package com.garridor.metrics.config;

import com.garridor.common.util.SpringContextUtil;
import com.garridor.metrics.api.client.MetricsClient;
import com.garridor.metrics.config.filter.HttpMetricsFilter;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.config.MeterFilter;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;

/**
 * Creates the library's beans in any application that has it on its classpath: the context holder,
 * the springMetricsClient that MetricsClientUtil looks up, and HttpMetricsFilter for every request.
 */
@AutoConfiguration
public class MetricsAutoConfiguration {

  @Bean
  public SpringContextUtil springContextUtil() {
    return new SpringContextUtil();
  }

  @Bean
  public MetricsClient springMetricsClient(MeterRegistry meterRegistry) {
    return new SpringMetricsClient(meterRegistry);
  }

  @Bean
  public HttpMetricsFilter httpMetricsFilter() {
    return new HttpMetricsFilter();
  }

  @Bean
  public MeterFilter requestUriTagLimit() {
    return tagLimit("requestURI");
  }

  @Bean
  public MeterFilter ipTagLimit() {
    return tagLimit("ip");
  }

  /** Past 100 values of the tag, meters with new values are not recorded. */
  private static MeterFilter tagLimit(String tagKey) {
    return MeterFilter.maximumAllowableTags("http_request", tagKey, 100, MeterFilter.deny());
  }

}

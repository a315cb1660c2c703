/*
 * Boots ExampleApplication on a random port and drives the library three ways: real HTTP calls
 * through the filter bean, a filter built directly, and the static MetricsClientUtil methods.
 * Every test then reads the meters back from the context's MeterRegistry bean, so the tests share
 * one registry except after the test marked DirtiesContext, which makes later tests start a fresh
 * context.
 */
package com.garridor.metrics;

import com.garridor.metrics.api.client.MetricsClientUtil;
import com.garridor.metrics.config.filter.HttpMetricsFilter;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.annotation.DirtiesContext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Runs the library inside ExampleApplication and reads what it recorded from its MeterRegistry.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class MetricsApplicationTest {

  /**
   * One tag set shared by the client tests, so each reads its meters back under the job=test tag.
   */
  private static final Map<String, String> TAGS = Map.of("job", "test");

  @Autowired
  private MeterRegistry meterRegistry;

  @Autowired
  private TestRestTemplate restTemplate;

  @Test
  void httpRequestsAreCountedAndTimedPerPath() throws InterruptedException {
    restTemplate.getForEntity("/actuator/health", String.class);
    restTemplate.getForEntity("/actuator/health", String.class);
    // The filter records after the chain returns, maybe after the client has its response.
    for (int i = 0; i < 500 && (httpTimer() == null || httpTimer().count() < 2); i++) {
      // At most 500 polls of 10 ms, about five seconds, before the assertions below run anyway.
      Thread.sleep(10);
    }
    assertThat(httpTimer().count()).isEqualTo(2);
    assertThat(meterRegistry.get("http_request_counter").tag("requestURI", "/actuator/health").counter().count())
        .isEqualTo(2);
  }

  /**
   * find returns null while the timer is not yet registered, unlike get, which throws; the wait
   * loop relies on that.
   */
  private Timer httpTimer() {
    return meterRegistry.find("http_request_timer").tag("requestURI", "/actuator/health").timer();
  }

  @Test
  @DirtiesContext
  void failingAndManyDistinctRequestsAreCountedInBoundedSeries() throws Exception {
    // Built outside the context, yet the assertions expect it to record into the context's
    // registry.
    HttpMetricsFilter filter = new HttpMetricsFilter();
    // The chain throws, so the test requires both that the exception reaches the caller and that
    // the request is still counted once.
    assertThatThrownBy(() -> filter.doFilter(new MockHttpServletRequest("GET", "/failing"), null, (req, res) -> {
      throw new IllegalStateException("failed");
    })).isInstanceOf(IllegalStateException.class);
    assertThat(meterRegistry.get("http_request_counter").tag("requestURI", "/failing").counter().count()).isEqualTo(1);
    for (int i = 0; i < 256; i++) {
      MockHttpServletRequest request = new MockHttpServletRequest("GET", "/item/" + (i < 128 ? i : 0));
      request.setRemoteAddr("10.0.0." + (i < 128 ? 0 : i));
      filter.doFilter(request, null, (req, res) -> { });
    }
    // Collects the counters under that name for every tag combination, so this bounds the number
    // of series.
    assertThat(meterRegistry.find("http_request_counter").counters()).hasSizeLessThanOrEqualTo(200);
  }

  @Test
  void counterIncrementByOneAndByDeltaAddUp() {
    MetricsClientUtil.counterIncrement("test_counter", "counter", TAGS);
    MetricsClientUtil.counterIncrement("test_counter", "counter", TAGS, 4);
    assertThat(meterRegistry.get("test_counter").tags("job", "test").counter().count()).isEqualTo(5);
  }

  @Test
  void timerInMillisAndWithUnitAddUp() {
    MetricsClientUtil.timer("test_timer", "timer", TAGS, 30);
    MetricsClientUtil.timer("test_timer", "timer", TAGS, 2, TimeUnit.SECONDS);
    Timer timer = meterRegistry.get("test_timer").tags("job", "test").timer();
    assertThat(timer.count()).isEqualTo(2);
    // 30 ms plus 2 s gives 2030 ms over two recordings.
    assertThat(timer.totalTime(TimeUnit.MILLISECONDS)).isEqualTo(2030);
  }

  @Test
  void gaugeReadsTheCallableEvenAfterGcAndNanWhenItThrows() {
    // A one-element array lets the lambda read a value the test changes after registration.
    double[] value = {42};
    MetricsClientUtil.gauge("test_gauge", "gauge", TAGS, () -> value[0]);
    MetricsClientUtil.gauge("test_gauge_failing", "gauge", TAGS, () -> {
      throw new IllegalStateException("no value");
    });
    // Runs a collection before the read, so the gauge must still reach its callable without the
    // test holding it.
    System.gc();
    // Changed after registration, so reading 7 shows the gauge calls the callable at read time.
    value[0] = 7;
    assertThat(meterRegistry.get("test_gauge").gauge().value()).isEqualTo(7);
    assertThat(meterRegistry.get("test_gauge_failing").gauge().value()).isNaN();
  }

  @Test
  void recordingFailureIsLoggedNotThrown(CapturedOutput output) {
    // The name is taken by a timer first; Micrometer rejects a counter with the same name and
    // tags, and the test expects that failure to be logged, with the timer left at one recording.
    MetricsClientUtil.timer("test_taken", "timer", TAGS, 1);
    MetricsClientUtil.counterIncrement("test_taken", "counter", TAGS);
    assertThat(output).contains("MetricsClientUtil.counter error");
    assertThat(meterRegistry.get("test_taken").timer().count()).isEqualTo(1);
  }

}

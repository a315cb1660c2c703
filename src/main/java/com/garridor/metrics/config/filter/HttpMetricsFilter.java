/*
 * Times each request passing through the servlet filter chain and reports a request count and an
 * elapsed-time sample to the metrics client. Both reports are made in a finally block, so they run
 * whether the chain returns or throws.
 */
package com.garridor.metrics.config.filter;

import com.google.common.collect.Maps;
import com.garridor.metrics.api.client.MetricsClientUtil;

import java.io.IOException;
import java.util.SortedMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

public class HttpMetricsFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(HttpMetricsFilter.class);


    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Tags are sorted by key. The map stays empty for non-HTTP requests, so those requests are
        // reported without tags.
        SortedMap<String,String> tagMap = Maps.newTreeMap();

        if (request instanceof HttpServletRequest) {
            HttpServletRequest _request = (HttpServletRequest) request;
            tagMap.put("requestURI",_request.getRequestURI());
            tagMap.put("ip",_request.getRemoteAddr());
        }

        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try {
            chain.doFilter(request, response);
        } finally {
            // Runs even when downstream code throws, so failed requests are still counted and
            // timed while the exception propagates.
            stopWatch.stop();

            MetricsClientUtil.counterIncrement("http_request_counter","http请求总数",tagMap);
            // The elapsed value is in milliseconds, covering only the single start/stop interval.
            MetricsClientUtil.timer("http_request_timer","http请求记录消耗时间",tagMap,stopWatch.getTotalTimeMillis());
        }
    }


    @Override
    public void destroy() {
        // Defers to the interface's default destroy.
        Filter.super.destroy();
    }
}

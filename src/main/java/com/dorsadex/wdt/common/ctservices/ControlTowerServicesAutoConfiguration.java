/*
 * Spring Boot auto-configuration that wires the Control Tower clients. One Apache HTTP client is
 * created with this configuration and offered as the HttpClient bean only when no other HttpClient
 * bean exists. Whichever HttpClient bean the context holds is injected into the task and BP
 * services. Three optional properties, each defaulting to null, supply the base addresses, and
 * destroy closes the owned client gracefully at shutdown.
 */
package com.dorsadex.wdt.common.ctservices;

import com.dorsadex.spa.jnative.worker.module.secret.SecretService;
import com.dorsadex.wdt.common.ctservices.bp.ControlTowerBpService;
import com.dorsadex.wdt.common.ctservices.bp.ControlTowerHttpBpService;
import com.dorsadex.wdt.common.ctservices.restconnector.ControlTowerRestConnectorClientFactory;
import com.dorsadex.wdt.common.ctservices.task.ControlTowerHttpTaskService;
import com.dorsadex.wdt.common.ctservices.task.ControlTowerTaskService;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.io.CloseMode;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
public class ControlTowerServicesAutoConfiguration implements DisposableBean {

  /**
   * Created whether or not it becomes the bean, so destroy closes it even when another HttpClient
   * bean replaces it.
   */
  private final CloseableHttpClient httpClient = HttpClients.createDefault();
  @Value("${wf.application.bot.plugin.internal.host:#{null}}")
  private String internalApplicationHost;
  @Value("${wf.application.bot.plugin.internal.url:#{null}}")
  private String internalApplicationContextPath;
  @Value("${wf.application.host:#{null}}")
  private String applicationHost;

  @Bean
  @ConditionalOnMissingBean
  public HttpClient httpClient() {
    return httpClient;
  }

  @Bean
  public ControlTowerTaskService controlTowerTaskService(HttpClient httpClient) {
    return new ControlTowerHttpTaskService(httpClient, internalApplicationHost + internalApplicationContextPath);
  }

  @Bean
  public ControlTowerBpService controlTowerBpService(HttpClient httpClient) {
    return new ControlTowerHttpBpService(httpClient, internalApplicationHost + internalApplicationContextPath);
  }

  @Bean
  public ControlTowerRestConnectorClientFactory controlTowerRestConnectorClientFactory(SecretService secretService) {
    return new ControlTowerRestConnectorClientFactory(applicationHost, secretService);
  }

  @Override
  public void destroy() {
    httpClient.close(CloseMode.GRACEFUL);
  }
}

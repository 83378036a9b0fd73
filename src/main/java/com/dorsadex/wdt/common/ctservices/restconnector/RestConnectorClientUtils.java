/*
 * Static helpers shared by the REST connector code: turning a URL string into an Apache HttpHost,
 * and building the default Jackson mapper.
 */
package com.dorsadex.wdt.common.ctservices.restconnector;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonFactoryBuilder;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.apache.hc.core5.http.HttpHost;

public final class RestConnectorClientUtils {

  private RestConnectorClientUtils() {
  }

  public static HttpHost getHttpHost(String urlString) throws MalformedURLException {
    URL url = URI.create(urlString).toURL();
    return new HttpHost(url.getProtocol(), url.getHost(), url.getPort() > -1 ? url.getPort() : url.getDefaultPort());
  }

  public static ObjectMapper createObjectMapper() {
    // Lifts the string-length read limit to Integer.MAX_VALUE and ignores unknown JSON properties.
    // When writing it omits nulls and empty Optionals, and it registers Optional and java.time
    // support.
    return new ObjectMapper(new JsonFactoryBuilder()
        .streamReadConstraints(StreamReadConstraints.builder().maxStringLength(Integer.MAX_VALUE).build())
        .build())
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .setDefaultPropertyInclusion(JsonInclude.Include.NON_ABSENT)
        .registerModule(new Jdk8Module())
        .registerModule(new JavaTimeModule());
  }

}

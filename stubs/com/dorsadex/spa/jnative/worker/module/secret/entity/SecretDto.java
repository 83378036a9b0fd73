// Stand-in for the worker host's secret entry: a key and a value.
package com.dorsadex.spa.jnative.worker.module.secret.entity;

public class SecretDto {

  private final String key;
  private final String value;

  public SecretDto(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }
}

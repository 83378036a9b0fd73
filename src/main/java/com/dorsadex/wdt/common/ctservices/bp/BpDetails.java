/*
 * Immutable result of one BP lookup: the UUID asked for, the HTTP status code the server answered
 * with, and the raw response body. Equality and hashing cover all three fields, with a null UUID
 * or body handled through Objects.equals and Objects.hash, so two lookups that got the same answer
 * compare equal.
 */
package com.dorsadex.wdt.common.ctservices.bp;

import java.util.Objects;
import java.util.UUID;

public class BpDetails {

  private final UUID uuid;
  private final int statusCode;
  private final String responseBody;

  public BpDetails(UUID uuid, int statusCode, String responseBody) {
    this.uuid = uuid;
    this.statusCode = statusCode;
    this.responseBody = responseBody;
  }

  public UUID getUuid() {
    return uuid;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getResponseBody() {
    return responseBody;
  }

  @Override
  public String toString() {
    return "BpDetails{" +
        "uuid=" + uuid +
        ", statusCode=" + statusCode +
        ", responseBody='" + responseBody + '\'' +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    BpDetails bpDetails = (BpDetails) o;
    return statusCode == bpDetails.statusCode && Objects.equals(uuid, bpDetails.uuid) && Objects.equals(responseBody, bpDetails.responseBody);
  }

  @Override
  public int hashCode() {
    return Objects.hash(uuid, statusCode, responseBody);
  }

}

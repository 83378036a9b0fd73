/*
 * Status of a started record, with each field optional. The canonical constructor keeps only ASCII
 * letters, digits and hyphens in the request ID. The is* checks compare the status
 * case-insensitively against fixed words, so an absent status makes all four false.
 */
package com.dorsadex.wdt.common.ctservices.restconnector;

import java.util.Optional;

public record RecordStatus(
    Optional<String> requestId,
    Optional<String> status,
    Optional<String> statusDetails
) {

  public RecordStatus(Optional<String> requestId, Optional<String> status, Optional<String> statusDetails) {
    // For example "ab_12 3" becomes "ab123"; an empty Optional stays empty.
    this.requestId = requestId.map(this::sanitizeId);
    this.status = status;
    this.statusDetails = statusDetails;
  }

  public boolean isInProgress() {
    return status.filter("in_progress"::equalsIgnoreCase).isPresent();
  }

  public boolean isCompleted() {
    return status.filter("completed"::equalsIgnoreCase).isPresent();
  }

  public boolean isFailed() {
    return status.filter("failed"::equalsIgnoreCase).isPresent();
  }

  public boolean isNotFound() {
    return status.filter("not_found"::equalsIgnoreCase).isPresent();
  }

  private String sanitizeId(String id) {
    return id.replaceAll("[^a-zA-Z0-9-]", "");
  }
}

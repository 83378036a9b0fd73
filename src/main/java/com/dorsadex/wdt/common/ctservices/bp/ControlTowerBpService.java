/*
 * Contract for fetching BP details by UUID; an empty Optional means no answer was obtained.
 */
package com.dorsadex.wdt.common.ctservices.bp;

import java.util.Optional;
import java.util.UUID;

public interface ControlTowerBpService {

  Optional<BpDetails> getBpDetails(UUID bpUuid);

}

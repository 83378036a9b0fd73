// Stand-in for the worker host's secret service, which the host hands in as a bean; only the
// member this library calls.
package com.dorsadex.spa.jnative.worker.module.secret;

import com.dorsadex.spa.jnative.worker.module.secret.entity.SecretDto;

import java.util.Optional;

public interface SecretService {

  Optional<SecretDto> getSecret(String name);
}

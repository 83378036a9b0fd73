package com.dorsadex.wdt.common.ctservices.restconnector.caller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dorsadex.wdt.common.ctservices.restconnector.ControlTowerRestConnectorClient;
import com.dorsadex.wdt.common.ctservices.restconnector.RecordStatus;
import com.dorsadex.wdt.common.ctservices.restconnector.RestConnectorException;
import com.dorsadex.wdt.common.ctservices.restconnector.auth.RestConnectorAuthenticationException;
import com.dorsadex.wdt.common.ctservices.restconnector.caller.configuration.SubprocessCallerConfiguration;
import com.dorsadex.wdt.common.ctservices.restconnector.caller.failsafe.FailsafeFactory;
import com.dorsadex.wdt.common.ctservices.restconnector.caller.failsafe.FailsafeLogger;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subprocess caller. Handles all subprocess calling logic such as:
 * <ul>
 *  <li> start the subprocess record with payload
 *  <li> check the subprocess record status
 *  <li> handle the subprocess record result
 *  <li> apply failsafe policies using failsafe factory
 * </ul>
 */
public class SubprocessCaller {

    /**
     * Logger for this class; the failsafe logger is passed in separately.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SubprocessCaller.class);

    private final ControlTowerRestConnectorClient client;

    private final SubprocessCallerConfiguration configuration;

    private final FailsafeFactory failsafeFactory;

    /**
     * Passed in by the caller so failsafe events go to the caller's log, tagged with the signal
     * id.
     */
    private final Logger failsafeLogger;

    public SubprocessCaller(
            ControlTowerRestConnectorClient client,
            SubprocessCallerConfiguration configuration, Logger failsafeLogger) {
        this.client = client;
        this.configuration = configuration;
        this.failsafeFactory = new FailsafeFactory(configuration);
        this.failsafeLogger = failsafeLogger;
        LOGGER.debug("SubprocessCaller created with configuration: {}", configuration);
    }

    /**
     * Calls subprocess with given input, expects result of type {@code resultType}.
     * Executes using failsafe policies.
     *
     * @param requestContent payload the subprocess record is started with
     * @param resultType     type of the subprocess record result
     * @param fallbackResult supplier of the result used when the failsafe policies give up
     * @param <T>            result type
     * @return subprocess record result
     */
    public <T> T callSubprocess(
            Object requestContent,
            TypeReference<T> resultType,
            Supplier<T> fallbackResult) {

        // Policies come from the configuration; once they give up, the fallback result is returned
        // instead of an exception.
        return failsafeFactory.newFailsafeInstance(fallbackResult, new FailsafeLogger(failsafeLogger, configuration.signalId()))
                .get(() -> doCallSubprocess(client, requestContent, resultType));
    }

    /**
     * One full attempt: start the record, poll until it leaves the in-progress state, then fetch
     * the result. Each retry starts a new record.
     */
    private <T> T doCallSubprocess(
            ControlTowerRestConnectorClient client,
            Object requestContent,
            TypeReference<T> resultType) throws RestConnectorAuthenticationException, RestConnectorException, InterruptedException {
        LOGGER.debug("Calling subprocess by signal ID: {} ", configuration.signalId());
        RecordStatus startRecordStatus = client.startRecordJson(configuration.signalId(), requestContent);
        LOGGER.debug("Received record status: {} ", startRecordStatus);

        // Without a request id the record cannot be polled, so the attempt fails here.
        String requestId = startRecordStatus.requestId().orElseThrow(() -> new RestConnectorException("REST Connector response did not contain request id"));

        RecordStatus recordStatus = client.checkRecordStatus(requestId);
        // Polling has no limit of its own; any time limit comes from the failsafe policies.
        while (recordStatus.isInProgress()) {
            // Checks interruption before sleeping so a cancelled attempt stops polling; sleep also
            // throws when interrupted while waiting.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            TimeUnit.MILLISECONDS.sleep(configuration.pollingInterval().toMillis());
            recordStatus = client.checkRecordStatus(requestId);
        }

        if (recordStatus.isFailed()) {
            throw new RestConnectorException(String.format(
                    "Call to %s failed: %s",
                    configuration.signalId(),
                    recordStatus.statusDetails().orElse("no details returned")));
        }

        // Not-found is checked after failed; a status matching neither falls through to fetching
        // the result.
        if (recordStatus.isNotFound()) {
            throw new RestConnectorException(String.format(
                    "Unable to find %s record by ID: %s",
                    configuration.signalId(),
                    recordStatus.statusDetails().orElse("no details returned")));
        }

        // A finished record with no result is treated as an error, not as null.
        return client.getRecordResult(requestId, resultType)
                .orElseThrow(() -> new RestConnectorException("REST Connector response did not contain result"));
    }
}

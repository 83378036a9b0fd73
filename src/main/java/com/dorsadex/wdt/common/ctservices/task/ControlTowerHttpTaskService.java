/*
 * Posts a task-creation request as JSON to a remote HTTP endpoint and returns the raw response
 * body. Each startTask overload fills in more of a CreateTaskDTO and hands it down, ending in the
 * single-DTO variant. That variant Base64-encodes the main and gold data before sending. A 200
 * reply returns the body, and any other status becomes an IllegalStateException; for 4xx statuses
 * the exception uses a server-supplied message when the body can be parsed.
 */
package com.dorsadex.wdt.common.ctservices.task;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.freedomoss.crowdcontrol.webharvest.plugin.task.CreateTaskDTO;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.io.support.ClassicRequestBuilder;

public class ControlTowerHttpTaskService implements ControlTowerTaskService {
    /**
     * Concatenated directly onto applicationPath with no separator handling.
     */
    public static final String TASK_START_URL = "/internal-api/v2/dorsadex/internal/task/file";
    private final HttpClient httpClient;
    private final String applicationPath;
    private final ObjectMapper jsonMapper;

    public ControlTowerHttpTaskService(HttpClient httpClient, String applicationPath) {
        this.httpClient = httpClient;
        this.applicationPath = applicationPath;
        // One mapper serves both request serialization and error-body parsing.
        this.jsonMapper = new ObjectMapper();
    }

    @Override
    public String startTask(String campaignUuid, String mainData) {
        // Supplies the default author "jnw-toolkit" when the caller names none.
        return startTask(campaignUuid, mainData, "jnw-toolkit");
    }

    @Override
    public String startTask(String campaignUuid, String mainData, String author) {
        CreateTaskDTO dto = new CreateTaskDTO();
        dto.setAuthor(author);
        return startTask(campaignUuid, mainData, dto);
    }

    /**
     * Mutates the caller's DTO, overwriting any campaign UUID or main data already set on it.
     */
    public String startTask(String campaignUuid, String mainData, CreateTaskDTO taskDto) {
        taskDto.setCampaignUuid(campaignUuid);
        taskDto.setMainData(mainData);
        return startTask(taskDto);
    }

    public String startTask(CreateTaskDTO taskDto) {
        // Encodes in place, so a DTO must not be passed through here twice or its data would be
        // encoded again; null fields stay null.
        taskDto.setMainData(encodeBase64(taskDto.getMainData()));
        taskDto.setGoldData(encodeBase64(taskDto.getGoldData()));

        // we do it after setting all the base64-encoded fields
        String campaignUuid = Objects.requireNonNull(taskDto.getCampaignUuid(), "Campaign UUID must be provided");
        return executeStartTask(campaignUuid, taskDto);
    }

    /**
     * campaignUuid is used here only to build the generic error message.
     */
    protected String executeStartTask(String campaignUuid, CreateTaskDTO requestDto) {
        try {
            ClassicHttpRequest request =
                    ClassicRequestBuilder.post(applicationPath + TASK_START_URL)
                                         .setEntity(new StringEntity(jsonMapper.writeValueAsString(requestDto), ContentType.APPLICATION_JSON))
                                         .build();
            return httpClient.execute(request, response -> {
                int statusCode = response.getCode();
                // The body is read before the status check so it is available both as the result
                // and for parsing a 4xx error. A status without a body, such as 204, gives "".
                String responseBody = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
                if (statusCode == HttpStatus.SC_OK) {
                    return responseBody;
                } else {
                    IllegalStateException baseError = new IllegalStateException(String.format("Failed to start task: campaignUuid = '%s', response code = %s",
                                                                                              campaignUuid,
                                                                                              statusCode));
                    // Matches 400–499 by leading digit, so 404 gives "404" and takes this branch,
                    // while 201 or 503 fall through to baseError.
                    if (String.valueOf(statusCode).startsWith("4")) {
                        // A body like {"errorMessage":"bad campaign"} yields Failed to start task:
                        // "bad campaign", without the UUID or status; an unparseable body or
                        // missing message falls back to baseError.
                        throw getDetailedErrorMessage(responseBody)
                               .map(message -> String.format("Failed to start task: \"%s\"", message))
                               .map(IllegalStateException::new)
                               .orElse(baseError);
                    }
                    throw baseError;
                }
            });
        } catch (IOException e) {
            // JsonProcessingException is an IOException, so request serialization failures are
            // wrapped here along with transport errors.
            throw new UncheckedIOException(e);
        }
    }

    private Optional<String> getDetailedErrorMessage(String responseBody) {
        try {
            BaseRestErrorResponse response = jsonMapper.readValue(responseBody, BaseRestErrorResponse.class);
            // A JSON null body or an absent errorMessage both give an empty Optional.
            return Optional.ofNullable(response).map(BaseRestErrorResponse::getErrorMessage);
        } catch (JsonProcessingException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Null passes through so an unset field stays unset; for example, "hi" becomes "aGk=".
     */
    private static String encodeBase64(String inputString) {
        if (inputString == null) {
            return null;
        }
        byte[] bytesToEncode = inputString.getBytes(StandardCharsets.UTF_8);
        byte[] encodedBytes = Base64.getEncoder().encode(bytesToEncode);
        // Base64 output is pure ASCII, so decoding it as UTF-8 loses nothing.
        return new String(encodedBytes, StandardCharsets.UTF_8);
    }
}

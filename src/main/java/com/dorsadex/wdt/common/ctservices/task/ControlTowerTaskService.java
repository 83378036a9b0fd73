/*
 * Contract for starting a campaign task from main data, optionally with an author.
 */
package com.dorsadex.wdt.common.ctservices.task;

public interface ControlTowerTaskService {
    String startTask(String campaignUuid, String mainData);

    String startTask(String campaignUuid, String mainData, String author);
}

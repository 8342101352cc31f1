package com.pelreren.applerosterservice.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The paging body posted for each page. A limit or cursor that was never set is left out of the
 * JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RosterRequest
{
    @JsonProperty("limit")
    private Integer limit;

    @JsonProperty("cursor")
    private String cursor;

    public void setLimit(int limit)
    {
        this.limit = limit;
    }

    public void setCursor(String cursor)
    {
        this.cursor = cursor;
    }
}

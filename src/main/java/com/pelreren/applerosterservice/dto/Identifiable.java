package com.pelreren.applerosterservice.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base of the roster records: the unique identifier and name that every record carries.
 */
public class Identifiable
{
    @JsonProperty("unique_identifier")
    private String uniqueIdentifier;

    @JsonProperty("name")
    private String name;

    public String getUniqueIdentifier()
    {
        return uniqueIdentifier;
    }

    public void setUniqueIdentifier(String uniqueIdentifier)
    {
        this.uniqueIdentifier = uniqueIdentifier;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}

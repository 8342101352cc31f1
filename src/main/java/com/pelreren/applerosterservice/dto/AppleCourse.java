/*
 * Jackson-mapped course holding a source and a source system identifier. Its name and unique
 * identifier come from the inherited Identifiable accessors.
 */
package com.pelreren.applerosterservice.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AppleCourse extends Identifiable
{
    /**
     * Neither field has a NON_NULL rule, so both are written even when null.
     */
    @JsonProperty("source")
    private String source;

    @JsonProperty("source_system_identifier")
    private String sourceSystemIdentifier;

    public String getSource()
    {
        return source;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public String getSourceSystemIdentifier()
    {
        return this.sourceSystemIdentifier;
    }

    public void setSourceSystemIdentifier(String sourceSystemIdentifier)
    {
        this.sourceSystemIdentifier = sourceSystemIdentifier;
    }

    @Override
    public String toString()
    {
        // Name and unique identifier are printed through the inherited getters.
        return "AppleCourse [getSource()=" + getSource() 
                + ", getSourceSystemIdentifier()=" + getSourceSystemIdentifier() 
                + ", getUniqueIdentifier()=" + getUniqueIdentifier() 
                + ", getName()=" + getName() + "]";
    }
}

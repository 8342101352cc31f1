/*
 * Jackson-mapped person in a roster: source, source system identifier, managed Apple ID and grade,
 * with name and unique identifier inherited from Identifiable. toString prints all six values.
 */
package com.pelreren.applerosterservice.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ApplePerson extends Identifiable
{
    @JsonProperty("source")
    private String source;

    @JsonProperty("source_system_identifier")
    private String sourceSystemIdentifier;

    /**
     * Managed Apple ID has no NON_NULL rule, so it is written as null when unset.
     */
    @JsonProperty("managed_apple_id")
    private String managedAppleId;

    /**
     * Grade is the only property here with NON_NULL, so it is dropped from serialized JSON when
     * null.
     */
    @JsonProperty("grade")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String grade;

    public String getSource()
    {
        return this.source;
    }

    /**
     * The setters store the value as given, with no validation or trimming.
     */
    public void setSource(String newSource)
    {
        this.source = newSource;
    }

    public String getSourceSystemIdentifier()
    {
        return this.sourceSystemIdentifier;
    }

    public void setSourceSystemIdentifier(String newSourceSystemIdentifier)
    {
        this.sourceSystemIdentifier = newSourceSystemIdentifier;
    }

    public String getManagedAppleId()
    {
        return this.managedAppleId;
    }

    public void setManagedAppleId(String newManagedAppleId)
    {
        this.managedAppleId = newManagedAppleId;
    }

    public String getGrade()
    {
        return this.grade;
    }

    public void setGrade(String newGrade)
    {
        this.grade = newGrade;
    }

    @Override
    public String toString()
    {
        // Name and unique identifier are printed through the inherited getters.
        return "ApplePerson [getSource()=" + getSource() 
                + ", getSourceSystemIdentifier()=" + getSourceSystemIdentifier() 
                + ", getManagedAppleId()=" + getManagedAppleId() 
                + ", getGrade()=" + getGrade() 
                + ", getUniqueIdentifier()=" + getUniqueIdentifier() 
                + ", getName()=" + getName() + "]";
    }
}

/*
 * One page of persons read from the persons JSON property, handed to RosterResponse through
 * toArray.
 */
package com.pelreren.applerosterservice.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ApplePersonsResponse extends RosterResponse<ApplePerson>
{
    @JsonProperty("persons")
    private ApplePerson[] applePersons;

    public ApplePerson[] getApplePersons()
    {
        return applePersons;
    }

    public void setApplePersons(ApplePerson[] applePersons)
    {
        this.applePersons = applePersons;
    }

    /**
     * Widened from protected to public, so callers can read the raw array, which may be null.
     */
    @Override
    public ApplePerson[] toArray()
    {
        return this.applePersons;
    }    
}

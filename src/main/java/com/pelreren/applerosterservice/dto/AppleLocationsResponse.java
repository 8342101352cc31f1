/*
 * One page of locations read from the locations JSON property, handed to RosterResponse through
 * toArray.
 */
package com.pelreren.applerosterservice.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AppleLocationsResponse extends RosterResponse<AppleLocation>
{
    @JsonProperty("locations")
    private AppleLocation[] appleLocations;

    public AppleLocation[] getAppleLocations()
    {
        return appleLocations;
    }

    public void setAppleLocations(AppleLocation[] appleLocations)
    {
        this.appleLocations = appleLocations;
    }

    /**
     * Widened from protected to public, so callers can read the raw array, which may be null.
     */
    @Override
    public AppleLocation[] toArray()
    {
        return this.appleLocations;
    }    
}

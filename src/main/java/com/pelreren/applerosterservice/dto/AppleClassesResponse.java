/*
 * One page of classes read from the classes JSON property, handed to RosterResponse through
 * toArray.
 */
package com.pelreren.applerosterservice.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AppleClassesResponse extends RosterResponse<AppleClass>
{
    @JsonProperty("classes")
    private AppleClass[] classes;

    public AppleClass[] getClasses()
    {
        return classes;
    }

    public void setClasses(AppleClass[] classes)
    {
        this.classes = classes;
    }

    @Override
    protected AppleClass[] toArray()
    {
        // May return null when the page had no classes; toList handles that case.
        return this.classes;
    }    
}

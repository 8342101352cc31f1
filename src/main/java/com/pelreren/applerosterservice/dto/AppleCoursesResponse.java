/*
 * One page of courses read from the courses JSON property, handed to RosterResponse through
 * toArray.
 */
package com.pelreren.applerosterservice.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AppleCoursesResponse extends RosterResponse<AppleCourse>
{
    @JsonProperty("courses")
    private AppleCourse[] appleCourses;

    public AppleCourse[] getAppleCourses()
    {
        return appleCourses;
    }

    public void setAppleCourses(AppleCourse[] appleCourses)
    {
        this.appleCourses = appleCourses;
    }

    /**
     * Widened from protected to public, so callers can read the raw array, which may be null.
     */
    @Override
    public AppleCourse[] toArray()
    {
        return this.appleCourses;
    }    
}

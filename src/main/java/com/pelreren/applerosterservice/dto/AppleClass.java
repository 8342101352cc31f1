/*
 * Jackson-mapped class in a roster: name, source, identifiers, room, nested location and course,
 * and arrays of student and instructor identifiers. @JsonProperty fixes the snake_case JSON names,
 * and several optional strings are left out of output when null. toString prints every field and
 * expands the identifier arrays.
 */
package com.pelreren.applerosterservice.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

public class AppleClass extends Identifiable
{

    /**
     * Name, source, source system identifier and room carry NON_NULL, so they are omitted from
     * serialized JSON when null. The other properties have no such rule.
     */
    @JsonProperty("name")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String name;

    @JsonProperty("source")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String source;

    /**
     * This property has no NON_NULL rule, so a missing unique identifier is written as null.
     */
    @JsonProperty("unique_identifier")
    private String uniqueIdentifier;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("source_system_identifier")
    private String sourceSystemIdentifier;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("room")
    private String room;

    /**
     * Location and course are nested JSON objects, mapped through their own annotated classes.
     */
    @JsonProperty("location")
    private AppleLocation appleLocation;

    @JsonProperty("course")
    private AppleCourse appleCourse;

    /**
     * The identifier arrays are stored and returned by reference. Neither the getters nor the
     * setters copy them, so a change to a returned array changes this object.
     */
    @JsonProperty("student_unique_identifiers")
    private String[] studentUniqueIdentifiers;

    @JsonProperty("instructor_unique_identifiers")
    private String[] instructorUniqueIdentifiers;

    /**
     * Overrides the inherited name and unique identifier accessors so that they read and write
     * this class's own annotated fields.
     */
    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    public String getSource()
    {
        return source;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    @Override
    public String getUniqueIdentifier()
    {
        return uniqueIdentifier;
    }

    @Override
    public void setUniqueIdentifier(String uniqueIdentifier)
    {
        this.uniqueIdentifier = uniqueIdentifier;
    }

    public String getSourceSystemIdentifier()
    {
        return sourceSystemIdentifier;
    }

    public void setSourceSystemIdentifier(String sourceSystemIdentifier)
    {
        this.sourceSystemIdentifier = sourceSystemIdentifier;
    }

    public String getRoom()
    {
        return room;
    }

    public void setRoom(String room)
    {
        this.room = room;
    }

    public AppleLocation getAppleLocation()
    {
        return appleLocation;
    }

    public void setAppleLocation(AppleLocation appleLocation)
    {
        this.appleLocation = appleLocation;
    }

    public AppleCourse getAppleCourse()
    {
        return appleCourse;
    }

    public void setAppleCourse(AppleCourse appleCourse)
    {
        this.appleCourse = appleCourse;
    }

    public String[] getStudentUniqueIdentifiers()
    {
        return studentUniqueIdentifiers;
    }

    public void setStudentUniqueIdentifiers(String[] studentUniqueIdentifiers)
    {
        this.studentUniqueIdentifiers = studentUniqueIdentifiers;
    }

    public String[] getInstructorUniqueIdentifiers()
    {
        return instructorUniqueIdentifiers;
    }

    public void setInstructorUniqueIdentifiers(String[] instructorUniqueIdentifiers)
    {
        this.instructorUniqueIdentifiers = instructorUniqueIdentifiers;
    }

    @Override
    public String toString()
    {
        // Arrays.toString prints "null" for a null array, and the nested location and course print
        // through their own toString.
        return "AppleClass [getName()=" + getName() + ", getSource()="
                + getSource() + ", getUniqueIdentifier()="
                + getUniqueIdentifier() + ", getSourceSystemIdentifier()="
                + getSourceSystemIdentifier() + ", getRoom()=" + getRoom()
                + ", getAppleLocation()=" + getAppleLocation()
                + ", getAppleCourse()=" + getAppleCourse()
                + ", getStudentUniqueIdentifiers()="
                + Arrays.toString(getStudentUniqueIdentifiers())
                + ", getInstructorUniqueIdentifiers()="
                + Arrays.toString(getInstructorUniqueIdentifiers()) + "]";
    }
}

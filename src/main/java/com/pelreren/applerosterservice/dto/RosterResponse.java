/*
 * Base for a paged roster response. It holds the paging cursor and the more_to_follow flag, and
 * turns the subclass's item array into a list.
 */
package com.pelreren.applerosterservice.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedList;
import java.util.List;

public abstract class RosterResponse<T>
{
    @JsonProperty("cursor")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String cursor;

    /**
     * This is a primitive, so a response without more_to_follow reads as false.
     */
    @JsonProperty("more_to_follow")
    private boolean moreToFollow;

    public String getCursor()
    {
        return cursor;
    }

    public void setCursor(String cursor)
    {
        this.cursor = cursor;
    }

    public boolean isMoreToFollow()
    {
        return moreToFollow;
    }

    public void setMoreToFollow(boolean moreToFollow)
    {
        this.moreToFollow = moreToFollow;
    }

    public List<T> toList()
    {
        final List<T> list = new LinkedList<T>();
        // A null array gives an empty list rather than null. Items are copied into a new
        // LinkedList, so changes to that list leave the array unchanged.
        if (this.toArray() != null)
        {
            for (final T t : this.toArray())
            {
                list.add(t);
            }
        }
        return list;
    }

    protected abstract T[] toArray();
}

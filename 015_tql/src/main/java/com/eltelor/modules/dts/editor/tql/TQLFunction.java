package com.eltelor.modules.dts.editor.tql;

import com.eltelor.modules.dts.editor.tql.beans.TQLField;

/**
 *  Interface for function objects used by the TQL package.
 */
public interface TQLFunction
{
    /**
     *  Function name as it should be used in TQL.
     */
    String getName();

    /**
     *  Returns whether this function is an aggregating one, i.e. it should be applied to the whole collection vs. individual items.
     */
    boolean isAggregator();

    /**
     *  If a given operator/value combination requires the function to be executed against the whole dataset (no index can be used)
     *  in order to find all possible matches.
     *  @param op operator
     *  @param value criteria value
     *  @return true if a full search is required
     */
    boolean forceFullSearch(String op, String value);

    /**
     *  Validate the argument for this function, it's been instantiated with, and whether it's of the correct type.
     *  Additional checks can be performed here, i.e. as to whether the function can be combined with a certain
     *  attribute used for selection.
     *  @return empty String if ok, otherwise error message ready to be output to the user.
     */
    String validateArgument(TQLField field);

    /**
     *  Extract value for the function execution from the result of the attribute retrieval.
     *  @param objects array of objects as return from the attribute retrieval.
     *  @return array of Strings to use for function execution.
     */
    String[] extractValues(Object[] objects, TQLField field);

}

package com.blueware.api.agent.weaver;

/**
 * How a weave class is matched to the classes it is woven into.
 */
public enum MatchType
{
    /** Only the class of the same name. */
    ExactClass,
    /** The class of the same name and every class that extends it. */
    BaseClass,
    /** Every class that implements the interface of the same name. */
    Interface
}

package com.blueware.api.agent.weaver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose members are woven into the class of the same name.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Weave
{
    /**
     * @return how the class of the same name is matched.
     */
    MatchType type() default MatchType.ExactClass;
}

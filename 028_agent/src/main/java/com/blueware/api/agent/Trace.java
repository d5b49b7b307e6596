package com.blueware.api.agent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method to be traced by the agent.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Trace
{
    /**
     * @return true if the method starts a transaction when none is running.
     */
    boolean dispatcher() default false;

    /**
     * @return true if nothing called inside the method is traced.
     */
    boolean leaf() default false;
}

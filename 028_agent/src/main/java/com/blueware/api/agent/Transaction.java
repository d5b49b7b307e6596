package com.blueware.api.agent;

/**
 * The transaction the current thread is working in.
 */
public interface Transaction
{
    /**
     * Reports whether a name has been given to this transaction.
     *
     * @return true if the transaction has a name, false otherwise.
     */
    boolean isTransactionNameSet();
}

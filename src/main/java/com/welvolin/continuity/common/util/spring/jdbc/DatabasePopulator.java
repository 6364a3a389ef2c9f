package com.welvolin.continuity.common.util.spring.jdbc;

import java.sql.Connection;

/**
 * Populates a database to be in a certain state.
 * <p>
 * All database operation should be done within a single connection, that being the one passed in to the populate
 * method.
 * 
 */
public interface DatabasePopulator
{
    /**
     * Populates the database associated with the passed in connection with a desired state.
     * <p>
     * All database operations must be performed within the scope of a single transaction on the connection passed in.
     * 
     * @param con The connection.
     */
    public void populate(Connection con);
}

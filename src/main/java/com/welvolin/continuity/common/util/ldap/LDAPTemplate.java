package com.welvolin.continuity.common.util.ldap;

import java.io.IOException;

import javax.naming.NamingException;
import javax.naming.directory.SearchControls;

/**
 * Contract for paged LDAP searches. The caller decides the connection lifecycle: call open() and
 * later close() so several calls share one connection, or skip open() and let each iterate, parse
 * and parseDomainName call use a connection of its own. In DefaultLDAPTemplate, close() logs a
 * failed close instead of throwing and leaves the template ready for a new open(). The
 * getSearchControl overloads only build SearchControls and never touch the connection. iterate
 * returns the number of records handed to the action, even when the server ends the results early
 * with a PartialResultException.
 */
public interface LDAPTemplate 
{
	/**
	 * Returns an instance of of <code>SearchControls</code> with a 
	 * set timeout limit of <code>DEFAULT_SEARCH_TIMEOUT</code> and 
	 * all returning attributes set.
	 * @see javax.naming.directory.SearchControls
	 * @return the search controls.
	 */
	public SearchControls getSearchControl();
	
	/**
	 * Returns an instance of of <code>SearchControls</code> with a set
	 * timeout limit and all returning attributes set. 
	 * 
	 * @see javax.naming.directory.SearchControls
	 * @param searchTimeLimit the amount of time in ms before a timeout occurs.
	 * @return the search controls.
	 */
	public SearchControls getSearchControl(int searchTimeLimit);

	/**
	 * Returns an instance of of <code>SearchControls</code> with a 
	 * set timeout limit of <code>DEFAULT_SEARCH_TIMEOUT</code>. 
	 * @see javax.naming.directory.SearchControls
	 * @param returningAttributes returning attributes
	 * @return the search controls.
	 */
	public SearchControls getSearchControl(String[] returningAttributes);

	/**
	 * Returns an instance of of <code>SearchControls</code> with a set
	 * timeout limit. 
	 * 
	 * @see javax.naming.directory.SearchControls
	 * @param searchTimeLimit the amount of time in ms before a timeout occurs.
	 * @param returningAttributes returning attributes
	 * @return the search controls.
	 */
	public SearchControls getSearchControl(int searchTimeLimit, String[] returningAttributes);
	
	/**
	 * Opens a single connection to the LDAP server. The user must close the context by calling the <code>close</code>
	 * method. Once a context is open all iterate methods will reuse the same connection. Once closed, the
	 * iterate methods will open a one time use context to the LDAP server. 
	 * 
	 * @see #close() 
	 */
	public void open() throws NamingException;
	
	/**
	 * Sets the page size for iterate queries.
	 * @param pageSize the number of records to fetch per query.
	 */
	public void setPageSize(int pageSize);
	
	/**
	 * Returns the page size for iterate queries.
	 */
	public int getPageSize();
	
	/**
	 * Iterates over a paged set of query results executing a provided action per record
	 * @param action the action to perform per result record
	 * @param baseDN  the location from which the search begins.
	 * @param filter the filter expression to use for the search;may not be null.
	 * @param searchControls the search controls that control the search. If null,
	 * 						 the default search controls are used (equivalent to 
	 *        				 (new SearchControls())).
	 * @return the number of records iterated
	 */
	public long iterate(LDAPAction action, String baseDN, String filter, SearchControls searchControls) throws NamingException, IOException;
	
	/**
	 * Terminates the context to the LDAP server.
	 */
	public void close() throws NamingException;
	
	/**
	 * Returns the domain name associated with the specified distinguished name or an empty string if not found.
	 * @param distinguishedName the full distinguished name of the LDAP object
	 * @return the dotted domain name associated with the specified distinguished name, or an empty string
	 */
	public String parseDomainName(String distinguishedName) throws NamingException;

	/**
	 * Returns the components associated with the specified distinguished name.
	 * @param distinguishedName the full distinguished name of the LDAP object
	 * @return the components associated with the specified distinguished name
	 */
	public String[] parse(String distinguishedName) throws NamingException;
}

/*
 * Wraps a JNDI LDAP connection for directory searches and name handling. The constructors turn the
 * user principal's domain into a DC-based provider URL, and getSettings feeds that URL plus
 * simple-bind credentials to open(). The ctx field is shared state: open() sets it, close() clears
 * it, and iterate, parse and parseDomainName reuse it when set, otherwise opening a temporary
 * context and closing it in their finally blocks. iterate runs a paged search and hands each
 * result to an LDAPAction, while the static toString overloads reformat distinguished names
 * without a connection.
 */
package com.welvolin.continuity.common.util.ldap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DefaultLDAPTemplate implements LDAPTemplate 
{
	private static final Logger log = Logger.getLogger(DefaultLDAPTemplate.class);
		
	/**
	 * Milliseconds, passed to SearchControls.setTimeLimit by the no-argument and attribute-only
	 * getSearchControl overloads.
	 */
	private static final int DEFAULT_SEARCH_TIMEOUT = 10000;
	private static final int DEFAULT_SEARCH_SCOPE = SearchControls.SUBTREE_SCOPE;

	private boolean debug = false;
	
	private String user;
	private String password;
	private String providerUrl;  
	private boolean sslEnabled;
	/**
	 * Null whenever no connection is open; callers that find it null open and close their own
	 * context.
	 */
	private LdapContext ctx;
	private int pageSize = 1000;
	private int searchScope = DEFAULT_SEARCH_SCOPE;
	/**
	 * Starts empty, so getSearchControl() asks for an empty attribute array, which JNDI treats as
	 * returning no attributes until setReturningAttributes is called.
	 */
	private ArrayList<String> returningAttributes = new ArrayList<String>();
	
	public DefaultLDAPTemplate(String user, String password, boolean sslEnabled)
	{
		// Read once here, so changing the log level later does not change whether this instance
		// logs debug lines.
		debug = log.isDebugEnabled();
		
		this.user = user;
		this.password = password;
		this.sslEnabled = sslEnabled;
		
		String[] parts = this.user.split("@");
		if (parts.length == 2) 
		{
			StringBuffer buf = new StringBuffer();
			String[] comps = parts[1].split("\\.");
			for (String comp : comps) {
				if (buf.length() > 0) {
					buf.append(",");
				}
				buf.append("DC=");
				buf.append(comp);
			}
			if (sslEnabled) {
				providerUrl = "ldaps:///" + buf.toString(); // connect to closest domain controller - could be ldap:// or ldaps://
			}
			else {
				providerUrl = "ldap:///" + buf.toString(); // connect to closest domain controller - could be ldap:// or ldaps://
			}
		}
		else 
		{
			// Fallback uses the standard LDAPS and LDAP ports with no base DN in the URL.
			if (sslEnabled) {
				providerUrl = "ldaps://localhost:636";
			}
			else {
				providerUrl = "ldap://localhost:389";
			}
		}
		
		if (debug) {
			log.debug("LDAP search created to " + providerUrl + " for user " + this.user);	
		}
	}

	public DefaultLDAPTemplate(String user, String password, String server, int port, boolean sslEnabled)
	{
		debug = log.isDebugEnabled();
		
		this.user = user;
		this.password = password;
		this.sslEnabled = sslEnabled;
		
		// Same domain-to-DC conversion as the other constructor, but the host and port come from
		// the caller and the DC string is appended as the URL's base DN.
		String[] parts = this.user.split("@");
		if (parts.length == 2) 
		{
			StringBuffer buf = new StringBuffer();
			String[] comps = parts[1].split("\\.");
			for (String comp : comps) {
				if (buf.length() > 0) {
					buf.append(",");
				}
				buf.append("DC=");
				buf.append(comp);
			}
			if (sslEnabled) {
				providerUrl = "ldaps://" + server + ":" + port + "/" + buf.toString(); // connect to closest domain controller - could be ldap:// or ldaps://
			}
			else {
				providerUrl =  "ldap://" + server + ":" + port + "/" + buf.toString(); // connect to closest domain controller - could be ldap:// or ldaps://
			}
		}
		else 
		{
			if (sslEnabled) {
				providerUrl = "ldaps://" + server + ":" + port;
			}
			else {
				providerUrl = "ldap://" + server + ":" + port;
			}
		}
		
		if (debug) {
			log.debug("LDAP search created to " + providerUrl + " for user " + this.user);	
		}
	}
	
	protected String getUser()
	{
		return user;
	}

	protected String getPassword()
	{
		return password;
	}

	protected String getProviderUrl()
	{
		return providerUrl;
	}

	public void setSearchScope(int searchScope)
	{
		this.searchScope = searchScope;
	}

	public int getSearchScope()
	{
		return searchScope;
	}

	public void setReturningAttributes(String[] returningAttributes) 
	{
		// Copies into a new list, so later changes to the caller's array are not seen; a null
		// array throws NullPointerException.
		this.returningAttributes = new ArrayList<String>(Arrays.asList(returningAttributes));
	}

	public String[] getReturningAttributes()
	{
		// Returns a fresh array each call, so callers cannot modify the stored list through it.
		return returningAttributes.toArray(new String[returningAttributes.size()]);
	}
	
	protected Hashtable getSettings()
	{
		// Referrals are followed, and the SSL protocol property is set only when sslEnabled,
		// matching the ldaps scheme chosen in the constructor.
		Hashtable env = new Hashtable(11);
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.PROVIDER_URL, getProviderUrl());
		env.put(Context.SECURITY_PRINCIPAL, getUser());
		env.put(Context.SECURITY_CREDENTIALS, getPassword());
		env.put(Context.REFERRAL, "follow");
		if (sslEnabled) {
			env.put(Context.SECURITY_PROTOCOL, "ssl");
		}
		return env;
	}

	/**
	 * Returns an instance of of <code>SearchControls</code> with a 
	 * set timeout limit of <code>DEFAULT_SEARCH_TIMEOUT</code> and 
	 * all returning attributes set.
	 * @see javax.naming.directory.SearchControls
	 * @return the search controls.
	 */
	public SearchControls getSearchControl() {
		return getSearchControl(DEFAULT_SEARCH_TIMEOUT);
	}
	
	/**
	 * Returns an instance of of <code>SearchControls</code> with a set
	 * timeout limit and all returning attributes set. 
	 * 
	 * @see javax.naming.directory.SearchControls
	 * @param searchTimeLimit the amount of time in ms before a timeout occurs.
	 * @return the search controls.
	 */

	public SearchControls getSearchControl(int searchTimeLimit) {
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(getSearchScope());
		constraints.setReturningAttributes(getReturningAttributes());
		constraints.setTimeLimit(searchTimeLimit);
		return constraints;
	}

	/**
	 * Returns an instance of of <code>SearchControls</code> with a 
	 * set timeout limit of <code>DEFAULT_SEARCH_TIMEOUT</code>. 
	 * @see javax.naming.directory.SearchControls
	 * @param returningAttributes optional override ability
	 * @return the search controls.
	 */

	public SearchControls getSearchControl(String[] returningAttributes) 
	{
		return getSearchControl(DEFAULT_SEARCH_TIMEOUT, returningAttributes);
	}
	
	/**
	 * Returns an instance of of <code>SearchControls</code> with a set
	 * timeout limit. 
	 * 
	 * @see javax.naming.directory.SearchControls
	 * @param searchTimeLimit the amount of time in ms before a timeout occurs.
	 * @param returningAttributes optional override ability
	 * @return the search controls.
	 */

	public SearchControls getSearchControl(int searchTimeLimit, String[] returningAttributes) 
	{
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(getSearchScope());
		// Null becomes an empty array, so in this overload null means no attributes rather than
		// JNDI's all attributes.
		constraints.setReturningAttributes((returningAttributes == null ? new String[0] : returningAttributes));
		constraints.setTimeLimit(searchTimeLimit);
		return constraints;
	}
	
	/**
	 * Takes the cookie from the last PagedResultsResponseControl in the server's response
	 * controls.
	 */
	protected byte[] parseControls(Control[] controls) throws NamingException {
		byte[] cookie = null;
		
		if(controls != null) {
			for (int i = 0; i < controls.length; i++) {
				if (controls[i] instanceof PagedResultsResponseControl) {
					PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[i];
					cookie = prrc.getCookie();
				}
			}
		}
		// Absence of a cookie is reported as an empty array, which is what ends the paging loop in
		// iterate.
		return ((cookie == null) ? new byte[0] : cookie);
	}
	
	public void open() throws NamingException
	{
		if (debug) {
			log.debug("Opening LDAP context...");
		}
		// Stores the new context in ctx, where iterate, parse and parseDomainName pick it up until
		// close is called.
		ctx = new InitialLdapContext(getSettings(), null);
		if (debug) {
			log.debug("Opened LDAP context");
		}
	}
	
	public void setPageSize(int pageSize) 
	{
		this.pageSize = pageSize;
	}

	public int getPageSize() 
	{
		return pageSize;
	}

	public long iterate(LDAPAction action, String baseDN, String filter, SearchControls searchControls) throws NamingException, IOException
	{
		// True only when this call opened the context, so the finally block never closes a context
		// the caller opened.
		boolean ctxManaged = false;
		long count = 0;

		if (debug) {
			log.debug("Iterate action : " + (action == null ? "null" : action.getClass()));
			log.debug("Iterate baseDN : " + baseDN);
			log.debug("Iterate filter : " + filter);
		}
		
		if (ctx == null) {
			open();
			ctxManaged = true;
			if (debug) {
				log.debug("The context is valid for the duration of this iterate method");
			}
		}

		try
		{
			// Activate paged results
			Control[] requestControls = new Control[] {
					new PagedResultsControl(getPageSize(), Control.CRITICAL)
			};
			// Marked critical, so a server that cannot page fails the search instead of returning
			// unpaged results.
			ctx.setRequestControls(requestControls);
			
			byte[] cookie = null;
			
		    // Each pass searches again with the previous page's cookie; with pageSize 1000 and
		    // 2500 matches there are three searches and count ends at 2500.
		    do {		    	
			    // baseDN is escaped on every pass; a null action throws NullPointerException at
			    // the first result.
			    NamingEnumeration results = ctx.search(escapeDN(baseDN), filter, searchControls);
			    while (results != null && results.hasMore()) 
			    {
			    	count++;
					SearchResult searchResult = (SearchResult) results.nextElement();
					action.execute(searchResult, ctx);			    	
			    }
			    // Examine the paged results control response
			    cookie = parseControls(ctx.getResponseControls());
			    // Re-activate paged results
			    ctx.setRequestControls( new Control[] {
	                new PagedResultsControl(getPageSize(), cookie, Control.CRITICAL)
	            });		    	
			    
		    } while(cookie != null && cookie.length != 0);

		    return count;
		}
		catch (PartialResultException e) 
		{
			// A PartialResultException ends the search early; its cause is inspected only to give
			// the warning more detail.
			Throwable cause = null;
			
			if (e.getCause() != null) 
			{
				cause = e.getCause();
			}
			
			if (cause instanceof CommunicationException) 
			{
				StringBuffer buf = new StringBuffer("Partial results returned from LDAP Server");
				if (cause.getCause() != null) {
					buf.append(" : " + cause.getCause());
				}
				else {
					buf.append(" because of a commication error");
				}
				log.warn(buf.toString());
			}
			
			// Ignore PartialResultException and return what was collected so far
			log.warn("Partial results exception ignored, returning " + count + " results");
			// Results already passed to the action stay processed, and the count so far is
			// returned instead of an exception.
			return count;
		}
		finally
		{
			if (ctxManaged)
			{
				if (debug) {
					log.debug("Closing managed context");
				}
				// Runs on success and on any exception, so a temporary context is always released.
				close();
			}			
		}		
	}
	
	private String escapeDN(String dn)
	{
		// Backslashes are doubled first so the backslashes added by the next two replacements are
		// not doubled again. The string form of search parses the name as a composite name, where
		// '/' separates components, so "a/b" becomes "a\/b" to stay one LDAP name.
		String result = StringUtils.replace(dn, "\\", "\\\\");
		result = StringUtils.replace(result, "/", "\\/");
		result = StringUtils.replace(result, "\"", "\\\"");
		return result;
	}
	
	public void close() throws NamingException
	{
		if (debug) {
			log.debug("Closing LDAP context...");
		}
		// Calling close with no open context does nothing.
		if (ctx != null) 
		{
			try 
			{
				ctx.close();
				if (debug) {
					log.debug("Closed LDAP context");
				}
			}
			catch(Exception e) 
			{
				// Close failures are only logged; ctx is still cleared in finally so the next call
				// starts with a fresh context.
				log.warn("Unable to close the LDAP context" + e.getLocalizedMessage());
				if (debug) {
					log.debug(e);
				}
			}
			finally {
				ctx = null;
			}
		}
	}
	
	/**
	 * Builds a dotted domain name from the DC components of the distinguished name.
	 */
	public String parseDomainName(String distinguishedName) throws NamingException
	{
		boolean ctxManaged = false;
		if (ctx == null) {
			open();
			ctxManaged = true;
			if (debug) {
				log.debug("The context is valid for the duration of this parseDomainName method");
			}
		}
		try {
			StringBuffer buf = new StringBuffer();
			// The parser is obtained from the context, which is why a connection is opened even
			// though only a string is parsed.
			NameParser parser = ctx.getNameParser("");
			Name name = parser.parse(distinguishedName);
			// LdapName enumerates from the rightmost RDN, and each DC value is inserted at the
			// front; "CN=x,DC=corp,DC=com" yields "com", then ".com", then "corp.com".
			for (Enumeration names = name.getAll(); names.hasMoreElements();) 
			{
				String comp = (String)names.nextElement();
				// Types compare case-insensitively; a component whose value contains '=' splits
				// into more than two parts and is skipped.
				String[] parts = comp.split("=");
				if (parts.length == 2 && parts[0].equalsIgnoreCase("DC"))
				{
					if (buf.length() > 0) {
						buf.insert(0, ".");
					}
					buf.insert(0, parts[1]);
				}
			}
			return buf.toString();
		}
		finally {
			if (ctxManaged) {
				if (debug) {
					log.debug("Closing managed context");
				}
				close();
			}
		}
	}
	
	public static String toLDAPFormat(Name name)
	{
		// Not reversed, so inserting each component at the front turns the rightmost-first
		// enumeration back into leftmost-first order with types kept.
		return toString(name, ",", true, false, false);
	}
	
	public static String toOUFormat(Name name)
	{
		// Reversed, so components come out rightmost first with values only;
		// "CN=x,OU=Sales,DC=corp,DC=com" gives "Sales.x".
		return toString(name, ".", false, true, true);
	}
	
	public static String toOUFormat(Name name, boolean removeDomainComponent)
	{
		return toString(name, ".", false, true, removeDomainComponent);
	}
	
	/**
	 * With reverse true each component is appended in enumeration order, otherwise it is inserted
	 * at the front. The separator is placed whenever the buffer is non-empty, before the DC check.
	 * With useTypes false, a component without '=' throws ArrayIndexOutOfBoundsException at
	 * parts[1].
	 */
	public static String toString(Name name, String separator, boolean useTypes, boolean reverse, boolean removeDomainComponent)
	{
		try 
		{
			StringBuffer buf = new StringBuffer();
			for (Enumeration names = name.getAll(); names.hasMoreElements();)
			{
				String comp = (String)names.nextElement();
				if (buf.length() > 0)
				{
					if (reverse) {
						buf.append(separator);
					}
					else {
						buf.insert(0, separator);
					}
				}
				String[] parts = comp.split("=");
				if (!removeDomainComponent || (removeDomainComponent && !parts[0].equalsIgnoreCase("DC")))
				{
					if (!useTypes)
					{
						if (reverse) {
							buf.append(parts[1]);
						}
						else {
							buf.insert(0, parts[1]);
						}
					}
					else
					{
						if (reverse) {
							buf.append(comp);
						}
						else {
							buf.insert(0, comp);
						}
					}
				}
			}
			return buf.toString();
		}
		catch(Throwable e)
		{
			throw e;
		}
	}
	
	public static String toString(String name, String separator, boolean useTypes, boolean reverse, boolean removeDomainComponent)
	{
		try 
		{
			StringBuffer buf = new StringBuffer();
			// Splitting on each comma keeps the written leftmost-first order, so reverse true here
			// gives leftmost first, the opposite of the Name overload.
			String[] names = name.split(",");
			for (String comp : names)
			{
				String[] parts = comp.split("=");
				// The separator is added only when the current component is kept;
				// "OU=Sales,OU=Staff,DC=corp,DC=com" with "." and DC removal gives "Sales.Staff".
				if (buf.length() > 0 && (!removeDomainComponent || !parts[0].equalsIgnoreCase("DC")))
				{
					if (reverse) {
						buf.append(separator);
					}
					else {
						buf.insert(0, separator);
					}
				}
				if (!removeDomainComponent || (removeDomainComponent && !parts[0].equalsIgnoreCase("DC")))
				{
					if (!useTypes)
					{
						if (reverse) {
							buf.append(parts[1]);
						}
						else {
							buf.insert(0, parts[1]);
						}
					}
					else
					{
						if (reverse) {
							buf.append(comp);
						}
						else {
							buf.insert(0, comp);
						}
					}
				}
			}
			return buf.toString();
		}
		catch(Throwable e)
		{
			throw e;
		}
	}
	
	/**
	 * Returns full "type=value" components in the parsed Name's enumeration order, rightmost RDN
	 * first for an LdapName, opening a temporary context if none is open.
	 */
	public String[] parse(String distinguishedName) throws NamingException
	{
		boolean ctxManaged = false;
		if (ctx == null) {
			open();
			ctxManaged = true;
			if (debug) {
				log.debug("The context is valid for the duration of this parse method");
			}
		}
		try {
			List<String> comps = new ArrayList<String>();
			NameParser parser = ctx.getNameParser("");
			Name name = parser.parse(distinguishedName);
			for (Enumeration names = name.getAll(); names.hasMoreElements();) {
				comps.add((String)names.nextElement());
			}
			return comps.toArray(new String[comps.size()]);
		}
		finally {
			if (ctxManaged) {
				if (debug) {
					log.debug("Closing managed context");
				}
				close();
			}
		}
	}
}

package com.welvolin.continuity.common.util.ldap;

import javax.naming.directory.DirContext;

/**
 * LDAP actions are executed in the context of an LDAP query
 * @see com.welvolin.continuity.common.util.ldap.LDAPTemplate
 */
public interface LDAPAction 
{
	/**
	 * Called once per SearchResult with the live context. Do not keep the context after iterate
	 * returns.
	 */
	public void execute(Object object, DirContext ctx);
}

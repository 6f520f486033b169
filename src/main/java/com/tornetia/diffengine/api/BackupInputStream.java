/*
 * Wraps an input stream and answers every attribute query by delegating to the BackupAttributes
 * given at construction, while the bytes pass through FilterInputStream untouched.
 */
package com.tornetia.diffengine.api;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
	BackupInputStream parallels its base class InputStream, adding
	a context of name->value attributes.
*/
public class BackupInputStream extends FilterInputStream
 implements BackupAttributes
{
	private BackupAttributes attrs;

	public BackupInputStream( InputStream stream, BackupAttributes attrs)
	{
		super( stream);
		this.attrs = attrs;
	}

	public Object getAttr( String key)
	{
		// A null attrs makes the stream look attribute-free: null here, an empty iterator from
		// names(), and false from isTrue().
		if (attrs == null)  return null;

		return attrs.getAttr( key);
	}

	public Iterator names()
	{
		if (attrs == null)
		{
			ArrayList nameList = new ArrayList();
			return nameList.iterator();
		}

		return attrs.names();
	}

	public boolean isTrue( String key)
	{
		if (attrs == null)  return false;

		return attrs.isTrue( key);
	}

}

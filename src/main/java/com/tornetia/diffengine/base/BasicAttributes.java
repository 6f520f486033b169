/*
 * Stores backup attributes in a Map, with an optional fallback consulted for keys the map lacks.
 * It also converts between these attributes and a SummaryTransfer. toAttrs builds attributes from
 * the transfer's length, flag bits and basis, while applyAttrs writes the length and the
 * sequential and mergeable flags back.
 */
package com.tornetia.diffengine.base;

import com.tornetia.diffengine.api.BackupAttributes;
import com.tornetia.diffengine.dao.SummaryTransfer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
	BasicAttributes is the basic Map-based method of implementing
	BackupAttributes.
*/
public class BasicAttributes implements BackupAttributes
{
	private Map map;
	private BackupAttributes fallback;

	public static BasicAttributes toAttrs( SummaryTransfer transfer, Number persist)
	{
		BasicAttributes attrs = new BasicAttributes( transfer.otherAttrs);

		attrs.put( LENGTH, new Long( transfer.lengthAttr));

		// Include "persisted" if not null.
		if (persist != null)  attrs.put( PERSISTED, persist);

		int flags = transfer.flagAttrs;
		putFlag( attrs, COMPLETED, flags &SummaryTransfer.FLAG_COMPLETE);
		putFlag( attrs, SEQUENTIAL, flags &SummaryTransfer.FLAG_SEQ);
		putFlag( attrs, MERGEABLE, flags &SummaryTransfer.FLAG_MERGE);

		// DIFFERENTIAL is derived, not stored: a basisID of 5 gives TRUE, while a null or 0
		// basisID gives FALSE.
		int differential = 0;
		if (transfer.basisID != null && transfer.basisID.longValue() > 0L)  ++differential;
		putFlag( attrs, DIFFERENTIAL, differential);

		return attrs;
	}


	public static void putFlag( BasicAttributes attrs, String key, int code)
	{
		// Any nonzero masked value counts as true, so the result does not depend on which bit the
		// mask selects.
		attrs.put( key, ((code != 0) ?Boolean.TRUE :Boolean.FALSE));
	}


	public static void applyAttrs( SummaryTransfer xfer, BackupAttributes attrs)
	{
		if (attrs != null)
		{
			Long length = (Long)attrs.getAttr( LENGTH);
			// COMPLETED and DIFFERENTIAL are never written back; only the length, sequential and
			// mergeable values reach the transfer.
			if (length != null)  xfer.lengthAttr = length;

			applyFlag( xfer, attrs.getAttr( SEQUENTIAL), SummaryTransfer.FLAG_SEQ);
			applyFlag( xfer, attrs.getAttr( MERGEABLE), SummaryTransfer.FLAG_MERGE);
		}
	}


	public static void applyFlag( SummaryTransfer xfer, Object flag, int mask)
	{
		// A null or non-Boolean value leaves the existing bits unchanged, so an absent attribute
		// never clears a flag.
		if (flag instanceof Boolean)
		{
			if (((Boolean)flag).booleanValue())
			{
				xfer.flagAttrs |= mask;
			}
			else
			{
				xfer.flagAttrs &= ~mask;
			}
		}
	}


	public BasicAttributes()
	{
		this( (Map)null);
	}

	public BasicAttributes( BackupAttributes fallback)
	{
		this( (Map)null);
		this.fallback = fallback;
	}

	public BasicAttributes( Map aMap)
	{
		if (aMap == null)  aMap = new HashMap();
		map = aMap;
	}

	public void put( String key, Object attr)
	{
		// Null is never stored; removing the key lets getAttr fall through to the fallback.
		if (attr == null)  map.remove( key);
		else  map.put( key, attr);
	}

	public Object getAttr( String key)
	{
		if (key != null)
		{
			Object found = map.get( key);
			if (found != null)  return found;
			else if (fallback != null)  return fallback.getAttr( key);
		}
		return null;
	}

	public boolean isTrue( String key)
	{
		Object flagObj = getAttr( key);
		if (flagObj instanceof Boolean)  return ((Boolean)flagObj).booleanValue();
		return false;
	}

	public Iterator names()
	{
		// Only keys held in this object's own map are listed; keys answered by the fallback are
		// not included.
		return map.keySet().iterator();
	}

}

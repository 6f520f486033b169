/*
 * Makes DiffFacade's package-private page and hash operations public for tests, forwarding each
 * call directly. getPage passes an expected owner of 0, which disables the owner check. bulk
 * builds a buffer filled with the low byte of pattern, returning null for a negative size.
 */
package com.tornetia.dal.facade;

import java.sql.SQLException;

public class DiffTestFace {
	private final DiffFacade	facade;

	DiffTestFace(DiffFacade facade) {
		this.facade = facade;
	}

	public byte[] bulk(int bytes, int pattern) {
		if (bytes < 0)
			return null;
		byte[] buf = new byte[bytes];
		byte b = (byte)pattern;
		for (int p = 0; p < bytes; p++)
			buf[p] = b;
		return buf;
	}

	public int allotPages(int pageCount) throws SQLException {
		return facade.allotPages(pageCount);
	}

	public int removePages(int owner) throws SQLException {
		return facade.removePages(owner);
	}

	public int putPage(int pageID, int ownerID, byte[] bulk)
		throws SQLException
	{
		return facade.putPage(pageID, ownerID, bulk);
	}

	public byte[] getPage(int pageID) throws SQLException {
		return facade.getPage(pageID, 0);
	}

	public int hashDel(int hashID) throws SQLException {
		return facade.hashDel(hashID);
	}
}

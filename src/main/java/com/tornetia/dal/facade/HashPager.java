/*
 * Describes one hash table stored as consecutive page rows. Sizes are set with configure and
 * paging, then ready(page0) fixes where its pages begin. A storage pager gets page0 through
 * persist(), which has DiffFacade reserve pages and write the descriptor; a loaded one is readied
 * by hashLoad. addPage and loadPage map a page index to ID page0 + index and tag or check rows by
 * pagerID. As a Pager, getPage wraps these loads and hands each page to the Mapper.
 */
package com.tornetia.dal.facade;

import com.tornetia.dal.paging.Mapper;
import com.tornetia.dal.paging.Page;
import com.tornetia.dal.paging.Pager;

import java.sql.SQLException;

public class HashPager implements Pager {
	private boolean				ready;

	private byte				digestSize;
	private int					slots;
	private int					size;
	private short				pageSlots;
	private short				pageCount;
	private int					pagerID;
	private int					page0;

	protected final DiffFacade	facade;
	protected final boolean		persistable;

	private Mapper				mapper;
	private boolean				mapperOK;

	HashPager(DiffFacade diffFacade, boolean forStorage) {
		facade = diffFacade;
		persistable = forStorage;
		ready = false;
		pageSlots = 0;
		// Defaults to a single page; paging() stores 0 page slots whenever the count is 1.
		pageCount = 1;
		page0 = 0;
		pagerID = 0;
	}

	public void configure(int digestSize, int slots, int size) {
		unready();
		if (digestSize > Byte.MAX_VALUE) {
			throw new IllegalArgumentException("Digest-size too large: "
				+ digestSize);
		}
		this.digestSize = (byte)digestSize;
		this.slots = slots;
		this.size = size;
	}

	public void paging(int slotsPerPage, int pageCount) {
		unready();
		if (slotsPerPage > Short.MAX_VALUE) {
			throw new IllegalArgumentException("Page-slots too large: "
				+ slotsPerPage);
		}
		if (pageCount > Short.MAX_VALUE) {
			throw new IllegalArgumentException("Page-count too large: "
				+ pageCount);
		}
		if (pageCount == 1)
			slotsPerPage = 0;
		pageSlots = (short)slotsPerPage;
		this.pageCount = (short)pageCount;
	}

	public byte digestSize() {return digestSize;}

	public int slots() {return slots;}

	public int size() {return size;}

	public short pageCount() {return pageCount;}

	public short pageSlots() {return pageSlots;}

	public int pagerID() {return pagerID;}

	protected void setID(int id) {
		if (pagerID != 0)
			throw new IllegalArgumentException("Can't reconfigure: " + pagerID);
		pagerID = id;
	}

	public int page0() {return page0;}

	protected void ready(int page0) {
		unready();
		this.page0 = page0;
		ready = true;
	}

	/**
	 * Guard shared by every mutator. Once the pager is ready or has a positive page0, its layout
	 * can no longer change.
	 */
	protected void unready() {
		if (ready)
			throw new IllegalArgumentException("Already configured");
		if (page0 > 0) {
			throw new IllegalArgumentException("Can't reconfigure: " + pagerID
				+ ", page0: " + page0);
		}
	}

	public void persist() throws SQLException {
		unready();
		if (! persistable)
			throw new SQLException("Not persistable");
		try {
			facade.hashAdd(this);
		} catch (SQLException ix) {
			// Leaves the pager ready with page0 0, so page access fails with "Not ready" and any
			// further reconfiguration throws.
			pagerID = -1;
			ready(0);
			throw ix;
		}
	}

	public void addPage(int pageIndex, byte[] bulkData)
		throws SQLException
	{
		if (! persistable)
			throw new SQLException("Not persistable");
		if (! ready || page0 == 0)
			throw new SQLException("Not ready");
		if (facade == null)
			throw new SQLException("No DiffFacade");
		// The index must lie in 0..pageCount-1; for example, page0 20 with index 2 writes page ID
		// 22.
		if (pageIndex < 0 || pageIndex >= pageCount()) {
			throw new SQLException("Index out of range: " + pageIndex);
		}
		facade.putPage(pageIndex + page0, pagerID, bulkData);
	}

	public byte[] loadPage(int pageIndex) throws SQLException {
		if (! ready || page0 == 0)
			throw new SQLException("Not ready");
		if (pageIndex < 0 || pageIndex >= pageCount())
			throw new SQLException("Index out of range: " + pageIndex);
		return facade.getPage(pageIndex + page0, pagerID);
	}

	public void setMapper(Mapper mapper) {
		if (this.mapper != null)
			throw new IllegalStateException("Already has a Mapper: " + this.mapper);
		this.mapper = mapper;
		mapperOK = false;
	}

	public Mapper getMapper() {return mapper;}

	public int pageNum(int slot) {return mapper.pageNum(slot);}

	public boolean isWritable() {return false;}

	public Page getPage(int pageNum) {
		// Checks the Mapper's layout against the stored one on the first page request only.
		if (! mapperOK) {
			int mapperCount = mapper.pageCount();
			if (pageCount() != mapperCount) {
				throw new IllegalStateException("Inconsistent pageCount: "
					+ pageCount() + " != " + mapperCount);
			}
			// Single-page pagers store 0 page slots, so slots are compared only when there are
			// several pages.
			if (mapperCount != 1 && pageSlots() != mapper.pageSlots(0)) {
				throw new IllegalStateException("Inconsistent pageSlots: "
					+ pageSlots() + " != " + mapper.pageSlots(0));
			}
			mapperOK = true;
		}

		try {
			Page page = new Page(pageNum, loadPage(pageNum));
			mapper.prepare(page);
			return page;
		} catch (SQLException six) {
			RuntimeException rx = new RuntimeException("Can't load page: "
				+ pageNum);
			rx.initCause(six);
			throw rx;
		}
	}
}
